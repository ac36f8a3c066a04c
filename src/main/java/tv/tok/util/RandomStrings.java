/*
 * Produces random alphanumeric strings of a given length from a shared SecureRandom.
 */
package tv.tok.util;

import java.security.SecureRandom;

public final class RandomStrings {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
    private static final SecureRandom random = new SecureRandom();

    private RandomStrings() {
    }

    public static String generate(int length) {
        char[] out = new char[length];
        for (int i = 0; i < length; i++)
            out[i] = ALPHABET[random.nextInt(ALPHABET.length)];
        return new String(out);
    }
}
