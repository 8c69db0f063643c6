/*
 * Static helpers over the CLI context properties. A plain lookup treats blank values as absent, a
 * required lookup throws when the value is missing, and a third helper reads the file a property
 * names. Every failure is reported as the checked ContextFileException, which the commandline
 * modules pass on from their providers.
 */
package be.zalbera.ilabt.jfed.ui.commandline;

import be.zalbera.ilabt.jfed.util.IOUtils;

import java.io.IOException;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The keys of a CLI context properties file: the user (PEM file, password file, user name and authority URN)
 * and the tested aggregate manager.
 */
public class ContextFile {
    public static final String USERNAME = "username";
    public static final String PASSWORD_FILENAME = "passwordFilename";
    public static final String PEM_KEY_AND_CERT_FILENAME = "pemKeyAndCertFilename";
    public static final String USER_AUTHORITY_URN = "userAuthorityUrn";
    public static final String TESTED_AGGREGATE_MANAGER_URN = "testedAggregateManagerUrn";

    /**
     * Thrown for missing keys and unreadable files. The modules also throw it for values that
     * contradict the certificate or the testbed info.
     */
    public static class ContextFileException extends Exception {
        public ContextFileException(String message) {
            super(message);
        }

        public ContextFileException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Only static members, so instances are not allowed.
     */
    private ContextFile() {
    }

    @Nullable
    public static String get(@Nonnull Properties properties, @Nonnull String key) {
        String res = properties.getProperty(key);
        // Values are trimmed, and null, empty or whitespace-only values all give null. For
        // example, "  alice " gives "alice" and "   " gives null.
        return res == null || res.trim().isEmpty() ? null : res.trim();
    }

    @Nonnull
    public static String getRequired(@Nonnull Properties properties, @Nonnull String key) throws ContextFileException {
        // Because get trims, a whitespace-only value counts as missing here too.
        String res = get(properties, key);
        if (res == null) {
            throw new ContextFileException("context file has no \"" + key + "\"");
        }
        return res;
    }

    /** The content of the file the key names. */
    @Nonnull
    public static String readFile(@Nonnull Properties properties, @Nonnull String key) throws ContextFileException {
        String filename = getRequired(properties, key);
        try {
            // The filename is the trimmed property value.
            return IOUtils.fileToString(filename);
        } catch (IOException e) {
            // The IOException is kept as the cause, and the message names both the key and the
            // filename.
            throw new ContextFileException("cannot read " + key + " file \"" + filename + "\"", e);
        }
    }
}
