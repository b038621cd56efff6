/*
 * Drives a four-digit PIN entry screen with three modes: create, re-enter and verify. Keyboard
 * input reaches the listener registered in init. On the fourth digit, create mode stores the PIN
 * and switches to re-enter through configure. Re-enter mode compares the entry with the stored PIN
 * and either reports it through createPinListener or calls onPinRejected, while verify mode passes
 * the entry to verifyPinListener. Callers must call configure first, because screenType starts
 * null and null mode ignores input. A failed-attempt count kept in PinPreferences under one shared
 * key sets the title text and starts logout on the third straight rejection.
 */
package com.elrilio.android.sdk.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import animation.PropertyAnimation
import animator.IndicatorAnimator
import animatorimpl.IndicatorAnimatorImpl
import com.google.android.material.button.MaterialButton
import com.pandasecurity.passwords.R
import com.elrilio.android.sdk.ui.components.PinIndicator
import com.elrilio.android.sdk.ui.components.PinVerification
import com.elrilio.android.sdk.ui.components.ElriLioKeyboard
import databinding.ViewPinBinding
import keyboardbinding.PinKeyboardScalerBinding
import model.UserInfo
import preferences.PinPreferences
import viewproxy.ViewPropertyProxy

/**
 * Built with an AttributeSet, so it can be declared in XML; the inflated PIN layout is added as a
 * child at the end of init.
 */
