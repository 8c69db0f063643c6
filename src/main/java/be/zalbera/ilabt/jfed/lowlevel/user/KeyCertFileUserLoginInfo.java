/*
 * Login info whose PEM text is read from a file. The file is kept so the login can be remembered,
 * and it is handed to login as both the key file and the certificate file.
 */
package be.zalbera.ilabt.jfed.lowlevel.user;

import be.zalbera.ilabt.jfed.util.IOUtils;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Login from a PEM file holding the private key and the certificate.
 */
public class KeyCertFileUserLoginInfo extends UserLoginInfo {
    private final File file;

    public KeyCertFileUserLoginInfo(@Nonnull GeniUserFactory geniUserFactory, @Nonnull File file) throws IOException {
        // A read failure throws IOException before any object exists.
        super(geniUserFactory, IOUtils.fileToString(file));
        this.file = file;
    }

    @Nonnull
    public File getFile() {
        return file;
    }

    @Override
    protected File getKeyCertFile() {
        return file;
    }
}
