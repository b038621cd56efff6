/*
 * Android view that drives a web-based password manager through a WebInterface and keeps a Room
 * cache of accounts. Suspend methods wrap JavaScript calls in suspendCoroutine and pass the
 * continuation to a handler that resumes it when the script reports back. The lateinit
 * webInterface, options and databaseManager must be assigned before any method that uses them is
 * called. logout and getCachedUser share the private "cryptor_prefs" preferences file, which
 * logout clears.
 */
package com.elrilio.android.sdk

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.webkit.WebView
import android.widget.FrameLayout

import bridge.LoggedInCallback
import bridge.LoginResultCallback
import bridge.SsoResultCallback
import bridge.WebInterface

import com.elrilio.android.sdk.database.AppDatabase

import config.ComponentOptions

import db.DatabaseManager

import entity.CachedAccount

import handlers.RegionResultHandler

import model.Credentials

import org.json.JSONObject

import storage.EncryptedPrefs

import text.JsEscaper

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class PasswordManagerComponent(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs, 0) {
    /**
     * All four are lateinit, so reading one before it is set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var webInterface: WebInterface
    lateinit var webView: WebView
    lateinit var options: ComponentOptions
    lateinit var databaseManager: DatabaseManager
    var userListener: ((String) -> Unit)? = null
    var updateAccountsListener: ((Array<CachedAccount>) -> Unit)? = null
    var logoutListener: (() -> Unit)? = null
    var enableBiometryListener: (() -> Unit)? = null
    var enableScreenshotListener: ((Boolean) -> Unit)? = null

    /**
     * Resolves to false without touching the page when the web interface is not ready yet.
     * Otherwise LoggedInCallback resumes it with the script's result.
     */
    suspend fun isLoggedIn(): Boolean {
        return suspendCoroutine {
            if (webInterface.isReady) {
                webInterface.webView.evaluateJavascript("window.isLoggedIn(false)", LoggedInCallback(it))
            } else {
                it.resume(false)
            }
        }
    }

    suspend fun unlockVault(password: String) {
        return suspendCoroutine {
            // JSONObject.quote wraps the password in double quotes and escapes it, so the script
            // receives it as a single string literal.
            webInterface.scriptExecutor.execute("window.unlockVault(${JSONObject.quote(password)})", UnlockVaultHandler(it))
        }
    }

    fun logout() {
        options.prepareStorage()
        context.getSharedPreferences("cryptor_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        val manager = databaseManager
        // clearAllTables runs on a new thread because Room rejects it on the main thread. The
        // navigation below does not wait for it to finish.
        Thread { (manager.database as AppDatabase).clearAllTables() }.start()
        webInterface.navigate("/logout")
    }

    fun startSsoLogin(callback: (Boolean) -> Unit) {
        webInterface.webView.evaluateJavascript("window.Services[\"default\"].MobileService.executeNativeCall('handleSSOWindow', {\n" +
                "  url: 'https://sso.example',\n" +
                "  redirectUrlPrefix: 'https://portal.example/personal'\n" +
                "}).then((v) => {\n" +
                "  alert(JSON.stringify(v))\n" +
                "}).catch(() => {\n" +
                "  alert(\"Rejected\")\n" +
                "})", SsoResultCallback(callback))
    }

    suspend fun loginWithPairingId(pairingId: String) {
        return suspendCoroutine {
            webInterface.scriptExecutor.execute("window.loginWithPairingId(${JSONObject.quote(pairingId)})", PairingLoginHandler(it))
        }
    }

    suspend fun setRegionToGermany() {
        return suspendCoroutine {
            webInterface.scriptExecutor.execute("window.setRegion('deu')", RegionResultHandler(it))
        }
    }

    fun login(credentials: Credentials) {
        // JsEscaper escapes each value before it is placed between double quotes in the script.
        webInterface.webView.evaluateJavascript(
            "window.login(\"${JsEscaper.escape(credentials.username)}\",\"${JsEscaper.escape(credentials.password)}\")",
            LoginResultCallback()
        )
    }

    /**
     * Replaces the whole cache on the calling thread by deleting every row and then inserting the
     * given accounts. Any failure is only logged under the ROOM tag.
     */
    fun setCachedAccounts(accounts: Array<CachedAccount>) {
        val manager = databaseManager
        try {
            (manager.database as AppDatabase).getCacheDao()!!.deleteAll()
            (manager.database as AppDatabase).getCacheDao()!!.insertAll(*accounts)
        } catch (e: Exception) {
            Log.d("ROOM", e.message.toString())
        }
    }

    fun getCachedAccounts(): Array<CachedAccount> {
        // A null result from the DAO becomes an empty array, and a null DAO throws through !!.
        return (databaseManager.database as AppDatabase)
            .getCacheDao()!!
            .getAll()
            ?: arrayOf()
    }

    fun getCachedUser(): String {
        // As in logout, prepareStorage runs before the encrypted read from cryptor_prefs.
        options.prepareStorage()
        return EncryptedPrefs.getString(context, "fb2ef3e0-8f15-11ec-9e4f-00155d7fefa2", "cryptor_prefs")
    }

    fun notifyResumed() {
        // Passing a null callback means the script's result is ignored.
        webInterface.webView.evaluateJavascript("window.mobileEmit('onResume')", null)
    }
}
