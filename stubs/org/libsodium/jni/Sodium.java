package org.libsodium.jni;

import com.sun.jna.Native;

/**
 * STAND-IN for libsodium-jni's Sodium: the members LibsodiumDecryptor calls, with the served
 * jar's signatures, handing on to the machine's libsodium (Debian's libsodium23) through JNA.
 */
public class Sodium {

    /** libsodium's own functions; size_t and unsigned long long are long here. */
    private static final class Libsodium {
        static {
            try {
                Native.register(Libsodium.class, "sodium");
            } catch (UnsatisfiedLinkError notFound) {
                // On some machines JNA looks in the wrong folder for the short name
                Native.register(Libsodium.class, "libsodium.so.23");
            }
            if (sodium_init() < 0)
                throw new IllegalStateException("libsodium could not be initialised");
        }

        static native int sodium_init();
        static native long crypto_box_publickeybytes();
        static native long crypto_box_secretkeybytes();
        static native int crypto_box_seed_keypair(byte[] pk, byte[] sk, byte[] seed);
        static native int crypto_box_seal(byte[] c, byte[] m, long mlen, byte[] pk);
        static native int crypto_box_seal_open(byte[] m, byte[] c, long clen, byte[] pk, byte[] sk);
        static native int crypto_generichash(byte[] out, long outlen, byte[] in, long inlen, byte[] key, long keylen);
    }

    public static int crypto_box_publickeybytes() {
        return (int) Libsodium.crypto_box_publickeybytes();
    }

    public static int crypto_box_secretkeybytes() {
        return (int) Libsodium.crypto_box_secretkeybytes();
    }

    public static int crypto_box_seed_keypair(byte[] pk, byte[] sk, byte[] seed) {
        return Libsodium.crypto_box_seed_keypair(pk, sk, seed);
    }

    public static int crypto_box_seal(byte[] c, byte[] m, int mlen, byte[] pk) {
        return Libsodium.crypto_box_seal(c, m, mlen, pk);
    }

    public static int crypto_box_seal_open(byte[] m, byte[] c, int clen, byte[] pk, byte[] sk) {
        return Libsodium.crypto_box_seal_open(m, c, clen, pk, sk);
    }

    public static int crypto_generichash(byte[] out, int outlen, byte[] in, int inlen, byte[] key, int keylen) {
        return Libsodium.crypto_generichash(out, outlen, in, inlen, key, keylen);
    }
}
