package be.zalbera.ilabt.jfed.experimenter_gui.util;

import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The ssh call the GUI opens in a terminal for a node login: through the node's SSH proxy, on its port. */
public class SSHTerminalUtilTest {
    @Test
    public void directLoginOnDefaultPort() {
        BasicStringRspec.LoginService login = new BasicStringRspec.LoginService("ssh-keys", "node1.example.org", 22, "alice", null);
        assertEquals("ssh alice@node1.example.org", SSHTerminalUtil.buildSshCommand(login));
    }

    @Test
    public void loginThroughProxyOnOtherPort() {
        JFedConnection.SshProxyInfo proxy = new JFedConnection.SshProxyInfo("bastion.example.org", 2222, "alice", null, null);
        BasicStringRspec.LoginService login = new BasicStringRspec.LoginService("ssh-keys", "node1.example.org", 30022, "alice", proxy);
        assertEquals("ssh -J alice@bastion.example.org:2222 -p 30022 alice@node1.example.org", SSHTerminalUtil.buildSshCommand(login));
    }

    /** Run by bash, as the terminal line is, a login name with a quote reaches ssh as one argument. */
    @Test
    public void loginNameWithQuoteReachesSshAsOneArgument() throws Exception {
        JFedConnection.SshProxyInfo proxy = new JFedConnection.SshProxyInfo("bastion.example.org", 2222, "o'brien", null, null);
        BasicStringRspec.LoginService login = new BasicStringRspec.LoginService("ssh-keys", "node1.example.org", 22, "o'brien", proxy);
        Process bash = new ProcessBuilder("bash", "-c", "ssh() { for a in \"$@\"; do echo \"[$a]\"; done; }; "
                + SSHTerminalUtil.buildSshCommand(login)).redirectErrorStream(true).start();
        String out = new String(bash.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, bash.waitFor());
        assertEquals("[-J]\n[o'brien@bastion.example.org:2222]\n[o'brien@node1.example.org]\n", out);
    }
}
