/*
 * Hosts a bundled web app in a WebView and connects it to native PIN, fingerprint, account
 * decryption and logout flows. onCreate creates a private EventBus, binds views, builds
 * MainController and the JavaScript interface, loads index.html from assets, and opens PIN
 * verification when a username is saved. Native work is requested by posting events on that bus,
 * and results come back to the @Subscribe handlers on the main thread, which drive the PIN screen,
 * the progress dialog and the web interface. The fields m_LoadWebApp, m_Validation,
 * m_TempCredentials and m_AppPausedAt coordinate page-load timing with PIN checks and the re-lock
 * after a pause.
 */
package com.elrilio.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elrilio.android.controller.MainController;
import com.elrilio.android.controller.ElrilioWebAppInterface;
import com.elrilio.android.model.Credentials;
import com.elrilio.android.model.eventbus.AccountItem;
import com.elrilio.android.model.eventbus.CheckPin;
import com.elrilio.android.model.eventbus.CreatePin;
import com.elrilio.android.model.eventbus.DecryptAccountItem;
import com.elrilio.android.model.eventbus.DecryptAndSavedPendingStoredAccounts;
import com.elrilio.android.model.eventbus.DecryptAndSavedStoredAccounts;
import com.elrilio.android.model.eventbus.DecryptSjcl;
import com.elrilio.android.model.eventbus.InitFingerprint;
import com.elrilio.android.model.eventbus.InitializeMainController;
import com.elrilio.android.model.eventbus.LoadAccountsFromDatabase;
import com.elrilio.android.model.eventbus.Logout;
import com.elrilio.android.model.eventbus.NativeDataDecrypt;
import com.elrilio.android.model.eventbus.RemovePin;
import com.elrilio.android.model.eventbus.UpdateAccounts;
import com.elrilio.android.utils.JNIBridge;
import com.elrilio.android.utils.LocaleHelper;
import com.elrilio.android.utils.PDFExport;
import com.elrilio.android.utils.UICallback;
import com.elrilio.android.widget.AlertDialogFragment;
import com.elrilio.android.widget.FingerprintSetupDialogFragment;
import com.elrilio.android.widget.PinScreen;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

public class MainActivity extends AppCompatActivity  implements ElrilioWebAppInterface.JavascriptBridgeListener, PinScreen.Callback {
    /**
     * 5000 ms; in onResume, a pause longer than this with a saved username reopens PIN
     * verification.
     */
    public static final long PIN_SCREEN_TIMEOUT = TimeUnit.SECONDS.toMillis(5);

    // Bound by MainActivity$$ViewBinder
    WebView m_WebView;
    PinScreen m_PinScreen;
    FrameLayout m_ParentView;

    private ElrilioWebAppInterface m_ElrilioWebAppInterface;
    private MainController m_MainConroller;
    private MaterialDialog.Builder m_ProgressDialogBuilder;
    private MaterialDialog m_ProgressDialog;

    /**
     * Credentials from a successful PIN or fingerprint check that arrived before the page finished
     * loading; onPageFinished logs in with them and clears the field.
     */
    private Credentials m_TempCredentials;
    /**
     * Set by onPageFinished; while false, logins are deferred through m_TempCredentials and the
     * prepare dialog may be opened.
     */
    private boolean m_LoadWebApp = false;
    private EventBus m_eventBus;
    /**
     * True while PIN verification is pending; it stops onPageFinished from closing the progress
     * dialog. A successful CheckPin or logout clears it.
     */
    private boolean m_Validation = false;
    private FingerprintSetupDialogFragment fingerprintDialog;
    private boolean m_RequiredTfa;
    /**
     * Wall-clock time of the last pause when a username is saved, otherwise 0;
     * loadAppWithCredentials reads 0 as a fresh login rather than a resume.
     */
    private long m_AppPausedAt;
    /**
     * Set once the autofill-launched activity has finished itself, so shouldCloseAppFromAutofill
     * returns true at most once.
     */
    private boolean m_autofillLoginFired = false;
    /**
     * Set by the first close attempt and reset 2000 ms later by a posted runnable.
     */
    private boolean doubleBackToExitPressedOnce = false;

