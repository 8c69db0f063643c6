/*
 * Generates an ECDSA user key with ssh-keygen, starts an Apache SSHD server on a free loopback
 * port that accepts only that key for user "tester" and runs each exec request as a local process,
 * then builds the app's ssh command for it and runs it through openInTerminal. The test passes
 * when that process ends within 30 seconds with exit code 0 and prints the echoed text. The server
 * is stopped in finally, so a failed assertion does not leave it running.
 */
package be.zalbera.ilabt.jfed.ssh_terminal_tool.standalone_test_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The app's ssh command, run without a terminal ("%"), executes a command on a loopback SSH server. */
public class SshTerminalTestAppControllerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void runsCommandOverSshOnLoopback() throws Exception {
        File key = new File(tmp.getRoot(), "id_ecdsa");
        // ssh-keygen writes the private key at key's path and the public key beside it with a .pub
        // suffix; an exit code of 0 confirms both exist before they are read.
        Process keygen = new ProcessBuilder("ssh-keygen", "-q", "-t", "ecdsa", "-N", "", "-f", key.getPath()).inheritIO().start();
        assertEquals(0, keygen.waitFor());
        // The single entry of the .pub file becomes the PublicKey that the server's authenticator
        // compares against.
        PublicKey userKey = AuthorizedKeyEntry.readAuthorizedKeys(new File(key.getPath() + ".pub").toPath()).get(0)
                .resolvePublicKey(null, PublicKeyEntryResolver.IGNORING);

        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the OS pick a free port; getPort() reports the bound port once start() has
        // run.
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tmp.getRoot().toPath().resolve("hostkey.ser")));
        // compareKeys compares key contents, so the key resolved from the file matches the key the
        // client presents.
        sshd.setPublickeyAuthenticator((user, k, session) -> "tester".equals(user) && KeyUtils.compareKeys(userKey, k));
        sshd.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        sshd.start();
        try {
            Process p = SshTerminalTestAppController.openInTerminal("%", SshTerminalTestAppController.buildSshCommand(
                    "127.0.0.1", sshd.getPort(), "tester", key, "echo hello over ssh"));
            // The timed waitFor returns false, rather than blocking forever, if ssh hangs.
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The captured output is the failure message, so a nonzero exit shows what the process
            // printed.
            assertEquals(out, 0, p.exitValue());
            assertTrue(out, out.contains("hello over ssh"));
        } finally {
            sshd.stop(true);
        }
    }
}
