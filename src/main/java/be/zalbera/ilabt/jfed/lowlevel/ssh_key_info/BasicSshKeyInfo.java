/*
 * Holds an SSH public and private key pair given by the caller and returns them unchanged; neither
 * key is checked against the other or for null.
 */
package be.zalbera.ilabt.jfed.lowlevel.ssh_key_info;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * An SSH key pair held in memory.
 */
public class BasicSshKeyInfo implements SshKeyInfo {
    private final PublicKey publicKey;
    private final PrivateKey privateKey;

    public BasicSshKeyInfo(PublicKey publicKey, PrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    @Override
    public PublicKey getPublicKey() {
        return publicKey;
    }

    @Override
    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
