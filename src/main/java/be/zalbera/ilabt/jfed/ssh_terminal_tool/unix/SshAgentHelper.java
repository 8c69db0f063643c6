/*
 * Starts one ssh-agent for the process by running "ssh-agent -s" and caches the shell variable
 * assignments it prints. Every later agent command runs inside a generated bash script that first
 * applies those assignments, so ssh-add and ssh-agent -k reach that agent. registerKey writes the
 * private key to a temporary file and calls ssh-add on it. It then removes the file and confirms
 * success by searching ssh-add -L output for the key's OpenSSH public key text. stopSshAgent kills
 * the agent and clears the cache, so the next command starts a new one. The only state is one
 * static field, read and written without synchronization.
 */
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

public class SshAgentHelper {
    private final static Logger LOG = LoggerFactory.getLogger(SshAgentHelper.class);

    /**
     * Raised for commands that cannot start, interrupted waits, non-zero exits when failure is not
     * allowed, and a key that is still missing after ssh-add.
     */
    public static class SshAgentHelperException extends Exception {
        public SshAgentHelperException() {
        }

        public SshAgentHelperException(String message) {
            super(message);
        }

        public SshAgentHelperException(String message, Throwable throwable) {
            super(message, throwable);
        }

        public SshAgentHelperException(Throwable throwable) {
            super(throwable);
        }

        public SshAgentHelperException(String message, Throwable throwable, boolean enableSuppression, boolean writableStackTrace) {
            super(message, throwable, enableSuppression, writableStackTrace);
        }
    }

    public static void registerKey(@Nonnull SshFilesKeyInfo sshKeyInfo) throws SshAgentHelperException {

        // Returns early when the agent already lists the key, so it is not added twice; this check
        // also starts the agent on first use.
        if(isKeyRegistered(sshKeyInfo)) {
            return;
        }

        if(sshKeyInfo.hasUnencryptedPrivateKey()) {
            TmpFile unencryptedPrivateKeyFile = sshKeyInfo.getUnencryptedPrivateKeyFile();
            // The key must be on disk before ssh-add reads it; the finally block removes the file
            // even when ssh-add exits non-zero and throws.
            unencryptedPrivateKeyFile.store();
            try {
                myCommandHelperWithinEnvironment(false, "ssh-add", unencryptedPrivateKeyFile.getFilename());
            } finally {
                unencryptedPrivateKeyFile.delete();
            }
        } else {
            TmpFile encryptedPrivateKeyFile = sshKeyInfo.getPrivateKeyFile();
            encryptedPrivateKeyFile.store();
            try {
                myCommandHelperWithinEnvironment(false, "ssh-add", encryptedPrivateKeyFile.getFilename());
            } finally {
                encryptedPrivateKeyFile.delete();
            }
        }

        // A zero exit from ssh-add is not taken as proof; the key must actually appear in the
        // ssh-add -L listing.
        if (!isKeyRegistered(sshKeyInfo)) {
            throw new SshAgentHelperException("Key did not register successfully");
        }
    }

    /**
     * Calls ssh-add -L and checks if the given key is in the output
     *
     * @return true if the key was found by ssh-add, false if not found
     */
    public static boolean isKeyRegistered(@Nonnull SshKeyInfo sshKeyInfo) throws SshAgentHelperException {
        // The cast requires an RSA public key; any other key type ends in a ClassCastException
        // here.
        String openSshFormatPubKey = KeyUtil.rsaPublicKeyToOpenSshAuthorizedKeysFormatData((RSAPublicKey) sshKeyInfo.getPublicKey());
        LOG.debug("Searching for pubkey \"" + openSshFormatPubKey + "\"");
        // With mayFail true, a non-zero exit gives null, which falls through to the not-found
        // result.
        String pubKeys = myCommandHelperWithinEnvironment(true, "ssh-add", "-L");
        if (pubKeys != null) {
            // myCommandHelper joins output lines without separators, so the split normally yields
            // one string holding all listed keys, and contains still finds the key anywhere in it.
            for (String pubKey : pubKeys.split("\n")) {
                LOG.debug("     Checking pubkey \"" + pubKey.trim() + "\"");
                if (pubKey.trim().contains(openSshFormatPubKey)) {
                    return true;
                }
            }
        }
        LOG.debug("Did not find matching pubkey in: " + pubKeys);
        return false;
    }

    /**
     * Holds the agent's variable assignment script once an agent has been started; null means none
     * is known, and the next command starts a new agent.
     */
    private static String cachedSshAgentEnvironment = null;

