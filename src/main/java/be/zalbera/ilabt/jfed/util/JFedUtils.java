package be.zalbera.ilabt.jfed.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.annotation.Nullable;
import java.io.File;
import java.nio.file.Path;

/**
 * The per-user data directory ("~/.jFed", or the directory named by the system property
 * {@value #USER_DATA_DIR_PROPERTY}) and the preference files in it.
 */
public class JFedUtils {
    private static final Logger LOG = LoggerFactory.getLogger(JFedUtils.class);
    public static final String USER_DATA_DIR_PROPERTY = "jfed.userdata.dir";

    private JFedUtils() {
    }

    /** @return the user data directory (created if needed), or null if it can't be used. */
    @Nullable
    public static File getUserDataDirectoryFile() {
        String override = System.getProperty(USER_DATA_DIR_PROPERTY);
        File dir = override != null && !override.isEmpty()
                ? new File(override)
                : new File(System.getProperty("user.home"), ".jFed");
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                LOG.error("Could not create user data directory " + dir);
                return null;
            }
            if (!dir.canWrite()) {
                LOG.error("User data directory " + dir + " is not writable");
                return null;
            }
        } catch (SecurityException e) {
            LOG.error("No access to user data directory " + dir, e);
            return null;
        }
        return dir;
    }

    @Nullable
    public static String getUserDataDirectory() {
        File dir = getUserDataDirectoryFile();
        return dir == null ? null : dir.getPath();
    }

    @Nullable
    public static Path getUserDataDirectoryPath() {
        File dir = getUserDataDirectoryFile();
        return dir == null ? null : dir.toPath();
    }

    /** @return the named file in the user data directory (not created), or null if there is no such directory. */
    @Nullable
    public static File createPreferencesFile(String filename) {
        File dir = getUserDataDirectoryFile();
        return dir == null ? null : new File(dir, filename);
    }

    @Nullable
    public static File createPropertiesFile(String filename) {
        return createPreferencesFile(filename);
    }
}
