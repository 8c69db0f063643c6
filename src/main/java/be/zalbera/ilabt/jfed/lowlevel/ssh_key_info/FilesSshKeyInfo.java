/*
 * Loads an SSH key from up to three user-chosen files and hands it to external tools as a file.
 * The constructor reads the public key, trying the OpenSSH public key file, then the separate .ppk
 * file, then the private key file if it is itself a .ppk. It then calls unlock(null), which loads
 * an unencrypted key at once. isLocked, hasUnencryptedPrivateKey and the unencrypted file getters
 * all depend on privateKey being set by unlock. The file getters prefer the user's own files and
 * otherwise write temporary unencrypted copies from the in-memory key.
 */
package be.zalbera.ilabt.jfed.lowlevel.ssh_key_info;

import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.putty.PuTTYPrivateKeyFile;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.KeyUtil;
import be.zalbera.ilabt.jfed.util.tmp_file_helpers.PermanentFile;
import be.zalbera.ilabt.jfed.util.tmp_file_helpers.TmpContentFile;
import be.zalbera.ilabt.jfed.util.tmp_file_helpers.TmpFile;

import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An SSH key stored in files chosen by the user: a private key file (OpenSSH PEM or PuTTY .ppk, possibly
 * encrypted), optionally the OpenSSH public key file and a PuTTY .ppk file of the same key. An encrypted key
 * is locked until {@link #unlock(char[])} is called with its password.
 */
public class FilesSshKeyInfo implements PuTTYFilesKeyInfo {
    private static final Logger LOG = LoggerFactory.getLogger(FilesSshKeyInfo.class);

    private final File privateKeyFile;
    @Nullable
    private final File openSshPublicKeyFile;
    @Nullable
    private final File puttyPpkFile;
    /**
     * Null while locked; only unlock assigns it, and only while it is still null.
     */
    @Nullable
    private PrivateKey privateKey;
    /**
     * Null if no public key file could be read; unlock fills it from an RSA private key when it is
     * still missing.
     */
    @Nullable
    private PublicKey publicKey;

    public FilesSshKeyInfo(@Nonnull File privateKeyFile, @Nullable File openSshPublicKeyFile, @Nullable File puttyPpkFile) {
        this.privateKeyFile = privateKeyFile;
        this.openSshPublicKeyFile = openSshPublicKeyFile;
        this.puttyPpkFile = puttyPpkFile;
        try {
            if (openSshPublicKeyFile != null && openSshPublicKeyFile.isFile())
                publicKey = KeyUtil.openSshRsaKeyToPublicKey(IOUtils.fileToString(openSshPublicKeyFile));
            else if (puttyPpkFile != null && puttyPpkFile.isFile())
                publicKey = PuTTYPrivateKeyFile.read(puttyPpkFile).getPublicKey();
            else if (isPpk())
                publicKey = PuTTYPrivateKeyFile.read(privateKeyFile).getPublicKey();
        } catch (IOException e) {
            // A failure here only leaves publicKey null; construction goes on.
            LOG.warn("Could not read the public key of " + privateKeyFile, e);
        }
        // Without a password this succeeds only for an unencrypted key; an encrypted key stays
        // locked until unlock is called with its password.
        unlock(null);
    }

    /**
     * A read error counts as not a .ppk, so the key is then treated as PEM.
     */
    private boolean isPpk() {
        try {
            return PuTTYPrivateKeyFile.isPuttyPrivateKey(privateKeyFile);
        } catch (IOException e) {
            return false;
        }
    }

    @Nullable
    @Override
    public PublicKey getPublicKey() {
        return publicKey;
    }

    /** The private key, or null while it is locked. */
    @Nullable
    @Override
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    @Override
    public boolean isLocked() {
        return privateKey == null;
    }

    @Override
    public boolean canReturnLockedPrivateKeyFile() {
        // The file is handed out as is only when it is PEM; a .ppk private key file is not usable
        // as a PEM file, so then the unlocked key is needed.
        return privateKeyFile.isFile() && !isPpk();
    }

    @Override
    public synchronized boolean unlock(@Nullable char[] password) {
        // Already unlocked: the password is ignored and true is returned.
        if (privateKey != null) return true;
        try {
            if (isPpk()) {
                final PuTTYPrivateKeyFile ppk = PuTTYPrivateKeyFile.read(privateKeyFile);
                // An encrypted key with no password returns false without any decryption attempt.
                if (ppk.isEncrypted() && password == null) return false;
                // An unencrypted .ppk was already unlocked by read, so only an encrypted one needs
                // the password; a wrong one throws IOException, caught below.
                if (ppk.isEncrypted()) ppk.unlock(password);
                privateKey = ppk.getPrivateKey();
            } else {
                final String pem = IOUtils.fileToString(privateKeyFile);
                if (KeyUtil.isPemPrivateKeyEncrypted(pem) && password == null) return false;
                privateKey = KeyUtil.pemToPrivateKey(pem, password);
            }
        } catch (IOException | KeyUtil.PEMDecodingException e) {
            // Wrong passwords and unreadable files both end here and give false.
            LOG.info("Could not unlock SSH key " + privateKeyFile + ": " + e.getMessage());
            return false;
        }
        // Derives the public key from the private one when no file gave it, e.g. for a PEM private
        // key without a public key file.
        if (privateKey instanceof RSAPrivateKey && publicKey == null)
            publicKey = KeyUtil.rsaPrivateKeyToRsaPublicKey((RSAPrivateKey) privateKey);
        return privateKey != null;
    }

    @Override
    public boolean hasUnencryptedPrivateKey() {
        return privateKey != null;
    }

    @Override
    public TmpFile getPrivateKeyFile() {
        // While locked, a .ppk private key file (or a missing one) makes this throw through
        // getUnencryptedPrivateKeyFile.
        return canReturnLockedPrivateKeyFile() ? new PermanentFile(privateKeyFile) : getUnencryptedPrivateKeyFile();
    }

    @Override
    public TmpFile getUnencryptedPrivateKeyFile() {
        if (privateKey == null) throw new IllegalStateException("SSH key " + privateKeyFile + " is locked");
        // Writes the decrypted key as PEM to a new temporary file on each call.
        return new TmpContentFile("jfed_ssh_key", ".pem", new String(KeyUtil.privateKeyToPem(privateKey)));
    }

    @Override
    public TmpFile getPuttyKeyFile() {
        // Order: the separate .ppk file, then the private key file if it is a .ppk, and only then
        // a temporary unencrypted .ppk, which needs the key unlocked and RSA.
        if (puttyPpkFile != null && puttyPpkFile.isFile()) return new PermanentFile(puttyPpkFile);
        if (isPpk()) return new PermanentFile(privateKeyFile);
        return getUnlockedPuttyKeyFile();
    }

    @Override
    public TmpFile getUnlockedPuttyKeyFile() {
        // The .ppk writer stores p, q and the CRT coefficient, so it needs an RSAPrivateCrtKey; a
        // null (locked) key fails the same check.
        if (!(privateKey instanceof RSAPrivateCrtKey))
            throw new IllegalStateException("SSH key " + privateKeyFile + " is locked or not an RSA key");
        // A null password writes the .ppk unencrypted.
        return new TmpContentFile("jfed_ssh_key", ".ppk", PuTTYPrivateKeyFile.write((RSAPrivateCrtKey) privateKey, getComment(), null));
    }

    @Override
    public String getComment() {
        // Only the file name, not the path, becomes the .ppk comment.
        return privateKeyFile.getName();
    }

    public File getPrivateKeyFileLocation() {
        return privateKeyFile;
    }

    @Nullable
    public File getOpenSshPublicKeyFile() {
        return openSshPublicKeyFile;
    }

    @Nullable
    public File getPuttyPpkFile() {
        return puttyPpkFile;
    }
}
