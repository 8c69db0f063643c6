package be.zalbera.ilabt.jfed.ssh_terminal_tool.known_hosts;

import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes known hosts from/to file.
 *
 */
@Singleton
public class OpenSshKnownHostsFile {
	private static final Logger LOG = LoggerFactory.getLogger(OpenSshKnownHostsFile.class);
	
	private final File knownHostsFile;
	
	public OpenSshKnownHostsFile(File knownHostsFile) {
		this.knownHostsFile = knownHostsFile;
	}
	
	@Inject
	public OpenSshKnownHostsFile() {
		File userHomeDir = new File( System.getProperty("user.home"));
		File userSshDir = new File(userHomeDir, ".ssh");
		knownHostsFile = new File(userSshDir, "known_hosts");
	}
	
	/**
	 * Add public host key for hostname to known_hosts file.
	 * 
	 * @param hostname the hostname
	 * @param publicKey the public key
	 */
	public void addKnownHost(String hostname, PublicKey publicKey){
		
		if (!(publicKey instanceof RSAPublicKey)){
			LOG.warn("publicKey must be RSAPublicKey: aborting adding host key");
			return;
		}
		
		RSAPublicKey rsaPubKey = (RSAPublicKey)publicKey;
		String knownHostFormatPublicKey = KeyUtil.rsaPublicKeyToOpenSshAuthorizedKeysFormatData(rsaPubKey);
		
		addKnownHost(hostname, knownHostFormatPublicKey);
	}
	
	/**
	 * Add public host key for hostname to known_hosts file.
	 *
	 * @param hostname the hostname
	 * @param origKnownHostFormatPublicKey the public key in OpenSSH known hosts format
	 */
	public void addKnownHost(String hostname, String origKnownHostFormatPublicKey){
		// Collapses runs of spaces, tabs and newlines into single spaces so split(" ") yields no
		// empty parts. For example, " node1  ssh-rsa\tAAAA\n" becomes "node1 ssh-rsa AAAA", which
		// has 3 parts.
		String knownHostFormatPublicKey = origKnownHostFormatPublicKey.trim().replaceAll("[ \n\t]+", " ");
		
		String[] knownHostFormatPublicKeyParts = knownHostFormatPublicKey.split(" ");
		// Accepts 1 part (payload only), or 3 or 4 parts (host, type, payload, comment). 2 parts,
		// or 5 or more, throw. After this step the variable holds only the base64 payload.
		if (knownHostFormatPublicKeyParts.length == 1){
			//format: "AAAAB3[...]" (base64 payload only)
			//format is already ok
		} else if (knownHostFormatPublicKeyParts.length == 3 || knownHostFormatPublicKeyParts.length == 4) {
			//format: "example.com ssh-rsa AAAAB3[...] comment"
			//hostnames: index 0, key type: index 1, base64 payload: index 2, comment: index 3
			
			knownHostFormatPublicKey = knownHostFormatPublicKeyParts[2];
			if (!Objects.equals(knownHostFormatPublicKeyParts[1], "ssh-rsa")){
				throw new RuntimeException("Unknown format of known host key ("+knownHostFormatPublicKeyParts.length+" parts, part 2 should be ssh-rsa but is "+knownHostFormatPublicKeyParts[1]+"): \""+knownHostFormatPublicKey+"\"");
			}
		} else {
			throw new RuntimeException("Unknown format of known host key ("+knownHostFormatPublicKeyParts.length+" parts): \""+knownHostFormatPublicKey+"\"");
		}
		
		LOG.debug("addKnownHost called for "+hostname+" -> "+knownHostFormatPublicKey);
		
		// A missing file is never created here; the key is silently not stored.
		if (!knownHostsFile.exists()){
			LOG.warn("No ~/.ssh/known_hosts file found: aborting adding host key");
			return;
		}
		
		try {

			// Checking before appending keeps repeated calls from adding duplicate lines.
			if (knowsHost(hostname, knownHostFormatPublicKey)){
				LOG.warn("Host key is already added: aborting adding host key");
				return;
			}

			// The line is written with the plain hostname, not a hashed one.
			String knownHostsLine = hostname + " ssh-rsa "+knownHostFormatPublicKey;
			LOG.debug("addKnownHost is adding a known hosts line: "+knownHostsLine);
			
			// The whole file is read only to see whether the last line is terminated. An empty
			// file also counts as not ending in "\n", so a blank line is written first.
			String knownHostsContent = IOUtils.fileToString(knownHostsFile);
			boolean endsWithNewline = knownHostsContent.endsWith("\n");
			
			// Append mode leaves existing entries untouched.
			PrintWriter pw = new PrintWriter(new FileWriter(knownHostsFile, true)); //true -> append
			pw.println( (endsWithNewline ? "" : "\n") + knownHostsLine);
			pw.close();
			
		} catch (IOException e) {
			LOG.warn("Failed to add to known_hosts: "+e.getMessage(), e);
		}
	}
	
