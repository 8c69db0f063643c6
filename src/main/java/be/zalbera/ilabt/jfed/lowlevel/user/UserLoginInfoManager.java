package be.zalbera.ilabt.jfed.lowlevel.user;

import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidLoginException;
import be.zalbera.ilabt.jfed.util.JFedUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remembers how the user last logged in (the PEM file or URL, never the password or key), so the next login
 * can start from it. Stored as properties in the user data directory.
 */
public class UserLoginInfoManager {
    private static final Logger LOG = LoggerFactory.getLogger(UserLoginInfoManager.class);
    private static final String TYPE = "login.type";
    private static final String LOCATION = "login.location";

    private final UserLoginInfoFactory userLoginInfoFactory;
    private final File storeFile;

    @Inject
    public UserLoginInfoManager(UserLoginInfoFactory userLoginInfoFactory) {
        this(userLoginInfoFactory, new File(JFedUtils.getUserDataDirectoryFile(), "user-login.properties"));
    }

    public UserLoginInfoManager(UserLoginInfoFactory userLoginInfoFactory, File storeFile) {
        this.userLoginInfoFactory = userLoginInfoFactory;
        this.storeFile = storeFile;
    }

    /**
     * Remembers this login. A {@link ManualUserLoginInfo} is not stored (its key would be written in the clear):
     * the stored login is then forgotten.
     */
    public void save(@Nullable UserLoginInfo userLoginInfo) {
        final Properties p = new Properties();
        if (userLoginInfo instanceof KeyCertFileUserLoginInfo) {
            p.setProperty(TYPE, "file");
            p.setProperty(LOCATION, ((KeyCertFileUserLoginInfo) userLoginInfo).getFile().getAbsolutePath());
        } else if (userLoginInfo instanceof KeyCertUrlUserLoginInfo) {
            p.setProperty(TYPE, "url");
            p.setProperty(LOCATION, ((KeyCertUrlUserLoginInfo) userLoginInfo).getUrl().toExternalForm());
        }
        final File dir = storeFile.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        try (Writer w = new FileWriter(storeFile)) {
            p.store(w, "last used login");
        } catch (IOException e) {
            LOG.error("Could not save login info to " + storeFile, e);
        }
    }

    /**
     * The login saved last, or null if none was saved.
     *
     * @throws InvalidLoginException if the saved file or URL cannot be read any more
     */
    @Nullable
    public UserLoginInfo load() throws InvalidLoginException {
        if (!storeFile.exists()) return null;
        final Properties p = new Properties();
        try (Reader r = new FileReader(storeFile)) {
            p.load(r);
        } catch (IOException e) {
            throw new InvalidLoginException("Could not read saved login info " + storeFile, e);
        }
        final String type = p.getProperty(TYPE);
        final String location = p.getProperty(LOCATION);
        if (type == null || location == null) return null;
        try {
            switch (type) {
                case "file":
                    return userLoginInfoFactory.createKeyCertFileUserLoginInfo(new File(location));
                case "url":
                    return userLoginInfoFactory.createKeyCertUrlUserLoginInfo(new URL(location));
                default:
                    return null;
            }
        } catch (IOException e) {
            throw new InvalidLoginException("Could not read saved login \"" + location + "\": " + e.getMessage(), e);
        }
    }

    /** The login from the usual place of a GENI certificate (~/.ssl/geni_cert.pem), or null if there is none. */
    @Nullable
    public UserLoginInfo defaults() {
        final File file = getDefaultKeyCertFile();
        if (!file.isFile()) return null;
        try {
            return userLoginInfoFactory.createKeyCertFileUserLoginInfo(file);
        } catch (IOException e) {
            LOG.warn("Could not read " + file, e);
            return null;
        }
    }

    @Nonnull
    public static File getDefaultKeyCertFile() {
        return new File(System.getProperty("user.home") + File.separator + ".ssl" + File.separator + "geni_cert.pem");
    }
}
