/*
 * Screen that tells the user to log in and offers a button to open the app. Init inflates the
 * layout, checks that its five child views exist, and builds the binding from them, passing the
 * root ConstraintLayout twice. It then fills both texts with the app name. A button tap is handed
 * to openAppListener, and nothing happens if no listener is set.
 */
package com.elrilio.android.sdk.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.viewbinding.ViewBindings

import com.pandasecurity.passwords.R

import layout.NotLoggedInBinding

class NotLoggedInScreen(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * Declared lateinit but always assigned in init, so it is ready as soon as the constructor
     * returns.
     */
    lateinit var viewBinding: NotLoggedInBinding

    var openAppListener: (() -> Unit)? = null

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.not_logged_in, null, false)
        // The inflated root must be a ConstraintLayout, or the cast throws ClassCastException.
        val layout = view as ConstraintLayout

        // Every child view is required; the first missing one is reported by its resource name
        val guideline = ViewBindings.findChildViewById<Guideline>(view, R.id.guideline2)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.guideline2))
        val image = ViewBindings.findChildViewById<ImageView>(view, R.id.imageView6)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.imageView6))
        val notLoggedInText = ViewBindings.findChildViewById<TextView>(view, R.id.not_logged_in_text)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.not_logged_in_text))
        val openAppBtn = ViewBindings.findChildViewById<Button>(view, R.id.open_app_btn)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.open_app_btn))
        val pleaseLogInText = ViewBindings.findChildViewById<TextView>(view, R.id.please_log_in_text)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.please_log_in_text))

        // The layout is passed twice, as the binding root and as a separate field.
        viewBinding = NotLoggedInBinding(layout, layout, guideline, image, notLoggedInText, openAppBtn, pleaseLogInText)
        val appName = context.getString(R.string.app_name)
        // getString with arguments formats the AUTOFILL_PLEASE_LOG_IN resource with the app name.
        viewBinding.pleaseLogInText.text = context.getString(R.string.AUTOFILL_PLEASE_LOG_IN, appName)

        // String.format does the same as getString with arguments; if OPEN_APP is "Open %s" and
        // the app name is "Vault", the button reads "Open Vault".
        viewBinding.openAppBtn.text = String.format(context.getString(R.string.OPEN_APP), appName)

        viewBinding.openAppBtn.setOnClickListener {
            openAppListener?.invoke()
        }

        addView(viewBinding.root)
    }

    companion object {

        /**
         * Declared here but not used anywhere in this class.
         */
        internal const val DEFAULT_VALUE = 0

    }

}
