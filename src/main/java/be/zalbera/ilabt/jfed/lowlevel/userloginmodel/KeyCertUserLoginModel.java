package be.zalbera.ilabt.jfed.lowlevel.userloginmodel;

import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.user.KeyCertFileUserLoginInfo;
import be.zalbera.ilabt.jfed.lowlevel.user.KeyCertUrlUserLoginInfo;
import be.zalbera.ilabt.jfed.lowlevel.user.UserLoginInfo;
import be.zalbera.ilabt.jfed.lowlevel.user.UserLoginInfoFactory;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Login with a PEM holding the private key and the user certificate (which holds the user info: URN and
 * authority), from a file, a URL or given as text.
 */
public class KeyCertUserLoginModel extends UserLoginModel {
    private final UserLoginInfoFactory userLoginInfoFactory;
    @Nullable
    private UserLoginInfo userLoginInfo;

    public KeyCertUserLoginModel(@Nonnull UserLoginInfoFactory userLoginInfoFactory) {
        this.userLoginInfoFactory = userLoginInfoFactory;
    }

    /** @throws InvalidLoginException when the file can't be read or holds no private key and user certificate */
    public void setKeyCertPemFile(@Nonnull File file) throws InvalidLoginException {
        try {
            set(userLoginInfoFactory.createKeyCertFileUserLoginInfo(file), file.getPath());
        } catch (IOException e) {
            throw new InvalidLoginException("Could not read \"" + file + "\": " + e.getMessage(), e);
        }
    }

    /** @throws InvalidLoginException when the URL can't be read or holds no private key and user certificate */
    public void setKeyCertPemUrl(@Nonnull URL url) throws InvalidLoginException {
        try {
            set(userLoginInfoFactory.createKeyCertUrlUserLoginInfo(url), url.toExternalForm());
        } catch (IOException e) {
            throw new InvalidLoginException("Could not read \"" + url + "\": " + e.getMessage(), e);
        }
    }

    /** @throws InvalidLoginException when the text holds no private key and user certificate */
    public void setKeyCertPemString(@Nonnull String pem) throws InvalidLoginException {
        set(userLoginInfoFactory.createManualUserLoginInfo(pem), "the given text");
    }

    private void set(UserLoginInfo info, String source) throws InvalidLoginException {
        if (!info.isValid())
            throw new InvalidLoginException("No private key and certificate with a user URN found in " + source);
        userLoginInfo = info;
        setUnlockedGeniUser(null);
    }

    /** The PEM file given, or null when the PEM came from a URL or as text. */
    @Nullable
    public File getKeyCertPemFile() {
        return userLoginInfo instanceof KeyCertFileUserLoginInfo ? ((KeyCertFileUserLoginInfo) userLoginInfo).getFile() : null;
    }

    /** The PEM URL given, or null when the PEM came from a file or as text. */
    @Nullable
    public URL getKeyCertPemUrl() {
        return userLoginInfo instanceof KeyCertUrlUserLoginInfo ? ((KeyCertUrlUserLoginInfo) userLoginInfo).getUrl() : null;
    }

    @Override
    @Nullable
    public GeniUrn getUserUrn() {
        return userLoginInfo == null ? null : userLoginInfo.getUserUrn();
    }

    @Override
    public boolean isPasswordRequired() {
        return userLoginInfo != null && !userLoginInfo.isUnlocked() && getUnlockedGeniUser() == null;
    }

    @Override
    public boolean unlock(@Nullable String password) {
        if (userLoginInfo == null)
            return false;
        try {
            setUnlockedGeniUser(userLoginInfo.login(password == null ? null : password.toCharArray()));
            return true;
        } catch (InvalidLoginException e) {
            return false;
        }
    }

    @Override
    public GeniUser getGeniUser() throws InvalidLoginException {
        if (getUnlockedGeniUser() != null)
            return getUnlockedGeniUser();
        if (userLoginInfo == null)
            throw new InvalidLoginException("No key and certificate given");
        if (isPasswordRequired())
            throw new InvalidPasswordException("The private key is encrypted: unlock it with its password first");
        setUnlockedGeniUser(userLoginInfo.login(null));
        return getUnlockedGeniUser();
    }

    @Override
    public void clear() {
        userLoginInfo = null;
        setUnlockedGeniUser(null);
    }
}
