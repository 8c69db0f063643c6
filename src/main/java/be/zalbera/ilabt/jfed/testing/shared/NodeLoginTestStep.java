package be.zalbera.ilabt.jfed.testing.shared;

import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.testing.base.ApiTest;
import be.zalbera.ilabt.jfed.util.TargetAuthority;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;
import net.schmizz.sshj.userauth.keyprovider.KeyPairWrapper;

/**
 * The node login part of a test: the SSH key pair put on the nodes, reading the node logins from the manifest,
 * checking the manifest, and logging in to each node (running a command there).
 */
public class NodeLoginTestStep {
    public static final String DEFAULT_LOGIN_TEST_COMMAND = "echo jFed-node-login-test";

    @Nonnull
    private final ApiTest test;
    @Nonnull
    private final NodeLoginTestStepConfig config;
    @Nonnull
    private final SshKeyHelper sshKeyHelper;
    @Nullable
    private final String sshUsername;
    private final List<NodeLogin> nodeLogins = new ArrayList<>();

    /** One node's SSH login, as read from the manifest. */
    public static class NodeLogin {
        private final String clientId;
        private final BasicStringRspec.LoginService loginService;

        NodeLogin(String clientId, BasicStringRspec.LoginService loginService) {
            this.clientId = clientId;
            this.loginService = loginService;
        }

        public String getClientId() {
            return clientId;
        }

        public BasicStringRspec.LoginService getLoginService() {
            return loginService;
        }
    }

    public NodeLoginTestStep(@Nonnull ApiTest test, @Nonnull NodeLoginTestStepConfig config) {
        this.test = test;
        this.config = config;
        this.sshKeyHelper = config.getSshKeySource() == NodeLoginTestStepConfig.SSHKeySource.PROVIDED
                ? new SshKeyHelper(config.getPublicKey(), config.getPrivateKey())
                : SshKeyHelper.createRandom();
        GeniUser user = test.getUser();
        this.sshUsername = config.getSshUsername() != null ? config.getSshUsername()
                : user == null ? null : user.getUserUrn().getResourceName();
    }

    @Nonnull
    public SshKeyHelper getSshKeyHelper() {
        return sshKeyHelper;
    }

    /** The login name on the nodes: the configured one, else the user's name. */
    @Nullable
    public String getSshUsername() {
        return sshUsername;
    }

    /**
     * Adds the SSH logins of the manifest's nodes (the one for {@link #getSshUsername()} if the node has several).
     *
     * @param componentManagerUrn only nodes of this component manager; null for all
     * @param sshProxy            the proxy the logins go through (kept with them), or null
     * @return true when at least one node login was found in this manifest
     */
    public boolean parseSshInfoFromGeni3ManifestRspec(@Nonnull String manifestRspec, @Nullable String componentManagerUrn,
                                                      @Nullable JFedConnection.SshProxyInfo sshProxy) {
        int known = nodeLogins.size();
        BasicStringRspec manifest = new BasicStringRspec(manifestRspec);
        for (BasicStringRspec.BasicNodeInfo node : manifest.getBasicNodeInfo()) {
            if (componentManagerUrn != null && !componentManagerUrn.equals(node.getComponentManagerId()))
                continue;
            List<BasicStringRspec.LoginService> logins = manifest.findNodeLoginInfoByUniqueId(node.getUniqueId());
            BasicStringRspec.LoginService chosen = null;
            for (BasicStringRspec.LoginService l : logins)
                if (chosen == null || (sshUsername != null && sshUsername.equals(l.getUsername()) && !sshUsername.equals(chosen.getUsername())))
                    chosen = l;
            if (chosen != null) {
                if (sshProxy != null)
                    chosen = new BasicStringRspec.LoginService(chosen.getAuthentication(), chosen.getHostname(), chosen.getPort(), chosen.getUsername(), sshProxy);
                nodeLogins.add(new NodeLogin(node.getClientId(), chosen));
            }
        }
        return nodeLogins.size() > known;
    }

