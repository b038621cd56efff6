/*
 * Runs fingerprint authentication around the fingerprint key kept by Cryptor and reports outcomes
 * on the EventBus as InitFingerprint.Response events tagged INIT_KEY, INIT_ENCRYPT or
 * INIT_DECRYPT. initKeyForFingerprint creates the key. initEncryptFingerprintHandler starts
 * authentication with an encrypt cipher and, on success, has Cryptor wrap and store its sign pass,
 * and initDecryptFingerprintHandler does the reverse and posts the loaded credentials. Decryption
 * needs the IV stored by a successful encrypt pass, so the calls must come in that order. Only the
 * callback from the latest start is kept, and cancelAuthentication acts on that one.
 */
package com.elrilio.android.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import com.elrilio.android.model.Credentials;
import com.elrilio.android.model.eventbus.InitFingerprint;

import javax.crypto.Cipher;

import org.greenrobot.eventbus.EventBus;

public class FingerprintHandler
{
    private EventBus m_eventBus;
    private Cryptor m_cryptor;
    private Context m_context;

    /**
     * Callback of the most recently started authentication; each init method replaces it.
     */
    private FingerprintHandlerCallback handler;

    public FingerprintHandler(Cryptor cryptor, Context context, EventBus eventBus)
    {
        m_eventBus = eventBus;
        m_cryptor = cryptor;
        m_context = context;
    }

    /**
     * Posts INIT_KEY on success, or INIT_KEY with ERROR if key generation throws.
     */
    public void initKeyForFingerprint()
    {
        try
        {
            m_cryptor.generateKeyForFingerprint();
            m_eventBus.post(new InitFingerprint.Response(InitFingerprint.EventType.INIT_KEY));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            m_eventBus.post(new InitFingerprint.Response(InitFingerprint.EventType.INIT_KEY, InitFingerprint.Response.ResponseType.ERROR));
        }
    }

    /**
     * The encrypt cipher only works once a fingerprint succeeds, so the wrap is done in the
     * success callback with the cipher returned by the result.
     */
    public void initEncryptFingerprintHandler()
    {
        try
        {
            Cipher cipher = m_cryptor.initEncryptCipherForFingerprint();
            FingerprintManager manager = (FingerprintManager) m_context.getSystemService(Context.FINGERPRINT_SERVICE);
            FingerprintManager.CryptoObject crypto = new FingerprintManager.CryptoObject(cipher);

            handler = new FingerprintHandlerCallback()
            {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
                {
                    Cipher cipher = result.getCryptoObject().getCipher();
                    // The SUCCEEDED event below is posted whatever this call returns.
                    m_cryptor.storeCredentialsByFingerprintCipher(m_context, cipher);

                    m_eventBus.post(new InitFingerprint.Response(InitFingerprint.EventType.INIT_ENCRYPT, InitFingerprint.Response.ResponseType.SUCCEEDED));
                    super.onAuthenticationSucceeded(result);
                }

                @Override
                public void onAuthenticationFailed()
                {
                    m_eventBus.post(new InitFingerprint.Response(InitFingerprint.EventType.INIT_ENCRYPT, InitFingerprint.Response.ResponseType.FAIL));
                    super.onAuthenticationFailed();
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString)
                {
                    // Only a lockout posts an event; other errors post nothing here.
                    if (isLockout(errorCode))
                        m_eventBus.post(new InitFingerprint.Response(InitFingerprint.EventType.INIT_ENCRYPT, InitFingerprint.Response.ResponseType.TOO_MANY_ATTEMPTS));

                    super.onAuthenticationError(errorCode, errString);
                }
            };

            handler.startAuth(manager, crypto);
        }
        catch (Exception ex)
        {
            // Any exception from cipher setup or from starting authentication is posted as
            // INIT_ENCRYPT with ERROR.
            ex.printStackTrace();
            m_eventBus.post(new InitFingerprint.Response(InitFingerprint.EventType.INIT_ENCRYPT, InitFingerprint.Response.ResponseType.ERROR));
        }
    }

    /**
     * Builds the decrypt cipher with the stored IV and starts authentication; on success the
     * authorized cipher lets Cryptor restore the sign pass and load the credentials.
     */
    public void initDecryptFingerprintHandler()
    {
        try
        {
            Cipher cipher = m_cryptor.initDecryptCipherForFingerprint(m_context);
            KeyguardManager keyguardManager = (KeyguardManager) m_context.getSystemService(Context.KEYGUARD_SERVICE);
            FingerprintManager manager = (FingerprintManager) m_context.getSystemService(Context.FINGERPRINT_SERVICE);
            FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);

            handler = new FingerprintHandlerCallback()
            {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
                {
                    Cipher cipher = result.getCryptoObject().getCipher();

                    Credentials credentials = m_cryptor.loadCredentialsByFingerprint(m_context, cipher);

                    // credentials can be null here when unwrapping or decryption failed, and the
                    // event is still posted as SUCCEEDED.
                    m_eventBus.post(new InitFingerprint.Response(InitFingerprint.EventType.INIT_DECRYPT, InitFingerprint.Response.ResponseType.SUCCEEDED, credentials));
                    super.onAuthenticationSucceeded(result);
                }

                @Override
                public void onAuthenticationFailed()
                {
                    m_eventBus.post(new InitFingerprint.Response(InitFingerprint.EventType.INIT_DECRYPT, InitFingerprint.Response.ResponseType.FAIL));
                    super.onAuthenticationFailed();
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString)
                {
                    if (isLockout(errorCode))
                    {
                        // When firstTry is set, the lockout is reported as CANCEL, otherwise as
                        // TOO_MANY_ATTEMPTS.
                        if(firstTry)
                        m_eventBus.post(new InitFingerprint.Response(InitFingerprint.EventType.INIT_DECRYPT, InitFingerprint.Response.ResponseType.CANCEL));
                        else
                        m_eventBus.post(new InitFingerprint.Response(InitFingerprint.EventType.INIT_DECRYPT, InitFingerprint.Response.ResponseType.TOO_MANY_ATTEMPTS));
                    }
                    super.onAuthenticationError(errorCode, errString);
                }
            };

            handler.startAuth(manager, cryptoObject);
        }
        catch (Exception ex)
        {
            // Any exception from building the decrypt cipher or starting authentication is posted
            // as INIT_DECRYPT with ERROR.
            ex.printStackTrace();
            m_eventBus.post(new InitFingerprint.Response(InitFingerprint.EventType.INIT_DECRYPT, InitFingerprint.Response.ResponseType.ERROR));
        }
    }

    /**
     * Does nothing until one of the init methods has set a handler.
     */
    public void cancelAuthentication()
    {
        if(handler != null)
            handler.cancel();
    }
}
