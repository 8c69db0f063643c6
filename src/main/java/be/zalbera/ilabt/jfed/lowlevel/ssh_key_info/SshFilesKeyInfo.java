package be.zalbera.ilabt.jfed.lowlevel.ssh_key_info;

import be.zalbera.ilabt.jfed.util.tmp_file_helpers.TmpFile;

import javax.annotation.Nullable;

/**
 * An SSH key that external tools (ssh, ssh-add) can use as a private key file.
 */
public interface SshFilesKeyInfo extends SshKeyInfo {
    /** True while the private key is encrypted and not yet unlocked with its password. */
    boolean isLocked();

    /** True if the (still encrypted) private key file can be given while the key is locked. */
    boolean canReturnLockedPrivateKeyFile();

    /** Unlocks the private key. Returns false if the password is wrong. */
    boolean unlock(@Nullable char[] password);

    /** True if the private key is available unencrypted (not locked). */
    boolean hasUnencryptedPrivateKey();

    /** The private key file in OpenSSH (PEM) form, encrypted if the key is. */
    TmpFile getPrivateKeyFile();

    /** The private key file in OpenSSH (PEM) form, unencrypted; only when {@link #hasUnencryptedPrivateKey()}. */
    TmpFile getUnencryptedPrivateKeyFile();

    /** A description of the key, for example the user it belongs to. */
    @Nullable
    String getComment();
}