	/**
	 * Check if known_hosts file already contains host for a certain public key
	 * @param hostname the hostname
	 * @param publicKey the public key
	 * @return true if matching host key already present
	 * @throws IOException if fails to read known hosts file
	 */
	public boolean knowsHost(String hostname, PublicKey publicKey) throws IOException {
		
		if (!(publicKey instanceof RSAPublicKey)){
			throw new RuntimeException("Only RSAPublicKey supported for now");
		}
		
		RSAPublicKey rsaPubKey = (RSAPublicKey)publicKey;
		String knownHostFormatPublicKey = KeyUtil.rsaPublicKeyToOpenSshAuthorizedKeysFormatData(rsaPubKey);
		
		return knowsHost(hostname, knownHostFormatPublicKey);
	}
	
	/**
	 * Check if known_hosts file already contains host for a certain public key
	 * @param hostname the hostname
	 * @param origKnownHostFormatPublicKey the public key in OpenSSH known hosts format
	 * @return true if matching host key already present
	 * @throws IOException if fails to read known hosts file
	 */
	public boolean knowsHost(String hostname, String origKnownHostFormatPublicKey) throws IOException {
		// Unlike addKnownHost, whitespace is not collapsed here. The input must already be
		// separated by single spaces, or the part count and indexes shift.
		String knownHostFormatPublicKey = origKnownHostFormatPublicKey;
		
		String[] knownHostFormatPublicKeyParts = knownHostFormatPublicKey.split(" ");
		if (knownHostFormatPublicKeyParts.length == 1){
			//format: "AAAAB3[...]" (base64 payload only)
			//format is already ok
		} else if (knownHostFormatPublicKeyParts.length == 3 || knownHostFormatPublicKeyParts.length == 4) {
			//format: "example.com ssh-rsa AAAAB3[...] comment"
			//hostnames: index 0, key type: index 1, base64 payload: index 2, comment: index 3
			
			knownHostFormatPublicKey = knownHostFormatPublicKeyParts[2];
			if (!Objects.equals(knownHostFormatPublicKeyParts[1], "ssh-rsa")){
				throw new RuntimeException("Unknown format of known host key ("+knownHostFormatPublicKeyParts.length+" parts, part 2 should be ssh-rsa but is "+knownHostFormatPublicKeyParts[1]+"): \""+knownHostFormatPublicKey+"\"");
			}
		}else {
			throw new RuntimeException("Unknown format of known host key ("+knownHostFormatPublicKeyParts.length+" parts): \""+knownHostFormatPublicKey+"\"");
		}
		
		
		try {
			//use ssh-keygen: more easy and least chance of flaws!
			String sshKeyGenRes = myCommandHelper(true, "ssh-keygen", "-F", hostname, "-f", knownHostsFile.getPath());
			// A null result (non-zero exit, or the command could not be started) drops through to
			// the line scan below.
			if (sshKeyGenRes != null){
				return sshKeyGenRes.contains(knownHostFormatPublicKey);
			}
		} catch (Exception e) {
			LOG.warn("Error while calling ssh-keygen: "+e.getMessage(), e);
		}
		
		LOG.warn("Using flawed callback to determine if host is in known_hosts");
		
		//fallback
		
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(knownHostsFile));
			
			// Hashed hostnames do not match in this scan; those are found only through ssh-keygen.
			for (String line = br.readLine(); line!=null; line = br.readLine()){
				if (line.contains(knownHostFormatPublicKey)
						&& line.contains(hostname)
					){
					//only checks that both hostname and key occur somewhere on the line
					return true;
				}
			}

			return false;
		} finally {
			if (br != null)
				br.close();
		}
	}
	
	/**
	 * Returns the output with stderr merged and lines joined without separators. Returns null on
	 * IOException, or on a non-zero exit when mayFail is true. Otherwise a non-zero exit throws.
	 */
	private static String myCommandHelper(boolean mayFail, String... command){
		LOG.debug("Starting command: "+ Arrays.asList(command));
		ProcessBuilder pb = new ProcessBuilder(command);
		pb = pb.redirectErrorStream(true);
		try {
			Process p = pb.start();
			// Closing stdin gives the child end-of-input instead of leaving it waiting for input
			// that never comes.
			p.getOutputStream().close();
		
			BufferedReader input =
					new BufferedReader
							(new InputStreamReader(p.getInputStream()));
			String line;

			StringBuilder res = new StringBuilder();
			// All output is read before waitFor, so the child cannot stall on a full pipe.
			while ((line = input.readLine()) != null){
				res.append(line);
			}

			input.close(); 
			try {
				p.waitFor();
			} catch (InterruptedException ex) {
				LOG.warn("SshAgentHelper.myCommandHelper thread interrupted while waiting for terminal to stop", ex);
			}
			
			if (p.exitValue() != 0){
				if (mayFail){
					LOG.info("SshAgentHelper command \""+command[0]+"\" returned non zero exit value: "+p.exitValue()+" output: "+res.toString());
					return null;
				} else {
					throw new RuntimeException("SshAgentHelper command \""+command[0]+"\" returned non zero exit value: "+p.exitValue()+" output: "+res.toString());
				}
			}
			
			return res.toString();
		} catch (IOException ex){
			LOG.error("Error executing command: "+ex.getMessage(), ex);
			return null;
		}
	}
	
}
