package be.zalbera.ilabt.jfed.util;

import java.util.Base64;

public class DataConversionUtils {
    private DataConversionUtils() {
    }

    /** @return the bytes as standard Base64 text, without line breaks. */
    public static String encodeBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decodeBase64(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
