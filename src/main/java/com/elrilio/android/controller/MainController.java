/*
 * Handles the app's background work for a password manager: it takes EventBus events on async
 * threads and answers most of them by posting a Response event. Cryptor holds the PIN, saved
 * credentials and per-password encryption, DatabaseDAO holds private and shared account items, and
 * a Room database holds Account rows. Imports of stored accounts share a busy flag and a single
 * pending input, both guarded by one lock, so at most one import runs at a time and only the
 * newest waiting input is kept. A few public methods are called directly by callers to read or
 * clear saved preferences.
 */
package com.elrilio.android.controller;

import android.arch.persistence.room.Room;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elrilio.android.R;
import com.elrilio.android.model.Credentials;
import com.elrilio.android.model.db.Account;
import com.elrilio.android.model.eventbus.AccountItem;
import com.elrilio.android.model.eventbus.CheckPin;
import com.elrilio.android.model.eventbus.CreatePin;
import com.elrilio.android.model.eventbus.DecryptAccountItem;
import com.elrilio.android.model.eventbus.DecryptAndSavedPendingStoredAccounts;
import com.elrilio.android.model.eventbus.DecryptAndSavedStoredAccounts;
import com.elrilio.android.model.eventbus.DecryptSjcl;
import com.elrilio.android.model.eventbus.InitializeMainController;
import com.elrilio.android.model.eventbus.LoadAccountsFromDatabase;
import com.elrilio.android.model.eventbus.NativeDataDecrypt;
import com.elrilio.android.model.eventbus.RefreshAccounts;
import com.elrilio.android.model.eventbus.RemovePin;
import com.elrilio.android.model.eventbus.SaveUrlsToDatabase;
import com.elrilio.android.model.eventbus.SharedAccountItem;
import com.elrilio.android.model.eventbus.UpdateAccounts;
import com.elrilio.android.utils.Cryptor;
import com.elrilio.android.utils.Cryptor.CryptoPass;
import com.elrilio.android.utils.FingerprintHandler;
import com.elrilio.android.utils.LibsodiumDecryptor;
import com.elrilio.android.utils.SJCLDecryptor;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import org.cryptonode.jncryptor.CryptorException;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainController
{
    private EventBus m_eventBus;
    private Context m_Context;
    private Cryptor m_Cryptor;
    private DatabaseDAO m_DatabaseDAO;
    private FingerprintHandler m_FingerprintHandler;
    private AppDatabase m_db;
    /**
     * True while a thread is inside decryptAndSavedStoredAccoutns; read and written only while
     * holding m_DecryptingStoredAccountsSyncObject.
     */
    private boolean m_DecryptingStoredAccounts = false;
    private final Object m_DecryptingStoredAccountsSyncObject = new Object();
    /**
     * Newest import input waiting for the current run to end; a newer input overwrites an older
     * one, so at most one is queued.
     */
    private String m_PendingStoredAccounts;

    public MainController(Context context, EventBus eventBus)
    {
        m_eventBus = eventBus;
        m_Context = context;
        m_Cryptor = new Cryptor(m_Context);
        m_DatabaseDAO = new DatabaseDAO(m_Context);
        m_FingerprintHandler = new FingerprintHandler(m_Cryptor, m_Context, m_eventBus);
        // Room rejects queries on the main thread by default, which is why this database is only
        // used from ASYNC handlers or a new thread.
        m_db = Room.databaseBuilder(m_Context,
                AppDatabase.class, "elrilio-new.db").build();
    }

    public void cancelFingerprintAuthentication()
    {
        m_FingerprintHandler.cancelAuthentication();
    }

    /**
     * Fills the DAO cache; no response is posted.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(InitializeMainController initializeMainController) {
        m_DatabaseDAO.loadAccountItemsFromCache();
    }

    /**
     * saveCredentials runs only if createNewPassword succeeded, because of the short-circuit &&; a
     * Response with null error means success.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(CreatePin createPinEvent)
    {
        if (m_Cryptor == null)
        {
            m_eventBus.post(new CreatePin.Response(R.string.PROBLEM_MISSING_CRYPTOR));
            return;
        }

        if (m_Cryptor.createNewPassword(createPinEvent.pin, m_Context) &&
                m_Cryptor.saveCredentials(createPinEvent.credentials, m_Context))
            m_eventBus.post(new CreatePin.Response(null));
        else
            m_eventBus.post(new CreatePin.Response(R.string.PROBLEM_CREATE_PIN_ERROR));
    }

    /**
     * Credentials are loaded only after the PIN matched, and are sent together with a null error.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(CheckPin checkPinEvent)
    {
        if (m_Cryptor == null)
        {
            m_eventBus.post(new CheckPin.Response(R.string.PROBLEM_MISSING_CRYPTOR));
            return;
        }

        if (m_Cryptor.checkAndLoadPassword(checkPinEvent.pin, m_Context))
        {
            Credentials credentials = m_Cryptor.loadCredentials(m_Context);
            m_eventBus.post(new CheckPin.Response(null, credentials));
        }
        else
            m_eventBus.post(new CheckPin.Response(R.string.PROBLEM_CHECK_PIN_MISMATCH));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(RemovePin removePinEvent)
    {
        if (m_Cryptor == null)
        {
            m_eventBus.post(new RemovePin.Response(R.string.PROBLEM_MISSING_CRYPTOR));
            return;
        }

        if (m_Cryptor.removePassword(m_Context))
            m_eventBus.post(new RemovePin.Response(null));
        else
            m_eventBus.post(new RemovePin.Response(R.string.PROBLEM_REMOVE_PIN));
    }

    /**
     * No response is posted; when the stored crypto pass cannot be decrypted, the items are
     * silently not saved.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(final SaveUrlsToDatabase saveUrlsToDatabase)
    {
        CryptoPass cryptoPass = m_Cryptor.decryptPass();
        if (cryptoPass == null)
            return;

        cryptingAddUrlItemsToDB(saveUrlsToDatabase.accountItemsList, cryptoPass);
    }

    /**
     * Encrypts each item's plain password and old-password JSON in place, only where the encrypted
     * field is still null, then clears the plain field. If actualCryptoPass fails for any item,
     * the method returns before addAccountItems, so nothing in the list is stored, including items
     * already encrypted. An item whose encryption throws keeps its fields as they were and is
     * still stored.
     */
    private void cryptingAddUrlItemsToDB(LinkedList<AccountItem> accountItemsList, CryptoPass cryptoPass)
    {
        // Encrypt passwords
        for (final AccountItem accountItem : accountItemsList)
        {
            if (m_Cryptor.actualCryptoPass(cryptoPass) == false)
                return;

            try
            {
                if (accountItem.signPass == null &&
                        accountItem.plainPass != null)
                {
                    accountItem.signPass = m_Cryptor.encryptWithCryptoPass(accountItem.plainPass, cryptoPass);
                    accountItem.plainPass = null;
                }

                if (accountItem.signOldPasswordsJson == null &&
                        accountItem.plainOldPasswordsJson != null)
                {
                    accountItem.signOldPasswordsJson = m_Cryptor.encryptWithCryptoPass(accountItem.plainOldPasswordsJson, cryptoPass);
                    accountItem.plainOldPasswordsJson = null;
                }
            }
            catch (CryptorException | UnsupportedEncodingException ex)
            {
                ex.printStackTrace();
            }
        }

        // Store to DB
        m_DatabaseDAO.addAccountItems(accountItemsList);
    }

    /**
     * The id lookup goes first; the url lookup runs only when the id gave no item. Example: an
     * unknown id plus a url returns the url matches, and null id and url post an empty list. A
     * response is posted in every case.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(LoadAccountsFromDatabase loadAccountsFromDatabase)
    {
        LoadAccountsFromDatabase.Response response = new LoadAccountsFromDatabase.Response(null);
        if (loadAccountsFromDatabase.id != null)
        {
            AccountItem item = m_DatabaseDAO.findAccountItemsForId(loadAccountsFromDatabase.id);
            if (item != null)
                response.accountItemsList.add(item);
        }

        if (response.accountItemsList.size() == 0 &&
                loadAccountsFromDatabase.url != null)
        {
            response.accountItemsList.addAll(m_DatabaseDAO.findAccountItems(loadAccountsFromDatabase.url));
        }

        m_eventBus.post(response);
    }

    /**
     * Lets a caller retry input that was parked because credentials were missing.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(DecryptAndSavedPendingStoredAccounts decryptAndSavedPendingAccountsEvent)
    {
        checkPendingStoredAccounts();
    }

    /**
     * A JSONException while building the array propagates before the database is touched. clearAll
     * runs before insertAll so the table ends up holding only this batch; exceptions from either
     * are logged under tag ROOM and not rethrown.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(UpdateAccounts updateAccounts) throws JSONException {
        Account[] accounts = new Account[updateAccounts.accounts.length()];
        for (int i = 0; updateAccounts.accounts.length() > i; i++) {
            JSONObject account = updateAccounts.accounts.getJSONObject(i);
            accounts[i] = new Account(account);
        }

        try {
            m_db.accountDao().clearAll();
            m_db.accountDao().insertAll(accounts);
        } catch(Exception e) {
            Log.d("ROOM", e.getMessage());
        }


    }

    /**
     * Claims the next run under the lock: it returns when a run is active or nothing is pending,
     * and sets the busy flag before releasing the lock so no other thread can also claim it. The
     * decryption then runs on the calling thread.
     */
    private void checkPendingStoredAccounts()
    {
        String inputData = null;
        synchronized (m_DecryptingStoredAccountsSyncObject)
        {
            if (m_DecryptingStoredAccounts)
                return;
            if (m_PendingStoredAccounts == null)
                return;
            inputData = m_PendingStoredAccounts;
            m_PendingStoredAccounts = null;
            m_DecryptingStoredAccounts = true;
        }
        decryptAndSavedStoredAccoutns(inputData);
    }

    /**
     * Order matters: quotes are unescaped before backslashes. Example: {\"a\":\"x\\\\y\"} becomes
     * {"a":"x\\y"}; reversing the order would turn an escaped backslash followed by a quote into a
     * bare quote.
     */
    private static String removeEscapedString(String data)
    {
        data = data.replace("\\\"", "\"");
        data = data.replace("\\\\", "\\");
        return data;
    }

    /**
     * Callers set the busy flag before calling; the credentials-missing, success and exception
     * paths all clear it.
     */
    private void decryptAndSavedStoredAccoutns(String inputData)
    {
        if (inputData == null)
            return;

        CryptoPass cryptoPass = m_Cryptor.decryptPass();
        Credentials credentials = m_Cryptor.loadCredentials(m_Context, cryptoPass);
        // Without credentials nothing can be decrypted. The input is parked, unless a newer one
        // was parked meanwhile, and the busy flag cleared, so a later
        // DecryptAndSavedPendingStoredAccounts event can retry it.
        if (credentials == null)
        {
            synchronized (m_DecryptingStoredAccountsSyncObject)
            {
                if (m_PendingStoredAccounts == null)
                    m_PendingStoredAccounts = inputData;
                m_DecryptingStoredAccounts = false;
            }
            return;
        }

        Log.d("JNIcrypto", "Start");

        try
        {
            // Drops the first and last character, the quotes of a JSON string literal. Example:
            // "[{\"id\":1}]" with its quotes becomes [{\"id\":1}], and after unescaping
            // [{"id":1}]. Input shorter than two characters makes substring throw, which is caught
            // below.
            String accountsJsonStr = inputData.substring(1, inputData.length() - 1);
            accountsJsonStr = removeEscapedString(accountsJsonStr);

            JSONArray inputJson = new JSONArray(accountsJsonStr);
            JSONArray oldAccountsJson = new JSONArray();
            JSONArray newAccountsJson = new JSONArray();

            // Objects carrying a cryptedData key go to oldAccountsJson for LibsodiumDecryptor, and
            // all others go to newAccountsJson for SJCLDecryptor. A non-object element throws and
            // discards the whole input.
            for (int i = 0; i < inputJson.length(); i++)
            {
                JSONObject account = inputJson.getJSONObject(i);

                if (account.has("cryptedData"))
                    oldAccountsJson.put(account);
                else
                    newAccountsJson.put(account);
            }

            //TODO lepsie osetrit username a heslo
            LibsodiumDecryptor.setCredentials(credentials.username, credentials.password);

            // Shared accounts are stored as returned; a null result skips storing without failing
            // the run.
            LinkedList<SharedAccountItem> inputAccounts = LibsodiumDecryptor.decryptAccountsToModel(oldAccountsJson);
            if (inputAccounts != null)
                m_DatabaseDAO.addSharedAccountItems(inputAccounts);

            // These items pass through cryptingAddUrlItemsToDB, so their plain passwords are
            // encrypted with cryptoPass before they reach the DAO.
            LinkedList<AccountItem> oldInputAccounts = SJCLDecryptor.decryptStoredAccounts(newAccountsJson.toString(), credentials, null);
            if (oldInputAccounts != null)
                cryptingAddUrlItemsToDB(oldInputAccounts, cryptoPass);

            // The flag is cleared before checkPendingStoredAccounts so that call can claim the
            // next run; queued inputs are then processed one after another on this same thread.
            synchronized (m_DecryptingStoredAccountsSyncObject)
            {
                m_DecryptingStoredAccounts = false;
            }

            m_eventBus.post(new DecryptAndSavedPendingStoredAccounts.Response());
            checkPendingStoredAccounts();
        }
        catch (JSONException | RuntimeException ex)
        {
            // A parse or decryption failure ends the run. This input is discarded and no response
            // is posted.
            ex.printStackTrace();
            synchronized (m_DecryptingStoredAccountsSyncObject)
            {
                m_DecryptingStoredAccounts = false;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(final DecryptAndSavedStoredAccounts decryptAndSavedAccounts)
    {
        // If a run is already active, this input replaces any pending one and is picked up when
        // that run finishes. Otherwise this thread claims the run, and older pending input is
        // dropped.
        synchronized (m_DecryptingStoredAccountsSyncObject)
        {
            if (m_DecryptingStoredAccounts)
            {
                m_PendingStoredAccounts = decryptAndSavedAccounts.inputData;
                return;
            }
            m_DecryptingStoredAccounts = true;
            m_PendingStoredAccounts = null;
        }

        decryptAndSavedStoredAccoutns(decryptAndSavedAccounts.inputData);
    }

    /**
     * Decrypts into the event's own item. Success is judged only by plainPass; decryptPass is
     * called once for each field.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(DecryptAccountItem decryptAccountItemEvent)
    {
        if (decryptAccountItemEvent.accountItem == null ||
                decryptAccountItemEvent.accountItem.signPass == null)
        {
            m_eventBus.post(new DecryptAccountItem.Response(R.string.PROBLEM_DECRYPT_URL_ITEM_MISSING_SIGN_PASS));
            return;
        }

        try
        {
            // Decrypt pass for UI
            decryptAccountItemEvent.accountItem.plainPass = m_Cryptor.decryptWithCryptoPass(decryptAccountItemEvent.accountItem.signPass, m_Cryptor.decryptPass());
            decryptAccountItemEvent.accountItem.plainOldPasswordsJson = m_Cryptor.decryptWithCryptoPass(decryptAccountItemEvent.accountItem.signOldPasswordsJson, m_Cryptor.decryptPass());

            if (decryptAccountItemEvent.accountItem.plainPass == null)
                m_eventBus.post(new DecryptAccountItem.Response(R.string.PROBLEM_DECRYPT_URL_ITEM));
            else
                m_eventBus.post(new DecryptAccountItem.Response(decryptAccountItemEvent.accountItem));
        }
        catch (CryptorException | UnsupportedEncodingException ex)
        {
            ex.printStackTrace();
            m_eventBus.post(new DecryptAccountItem.Response(R.string.PROBLEM_DECRYPT_URL_ITEM_INTERNAL_ERROR));
        }
    }

    /**
     * Only the "Account" command is handled, and any other command gets no response. With a
     * non-empty id one item is returned, otherwise all items are. fullyDecrypted decides whether
     * passwords are decrypted, and the result is written into the event's dataJson under
     * "decryptedData" and sent back as a string.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(final NativeDataDecrypt nativeDataDecryptEvent)
    {
        if (nativeDataDecryptEvent.dataJson == null)
            return;

        if ("Account".equals(nativeDataDecryptEvent.dataJson.optString("command", "")))
        {
            JSONObject additionalParametersForCommand = nativeDataDecryptEvent.dataJson.optJSONObject("additionalParametersForCommand");
            String accountId = null;
            boolean fullyDecrypted = false;

            if (additionalParametersForCommand != null)
            {
                // With a null fallback a missing id stays null; a missing or empty id falls
                // through to the all-accounts branch below.
                accountId = additionalParametersForCommand.optString("id", null);
                fullyDecrypted = additionalParametersForCommand.optBoolean("fullyDecrypted", false);
            }

            if (accountId != null &&
                    accountId.length() > 0)
            {
                AccountItem accountItem = m_DatabaseDAO.findAccountItemsForId(accountId);
                try
                {
                    // Decrypts only fields not already in plain form, so an item that is already
                    // decrypted is not processed again.
                    if (fullyDecrypted && accountItem != null && accountItem.plainPass == null && accountItem.signPass != null)
                        accountItem.plainPass = m_Cryptor.decryptWithCryptoPass(accountItem.signPass, m_Cryptor.decryptPass());

                    if (fullyDecrypted && accountItem != null && accountItem.plainOldPasswordsJson == null && accountItem.signOldPasswordsJson != null)
                        accountItem.plainOldPasswordsJson = m_Cryptor.decryptWithCryptoPass(accountItem.signOldPasswordsJson, m_Cryptor.decryptPass());

                    // Private items take precedence; shared items are looked up only when no
                    // private item has this id.
                    if (accountItem != null)
                        nativeDataDecryptEvent.dataJson.put("decryptedData", accountItem.createWebAppJsonString());
                    else
                    {
                        // An id that matches no account is answered with null data.
                        SharedAccountItem accountItemShared = m_DatabaseDAO.findSharedAccountItemsForId(accountId);
                        nativeDataDecryptEvent.dataJson.put("decryptedData", accountItemShared != null ? accountItemShared.createWebAppJsonString(fullyDecrypted) : JSONObject.NULL);
                    }

                    m_eventBus.post(new NativeDataDecrypt.Response(nativeDataDecryptEvent.dataJson.toString()));
                }
                catch (JSONException ex)
                {
                    ex.printStackTrace();
                    m_eventBus.post(new NativeDataDecrypt.Response(R.string.PROBLEM_NATIVE_DATA_DECRYPT_CREATE_JSON));
                }
                catch (CryptorException | UnsupportedEncodingException ex)
                {
                    ex.printStackTrace();
                    m_eventBus.post(new NativeDataDecrypt.Response(R.string.PROBLEM_NATIVE_DATA_DECRYPT_CRYPTOR));
                }
                // The single-id path ends here and never falls into the all-accounts branch.
                return;
            }

            try
            {
                // A null list ends the handler with no response posted.
                LinkedList<AccountItem> accountsList = m_DatabaseDAO.getAllAccounts();
                if (accountsList == null)
                    return;

                JSONArray dataJsonArray = new JSONArray();
                CryptoPass cryptoPass = null;

                // The pass is fetched once for the whole loop and only when needed; when
                // fullyDecrypted is false it stays null, and the loop never uses it because both
                // decrypt conditions require fullyDecrypted.
                if (fullyDecrypted)
                    cryptoPass = m_Cryptor.decryptPass();

                for (AccountItem accountItem : accountsList)
                {
                    if (fullyDecrypted && accountItem.plainPass == null && accountItem.signPass != null)
                        accountItem.plainPass = m_Cryptor.decryptWithCryptoPass(accountItem.signPass, cryptoPass);
                    if (fullyDecrypted && accountItem.plainOldPasswordsJson == null && accountItem.signOldPasswordsJson != null)
                        accountItem.plainOldPasswordsJson = m_Cryptor.decryptWithCryptoPass(accountItem.signOldPasswordsJson, cryptoPass);

                    JSONObject accountDecriptedData = accountItem.createWebAppJsonString();
                    dataJsonArray.put(accountDecriptedData);
                }

                // Shared accounts follow the private ones in the same array.
                LinkedList<SharedAccountItem> inputShareAccounts = m_DatabaseDAO.getAllSharedAccounts();
                for (SharedAccountItem inputAccountItem : inputShareAccounts)
                    dataJsonArray.put(inputAccountItem.createWebAppJsonString(fullyDecrypted));

                nativeDataDecryptEvent.dataJson.put("decryptedData", dataJsonArray);

                m_eventBus.post(new NativeDataDecrypt.Response(nativeDataDecryptEvent.dataJson.toString()));
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
                m_eventBus.post(new NativeDataDecrypt.Response(R.string.PROBLEM_NATIVE_DATA_DECRYPT_CREATE_JSON));
            }
            catch (CryptorException | UnsupportedEncodingException ex)
            {
                ex.printStackTrace();
                m_eventBus.post(new NativeDataDecrypt.Response(R.string.PROBLEM_NATIVE_DATA_DECRYPT_CRYPTOR));
            }
        }
    }

    /**
     * The request id is echoed in every response so the caller can match it. A null result is
     * turned into an Exception, and thrown exceptions are forwarded instead of logged.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(DecryptSjcl sjclEncryptMessageEvent)
    {
        try
        {
            String output = SJCLDecryptor.decrypt(sjclEncryptMessageEvent.key, sjclEncryptMessageEvent.message);
            if (output != null)
                m_eventBus.post(new DecryptSjcl.Response(sjclEncryptMessageEvent.id, output));
            else
                m_eventBus.post(new DecryptSjcl.Response(sjclEncryptMessageEvent.id, new Exception("[SJCL] Error: Invalid data or key")));
        }
        catch (Exception ex)
        {
            m_eventBus.post(new DecryptSjcl.Response(sjclEncryptMessageEvent.id, ex));
        }
    }

    /**
     * Reads every Room Account row on this background thread and posts them.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(RefreshAccounts refreshAccounts) {
        List<Account> accounts = m_db.accountDao().getAll();

        m_eventBus.post(new RefreshAccounts.Response(accounts));
    }

    /**
     * Returns the saved username only when the PIN hash, salt, nonce and encrypted password are
     * all present; the username itself may still be null.
     */
    public String credentialUsernameSaved()
    {
        SharedPreferences prefs = m_Context.getSharedPreferences(
                Cryptor.PREFS_NAME, Context.MODE_PRIVATE);

        String stringFromShared = prefs.getString(Cryptor.PREFERENCIES_PIN_KEY, null);
        String stringFromSharedSalt = prefs.getString(Cryptor.PREFERENCIES_PIN_SALT_KEY, null);
        String stringFromSharedNonce = prefs.getString(Cryptor.PREFERENCIES_PIN_NONCE_KEY, null);
        String username = prefs.getString(Cryptor.PREFERENCIES_LOGIN_USERNAME, null);
        String stringFromSharedEPW = prefs.getString(Cryptor.PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED, null);

        if (
                stringFromShared != null &&
                        stringFromSharedSalt != null &&
                        stringFromSharedEPW != null &&
                        stringFromSharedNonce != null)
        {
            return username;
        }

        return null;
    }

    /**
     * Only the presence of the PIN key is checked, not the other credential fields.
     */
    public static boolean isLoggedIn(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(
                Cryptor.PREFS_NAME, Context.MODE_PRIVATE);

        String stringFromShared = prefs.getString(Cryptor.PREFERENCIES_PIN_KEY, null);

        if (stringFromShared != null)
            return true;

        return false;
    }

    /**
     * Drops queued import input so it is not retried later; a run already in progress is not
     * stopped. apply writes the preference removals asynchronously.
     */
    public void removePinAndCredentials()
    {
        synchronized (m_DecryptingStoredAccountsSyncObject)
        {
            m_PendingStoredAccounts = null;
        }

        m_Cryptor.removePassword(m_Context);
        SharedPreferences sharedPreferences = m_Context.getSharedPreferences(Cryptor.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(Cryptor.PREFERENCIES_LOGIN_USERNAME);
        editor.remove(Cryptor.PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED);
        editor.remove(Cryptor.PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED_FINGERPRINT);
        editor.remove(Cryptor.PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED_FINGERPRINT_IV);
        editor.remove(Cryptor.PREFERENCIES_LOGIN_FINGERPRINT_ENABLED);
        editor.apply();
    }

    public boolean isFingerprintEnabled()
    {
        return m_Cryptor.isFingerprintEnabled(m_Context);
    }

    /**
     * The Room clear runs on a new thread because of Room's main-thread rule, so this method
     * returns before that clear is done.
     */
    public void eraseDatabase() {
        m_DatabaseDAO.removeDatabase();
        new Thread(m_db.accountDao()::clearAll).start();
    }


    /**
     * Runs synchronously on the caller's thread, deriving the SJCL key from the saved credentials.
     * Any exception, including missing credentials, yields null.
     */
    public String decrypt(String data)
    {
        try
        {
            Credentials credentials = m_Cryptor.loadCredentials(m_Context);
            return SJCLDecryptor.decrypt(SJCLDecryptor.createSjclPassword(credentials.username, credentials.password), data);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    public FingerprintHandler getFingerprintHandler()
    {
        return m_FingerprintHandler;
    }
}
