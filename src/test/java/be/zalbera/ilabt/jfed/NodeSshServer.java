package be.zalbera.ilabt.jfed;

import java.io.IOException;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collections;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Test helper: an SSH server on loopback for the testbed stand-in's nodes (point them at it with
 * {@code TestbedStandIn.setNodeLogin}). It lets in the given user key only, runs each command with bash in the
 * node's home folder and serves SFTP.
 */
public final class NodeSshServer {
    private NodeSshServer() {
    }

    /** @return the started server; its host key is kept in {@code dir} */
    public static SshServer start(PublicKey userKey, Path dir, Path home) throws IOException {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey.ser")));
        sshd.setPublickeyAuthenticator((name, key, session) -> KeyUtils.compareKeys(userKey, key));
        sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command,
                Arrays.asList("/bin/bash", "-c", "cd '" + home + "' && " + command)).createShell(channel));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.start();
        return sshd;
    }
}
