package com.elrilio.android.widget;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.elrilio.android.R;

/**
 * title and body are kept in the saved state, so a fragment recreated by the system shows them
 * again.
 */
public class AlertDialogFragment extends DialogFragment  {

	/**
	 * Package-private so the generated ViewBinder can assign them.
	 */
	TextView		alertBody;
	TextView alertTitle;

	private 		  Unbinder 	m_Unbinder;
	private 		  View 		m_View;
	private 			  int        title;
	private 			  int        body;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			title = savedInstanceState.getInt("title");
			body  = savedInstanceState.getInt("body");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("title", title);
		outState.putInt("body", body);
	}

	public void onCancelClick() { this.getDialog().cancel(); }

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Only the OK button or Back closes the dialog. Touches outside are ignored.
		this.getDialog().setCanceledOnTouchOutside(false);
		m_View = inflater.inflate(R.layout.alert_dialog, container,false);
		// Binding must come before setText because ButterKnife assigns alertTitle and alertBody.
		m_Unbinder = ButterKnife.bind(this, m_View);

		alertTitle.setText(title);
		alertBody.setText(body);

		return m_View;
	}

	@Override
	public void onDestroyView() {

		// Calling unbind a second time throws, so this runs once per created view.
		m_Unbinder.unbind();
		super.onDestroyView();
	}

	/**
	 * Fragment manager and tag provider
	 * @param alertTitleString int string resource id of the title
	 * @param alertBodyString int string resource id of the body
	 * @param manager FragmentManager from context
	 * @param tag fragment tag
	 */
	public void show (int alertTitleString, int alertBodyString, FragmentManager manager, String tag) {
		// Set before super.show so that onCreateView reads these ids.
		title = alertTitleString;
		body  = alertBodyString;
		super.show(manager, tag);
	}


	@Override
	public void onStart() {
		// Full width, with height following the content.
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		super.onStart();
	}
}