    /**
     * //////////////////////////////////////////////////////////////
     * LIFECYCLE METHODS
     * //////////////////////////////////////////////////////////////
     */

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only this activity and MainController are registered on this bus, so its events stay
        // within this activity instance.
        m_eventBus = new EventBus();
        // FLAG_SECURE keeps the window contents out of screenshots and non-secure displays.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        m_AppPausedAt = 0;

        setContentView(R.layout.activity_main);
        // The bound fields are null until this call, and setModelsAndControllers uses m_WebView
        // and m_PinScreen, so binding must come first.
        ButterKnife.bind(MainActivity.this);

        setModelsAndControllers();

        // setModelsAndControllers has already registered both subscribers; registerEventBus checks
        // isRegistered, so this second call changes nothing.
        registerEventBus();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Example: paused at t and resumed at t+6000 ms, 6000 > 5000, so the PIN screen opens; a
        // resume within 5 s, or with m_AppPausedAt 0, instead asks the web app whether the session
        // is still alive.
        if (m_AppPausedAt > 0 && System.currentTimeMillis() - m_AppPausedAt > PIN_SCREEN_TIMEOUT) {
            String username = m_MainConroller.credentialUsernameSaved();

            if (username != null) {
                m_Validation = true;
                m_PinScreen.openPinScreen(PinScreen.TypeOfPinScreen.VERIFY, new Credentials(username, null), m_MainConroller.isFingerprintEnabled());
            }
        } else {
            if (m_ElrilioWebAppInterface != null) {
                // The check is asynchronous; the callback acts only when the page reports a
                // logged-out state.
                m_ElrilioWebAppInterface.isLoggedIn(new UICallback() {
                    @Override
                    public void callCallback(boolean loggedIn) {
                        if (!loggedIn) {
                            userIsLoggedOut();
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // App PIN screen timeout
        if (m_MainConroller.credentialUsernameSaved() != null) {
            m_AppPausedAt = System.currentTimeMillis();
        } else {
            m_AppPausedAt = 0;
        }

        if (m_MainConroller != null) { m_MainConroller.cancelFingerprintAuthentication(); }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The web app supplies its own UI, so the support action bar is hidden once it exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Get language from shared preference
        String language = LocaleHelper.getLanguage(newBase);
        // An empty stored language leaves the incoming context and its default locale unchanged.
        if (!language.isEmpty()) {
            newBase = LocaleHelper.setLocale(newBase, language);
        }

        super.attachBaseContext(newBase);
    }

    /**
     * //////////////////////////////////////////////////////////////
     * PERMISSION METHODS
     * //////////////////////////////////////////////////////////////
     */

    private boolean isFingerprintAvailable() {
        // Fingerprint API requires SDK 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        // Is keylock set up?
        if (!((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).isKeyguardSecure()) {
            return false;
        }

        // Android Manifest does not have USE_FINGERPRINT permission...
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // The guards above ensure the API level is at least 23, so this service can be fetched
        // here.
        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);

        // And hardware should have fingerprint sensor
        if (!fingerprintManager.isHardwareDetected()) {
            return false;
        }

        // And fingerprint should be registered in the system
        return fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Returns false when it has only just asked for the permission; downloadPDF then skips the
     * export, so the export has to be requested again once the permission is granted.
     */
    private boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * //////////////////////////////////////////////////////////////
     * CONFIGURATION METHODS
     * //////////////////////////////////////////////////////////////
     */

    @SuppressWarnings("deprecation")
    private void setModelsAndControllers() {
        // Init native JNI interface
        new JNIBridge();

        // Init progress dialog
        m_ProgressDialogBuilder = new MaterialDialog.Builder(MainActivity.this)
                .progress(true, 0)
                .cancelable(false);

        // Init other controllers and models
        m_MainConroller = new MainController(MainActivity.this, m_eventBus);
        // Takes m_WebView, so it must be constructed after ButterKnife binding.
        m_ElrilioWebAppInterface = new ElrilioWebAppInterface(MainActivity.this, m_WebView, m_eventBus);

        // Hidden until openPinScreen; the activity receives PIN entry through the
        // PinScreen.Callback methods.
        m_PinScreen.setVisibility(View.GONE);
        m_PinScreen.setCallback(this);

        // Init main controller, once it is registered to receive the event
        registerEventBus();
        // EventBus delivers only to subscribers registered when the event is posted, which is why
        // registration comes first.
        m_eventBus.post(new InitializeMainController());

        // Setup WebView
        m_WebView.setWebViewClient(new WebViewClient() {

            // Override external links
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Mail links go to an external app, and returning true stops the WebView from
                // loading them itself.
                if (url.contains("mailto:")) {
                    try {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        Log.w("PageLoading", "No activity to open mail link");
                    }
                    return true;
                }

                if (isBundledWebAppUrl(url)) {
                    view.loadUrl(url);
                    return true;
                }

                try {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.w("PageLoading", "No activity to open link");
                }
                return true;
            }

            // Accepts only file-scheme URLs whose path starts with /android_asset/ and contains no
            // "..", so pages outside the asset folder are not loaded in place.
            private boolean isBundledWebAppUrl(String url) {
                Uri uri = Uri.parse(url);
                String path = uri.getPath();
                return "file".equals(uri.getScheme())
                        && path != null
                        && path.startsWith("/android_asset/")
                        && !path.contains("..");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d("PageLoading", "STARTED");
            }

            // Page fully loaded
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("PageLoading", "FINISHED");

                // Keep the dialog open while PIN validation is in progress
                if (!m_LoadWebApp && !m_Validation) {
                    closeProgressDialog();
                }

                // Completes a login that was deferred because PIN or fingerprint success came
                // before the page was ready.
                if (m_TempCredentials != null) {
                    autoLoginToWebApp(m_TempCredentials);
                    m_TempCredentials = null;
                }

                // Set after the deferred-login check, so loadAppWithCredentials logs in directly
                // from now on.
                m_LoadWebApp = true;
            }
        });
        // The bundled page needs JavaScript for the bridge and DOM storage for its own state.
        final WebSettings webSettings = m_WebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // chromium, enable hardware acceleration
            m_WebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            // older android version, disable hardware acceleration
            m_WebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Returning true marks every console message as handled, so page console output does not
        // reach the log.
        m_WebView.setWebChromeClient(new WebChromeClient() {
            // Override console.log output
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                return true;
            }
        });

        // Integrate JS and JAVA code bridge
        m_WebView.addJavascriptInterface(m_ElrilioWebAppInterface, "Android");
        // A JavaScript interface takes effect on the next page load, so it is added before this
        // load to expose the "Android" object to the page.
        m_WebView.loadUrl("file:///android_asset/webapp/index.html");

        // Check if user credentials saved for pin screen to appear
        String username = m_MainConroller.credentialUsernameSaved();
        // A saved username means a returning user who must pass PIN verification; otherwise the
        // prepare dialog covers the page until it loads.
        if (username != null) {
            m_Validation = true;
            m_PinScreen.openPinScreen(PinScreen.TypeOfPinScreen.VERIFY, new Credentials(username, null), m_MainConroller.isFingerprintEnabled());
        } else {
            openPrepareWebAppDialogIfNeed();
        }
    }

    private void openPrepareWebAppDialogIfNeed() {
        // Open progress dialog if not open yet
        if (!m_LoadWebApp && m_ProgressDialog == null) {
            m_ProgressDialog = m_ProgressDialogBuilder.content(R.string.DIALOG_TITLE_PREPARE_WEB_APP).show();
        }
    }

    private boolean shouldCloseAppFromAutofill() {
        // True only for an activity started with the autofill extra that has not yet finished
        // itself.
        return this.getIntent().getBooleanExtra("autofillLogin", false) && !m_autofillLoginFired;
    }

    /**
     * //////////////////////////////////////////////////////////////
     * LOAD METHODS
     * //////////////////////////////////////////////////////////////
     */

    private void loadAppWithCredentials(final Credentials credentials) {
        // After a resume with the page loaded and the session still alive, the screens are simply
        // closed; on a fresh start (m_AppPausedAt 0) or a lost session it logs in again; before
        // the page has loaded the credentials wait in m_TempCredentials.
        m_ElrilioWebAppInterface.isLoggedIn(new UICallback() {
            @Override
            public void callCallback(boolean loggedIn) {
                if (m_LoadWebApp) {
                    if (m_AppPausedAt == 0 || !loggedIn) {
                        autoLoginToWebApp(credentials);
                    } else {
                        // Resetting here makes the next unlock count as a fresh start unless
                        // onPause records a new time.
                        m_AppPausedAt = 0;
                        closeProgressDialog();
                        m_PinScreen.closePinScreen();
                        m_PinScreen.clearPinAttempt();
                    }
                } else {
                    m_TempCredentials = credentials;
                }
                // Fingerprint listening stops and pending stored accounts are processed on every
                // branch, including the deferred one.
                m_MainConroller.cancelFingerprintAuthentication();
                m_eventBus.post(new DecryptAndSavedPendingStoredAccounts());
            }
        });
    }

    private void autoLoginToWebApp(Credentials credentials) {
        // Any open dialog is dismissed first so m_ProgressDialog refers to a single visible
        // dialog.
        closeProgressDialog();
        m_ProgressDialog = m_ProgressDialogBuilder.content(R.string.DIALOG_TITLE_LOGIN_INTO_APP).show();
        m_ElrilioWebAppInterface.login(credentials.username, credentials.password);
    }

    /**
     * //////////////////////////////////////////////////////////////
     * PROGRESS DIALOG METHODS
     * //////////////////////////////////////////////////////////////
     */

    public void closeProgressDialog() {
        if (m_ProgressDialog != null) {
            m_ProgressDialog.dismiss();
            // Nulling the field lets openPrepareWebAppDialogIfNeed, createPin and verifyPin open a
            // new dialog.
            m_ProgressDialog = null;
        }
    }

    /**
     * //////////////////////////////////////////////////////////////
     * COMMON METHODS
     * //////////////////////////////////////////////////////////////
     */

    public void showSimpleErrorResult(Integer resId) {
        Snackbar snack = Snackbar.make(m_WebView, resId, Snackbar.LENGTH_SHORT);
        // The text view is found by the support library's snackbar_text id so the message can be
        // colored red.
        TextView tv = snack.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.RED);
        snack.show();
    }

    /**
     * //////////////////////////////////////////////////////////////
     * CALLBACK METHODS
     * //////////////////////////////////////////////////////////////
     */

    /**
     * -----------------------------------------------------
     * EventBus methods
     * -----------------------------------------------------
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CreatePin.Response response) {
        // Handles the result of createPin; the progress dialog that createPin opened is closed
        // first.
        closeProgressDialog();

        // On error, show it and log out
        if (response.error != null) {
            showSimpleErrorResult(response.error);

            // close pin screen and logout user
            m_PinScreen.closePinScreen();
            m_ElrilioWebAppInterface.logout();
            return;
        }

        // On success the PIN screen closes and the entered digits are cleared before fingerprint
        // setup is offered.
        m_PinScreen.closePinScreen();
        m_PinScreen.clearPinAttempt();
        // Ask user for fingerprint initialization
        if (isFingerprintAvailable()) {
            // The WebView stays hidden behind the fingerprint setup dialog until
            // continueAfterFingerprintInit makes it visible.
            m_WebView.setVisibility(View.INVISIBLE);
            fingerprintDialog = new FingerprintSetupDialogFragment();
            fingerprintDialog.setFingerprintHandler(m_MainConroller.getFingerprintHandler(), m_eventBus);
            fingerprintDialog.show(getFragmentManager(), "FingerprintAuthentication");
        } else {
            // An autofill launch ends here once the PIN exists, because no fingerprint setup
            // follows.
            if (shouldCloseAppFromAutofill()) {
                m_autofillLoginFired = true;
                this.finish();
            }
            // Update accounts to native layer
            m_eventBus.post(new DecryptAndSavedPendingStoredAccounts());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RemovePin.Response response) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CheckPin.Response response) {
        closeProgressDialog();

        // A wrong PIN keeps the screen open for another attempt; the dialog is already closed, so
        // the next verifyPin can show a new one.
        if (response.error != null) {
            m_PinScreen.repeatPin();
        } else {
            m_Validation = false;
            openPrepareWebAppDialogIfNeed();
            m_PinScreen.clearPinAttempt();

            // The username and password must both be present; otherwise the user is shown an error
            // and logged out.
            if (response.credentials != null && response.credentials.username != null && response.credentials.password != null) {
                loadAppWithCredentials(response.credentials);
            } else {
                m_PinScreen.closePinScreen();
                showSimpleErrorResult(R.string.PROBLEM_CHECK_PIN_CREDENTIALS);
                logout();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DecryptAndSavedPendingStoredAccounts.Response response) {
        // Once the pending stored accounts are decrypted and saved natively, the page is told that
        // native data is ready.
        m_ElrilioWebAppInterface.callWhenNativeHasData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NativeDataDecrypt.Response response) {
        // Only successful decryptions reach the page; on error nothing is sent.
        if (response.error == null) {
            m_ElrilioWebAppInterface.sendDecryptData(response.data);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DecryptSjcl.Response response) {
        if (response.error == null) {
            // The response id lets the page settle the matching pending decrypt request.
            m_ElrilioWebAppInterface.decryptResolve(response.id, response.message);
        } else {
            m_ElrilioWebAppInterface.decryptReject(response.id, response.error.getMessage());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DecryptAccountItem.Response response) {
        if (response.error != null) {
            showSimpleErrorResult(response.error);
        } else {
            // The password itself is not put on the screen
            Toast.makeText(MainActivity.this, "Psw: ********", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Common exit of fingerprint setup: restores the WebView, dismisses the setup dialog, then
     * either finishes an autofill launch or posts the pending accounts event.
     */
    public void continueAfterFingerprintInit() {
        m_WebView.setVisibility(View.VISIBLE);
        if (fingerprintDialog != null) {
            fingerprintDialog.dismiss();
        }
        if (shouldCloseAppFromAutofill()) {
            m_autofillLoginFired = true;
            this.finish();
        } else {
            m_eventBus.post(new DecryptAndSavedPendingStoredAccounts());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(InitFingerprint.Response response) {
        // Example of the dispatch: CANCEL on INIT_KEY continues, TOO_MANY_ATTEMPTS on INIT_DECRYPT
        // only shows an alert and leaves the PIN screen up, SUCCEEDED on INIT_DECRYPT with
        // credentials logs in, FAIL on INIT_DECRYPT shakes the screen; other combinations fall
        // through with no effect.
        if (response.response == InitFingerprint.Response.ResponseType.CANCEL && response.type == InitFingerprint.EventType.INIT_KEY) {
            continueAfterFingerprintInit();
            return;
        }
        if (response.response == InitFingerprint.Response.ResponseType.TOO_MANY_ATTEMPTS) {
            if (response.type == InitFingerprint.EventType.INIT_DECRYPT) {
                // A failed unlock stays on the PIN screen, so the user can still enter the PIN.
                new AlertDialogFragment().show(R.string.BIOMETRY_VERIFICATION_FAILED_TITLE, R.string.FINGERPRINT_VERIFICATION_FAILED_TOO_MANY_TRIES_BODY, getFragmentManager(), "FingerprintAuthenticationVerifyTooManyTries");
                return;
            } else if ((response.type == InitFingerprint.EventType.INIT_ENCRYPT)) {
                // A failed enable only skips fingerprint setup, so the flow continues as if it
                // were declined.
                new AlertDialogFragment().show(R.string.BIOMETRY_VERIFICATION_FAILED_TITLE, R.string.FINGERPRINT_ENABLE_FAILED_TOO_MANY_TRIES_BODY, getFragmentManager(), "FingerprintAuthenticationEnableTooManyTries");
                continueAfterFingerprintInit();
                return;
            }
        }
        if (response.response == InitFingerprint.Response.ResponseType.SUCCEEDED) {
            if (response.type == InitFingerprint.EventType.INIT_ENCRYPT) {
                continueAfterFingerprintInit();
                return;
            } else if (response.type == InitFingerprint.EventType.INIT_DECRYPT && response.credentials != null) {
                m_PinScreen.clearPinAttempt();
                loadAppWithCredentials(response.credentials);
                return;
            }
        }
        // An error while creating the key or encrypting ends setup with a toast instead of
        // blocking the user.
        if (response.response == InitFingerprint.Response.ResponseType.ERROR && (response.type == InitFingerprint.EventType.INIT_ENCRYPT || response.type == InitFingerprint.EventType.INIT_KEY)) {
            continueAfterFingerprintInit();
            Toast.makeText(MainActivity.this, R.string.UNABLE_TO_ENABLE_FINGERPRINT, Toast.LENGTH_LONG).show();
            return;
        }
        if (response.response == InitFingerprint.Response.ResponseType.FAIL && response.type == InitFingerprint.EventType.INIT_DECRYPT) {
            m_PinScreen.shakeInvalidFingerprint();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LoadAccountsFromDatabase.Response response) {
        // Only the first returned item's URL is used, and only when it is non-empty.
        if (response.error == null && response.accountItemsList != null) {
            if (response.accountItemsList.size() > 0) {
                AccountItem item = response.accountItemsList.get(0);
                if (item != null && item.url != null && item.url.length() > 0) {
                    openNativeBrowserWithUrl(item.url);
                }
            }
        }
    }

    /**
     * Sticky so that a Logout posted before this subscriber registered is still delivered; it is
     * removed after handling so it is not delivered again on a later registration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(Logout event) {
        logout();
        m_eventBus.removeStickyEvent(event);
    }
    /**
     * -----------------------------------------------------
     * Activity lifecycle methods
     * -----------------------------------------------------
     */

    @Override
    public void onBackPressed() {
        // Back handling is left to the web app, which calls tryToCloseApp when it has nowhere to
        // go back to.
        m_ElrilioWebAppInterface.onNativeBackPressed();
    }

    /**
     * -----------------------------------------------------
     * Java Script callback methods
     * -----------------------------------------------------
     */

    @Override
    public void tryToCloseApp() {
        // Example: a first call at t shows the toast, and a second call before t+2000 ms finishes
        // the activity; a call after the reset starts over.
        if (doubleBackToExitPressedOnce) {
            this.finish();
            m_WebView.destroy();
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, R.string.PRESS_BACK_TO_EXIT, Toast.LENGTH_SHORT).show();

        // The Handler is created on the main thread, so the reset runs there.
        new Handler().postDelayed(
                () -> doubleBackToExitPressedOnce = false, 2000);
    }

    @Override
    public void downloadPDF(final String base64Pdf) {
        // When the permission was just requested, nothing is exported on this call.
        if(isStoragePermissionGranted()) {
            try {
                PDFExport.convertBase64StringToPdfAndStoreIt(this, base64Pdf);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void updateAccounts(JSONArray jsonAccounts){
        m_eventBus.post(new UpdateAccounts(jsonAccounts));
    }

    @Override
    public void openNativeBrowserWithUrl(String url) {
        // Ignore missing url, prefix https when no scheme is given
        if (url == null) return;

        if(!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }

        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        startActivity(browserIntent);
    }

    @Override
    public void shareLoginCredentials(Credentials credentials) {
        // Called when the page's login finishes, so the dialog is closed and any TFA wait is
        // cleared.
        closeProgressDialog();
        // Login finished, no TFA pending
        tfaIsRequired(false);
        m_PinScreen.closePinScreen();
        if (credentials == null) {
            showSimpleErrorResult(R.string.PROBLEM_GET_JS_CREDENTIALS);
        } else {
            // Ask user for PIN when app user not registered
            if (m_MainConroller.credentialUsernameSaved() == null) {
                // Only a user with no saved username is asked to create a PIN; for a returning
                // user the PIN screen just stays closed.
                m_PinScreen.openPinScreen(PinScreen.TypeOfPinScreen.CREATE, credentials);
            }
        }
    }

    @Override
    public void closePinScreen(){
        closeProgressDialog();
        m_PinScreen.closePinScreen();
    }

    @Override
    public void tfaIsRequired(boolean required) {
        // While true, userIsLoggedOut does not open PIN verification over the web app's
        // second-factor step.
        m_RequiredTfa = required;
    }

    @Override
    public void onJavascriptCommand(String cmd, String data) {
        if (data != null) {
            Toast.makeText(MainActivity.this, "Command: " + cmd + "\nData: " + data, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(MainActivity.this, "Command: " + cmd, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void storedAccounts(String accounts) {
        // Strings of at most two characters are not posted; for example "[]" is skipped.
        if (accounts != null && accounts.length() > 2) {
            m_eventBus.post(new DecryptAndSavedStoredAccounts(accounts));
        }
    }

    @Override
    public void loadAccountItems(String url, String username) {
        // The lookup is posted when either value is non-null; the response handler then opens the
        // first match's URL.
        if (url != null || username != null) {
            // Only query if this is a url or a username
            m_eventBus.post(new LoadAccountsFromDatabase(url, username));
        }
    }

    @Override
    public void copyToClipboard(String data) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The first argument is only the clip's label; data is the copied text.
        clipboard.setPrimaryClip(ClipData.newPlainText("ElriLio", data));
    }

    /**
     * -----------------------------------------------------
     * UI callback methods
     * -----------------------------------------------------
     */

    @Override
    public void loginCallback(String loginMessage) {
    }

    @Override
    public void currentWebAppScreen(String screenCode) {
    }

    @Override
    public void userIsLoggedOut() {
        // PIN verification opens only when the PIN screen is not already shown, a username is
        // saved and no TFA step is pending.
        if (m_PinScreen != null) {
            if (!m_PinScreen.isPinScreenOpen()) {
                String username = m_MainConroller.credentialUsernameSaved();
                if (username != null) {
                    if (!m_RequiredTfa) {
                        m_PinScreen.openPinScreen(PinScreen.TypeOfPinScreen.VERIFY, new Credentials(username, null));
                    }
                }
            }
        }
    }

    @Override
    public void clientLogout() {
        // Wipes locally stored PIN, credentials and the account database; the web session is ended
        // separately by logout.
        m_MainConroller.removePinAndCredentials();
        m_MainConroller.eraseDatabase();
    }

    @Override
    public void createPin(String password, Credentials credentials) {
        // The dialog also acts as an in-flight guard: while it is showing, repeated submissions
        // post no second CreatePin.
        if (m_ProgressDialog == null) {
            m_ProgressDialog = m_ProgressDialogBuilder.content(R.string.DIALOG_TITLE_CREATE_PIN).show();
            m_eventBus.post(new CreatePin(password, credentials));
        }
    }

    @Override
    public void verifyPin(String pin, Credentials credentials)  {
        // Same guard as createPin; the CheckPin response handler closes the dialog and so
        // re-enables verification.
        if (m_ProgressDialog == null) {
            m_ProgressDialog = m_ProgressDialogBuilder.content(R.string.DIALOG_TITLE_VERIFY_PIN).show();
            m_eventBus.post(new CheckPin(pin));
        }
    }

    @Override
    public void initFingerprintForUnlock() {
        // Starts fingerprint listening for unlock; the outcome arrives as an
        // InitFingerprint.Response with type INIT_DECRYPT.
        m_MainConroller.getFingerprintHandler().initDecryptFingerprintHandler();
    }

    /**
     * -----------------------------------------------------
     * Custom methods
     * -----------------------------------------------------
     */

    @Override
    public void logout() {
        // Fingerprint listening is stopped before the web session and local data are cleared, and
        // the prepare dialog shows only if the page has not loaded yet.
        m_PinScreen.clearPinAttempt();
        m_Validation = false;
        m_MainConroller.cancelFingerprintAuthentication();
        m_ElrilioWebAppInterface.logout();
        clientLogout();
        m_PinScreen.closePinScreen();
        openPrepareWebAppDialogIfNeed();
    }

    /**
     * -----------------------------------------------------
     * Register/Deregister EventBus
     * -----------------------------------------------------
     */

    private void registerEventBus() {
        // Both checks make registration idempotent, so the repeated calls from onCreate and
        // setModelsAndControllers register nothing twice.
        if (!m_eventBus.isRegistered(this)) {
            m_eventBus.register(this);
        }

        if (!m_eventBus.isRegistered(m_MainConroller)) {
            m_eventBus.register(m_MainConroller);
        }

    }

    @Override
    public void changeLocale(String language) {
        LocaleHelper.setLocale(getBaseContext(), language);
        // The old WebView is detached and destroyed before recreate, so the new activity instance
        // builds and loads a fresh one in the new locale.
        m_ParentView.removeView(m_WebView);
        m_WebView.removeAllViews();
        m_WebView.destroy();
        recreate();

    }
}