class PinScreen(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Assigned once in init before any click or keyboard listener can fire; later methods reach
     * every view through this object.
     */
    private var binding: ViewPinBinding

    init {
        // Mirrors the view binding's failure for a view missing from the layout
        fun missingView(root: View, id: Int): NullPointerException =
            NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))

        // Inflated with no parent and not attached, so it gets no layout params from this
        // FrameLayout here; addView at the end of init attaches it.
        val view = LayoutInflater.from(context).inflate(R.layout.view_pin, null, false)
        val biometryIcon: MaterialButton = view.findViewById<MaterialButton>(R.id.biometryIconButton)
            ?: throw missingView(view, R.id.biometryIconButton)
        val indicator: PinIndicator = view.findViewById<PinIndicator>(R.id.choose_pin_widget)
            ?: throw missingView(view, R.id.choose_pin_widget)
        val logoutBtn: Button = view.findViewById<Button>(R.id.logoutBtn)
            ?: throw missingView(view, R.id.logoutBtn)

        val keyboardScaler: View = view.findViewById<View>(R.id.pin_keyboard_scaler)
            ?: throw missingView(view, R.id.pin_keyboard_scaler)
        // The only lookup without a throw: if the inner layout is absent, null goes into the
        // keyboard binding, while the keyboard itself stays required.
        val keyboardLayout: LinearLayout? = keyboardScaler.findViewById(R.id.linearLayout)
        val keyboard: ElriLioKeyboard =
            keyboardScaler.findViewById<ElriLioKeyboard>(R.id.pin_screen_keyboard)
                ?: throw missingView(keyboardScaler, R.id.pin_screen_keyboard)
        val keyboardScalerLayout = PinKeyboardScalerBinding(
            keyboardScaler,
            keyboardLayout,
            keyboard
        )
        val logo: ImageView = view.findViewById<ImageView>(R.id.pinScreenLogo)
            ?: throw missingView(view, R.id.pinScreenLogo)

        val settingsButton: MaterialButton = view.findViewById<MaterialButton>(R.id.pinScreenSettingsButton)
            ?: throw missingView(view, R.id.pinScreenSettingsButton)

        val continuousVerification: PinVerification =
            view.findViewById<PinVerification>(R.id.pin_verification_continuous)
                ?: throw missingView(view, R.id.pin_verification_continuous)
        val uniqueVerification: PinVerification =
            view.findViewById<PinVerification>(R.id.pin_verification_unique)
                ?: throw missingView(view, R.id.pin_verification_unique)
        val verifications: LinearLayout = view.findViewById<LinearLayout>(R.id.pin_verifications)
            ?: throw missingView(view, R.id.pin_verifications)
        val repeatPinBtn: Button = view.findViewById<Button>(R.id.repeatPinBtn)
            ?: throw missingView(view, R.id.repeatPinBtn)
        val screenTitle: AppCompatTextView = view.findViewById<AppCompatTextView>(R.id.screen_title_pin)
            ?: throw missingView(view, R.id.screen_title_pin)
        val userEmail: AppCompatTextView = view.findViewById<AppCompatTextView>(R.id.user_email)
            ?: throw missingView(view, R.id.user_email)

        // The root cast throws ClassCastException if the layout's top view is not a
        // ConstraintLayout.
        binding = ViewPinBinding(
            view as ConstraintLayout,
            biometryIcon,
            indicator,
            logoutBtn,
            keyboardScalerLayout,
            logo,
            settingsButton,
            continuousVerification,
            uniqueVerification,
            verifications,
            repeatPinBtn,
            screenTitle,
            userEmail,
        )

        // This limit must match the length check of 4 in the keyboard listener below; if only one
        // changes, the dots and the completion trigger fall out of step.
        indicator.setMaxPinLength(4)

        logoutBtn.setOnClickListener {
            logoutListener?.invoke()
        }

        // Restarts creation, which clears the stored first entry, the keyboard and the indicator.
        repeatPinBtn.setOnClickListener {
            configure(ScreenType.CREATE, info)
        }

        biometryIcon.setOnClickListener {
            actionListener?.invoke()
        }
        uniqueVerification.setTitle(
            context.getString(R.string.PIN_VALIDATION_UNIQUE_NUMBERS)
        )
        continuousVerification.setTitle(
            context.getString(R.string.PIN_VALIDATION_NOT_CONTINUOUS_NUMBERS)
        )

        logo.setOnClickListener {
            logoClickListener?.invoke()
        }

        settingsButton.setOnClickListener {
            settingsButtonListener?.invoke()
        }

        // Every change redraws the dot count. The mode logic runs only when exactly four digits
        // are present.
        binding.keyboardScaler.keyboard.setOnChangeListener { pinValue ->
            binding.indicator.setCurrentPinLength(pinValue.length)
            if (pinValue.length == 4) {
                when (this.screenType) {
                    ScreenType.CREATE -> {
                        // Stored before switching modes, and configure's REENTER branch does not
                        // clear pin, so the first entry survives for the comparison.
                        pin = pinValue
                        configure(ScreenType.REENTER, this.info)
                    }

                    ScreenType.REENTER -> {
                        // Example: create 1234 and re-enter 1234, and pin is cleared and the
                        // listener gets "1234"; re-enter 1243 instead, and onPinRejected sends the
                        // screen back to CREATE.
                        if (pinValue == pin) {
                            this.pin = null
                            createPinListener?.invoke(pinValue, this.info)
                        } else {
                            onPinRejected()
                        }
                    }

                    ScreenType.VERIFY -> {
                        // No comparison happens here. The attempt counter changes only when
                        // onPinRejected is called.
                        verifyPinListener?.invoke(pinValue, this.info)
                    }

                    null -> {}
                }
            }
        }
        addView(view)
    }

    companion object {
        const val INITIAL_STATE = 0
    }

    /**
     * Clears only the typed value; callers that also need empty dots call setCurrentPinLength(0)
     * themselves.
     */
    fun clearKeyboard() {
        binding.keyboardScaler.keyboard.currentValue = ""
    }

    /**
     * Creates an indicator animator by reflection, sets a 600 ms duration and a 250 ms start
     * delay, and returns the indicator to a neutral transform: opacity 1, scale 1, no translation
     * or rotation, pivot at its centre. It then prepares the animator on the indicator and starts
     * it.
     */
    private fun animateIndicatorReset(indicator: PinIndicator) {
        val listeners = ArrayList<PropertyAnimation.AnimationListener>()
        val indicatorAnimator: IndicatorAnimator = try {
            // Reflection needs a public no-argument constructor; any failure to create the
            // instance is rethrown as an Error.
            IndicatorAnimatorImpl::class.java.newInstance()
        } catch (e: Exception) {
            throw Error("Can not init animatorClazz instance")
        }
        indicatorAnimator.duration = 600L
        indicatorAnimator.animatorSet.applyDefaults()
        indicatorAnimator.animatorSet.startDelay = 250L
        if (listeners.size > 0) {
            for (listener in listeners) {
                indicatorAnimator.animatorSet.addListener(listener)
            }
        }

        // Reset the indicator's transform, through the proxy where the view needs one
        val needsProxy = ViewPropertyProxy.NEEDS_PROXY
        // On the proxy path, each property is written only if it differs from its neutral value,
        // and the write sits between prepareForUpdate and invalidateAfterUpdate. The view-property
        // path assigns each value without checking.
        if (needsProxy) {
            val proxy = ViewPropertyProxy.wrap(indicator)
            if (proxy.alpha != 1.0f) {
                proxy.alpha = 1.0f
                // The proxy holds the view through a reference that may return null, so the
                // invalidate is skipped if the view is gone.
                val proxiedView = proxy.viewRef.get()
                proxiedView?.invalidate()
            }
        } else {
            indicator.alpha = 1.0f
        }
        if (needsProxy) {
            val proxy = ViewPropertyProxy.wrap(indicator)
            if (proxy.scaleX != 1.0f) {
                proxy.prepareForUpdate()
                proxy.scaleX = 1.0f
                proxy.invalidateAfterUpdate()
            }
        } else {
            indicator.scaleX = 1.0f
        }
        if (needsProxy) {
            val proxy = ViewPropertyProxy.wrap(indicator)
            if (proxy.scaleY != 1.0f) {
                proxy.prepareForUpdate()
                proxy.scaleY = 1.0f
                proxy.invalidateAfterUpdate()
            }
        } else {
            indicator.scaleY = 1.0f
        }
        if (needsProxy) {
            val proxy = ViewPropertyProxy.wrap(indicator)
            if (proxy.translationX != 0.0f) {
                proxy.prepareForUpdate()
                proxy.translationX = 0.0f
                proxy.invalidateAfterUpdate()
            }
        } else {
            indicator.translationX = 0.0f
        }
        if (needsProxy) {
            val proxy = ViewPropertyProxy.wrap(indicator)
            if (proxy.translationY != 0.0f) {
                proxy.prepareForUpdate()
                proxy.translationY = 0.0f
                proxy.invalidateAfterUpdate()
            }
        } else {
            indicator.translationY = 0.0f
        }
        if (needsProxy) {
            val proxy = ViewPropertyProxy.wrap(indicator)
            if (proxy.rotation != 0.0f) {
                proxy.prepareForUpdate()
                proxy.rotation = 0.0f
                proxy.invalidateAfterUpdate()
            }
        } else {
            indicator.rotation = 0.0f
        }
        if (needsProxy) {
            val proxy = ViewPropertyProxy.wrap(indicator)
            if (proxy.rotationY != 0.0f) {
                proxy.prepareForUpdate()
                proxy.rotationY = 0.0f
                proxy.invalidateAfterUpdate()
            }
        } else {
            indicator.rotationY = 0.0f
        }
        if (needsProxy) {
            val proxy = ViewPropertyProxy.wrap(indicator)
            if (proxy.rotationX != 0.0f) {
                proxy.prepareForUpdate()
                proxy.rotationX = 0.0f
                proxy.invalidateAfterUpdate()
            }
        } else {
            indicator.rotationX = 0.0f
        }
        // Uses the measured size, so before the first measure pass the pivot is 0; for example, a
        // 200 px wide indicator gets pivotX 100.
        val centerX = indicator.measuredWidth / 2.0f
        if (needsProxy) {
            val proxy = ViewPropertyProxy.wrap(indicator)
            // A proxy without a pivot is always written, even when its pivotX already equals the
            // centre.
            if (!proxy.hasPivot || proxy.pivotX != centerX) {
                proxy.prepareForUpdate()
                proxy.hasPivot = true
                proxy.pivotX = centerX
                proxy.invalidateAfterUpdate()
            }
        } else {
            indicator.pivotX = centerX
        }
        val centerY = indicator.measuredHeight / 2.0f
        if (needsProxy) {
            val proxy = ViewPropertyProxy.wrap(indicator)
            if (!proxy.hasPivot || proxy.pivotY != centerY) {
                proxy.prepareForUpdate()
                proxy.hasPivot = true
                proxy.pivotY = centerY
                proxy.invalidateAfterUpdate()
            }
        } else {
            indicator.pivotY = centerY
        }

        // Prepared after the reset, so the animation starts from the neutral transform; the set
        // then takes the 600 ms duration set above.
        indicatorAnimator.prepare(indicator)
        indicatorAnimator.animatorSet.setDuration(indicatorAnimator.duration)
        indicatorAnimator.animatorSet.start()
    }

    /**
     * Zeroing the shared counter makes the next VERIFY configure show the normal title, and it
     * restores three rejections before logout.
     */
    fun resetAttemptCount() {
        PinPreferences.get(context).edit()
            .putInt("PREFERENCES_PIN_ATTEMPT_COUNT_KEY", 0).apply()
    }

    /**
     * CREATE moves to REENTER after four digits; REENTER returns to CREATE on a mismatch or the
     * repeat button; VERIFY stays put.
     */
    enum class ScreenType {
        CREATE, REENTER, VERIFY
    }

    /**
     * Holds the first entry only between CREATE and REENTER. It is cleared on a match, by hide, by
     * rejection in CREATE or VERIFY, and by configure in CREATE or VERIFY.
     */
    private var pin: String? = null
    var screenType: ScreenType? = null
    private var info: UserInfo? = null
    private var createPinListener: ((pin: String, info: UserInfo?) -> Unit)? = null
    private var verifyPinListener: ((pin: String, info: UserInfo?) -> Unit)? = null
    var logoClickListener: (() -> Unit)? = null
    var logoutListener: (() -> Unit)? = null
    var actionListener: (() -> Unit)? = null

    /**
     * Setting this directly shows or hides the button at once; configure overwrites it with its
     * own argument, which defaults to false.
     */
    var biometryEnabled = false
        set(value) {
            field = value
            if (value) {
                binding.biometryIconButton.visibility = View.VISIBLE
            } else {
                binding.biometryIconButton.visibility = View.GONE
            }
        }
    /**
     * Read only by configure in VERIFY mode to keep the logout button hidden, so assigning it
     * directly has no visible effect until the next configure.
     */
    var isLocked = false


    var settingsButtonListener: (() -> Unit)? = null

    fun setCreatePinListener(listener: (pin: String, info: UserInfo?) -> Unit) {
        createPinListener = listener
    }

    fun setVerifyPinListener(listener: (pin: String, info: UserInfo?) -> Unit) {
        verifyPinListener = listener
    }

    /**
     * Leaves the keyboard value alone; configure empties it the next time the screen is shown.
     */
    fun hide() {
        pin = null
        binding.indicator.setCurrentPinLength(0)
        this.visibility = View.GONE
    }

    /**
     * Rejection in CREATE just empties the entry. In REENTER, both rules show a cross and the
     * screen restarts creation. In VERIFY, the persistent attempt counter goes up, the indicator
     * animation runs, and the title changes or logout starts.
     */
    fun onPinRejected() {
        when (screenType) {
            ScreenType.CREATE -> {
                binding.indicator.setCurrentPinLength(0)
                clearKeyboard()
                pin = null
            }

            ScreenType.REENTER -> {
                binding.uniqueVerification.showCross()
                binding.continuousVerification.showCross()
                binding.indicator.setCurrentPinLength(0)
                clearKeyboard()
                configure(ScreenType.CREATE, this.info)
            }

            ScreenType.VERIFY -> {
                binding.indicator.setCurrentPinLength(0)
                clearKeyboard()
                pin = null
                // Example: a stored 0 becomes 1 and shows the incorrect-PIN title; 1 becomes 2 and
                // shows the last-attempt title; 2 becomes 3 and calls logoutListener. The count
                // persists until resetAttemptCount.
                val attemptCount = PinPreferences.get(context)
                    .getInt("PREFERENCES_PIN_ATTEMPT_COUNT_KEY", 0)
                PinPreferences.get(context).edit()
                    .putInt("PREFERENCES_PIN_ATTEMPT_COUNT_KEY", attemptCount + 1).apply()
                animateIndicatorReset(binding.indicator)
                    if (attemptCount + 1 < 2) {
                        binding.titleText.setText(R.string.PIN_SCREEN_INCORRECT_PIN)
                        binding.titleText.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.sp_persian_red_color
                            )
                        )
                        // Moves focus to the root after the title changes.
                        binding.root.requestFocus()
                    } else if (attemptCount + 1 == 2) {
                        binding.titleText.setText(R.string.PIN_SCREEN_LAST_ATTEMPT)
                        binding.titleText.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.sp_persian_red_color
                            )
                        )
                        binding.root.requestFocus()
                    } else {
                        this.logoutListener?.invoke()
                    }
            }

            null -> {}
        }
    }

    /**
     * Resets all mode state in one call. Because biometryEnabled and isLocked default to false,
     * every call must pass them again to keep them on. The logout and repeat buttons start
     * INVISIBLE, keeping their layout space, and each mode shows only the one it needs.
     */
    fun configure(
        type: ScreenType?, info: UserInfo?, biometryEnabled: Boolean = false, isLocked: Boolean
                                                                            = false
    ) {
        this.biometryEnabled = biometryEnabled
        this.screenType = type
        this.info = info
        this.isLocked = isLocked
        binding.logoutButton.visibility = View.INVISIBLE
        binding.repeatPinButton.visibility = View.INVISIBLE

        when (screenType) {
            ScreenType.CREATE -> {
                // A new creation always starts with both rule rows marked with a cross.
                binding.uniqueVerification.showCross()
                binding.continuousVerification.showCross()
                binding.verificationsLayout.visibility = View.VISIBLE
                binding.titleText.setText(R.string.PIN_SCREEN_CREATE_PIN)
                binding.titleText.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.sp_pin_title_default_color
                    )
                )
                pin = null
            }

            ScreenType.REENTER -> {
                binding.verificationsLayout.visibility = View.GONE
                binding.repeatPinButton.visibility = View.VISIBLE
                binding.titleText.setText(R.string.PIN_SCREEN_CONFIRM_PIN)
                binding.titleText.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.sp_pin_title_default_color
                    )
                )
            }

            ScreenType.VERIFY -> {
                binding.verificationsLayout.visibility = View.GONE
//              check is SP Locked
                if (!this.isLocked) {
                binding.logoutButton.visibility = View.VISIBLE
                }
                val attemptCount = PinPreferences.get(context)
                    .getInt("PREFERENCES_PIN_ATTEMPT_COUNT_KEY", 0)
                // At two stored failures, the next rejection writes 3 and logs out, so the title
                // warns before the PIN is entered.
                if (attemptCount >= 2) {
                    binding.titleText.setText(R.string.PIN_SCREEN_LAST_ATTEMPT)
                    binding.titleText.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.sp_pin_title_error_color
                        )
                    )
                } else {
                    binding.titleText.setText(R.string.PIN_SCREEN_ENTER_PIN)
                    binding.titleText.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.sp_pin_title_default_color
                        )
                    )
                }
                pin = null
            }

            null -> {}
        }

        // Without user info, the email line is blanked so text from an earlier configure does not
        // remain.
        if (this.info != null) {
            val email = this.info!!.email
            binding.emailText.text = email
        } else {
            binding.emailText.text = ""
        }

        if (this.biometryEnabled) {
            binding.biometryIconButton.visibility = View.VISIBLE
        } else {
            binding.biometryIconButton.visibility = View.GONE
        }

        // Emptying the keyboard and the dots keeps digits from the previous mode from counting
        // toward the four that complete an entry.
        binding.keyboardScaler.keyboard.currentValue = ""
        binding.indicator.setCurrentPinLength(0)
        this.visibility = View.VISIBLE
    }

    /**
     * Hidden with GONE rather than INVISIBLE, so the button also gives up its layout space.
     */
    fun setSettingsVisibility(isVisible: Boolean) {
        if (isVisible) {
            binding.settingsButton.visibility = View.VISIBLE
        } else {
            binding.settingsButton.visibility = View.GONE
        }
    }
}
