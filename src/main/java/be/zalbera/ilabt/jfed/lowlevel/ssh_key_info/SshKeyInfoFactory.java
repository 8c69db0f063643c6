/*
 * Static factory that wraps a GeniUser in a GeniUserSshKeyInfo; it has no state and cannot be
 * instantiated.
 */
package be.zalbera.ilabt.jfed.lowlevel.ssh_key_info;

import be.zalbera.ilabt.jfed.lowlevel.GeniUser;

/**
 * Makes {@link SshKeyInfo}s.
 */
public final class SshKeyInfoFactory {
    private SshKeyInfoFactory() {
    }

    public static GeniUserSshKeyInfo createGeniUserSshKeyInfo(GeniUser geniUser) {
        return new GeniUserSshKeyInfo(geniUser);
    }
}
