package org.libsodium.jni.encoders;

/**
 * STAND-IN for libsodium-jni's Raw: the bytes of the text in Encoder.CHARSET.
 */
public class Raw implements Encoder {
    @Override
    public byte[] decode(String data) {
        return data.getBytes(CHARSET);
    }

    @Override
    public String encode(byte[] data) {
        return new String(data, CHARSET);
    }
}
