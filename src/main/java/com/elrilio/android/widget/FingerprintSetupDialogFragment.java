/*
 * Dialog that sets up fingerprint login. setFingerprintHandler must be called before the view is
 * created, because onCreateView registers on that bus and the click and cancel paths use the
 * handler. Enable asks the handler for a key and swaps the confirm panel for the enable panel. The
 * outcome then arrives as bus events handled in onMessageEvent. Both cancel paths stop
 * authentication and tell MainActivity to continue.
 */
package com.elrilio.android.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.elrilio.android.MainActivity;
import com.elrilio.android.R;
import com.elrilio.android.model.eventbus.InitFingerprint;
import com.elrilio.android.utils.FingerprintHandler;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FingerprintSetupDialogFragment extends DialogFragment {

	View confirm_view;
	View enable_view;

	private FingerprintHandler m_FingerprintHandler;
	private EventBus m_eventBus;
	private Unbinder m_Unbinder;
	private View     m_View;

	/**
	 * The handler and the bus must both be set before the dialog's view is created.
	 */
	public void setFingerprintHandler (FingerprintHandler fpH, EventBus eventBus) {
		m_FingerprintHandler = fpH;
		m_eventBus = eventBus;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		m_FingerprintHandler.cancelAuthentication();
		((MainActivity)getActivity()).continueAfterFingerprintInit();
	}

	public void onCancelClick() {
		// dismiss(), unlike cancel(), does not trigger onCancel, so cancelAuthentication and
		// continueAfterFingerprintInit run once on this path too.
		this.getDialog().dismiss();
		m_FingerprintHandler.cancelAuthentication();
		((MainActivity)getActivity()).continueAfterFingerprintInit();
	}

	public void onEnableClick () {
		// The key result arrives later through the bus in onMessageEvent.
		m_FingerprintHandler.initKeyForFingerprint();
		confirm_view.setVisibility(View.GONE);
		enable_view.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDestroyView() {
		// The fragment is registered on the bus only while its view exists, from onCreateView to
		// here.
		m_Unbinder.unbind();
		m_eventBus.unregister(this);
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Dialog dialog = this.getDialog();
		dialog.setTitle("Fingerprint authentication");
		dialog.setCanceledOnTouchOutside(false);

		m_View = inflater.inflate(R.layout.fingerprint_dialog_setup, container,false);
		m_Unbinder = ButterKnife.bind(this, m_View);
		// Registering after inflation means m_View is set when the first event arrives.
		m_eventBus.register(this);

		return m_View;
	}

	/**
	 * Events are delivered on the main thread so the view can be animated here.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent (InitFingerprint.Response response) {

		// An INIT_KEY event with a null response moves on to encryption setup. Any INIT_KEY event
		// whose response is set is ignored here.
		if (response.type == InitFingerprint.EventType.INIT_KEY && response.response == null) {
			m_FingerprintHandler.initEncryptFingerprintHandler();
		}
		if (response.type == InitFingerprint.EventType.INIT_ENCRYPT && response.response == InitFingerprint.Response.ResponseType.FAIL) {
			// Shakes the dialog view after 250 ms for 600 ms. Nothing dismisses the dialog, so the
			// user can try again.
			YoYo.with(Techniques.Shake).delay(250).duration(600).playOn(m_View);
		}
	}
}
