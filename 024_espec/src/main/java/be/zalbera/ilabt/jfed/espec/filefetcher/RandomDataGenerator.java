/*
 * Produces random strings or bytes for generated file sources, drawing every value from one shared
 * SecureRandom. Password and alphanum pick characters from fixed alphabets; base64 encodes random
 * bytes; binary returns them raw.
 */
package be.zalbera.ilabt.jfed.espec.filefetcher;

import be.zalbera.ilabt.jfed.util.DataConversionUtils;

import java.security.SecureRandom;
import java.util.Random;

public class RandomDataGenerator {
    private static Random random = new SecureRandom();

    public static String generatePassword(int byteLen) {
        // The alphabet leaves out lowercase l and o, uppercase L and O, and the digit 0, and adds
        // punctuation.
        final String base = "abcdefghijkmnpqrstuvwxyzABCDEFGHIJKMNPQRSTUVWXYZ123456789_%!-&*^$#@=+()[]<>?";
        return generateCharsFromBase(base, byteLen);
    }

    /**
     * The argument counts random bytes before encoding, not characters of the returned string.
     */
    public static String generateBase64(int encodedByteLen) {
        byte[] res = new byte[encodedByteLen];
        random.nextBytes(res);
        return DataConversionUtils.encodeBase64(res);
    }

    public static String generateAlphaNum(int byteLen) {
        final String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        return generateCharsFromBase(base, byteLen);
    }

    public static byte[] generateBinary(int byteLen) {
        byte[] res = new byte[byteLen];
        random.nextBytes(res);
        return res;
    }

    /**
     * Each of the byteLen characters is drawn independently from base, so the argument is a
     * character count; 0 gives an empty string, and an empty base makes nextInt throw
     * IllegalArgumentException.
     */
    public static String generateCharsFromBase(String base, int byteLen) {
        int baselen = base.length();
        String res = "";
        for (int i = 0 ; i < byteLen ; i++ ) {
            res = res + base.charAt(random.nextInt(baselen));
        }
        return res;
    }
}
