/*
 * PIN entry view built from two children in a frame. A transparent EditText with zero-size text
 * covers the whole frame and takes the keystrokes. A centered horizontal row shows one box per
 * digit. Each text change repaints the row, with the first n boxes filled and the rest showing
 * "_". When the typed length reaches m_PinLength through an insertion, the text is passed to the
 * callback. setPinLength builds the boxes, so until it is called the row is empty.
 */
package com.elrilio.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrilio.android.R;

import java.util.LinkedList;

public class ChoosePinWidget extends FrameLayout {

	/**
	 * Mark for a box with no digit typed yet.
	 */
	private static final String EMPTY = "_";
	private static final String FILL  = "\u25CF";

	private LinkedList<TextView> m_TextViewsList;
	private Callback 	  m_Callback;
	private EditText      m_EditText;
	private LinearLayout  m_LinearLayout;
	/**
	 * Stays 0 until setPinLength is called. With 0 the callback cannot fire, because an empty text
	 * has no inserted characters.
	 */
	private int           m_PinLength;



	/**
	 * Each constructor fills the list and the length before init, so the text watcher and
	 * setPinLength find them set.
	 */
	public ChoosePinWidget(@NonNull Context context) {

		super(context);
		m_TextViewsList = new LinkedList<>();
		m_PinLength = 0;
		init();
	}

	public ChoosePinWidget(@NonNull Context context, @Nullable AttributeSet attrs) {

		super(context, attrs);
		m_TextViewsList = new LinkedList<>();
		m_PinLength = 0;
		init();
	}

	public ChoosePinWidget(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {

		super(context, attrs, defStyleAttr);
		m_TextViewsList = new LinkedList<>();
		m_PinLength = 0;
		init();
	}

	public ChoosePinWidget(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {

		super(context, attrs, defStyleAttr, defStyleRes);
		m_TextViewsList = new LinkedList<>();
		m_PinLength = 0;
		init();
	}

	/**
	 * Returns the EditText that actually receives the input, not the visible row of boxes.
	 */
	public View getInputView() {
		return m_EditText;
	}

	private void init() {

		//init invisible EditText and add it on top
		m_EditText = new EditText(getContext());
		// Filling the whole frame lets a tap anywhere reach the EditText. Zero text size and a
		// transparent background keep the typed digits out of sight.
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		m_EditText.setLayoutParams(params);
		m_EditText.setVisibility(View.VISIBLE);
		m_EditText.setTextSize(0);
		m_EditText.setBackgroundColor(Color.TRANSPARENT);
		m_EditText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		addView(m_EditText);

		//init internal LinearLayout
		m_LinearLayout = new LinearLayout(getContext());
		LayoutParams params1 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
		m_LinearLayout.setLayoutParams(params1);
		m_LinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		// The row is added after the EditText, so the frame draws the boxes over it.
		addView(m_LinearLayout);

		//input listener
		m_EditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

			@Override
			public void onTextChanged(CharSequence charSequence, int position, int previous, int current) {

				// The listener's parameter names map to start, chars removed and chars added. For
				// a length of 4, typing the fourth digit gives 0 removed and 1 added, so pinSet
				// fires. Deleting a fifth digit back down to four gives 1 removed and 0 added, so
				// it does not fire. Text longer than the PIN fills every box and never calls back.
				int textLength = charSequence.length();
				updateShowFillPin(textLength);
				if ((textLength == m_PinLength) && (previous < current) && (null != m_Callback)) { //if pin fully completed
					m_Callback.pinSet(charSequence.toString());
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {  }
		});
	}

	/**
	 * Depending on currentFilledCount shows FILL or EMPTY sign
	 * @param currentFilledCount number of filled PIN boxes
	 */
	private void updateShowFillPin (int currentFilledCount) {

		// A count larger than the number of boxes fills them all, and 0 clears them all.
		int index = 0;
		for (TextView tv : m_TextViewsList) {
			if (index < currentFilledCount) {
				tv.setText(FILL);
			}
			else {
				tv.setText(EMPTY);
			}
			index++;
		}
	}

	/**
	 * Sets callback instance
	 * @param callback
	 */
	public void setCallback (Callback callback) {
		m_Callback = callback;
	}

	/**
	 * Sets length of PIN
	 * @param digitsCount length of pin
	 */
	public void setPinLength (int digitsCount) {

		m_PinLength = digitsCount;
		// The old text is cleared first so it is not counted against the new length.
		m_EditText.setText("");
		setupInternalTextViews();
	}

	/**
	 *  Creates custom TextView for each pin length
	 */
	private void setupInternalTextViews() {

		LayoutInflater inflater = LayoutInflater.from(getContext());
		// The view row and the list are cleared together. updateShowFillPin walks only the list,
		// so the two must match box for box.
		m_LinearLayout.removeAllViews();
		m_TextViewsList.clear();
		for (int i = 0; i < m_PinLength; i++) {
			// Inflating with the parent but without attaching gives the row's layout params, and
			// the view is then added explicitly.
			TextView textView = (TextView) inflater.inflate(R.layout.item_choose_pin_widget_text_view, m_LinearLayout, false);
			textView.setText(EMPTY);
			m_LinearLayout.addView(textView);
			m_TextViewsList.add(textView);
		}
	}

	/**
	 * Clear PIN EditText
	 */
	public void erasePin() {
		// Clearing fires the watcher with length 0, so pinSet is not called.
		m_EditText.setText("");
		updateShowFillPin(0);
	}

	/**
	 * Callbacks from ChoosePinWidget EditView
	 */
	public interface Callback {
		/**
		 * Gets the whole typed text. It can fire again if the user deletes a digit and types one
		 * back.
		 */
		void pinSet(String pin);
	}
}
