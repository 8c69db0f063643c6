/*
 * Creates the three kinds of UserLoginInfo: from a file, from a URL or from given text. All of
 * them share the one injected GeniUserFactory, which each uses at construction to find the user
 * authority and later to log in.
 */
package be.zalbera.ilabt.jfed.lowlevel.user;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Makes the {@link UserLoginInfo} for each way to log in.
 */
public class UserLoginInfoFactory {
    private final GeniUserFactory geniUserFactory;

    @Inject
    public UserLoginInfoFactory(GeniUserFactory geniUserFactory) {
        this.geniUserFactory = geniUserFactory;
    }

    /**
     * The file is read now, and an unreadable file gives IOException.
     */
    @Nonnull
    public KeyCertFileUserLoginInfo createKeyCertFileUserLoginInfo(@Nonnull File file) throws IOException {
        return new KeyCertFileUserLoginInfo(geniUserFactory, file);
    }

    /**
     * The URL is downloaded now, and the call waits until the download finishes.
     */
    @Nonnull
    public KeyCertUrlUserLoginInfo createKeyCertUrlUserLoginInfo(@Nonnull URL url) throws IOException {
        return new KeyCertUrlUserLoginInfo(geniUserFactory, url);
    }

    @Nonnull
    public ManualUserLoginInfo createManualUserLoginInfo(@Nonnull String keyCertContent) {
        return new ManualUserLoginInfo(geniUserFactory, keyCertContent);
    }
}
