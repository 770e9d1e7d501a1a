/*
 * Converts between bytes and Base64 text: encode packs each group of three bytes into a 24-bit
 * number and emits four 6-bit characters, padding with '=' when the last group is short; decode
 * gathers 6 bits per character and writes a byte each time eight are available.
 */
package com.solmebex.weather.timestamp.camera.billing;

/**
 * Standard Base64 (A-Z a-z 0-9 + /, '=' padding). Decoding skips whitespace and padding and
 * drops leftover bits that do not fill a byte.
 */
public class Base64 {
    static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static String encode(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) n |= (data[i + 1] & 0xff) << 8;
            if (i + 2 < data.length) n |= data[i + 2] & 0xff;
            sb.append(ALPHABET.charAt((n >> 18) & 63)).append(ALPHABET.charAt((n >> 12) & 63));
            // Example: the single byte 0xFF gives n = 0xFF0000, indices 63 and 48, so the output
            // is "/w==".
            sb.append(i + 1 < data.length ? ALPHABET.charAt((n >> 6) & 63) : '=');
            sb.append(i + 2 < data.length ? ALPHABET.charAt(n & 63) : '=');
        }
        return sb.toString();
    }

    public static byte[] decode(String s) throws SimpleCameraException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int bits = 0, count = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '=' || Character.isWhitespace(c)) {
                continue;
            }
            int v = ALPHABET.indexOf(c);
            if (v < 0) {
                throw new SimpleCameraException("Bad Base64 character at " + i);
            }
            bits = (bits << 6) | v;
            count += 6;
            // Decoding "/w==": 63 then 48 make 12 bits, so one byte 255 is written and the 4
            // remaining bits are dropped.
            if (count >= 8) {
                count -= 8;
                out.write((bits >> count) & 0xff);
            }
        }
        return out.toByteArray();
    }
}
