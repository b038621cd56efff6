package org.libsodium.jni.encoders;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for libsodium-jni's Encoder: text and bytes both ways.
 */
public interface Encoder {
    Charset CHARSET = StandardCharsets.UTF_8;
    Hex HEX = new Hex();
    Raw RAW = new Raw();

    byte[] decode(String data);

    String encode(byte[] data);
}
