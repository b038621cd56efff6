/*
 * Drives the page's native commands through the test driver and checks what each one visibly does:
 * started intents, the clipboard, stored preferences, saved files and notifications, toasts, the
 * activity finishing, the PIN screen, stored credentials and the Room accounts table. Each test
 * starts a fresh app, most with the page already loaded. Some tests reuse the sign-in and sync
 * helpers of PinTest and VaultTest to reach a signed-in state. Results that arrive in the
 * background are polled with AppDriver.waitUntil instead of being asserted at once.
 */
package com.elrilio.android;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.elrilio.android.model.db.Account;
import com.elrilio.android.controller.AppDatabase;
import com.elrilio.android.utils.Cryptor;

import android.arch.persistence.room.Room;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs: the page's other commands (browser, clipboard, locale, PDF, back, log-out ones, updateAccounts). */
@RunWith(RobolectricTestRunner.class)
public class PageCommandsTest {

    /**
     * Takes the next started activity off the shadow's queue, so each call uses up one intent. It
     * fails unless that intent is a VIEW intent, and returns the intent's data URI as text.
     */
    private static String nextBrowsedUrl(AppDriver app) {
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void openNativeBrowserByUrlOrBySavedAccountId() throws JSONException {
        AppDriver app = VaultTest.signedInAndSynced();
        app.page("openNativeBrowserWithURL", "{\"url\":\"example.com\"}");
        // A bare host with no scheme is expected to be opened as https.
        assertEquals("https://example.com", nextBrowsedUrl(app));

        app.page("openNativeBrowserWithURL", "{\"id\":\"acc-2\"}");
        // The intent for a saved account need not exist yet when the page call returns, so the
        // test polls first. Peeking leaves the intent in the queue for nextBrowsedUrl to take.
        AppDriver.waitUntil(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
        // acc-2 is one of the accounts stored by VaultTest.signedInAndSynced, and the expected URL
        // is that account's URL.
        assertEquals("https://shop.example.org", nextBrowsedUrl(app));
    }

    @Test
    public void clipboardCopyAndAnUnknownCommand() {
        AppDriver app = AppDriver.launch().pageLoaded();
        app.page("clipboardCopy", "{\"text\":\"copied text\"}");
        ClipboardManager clipboard = app.activity.getSystemService(ClipboardManager.class);
        assertEquals("copied text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        app.page("noSuchCommand", null);
        // An unknown command name is answered with a script that throws a TypeError quoting the
        // name. A null argument does not stop that answer.
        assertEquals("throw new TypeError(\"[noSuchCommand] native command does not exist\");", app.lastJavascript());
    }

    @Test
    public void changeLocaleIsPersistedAndTheActivityRecreated() {
        AppDriver app = AppDriver.launch().pageLoaded();
        app.page("changeLocale", "{\"locale\":\"de\"}");
        assertEquals("de", PreferenceManager.getDefaultSharedPreferences(app.activity).getString("Locale.Helper.Selected.Language", null));
        // A null parent shows that the old WebView was detached. The controller then holds a new
        // activity whose configuration carries the stored language.
        assertNull(app.webView.getParent());
        MainActivity recreated = app.controller.get();
        assertNotSame(app.activity, recreated);
        assertEquals("de", recreated.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void downloadPdfSavesTheFileAndNotifiesWithAFileProviderLink() {
        AppDriver app = AppDriver.launch().pageLoaded();
        // Saving to the public Downloads folder needs this permission. Robolectric only maps the
        // pdf extension to application/pdf once the mapping is added here.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(downloads.mkdirs() || downloads.isDirectory());
        // As on a device, the public Downloads folder lies in the external storage
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        // FileProvider keeps its roots in a static cache: forget those of an earlier test's storage
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();

        // The argument is a short Base64 payload. One call must leave exactly one .pdf file in
        // Downloads and show the toast.
        app.page("downloadPDF", "JVBERi0xLjQKJSVFT0YK");
        File[] files = downloads.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".pdf"));
        assertEquals("File downloaded", ShadowToast.getTextOfLatestToast());

        NotificationManager manager = app.activity.getSystemService(NotificationManager.class);
        // Notification id 1 is the download's notification. Its content intent must open the file
        // through the app's FileProvider authority with the pdf type.
        Notification notification = shadowOf(manager).getNotification(1);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("application/pdf", open.getType());
        assertTrue(open.getDataString().startsWith("content://com.elrilio.android.provider/"));

        // A locale whose dates hold slashes, such as 2026/12/17
        Locale.setDefault(Locale.JAPAN);
        // The second save must add a second entry next to the first file rather than overwrite it.
        app.page("downloadPDF", "JVBERi0xLjQKJSVFT0YK");
        assertEquals(2, downloads.listFiles().length);
    }

    @Test
    public void aMailLinkWithNoMailAppLeavesTheAppRunning() {
        AppDriver app = AppDriver.launch().pageLoaded();
        // With checkActivities(true), startActivity fails when no activity matches, as on a device
        // with no mail app. The client must still claim the URL, and the activity must not finish.
        shadowOf(app.activity.getApplication()).checkActivities(true);
        assertTrue(app.shadowWebView.getWebViewClient().shouldOverrideUrlLoading(app.webView, "mailto:help@example.com"));
        assertFalse(app.activity.isFinishing());
    }

    @Test
    public void backIsForwardedToThePageWhichClosesTheAppOnTheSecondPress() {
        AppDriver app = AppDriver.launch().pageLoaded();
        // Back is not acted on natively. The page is told through callWhenNativeBackButton, and
        // only its tryToCloseApp commands have an effect.
        app.activity.onBackPressed();
        assertEquals("window.callWhenNativeBackButton()", app.lastJavascript());

        app.page("tryToCloseApp", null);
        assertEquals(app.activity.getString(R.string.PRESS_BACK_TO_EXIT), ShadowToast.getTextOfLatestToast());
        assertFalse(app.activity.isFinishing());
        // The first tryToCloseApp only shows the warning toast. The second one finishes the
        // activity.
        app.page("tryToCloseApp", null);
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void logOutCommandsOfThePage() {
        AppDriver app = PinTest.signInWithPin();
        // Once tfaIsRequired has been sent, the following loggedOut must leave the PIN screen
        // closed.
        app.page("tfaIsRequired", null);
        app.page("loggedOut", null);
        assertFalse(app.pinScreenOpen());

        app.page("shareLoginCredentials", "{\"username\":\"alice@example.com\",\"password\":\"x\"}");
        app.page("loggedOut", null);
        // After credentials are shared again, loggedOut brings the PIN screen back, and
        // closePinScreen hides it.
        assertTrue(app.pinScreenOpen());
        app.page("closePinScreen", null);
        assertFalse(app.pinScreenOpen());

        // clientLogout removes both the stored user name and the PIN key from the Cryptor
        // preferences.
        app.page("clientLogout", null);
        assertNull(PinTest.cryptorPrefs(app).getString(Cryptor.PREFERENCIES_LOGIN_USERNAME, null));
        assertNull(PinTest.cryptorPrefs(app).getString(Cryptor.PREFERENCIES_PIN_KEY, null));
    }

    /**
     * Opens its own Room connection to the app's database file and reads on a new thread. Room
     * refuses queries on the main thread, so the thread is joined before its result is used. Each
     * row becomes "id username url" so a whole table compares as one list.
     */
    private static List<String> roomAccounts(AppDriver app) throws InterruptedException {
        AppDatabase db = Room.databaseBuilder(app.activity, AppDatabase.class, "elrilio-new.db").build();
        AtomicReference<List<Account>> accounts = new AtomicReference<>();
        Thread reader = new Thread(() -> accounts.set(db.accountDao().getAll()));
        reader.start();
        reader.join();
        // Closing after every read keeps repeated polling from leaving connections open.
        db.close();
        List<String> ids = new ArrayList<>();
        for (Account account : accounts.get())
            ids.add(account.getId() + " " + account.getUsername() + " " + account.getUrl());
        return ids;
    }

    @Test
    public void updateAccountsReplacesTheRoomTable() throws Exception {
        AppDriver app = AppDriver.launch().pageLoaded();
        app.page("updateAccounts", "[{\"id\":\"a\",\"username\":\"u1\",\"password\":\"{}\",\"url\":\"https://a.example\"},"
                + "{\"id\":\"b\",\"username\":\"u2\",\"password\":\"{}\",\"url\":\"https://b.example\"}]");
        // The table is filled in the background, so the test polls the row count.
        AppDriver.waitUntil(() -> roomAccountCount(app) == 2);

        // The second call must replace the table, not append to it. Only c remains, giving a count
        // of 1 instead of 3.
        app.page("updateAccounts", "[{\"id\":\"c\",\"username\":\"u3\",\"password\":\"{}\",\"url\":\"https://c.example\"}]");
        AppDriver.waitUntil(() -> roomAccountCount(app) == 1);
        assertEquals(List.of("c u3 https://c.example"), roomAccounts(app));
    }

    /**
     * Wraps the read for waitUntil lambdas, which cannot throw the checked InterruptedException.
     * An interruption fails the test.
     */
    static int roomAccountCount(AppDriver app) {
        try {
            return roomAccounts(app).size();
        } catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
    }
}
