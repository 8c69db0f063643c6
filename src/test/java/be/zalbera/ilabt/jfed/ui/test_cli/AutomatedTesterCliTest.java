/*
 * Runs AutomatedTesterCli.main_helper in-process against a TestbedStandIn and a GpuLabStandIn,
 * both started once for the whole class. Standard output and error go to one buffer. runTest
 * builds the shared arguments (test class, the TestbedStandIn user's PEM file and its
 * testbeds.json as authorities file) and appends each test's own options, mostly a
 * --test-config-json string. Each test then checks the exit code against AutomatedTesterCli's
 * EXIT_ constants and searches the captured output, and sometimes a result XML, for lines the test
 * classes print. The servers live across tests, so state set by one test, such as the node login
 * address, stays for the next.
 */
package be.zalbera.ilabt.jfed.ui.test_cli;

import be.zalbera.ilabt.jfed.NodeSshServer;
import be.zalbera.ilabt.jfed.lowlevel.user.GeniUserFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.gpulab.GpuLabStandIn;
import stubs.testbed.TestbedStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The automated tester CLI runs the TestGPULab test class as the testbed stand-in's user (testbed directory from
 * the stand-in's testbeds.json) against the GPULab stand-in.
 */
public class AutomatedTesterCliTest {
    private static Path dir;
    private static TestbedStandIn testbed;
    private static GpuLabStandIn gpulab;

    @BeforeClass
    public static void start() throws Exception {
        // One directory for the class: the testbeds.json the tests read, result.xml and the ESpec
        // bundle all live here.
        dir = Files.createTempDirectory("autotester");
        testbed = new TestbedStandIn(0, dir, 0);
        gpulab = new GpuLabStandIn(0, 2, 4, 3);
    }

    @AfterClass
    public static void stop() {
        // Closed in the reverse order of creation.
        gpulab.close();
        testbed.close();
    }

    /**
     * Shortcut for the TestGPULab class used by the GPULab tests.
     */
    private static int run(ByteArrayOutputStream out, String... extraArgs) throws Exception {
        return runTest(out, "be.zalbera.ilabt.jfed.lowlevel.api.test.TestGPULab", extraArgs);
    }

    private static int runTest(ByteArrayOutputStream out, String testClass, String... extraArgs) throws Exception {
        String[] base = {"-t", testClass,
                "-p", testbed.getUserPemFile().toString(),
                "--authorities-file", dir.resolve("testbeds.json").toString()};
        // Shared arguments come first, then the extras; for example, 6 shared entries plus 4
        // extras give an array of 10.
        String[] args = new String[base.length + extraArgs.length];
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(extraArgs, 0, args, base.length, extraArgs.length);
        // The same auto-flushing stream serves as both out and err, so assertions see both
        // interleaved. Stdin is empty, so any read from it hits end of stream at once.
        PrintStream ps = new PrintStream(out, true, "UTF-8");
        return AutomatedTesterCli.main_helper(args, ps, ps, new ByteArrayInputStream(new byte[0]), new AutomatedHLTesterCli());
    }

