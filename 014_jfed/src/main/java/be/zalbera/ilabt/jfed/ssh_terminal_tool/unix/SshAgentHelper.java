package be.zalbera.ilabt.jfed.ssh_terminal_tool.unix;

import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfo;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshFilesKeyInfo;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.JFedUtils;
import be.zalbera.ilabt.jfed.util.KeyUtil;
import be.zalbera.ilabt.jfed.util.tmp_file_helpers.TmpFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jetbrains.annotations.Contract;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ssh-agent helps with logging in using SSH with an encrypted private key.
 * 
 */
public class SshAgentHelper {
	private static final Logger LOG = LoggerFactory.getLogger(SshAgentHelper.class);

	public static class SshAgentHelperException extends Exception {
		public SshAgentHelperException() {
		}

		public SshAgentHelperException(String s) {
			super(s);
		}

		public SshAgentHelperException(String s, Throwable throwable) {
			super(s, throwable);
		}

		public SshAgentHelperException(Throwable throwable) {
			super(throwable);
		}

		public SshAgentHelperException(String s, Throwable throwable, boolean b, boolean b1) {
			super(s, throwable, b, b1);
		}
	}

	/**
	 * Register ssh key in running ssh-agent
	 * @param sshKeyInfo the ssh key info
	 * @throws SshAgentHelperException: when failed to register key, or when registering key silently failed
	 */
	public static void registerKey(@Nonnull SshFilesKeyInfo sshKeyInfo) throws SshAgentHelperException {
		// Returning early avoids adding a key the agent already holds.
		if (isKeyRegistered(sshKeyInfo))
			return;
		if(sshKeyInfo.hasUnencryptedPrivateKey() ){
			//get unencrypted version and use it to save unencrypted in ssh-agent
			//(without this, it asks for a pass phrase!)
			TmpFile unencryptedPrivateKeyFile = sshKeyInfo.getUnencryptedPrivateKeyFile();
			// The temporary key file exists only for the duration of the ssh-add call.
			unencryptedPrivateKeyFile.store();
			try {
				myCommandHelperWithinEnvironment(false, "ssh-add", unencryptedPrivateKeyFile.getFilename());
			} finally {
				unencryptedPrivateKeyFile.delete();
			}
		} else {
			if(sshKeyInfo.canReturnLockedPrivateKeyFile()){
				TmpFile encryptedPrivateKeyFile = sshKeyInfo.getPrivateKeyFile();
				encryptedPrivateKeyFile.store();
				//add the locked private key file without giving a pass phrase
				try {
					myCommandHelperWithinEnvironment(false, "ssh-add", encryptedPrivateKeyFile.getFilename());
				} finally {
					encryptedPrivateKeyFile.delete();
				}
			} else {
				throw new SshAgentHelperException("Key did not register successfully, because no access to private key file, not even to locked version");
			}
		}
		
		//check
		if (!isKeyRegistered(sshKeyInfo)){
			throw new SshAgentHelperException("Key did not register successfully");
		}
	}
	
	/**
	 * Check if sshKeyInfo is registered in running ssh-agent
	 * @param sshKeyInfo the ssh key info
	 * @return true if sshKeyInfo is registered
	 * @throws SshAgentHelperException: calling running ssh-agent failed
	 */
	public static boolean isKeyRegistered(@Nonnull SshKeyInfo sshKeyInfo) throws SshAgentHelperException {
		// Only RSA keys are handled; any other key type fails this cast.
		RSAPublicKey rsaPubKey = (RSAPublicKey)sshKeyInfo.getPublicKey();
		String openSshFormatPubKey = KeyUtil.rsaPublicKeyToOpenSshAuthorizedKeysFormatData(rsaPubKey);
		
		LOG.debug("Searching for pubkey \""+openSshFormatPubKey+"\"");
		
		//check list of keys in ssh-agent
		String pubKeys = myCommandHelperWithinEnvironment(true, "ssh-add", "-L");
		if (pubKeys != null){
			// Output lines arrive already joined, so this split usually yields one element. The
			// substring test still searches every listed key.
			for (String pubKey: pubKeys.split("\n")){
				LOG.debug("     Checking pubkey \""+pubKey.trim()+"\"");
				if (pubKey.trim().contains(openSshFormatPubKey)){
					//key is already in ssh-agent
					return true;
				}
			}
		}
		LOG.debug("Did not find matching pubkey in: "+pubKeys);
		return false;
	}
	
	/**
	 * Shell snippet from ssh-agent -s, reused so every command talks to the same agent. null means
	 * this class has no running agent.
	 */
	private static String cachedSshAgentEnvironment = null;

