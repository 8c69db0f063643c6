package be.zalbera.ilabt.jfed.util;

import be.zalbera.ilabt.jfed.NodeSshServer;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.BasicSshKeyInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/** An SSH proxy on loopback (RSA host key) that lets in one user key; the user's home is a temp folder. */
public class SshProxySocketImplFactoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A proxy without a known_hosts line is checked against the user's known_hosts file: only a listed key is let through. */
    @Test
    public void proxyWithoutHostKeyLineMustBeInTheUsersKnownHosts() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair user = generator.generateKeyPair();
        SshServer sshd = NodeSshServer.start(user.getPublic(), tmp.getRoot().toPath(), tmp.getRoot().toPath());
        // the proxy client takes RSA, DSA and EdDSA host keys only; no key is made before the first connection
        SimpleGeneratorHostKeyProvider hostKeys = (SimpleGeneratorHostKeyProvider) sshd.getKeyPairProvider();
        hostKeys.setAlgorithm(KeyUtils.RSA_ALGORITHM);
        File ssh = tmp.newFolder("home", ".ssh");
        String home = System.getProperty("user.home");
        System.setProperty("user.home", ssh.getParent());
        try {
            JFedConnection.SshProxyInfo proxy = new JFedConnection.SshProxyInfo("127.0.0.1", sshd.getPort(), "tester",
                    new BasicSshKeyInfo(user.getPublic(), user.getPrivate()), null);
            try {
                SshProxySocketFactory.create(proxy);
                fail("a proxy whose host key is in no known_hosts file was let through");
            } catch (IOException expected) {
            }

            String line = "[127.0.0.1]:" + sshd.getPort() + " "
                    + PublicKeyEntry.toString(hostKeys.loadKeys(null).iterator().next().getPublic()) + "\n";
            Files.write(new File(ssh, "known_hosts").toPath(), line.getBytes(StandardCharsets.UTF_8));
            assertNotNull(SshProxySocketFactory.create(proxy));
        } finally {
            System.setProperty("user.home", home);
            sshd.stop(true);
        }
    }
}
