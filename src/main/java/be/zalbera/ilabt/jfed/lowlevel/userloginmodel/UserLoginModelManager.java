package be.zalbera.ilabt.jfed.lowlevel.userloginmodel;

import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.user.GeniUserFactory;
import be.zalbera.ilabt.jfed.lowlevel.user.UserLoginInfoFactory;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;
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
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the ways of logging in ({@link KeyCertUserLoginModel}, {@link PlanetlabUserLoginModel}), which one is
 * used, and the user that logged in with it ({@link #login()}); it is a {@link GeniUserProvider} for that user.
 * {@link #save()} remembers the used way and where its file or URL is (never a key given as text, nor a
 * password) in the user data directory; {@link #load()} takes it up again.
 */
@Singleton
public class UserLoginModelManager implements GeniUserProvider {
    private static final Logger LOG = LoggerFactory.getLogger(UserLoginModelManager.class);
    private static final String TYPE = "userloginmodel.type";
    private static final String FILE = "userloginmodel.file";
    private static final String URL_KEY = "userloginmodel.url";

    public enum UserLoginModelType {
        /** A PEM with private key and certificate; the certificate holds the user info. */
        KEY_CERT_INTERNAL_INFO,
        /** A PlanetLab login file; the certificate is fetched from the PlanetLab registry. */
        PLANETLAB
    }

    private final File storeFile;
    private final KeyCertUserLoginModel keyCertUserLoginModel;
    private final PlanetlabUserLoginModel planetlabUserLoginModel;
    private UserLoginModelType userLoginModelType = UserLoginModelType.KEY_CERT_INTERNAL_INFO;
    private volatile GeniUser loggedInUser;

    @Inject
    public UserLoginModelManager(UserLoginInfoFactory userLoginInfoFactory, GeniUserFactory geniUserFactory, JFedTrustStore trustStore) {
        this(userLoginInfoFactory, geniUserFactory, trustStore, new File(JFedUtils.getUserDataDirectoryFile(), "userloginmodel.properties"));
    }

    public UserLoginModelManager(UserLoginInfoFactory userLoginInfoFactory, GeniUserFactory geniUserFactory, JFedTrustStore trustStore,
                                 @Nonnull File storeFile) {
        this.storeFile = storeFile;
        this.keyCertUserLoginModel = new KeyCertUserLoginModel(userLoginInfoFactory);
        this.planetlabUserLoginModel = new PlanetlabUserLoginModel(geniUserFactory, trustStore);
    }

    @Nonnull
    public UserLoginModelType getUserLoginModelType() {
        return userLoginModelType;
    }

    public void setUserLoginModelType(@Nonnull UserLoginModelType userLoginModelType) {
        this.userLoginModelType = userLoginModelType;
    }

    @Nonnull
    public KeyCertUserLoginModel getKeyCertUserLoginModel() {
        return keyCertUserLoginModel;
    }

    @Nonnull
    public PlanetlabUserLoginModel getPlanetlabUserLoginModel() {
        return planetlabUserLoginModel;
    }

    /** The model of the login type in use. */
    @Nonnull
    public UserLoginModel getActiveUserLoginModel() {
        return userLoginModelType == UserLoginModelType.PLANETLAB ? planetlabUserLoginModel : keyCertUserLoginModel;
    }

    /**
     * Logs in with the model in use: its user becomes the logged in user.
     *
     * @throws IllegalStateException when the model can't give a user (nothing given, or not unlocked yet)
     */
    public void login() {
        try {
            loggedInUser = getActiveUserLoginModel().getGeniUser();
        } catch (InvalidLoginException e) {
            throw new IllegalStateException("Cannot log in: " + e.getMessage(), e);
        }
        LOG.info("Logged in as {}", loggedInUser.getUserUrnString());
    }

    @Override
    @Nullable
    public GeniUser getLoggedInGeniUser() {
        return loggedInUser;
    }

    @Override
    public boolean isUserLoggedIn() {
        return loggedInUser != null;
    }

    /** Forgets what was given to the models (the logged in user stays logged in). */
    public void reset() {
        keyCertUserLoginModel.clear();
        planetlabUserLoginModel.clear();
        userLoginModelType = UserLoginModelType.KEY_CERT_INTERNAL_INFO;
    }

    /** Remembers the login type in use and the file or URL its model was given (nothing for text). */
    public void save() {
        final Properties p = new Properties();
        p.setProperty(TYPE, userLoginModelType.name());
        final File file = userLoginModelType == UserLoginModelType.PLANETLAB
                ? planetlabUserLoginModel.getSshPrivateKeyFile() : keyCertUserLoginModel.getKeyCertPemFile();
        final URL url = userLoginModelType == UserLoginModelType.PLANETLAB
                ? planetlabUserLoginModel.getSshPrivateKeyUrl() : keyCertUserLoginModel.getKeyCertPemUrl();
        if (file != null) p.setProperty(FILE, file.getAbsolutePath());
        if (url != null) p.setProperty(URL_KEY, url.toExternalForm());
        final File dir = storeFile.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        try (Writer w = new FileWriter(storeFile)) {
            p.store(w, "login used last");
        } catch (IOException e) {
            LOG.error("Could not save the login to " + storeFile, e);
        }
    }

    /** Takes up the login saved last (models are reset first); problems are logged. */
    public void load() {
        reset();
        if (!storeFile.isFile())
            return;
        final Properties p = new Properties();
        try (Reader r = new FileReader(storeFile)) {
            p.load(r);
        } catch (IOException e) {
            LOG.error("Could not read the saved login " + storeFile, e);
            return;
        }
        try {
            userLoginModelType = UserLoginModelType.valueOf(p.getProperty(TYPE, UserLoginModelType.KEY_CERT_INTERNAL_INFO.name()));
            final String file = p.getProperty(FILE);
            final String url = p.getProperty(URL_KEY);
            if (userLoginModelType == UserLoginModelType.PLANETLAB) {
                if (file != null) planetlabUserLoginModel.setSshPrivateKeyFile(new File(file));
                else if (url != null) planetlabUserLoginModel.setSshPrivateKeyUrl(new URL(url));
            } else {
                if (file != null) keyCertUserLoginModel.setKeyCertPemFile(new File(file));
                else if (url != null) keyCertUserLoginModel.setKeyCertPemUrl(new URL(url));
            }
        } catch (InvalidLoginException | IOException | IllegalArgumentException e) {
            LOG.error("Could not take up the saved login from " + storeFile, e);
        }
    }
}