	/**
	 * Get current ssh-agent environment and runs ssh-agent -s if needed
	 * @return ssh-agent environment
	 * @throws SshAgentHelperException: calling ssh-agent failed
	 */
	@Nonnull
	public static String getSshAgentEnvironment() throws SshAgentHelperException {
		if (cachedSshAgentEnvironment != null)
			return cachedSshAgentEnvironment;
		
		// The first call starts a new agent; a non-zero exit throws instead of returning null.
		cachedSshAgentEnvironment = myCommandHelper(false, "ssh-agent", "-s");
		if (cachedSshAgentEnvironment == null)
			throw new SshAgentHelperException("Assumption failed calling ssh-agent -s");

		LOG.debug("cachedSshAgentEnvironment: "+cachedSshAgentEnvironment);
		//remove echo command to prevent spam
		//ex:  SSH_AUTH_SOCK=/tmp/ssh-eM533vKzWuuU/agent.19612; export SSH_AUTH_SOCK;
		//		SSH_AGENT_PID=19613; export SSH_AGENT_PID;
		//		echo Agent pid 19613;
		cachedSshAgentEnvironment = cachedSshAgentEnvironment.replaceFirst("echo Agent pid [0-9]*;", "");
		LOG.debug("cachedSshAgentEnvironment without echo: "+cachedSshAgentEnvironment);
		return cachedSshAgentEnvironment;
	}
	
	/**
	 * Stop running ssh-agent.
	 * No need to do this, but it is more clean to do this.
	 * @throws SshAgentHelperException: stopping failed
	 */
	public static void stopSshAgent() throws SshAgentHelperException {
		// Only an agent started through this class is killed. Clearing the cache makes the next
		// call start a fresh agent.
		if (cachedSshAgentEnvironment != null){
			//kill ssh-agent (not really needed)
			myCommandHelperWithinEnvironment(true, "ssh-agent", "-k");
			cachedSshAgentEnvironment = null;
		}
	}
	
	@Nullable
	@Contract("false, _ -> !null")
	private static String myCommandHelperWithinEnvironment(boolean mayFail, @Nonnull String... command) throws SshAgentHelperException {
		File tmpDir = new File(JFedUtils.getUserDataDirectoryFile(), "tmp");
		if (!tmpDir.exists()){
			// mkdir creates only the last directory level.
			tmpDir.mkdir();
		}
		long nr = new Date().getTime();
		File tmpScript = new File(tmpDir, "ssh-agent-helper="+nr+".sh");
		// The exported variables come first so the command sees SSH_AUTH_SOCK and SSH_AGENT_PID.
		// This call may start the agent.
		String script = "#!/bin/bash\n\n"+getSshAgentEnvironment()+"\n";
		boolean first = true;
		// The program name stays bare and each argument becomes one single-quoted word. For
		// example, it's becomes 'it'\''s'.
		for (String c: command){
			if (first){
				script += c;
			} else {
				//escape single quotes so the argument stays one single-quoted shell word
				script += (" '"+c.replace("'", "'\\''")+"'");
			}
			first = false;
		}
		LOG.debug("Script: "+script);
		IOUtils.stringToFile(tmpScript, script);
		// deleteOnExit is a fallback in case the delete below is never reached.
		tmpScript.deleteOnExit();
		String res = myCommandHelper(mayFail, "bash", tmpScript.getPath());
		LOG.debug("Script output: "+res);
		tmpScript.delete();
		return res;
	}
	
	@SuppressWarnings("UnusedAssignment")
	@Nullable
	@Contract("false, _ -> !null")
	private static String myCommandHelper(boolean mayFail, @Nonnull String... command) throws SshAgentHelperException {
		StringBuilder res = new StringBuilder();
		
		LOG.debug("Starting command: "+ Arrays.asList(command));
		ProcessBuilder pb = new ProcessBuilder(command);
		pb = pb.redirectErrorStream(true);
		Process p;
		try {
			p = pb.start();
			// Closing stdin keeps commands such as ssh-add from waiting on input.
			p.getOutputStream().close();
		
			BufferedReader input =
					new BufferedReader
							(new InputStreamReader(p.getInputStream()));
			String line = null;
			while ((line = input.readLine()) != null){
				res.append(line);
			}

			input.close(); 
		} catch (IOException ex){
			LOG.error("Error executing command: "+ex.getMessage(), ex);
			throw new SshAgentHelperException("Exception executing command: "+ Arrays.asList(command), ex);
		}
		// Waiting happens only after all output is read, so the child cannot block on a full pipe.
		try {
			p.waitFor();
		} catch (InterruptedException ex) {
			LOG.warn("SshAgentHelper.myCommandHelper thread interrupted while waiting for terminal to stop", ex);
			Thread.currentThread().interrupt();
			throw new SshAgentHelperException("Interrupted while waiting for command: " + Arrays.asList(command), ex);
		}

		if (p.exitValue() != 0){
			if (mayFail){
				LOG.info("SshAgentHelper command \""+command[0]+"\" returned non zero exit value: "+p.exitValue()+" output: "+res.toString());
				return null;
			} else {
				throw new SshAgentHelperException("SshAgentHelper command "+ Arrays.asList(command) +" returned non zero exit value: "+p.exitValue()+" output: "+res.toString());
			}
		}

		return res.toString();
	}
}
