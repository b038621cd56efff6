/*
 * Protects a user password and stored login credentials with keys held in AndroidKeyStore.
 * createNewPassword generates the RSA pair "privateKey", keeps the RSA encryption of SHA-256(nonce
 * + password) in memory as m_SignPass, and stores an encrypted salted password hash and the
 * encrypted nonce in SharedPreferences. checkAndLoadPassword checks a password against that hash
 * and rebuilds m_SignPass. decryptPass turns m_SignPass back into the hash string used as
 * JNIBridge key material for the login password. A fingerprint-bound AES key can wrap m_SignPass
 * so it can be restored without the password, and m_SignPass must be loaded before credentials are
 * saved, loaded or wrapped.
 */
package com.elrilio.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.elrilio.android.model.Credentials;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

public class Cryptor
{
    /**
     * Keys in the "cryptor_prefs" file: the three PIN keys hold the password check data written by
     * storePassword and removed by removePassword, and the login keys hold the plain username, the
     * JNIBridge-encrypted password, and the fingerprint-wrapped sign pass with its IV and enabled
     * flag.
     */
    public static final String PREFS_NAME = "cryptor_prefs";
    public static final String PREFERENCIES_PIN_KEY = "preferencies.pin.key";
    public static final String PREFERENCIES_PIN_SALT_KEY = "preferencies.pin.salt.key";
    public static final String PREFERENCIES_PIN_NONCE_KEY = "preferencies.pin.nonce.key";
    public static final String PREFERENCIES_LOGIN_USERNAME = "preferencies.login.username";
    public static final String PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED = "preferencies.login.password.encrypted";
    public static final String PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED_FINGERPRINT = "preferencies.login.password.encrypted.fingerprint";
    public static final String PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED_FINGERPRINT_IV = "preferencies.login.password.encrypted.fingerprint.iv";
    public static final String PREFERENCIES_LOGIN_FINGERPRINT_ENABLED = "preferencies.login.fingerprint.enabled";

    /**
     * Source for every random salt, nonce and data buffer made in this class.
     */
    private final SecureRandom m_SecureRandom;
    private final AES256JNCryptor m_Cryptor;

    private final Object m_SignPassSyncObject = new Object();
    /**
     * RSA ciphertext of the hex SHA-256 of nonce + password, or null while no password is loaded;
     * guarded by m_SignPassSyncObject, and readers get a copy through syncCopySignPass. PKCS#1
     * padding is random, so each load yields different bytes for the same password.
     */
    private byte[] m_SignPass = null;

    public Cryptor(Context context)
    {
        PRNGFixes.apply();

        m_SecureRandom = new SecureRandom();

        m_Cryptor = new AES256JNCryptor(10000);
    }

    /**
     * Returns the hash string recovered from a copy of m_SignPass, or null when no password is
     * loaded or RSA decryption fails, and logs how long the decryption took.
     */
    private String decryptPassword()
    {
        byte[] signPass = syncCopySignPass();

        if(signPass == null)
            return null;

        //Log
        long startDecrypting = System.currentTimeMillis();

        String password = decryptWithKeystore(signPass);

        //Log
        Log.d("crypto", "Decrypting: " + (System.currentTimeMillis() - startDecrypting) + " ms");

        return password;
    }

    /**
     * Copies m_SignPass under the lock so callers can decrypt or compare outside the lock without
     * touching the shared array; returns null when no password is loaded.
     */
    private byte[] syncCopySignPass()
    {
        synchronized (m_SignPassSyncObject)
        {
            if(m_SignPass == null)
                return null;

            byte[] signPass = new byte[m_SignPass.length];

            System.arraycopy(m_SignPass, 0, signPass, 0, signPass.length);

            return signPass;
        }
    }

