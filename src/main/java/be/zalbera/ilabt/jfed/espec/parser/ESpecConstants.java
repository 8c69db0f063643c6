/*
 * Keyword checks for ESpec values. Each is-method trims the value and compares it to a fixed word,
 * ignoring case, and returns false for null. The DIRSPEC_CONTENT constants are the words that a
 * dir's content field may hold.
 */
package be.zalbera.ilabt.jfed.espec.parser;

import javax.annotation.Nullable;

/** Fixed words of the ESpec format. */
public final class ESpecConstants {
    public static final String DIRSPEC_CONTENT_UPLOAD = "upload";
    public static final String DIRSPEC_CONTENT_SCRIPT = "script";
    public static final String DIRSPEC_CONTENT_ANSIBLE = "ansible";

    /** What a dir is the default place for. */
    public enum DirContent { UPLOAD, SCRIPT, ANSIBLE }

    private ESpecConstants() {
    }

    /**
     * For example, " Upload " matches "upload", while "uploads" and null do not.
     */
    private static boolean is(@Nullable String value, String word) {
        return value != null && value.trim().equalsIgnoreCase(word);
    }

    public static boolean isDirsSpecContentUpload(@Nullable String content) {
        return is(content, DIRSPEC_CONTENT_UPLOAD);
    }

    public static boolean isDirsSpecContentScript(@Nullable String content) {
        return is(content, DIRSPEC_CONTENT_SCRIPT);
    }

    public static boolean isDirsSpecContentAnsible(@Nullable String content) {
        return is(content, DIRSPEC_CONTENT_ANSIBLE);
    }

    /** "generated: keypair": both halves of a new SSH key pair. */
    public static boolean isKeyPair(@Nullable String value) {
        return is(value, "keypair");
    }

    public static boolean isPrivateKey(@Nullable String value) {
        return is(value, "keypair.private");
    }

    public static boolean isPublicKey(@Nullable String value) {
        return is(value, "keypair.public");
    }

    /** "generated: {method: random, ...}": random content. */
    public static boolean isRandom(@Nullable String value) {
        return is(value, "random");
    }

    /**
     * Only the given format is trimmed; the caller supplies the expected format as is.
     */
    public static boolean isRandomFormat(@Nullable String format, String expectedFormat) {
        return is(format, expectedFormat);
    }
}
