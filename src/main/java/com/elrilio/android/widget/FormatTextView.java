/*
 * TextView whose text is built at inflation from the format and formatArgument XML attributes
 * through String.format. It replaces any text set in XML. Created in code with only a Context, it
 * skips this step.
 */
package com.elrilio.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.elrilio.android.R;

public class FormatTextView extends AppCompatTextView {

	public FormatTextView(Context context) {
		super(context);
	}

	public FormatTextView(Context context, AttributeSet attr) {
		super(context, attr);
		this.formatAndSetValue(context, attr);
	}

	public FormatTextView(Context context, AttributeSet attr, int defStyleAttr) {
		super(context, attr, defStyleAttr);
		this.formatAndSetValue(context, attr);
	}

	private void formatAndSetValue(Context context, AttributeSet attr) {

		TypedArray attributes = context.obtainStyledAttributes(attr, R.styleable.FormatTextView);
		// A missing format makes String.format throw.
		String     format     = attributes.getString(R.styleable.FormatTextView_format);
		String     arg        = attributes.getString(R.styleable.FormatTextView_formatArgument);
		// Both values are read before the recycle call.
		attributes.recycle();

		// Format "%s items" with argument "3" gives "3 items". A missing argument prints as "null"
		// for %s.
		setText(String.format(format, arg));
	}
}
