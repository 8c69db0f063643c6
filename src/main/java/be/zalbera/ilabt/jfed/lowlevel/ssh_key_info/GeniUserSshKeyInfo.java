/*
 * Exposes the key pair of a GeniUser as an SSH key that is never locked: unlock ignores its
 * password and returns true. getPrivateKeyFile and getPuttyKeyFile delegate to their unencrypted
 * variants, so both always write the user's private key unencrypted into a new temporary file. The
 * user URN string serves as the key comment.
 */
package be.zalbera.ilabt.jfed.lowlevel.ssh_key_info;

import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.putty.PuTTYPrivateKeyFile;
import be.zalbera.ilabt.jfed.util.KeyUtil;
import be.zalbera.ilabt.jfed.util.tmp_file_helpers.TmpContentFile;
import be.zalbera.ilabt.jfed.util.tmp_file_helpers.TmpFile;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;

import javax.annotation.Nullable;

/**
 * Uses the key of the logged in user (the key of the user certificate) as SSH key. The key is in memory and
 * unlocked, so the key files made from it are unencrypted temporary files.
 */
public class GeniUserSshKeyInfo implements PuTTYFilesKeyInfo {
    private final GeniUser geniUser;

    public GeniUserSshKeyInfo(GeniUser geniUser) {
        this.geniUser = geniUser;
    }

    public GeniUser getGeniUser() {
        return geniUser;
    }

    @Override
    public PublicKey getPublicKey() {
        return geniUser.getPublicKey();
    }

    @Override
    public PrivateKey getPrivateKey() {
        return geniUser.getPrivateKey();
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public boolean canReturnLockedPrivateKeyFile() {
        // True because getPrivateKeyFile returns the unencrypted temporary file, which needs no
        // password.
        return true;
    }

    @Override
    public boolean unlock(@Nullable char[] password) {
        return true;
    }

    @Override
    public boolean hasUnencryptedPrivateKey() {
        return true;
    }

    @Override
    public TmpFile getPrivateKeyFile() {
        return getUnencryptedPrivateKeyFile();
    }

    @Override
    public TmpFile getUnencryptedPrivateKeyFile() {
        return new TmpContentFile("jfed_user_key", ".pem", new String(KeyUtil.privateKeyToPem(getPrivateKey())));
    }

    @Override
    public TmpFile getPuttyKeyFile() {
        return getUnlockedPuttyKeyFile();
    }

    @Override
    public TmpFile getUnlockedPuttyKeyFile() {
        // PuTTY files hold the CRT parameters, so a private key of another type, or null, fails
        // here with IllegalStateException.
        if (!(getPrivateKey() instanceof RSAPrivateCrtKey))
            throw new IllegalStateException("Only RSA keys can be written as PuTTY key");
        return new TmpContentFile("jfed_user_key", ".ppk", PuTTYPrivateKeyFile.write((RSAPrivateCrtKey) getPrivateKey(), getComment(), null));
    }

    @Override
    public String getComment() {
        // Ends up as the Comment line of the written .ppk file.
        return geniUser.getUserUrnString();
    }
}
