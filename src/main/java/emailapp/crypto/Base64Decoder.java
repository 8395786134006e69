/*
 * Converts bytes to and from Base64 text. encode packs each group of three bytes into a 24-bit
 * number and writes four alphabet characters, padding with '=' when the last group is short.
 * decode gathers six bits per alphabet character and writes a byte whenever eight or more bits are
 * held.
 */
package emailapp.crypto;

import java.io.ByteArrayOutputStream;

/**
 * Base64 (RFC 2045 alphabet) for auth headers and encoded words.
 */
public final class Base64Decoder {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static String encode(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length) n |= (data[i + 1] & 0xFF) << 8;
            if (i + 2 < data.length) n |= data[i + 2] & 0xFF;
            sb.append(ALPHABET.charAt((n >> 18) & 63));
            sb.append(ALPHABET.charAt((n >> 12) & 63));
            // One leftover byte gives two characters and two '='; for example the single byte 0x4D
            // gives "TQ==".
            sb.append(i + 1 < data.length ? ALPHABET.charAt((n >> 6) & 63) : '=');
            sb.append(i + 2 < data.length ? ALPHABET.charAt(n & 63) : '=');
        }
        return sb.toString();
    }

    /** Characters outside the alphabet (line breaks, padding) are skipped. */
    public static byte[] decode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bits = 0;
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            int v = ALPHABET.indexOf(text.charAt(i));
            if (v < 0) {
                continue;
            }
            bits = (bits << 6) | v;
            n += 6;
            // Fewer than eight bits left at the end are dropped, so padding never adds a byte.
            if (n >= 8) {
                n -= 8;
                out.write((bits >> n) & 0xFF);
            }
        }
        return out.toByteArray();
    }
}
