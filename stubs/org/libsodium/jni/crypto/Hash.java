package org.libsodium.jni.crypto;

import org.libsodium.jni.encoders.Encoder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * STAND-IN for libsodium-jni's Hash: SHA-512 of the UTF-8 text, by the JDK, in the given encoding.
 */
public class Hash {
    public String sha512(String message, Encoder encoder) {
        try {
            return encoder.encode(MessageDigest.getInstance("SHA-512").digest(message.getBytes(Encoder.CHARSET)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
