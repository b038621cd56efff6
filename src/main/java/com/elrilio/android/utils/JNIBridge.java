package com.elrilio.android.utils;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

import java.nio.charset.StandardCharsets;

/**
 * The bridge to the native crypto library, which is not part of this code: AES-256 CBC with
 * HMAC (the RNCryptor format, through jncryptor) with the 10000 iterations Cryptor uses; the key
 * bytes are read as the password.
 */
public class JNIBridge {

    private static final int ITERATIONS = 10000;

    public JNIBridge() {
    }

    public static byte[] encryptCbc(byte[] data, byte[] key) throws CryptorException {
        return new AES256JNCryptor(ITERATIONS).encryptData(data, new String(key, StandardCharsets.UTF_8).toCharArray());
    }

    public static String decryptCbc(byte[] data, byte[] key) throws CryptorException {
        byte[] plain = new AES256JNCryptor(ITERATIONS).decryptData(data, new String(key, StandardCharsets.UTF_8).toCharArray());
        return new String(plain, StandardCharsets.UTF_8);
    }
}
