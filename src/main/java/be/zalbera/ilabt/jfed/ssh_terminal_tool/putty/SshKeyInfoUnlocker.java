/*
 * Unlocks a locked key; returning false makes PageantHelper skip it.
 */
package be.zalbera.ilabt.jfed.ssh_terminal_tool.putty;

import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfo;

public interface SshKeyInfoUnlocker {
	boolean unlock(SshKeyInfo keyInfo);
}
