/*
 * Robolectric tests of fingerprint setup and unlock in MainActivity and AutofillActivity. Before
 * each test the application is made ready for fingerprint use. Each test signs in through PinTest
 * and AppDriver, then plays the sensor: success and failure go through the shadow
 * FingerprintManager, errors and help through the pending authentication callback. Results are
 * read from Cryptor's preferences, the WebView's visibility, the scripts evaluated in the page and
 * dialog fragments found by tag.
 */
package com.elrilio.android;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elrilio.android.autofill.AutofillActivity;
import com.elrilio.android.model.eventbus.DecryptAndSavedPendingStoredAccounts;
import com.elrilio.android.utils.Cryptor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.security.Security;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs: fingerprint setup after the PIN is created, and fingerprint unlock. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
    /**
     * Shadow of the application's FingerprintManager, set up anew for each test.
     */
    private ShadowFingerprintManager sensor;

    @Before
    public void sensorWithAnEnrolledFinger() {
        Application application = RuntimeEnvironment.getApplication();
        // A granted permission, a secure lock screen, detected hardware and one enrolled finger
        // together make the device look ready for fingerprint use.
        shadowOf(application).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(application.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        sensor = Shadow.extract(application.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
    }

    /** The callback of the authentication under way, as the sensor's service holds it. */
    private static FingerprintManager.AuthenticationCallback sensorCallback() {
        // pendingCallback is a private static field of the shadow, read by reflection; lockouts
        // and help messages are sent through it.
        return ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
    }

    /** The sensor locks out, with its message in the device's language. */
    private static void lockout() {
        sensorCallback().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Zu viele Versuche. Versuche es später noch einmal.");
        // Idling lets the activity handle the lockout before the test looks for the alert.
        AppDriver.idle();
    }

    /** Counts the requests to store the accounts the page synced while the PIN was asked. */
    public static class PendingSyncRequests {
        /**
         * Raised once per posted request; EventBus's default POSTING mode calls the subscriber on
         * the thread that posts.
         */
        int count;

        @Subscribe
        public void on(DecryptAndSavedPendingStoredAccounts request) {
            count++;
        }
    }

    private static DialogFragment setupDialog(AppDriver app) {
        // Null when no setup dialog was ever added, as when the PIN could not be stored.
        return (DialogFragment) app.activity.getFragmentManager().findFragmentByTag("FingerprintAuthentication");
    }

    /** After sign-in, Enable and a touch that fails (the dialog shakes), then one that succeeds. */
    private AppDriver signInAndEnableFingerprint() {
        AppDriver app = PinTest.signInWithPin();
        DialogFragment dialog = setupDialog(app);
        // The setup dialog is up right after sign-in, and the page is hidden behind it.
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(View.INVISIBLE, app.webView.getVisibility());

        AppDriver.click(dialog.getDialog().findViewById(R.id.enableBtn));
        // Enable switches the dialog to its fingerprint prompt.
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.fingerprint_enable).getVisibility());

        failedTouchShakes(dialog.getView());

        // A successful touch closes the setup and shows the page again.
        sensor.authenticationSucceeds();
        AppDriver.idle();
        assertFalse(dialog.isAdded());
        assertEquals(View.VISIBLE, app.webView.getVisibility());
        return app;
    }

    /**
     * Plays one failed touch, waits until the view has moved sideways, then restores the
     * choreographer.
     */
    private void failedTouchShakes(View view) {
        // Frames come only as the clock moves, so that the shake can be seen under way
        Duration frameDelay = ShadowChoreographer.getFrameDelay();
        ShadowChoreographer.setPaused(true);
        // With frames paused and a 16 ms frame delay, each idleFor step below advances the shake
        // by one frame.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        sensor.authenticationFails();
        for (int frame = 0; view.getTranslationX() == 0f; frame++) {
            // Gives up after 60 frames, 960 ms of clock time, if the view never moves.
            assertTrue("no shake", frame < 60);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // The saved delay is restored and one more frame is run so that later steps see normal
        // frame timing.
        ShadowChoreographer.setPaused(false);
        ShadowChoreographer.setFrameDelay(frameDelay);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    @Test
    public void setupStoresTheKeyEncryptedWithTheFingerprintCipher() {
        AppDriver app = signInAndEnableFingerprint();
        // The flag marks fingerprint unlock as on; the IV belongs to the password encrypted under
        // the fingerprint cipher.
        assertTrue(PinTest.cryptorPrefs(app).getBoolean(Cryptor.PREFERENCIES_LOGIN_FINGERPRINT_ENABLED, false));
        assertTrue(PinTest.cryptorPrefs(app).contains(Cryptor.PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED_FINGERPRINT_IV));
    }

    @Test
    public void cancellingTheSetupContinuesWithoutFingerprint() {
        AppDriver app = PinTest.signInWithPin();
        DialogFragment dialog = setupDialog(app);
        PendingSyncRequests requests = new PendingSyncRequests();
        // Registered on the activity's private bus before the click, so the request posted by
        // Cancel is counted.
        ReflectionHelpers.<EventBus>getField(app.activity, "m_eventBus").register(requests);
        AppDriver.click(dialog.getDialog().findViewById(R.id.cancelBtn));
        assertFalse(dialog.isAdded());
        assertEquals(View.VISIBLE, app.webView.getVisibility());
        // contains, not just a false value: cancelling writes no fingerprint setting at all.
        assertFalse(PinTest.cryptorPrefs(app).contains(Cryptor.PREFERENCIES_LOGIN_FINGERPRINT_ENABLED));
        // Cancel still posts the pending-accounts request, exactly once.
        assertEquals(1, requests.count);
    }

    @Test
    public void aLockoutWhileEnablingShowsTheAlertAndContinuesWithoutFingerprint() {
        AppDriver app = PinTest.signInWithPin();
        DialogFragment dialog = setupDialog(app);
        AppDriver.click(dialog.getDialog().findViewById(R.id.enableBtn));
        lockout();
        // The too-many-tries alert takes the place of the setup dialog, and the page is shown
        // again.
        assertNotNull(app.activity.getFragmentManager().findFragmentByTag("FingerprintAuthenticationEnableTooManyTries"));
        assertFalse(dialog.isAdded());
        assertEquals(View.VISIBLE, app.webView.getVisibility());
    }

    @Test
    public void aPinThatCannotBeCreatedOffersNoFingerprint() {
        // The key store cannot encrypt, so the PIN cannot be stored
        Security.removeProvider("AndroidOpenSSL");
        AppDriver app = PinTest.signInWithPin();
        // With no PIN stored, the page is told to log out and no fingerprint setup is offered.
        assertEquals("window.logout()", app.lastJavascript());
        assertNull(setupDialog(app));
    }

    @Test
    public void aTouchUnlocksAndLogsIntoThePage() {
        AppDriver app = signInAndEnableFingerprint().restart().pageLoaded();
        // After the restart and page load, the PIN screen is up, now with the fingerprint icon
        // because fingerprint was enabled before.
        assertTrue(app.pinScreenOpen());
        String incorrect = app.activity.getString(R.string.PIN_SCREEN_INCORRECT_PIN);
        assertEquals(incorrect, AppDriver.wrongPin(app.activity));
        View icon = app.activity.findViewById(R.id.fingerprint_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());

        failedTouchShakes(icon);
        // A hint from the sensor does not end the authentication
        sensorCallback().onAuthenticationHelp(FingerprintManager.FINGERPRINT_ACQUIRED_TOO_FAST, "Finger moved too fast");

        sensor.authenticationSucceeds();
        AppDriver.idle();
        // After unlocking, the app first asks the page whether it is logged in.
        assertEquals("window.isLoggedIn(false)", app.lastJavascript());
        // The page answers false, so the app logs it in with the stored credentials.
        app.answer("false");
        // The password se"cr\et arrives escaped for a double-quoted JavaScript string, as
        // se\"cr\\et in the script.
        assertEquals("window.login(\"alice@example.com\",\"se\\\"cr\\\\et\")", app.lastJavascript());

        // The unlock cleared the wrong PIN: at the next start one wrong PIN is only "incorrect"
        assertEquals(incorrect, AppDriver.wrongPin(app.restart().pageLoaded().activity));
    }

    @Test
    public void aTouchUnlocksTheAutofillScreen() {
        signInAndEnableFingerprint();
        // AutofillActivity is built on its own, after the main activity stored the fingerprint
        // setup.
        AutofillActivity activity = Robolectric.buildActivity(AutofillActivity.class).setup().get();
        String incorrect = activity.getString(R.string.PIN_SCREEN_INCORRECT_PIN);
        assertEquals(incorrect, AppDriver.wrongPin(activity));

        sensor.authenticationSucceeds();
        AppDriver.idle();
        // A successful touch removes the PIN screen from the layout (GONE, not just invisible).
        assertEquals(View.GONE, activity.findViewById(R.id.pin_screen).getVisibility());

        // The unlock cleared the wrong PIN: at the next autofill one wrong PIN is only "incorrect"
        assertEquals(incorrect, AppDriver.wrongPin(Robolectric.buildActivity(AutofillActivity.class).setup().get()));
    }

    @Test
    public void aLockoutAfterAFailedTouchShowsTheAlertAndLeavesThePin() {
        AppDriver app = signInAndEnableFingerprint().restart().pageLoaded();
        failedTouchShakes(app.activity.findViewById(R.id.fingerprint_icon));
        lockout();

        // The alert still shows its texts once the screen is turned
        app.controller.recreate();
        // recreate gives a new activity, so the alert fragment is looked up again in its fragment
        // manager.
        MainActivity activity = app.controller.get();
        DialogFragment alert = (DialogFragment) activity.getFragmentManager().findFragmentByTag("FingerprintAuthenticationVerifyTooManyTries");
        TextView title = alert.getView().findViewById(R.id.alertTitle);
        assertEquals(activity.getString(R.string.BIOMETRY_VERIFICATION_FAILED_TITLE), title.getText().toString());
        AppDriver.click(alert.getView().findViewById(R.id.okBtn));
        // Either no dialog at all or one that is no longer showing counts as closed.
        assertFalse(alert.getDialog() != null && alert.getDialog().isShowing());
        // The PIN screen stays open so that the PIN can be typed by hand.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pin_screen).getVisibility());
    }
}
