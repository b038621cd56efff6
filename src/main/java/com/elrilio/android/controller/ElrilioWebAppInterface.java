/*
 * Bridges a web app running in a WebView and the native Android activity in both directions. Pages
 * call the @JavascriptInterface methods with a command name and optional JSON text; command calls
 * are posted to the UI thread, matched against the command constants in processCallbackCommand,
 * parsed, and handed either to the activity through JavascriptBridgeListener or to the EventBus as
 * a decryption event. The other public methods go the opposite way, building a script that calls a
 * global function in the page and passing its result, when wanted, back to the listener or a
 * UICallback. The activity, WebView and bus are fixed at construction and shared by both
 * directions.
 */
package com.elrilio.android.controller;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.elrilio.android.BuildConfig;
import com.elrilio.android.model.Credentials;
import com.elrilio.android.model.eventbus.DecryptSjcl;
import com.elrilio.android.model.eventbus.NativeDataDecrypt;
import com.elrilio.android.utils.TextUtils;
import com.elrilio.android.utils.UICallback;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElrilioWebAppInterface {
    /**
     * Command names the page sends as the first argument; matching in processCallbackCommand is
     * exact and case-sensitive, so changing a value here breaks the page's calls.
     */
    private static final String CALLBACK_COMMAND_CLIPBOARD_COPY = "clipboardCopy";
    private static final String CALLBACK_COMMAND_OPEN_NATIVE_BROWSER_WITH_URL = "openNativeBrowserWithURL";
    private static final String CALLBACK_COMMAND_SHARE_LOGIN_CREDENTIALS = "shareLoginCredentials";
    private static final String CALLBACK_COMMAND_DATA_SYNCED = "dataSynced";
    private static final String CALLBACK_COMMAND_DECRYPT_SJCL = "decryptSjcl";
    private static final String CALLBACK_COMMAND_RUN_NATIVE_DATA_DECRYPT = "runNativeDataDecrypt";
    private static final String CALLBACK_COMMAND_LOGGED_OUT = "loggedOut";
    private static final String CALLBACK_COMMAND_CLIENT_LOGOUT = "clientLogout";
    private static final String CALLBACK_COMMAND_CLOSE_PIN_SCREEN = "closePinScreen";
    private static final String CALLBACK_COMMAND_TRY_TO_CLOSE_APP = "tryToCloseApp";
    private static final String CALLBACK_COMMAND_TFA_IS_REQUIRED = "tfaIsRequired";
    private static final String CALLBACK_COMMAND_UPDATE_ACCOUNTS = "updateAccounts";
    private static final String CALLBACK_COMMAND_DESTROY_CREDENTIALS = "destroyCredentials";
    private static final String CALLBACK_COMMAND_CHANGE_LOCALE = "changeLocale";
    private static final String CALLBACK_COMMAND_DOWNLOAD_PDF = "downloadPDF";
    private static final String COMMAND_LOGIN_FAILED = "loginFailed";
    private static final String CALLBACK_COMMAND_LOGGED_IN = "loggedIn";
    private static final String CALLBACK_COMMAND_LOGIN_FAILED = COMMAND_LOGIN_FAILED;

    /**
     * The same object as m_Listener, held as an Activity to reach runOnUiThread.
     */
    private final Activity m_Activity;
    private final WebView m_WebView;
    private final JavascriptBridgeListener m_Listener;
    /**
     * Decryption requests are posted here as events instead of going through the listener.
     */
    private final EventBus m_eventBus;

    /**
     * Callbacks the activity must implement; processCallbackCommand and the evaluateJavascript
     * result handlers call them on the UI thread.
     */
    public interface JavascriptBridgeListener {
        void onJavascriptCommand(String commandName, String data);

        void copyToClipboard(String data);

        void userIsLoggedOut();

        void clientLogout();

        void closePinScreen();

        void tfaIsRequired(boolean required);

        void tryToCloseApp();

        void updateAccounts(JSONArray accounts);

        void loginCallback(String callbackResult);

        void currentWebAppScreen(String callbackResult);

        void storedAccounts(String callbackResult);

        void openNativeBrowserWithUrl(String url);

        void shareLoginCredentials(Credentials credentials);

        void loadAccountItems(String accountId, String url);

        void changeLocale(String localeName);

        void downloadPDF(String base64Pdf);
    }

    public ElrilioWebAppInterface(final Activity activity, WebView webView, EventBus eventBus) {
        // The cast throws ClassCastException unless the activity implements
        // JavascriptBridgeListener, so m_Listener is non-null once construction succeeds.
        m_Listener = (JavascriptBridgeListener) activity;
        m_Activity = activity;
        m_WebView = webView;
        m_eventBus = eventBus;
    }

    /**
     * Runs on the WebView's bridge thread and returns its value to the page synchronously; it
     * reads only a build constant, so no hop to the UI thread is made.
     */
    @JavascriptInterface
    public String getAppVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Page-side calls pick an overload by argument count; this one-argument form dispatches with
     * null data. With null data, decryptSjcl, runNativeDataDecrypt, clipboard copy and browser
     * opening return early, while shareLoginCredentials reports null credentials.
     */
    @JavascriptInterface
    public void executeNativeCommandByNameWithArguments(final String commandName) {
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processCallbackCommand(commandName, null);
            }
        });
    }

    @JavascriptInterface
    public void executeNativeCommandByNameWithArguments(final String commandName, final String data) {
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processCallbackCommand(commandName, data);
            }
        });
    }

    // Called from a separate thread. Should not update UI here directly but instead use the Activity#runOnUiThread()
    @JavascriptInterface
    public void executeNativeCommandByNameWithArguments(final String commandName, final String data, final String sessionId) {
        // Only commandName and data reach dispatch; sessionId is not forwarded.
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processCallbackCommand(commandName, data);
            }
        });
    }

    /**
     * Called inside main UI thread
     */
    private void processCallbackCommand(String commandName, String data) {
        // A null name is ignored rather than reported to the page as undefined.
        if (commandName == null) { return; }

        // Names are tested in a fixed chain; each name matches at most one branch, and anything
        // unmatched falls through to throwUndefinedCommand.
        if (CALLBACK_COMMAND_DECRYPT_SJCL.equals(commandName)) {
            decryptSjcl(data);
        } else if (CALLBACK_COMMAND_SHARE_LOGIN_CREDENTIALS.equals(commandName)) {
            processLoginCredentialsData(data);
        } else if (CALLBACK_COMMAND_DATA_SYNCED.equals(commandName)) {
            // The payload is not read; the command triggers a fresh read of the encrypted
            // database, whose result reaches the listener through storedAccounts.
            getStoredAccounts();
        } else if (CALLBACK_COMMAND_OPEN_NATIVE_BROWSER_WITH_URL.equals(commandName)) {
            processOpenNativeBrowserWithUrl(data);
        } else if (CALLBACK_COMMAND_CLIPBOARD_COPY.equals(commandName)) {
            copyFromJsonToClipboard(data);
        } else if (CALLBACK_COMMAND_RUN_NATIVE_DATA_DECRYPT.equals(commandName)) {
            runNativeDataDecrypt(data);
        } else if (CALLBACK_COMMAND_LOGGED_OUT.equals(commandName)) {
            if (m_Listener != null) {
                m_Listener.userIsLoggedOut();
            }
        } else if (CALLBACK_COMMAND_CLIENT_LOGOUT.equals(commandName)) {
            if (m_Listener != null) {
                m_Listener.clientLogout();
            }
        } else if (CALLBACK_COMMAND_CLOSE_PIN_SCREEN.equals(commandName)) {
            if (m_Listener != null) {
                m_Listener.closePinScreen();
            }
        } else if (CALLBACK_COMMAND_TFA_IS_REQUIRED.equals(commandName)) {
            if (m_Listener != null) {
                // The listener is told to close the PIN screen before the two-factor flag is
                // raised.
                m_Listener.closePinScreen();
                m_Listener.tfaIsRequired(true);
            }
        } else if (CALLBACK_COMMAND_TRY_TO_CLOSE_APP.equals(commandName)) {
            if (m_Listener != null) {
                m_Listener.tryToCloseApp();
            }
        } else if (CALLBACK_COMMAND_UPDATE_ACCOUNTS.equals(commandName)) {
            try {
                // data must be JSON array text; a parse failure is only printed and the listener
                // is not called.
                JSONArray accounts = new JSONArray(data);
                m_Listener.updateAccounts(accounts);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (CALLBACK_COMMAND_CHANGE_LOCALE.equals(commandName)) {
            try {
                JSONObject locale = new JSONObject(data);
                // A missing locale key gives an empty name rather than null; for {"locale":"de"}
                // the listener receives de.
                String name = locale.optString("locale");
                m_Listener.changeLocale(name);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        } else if (CALLBACK_COMMAND_DOWNLOAD_PDF.equals(commandName)) {
            // The base64 text is passed as is, without JSON parsing, and may be null.
            m_Listener.downloadPDF(data);
        } else {
            throwUndefinedCommand(commandName);
        }
    }

    /**
     * Wraps the whole parsed object in a NativeDataDecrypt event without checking its keys;
     * invalid JSON is printed and no event is posted.
     */
    private void runNativeDataDecrypt(String jsonData) {
        if (jsonData == null) { return ; }
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            m_eventBus.post(new NativeDataDecrypt(jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void decryptSjcl(String jsonData) {
        if (jsonData == null) { return ; }

        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            // All three keys are required: getString throws JSONException when any is missing, so
            // a payload like {"id":"7","string":"s"} posts no event.
            String sessionId = jsonObject.getString("id");
            String key = jsonObject.getString("key");
            String string = jsonObject.getString("string");
            m_eventBus.post(new DecryptSjcl(sessionId, key, string));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void copyFromJsonToClipboard(String jsonData) {
        if (jsonData == null) {
            return;
        }

        try {
            JSONObject object = new JSONObject(jsonData);
            // A missing text key yields null, which is still passed to copyToClipboard.
            String text = object.optString("text", null);
            m_Listener.copyToClipboard(text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void processOpenNativeBrowserWithUrl(String jsonData) {
        if (jsonData == null) { return ; }

        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            // url is checked first, so a payload with both url and id opens the browser and never
            // loads items; one with neither does nothing.
            if (jsonObject.has("url")) {
                // if json contain url, open browser
                String url = jsonObject.optString("url", null);
                m_Listener.openNativeBrowserWithUrl(url);
            } else if (jsonObject.has("id")) {
                // if json contain id, load account items
                String id = jsonObject.optString("id", null);
                String siteUrl = jsonObject.optString("url", null);
                m_Listener.loadAccountItems(id, siteUrl);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void processLoginCredentialsData(String jsonData) {
        if (jsonData != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                // Missing fields become empty strings rather than null, so whenever the JSON
                // parses, Credentials is built from non-null values.
                String username = jsonObject.optString("username");
                String password = jsonObject.optString("password");
                m_Listener.shareLoginCredentials(new Credentials(username, password));
            } catch (JSONException e) {
                e.printStackTrace();
                // Null credentials stand for both unparsable and absent payloads, so the listener
                // gets exactly one call per share command.
                m_Listener.shareLoginCredentials(null);
            }
        } else {
            m_Listener.shareLoginCredentials(null);
        }
    }

    /**
     * Must run on the WebView's thread, as evaluateJavascript requires; the page's return value,
     * JSON-encoded by WebView, goes to loginCallback.
     */
    public void login(String email, String password) {

        // parse control characters to prevent syntax error
        email = TextUtils.escapeJavaScriptFunctionParameter(email);
        password = TextUtils.escapeJavaScriptFunctionParameter(password);

        // With user u1 and password pw the script is window.login("u1","pw"); the values are
        // format arguments, so a % inside them is not read as a directive.
        final String script = String.format("window.login(\"%s\",\"%s\")", email, password);

        m_WebView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String callbackResult) {
                m_Listener.loginCallback(callbackResult);
            }
        });
    }

    public void logout() {
        final String script = "window.logout()";

        m_WebView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String callbackResult) {
                // The result is only logged; callers get no notice of when logout finishes.
                if (callbackResult == null) {
                    Log.d("JScallback", "empty");
                } else {
                    Log.d("JScallback", callbackResult);
                }
            }
        });
    }

    public void getCurrentScreen() {
        final String script = "window.getCurrentScreen()";

        // The result is logged and handed to currentWebAppScreen in WebView's JSON-encoded form,
        // so a JS string arrives wrapped in quotes.
        m_WebView.evaluateJavascript(script, callbackResult -> {
            Log.d("JScallback", "getCurrentScreen:" + callbackResult);
            m_Listener.currentWebAppScreen(callbackResult);
        });
    }

    public void getStoredAccounts() {
        // The raw result string goes unchanged to storedAccounts, the same path dataSynced
        // commands use.
        final String script = "window.getEncryptedRawDatabaseData()";

        m_WebView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String callbackResult) {
                Log.d("JScallback", "getStoredAccounts:" + callbackResult);
                m_Listener.storedAccounts(callbackResult);
            }
        });
    }

    /**
     * No callback and dismissIsLoggedIn true, so the script is window.isLoggedIn(true) and its
     * result is dropped.
     */
    public void isLoggedIn() {
        isLoggedIn(null, true);
    }

    /**
     * Passes false, producing window.isLoggedIn(false).
     */
    public void isLoggedIn(final UICallback callback) {
        isLoggedIn(callback, false);
    }

    public void isLoggedIn(final UICallback callback, boolean dismissIsLoggedIn) {
        final String script = String.format("window.isLoggedIn(%b)", dismissIsLoggedIn);

        m_WebView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String callbackResult) {
                if (callback != null) {
                    // parseBoolean is true only for the text true in any case; a JS true arrives
                    // as true, while a JS string, undefined or a failed call arrives as other text
                    // and counts as not logged in.
                    boolean isLoggedIn = Boolean.parseBoolean(callbackResult);
                    callback.callCallback(isLoggedIn);
                }
            }
        });
    }

    /**
     * Function that notifies webapp that native data decryption was completed and that the plain data
     * is now available
     * @param nativeData Native data, the decrypted data as JSON
     */
    public void sendDecryptData(String nativeData) {
        // parse control characters to prevent syntax error
        nativeData = TextUtils.escapeJavaScriptFunctionParameter(nativeData);

        // The data is escaped first so it stays inside the double-quoted JS string.
        final String script = "window.callWhenNativeDataDecryptIsReady(\"" + nativeData + "\")";

        // The result is only logged.
        m_WebView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.d("JScallback", "callWhenNativeDataDecryptIsReady:" + value);
            }
        });
    }

    /**
     * Settles the page-side promise registered under sessionId with the decrypted string;
     * counterpart of decryptReject for the same id.
     */
    public void decryptResolve(String sessionId, String string) {
        // parse control characters to prevent syntax error
        sessionId = TextUtils.escapeJavaScriptFunctionParameter(sessionId);
        string = TextUtils.escapeJavaScriptFunctionParameter(string);

        // With sessionId 7 and string abc the script is
        // window.SPBridge.resolvePromiseById("7","abc").
        final String script = "window.SPBridge.resolvePromiseById(\"" + sessionId + "\",\"" + string + "\")";

        m_WebView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.d("JScallback", "resolvePromiseById:" + value);
            }
        });
    }

    /**
     * Fails the page-side promise for sessionId with error as its reason, using the same escaping
     * as decryptResolve.
     */
    public void decryptReject(String sessionId, String error) {
        // parse control characters to prevent syntax error
        sessionId = TextUtils.escapeJavaScriptFunctionParameter(sessionId);
        error = TextUtils.escapeJavaScriptFunctionParameter(error);

        final String script = "window.SPBridge.rejectPromiseById(\"" + sessionId + "\",\"" + error + "\")";

        m_WebView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.d("JScallback", "rejectPromiseById:" + value);
            }
        });
    }

    /**
     * Tells the page that native data is available; nothing is passed and the result is only
     * logged.
     */
    public void callWhenNativeHasData() {
        final String script = "window.callWhenNativeHasData()";

        m_WebView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String callbackResult) {
                Log.d("JScallback", "callWhenNativeHasData:" + callbackResult);
            }
        });
    }

    /**
     * Forwards a back press to the page; the native side neither waits for nor acts on what the
     * page returns.
     */
    public void onNativeBackPressed() {
        final String script = "window.callWhenNativeBackButton()";

        m_WebView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.d("JScallback", "callWhenNativeBackButton:" + value);
            }
        });
    }

    /**
     * Reports an unknown command as a TypeError thrown inside the page rather than failing on the
     * native side.
     */
    public void throwUndefinedCommand(final String commandName) {
        // JSONObject.quote wraps the message in double quotes and escapes it, so for command foo
        // the script is throw new TypeError("[foo] native command does not exist");.
        String script = "throw new TypeError(" + JSONObject.quote("[" + commandName + "] native command does not exist") + ");";

        m_WebView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // Do nothing
            }
        });
    }

    /**
     * Static and needs no WebView: clears the JavaScript storage held through the process-wide
     * WebStorage instance, so it can run when no bridge exists.
     */
    public static void logoutWithoutWebview() {
        WebStorage.getInstance().deleteAllData();
    }

}
