package org.libsodium.jni.encoders;

/**
 * STAND-IN for libsodium-jni's Hex: lower-case hexadecimal.
 */
public class Hex implements Encoder {
    @Override
    public byte[] decode(String data) {
        byte[] bytes = new byte[data.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    @Override
    public String encode(byte[] data) {
        StringBuilder hex = new StringBuilder(2 * data.length);
        for (byte b : data)
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}
