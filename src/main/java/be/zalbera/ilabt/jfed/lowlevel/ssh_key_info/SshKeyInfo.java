package be.zalbera.ilabt.jfed.lowlevel.ssh_key_info;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * An SSH key pair to log in on nodes or proxies.
 */
public interface SshKeyInfo {
    PublicKey getPublicKey();

    PrivateKey getPrivateKey();
}
