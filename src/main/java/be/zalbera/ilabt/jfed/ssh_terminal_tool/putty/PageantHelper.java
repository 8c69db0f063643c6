/*
 * Loads PuTTY-format private keys into the Pageant SSH agent through a jsch agent proxy. If no
 * agent answers, it launches pageant.exe from the configured PuTTY directory and retries once.
 * Each key is skipped if its public key is already loaded or it stays locked after unlocking, and
 * only RSA CRT keys are added.
 */
package be.zalbera.ilabt.jfed.ssh_terminal_tool.putty;

import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.PuTTYFilesKeyInfo;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import com.jcraft.jsch.agentproxy.AgentProxy;
import com.jcraft.jsch.agentproxy.AgentProxyException;
import com.jcraft.jsch.agentproxy.Connector;
import com.jcraft.jsch.agentproxy.ConnectorFactory;
import com.jcraft.jsch.agentproxy.Identity;

import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class PageantHelper {
	private static final Logger LOG = LoggerFactory.getLogger(PageantHelper.class);

	private final JFedPreferences jFedPreferences;

	@Inject
	public PageantHelper(JFedPreferences jFedPreferences) {
		this.jFedPreferences = jFedPreferences;
	}

	/**
	 * Returns null when the connector cannot be created. Callers must check both null and
	 * isRunning().
	 */
	@Nullable
	private static AgentProxy getAgentProxy() {
		try {
			Connector connector = ConnectorFactory.getDefault().createConnector();

			return new AgentProxy(connector);
		} catch (AgentProxyException e) {
			LOG.error("Could not initialize agent connector");
		}
		return null;
	}

	/**
	 * A null or empty collection returns before pageant is started. Null elements inside the
	 * collection are skipped one by one.
	 */
	public synchronized void registerKeys(@Nullable Collection<? extends PuTTYFilesKeyInfo> sshKeyInfos, SshKeyInfoUnlocker unlocker) {
		if (sshKeyInfos == null || sshKeyInfos.isEmpty())
			return;

		@Nullable
		AgentProxy agentProxy = getAgentProxy();
		if (agentProxy == null || !agentProxy.isRunning()) { // pageant doesn't run; start it
			// The path is the PuTTY directory preference joined with "pageant.exe".
			String cmd = jFedPreferences.getFile(GuiPreferenceKey.PREF_PUTTY_DIRECTORY).getPath() + File.separator + "pageant.exe";
			try {
				executeCommand(Collections.singletonList(cmd));
			} catch (IOException e) {
				LOG.error("Error while executing pageant");
			}

			// A fixed pause before the single retry, and an interrupt is ignored. If the agent
			// still does not answer, the error below is logged and no keys are added.
			try { Thread.sleep(750); } catch (InterruptedException ignoredException) { }


			// try again
			agentProxy = getAgentProxy();
		}
		if (agentProxy != null && agentProxy.isRunning()) { // pageant is running; add the keys
			// This list is built once from the agent's identities before the loop. Loaded keys are
			// matched by Objects.equals against each key's PublicKey.
			final List<PublicKey> existingPubkeys = Arrays.stream(agentProxy.getIdentities())
					.map(Identity::getBlob)
					.map(KeyUtil::blobToPublicKey)
					.collect(Collectors.toList());

			// This effectively final copy lets the lambda capture the reassigned proxy.
			final AgentProxy finalAgentProxy = agentProxy;

			sshKeyInfos.forEach(keyInfo -> {
				if (keyInfo == null) {
					LOG.warn("Skipping a null keyInfo");
					return;
				}

				boolean alreadyLoaded = existingPubkeys.stream().anyMatch(existingKey -> Objects.equals(keyInfo.getPublicKey(), existingKey));
				if (alreadyLoaded) {
					LOG.debug("Skipping already loaded key {}", keyInfo.getComment());
					return;
				}
				if (keyInfo.isLocked()) {
					// A false result skips only this key.
					boolean success = unlocker.unlock(keyInfo);
					if (!success)
						return;
				}

				if (!(keyInfo.getPrivateKey() instanceof RSAPrivateCrtKey)) {
					LOG.warn("Skipping a private key that isn't of type RSAPrivateCrtKey");
					return;
				}
				LOG.trace("Registering {} to pageant", keyInfo.getPublicKey());
				// A null comment is sent as an empty string.
				finalAgentProxy.addIdentity(KeyUtil.keyToSshAgent((RSAPrivateCrtKey) keyInfo.getPrivateKey(), keyInfo.getComment() != null ? keyInfo.getComment() : ""));
			});

		} else
			LOG.error("Could not create an agent proxy. Is Pageant running?");
	}

	/**
	 * exec() starts the process and returns without waiting for it.
	 */
	private static void executeCommand(List<String> command) throws IOException {
		Runtime.getRuntime().exec(command.toArray(new String[command.size()]));
	}
}
