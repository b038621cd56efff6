package org.libsodium.jni;

/**
 * STAND-IN for libsodium-jni's NaCl, whose native library is built for Android only: Sodium
 * hands on to the machine's libsodium through JNA.
 */
public class NaCl {
    public static Sodium sodium() {
        return new Sodium();
    }
}
