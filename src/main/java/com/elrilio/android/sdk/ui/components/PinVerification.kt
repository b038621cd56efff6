/*
 * Status row that pairs a title with exactly one of three icons: check, cross or dot. The view is
 * inflated and its binding built by hand in init, and the view starts in the cross state. Each
 * show method sets all three icon visibilities at once, so only one icon is visible at a time, and
 * it also colors the title: the error color for the cross, plain text color otherwise.
 */
package com.elrilio.android.sdk.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings

import binding.PinVerificationBinding

import com.pandasecurity.passwords.R

internal class PinVerification(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs, 0) {

    /**
     * Colors are resolved once at construction and reused by the show methods.
     */
    val errorColor = ContextCompat.getColor(context,  R.color.sp_error_color)
    val textColor = ContextCompat.getColor(context,  R.color.sp_black)
    private var binding: PinVerificationBinding

    init {

        val view = LayoutInflater.from(context).inflate(R.layout.component_pin_verification, null, false)

        // Every child view is required; the first missing one is reported by its resource name
        val check = ViewBindings.findChildViewById<ImageView>(view, R.id.pinVerificationCheck)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.pinVerificationCheck))
        val cross = ViewBindings.findChildViewById<ImageView>(view, R.id.pinVerificationCross)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.pinVerificationCross))
        val dot = ViewBindings.findChildViewById<ImageView>(view, R.id.pinVerificationDot)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.pinVerificationDot))
        val verificationText = ViewBindings.findChildViewById<TextView>(view, R.id.verificationText)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.verificationText))

        // The inflated root must be a LinearLayout, or the cast throws ClassCastException.
        val layout = view as LinearLayout
        binding = PinVerificationBinding(layout, check, cross, dot, verificationText)
        addView(layout)

        // Starting in the cross state also colors the title with errorColor until showCheck or
        // showDot is called.
        showCross()
    }

    fun showCheck() {
        binding.checkIcon.visibility = View.VISIBLE
        binding.crossIcon.visibility = View.GONE
        binding.dotIcon.visibility = View.GONE
        binding.titleText.setTextColor(textColor)
    }

    fun showCross() {
        binding.checkIcon.visibility = View.GONE
        binding.crossIcon.visibility = View.VISIBLE
        binding.dotIcon.visibility = View.GONE
        binding.titleText.setTextColor(errorColor)
    }

    /**
     * Neutral state: the dot icon with the normal text color.
     */
    fun showDot() {
        binding.checkIcon.visibility = View.GONE
        binding.crossIcon.visibility = View.GONE
        binding.dotIcon.visibility = View.VISIBLE
        binding.titleText.setTextColor(textColor)
    }

    /**
     * Only the text changes; its color stays whatever the last show method set.
     */
    fun setTitle(title: String) {
        binding.titleText.text = title
    }
}
