package be.zalbera.ilabt.jfed.lowlevel.ssh_key_info;

import be.zalbera.ilabt.jfed.util.tmp_file_helpers.TmpFile;

/**
 * An SSH key that PuTTY can use as a PuTTY private key (.ppk) file.
 */
public interface PuTTYFilesKeyInfo extends SshFilesKeyInfo {
    /** The .ppk file, encrypted if the key is. */
    TmpFile getPuttyKeyFile();

    /** The .ppk file, unencrypted; the key must be unlocked. */
    TmpFile getUnlockedPuttyKeyFile();
}
