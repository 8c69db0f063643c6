package be.zalbera.ilabt.jfed.ssh_terminal_tool.ssh_key_info;

import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.FilesSshKeyInfo;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.putty.PuTTYPrivateKeyFile;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The user's own SSH key from the preferences when it is kept as a PuTTY .ppk file (as the private key file itself,
 * or as the separate PuTTY key file): {@link #getPPK()} reads that file, so a caller can unlock an encrypted one
 * with a passphrase it asks for.
 */
public class PreferencesPuttySshKeyInfo extends FilesSshKeyInfo {
    public PreferencesPuttySshKeyInfo(@Nonnull File privateKeyFile, @Nullable File openSshPublicKeyFile, @Nullable File puttyPpkFile) {
        super(privateKeyFile, openSshPublicKeyFile, puttyPpkFile);
    }

    /** A fresh read of the .ppk file (still locked when it is encrypted). */
    public PuTTYPrivateKeyFile getPPK() {
        try {
            File privateKeyFile = getPrivateKeyFileLocation();
            if (PuTTYPrivateKeyFile.isPuttyPrivateKey(privateKeyFile)) {
                return PuTTYPrivateKeyFile.read(privateKeyFile);
            }
            if (getPuttyPpkFile() != null && getPuttyPpkFile().isFile()) {
                return PuTTYPrivateKeyFile.read(getPuttyPpkFile());
            }
            throw new IllegalStateException("The SSH key " + privateKeyFile + " has no PuTTY key file");
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read the PuTTY key file of " + getPrivateKeyFileLocation(), e);
        }
    }
}