    /**
     * Generates an RSA key pair in AndroidKeyStore under "privateKey" with a self-signed
     * certificate valid from now for one calendar year; encryptWithKeystore takes the public key
     * from that certificate and decryptWithKeystore uses the private key. Returns false only on
     * the three generator setup exceptions caught below.
     */
    private boolean initializePrivateKey(Context context)
    {
        //Log
        long time = System.currentTimeMillis();

        try
        {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 1);

            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias("privateKey")
                    .setSubject(new X500Principal("CN=Sample Name, O=Android Authority"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();

            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            generator.initialize(spec);
            generator.genKeyPair();

            //Log
            Log.d("crypto", "Time to save privateKey: " + (System.currentTimeMillis() - time) + " ms");
        }
        catch (NoSuchAlgorithmException|NoSuchProviderException|InvalidAlgorithmParameterException ex)
        {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * The key pair is generated first because encryptPassword encrypts with it; returns false if
     * generation, encryption or storage fails.
     */
    public boolean createNewPassword(String password, Context context)
    {
        if(!initializePrivateKey(context))
            return false;

        try {
            return encryptPassword(password, context);
        }
        catch (UnsupportedEncodingException ex){
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Draws a 64-character nonce, loads m_SignPass from it, then persists the check data; if
     * persisting fails, m_SignPass is cleared again so memory never holds a password that
     * checkAndLoadPassword could not verify later.
     */
    private boolean encryptPassword(String password, Context context) throws UnsupportedEncodingException
    {
        String nonce = new String(getSecureRandomSalt(64));

        if (loadPasswordToSignPass(password, nonce))
        {
            if(!storePassword(password, nonce, context))
            {
                synchronized (m_SignPassSyncObject)
                {
                    m_SignPass = null;
                }
                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Stores a fresh 16-character salt in plain text, the RSA encryption of the hex SHA-256 of
     * salt + password, and the RSA encryption of the nonce; checkAndLoadPassword needs all three.
     * Returns false without writing anything if hashing or either encryption fails.
     */
    private boolean storePassword(String password, String nonce, Context context)
    {
        try
        {
            String salt = new String(getSecureRandomSalt(16));

            String tmp = computeSha256((salt + password).getBytes("UTF-8"));

            // An empty hash means computeSha256 could not get SHA-256, so nothing is stored.
            if (tmp == null || tmp.length() <= 0)
                return false;

            byte[] pin = encryptWithKeystore(tmp);

            if (pin == null)
                return false;

            byte[] nonseEnc = encryptWithKeystore(nonce);

            if (nonseEnc == null)
                return false;


            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(PREFERENCIES_PIN_KEY, Base64.encodeToString(pin, Base64.NO_WRAP));
            editor.putString(PREFERENCIES_PIN_SALT_KEY, salt);
            editor.putString(PREFERENCIES_PIN_NONCE_KEY, Base64.encodeToString(nonseEnc, Base64.NO_WRAP));
            // All three keys go into one editor commit, so the stored set changes together.
            editor.commit();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Recomputes the hex SHA-256 of the stored salt + password and compares it with the decrypted
     * stored hash; on a match it decrypts the nonce and reloads m_SignPass from nonce + password.
     * Returns false if any preference or the password is null, a decryption fails, or the hashes
     * differ.
     */
    public boolean checkAndLoadPassword(String password, Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        String encryptedPassword = sharedPreferences.getString(PREFERENCIES_PIN_KEY, null);
        String salt = sharedPreferences.getString(PREFERENCIES_PIN_SALT_KEY, null);
        String eNonce = sharedPreferences.getString(PREFERENCIES_PIN_NONCE_KEY, null);


        if (encryptedPassword != null && password != null && salt != null && eNonce != null)
        {
            try
            {
                String tmp = computeSha256((salt + password).getBytes("UTF-8"));

                if (tmp == null || tmp.length() <= 0)
                    return false;

                byte[] dbBuffer = Base64.decode(encryptedPassword, Base64.NO_WRAP);

                String pin = decryptWithKeystore(dbBuffer);

                if (pin == null)
                    return false;

                byte[] nonceBuff = Base64.decode(eNonce, Base64.NO_WRAP);

                String nonse = decryptWithKeystore(nonceBuff);

                if (nonse == null)
                    return false;


                // A plain string comparison works because storePassword and this method format the
                // hash with the same computeSha256 call.
                if (pin.equals(tmp))
                {
                    // The new m_SignPass replaces any earlier one with different bytes, so
                    // actualCryptoPass rejects CryptoPass objects made before this reload.
                    return loadPasswordToSignPass(password, nonse);
                }
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Encrypts the hex SHA-256 of nonce + password with the public RSA key and copies the result
     * into a new array under the lock; when encryption fails, m_SignPass stays unchanged and the
     * method returns false.
     */
    private boolean loadPasswordToSignPass(String password, String nonse) throws UnsupportedEncodingException
    {
        byte[] cipher = encryptWithKeystore(computeSha256((nonse + password).getBytes("UTF-8")));

        if(cipher != null)
        {
            synchronized (m_SignPassSyncObject)
            {
                m_SignPass = new byte[cipher.length];
                System.arraycopy(cipher, 0, m_SignPass, 0, m_SignPass.length);
            }

            return true;
        }

        return false;
    }

    /**
     * Returns size bytes filled from m_SecureRandom.
     */
    private byte[] getSecureRandomData(int size)
    {
        byte[] data = new byte[size];
        m_SecureRandom.nextBytes(data);

        return data;
    }

    /**
     * Reads the digest as a positive BigInteger and prints it in lowercase hex, so leading zero
     * digits are dropped: a digest starting with byte 0x0f gives a string starting "f" and shorter
     * than 64 characters. Returns "" if SHA-256 is not available.
     */
    public static String computeSha256(byte[] data)
    {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(data);
            byte[] digest = md.digest();
            BigInteger bigInt = new BigInteger(1, digest);
            return bigInt.toString(16);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns the SHA-512 digest as 128 lowercase hex digits, or "" if SHA-512 is not available.
     */
    public static String computeSha512(byte[] data)
    {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.update(data);
            byte byteData[] = md.digest();
            StringBuffer sb = new StringBuffer();

            // Adding 0x100 forces three hex digits so substring(1, 3) keeps a leading zero; byte
            // 0x0a gives 0x10a, then "10a", then "0a".
            for (int i = 0; i < byteData.length; i++)
                sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1, 3));


            return sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * 62 characters: digits, then upper-case letters, then lower-case letters.
     */
    private static final char[] CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

    /**
     * nextDouble() lies in [0, 1), so each index falls in 0..61; for example 0.5 * 62 = 31 selects
     * 'V'.
     */
    private char[] getSecureRandomSalt(int len)
    {
        char[] salt = new char[len];

        for (int i = 0; i < len; i++)
        {
            int randomInt = (int)(m_SecureRandom.nextDouble() * CHARS.length);
            salt[i] = CHARS[randomInt];
        }

        return salt;
    }

    /**
     * Encrypts the UTF-8 bytes of plainText with the public key of "privateKey" using
     * RSA/ECB/PKCS1Padding from the AndroidOpenSSL provider; any failure, including a missing key
     * entry, is logged and yields null.
     */
    private byte[] encryptWithKeystore(String plainText)
    {
        try
        {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            //Log
            long time = System.currentTimeMillis();

            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("privateKey", null);
            RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();

            //Log
            Log.d("crypto", "Load from keystore crypting: " + (System.currentTimeMillis() - time) + " ms");

            // Encrypt the text
            Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            input.init(Cipher.ENCRYPT_MODE, publicKey);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(
                    outputStream, input);
            cipherOutputStream.write(plainText.getBytes("UTF-8"));
            // Closing the stream finishes the cipher, so the output bytes are only complete after
            // close and it must come before toByteArray.
            cipherOutputStream.close();

            return outputStream.toByteArray();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Reverses encryptWithKeystore with the private key of "privateKey", reading the stream one
     * byte at a time and decoding the result as UTF-8; any failure, such as a missing entry or
     * damaged cipherText, is logged and yields null.
     */
    private String decryptWithKeystore(byte[] cipherText)
    {
        try
        {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            //Log
            long time = System.currentTimeMillis();

            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("privateKey", null);
            PrivateKey privateKey = privateKeyEntry.getPrivateKey();

            //Log
            Log.d("crypto", "Load from keystore decrypting: " + (System.currentTimeMillis() - time) + " ms");

            Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            output.init(Cipher.DECRYPT_MODE, privateKey);

            CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(cipherText), output);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1)
                values.add((byte)nextByte);

            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++)
                bytes[i] = values.get(i);

            return new String(bytes, 0, bytes.length, "UTF-8");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Forgets the loaded password and removes the three PIN keys with an asynchronous apply; login
     * credentials and fingerprint entries stay in the preferences. Always returns true.
     */
    public boolean removePassword(Context context)
    {
        synchronized (m_SignPassSyncObject)
        {
            m_SignPass = null;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(PREFERENCIES_PIN_KEY);
        editor.remove(PREFERENCIES_PIN_SALT_KEY);
        editor.remove(PREFERENCIES_PIN_NONCE_KEY).apply();

        return true;
    }

    /**
     * Pairs the decrypted hash characters (pin) with the m_SignPass bytes they came from
     * (signPin), so actualCryptoPass can later tell whether the same password load is still
     * current.
     */
    public static class CryptoPass
    {
        char[] pin;
        byte[] signPin;
    }

    /**
     * Returns the decrypted hash together with the copy of m_SignPass it came from, or null when
     * no password is loaded or decryption fails.
     */
    public CryptoPass decryptPass()
    {
        if(m_Cryptor == null)
            return null;

        byte[] signPass = syncCopySignPass();

        if(signPass == null)
            return null;

        String pin = decryptWithKeystore(signPass);

        if(pin == null)
            return null;

        CryptoPass cryptoPass = new CryptoPass();
        cryptoPass.pin = pin.toCharArray();
        cryptoPass.signPin = signPass;

        return cryptoPass;
    }

    /**
     * True only when signPin equals the current m_SignPass byte for byte; false when either is
     * null, or once a reload has replaced m_SignPass.
     */
    public boolean actualCryptoPass(CryptoPass cryptoPass)
    {
        if(cryptoPass.signPin == null)
            return false;

        byte[] signPass = syncCopySignPass();

        if(signPass == null)
            return false;

        return Arrays.equals(signPass, cryptoPass.signPin);
    }

    /**
     * Passes the UTF-8 credentials and the pin characters, as UTF-8 key bytes, to
     * JNIBridge.encryptCbc and returns the result in Base64 without line breaks; null when any
     * argument or the native result is null.
     */
    public String encryptWithCryptoPass(String credentials, CryptoPass cryptoPass) throws CryptorException, UnsupportedEncodingException
    {
        if(m_Cryptor == null || cryptoPass == null || credentials == null)
            return null;

        String password = null;
        byte[] byt = JNIBridge.encryptCbc(credentials.getBytes("UTF-8"), new String(cryptoPass.pin).getBytes("UTF-8"));

        if (byt != null)
            password = Base64.encodeToString(byt, Base64.NO_WRAP);
        else
            return null;

        return password;
    }

    /**
     * Inverse of encryptWithCryptoPass: Base64-decodes credentials and hands them with the same
     * pin bytes to JNIBridge.decryptCbc.
     */
    public String decryptWithCryptoPass(String credentials, CryptoPass cryptoPass) throws CryptorException, UnsupportedEncodingException
    {
        if(m_Cryptor == null || cryptoPass == null || credentials == null)
            return null;

        return JNIBridge.decryptCbc(Base64.decode(credentials, Base64.NO_WRAP), new String(cryptoPass.pin).getBytes("UTF-8"));
    }

    /**
     * Needs a loaded password: stores the username in plain text and the password encrypted with a
     * fresh CryptoPass. Returns false when any field is null, no password is loaded, or encryption
     * fails.
     */
    public boolean saveCredentials(Credentials credentials, Context context)
    {
        if(credentials == null || credentials.username == null || credentials.password == null)
            return false;

        CryptoPass cryptoPass = decryptPass();

        if(cryptoPass == null)
            return false;

        try
        {
            String password = encryptWithCryptoPass(credentials.password, cryptoPass);

            if(password == null)
                return false;

            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(PREFERENCIES_LOGIN_USERNAME, credentials.username);
            editor.putString(PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED, password);
            editor.commit();
        }
        catch (CryptorException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns null if cryptoPass is null, either stored value is missing, or decryption yields
     * null; exceptions from decryption are logged and also give null.
     */
    public Credentials loadCredentials(Context context, CryptoPass cryptoPass)
    {
        if(cryptoPass == null)
            return null;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        String username = sharedPreferences.getString(PREFERENCIES_LOGIN_USERNAME, null);
        String password = sharedPreferences.getString(PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED, null);

        if(password == null)
            return null;

        try
        {
            password = decryptWithCryptoPass(password, cryptoPass);

            if(username == null || password == null)
                return null;

            return new Credentials(username, password);
        }
        catch (CryptorException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * decryptPass returns null when no password is loaded, and the overload above turns that into
     * a null result.
     */
    public Credentials loadCredentials(Context context)
    {
        return loadCredentials(context, decryptPass());
    }


    /**
     * cipher must come from initDecryptCipherForFingerprint and be authorized by a fingerprint;
     * doFinal unwraps the stored m_SignPass bytes so the credentials can be decrypted without the
     * password.
     */
    public Credentials loadCredentialsByFingerprint(Context context, Cipher cipher)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String eCryptoPass = sharedPreferences.getString(PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED_FINGERPRINT, null);

        try
        {
            // If doFinal throws, m_SignPass keeps its previous value and the load below runs with
            // it; a null m_SignPass gives a null result.
            m_SignPass = cipher.doFinal(Base64.decode(eCryptoPass, Base64.NO_WRAP));
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }

        return loadCredentials(context, decryptPass());
    }

    /**
     * Creates the AES key "privateKeyFingerprint" for CBC with PKCS7 padding, usable only after
     * user authentication; both cipher factories below build the same AES/CBC/PKCS7
     * transformation.
     */
    public void generateKeyForFingerprint() throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException
    {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        keyGenerator.init(
                new KeyGenParameterSpec.Builder("privateKeyFingerprint",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setUserAuthenticationRequired(true)
                        .build());
        keyGenerator.generateKey();
    }

    /**
     * Wraps the current m_SignPass with an authorized encrypt cipher and stores the ciphertext,
     * the cipher's IV and the enabled flag; initDecryptCipherForFingerprint needs that IV later.
     * Returns false if doFinal throws.
     */
    public boolean storeCredentialsByFingerprintCipher(Context context, Cipher cipher)
    {
        try
        {
            byte[] eCryptoPass = cipher.doFinal(m_SignPass);

            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED_FINGERPRINT, Base64.encodeToString(eCryptoPass, Base64.NO_WRAP));
            editor.putString(PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED_FINGERPRINT_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));
            editor.putBoolean(PREFERENCIES_LOGIN_FINGERPRINT_ENABLED, true);
            editor.commit();

            return true;
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * No IV is passed to init, so the cipher picks one, which storeCredentialsByFingerprintCipher
     * reads back with getIV.
     */
    public Cipher initEncryptCipherForFingerprint() throws InvalidKeyException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException, NoSuchPaddingException
    {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                + KeyProperties.BLOCK_MODE_CBC + "/"
                + KeyProperties.ENCRYPTION_PADDING_PKCS7);

        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey("privateKeyFingerprint", null);
        cipher.init(Cipher.ENCRYPT_MODE, key);

        return cipher;
    }

    /**
     * Initializes decryption with the IV saved by storeCredentialsByFingerprintCipher, so it can
     * only succeed after a wrapped sign pass has been stored.
     */
    public Cipher initDecryptCipherForFingerprint(Context context) throws KeyStoreException, NoSuchPaddingException, NoSuchAlgorithmException, IOException, CertificateException, UnrecoverableKeyException, InvalidAlgorithmParameterException, InvalidKeyException
    {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                + KeyProperties.BLOCK_MODE_CBC + "/"
                + KeyProperties.ENCRYPTION_PADDING_PKCS7);

        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey("privateKeyFingerprint", null);

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String iv = sharedPreferences.getString(PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED_FINGERPRINT_IV, null);

        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Base64.decode(iv, Base64.NO_WRAP)));

        return cipher;
    }

    /**
     * Reads the flag set by storeCredentialsByFingerprintCipher; false when it was never set.
     */
    public boolean isFingerprintEnabled(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if(sharedPreferences.contains(PREFERENCIES_LOGIN_FINGERPRINT_ENABLED))
            return sharedPreferences.getBoolean(PREFERENCIES_LOGIN_FINGERPRINT_ENABLED, false);

        return false;
    }
}
