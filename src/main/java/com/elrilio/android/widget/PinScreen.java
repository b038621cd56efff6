/*
 * Drives a four-digit PIN screen in three modes: CREATE, REENTER (confirm) and VERIFY.
 * openPinScreen records the mode, the credentials and the fingerprint and autofill flags, then
 * setScreen sets the title, buttons, user name and fingerprint icon, clears the input and shows
 * the keyboard. Each PIN arrives through pinSet: CREATE keeps it and switches to REENTER, REENTER
 * compares the new entry with it and reports a match through createPin, and VERIFY hands it to
 * verifyPin. Failed VERIFY attempts are counted in the default shared preferences under one key,
 * so the count outlives this view; once the count passes 2, the callback's logout runs.
 */
package com.elrilio.android.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.elrilio.android.R;
import com.elrilio.android.model.Credentials;
import com.elrilio.android.utils.KeyboardUtils;

public class PinScreen extends FrameLayout implements ChoosePinWidget.Callback {

    /**
     * A count above this value triggers logout, and a count equal to it shows the last-attempt
     * warning.
     */
    private static final int MAX_PIN_ATTEMPT_BEFORE_LOGOUT = 2;
    private static final String PREFERENCIES_PIN_ATTEMPT_COUNT_KEY = "preferencies_pin_attempt_count_key";

    /**
     * Must be set before a fingerprint screen opens or logout is reached; only pinSet checks it
     * for null.
     */
    private Callback m_Callback;
    /**
     * These six views are assigned by the binder during init and nulled by its unbind.
     */
    ChoosePinWidget m_ChoosePinWidget;
    TextView m_TitlePinTextView;
    Button m_LogoutBtn;
    Button m_StartOverBtn;
    TextView m_UserEmail;
    ImageView m_FingerprintIcon;
    /**
     * The first PIN typed in CREATE, kept through the switch to REENTER for comparison; null means
     * there is nothing to confirm against.
     */
    private String m_PinToVerify;
    private TypeOfPinScreen m_CurrentType;
    /**
     * Both flags are copied from openPinScreen's arguments and read only by setScreen.
     */
    private boolean m_Fingerprint = false;
    private boolean m_autofillService = false;
    private Credentials m_CurrentCredentials;

    public PinScreen(@NonNull Context context) {
        super(context);
        init();
    }

    public PinScreen(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PinScreen(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PinScreen(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        addView(LayoutInflater.from(getContext()).inflate(R.layout.pin_component, this, false));
        // Binding must follow addView so the layout's views exist, and must come before the widget
        // calls below, which use bound fields.
        ButterKnife.bind(this);
        m_ChoosePinWidget.setPinLength(4);
        m_ChoosePinWidget.setCallback(this);
    }

    public void setCallback(Callback callback) {
        m_Callback = callback;
    }

    public boolean isPinScreenOpen() {
        return getVisibility() == VISIBLE;
    }

    /**
     * The shorter overloads set fingerprint and autofill to false.
     */
    public void openPinScreen(@NonNull TypeOfPinScreen type, Credentials credentials) {
        openPinScreen(type, credentials, false, false);
    }

    public void openPinScreen(@NonNull TypeOfPinScreen type, Credentials credentials, boolean fp) {
        openPinScreen(type, credentials, fp, false);
    }

    public void openPinScreen(@NonNull TypeOfPinScreen type, Credentials credentials, boolean fp, boolean isAutofillService) {
        m_Fingerprint = fp;
        m_CurrentType = type;
        m_CurrentCredentials = credentials;
        m_autofillService = isAutofillService;
        setScreen();
    }

    private void setScreen() {
        m_LogoutBtn.setVisibility(GONE);
        m_StartOverBtn.setVisibility(GONE);

        if (m_CurrentType == TypeOfPinScreen.CREATE) {
            m_TitlePinTextView.setText(R.string.PIN_SCREEN_CREATE_PIN);
            // Starting a new PIN discards any earlier first entry.
            m_PinToVerify = null;
        } else if (m_CurrentType == TypeOfPinScreen.REENTER) {
            m_StartOverBtn.setVisibility(VISIBLE);
            m_TitlePinTextView.setText(R.string.PIN_SCREEN_CONFIRM_PIN);
        } else if (m_CurrentType == TypeOfPinScreen.VERIFY) {
            if(!m_autofillService) {
                m_LogoutBtn.setVisibility(VISIBLE);
            }
            int lastAttempt = pinAttemptCount();
            // A stored count of 2 or more means the next failure logs out, so the title warns:
            // after two failures, reopening shows PIN_SCREEN_LAST_ATTEMPT.
            if (lastAttempt >= MAX_PIN_ATTEMPT_BEFORE_LOGOUT) {
                m_TitlePinTextView.setText(R.string.PIN_SCREEN_LAST_ATTEMPT);
            } else {
                m_TitlePinTextView.setText(R.string.PIN_SCREEN_ENTER_PIN);
            }
            m_PinToVerify = null;
        }

        if (m_CurrentCredentials != null && m_CurrentCredentials.username != null) {
            m_UserEmail.setText(m_CurrentCredentials.username);
        } else {
            m_UserEmail.setText("");
        }

        if (m_Fingerprint) {
            m_Callback.initFingerprintForUnlock();
            m_FingerprintIcon.setVisibility(VISIBLE);
        } else {
            m_FingerprintIcon.setVisibility(GONE);
        }
        // Clears any digits left over from a previous mode before the screen is shown.
        m_ChoosePinWidget.erasePin();
        setVisibility(VISIBLE);
        KeyboardUtils.showKeyboard(m_ChoosePinWidget.getInputView());
    }

    /**
     * Number of failed pin attempts stored in the preferences.
     */
    private int pinAttemptCount() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        return preferences.getInt(PREFERENCIES_PIN_ATTEMPT_COUNT_KEY, 0);
    }

    /**
     * Click target of the start-over button, which setScreen shows only in REENTER; the VERIFY
     * branch instead records a failed attempt.
     */
    public void repeatPin() {
        if (m_CurrentType == TypeOfPinScreen.CREATE) {
            m_ChoosePinWidget.erasePin();
            m_PinToVerify = null;
        } else if (m_CurrentType == TypeOfPinScreen.REENTER) {
            m_ChoosePinWidget.erasePin();
            // Returning to CREATE through openPinScreen also clears m_PinToVerify and resets the
            // title and buttons.
            openPinScreen(TypeOfPinScreen.CREATE, m_CurrentCredentials);
        } else if (m_CurrentType == TypeOfPinScreen.VERIFY) {
            m_ChoosePinWidget.erasePin();
            m_PinToVerify = null;
            // Example: a stored 0 becomes 1 and the title says the PIN is incorrect; 1 becomes 2
            // and the title warns of the last attempt; 2 becomes 3 and the callback's logout runs.
            int lastAttempt = incrementPinAttempt();
            warningShakeWidget(m_ChoosePinWidget);
            if (lastAttempt < MAX_PIN_ATTEMPT_BEFORE_LOGOUT) {
                m_TitlePinTextView.setText(R.string.PIN_SCREEN_INCORRECT_PIN);
            } else if (lastAttempt == MAX_PIN_ATTEMPT_BEFORE_LOGOUT) {
                m_TitlePinTextView.setText(R.string.PIN_SCREEN_LAST_ATTEMPT);
            } else {
                // We have reached too much pin attempt, we logout
                m_Callback.logout();
            }
        }
        KeyboardUtils.showKeyboard(m_ChoosePinWidget.getInputView());
    }

    /**
     * Reads the count, adds one and writes it back. apply writes asynchronously but updates the
     * in-memory preferences at once, so the next read sees the new value.
     */
    private int incrementPinAttempt() {
        int pinAttemptCount = pinAttemptCount();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = preferences.edit();
        pinAttemptCount++;
        edit.putInt(PREFERENCIES_PIN_ATTEMPT_COUNT_KEY, pinAttemptCount).apply();
        return pinAttemptCount;
    }

    /**
     * Resets the failed pin attempt counter.
     */
    public void clearPinAttempt() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(PREFERENCIES_PIN_ATTEMPT_COUNT_KEY, 0).apply();
    }