    @Nonnull
    public static String getSshAgentEnvironment() throws SshAgentHelperException {
        if (cachedSshAgentEnvironment != null) {
            return cachedSshAgentEnvironment;
        }
        // Shell out to run ssh-agent. It returns a shell script sources to export ssh-agent variables
        cachedSshAgentEnvironment = myCommandHelper(false, "ssh-agent", "-s");
        if (cachedSshAgentEnvironment == null) {
            throw new SshAgentHelperException("Assumption failed calling ssh-agent -s");
        }
        LOG.debug("cachedSshAgentEnvironment: " + cachedSshAgentEnvironment);

        // Drops the echo so the sourced text prints nothing besides the command's own output; for
        // example "...export SSH_AGENT_PID; echo Agent pid 4242;" loses its last part.
        cachedSshAgentEnvironment = cachedSshAgentEnvironment.replaceFirst("echo Agent pid [0-9]*;", "");

        LOG.debug("cachedSshAgentEnvironment without echo: " + cachedSshAgentEnvironment);

        return cachedSshAgentEnvironment;
    }

    public static void stopSshAgent() throws SshAgentHelperException {
        if(cachedSshAgentEnvironment == null) {
            return;
        }

        // Runs inside the cached environment so -k targets the captured agent; mayFail true means
        // an agent that is already gone does not throw, and the cache is cleared either way.
        myCommandHelperWithinEnvironment(true, "ssh-agent", "-k");
        cachedSshAgentEnvironment = null;
    }

    /**
     * @param mayFail if true no exception is thrown on failing command
     * @return output of command
     */
    @Nullable
    @Contract("false, _ -> !null")
    private static String myCommandHelperWithinEnvironment(boolean mayFail, @Nonnull String... command) throws SshAgentHelperException {

        //ensure a tmp directory exists for the helper script, if it does not yet exist, create it
        File tmpDir = new File(JFedUtils.getUserDataDirectoryFile(),"tmp");
        // mkdir creates only this last level; it does not create missing parent directories.
        if(!tmpDir.exists())
            tmpDir.mkdir();

        long nr = new Date().getTime();

        File tmpScript = new File(tmpDir,"ssh-agent-helper="+nr+".sh");

        // Calling getSshAgentEnvironment here starts the agent on first use, so every command sent
        // through this method has an agent to talk to.
        String script = "#!/bin/bash\n\n" + getSshAgentEnvironment()+"\n";

        boolean first = true;
        // The first element is written bare as the program; each later one is single-quoted so
        // bash keeps it as one literal argument, e.g. ssh-add and "/tmp/a b" become ssh-add
        // '/tmp/a b'.
        for(String c : command) {
            if (first) {
                script+=c;
            } else {
                // single quotes inside an argument are closed, escaped and reopened
                script+=" '"+c.replace("'", "'\\''")+"'";
            }
            first = false;
        }

        LOG.debug("Script: "+script);
        IOUtils.stringToFile(tmpScript, script);
        // Covers the case where myCommandHelper throws and the explicit delete below is never
        // reached.
        tmpScript.deleteOnExit();

        // The agent variables only live in this bash process, so each agent command has to go
        // through a fresh script like this one.
        String res = myCommandHelper(mayFail, "bash",tmpScript.getPath());
        LOG.debug("Script output: "+res);

        tmpScript.delete();

        return res;
    }

    /**
     * @param mayFail If true, null is returned instead of throwing an exception on a non zero exit value
     * @return output of command
     */
    @Nullable
    @Contract("false, _ -> !null")
    private static String myCommandHelper(boolean mayFail, @Nonnull String... command) throws SshAgentHelperException {
        StringBuilder res= new StringBuilder();
        LOG.debug("Starting command: " + Arrays.asList(command));


        ProcessBuilder pb = new ProcessBuilder(command);
        // Merged stderr means error text ends up in the returned output and in exception messages.
        pb = pb.redirectErrorStream(true);
        Process p = null;
        try {
            p = pb.start();
            // Closing stdin lets a command that reads input see end of input instead of waiting on
            // this process.
            p.getOutputStream().close();
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String line = null;
            // The output is read to its end before waitFor, so the child cannot stall on a full
            // pipe; lines are appended with no newline between them.
            while((line = input.readLine()) != null) {
                res.append(line);
            }
            input.close();

        } catch (IOException e) {
            LOG.error("Error executing command: "+e.getMessage(), e);
            throw new SshAgentHelperException("Exception executing command: " + Arrays.asList(command), e);
        }

        try {
            // An interrupt is logged, the interrupt flag is restored and an exception is thrown.
            p.waitFor();
        } catch (InterruptedException e) {
            LOG.warn("SshAgentHelper.myCommandHelper thread interrupted while waiting for terminal to stop", e);
            Thread.currentThread().interrupt();
            throw new SshAgentHelperException("Interrupted while waiting for command: " + Arrays.asList(command), e);
        }

        // For example, exit value 1 returns null when mayFail is true, and throws with the
        // collected output when it is false.
        if(p.exitValue() != 0) {
            if(mayFail) {
                LOG.info("SshAgentHelper command \"" + command[0] + "\" returned non zero exit value: " + p.exitValue()
                        + " output: " + res.toString());
                return null;
            } else {
                throw new SshAgentHelperException("SshAgentHelper command " + Arrays.asList(command)
                        + " returned non zero exit value: " + p.exitValue()
                        + " output: " + res.toString());
            }
        }

        return res.toString();
    }

}
