/*
 * Checks the PIN flow. Credentials shared by the page open the PIN screen to create a PIN, after
 * which the user name is stored readable and the password encrypted in the Cryptor preferences.
 * signInWithPin and unlock are reused by other tests to reach a signed-in or unlocked state. The
 * other tests cover the enter-PIN screen after a restart, three wrong PINs forcing a log-out, the
 * log-out button, and the PIN being asked again after the app has spent too long in the
 * background.
 */
package com.elrilio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.elrilio.android.utils.Cryptor;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs: sign in and create a PIN, unlock with it, wrong PINs, the log-out button, the timeout. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {
    static final String USER = "alice@example.com";
    /**
     * Holds a quote and a backslash so that escaping credentials into scripts is exercised.
     */
    static final String PASSWORD = "se\"cr\\et";

    /** The page shares the credentials, the user creates PIN 1234 (with one mismatch). */
    static AppDriver signInWithPin() {
        AppDriver app = AppDriver.launch().pageLoaded();
        // Once decoded, this JSON password equals PASSWORD, because \" yields a quote and \\
        // yields a backslash.
        app.page("shareLoginCredentials", "{\"username\":\"alice@example.com\",\"password\":\"se\\\"cr\\\\et\"}");
        assertTrue(app.pinScreenOpen());
        assertEquals(app.activity.getString(R.string.PIN_SCREEN_CREATE_PIN), app.pinTitle());

        app.typePin("1234");
        assertEquals(app.activity.getString(R.string.PIN_SCREEN_CONFIRM_PIN), app.pinTitle());
        // A mismatched confirmation shows the not-same title. The next entry still counts as the
        // confirmation, so the following 1234 completes the PIN.
        app.typePin("9999");
        assertEquals(app.activity.getString(R.string.PIN_SCREEN_NOT_SAME_PIN), app.pinTitle());
        app.typePin("1234");
        // The screen closes in the background, so the helper polls until it is gone.
        AppDriver.waitUntil(() -> !app.pinScreenOpen());
        return app;
    }

    static SharedPreferences cryptorPrefs(AppDriver app) {
        return app.activity.getSharedPreferences(Cryptor.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void signInCreatesThePinAndStoresTheCredentialsEncrypted() {
        AppDriver app = signInWithPin();
        SharedPreferences prefs = cryptorPrefs(app);
        assertEquals(USER, prefs.getString(Cryptor.PREFERENCIES_LOGIN_USERNAME, null));
        // Only the password is encrypted; the user name is kept as plain text.
        String encrypted = prefs.getString(Cryptor.PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED, null);
        // The stored bytes, not their Base64 text, which may hold any two letters by chance
        assertFalse(new String(Base64.decode(encrypted, Base64.NO_WRAP), StandardCharsets.ISO_8859_1).contains(PASSWORD));
        assertTrue(prefs.contains(Cryptor.PREFERENCIES_PIN_KEY));
    }

    @Test
    public void theRightPinLogsIntoThePageWithEscapedCredentials() {
        AppDriver app = signInWithPin().restart().pageLoaded();
        assertTrue(app.pinScreenOpen());
        assertEquals(app.activity.getString(R.string.PIN_SCREEN_ENTER_PIN), app.pinTitle());

        unlock(app);
    }

    /** The right PIN: the page, asked whether it is logged in, is told to log in, then closes the PIN screen. */
    static void unlock(AppDriver app) {
        // nextScript captures the script that typing the PIN triggers. The app first asks the page
        // whether it is logged in.
        assertEquals("window.isLoggedIn(false)", app.nextScript(() -> app.typePin("1234")));
        app.answer("false");
        // After the page answers false, the credentials go to window.login as JSON string
        // literals, with PASSWORD's quote and backslash escaped.
        assertEquals("window.login(\"alice@example.com\",\"se\\\"cr\\\\et\")", app.lastJavascript());
        app.page("closePinScreen", null);
        assertFalse(app.pinScreenOpen());
    }

    @Test
    public void wrongPinsWarnThenLogOutOnTheThird() {
        AppDriver app = signInWithPin().restart().pageLoaded();

        // Each wrong PIN returns the title then shown: "incorrect" after the first, "last attempt"
        // after the second. The third wrong PIN closes the screen.
        assertEquals(app.activity.getString(R.string.PIN_SCREEN_INCORRECT_PIN), AppDriver.wrongPin(app.activity));
        assertEquals(app.activity.getString(R.string.PIN_SCREEN_LAST_ATTEMPT), AppDriver.wrongPin(app.activity));
        AppDriver.wrongPin(app.activity);
        assertFalse(app.pinScreenOpen());

        assertEquals("window.logout()", app.lastJavascript());
        // The forced log-out erases the PIN key and the encrypted password.
        assertNull(cryptorPrefs(app).getString(Cryptor.PREFERENCIES_PIN_KEY, null));
        assertNull(cryptorPrefs(app).getString(Cryptor.PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED, null));
    }

    @Test
    public void theLogOutButtonLogsOut() {
        AppDriver app = signInWithPin();
        app.click(R.id.btn_logout);
        assertEquals("window.logout()", app.lastJavascript());
        assertNull(cryptorPrefs(app).getString(Cryptor.PREFERENCIES_LOGIN_USERNAME, null));
    }

    @Test
    public void thePinIsAskedAgainAfterFiveSecondsInTheBackground() throws InterruptedException {
        AppDriver app = signInWithPin();
        app.controller.pause();
        // Stays paused just past MainActivity.PIN_SCREEN_TIMEOUT, so the resume sees more time
        // gone than the limit allows.
        Thread.sleep(MainActivity.PIN_SCREEN_TIMEOUT + 100);
        app.controller.resume();
        assertTrue(app.pinScreenOpen());
        assertEquals(app.activity.getString(R.string.PIN_SCREEN_ENTER_PIN), app.pinTitle());
    }
}
