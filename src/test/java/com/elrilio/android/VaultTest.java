/*
 * Checks how the app stores and decrypts the vault rows the page hands over. sync answers the
 * app's request for raw rows after dataSynced, and signedInAndSynced adds the PIN sign-in in front
 * of it. decrypt sends runNativeDataDecrypt and parses the JSON argument of the page callback.
 * count queries the app's SQLite database directly. The tests cover storage, decrypting one or all
 * accounts before and after a restart, syncs arriving before the PIN or while another sync is
 * under way, and SJCL decryption answered through the page's promises.
 */
package com.elrilio.android;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrilio.android.model.db.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs: vault sync from the page, runNativeDataDecrypt (also after a restart), decryptSjcl. */
@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    /** dataSynced: the app asks the page for its raw rows and stores them. */
    static void sync(AppDriver app) throws JSONException {
        // The rows pass through jsonString because the WebView returns a page's string result
        // JSON-encoded, and the app must decode it.
        sync(app, Vault.jsonString(Vault.rawDatabaseData()));
    }

    /** dataSynced, with the page answering rows (the JSON text the WebView hands back). */
    private static void sync(AppDriver app, String rows) {
        app.page("dataSynced", null);
        // dataSynced carries no data itself. The app requests the rows with this script and
        // receives them through answer.
        assertEquals("window.getEncryptedRawDatabaseData()", app.lastJavascript());
        app.answer(rows);
    }

    static AppDriver signedInAndSynced() throws JSONException {
        AppDriver app = PinTest.signInWithPin();
        sync(app);
        // Storing ends with callWhenNativeHasData, so once that script appears the rows are in the
        // database.
        AppDriver.waitUntil(() -> "window.callWhenNativeHasData()".equals(app.lastJavascript()));
        return app;
    }

    static Object decrypt(AppDriver app, String parameters) throws JSONException {
        String script = app.nextScript(() -> app.page("runNativeDataDecrypt",
                "{\"command\":\"Account\",\"additionalParametersForCommand\":" + parameters + "}"));
        // The result arrives as one string argument to the ready callback. Vault.argument
        // unescapes it into a JSON object holding command and decryptedData.
        assertTrue(script.startsWith("window.callWhenNativeDataDecryptIsReady("));
        JSONObject answer = new JSONObject(Vault.argument(script));
        assertEquals("Account", answer.getString("command"));
        // decryptedData is an object for one id, an array for all accounts, or JSONObject.NULL for
        // an unknown id.
        return answer.get("decryptedData");
    }

    private static int count(String sql) {
        try (Cursor cursor = DatabaseHelper.getDatabase().rawQuery(sql, null)) {
            // Each query is a count(*) without grouping, which yields exactly one row, so column 0
            // of the first row is the answer.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void dataSyncedStoresOwnAccountsReencryptedAndSharedAccounts() throws JSONException {
        signedInAndSynced();
        // The two own accounts land in accounts, and the one shared row lands in sharedAccounts.
        // No pass_sign contains a plain pw- password, which shows the own accounts are stored
        // re-encrypted.
        assertEquals(2, count("SELECT count(*) FROM accounts"));
        assertEquals(0, count("SELECT count(*) FROM accounts WHERE pass_sign LIKE '%pw-%'"));
        assertEquals(1, count("SELECT count(*) FROM sharedAccounts WHERE account_id = 'shared-1'"));
    }

    @Test
    public void runNativeDataDecryptGivesOneOrAllWithPasswordsOnlyWhenAskedAlsoAfterARestart() throws JSONException {
        AppDriver app = signedInAndSynced();

        JSONObject one = (JSONObject) decrypt(app, "{\"id\":\"acc-1\",\"fullyDecrypted\":true}");
        JSONObject data = one.getJSONObject("doc").getJSONObject("data");
        assertEquals("pw-one", data.getString("password"));
        assertEquals("[\"pw-old\"]", data.getJSONArray("oldPasswords").toString());
        assertEquals("https://example.com", data.getString("url"));
        // An unknown id is answered with null, not an error.
        assertEquals(JSONObject.NULL, decrypt(app, "{\"id\":\"no-such-id\"}"));

        JSONArray all = (JSONArray) decrypt(app, "{}");
        assertEquals(3, all.length());
        // The list holds both own accounts and the shared one, with no passwords because
        // fullyDecrypted was not asked for.
        assertFalse(all.toString().contains("pw-"));

        // After a restart and unlock, the stored rows still decrypt with all three passwords,
        // including the shared one.
        AppDriver restarted = app.restart().pageLoaded();
        PinTest.unlock(restarted);
        JSONArray again = (JSONArray) decrypt(restarted, "{\"fullyDecrypted\":true}");
        assertEquals(3, again.length());
        String text = again.toString();
        assertTrue(text.contains("pw-one") && text.contains("pw-two") && text.contains("pw-shared"));
    }

    @Test
    public void aSyncBeforeThePinIsEnteredWaitsForIt() throws JSONException {
        AppDriver app = PinTest.signInWithPin().restart().pageLoaded();
        sync(app);
        // Nothing can be stored before the PIN is entered. Idling lets pending work run, so the
        // zero count is not a timing accident.
        AppDriver.idle();
        assertEquals(0, count("SELECT count(*) FROM accounts"));

        PinTest.unlock(app);
        AppDriver.waitUntil(() -> "window.callWhenNativeHasData()".equals(app.lastJavascript()));
        assertEquals(2, count("SELECT count(*) FROM accounts"));
    }

    /** The page syncs twice while the first sync waits for the PIN's key, so the second is parked. */
    private static void syncTwiceWhileTheFirstWaitsForThePinKey(AppDriver app, String first, String second) {
        // Holding the lock in m_SignPassSyncObject keeps the first sync blocked while it loads the
        // credentials. The waits make sure the first sync has started decrypting and the second is
        // parked in m_PendingStoredAccounts before the lock is released.
        Object controller = ReflectionHelpers.getField(app.activity, "m_MainConroller");
        Object pinKeyLock = ReflectionHelpers.getField(ReflectionHelpers.getField(controller, "m_Cryptor"), "m_SignPassSyncObject");
        synchronized (pinKeyLock) {
            sync(app, first);
            AppDriver.waitUntil(() -> ReflectionHelpers.<Boolean>getField(controller, "m_DecryptingStoredAccounts"));
            sync(app, second);
            AppDriver.waitUntil(() -> ReflectionHelpers.getField(controller, "m_PendingStoredAccounts") != null);
        }
    }

    @Test
    public void aSyncThatArrivesWhileAnotherLoadsTheCredentialsIsStoredAfterIt() throws JSONException {
        JSONArray rows = new JSONArray(Vault.rawDatabaseData());
        String all = Vault.jsonString(rows.toString());
        // firstOnly holds one row, and all holds every row plus the shared one. The count of own
        // accounts therefore shows which sync was stored last.
        String firstOnly = Vault.jsonString(new JSONArray().put(rows.get(0)).toString());

        // Before the PIN is entered: the newer sync is the one kept for after the unlock
        AppDriver app = PinTest.signInWithPin().restart().pageLoaded();
        // Here the later sync holds all rows, and two accounts after the unlock show that it
        // replaced the first.
        syncTwiceWhileTheFirstWaitsForThePinKey(app, firstOnly, all);
        PinTest.unlock(app);
        AppDriver.waitUntil(() -> "window.callWhenNativeHasData()".equals(app.lastJavascript()));
        assertEquals(2, count("SELECT count(*) FROM accounts"));

        // Signed in: the newer sync is stored after the one under way
        syncTwiceWhileTheFirstWaitsForThePinKey(app, all, firstOnly);
        // Here the later sync holds one row, and ending at one account shows it was stored after
        // the first rather than dropped.
        AppDriver.waitUntil(() -> count("SELECT count(*) FROM accounts") == 1);
    }

    @Test
    public void decryptSjclResolvesOrRejectsThePagesPromise() throws JSONException {
        AppDriver app = AppDriver.launch().pageLoaded();
        // pageDocument is an SJCL document in the test vault that decrypts under page-key.
        String document = Vault.load().getString("pageDocument");

        String right = new JSONObject().put("id", "p1").put("key", "page-key").put("string", document).toString();
        assertEquals("window.SPBridge.resolvePromiseById(\"p1\",\"page secret\")",
                app.nextScript(() -> app.page("decryptSjcl", right)));

        String wrong = new JSONObject().put("id", "p2").put("key", "wrong").put("string", document).toString();
        // A wrong key rejects the promise with the SJCL error text instead of resolving it.
        assertEquals("window.SPBridge.rejectPromiseById(\"p2\",\"[SJCL] Error: Invalid data or key\")",
                app.nextScript(() -> app.page("decryptSjcl", wrong)));
    }
}
