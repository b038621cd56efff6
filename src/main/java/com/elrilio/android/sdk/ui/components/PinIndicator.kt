/*
 * Row of PIN dots that shows how many digits are entered out of a maximum. setMaxPinLength
 * rebuilds the row and the dots list, then setCurrentPinLength fills the first dots and empties
 * the rest. Calls must follow that order, because before setMaxPinLength the list is empty and
 * setCurrentPinLength changes nothing.
 */
package com.elrilio.android.sdk.ui.components

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.pandasecurity.passwords.R

import java.util.LinkedList

class PinIndicator(context: Context, attr: AttributeSet?) : FrameLayout(context, attr, 0) {

    private val emptyDot: Drawable?
    private val fullDot: Drawable?
    var dotContainer: LinearLayout
    /**
     * Tracks the same dot views that sit in dotContainer, in display order, so setCurrentPinLength
     * can restyle them.
     */
    private val dots: LinkedList<View>

    init {
        dotContainer = LinearLayout(context)
        emptyDot = ContextCompat.getDrawable(context, R.drawable.pin_empty)
        fullDot = ContextCompat.getDrawable(context, R.drawable.pin_full)
        dots = LinkedList()
        dotContainer.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL)
        dotContainer.orientation = LinearLayout.HORIZONTAL

        addView(dotContainer)

        // The layout editor preview gets four placeholder dots; they are not added to dots, so
        // they are never restyled.
        if (isInEditMode) {
            val inflater = LayoutInflater.from(context)
            dotContainer.addView(inflater.inflate(R.layout.component_pin_dot, dotContainer, false))
            dotContainer.addView(inflater.inflate(R.layout.component_pin_dot, dotContainer, false))
            dotContainer.addView(inflater.inflate(R.layout.component_pin_dot, dotContainer, false))
            dotContainer.addView(inflater.inflate(R.layout.component_pin_dot, dotContainer, false))
        }
    }

    private fun getPinDot(): View {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.component_pin_dot, dotContainer, false)
        view.background = emptyDot
        return view
    }

    /**
     * With four dots and length 2, dots 0 and 1 get fullDot and dots 2 and 3 get emptyDot; a
     * length above the count fills every dot, and zero or less empties them all.
     */
    fun setCurrentPinLength(length: Int) {
        var i = 0
        for (item in dots) {
            if (i++ < length) {
                item.background = fullDot
            } else {
                item.background = emptyDot
            }
        }
    }

    /**
     * Clears the old dots first, so calling it again replaces the row instead of adding to it; a
     * length of zero leaves the row empty.
     */
    fun setMaxPinLength(length: Int) {
        dotContainer.removeAllViews()
        dots.clear()
        for (i in 0 until length) {
            val pinDot = getPinDot()
            dotContainer.addView(pinDot)
            dots.add(pinDot)
        }
    }
}
