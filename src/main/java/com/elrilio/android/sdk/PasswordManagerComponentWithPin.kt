/*
 * Hosts the password manager's web component alongside a PIN screen and an autofill screen, and
 * implements the PasswordManagerBridge callbacks for settings, clipboard, export, import, SSO,
 * locale and logout. setScreen decides which of the three child views is visible and records the
 * choice in currentScreen. After each page load, checkPinAndVerify picks the PIN screen or the web
 * app based on the stored PIN and suppressPinScreen. verifyPin and the biometric prompt pass a PIN
 * to the web component, and onCredentialsReceived returns to the web app. One field holds the
 * shared progress dialog, and both show methods do nothing while it is set. listener, viewBinding,
 * options, mainActivity, pinModule and progressDialogBuilder are lateinit, so they must be
 * assigned before any method that reads them runs.
 */
package com.elrilio.android.sdk

import android.app.KeyguardManager
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.provider.DocumentsContract
import android.provider.Settings
import android.util.AttributeSet
import android.util.Base64
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import autofill.AutofillHelper

import biometry.BiometricCallback
import biometry.BiometricCryptor

import callbacks.EnableBiometryCallback

import com.google.android.material.snackbar.Snackbar
import com.pandasecurity.passwords.R
import com.elrilio.android.sdk.ui.views.PinScreen

import core.PasswordManagerBridge
import core.PasswordManagerOptions

import crypto.CryptorStorage

import databinding.ComponentWithPinBinding

import dialogs.SdkDialogFragment

import helpers.BiometryHelper

import java.nio.charset.Charset
import java.security.KeyStore
import java.security.UnrecoverableKeyException
import java.util.Timer
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlin.concurrent.schedule
import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import model.CapturedAccount
import model.Credentials
import model.ExportDocument
import model.MobileSettings

import pin.PinModule

import preferences.SdkPreferences

import progress.ProgressDialog

import utils.ActivityResultHandlers
import utils.FileChooserChromeClient
import utils.LocaleHelper
import utils.WebFileChooser

class PasswordManagerComponentWithPin(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs, 0), PasswordManagerBridge {

    /**
     * Host-supplied hooks: isPinEnabled feeds getMobileSettings, isDeviceRooted is the fallback
     * for the bridge's isDeviceRooted, and scanQrCode backs the bridge's scanQrCode.
     */
    interface Listener {
        fun onUrlLoaded()

        fun onClose()

        suspend fun isPinEnabled(): Boolean

        fun isDeviceRooted(): Boolean

        suspend fun scanQrCode(): String?
    }

