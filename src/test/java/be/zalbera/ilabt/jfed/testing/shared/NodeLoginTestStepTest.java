/*
 * Runs NodeLoginTestStep inside a one-method ApiTest through AutomatedTestRunner and inspects that
 * method's log lines. The Apache SSHD server's authenticator reads the step's public key back
 * through getSshKeyHelper, so the server and the step share one key. A port with no listener is
 * found by binding a ServerSocket to port 0 and closing it. The two-node manifest is assigned to
 * the test before the run, because login() parses it only when the runner calls it.
 */
package be.zalbera.ilabt.jfed.testing.shared;

import be.zalbera.ilabt.jfed.call_log_output.LogOutput;
import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.testing.base.ApiTest;
import be.zalbera.ilabt.jfed.testing.base.ApiTestConfig;
import be.zalbera.ilabt.jfed.testing.base.ApiTestResult;
import be.zalbera.ilabt.jfed.testing.base.AutomatedTestRunner;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The node login step reads the node logins from a manifest and logs in to each node with its own (random) key,
 * running its test command: one node is a loopback SSH server that accepts that key, the other a port where nothing
 * listens, so that node's login is an error.
 */
public class NodeLoginTestStepTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public static class LoginTest extends ApiTest<LoginTest.Config> {
        public static class Config implements ApiTestConfig {
        }

        /**
         * One step per test instance; both the server's authenticator and login() go through it,
         * so they see the same key.
         */
        final NodeLoginTestStep step;
        /**
         * Set by the test method before the runner calls login().
         */
        String manifest;

        public LoginTest() {
            super(new Logger(), null, null, new Config());
            step = new NodeLoginTestStep(this, new NodeLoginTestStepConfig(NodeLoginTestStepConfig.SSHKeySource.RANDOM,
                    null, null, false, new Proxy(), 10000, null, null));
        }

        @ApiTest.Test
        public void login() {
            // Parsing must yield at least one node login; otherwise the method fails with "no
            // logins" before any connection is tried.
            assertTrue(step.parseSshInfoFromGeni3ManifestRspec(manifest, null, null), "no logins");
            // Each parsed node gets its own login attempt: node0 succeeds and node1 is logged as
            // failed.
            step.testNodeLogin(false, null, "testslice");
        }
    }

    private static String node(String clientId, int port) {
        return "<node client_id=\"" + clientId + "\" component_id=\"urn:publicid:IDN+standin.test+node+" + clientId
                + "\" component_manager_id=\"urn:publicid:IDN+standin.test+authority+cm\"><services>"
                + "<login authentication=\"ssh-keys\" hostname=\"127.0.0.1\" port=\"" + port + "\" username=\"tester\"/>"
                + "</services></node>";
    }

    @Test
    public void logsInToReachableNodeAndReportsUnreachableOne() throws Exception {
        LoginTest test = new LoginTest();
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tmp.getRoot().toPath().resolve("hostkey.ser")));
        sshd.setPublickeyAuthenticator((user, key, session) ->
                "tester".equals(user) && KeyUtils.compareKeys(test.step.getSshKeyHelper().getSshPublicKey(), key));
        sshd.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        sshd.start();
        int closedPort;
        // Binding to port 0 and closing at once leaves a port with no listener, so node1's
        // connection attempt finds nothing there.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        try {
            test.manifest = "<rspec type=\"manifest\" xmlns=\"http://www.geni.net/resources/rspec/3\">"
                    + node("node0", sshd.getPort()) + node("node1", closedPort) + "</rspec>";
            // A null group runs every method, and a null listener means no callbacks.
            ApiTestResult result = new AutomatedTestRunner().runTest(test, null, null, false);
            // Index 1, because the runner's setUp result is at index 0.
            ApiTestResult.ApiTestMethodResult login = result.getMethodResults().get(1);
            String log = login.getLogLines().toString();
            // The method ends FAILED because node1 failed, even though node0 logged in and ran the
            // test command.
            assertEquals(log, LogOutput.TestResultState.FAILED, login.getState());
            assertTrue(log, log.contains("Logged in to node node0 (tester@127.0.0.1:" + sshd.getPort()
                    + "): \"echo jFed-node-login-test\" gave \"jFed-node-login-test\""));
            assertTrue(log, log.contains("Login to node node1 (tester@127.0.0.1:" + closedPort + ") failed"));
        } finally {
            sshd.stop(true);
        }
    }
}
