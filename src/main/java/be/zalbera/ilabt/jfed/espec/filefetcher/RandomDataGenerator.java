/*
 * Static helpers that build random passwords, alphanumeric strings, base64 text and raw bytes, all
 * drawing from one shared SecureRandom. FileFetcher.generateRandom picks the helper based on the
 * requested format.
 */
package be.zalbera.ilabt.jfed.espec.filefetcher;

import be.zalbera.ilabt.jfed.util.DataConversionUtils;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Necessary for eSpec//FileSource by generate://random/...
 */
public class RandomDataGenerator {
    /**
     * Shared by every helper, so all output comes from a cryptographically strong generator.
     */
    private static Random random = new SecureRandom();

    public static String generatePassword(int byteLen) {
        // o, O and 0 omitted as they look alike.
        // l (lowercase L) also omitted as it looks a bit like 1
        String base = "abcdefghijkmnpqrstuvwxyzABCDEFGHIJKMNPQRSTUVWXYZ123456789_%!-&*^$#@=+()[]<>?";
        return generateCharsFromBase(base, byteLen);
    }

    /**
     * encodedByteLen counts the random bytes before encoding, so the returned text is longer than
     * that count.
     */
    public static String generateBase64(int encodedByteLen) {
        byte[] res = new byte[encodedByteLen];
        random.nextBytes(res);
        return DataConversionUtils.encodeBase64(res);
    }

    public static String generateAlphaNum(int byteLen) {
        String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        return generateCharsFromBase(base, byteLen);
    }

    public static byte[] generateBinary(int byteLen) {
        byte[] res = new byte[byteLen];
        random.nextBytes(res);
        return res;
    }

    /**
     * Each of byteLen characters is picked uniformly from base using nextInt(baselen). A byteLen
     * of 0 or less returns "". An empty base throws once the loop runs, because nextInt(0) throws
     * IllegalArgumentException.
     */
    public static String generateCharsFromBase(String base, int byteLen) {
        int baselen = base.length();
        String res = "";
        for (int i = 0; i < byteLen; ++i) {
            res = res + base.charAt(random.nextInt(baselen));
        }
        return res;
    }

}