    private companion object {
        val LOCK_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5)
    }

    lateinit var listener: Listener
    lateinit var viewBinding: ComponentWithPinBinding
    internal lateinit var progressDialogBuilder: ProgressDialog.Builder

    /**
     * When true, handleBack clears it and finishes the activity.
     */
    var loginFromAutoFill = false
    var urlFromIntent: String? = null
    lateinit var activityResultHandlers: ActivityResultHandlers
    /**
     * When true, handleBack only clears it, shows the web app and refreshes it, and skips the rest
     * of its steps.
     */
    var awaitingCapture = false
    /**
     * Main-thread coroutine scope used by onPageLoaded, verifyPin and onCredentialsReceived.
     */
    private val scope = MainScope()
    lateinit var mainActivity: FragmentActivity
    lateinit var options: PasswordManagerOptions
    /**
     * Null means no dialog is showing; dismissProgressDialog dismisses the dialog and resets this
     * to null.
     */
    private var progressDialog: ProgressDialog? = null
    var ssoInProgress = false
    var localeChanged = false
    lateinit var pinModule: PinModule
    var dialogFragment: SdkDialogFragment? = null
    var fromCaptureFlow = false
    var lastUpdateTime = 0L
    /**
     * Set by onPinNotRequired and cleared by onCredentialsReceived; while it is true,
     * checkPinAndVerify shows the web app even if a PIN is stored.
     */
    var suppressPinScreen = false
    /**
     * Set by the first back press and cleared again 2 seconds later by onBackPressed.
     */
    var backPressedOnce = false
    /**
     * Holds the coroutine suspended in authenticateWithSSOWindow; this class stores it but never
     * resumes it.
     */
    var ssoContinuation: Continuation<String>? = null
    var ssoRedirectUrl: String? = null
    var usernameFromIntent: String? = null

    // Screen currently shown, see setScreen
    var currentScreen = 1

    // Coleta a conta capturada
    var capturedAccount: CapturedAccount? = null

    var enableScreenshotListener: ((Boolean) -> Unit)? = null
    var autoFillPending = false

    /**
     * Below API 26 the web app is always chosen. Otherwise screen 4 is shown only when
     * AutofillHelper reports support and the service is not enabled: supported=true with
     * enabled=false gives 4, and any other pair gives 2.
     */
    fun updateScreenForSecurity() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setScreen(2)
        } else {
            val isSecuritySettingDisabled = AutofillHelper.isSupported(context)
            val isAutofillManagerEnabled = AutofillHelper.isEnabled(context)

            if (isSecuritySettingDisabled && !isAutofillManagerEnabled) setScreen(4)
            else setScreen(2)
        }
    }

    /**
     * The prepare dialog is shown and dismissed within this one call, around reloading the web app
     * and clearing the PIN state.
     */
    fun resetView() {
        showPrepareDialog()
        viewBinding.pinScreen.clearPin()
        viewBinding.passwordManagerComponent.loadWebApp()
        viewBinding.pinScreen.reset()
        setScreen(2)
        dismissProgressDialog()
    }

    override fun setDiagnosticsEnabled(isEnabled: Boolean) {
        val editor = SdkPreferences.get(context).edit()
        editor.putBoolean("isDiagnosticsEnabled", isEnabled)
        // commit writes synchronously, so a getMobileSettings call that follows reads the new
        // value.
        editor.commit()
    }

    override fun onNotified() {
    }

    override fun exportDocument(document: ExportDocument) {
        // This read is outside the try, so calling exportDocument before setActivityResultHandler
        // throws instead of being reported.
        val handlers = activityResultHandlers
        try {
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            intent.type = document.mimeType
            intent.putExtra(Intent.EXTRA_TITLE, document.fileName)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOWNLOADS)
            }
            // PDF content arrives Base64-encoded, anything else as text
            if (document.mimeType == "application/pdf") {
                // Malformed input throws IllegalArgumentException, which is reported below, and
                // then no picker is launched.
                handlers.pendingExportData = Base64.decode(document.content, Base64.DEFAULT)
            } else {
                // Non-PDF content is encoded as UTF-8 bytes, and the bytes are stored on the
                // handlers before the save picker launches.
                handlers.pendingExportData = document.content.toByteArray(Charset.forName("utf-8"))
            }
            handlers.createDocumentLauncher.launch(intent)
        } catch (e: Exception) {
            // Any decoding, encoding or launch failure is reported to errorReporter, and no picker
            // is started.
            handlers.errorReporter.captureException(e)
        }
    }

    override fun openUrl(url: String?) {
        url ?: return

        val url = when {
            url.startsWith("http://") -> url
            url.startsWith("https://") -> url
            else -> "https://$url"
        }

        mainActivity.startActivity(Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(url) })
    }

    override fun logout() {
        mainActivity.finishAndRemoveTask()
    }

    override fun onBackPressed() {
        // Two presses within 2 seconds finish the activity; the first press only shows a toast and
        // sets backPressedOnce, which a main-looper callback clears after 2000 ms.
        if (backPressedOnce) {
            mainActivity.finish()
        } else {
            backPressedOnce = true

            Toast.makeText(context, R.string.PRESS_BACK_TO_EXIT, Toast.LENGTH_SHORT).show()

            Handler(Looper.getMainLooper()).postDelayed(
                { backPressedOnce = false },
                TimeUnit.SECONDS.toMillis(2)
            )
        }
    }

    override val locale: String
        get() {
            // Rewrites es-rMX to es-MX; every other value from LocaleHelper passes through
            // unchanged.
            return with(LocaleHelper.getLocale(context)) {
                when (this) {
                    "es-rMX" -> "es-MX"
                    else -> this
                }
            }
        }

    // 1: nothing shown, 2: web app, 3: PIN screen, 4: autofill screen
    fun setScreen(screen: Int) {
        // Values 2, 3 and 4 each make exactly one child visible and value 1 hides all three; any
        // other value changes neither the views nor currentScreen.
        when (screen) {
            1 -> {
                currentScreen = 1
                viewBinding.pinScreen.visibility = View.GONE
                viewBinding.autofillScreen.visibility = View.GONE
                viewBinding.passwordManagerComponent.visibility = View.GONE
            }
            2 -> {
                currentScreen = 2
                viewBinding.pinScreen.visibility = View.GONE
                viewBinding.autofillScreen.visibility = View.GONE
                viewBinding.passwordManagerComponent.visibility = View.VISIBLE
            }
            3 -> {
                currentScreen = 3
                viewBinding.pinScreen.visibility = View.VISIBLE
                viewBinding.autofillScreen.visibility = View.GONE
                viewBinding.passwordManagerComponent.visibility = View.GONE
            }
            4 -> {
                currentScreen = 4
                viewBinding.autofillScreen.visibility = View.VISIBLE
                viewBinding.pinScreen.visibility = View.GONE
                viewBinding.passwordManagerComponent.visibility = View.GONE
            }
        }
    }

    override fun openAutofillSettings() {
        // Does nothing below API 26; the web component is refreshed right after settings is
        // started, not when the user comes back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AutofillHelper.openSettings(context)
            viewBinding.passwordManagerComponent.refresh()
        }
    }

    override fun onClose() {
        listener.onClose()
    }

    override fun openSecuritySettings(screenName: String) {
        val intent = Intent(Settings.ACTION_SECURITY_SETTINGS)
        context.startActivity(intent)
    }

    /**
     * Every field is read fresh on each call, and listener.isPinEnabled is the only step that
     * suspends.
     */
    override suspend fun getMobileSettings(): MobileSettings {
        val autofillStatus = AutofillHelper.isEnabled(context)

        // Defaults to true when auto-capture was never set; enableAutoCapturing and
        // disableAutoCapturing write this same file and key.
        val autofillAutocaptureStatus =
            context.getSharedPreferences("passwordManagerAutoCapturing", Context.MODE_MULTI_PROCESS)
                .getBoolean("PREFERENCES_AUTO_CAPTURING", true)

        val fillAndSaveDialogStatus = AutofillHelper.isSupported(context)

        // True when CryptorStorage holds an entry under the same key that deleteBiometryKey
        // removes.
        val hasStoredCredentials = CryptorStorage.read(
            context,
            "60692eb6-e2ea-11eb-8d34-00155d66b226",
            options.preferencesName
        ) != null

        // Maps the strong-biometric check to a string; for example, BIOMETRIC_ERROR_NONE_ENROLLED
        // gives not-enrolled, and any unlisted code gives unknown.
        val biometricSupport = when (
            BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        ) {
            BiometricManager.BIOMETRIC_SUCCESS -> "available"
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "hardware-not-available"
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "no-hardware"
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "not-enrolled"
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> "security-vulnerability"
            else -> "unknown"
        }

        val pinStatus = listener.isPinEnabled()

        // The keyguard is queried only above API 23; a missing service or an older device gives
        // false.
        val isDeviceProtected = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            val keyguardManager =
                context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?
            keyguardManager?.isDeviceSecure ?: false
        } else false

        // Written by setDiagnosticsEnabled and false until it is first set.
        val isDiagnosticsEnabled = SdkPreferences.get(context).getBoolean(
            "isDiagnosticsEnabled",
            false
        )

        return MobileSettings(
            biometricSupport,
            hasStoredCredentials,
            autofillStatus,
            fillAndSaveDialogStatus,
            autofillAutocaptureStatus,
            isDeviceProtected,
            pinStatus,
            isDiagnosticsEnabled
        )
    }

    override fun enableAutoCapturing() {
        // Committed synchronously before the web component refreshes; disableAutoCapturing mirrors
        // this with false.
        context.getSharedPreferences("passwordManagerAutoCapturing", Context.MODE_MULTI_PROCESS)
            .edit().putBoolean("PREFERENCES_AUTO_CAPTURING", true).commit()
        viewBinding.passwordManagerComponent.refresh()
    }

    override fun disableAutoCapturing() {
        context.getSharedPreferences("passwordManagerAutoCapturing", Context.MODE_MULTI_PROCESS)
            .edit().putBoolean("PREFERENCES_AUTO_CAPTURING", false).commit()
        viewBinding.passwordManagerComponent.refresh()
    }

    /**
     * Suspends until ssoContinuation is resumed elsewhere; the continuation is stored before the
     * tab is started.
     */
    override suspend fun authenticateWithSSOWindow(redirectToSSO: String, redirectHostname: String): String = suspendCoroutine { continuation ->
        ssoRedirectUrl = redirectHostname.replace("https", "")

        val ssoUrl = Uri.parse(
            redirectToSSO.replace("redirect_url=https", "redirect_url=")
        )

        // A custom tab with sharing turned off opens the rewritten URL from the view's context.
        CustomTabsIntent.Builder()
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            .setInstantAppsEnabled(true)
            .build()
            .apply {
                // Resumed once the SSO redirect comes back to the app
                ssoContinuation = continuation

                intent.data = ssoUrl

                ContextCompat.startActivity(context, intent, null)
            }
    }

    /**
     * The listener's scanner call runs on the IO dispatcher.
     */
    override suspend fun scanQrCode(): String? = withContext(Dispatchers.IO) {
        listener.scanQrCode()
    }

    override fun copyToClipboard(value: String, clearAfterMs: Long?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The label is the autofill title formatted with the app name; ClipboardClearTask reuses
        // it when it replaces the clip on older versions.
        val clipLabel = resources.getString(R.string.ENABLE_AUTOFILL_TITLE,
            resources.getString(R.string.app_name))

        // Se houver limite de tempo, agenda o limpador de clipboard.
        if (clearAfterMs != null && clearAfterMs > 0) {
            // Each call with a positive delay creates its own Timer thread. When it fires,
            // ClipboardClearTask clears whatever the primary clip holds at that moment, not only
            // this value. A null, zero or negative delay schedules nothing.
            val timer = Timer()
            // The timer is cancelled once the clip is cleared, which ends its thread
            timer.schedule(clearAfterMs) { ClipboardClearTask(clipboard, clipLabel).run(); timer.cancel() }
        }

        // Escreve no clipboard do SO o valor informado
        val clip = ClipData.newPlainText(clipLabel, value)
        // Together with the next branch, this marks the clip as sensitive on API 24 and later;
        // below 24 no flag is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            clip.description.extras =
                PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            clip.description.extras =
                PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
        }

        // Inicializa o clipboard do aparelho com o conteúdo obtido.
        clipboard.setPrimaryClip(clip)
    }

    override fun isPinEnabled(): Boolean {
        // Reports whether the device has a secure lock screen, and false below API 23; this check
        // does not call the listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false
        } else {
            val keyguardManager =
                context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            return keyguardManager.isDeviceSecure();
        }
    }

    override fun isDeviceRooted(): Boolean {
        val preferences = SdkPreferences.get(context)

        // A DEBUG_isDeviceRooted preference, when present, overrides the listener whether it is
        // true or false; for example, a stored false returns false without asking the listener.
        val isDeviceRooted = if (preferences.contains("DEBUG_isDeviceRooted"))
            preferences.getBoolean("DEBUG_isDeviceRooted", false) else null

        return isDeviceRooted ?: listener.isDeviceRooted()
    }

    override fun onPageLoaded(url: String) {
        // Each page load marks SSO as in progress and then runs checkPinAndVerify on the main
        // scope.
        listener.onUrlLoaded()
        ssoInProgress = true
        scope.launch { checkPinAndVerify() }
    }

    override fun onWebAppReady() {
        dismissProgressDialog()
        setScreen(2)
    }

    override fun onPinNotRequired() {
        dismissProgressDialog()
        setScreen(2)
        // Set after the web app is shown, so later checkPinAndVerify calls skip the PIN screen
        // until onCredentialsReceived clears it.
        suppressPinScreen = true
    }

    override fun importFile() {
        // Requires setActivityResultHandler to have run first.
        activityResultHandlers.openDocument()
    }

    fun enableBiometry(
        param: String
    ) {
        // Does nothing on API 23 and below. A key that can't be recovered is deleted and reported
        // as invalidated, and other errors are reported with a toast. The finally block runs in
        // every outcome, closing dialogs and showing the web app as soon as encryptWithPrompt
        // returns.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            try {
                val callback = EnableBiometryCallback(this, param)

                BiometricCryptor.encryptWithPrompt(mainActivity, callback)
            } catch (e: UnrecoverableKeyException) {
                deleteBiometryKey()
                BiometryHelper.onBiometryKeyInvalidated(context)
            } catch (e: Exception) {
                options.errorReporter.captureException(e)
                Toast.makeText(context, R.string.UNABLE_TO_ENABLE_FINGERPRINT, Toast.LENGTH_LONG)
                    .show()
            } finally {
                dismissDialogFragment()
                handleBack()
                dismissProgressDialog()
                setScreen(2)
            }
        }
    }

    fun verifyPin(
        param: String
    ) {
        // Verification starts only when no progress dialog is showing, so a repeat call, or a call
        // while the prepare dialog is up, is ignored. The dialog stays up until
        // dismissProgressDialog runs, for example from onCredentialsReceived.
        if (progressDialog == null) {
            val builder = progressDialogBuilder
            builder.title = builder.context.getText(R.string.DIALOG_TITLE_VERIFY_PIN)
            val dialog = ProgressDialog(builder)
            dialog.show()
            progressDialog = dialog

            scope.launch { viewBinding.passwordManagerComponent.verifyPin(param) }
        }
    }

    fun showBiometricPrompt() {

        // Returns at once on API 23 and below, or when no encrypted data is stored.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) return

        val encryptedData = BiometricCryptor.loadEncryptedData(
            context,
            options.preferencesName
        ) ?: return

        val callback = object : BiometricCallback {
            override fun onError(errorCode: Int, errorMessage: CharSequence) {
                // User cancel and the negative button are silent; lost enrolment removes the key
                // and the fingerprint option; any other code is reported as a message.
                when (errorCode) {
                    BiometricPrompt.ERROR_USER_CANCELED,
                    BiometricPrompt.ERROR_NEGATIVE_BUTTON -> {
                    }
                    BiometricPrompt.ERROR_NO_BIOMETRICS -> {
                        // No biometrics enrolled anymore: the stored key is useless
                        deleteBiometryKey()
                        viewBinding.pinScreen.setBiometryEnabled(false)
                        BiometryHelper.onBiometryKeyInvalidated(context)
                    }
                    else -> options.errorReporter
                        .captureMessage("Biometry exception code: $errorCode - $errorMessage")
                }
            }

            override fun onSuccess(result: BiometricPrompt.AuthenticationResult) {
                // Decrypts the stored ciphertext with the authenticated cipher and passes the
                // UTF-8 text to verifyPin as the PIN; without a crypto object or cipher, nothing
                // happens.
                result
                    .cryptoObject
                    ?.cipher
                    ?.let { cipher ->

                        val decrypted = cipher.doFinal(encryptedData.ciphertext)
                        val pin = String(decrypted, Charset.forName("UTF-8"))

                        verifyPin(pin)

                        return
                    }
            }
        }

        try {
            BiometricCryptor.decryptWithPrompt(mainActivity, encryptedData, callback)
        } catch (e: UnrecoverableKeyException) {
            // An unrecoverable key is deleted and reported as invalidated, and no prompt is shown.
            deleteBiometryKey()
            BiometryHelper.onBiometryKeyInvalidated(getContext())
        } catch (e: Exception) {
            options.errorReporter.captureException(e)
        }
    }

    fun dismissDialogFragment() {
        dialogFragment?.S(false, false)
        // Clearing the reference makes a second call do nothing.
        dialogFragment = null
    }

    fun dismissProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    fun deleteBiometryKey() {
        // Removes both the stored encrypted entry and the AndroidKeyStore entry BiometryKey; any
        // failure is reported, not thrown. Does nothing below API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val cryptoPreference = CryptorStorage.getPreferences(context, options.preferencesName)

                cryptoPreference.edit().remove("60692eb6-e2ea-11eb-8d34-00155d66b226").commit()

                val keyStore = KeyStore.getInstance("AndroidKeyStore")
                // The AndroidKeyStore must be loaded before it can be queried or modified.
                keyStore.load(null)

                // The key entry is removed in every case
                try {
                    keyStore.getKey("BiometryKey", null)
                } catch (exception: UnrecoverableKeyException) {
                    keyStore.deleteEntry("BiometryKey")
                } finally {
                    keyStore.deleteEntry("BiometryKey")
                }
            } catch (e: Exception) {
                options.errorReporter.captureException(e)
            }
        }
    }

    override fun onCredentialsReceived(credentials: Credentials?) {
        // Always returns to the web app and re-enables PIN checks. Null credentials show an error,
        // and when no PIN is stored the PIN screen is prepared in CREATE mode with these
        // credentials.
        dismissProgressDialog()
        viewBinding.pinScreen.reset()
        setScreen(2)
        suppressPinScreen = false

        if (credentials == null) {
            showSnackbarError(R.string.PROBLEM_GET_JS_CREDENTIALS)
        } else if (pinModule.loadPin() == null) {
            viewBinding.pinScreen.setPinScreenState(PinScreen.Mode.CREATE, credentials)
        }

        scope.launch { viewBinding.passwordManagerComponent.refresh() }
    }

    override fun getInstallUuid(): String {
        val preferences = SdkPreferences.get(context)

        val uuid = preferences.getString("installUUID", null)

        // Created on the first call and committed synchronously, so every later call returns the
        // same value.
        if (uuid == null) {
            val randUuid = UUID.randomUUID().toString()
            preferences.edit().putString("installUUID", randUuid).commit()
            return randUuid
        }

        return uuid
    }

    override fun changeLocale(language: String) {
        // Destroys the web view and sets localeChanged before the activity is recreated with the
        // new locale.
        val baseContext = mainActivity.baseContext

        LocaleHelper.setLocale(baseContext, language)

        viewBinding.passwordManagerComponent.apply {
            removeAllViews()
            webView.destroy()
        }

        localeChanged = true

        mainActivity.recreate()
    }

    override fun notifyLoggedOut() {
        // Logging out removes the biometric key as well as refreshing the web component.
        deleteBiometryKey()
        viewBinding.passwordManagerComponent.refresh()
    }

    // Método para acessar a conta capturada
    override fun consumeCapturedAccount(): CapturedAccount? {
        // Hands the account out once; a second call returns null until capturedAccount is set
        // again.
        val acc = capturedAccount
        capturedAccount = null
        return acc
    }

    fun checkPinAndVerify() {
        // PIN screen already shown: nothing to do
        if (viewBinding.pinScreen.visibility == View.VISIBLE) {
            return
        }

        val pin = pinModule.loadPin()

        if (pin != null && !suppressPinScreen) {
            setScreen(3)

            // Read before showPinVerify, which may delete the entry when strong biometrics are
            // unavailable.
            val hasBiometryKey = CryptorStorage.read(
                context,
                "60692eb6-e2ea-11eb-8d34-00155d66b226",
                options.preferencesName
            ) != null

            showPinVerify(pin)

            if (hasBiometryKey) {
                showBiometricPrompt()
            }

            dismissProgressDialog()
        } else {
            setScreen(2)
        }

        dismissProgressDialog()
    }

    fun showPinVerify(pin: String) {
        // The fingerprint option is offered only when strong biometrics are available and an
        // encrypted entry exists; for example, a stored entry with canAuthenticate false shows no
        // option, and the entry is then deleted.
        val canAuthenticate =
            BiometricManager.from(context)
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

        val hasBiometryKey = CryptorStorage.read(
            context,
            "60692eb6-e2ea-11eb-8d34-00155d66b226",
            options.preferencesName
        ) != null

        val isVerifyFingerprintOption = canAuthenticate && hasBiometryKey

        viewBinding.pinScreen.setPinScreenState(
            PinScreen.Mode.VERIFY,
            Credentials(pin, ""),
            isVerifyFingerprintOption
        )

        // A stored key without usable biometrics is dropped
        if (!canAuthenticate && hasBiometryKey) {
            deleteBiometryKey()
            BiometryHelper.onBiometryKeyInvalidated(context)
        }
    }

    fun handleBack() {
        // During capture, only the web app is restored and refreshed. Otherwise the screen is
        // recomputed, the dialog fragment is closed, and a login from autofill finishes the
        // activity.
        if (awaitingCapture) {
            awaitingCapture = false
            setScreen(2)
            viewBinding.passwordManagerComponent.refresh()
            return
        }

        updateScreenForSecurity()

        dismissDialogFragment()

        if (loginFromAutoFill) {
            loginFromAutoFill = false
            mainActivity.finish()
        }
    }

    fun showPrepareDialog() {
        // Reuses the shared builder with the prepare title, and does nothing while any progress
        // dialog is showing.
        if (progressDialog == null) {
            val builder = progressDialogBuilder
            builder.title = builder.context.getText(R.string.DIALOG_TITLE_PREPARE_WEB_APP)
            val dialog = ProgressDialog(builder)
            dialog.show()
            progressDialog = dialog
        }
    }

    fun showSnackbarError(@StringRes rid: Int?) {
        val anchor = viewBinding.passwordManagerComponent
        // A null resource id throws here; the message text is coloured red through the snackbar's
        // text view.
        val bar = Snackbar.make(anchor, anchor.resources.getText(rid!!), Snackbar.LENGTH_SHORT)
        val snackbarLayout = bar.view
        val textView: TextView =
            snackbarLayout.findViewById(R.id.snackbar_text)
        textView.setTextColor(Color.RED)
        bar.show()
    }

    fun setActivityResultHandler(activity: FragmentActivity) {
        // Must run after options and viewBinding are set and before exportDocument or importFile;
        // closing the web file chooser returns to the web app.
        activityResultHandlers = ActivityResultHandlers(activity, options.errorReporter).apply {
            onCloseWebViewChooserEvent = {
                setScreen(2)
            }
        }

        val fileChooser = WebFileChooser(activity)
        val webView = viewBinding.passwordManagerComponent.webView

        webView.webChromeClient = FileChooserChromeClient(fileChooser)
    }

    fun setActivityResultHandler(fragment: Fragment) {
        // Same wiring as the activity overload, built from a fragment instead.
        activityResultHandlers = ActivityResultHandlers(fragment, options.errorReporter).apply {
            onCloseWebViewChooserEvent = {
                setScreen(2)
            }
        }

        val fileChooser = WebFileChooser(fragment)
        val webView = viewBinding.passwordManagerComponent.webView

        webView.webChromeClient = FileChooserChromeClient(fileChooser)
    }
}
