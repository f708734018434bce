package com.meldaria.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Stand-in for the host's Base64Impl: Base64 decoding of text received from providers. */
public class Base64Impl {

    /** The bytes of a Base64 text; line breaks inside it are accepted. Null gives null. */
    public static byte[] decode(String texto) {
        if (texto == null) {
            return null;
        }
        return Base64.getMimeDecoder().decode(texto.getBytes(StandardCharsets.US_ASCII));
    }
}
