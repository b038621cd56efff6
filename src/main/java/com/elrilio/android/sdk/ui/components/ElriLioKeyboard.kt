/*
 * Numeric keypad that builds a digit string from button taps and reports every change through
 * onChangeListener. Digit buttons append to currentValue and the delete button trims it, each
 * followed by a callback; setValue replaces the string without a callback.
 */
package com.elrilio.android.sdk.ui.components

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout

import com.pandasecurity.passwords.R

/**
 * DEFAULT_VALUE (0) is passed as the default style attribute.
 */
internal class ElriLioKeyboard(context: Context, attributeSet: AttributeSet?) : LinearLayout(
    context,
    attributeSet,
    DEFAULT_VALUE
) {

    private var currentValue: String = ""
    var onChangeListener: ((value: String) -> Unit)? = null

    /**
     * String concatenation appends the digit's text, so "12" plus 3 gives "123"; the parameter is
     * nullable, but every caller here passes 0 to 9.
     */
    private fun appendDigit(digit: Int?) {
        currentValue += digit
        onChangeListener?.invoke(currentValue)
    }

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        orientation = HORIZONTAL

        // The inflated layout must contain every button id looked up below, or findViewById
        // returns null and registering the listener fails.
        inflate(context, R.layout.component_numberic_keyboard, this)

        findViewById<Button>(R.id.sp_keyboard_button_0).setOnClickListener {
            appendDigit(0)
        }

        findViewById<Button>(R.id.sp_keyboard_button_1).setOnClickListener {
            appendDigit(1)
        }


        findViewById<Button>(R.id.sp_keyboard_button_2).setOnClickListener {
            appendDigit(2)
        }

        findViewById<Button>(R.id.sp_keyboard_button_3).setOnClickListener {
            appendDigit(3)
        }

        findViewById<Button>(R.id.sp_keyboard_button_4).setOnClickListener {
            appendDigit(4)
        }

        findViewById<Button>(R.id.sp_keyboard_button_5).setOnClickListener {
            appendDigit(5)
        }

        findViewById<Button>(R.id.sp_keyboard_button_6).setOnClickListener {
            appendDigit(6)
        }

        findViewById<Button>(R.id.sp_keyboard_button_7).setOnClickListener {
            appendDigit(7)
        }

        findViewById<Button>(R.id.sp_keyboard_button_8).setOnClickListener {
            appendDigit(8)
        }

        findViewById<Button>(R.id.sp_keyboard_button_9).setOnClickListener {
            appendDigit(9)
        }

        findViewById<Button>(R.id.sp_keyboard_button_delete).setOnClickListener {
            // dropLast on an empty string returns an empty string, so delete on an empty value
            // still notifies with "".
            currentValue = currentValue.dropLast(1)
            onChangeListener?.invoke(currentValue)
        }

    }

    /**
     * The listener is not called here, so a caller that needs the new value echoed must call it
     * itself.
     */
    fun setValue(newValue: String) {
        currentValue = newValue
    }


    companion object {
        internal const val DEFAULT_VALUE = 0
    }

}
