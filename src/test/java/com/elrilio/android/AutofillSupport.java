/*
 * Public entry points for autofill tests in other packages. AppDriver is package-private, so its
 * PIN and waiting helpers are passed through here unchanged.
 */
package com.elrilio.android;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.BooleanSupplier;

/** For the autofill tests: a user signed in with PIN 1234 whose page sent two accounts. */
public final class AutofillSupport {

    /**
     * Signs in through PinTest and sends both accounts, with the same password from the vault,
     * through the updateAccounts page command. It then waits until Room holds exactly two
     * accounts.
     */
    public static void signInWithAccounts() {
        try {
            AppDriver app = PinTest.signInWithPin();
            String password = Vault.load().getString("autofillPassword");
            JSONArray accounts = new JSONArray()
                    .put(new JSONObject().put("id", "a1").put("username", "carol").put("password", password).put("url", "https://login.example.co.uk"))
                    .put(new JSONObject().put("id", "a2").put("username", "dan").put("password", password).put("url", "https://other.example.com"));
            app.page("updateAccounts", accounts.toString());
            AppDriver.waitUntil(() -> PageCommandsTest.roomAccountCount(app) == 2);
        } catch (JSONException ex) {
            // Callers need not handle the checked exception; a JSON failure fails the test as an
            // AssertionError.
            throw new AssertionError(ex);
        }
    }

    public static void typePin(Activity activity, String pin) {
        AppDriver.typePin(activity, pin);
    }

    public static String wrongPin(Activity activity) {
        return AppDriver.wrongPin(activity);
    }

    public static void waitUntil(BooleanSupplier condition) {
        AppDriver.waitUntil(condition);
    }
}