    /**
     * Checks the manifest: it must be a valid RSpec, every node needs a component id and component manager, and the
     * nodes of the tested component manager need a login (unless the config allows nodes without one).
     */
    public void checkManifestCorrectness(@Nonnull String manifestRspec, @Nullable TargetAuthority targetAuthority) {
        BasicStringRspec manifest = new BasicStringRspec(manifestRspec);
        if (!manifest.isValidRspec()) {
            test.errorNonFatal("The manifest is no valid RSpec");
            return;
        }
        String testedCm = targetAuthority == null ? null : targetAuthority.getServerForRspecComponentManager().getDefaultComponentManagerUrn();
        List<BasicStringRspec.BasicNodeInfo> nodes = manifest.getBasicNodeInfo();
        if (nodes.isEmpty())
            test.errorNonFatal("The manifest has no nodes");
        for (BasicStringRspec.BasicNodeInfo node : nodes) {
            if (node.getComponentId() == null)
                test.errorNonFatal("Manifest node \"" + node.getClientId() + "\" has no component_id");
            if (node.getComponentManagerId() == null)
                test.errorNonFatal("Manifest node \"" + node.getClientId() + "\" has no component_manager_id");
            if ((testedCm == null || testedCm.equals(node.getComponentManagerId())) && !config.isAllowNodesWithoutLogin()
                    && manifest.findNodeLoginInfoByUniqueId(node.getUniqueId()).isEmpty())
                test.errorNonFatal("Manifest node \"" + node.getClientId() + "\" has no login service");
        }
        test.note("Checked manifest with " + nodes.size() + " node(s)");
    }

    /**
     * Logs in to every node read from the manifest with the test's key pair, and runs the login test command there
     * (it must end with exit status 0). Each failing node is an error.
     *
     * @param showGuiCommand also note the ssh command line a user would run for each node
     */
    public void testNodeLogin(boolean showGuiCommand, @Nullable GeniUserProvider geniUserProvider, @Nullable String sliceName) {
        test.assertTrue(!nodeLogins.isEmpty(), "No node logins found in the manifest of slice " + sliceName);
        if (config.getProxy().getMode() != Proxy.ProxyMode.NONE) {
            test.errorNonFatal("Node login through a proxy (" + config.getProxy() + ") is not supported by this step");
            return;
        }
        String command = config.getLoginTestCommand() == null ? DEFAULT_LOGIN_TEST_COMMAND : config.getLoginTestCommand();
        for (NodeLogin login : nodeLogins) {
            BasicStringRspec.LoginService ls = login.getLoginService();
            String username = sshUsername != null ? sshUsername : ls.getUsername();
            if (showGuiCommand)
                test.note("ssh -p " + ls.getPort() + " " + username + "@" + ls.getHostname());
            try (SSHClient client = new SSHClient()) {
                client.addHostKeyVerifier(new PromiscuousVerifier());
                client.setConnectTimeout((int) config.getLoginTimeoutMs());
                client.setTimeout((int) config.getLoginTimeoutMs());
                client.connect(ls.getHostname(), ls.getPort());
                client.auth(username, new net.schmizz.sshj.userauth.method.AuthPublickey(
                        new KeyPairWrapper(new KeyPair(sshKeyHelper.getSshPublicKey(), sshKeyHelper.getSshPrivateKey()))));
                try (Session session = client.startSession()) {
                    Session.Command cmd = session.exec(command);
                    String out = read(cmd.getInputStream());
                    cmd.join(config.getLoginTimeoutMs(), TimeUnit.MILLISECONDS);
                    Integer exit = cmd.getExitStatus();
                    if (exit == null || exit != 0)
                        test.errorNonFatal("Login to node " + login.getClientId() + " (" + username + "@" + ls.getHostname() + ":" + ls.getPort()
                                + ") worked, but \"" + command + "\" ended with exit status " + exit);
                    else
                        test.note("Logged in to node " + login.getClientId() + " (" + username + "@" + ls.getHostname() + ":" + ls.getPort()
                                + "): \"" + command + "\" gave \"" + out.trim() + "\"");
                }
            } catch (IOException e) {
                test.errorNonFatal("Login to node " + login.getClientId() + " (" + username + "@" + ls.getHostname() + ":" + ls.getPort()
                        + ") failed: " + e.getMessage(), e);
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            bos.write(buf, 0, n);
        return bos.toString(StandardCharsets.UTF_8);
    }
}