    /**
     * Click target of the logout button, which setScreen shows only in VERIFY outside autofill
     * mode.
     */
    public void logout() {
        m_Callback.logout();
    }

    /**
     * Hides the keyboard before going GONE and forgets any pending first PIN and typed digits.
     */
    public void closePinScreen() {
        KeyboardUtils.hideKeyboard(m_ChoosePinWidget.getInputView());
        m_PinToVerify = null;
        m_ChoosePinWidget.erasePin();
        setVisibility(GONE);
    }

    /**
     * Entry point from ChoosePinWidget.Callback; what happens depends on m_CurrentType.
     */
    @Override
    public void pinSet(String newPin) {
        if (m_CurrentType == TypeOfPinScreen.VERIFY) {
            if (m_Callback != null) {
                m_Callback.verifyPin(newPin, m_CurrentCredentials);
            }
        } else if (m_CurrentType == TypeOfPinScreen.REENTER) {
            // Reached when REENTER is open without a kept CREATE entry, so the flow restarts at
            // CREATE.
            if (m_PinToVerify == null) {
                // Cannot verify pin without a pin to check it against...go back to create pin
                openPinScreen(TypeOfPinScreen.CREATE, m_CurrentCredentials);
            } else if (!m_PinToVerify.equals(newPin)) {
                // On a mismatch the first PIN is kept, so the user can try the confirmation again.
                m_ChoosePinWidget.erasePin();
                warningShakeWidget(m_ChoosePinWidget);
                m_TitlePinTextView.setText(R.string.PIN_SCREEN_NOT_SAME_PIN);
            } else {
                if (m_Callback != null) {
                    m_Callback.createPin(newPin, m_CurrentCredentials);
                }
            }
        } else if (m_CurrentType == TypeOfPinScreen.CREATE) {
            // The switch to REENTER keeps this value because setScreen clears it only for CREATE
            // and VERIFY; the two-argument overload also resets the fingerprint and autofill flags
            // to false.
            m_PinToVerify = newPin;
            openPinScreen(TypeOfPinScreen.REENTER, m_CurrentCredentials);
        }
    }

    public enum TypeOfPinScreen {
        CREATE, REENTER, VERIFY
    }

    /**
     * Plays the library's shake animation after a 250 ms delay, lasting 600 ms; it is used for
     * wrong PINs and rejected fingerprints.
     */
    private void warningShakeWidget(View widget) {
        YoYo.with(Techniques.Shake)
                .delay(250)
                .duration(600)
                .playOn(widget);
    }

    public void shakeInvalidFingerprint() {
        warningShakeWidget(m_FingerprintIcon);
    }

    private void showWarning(@StringRes int text) {
        Snackbar snackbar = Snackbar.make(this, text, Snackbar.LENGTH_LONG);
        TextView snackbarTextView = snackbar.getView().findViewById(R.id.snackbar_text);
        snackbarTextView.setTextColor(Color.RED);
        snackbar.show();
    }

    /**
     * Implemented by the host; verifyPin and createPin receive the credentials that were passed to
     * openPinScreen.
     */
    public interface Callback {
        void logout();

        void initFingerprintForUnlock();

        void verifyPin(String enteredPin, Credentials credentials);

        void createPin(String pin, Credentials credentials);
    }
}
