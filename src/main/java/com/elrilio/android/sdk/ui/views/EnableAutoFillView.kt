/*
 * Screen that asks the user to enable autofill, with an enable button, a skip button and a
 * learn-more link. Init inflates the layout, checks that ten child views exist, and keeps four of
 * them in the binding. It then sets the title and wires each button. The enable and skip taps go
 * to onPrimaryClick and onSkipClick, and the learn-more tap opens a URL itself.
 */
package com.elrilio.android.sdk.ui.views

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings

import com.google.android.material.button.MaterialButton
import com.pandasecurity.passwords.R

import databinding.EnableAutoFillBinding

class EnableAutoFillView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs, 0) {

    private var binding: EnableAutoFillBinding

    /**
     * No code in this view calls this.
     */
    var textListener: ((String) -> Unit)? = null
    /**
     * Both click callbacks are nullable, so a tap before the caller assigns them does nothing.
     */
    var onPrimaryClick: (() -> Unit)? = null
    var onSkipClick: (() -> Unit)? = null

    init {
        val inflater = LayoutInflater.from(context)
        // Inflated without a parent and attached with addView at the end of init.
        val view = inflater.inflate(R.layout.enable_auto_fill_view, null, false)

        // Every child view is required; the first missing one is reported by its resource name
        val enableButton = ViewBindings.findChildViewById<MaterialButton>(view, R.id.enable_auto_fill_button)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.enable_auto_fill_button))
        // The views checked but not kept exist only to fail fast when the layout lacks them.
        ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.enable_auto_fill_description_layout)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.enable_auto_fill_description_layout))
        ViewBindings.findChildViewById<TextView>(view, R.id.enable_auto_fill_description_sub_text)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.enable_auto_fill_description_sub_text))
        ViewBindings.findChildViewById<TextView>(view, R.id.enable_auto_fill_description_text)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.enable_auto_fill_description_text))
        ViewBindings.findChildViewById<ImageView>(view, R.id.enable_auto_fill_image)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.enable_auto_fill_image))
        ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.enable_auto_fill_layout)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.enable_auto_fill_layout))
        val skipButton = ViewBindings.findChildViewById<MaterialButton>(view, R.id.enable_auto_fill_skip_button)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.enable_auto_fill_skip_button))
        ViewBindings.findChildViewById<TextView>(view, R.id.enable_auto_fill_sub_title)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.enable_auto_fill_sub_title))
        val title = ViewBindings.findChildViewById<TextView>(view, R.id.enable_auto_fill_title)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.enable_auto_fill_title))
        val learnMore = ViewBindings.findChildViewById<Button>(view, R.id.learn_more)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.learn_more))

        // The root must be a FrameLayout, or the cast throws ClassCastException.
        binding = EnableAutoFillBinding(view as FrameLayout, enableButton, skipButton, title, learnMore)

        // The title string is a format resource that takes the app name as its argument.
        title.text = resources.getString(R.string.ENABLE_AUTOFILL_TITLE, resources.getString(R.string.app_name))

        binding.learnMore.setOnClickListener {
            // Opens the URL stored in the AUTOFILL_LEARN_MORE_URL string resource with an
            // ACTION_VIEW intent, using the view's own context to start it.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.AUTOFILL_LEARN_MORE_URL)))
            context.startActivity(intent)
        }

        binding.enableAutoFillButton.setOnClickListener {
            onPrimaryClick?.invoke()
        }

        binding.enableAutoFillSkipButton.setOnClickListener {
            onSkipClick?.invoke()
        }
        // Added last, after the text and listeners are set.
        addView(binding.root)
    }

    companion object {
        internal const val DEFAULT_VALUE = 0
    }

}
