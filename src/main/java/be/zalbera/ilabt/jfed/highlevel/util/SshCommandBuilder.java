/*
 * Builds a shell command line that starts an external SSH session. It fills a template from the
 * preferences, or a built-in default, with placeholders for the user, host, port and private key
 * files, and uses a second set of placeholders for an SSH jump host when a proxy is set. The
 * constructor picks the candidate keys, the setters supply the target, and build may only run once
 * hasNeededData holds. During build, keys may be unlocked through the optional password requester
 * and registered with the SSH agent, and the proxy's host key may be added to the known-hosts
 * file.
 */
package be.zalbera.ilabt.jfed.highlevel.util;

import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.PuTTYFilesKeyInfo;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshFilesKeyInfo;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfoFactory;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.preferences.CorePreferenceKey;
import be.zalbera.ilabt.jfed.ssh_terminal_tool.known_hosts.OpenSshKnownHostsFile;
import be.zalbera.ilabt.jfed.ssh_terminal_tool.unix.SshAgentHelper;
import be.zalbera.ilabt.jfed.util.common.Pair;
import be.zalbera.ilabt.jfed.util.tmp_file_helpers.PermanentFile;
import be.zalbera.ilabt.jfed.util.tmp_file_helpers.TmpFile;

import com.google.common.net.InetAddresses;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshCommandBuilder {
	private final static Logger LOG = LoggerFactory.getLogger(SshCommandBuilder.class);

	@Nonnull private final JFedGuiPreferences jFedPreferences;
	@Nonnull private final OpenSshKnownHostsFile openSshKnownHostsFile;

	/**
	 * Null means no password can be asked for, so during build any locked key that cannot return
	 * its file is skipped.
	 */
	@Nullable private final KeyPasswordRequester keyPasswordRequester;
	
	private String targetServerUserName;
	private String hostName;
	/**
	 * The value -1 marks the port as unset, and hasNeededData only accepts a positive port.
	 */
	private int port = -1;
	/**
	 * These are the keys for the target host, in order: the first usable key replaces $i, and each
	 * later key is appended as an extra -i option.
	 */
	private List<PuTTYFilesKeyInfo> sshKeyInfos;
	private JFedConnection.ProxyInfo proxyInfo;
	private boolean useSshAgent;
	private boolean forcePseudoTerminal = false;

	SshCommandBuilder(@Nonnull GeniUserProvider geniUserProvider, @Nonnull JFedGuiPreferences jFedPreferences, @Nonnull OpenSshKnownHostsFile openSshKnownHostsFile, @Nullable KeyPasswordRequester keyPasswordRequester) {
		this.jFedPreferences = jFedPreferences;
		this.openSshKnownHostsFile = openSshKnownHostsFile;
		this.keyPasswordRequester = keyPasswordRequester;

		List<PuTTYFilesKeyInfo> sshKeyInfos = new ArrayList<>();

		// add key when preferences contain SSH file paths (user wants to override which SSH key to use)
		PuTTYFilesKeyInfo customSshKeyInfo = jFedPreferences.getCustomSshKeyInfo();
		// A custom key from the preferences, when present, always comes first in the list.
		if (customSshKeyInfo != null) {
			LOG.info("ExternalSshTerminal: The preferences are overriding the SSH key used (" + customSshKeyInfo.getClass().getName() + ").");
			sshKeyInfos.add(customSshKeyInfo);
		}

		// add user SSH key when preferences want this, or when preferences want to use custom SSH key but didn't set any key file
		if (jFedPreferences.getBoolean(GuiPreferenceKey.PREF_SSH_USE_LOGIN_KEY, false) || sshKeyInfos.isEmpty()) {
			LOG.info("ExternalSshTerminal: The user's SSH key will be used.");
			sshKeyInfos.add(SshKeyInfoFactory.createGeniUserSshKeyInfo(geniUserProvider.getLoggedInGeniUser()));
		}

		this.sshKeyInfos = sshKeyInfos;
	}

	/**
	 * Returns the finished command and the key files it uses. With useDummyValuesForKeysIfNeeded
	 * set, any key file that is not a PermanentFile appears as "<PEM file>" and no files are
	 * collected. Throws IllegalStateException when hasNeededData is false, and RuntimeException
	 * when no key could fill $i.
	 */
	public Pair<String, List<TmpFile>> build(boolean useDummyValuesForKeysIfNeeded) {
		if (!hasNeededData())
			throw new IllegalStateException("Cannot build: not all needed setters were called");

		List<TmpFile> tmpFiles = new ArrayList<>();

		if( useSshAgent ) {
			for (PuTTYFilesKeyInfo keyInfo : sshKeyInfos) {
				// The cast requires every listed key to be an SshFilesKeyInfo; any other type
				// throws ClassCastException.
				SshFilesKeyInfo sshKeyInfo = (SshFilesKeyInfo) keyInfo;

				try {
					if (!unlockIfNeeded(sshKeyInfo)){
						LOG.warn("Skipping ssh agent key because user did not unlock it.");
						continue;
					}
					SshAgentHelper.registerKey(sshKeyInfo);
				} catch (Exception e) {
					LOG.warn("ssh-add failed: sshKeyInfo.hasUnencryptedPrivateKey=" + sshKeyInfo.hasUnencryptedPrivateKey(), e);
				}
			}
		}

		String resSshCommand;

		if (proxyInfo == null) {
			resSshCommand = jFedPreferences.getString(GuiPreferenceKey.PREF_COMMAND_SSH);
			if (resSshCommand == null)
				resSshCommand = "ssh -A -X -oServerAliveInterval=120 -i '$i' $u@$h -oPort=$p";
		} else {
			assert proxyInfo instanceof JFedConnection.SshProxyInfo;
			JFedConnection.SshProxyInfo sshProxyInfo = (JFedConnection.SshProxyInfo) proxyInfo;

			// The jump host's key is recorded in the known-hosts file only when the proxy info
			// carries one.
			if(sshProxyInfo.getHostKey() != null)
				openSshKnownHostsFile.addKnownHost(sshProxyInfo.getHostname(), sshProxyInfo.getHostKey());

			resSshCommand = jFedPreferences.getString(GuiPreferenceKey.PREF_COMMAND_SSH_PROXY);
			if (resSshCommand == null)
				resSshCommand = "ssh -A -X -oServerAliveInterval=120 -i '$i' $u@$h -oPort=$p -oProxyCommand=\"ssh -i '$I' -oPort=$P $U@$H -W %h:%p\"";

			// String.replace is case sensitive, so replacing $P here leaves the target's $p
			// untouched for later.
			resSshCommand = resSshCommand.replace("$P", "" + sshProxyInfo.getPort());
			resSshCommand = resSshCommand.replace("$H", sshProxyInfo.getHostname());
			resSshCommand = resSshCommand.replace("$U", sshProxyInfo.getUsername());

			if (sshProxyInfo.getSshKeyInfo() != null) {
				assert sshProxyInfo.getSshKeyInfo() instanceof SshFilesKeyInfo : "sshProxyInfo.getSshKeyInfo() -> " + sshProxyInfo.getSshKeyInfo().getClass().getName();
				SshFilesKeyInfo sshFilesKeyInfo = (SshFilesKeyInfo) sshProxyInfo.getSshKeyInfo();

				if (useDummyValuesForKeysIfNeeded) {
					// A locked key that cannot return its locked file gives null, which is not a
					// PermanentFile, so it shows as "<PEM file>".
					TmpFile tmpFile = (sshFilesKeyInfo.isLocked() && !sshFilesKeyInfo.canReturnLockedPrivateKeyFile()) ? null : sshFilesKeyInfo.getPrivateKeyFile();
					if (tmpFile instanceof PermanentFile) {
						resSshCommand = resSshCommand.replace("$I", tmpFile.getFilename());
					} else {
						resSshCommand = resSshCommand.replace("$I", "<PEM file>");
					}
				} else {
					if( useSshAgent ) {
						if (!unlockIfNeeded(sshFilesKeyInfo)){
							LOG.warn("Skipping ssh agent key because user did not unlock it.");
						} else {
							TmpFile tmpFile = sshFilesKeyInfo.getPrivateKeyFile();
							tmpFiles.add(tmpFile);
							resSshCommand = resSshCommand.replace("$I", tmpFile.getFilename());
							try {
								SshAgentHelper.registerKey(sshFilesKeyInfo);
							} catch (SshAgentHelper.SshAgentHelperException e) {
								LOG.error("Problem registering user SSH keys when starting terminal. Login might fail.", e);
							}
						}
					} else {
						TmpFile tmpFile = sshFilesKeyInfo.getUnencryptedPrivateKeyFile();
						tmpFiles.add(tmpFile);
						resSshCommand = resSshCommand.replace("$I", tmpFile.getFilename());
					}
				}
			}

			//fix IPv6 hostname for ProxyCommand
			boolean isIpv6hostName = hostName.contains(":") && InetAddresses.isInetAddress(hostName);
			// For an address such as 2001:db8::1, " -W %h:%p" becomes " -W [%h]:%p", so the port
			// colon stays apart from the address's own colons.
			if (isIpv6hostName) {
				String proxyCommandPattern = " -W %h:%p";
				if (resSshCommand.contains(proxyCommandPattern)) {
					resSshCommand = resSshCommand.replace(proxyCommandPattern, " -W [%h]:%p");
				}
			}
		}

		// force using ssh pseudo terminal?
		if(forcePseudoTerminal) {
			// Only a leading "ssh " is changed; a template starting with a path such as
			// /usr/bin/ssh is left as it is.
			resSshCommand = resSshCommand.replaceFirst("^ssh ","ssh -tt ");
		}
		//set port and hostname of end host
		resSshCommand = resSshCommand.replace("$p","" + port);
		resSshCommand = resSshCommand.replace("$h",hostName);
		//replace user name in sshCommand
		resSshCommand = resSshCommand.replace("$u",targetServerUserName);

		String iReplacement = null;

		// The form of -i found here is reused for extra keys: with "-i '$i'" and keys a and b, $i
		// becomes "a' -i 'b", which yields -i 'a' -i 'b'.
		boolean isDefaultIOption = resSshCommand.contains("-i $i");
		boolean isQuotedDefaultIOption = resSshCommand.contains("-i '$i'");
		boolean isDoubleQuotedDefaultIOption = resSshCommand.contains("-i \"$i\"");
		if ((!isDefaultIOption) && (!isQuotedDefaultIOption) && (!isDoubleQuotedDefaultIOption)) {
			LOG.warn("isDefaultIOption=false for sshCommand=\"" + resSshCommand + "\"");
		}

		for (PuTTYFilesKeyInfo keyInfo : sshKeyInfos) {
			SshFilesKeyInfo sshKeyInfo = (SshFilesKeyInfo) keyInfo;

			LOG.debug("launchTerminal sshKeyInfo class: " + sshKeyInfo.getClass().getName() + " isDefaultIOption=" + isDefaultIOption + " iReplacement=\"" + iReplacement + "\"");

			// A locked key the user does not unlock is skipped; if every key is skipped,
			// iReplacement stays null and build throws below.
			if (!unlockIfNeeded(sshKeyInfo)){
				LOG.warn("Skipping command key because user did not unlock it.");
				continue;
			}
			TmpFile privKeyFile = sshKeyInfo.getPrivateKeyFile();

			String privKeyFilename;

			// In dummy mode no files are added to tmpFiles.
			if (useDummyValuesForKeysIfNeeded) {
				if (privKeyFile instanceof PermanentFile) {
					privKeyFilename = privKeyFile.getFilename();
				} else
					privKeyFilename = "<PEM file>";
			} else {
				privKeyFilename = privKeyFile.getFilename();
				tmpFiles.add(privKeyFile);
			}

			// A key without a filename stops the whole build instead of being skipped.
			if (privKeyFilename != null) {
				if (iReplacement == null) {
					iReplacement = privKeyFilename;
				} else {
					if ((isDefaultIOption) || (isQuotedDefaultIOption) || (isDoubleQuotedDefaultIOption)) {
						if (isDefaultIOption)
							iReplacement += " -i " + privKeyFilename;
						if (isQuotedDefaultIOption)
							iReplacement += "' -i '" + privKeyFilename;
						if (isDoubleQuotedDefaultIOption)
							iReplacement += "\" -i \"" + privKeyFilename;
					} else {
						// For other templates, only the first key reaches the command.
						LOG.warn("sshCommand used is not using default openSSH -i option -> Will only use first private key to login!");
					}
				}
			} else {
				throw new RuntimeException("No private key file specified, cannot use SSH login. sshKeyInfo class: " + sshKeyInfo.getClass().getName());
			}
		}

		if (iReplacement != null)
			LOG.debug("Using final iReplacement=\"" + iReplacement + "\"");
		else
			throw new RuntimeException("Could not replace $i in sshCommand");

		// $i is replaced last, after $h, $u and $p, so a key path is not scanned again for those
		// placeholders.
		resSshCommand = resSshCommand.replace("$i", iReplacement);

		return new Pair<>(resSshCommand, tmpFiles);
	}

	/**
	 * Returns false only when the key is locked, cannot return its locked file and no password
	 * comes back. Otherwise it unlocks the key with the password given, or leaves the key as it
	 * is, and returns true.
	 */
	private boolean unlockIfNeeded(@Nonnull SshFilesKeyInfo sshKeyInfo){
		if (sshKeyInfo.isLocked() && !sshKeyInfo.canReturnLockedPrivateKeyFile()) {
			// without a requester, no password can be given and the key is ignored
			char[] pass = keyPasswordRequester == null ? null : keyPasswordRequester.requestPassword("PEM Key requires a password to unlock (key will be ignored if no password given)");
			if(pass == null)
				return false;
			sshKeyInfo.unlock(pass);
		}
		return true;
	}
	
	public void setTargetServerUserName(@Nonnull String targetServerUserName) {
		this.targetServerUserName = targetServerUserName;
	}
	public void setHostName(@Nonnull String hostName) {
		this.hostName = hostName;
	}
	public void setPort(int port) {
		this.port = port;
	}
	/**
	 * Replaces the keys chosen by the constructor, including the custom and login keys.
	 */
	public void overrideSshKeyInfos(@Nonnull List<PuTTYFilesKeyInfo> sshKeyInfos) {
		this.sshKeyInfos = sshKeyInfos;
	}
	public void setProxyInfo(@Nullable JFedConnection.ProxyInfo proxyInfo) {
		this.proxyInfo = proxyInfo;
	}
	public void setUseSshAgent(boolean useSshAgent) {
		this.useSshAgent = useSshAgent;
	}
	/**
	 * This check does not look at sshKeyInfos or proxyInfo, because a proxy is optional.
	 */
	public boolean hasNeededData() {
		return (targetServerUserName!=null) && (hostName!=null) && (port>0);
	}
	public void setForcePseudoTerminal(boolean forcePseudoTerminal) {
		this.forcePseudoTerminal = forcePseudoTerminal;
	}

	public String getTargetServerUserName() {
		return targetServerUserName;
	}

	public String getHostName() {
		return hostName;
	}

	public int getPort() {
		return port;
	}

	public List<PuTTYFilesKeyInfo> getSshKeyInfos() {
		return sshKeyInfos;
	}

	public JFedConnection.ProxyInfo getProxyInfo() {
		return proxyInfo;
	}

	public boolean isUseSshAgent() {
		return useSshAgent;
	}

	public boolean isForcePseudoTerminal() {
		return forcePseudoTerminal;
	}

	/**
	 * requestPassword returns null when no password is given, and the key is then skipped.
	 */
	public interface KeyPasswordRequester {
		@Nullable
		public char[] requestPassword(String prompt);
	}
}