    @Test
    public void runsTestClassAgainstStandIn() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Path xml = dir.resolve("result.xml");
        // minGPUs 8 and minSlaves 2 are within what the GPULab server reports (the failure test
        // shows actual=8), so the test is expected to pass.
        int exit = run(out, "--test-config-json", "{\"gpulabURL\":\"" + gpulab.getBaseUrl() + "\",\"minGPUs\":8,\"minSlaves\":2}",
                "--result-xml", xml.toString());
        String text = out.toString("UTF-8");
        // The full CLI output is the assertion message, so a failure shows the whole log.
        assertEquals(text, AutomatedTesterCli.EXIT_SUCCESS, exit);
        assertTrue(text, text.contains("testGPULab: SUCCESS"));
        assertTrue(text, text.contains("Free  GPUs: 7"));
        String xmlText = new String(Files.readAllBytes(xml), StandardCharsets.UTF_8);
        assertTrue(xmlText, xmlText.contains("name=\"testGPULab\" state=\"SUCCESS\""));
        // The result XML must mention the GPULab slaves API path.
        assertTrue(xmlText, xmlText.contains("gpulab/api/v2.0/slaves"));
    }

    @Test
    public void unmetMinimumFailsTestAndExitCode() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // minGPUs 100 exceeds the 8 GPUs reported, so the test step fails and the CLI exits with
        // EXIT_TEST_FAILED instead of EXIT_ERROR.
        int exit = run(out, "--test-config-json", "{\"gpulabURL\":\"" + gpulab.getBaseUrl() + "\",\"minGPUs\":100}");
        String text = out.toString("UTF-8");
        assertEquals(text, AutomatedTesterCli.EXIT_TEST_FAILED, exit);
        assertTrue(text, text.contains("testGPULab: FAILED"));
        assertTrue(text, text.contains("Too few GPU's in cluster -> minimum expected=100 actual=8"));
    }

    /**
     * The GUI-logic test (GuiLogicTest) run as its job with two resources: provided request RSpecs whose node names
     * no testbed are bound to the target, the experiments are made, waited for, their manifests checked, the nodes of
     * both logged in to (a loopback SSH server) and deleted again.
     */
    @Test
    public void guiLogicTestRunsExperimentOnTarget() throws Exception {
        // Creating a JFXPanel starts the JavaFX toolkit as a side effect.
        new javafx.embed.swing.JFXPanel(); // the high-level test's experiment logic runs on the JavaFX thread
        // Each \\\" becomes \" in the Java string, so the RSpec can sit inside a JSON string value
        // and parses back to plain quotes.
        String rspec = "<rspec xmlns=\\\"http://www.geni.net/resources/rspec/3\\\" type=\\\"request\\\">"
                + "<node client_id=\\\"server1\\\" exclusive=\\\"true\\\"><sliver_type name=\\\"raw-pc\\\"/></node></rspec>";
        // %s takes the RSpec. With bindTestedServerToUnboundNodes, nodes lacking a
        // component_manager_id are bound to the --target-urn given below.
        String resource = "{\"requestRSpec\":{\"source\":\"PROVIDE_CONTENT\",\"providedContentSource\":\"%s\",\"bindTestedServerToUnboundNodes\":true}}";
        AtomicInteger logins = new AtomicInteger();
        // The SSH server accepts the public key of the TestbedStandIn user's PEM key and serves a
        // home directory under dir.
        SshServer sshd = NodeSshServer.start(new GeniUserFactory(null).createGeniUser(new String(Files.readAllBytes(testbed.getUserPemFile()),
                StandardCharsets.UTF_8), null, null, null).getPublicKey(), dir, Files.createDirectories(dir.resolve("nodehome")));
        // Counts authenticated sessions: three nodes, each logged in to once, give 3.
        sshd.addSessionListener(new SessionListener() {
            @Override
            public void sessionEvent(Session session, Event event) {
                if (event == Event.Authenticated)
                    logins.incrementAndGet();
            }
        });
        // Makes the testbed report this loopback server as the login address of its nodes.
        testbed.setNodeLogin("127.0.0.1", sshd.getPort());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int exit = runTest(out, "be.zalbera.ilabt.jfed.testing.tests.highlevel.GuiLogicTest",
                "--target-urn", TestbedStandIn.AM_URN, "--test-config-json",
                "{\"nodeLoginTest\":{\"sshKeys\":{\"source\":\"TEST_USER\"}},\"resources\":[" + String.format(resource, rspec) + ","
                        + String.format(resource, rspec.replace("server1", "server2").replace("</node>", "</node><node client_id=\\\"server3\\\" "
                        + "exclusive=\\\"true\\\"><sliver_type name=\\\"raw-pc\\\"/></node>")) + "]}");
        // stop(true) shuts the server down at once, before the output is checked.
        sshd.stop(true);
        String text = out.toString("UTF-8");
        assertEquals(text, AutomatedTesterCli.EXIT_SUCCESS, exit);
        assertTrue(text, text.contains("Unbound nodes were bound to " + TestbedStandIn.AM_URN));
        assertTrue(text, text.contains("checkManifest: SUCCESS"));
        // Only the first experiment has exactly one node, named server1, so this message comes
        // from its manifest check.
        assertTrue(text, text.contains("Request and manifest have the same 1 node(s): [server1]"));
        assertTrue(text, text.contains("login: SUCCESS"));
        for (String node : new String[]{"server1", "server2", "server3"})
            assertTrue(text, text.contains("Logged in to node " + node + " ("));
        // One authentication per node.
        assertEquals(text, 3, logins.get());
        assertTrue(text, text.contains("deleteExperiment: SUCCESS"));
    }

    /**
     * The ESpec test (ESpecTest) with waiting for ready disabled: the run step does not wait and passes, the
     * extra wait gives the stand-in time to make the manifest that the later steps check.
     */
    @Test
    public void eSpecTestWithoutWaitingForReadyRunsExperiment() throws Exception {
        new javafx.embed.swing.JFXPanel();
        // The ESpec bundle: request.rspec plus an experiment-specification.yml that names it.
        Path bundle = Files.createDirectories(dir.resolve("espectest"));
        // Here node0 is bound by component_manager_id, and the quotes are escaped only once
        // because this text is written to a file, not into JSON.
        Files.write(bundle.resolve("request.rspec"), ("<rspec xmlns=\"http://www.geni.net/resources/rspec/3\" type=\"request\">"
                + "<node client_id=\"node0\" component_manager_id=\"" + TestbedStandIn.AM_URN + "\" exclusive=\"true\">"
                + "<sliver_type name=\"raw-pc\"/></node></rspec>").getBytes(StandardCharsets.UTF_8));
        Files.write(bundle.resolve("experiment-specification.yml"), "version: 1.0-basic\nrspec: request.rspec\n".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int exit = runTest(out, "be.zalbera.ilabt.jfed.testing.tests.highlevel.ESpecTest", "--target-urn", TestbedStandIn.AM_URN,
                "--test-config-json", "{\"eSpec\":{\"source\":\"PROVIDE_DIR\",\"providedContentSource\":\"" + bundle + "\"},"
                        + "\"waitForReady\":{\"enabled\":false,\"maxTimeMin\":0,\"extraWaitTimeSeconds\":5}}");
        String text = out.toString("UTF-8");
        assertEquals(text, AutomatedTesterCli.EXIT_SUCCESS, exit);
        assertTrue(text, text.contains("runExperiment: SUCCESS"));
        assertTrue(text, text.contains("checkManifest: SUCCESS"));
    }

    /**
     * The GUI-logic test with an ansible test whose playbook is given inline, next to a disabled one: the inline
     * playbook is written and run, the disabled test is not run.
     */
    @Test
    public void guiLogicTestRunsInlinePlaybookAndSkipsDisabledAnsibleTest() throws Exception {
        new javafx.embed.swing.JFXPanel();
        String rspec = "<rspec xmlns=\\\"http://www.geni.net/resources/rspec/3\\\" type=\\\"request\\\">"
                + "<node client_id=\\\"server1\\\" exclusive=\\\"true\\\"><sliver_type name=\\\"raw-pc\\\"/></node></rspec>";
        // Each \\n becomes a literal backslash-n in Java, which the JSON parser turns into a
        // newline, so the playbook arrives as multi-line YAML.
        String playbook = "- hosts: localhost\\n  connection: local\\n  gather_facts: false\\n  tasks:\\n    - debug: msg=playbook-ran\\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int exit = runTest(out, "be.zalbera.ilabt.jfed.testing.tests.highlevel.GuiLogicTest",
                "--target-urn", TestbedStandIn.AM_URN, "--test-config-json",
                "{\"nodeLoginTest\":{\"enabled\":false,\"sshKeys\":{\"source\":\"TEST_USER\"}},\"resources\":[{\"requestRSpec\":{\"source\":"
                        + "\"PROVIDE_CONTENT\",\"providedContentSource\":\"" + rspec + "\",\"bindTestedServerToUnboundNodes\":true}}],"
                        + "\"ansibleTests\":[{\"playbookContent\":\"" + playbook + "\",\"successRegex\":\"ok=1 \"},{\"enabled\":false}]}");
        String text = out.toString("UTF-8");
        assertEquals(text, AutomatedTesterCli.EXIT_SUCCESS, exit);
        // The debug message in the output shows the inline playbook was actually run.
        assertTrue(text, text.contains("playbook-ran"));
        assertTrue(text, text.contains("ansible: SUCCESS"));
    }

    @Test
    public void unknownTestClassIsArgumentError() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(out, true, "UTF-8");
        // No --authorities-file is passed; a class name that cannot be loaded gives EXIT_ERROR,
        // not EXIT_TEST_FAILED.
        int exit = AutomatedTesterCli.main_helper(new String[]{"-t", "no.such.Test", "-p", testbed.getUserPemFile().toString()},
                ps, ps, new ByteArrayInputStream(new byte[0]), new AutomatedHLTesterCli());
        assertEquals(AutomatedTesterCli.EXIT_ERROR, exit);
        assertTrue(out.toString("UTF-8").contains("Test class not found"));
    }
}
