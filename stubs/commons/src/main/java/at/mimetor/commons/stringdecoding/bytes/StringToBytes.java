/*
 * Stand-in for the maker's commons library (at.mimetor.commons), written from its callers in this
 * project.
 */
package at.mimetor.commons.stringdecoding.bytes;

import at.mimetor.commons.stringdecoding.StringTo;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * Decodes text into bytes. Malformed input throws IllegalArgumentException.
 */
@FunctionalInterface
public interface StringToBytes extends StringTo<byte[]> {

    /**
     * Two hex digits a byte, upper or lower case: "0a1B" gives {10, 27}.
     */
    static StringToBytes hex() {
        return encoded -> {
            if (encoded.length() % 2 != 0) {
                throw new IllegalArgumentException("Odd number of hex digits: " + encoded.length());
            }
            final byte[] result = new byte[encoded.length() / 2];
            for (int i = 0; i < result.length; i++) {
                final int high = Character.digit(encoded.charAt(2 * i), 16);
                final int low = Character.digit(encoded.charAt(2 * i + 1), 16);
                if (high < 0 || low < 0) {
                    throw new IllegalArgumentException("No hex digits at " + 2 * i + ": " + encoded);
                }
                result[i] = (byte) ((high << 4) | low);
            }
            return result;
        };
    }

    /**
     * Standard Base64 alphabet (RFC 4648), padding optional.
     */
    static StringToBytes base64() {
        return Base64.getDecoder()::decode;
    }

    /**
     * The characters encoded in the named charset; an unknown name throws here.
     */
    static StringToBytes ofCharset(String charsetName) {
        final Charset charset = Charset.forName(charsetName);
        return encoded -> encoded.getBytes(charset);
    }
}
