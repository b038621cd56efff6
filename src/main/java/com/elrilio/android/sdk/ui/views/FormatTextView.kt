package com.elrilio.android.sdk.ui.views

import android.content.Context
import android.util.AttributeSet

import android.support.v7.widget.AppCompatTextView

import com.elrilio.android.R

internal class FormatTextView(context: Context, attributeSet: AttributeSet) : AppCompatTextView(
    context,
    attributeSet
) {

    init {
        val attributes = context.obtainStyledAttributes(attributeSet, R.styleable.FormatTextView)
        // Reads the first two styleable attributes: the format string, which is required, and the
        // argument it is given.
        val format = attributes.getString(0)
        val arg = attributes.getString(1)

        // A missing format attribute throws NullPointerException here.
        text = String.format(format!!, arg)

        attributes.recycle()
    }

}
