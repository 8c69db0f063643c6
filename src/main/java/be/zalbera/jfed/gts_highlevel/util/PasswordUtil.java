/*
 * Static helper that builds random strings from a SecureRandom source.
 */
package be.zalbera.jfed.gts_highlevel.util;

import java.security.SecureRandom;

/**
 * Random passwords (and name suffixes) of letters and digits.
 */
public class PasswordUtil {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordUtil() {
    }

    public static String generatePassword(int length) {
        StringBuilder sb = new StringBuilder(length);
        // Each character is drawn on its own and uniformly from the 62 in CHARS; a length of 0
        // gives an empty string, and a negative length throws from the StringBuilder constructor.
        for (int i = 0; i < length; i++)
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        return sb.toString();
    }
}
