/*
 * Text view whose text comes from a format attribute filled with one argument attribute from XML.
 */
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
        val format = attributes.getString(R.styleable.FormatTextView_format)
        val arg = attributes.getString(R.styleable.FormatTextView_formatArgument)

        // The format attribute is required and the !! throws without it; format "Hello %s" with
        // argument "world" gives "Hello world".
        text = String.format(format!!, arg)

        // Recycled only after both attributes are read, because the TypedArray cannot be used
        // after recycle.
        attributes.recycle()
    }

}
