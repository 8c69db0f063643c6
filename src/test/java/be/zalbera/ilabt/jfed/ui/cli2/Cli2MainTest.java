/*
 * Drives Cli2Main end to end through run(args, out, err, in), capturing stdout and stderr in
 * memory and feeding stdin from a string. start() builds a single fixture for the whole class: a
 * TestbedStandIn that writes the user PEM and testbeds.json into a temp dir, a NodeSshServer that
 * accepts that user's public key, and the node login that manifests point at. Each test writes a
 * YAML instruction file through run() or main() and checks the exit code and output. Tests share
 * the fixture and the slices on it, so slices made by single tests get their own names.
 */
package be.zalbera.ilabt.jfed.ui.cli2;

import be.zalbera.ilabt.jfed.NodeSshServer;
import be.zalbera.ilabt.jfed.experiment.ExperimentRunTest;
import be.zalbera.ilabt.jfed.experiment.setup.ExperimentSetupConfig;
import be.zalbera.ilabt.jfed.experiment.setup.ExperimentSetupHelper;
import be.zalbera.ilabt.jfed.experiment.setup.ExperimentSetupLogger;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticUserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.user.GeniUserFactory;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactoryFactory;

import com.google.inject.Injector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;

import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.testbed.TestbedStandIn;

import static org.junit.Assert.*;

/**
 * Cli2Main runs YAML instruction files against the testbed stand-in (user PEM and testbeds.json it wrote). The
 * manifests' node logins point at a loopback SSH server (commands run by bash in a temp "home" dir). The
 * experiment "exp" (RUN with an ESpec and the link test) is made once; the slice instructions work on it.
 */
public class Cli2MainTest {
    /**
     * Minimal one-node request for the TestbedStandIn's AM; runThenDelete inlines it and
     * refusedRunEndsWithError copies its node element.
     */
    private static final String REQUEST = "<rspec type=\"request\" xmlns=\"http://www.geni.net/resources/rspec/3\">"
            + "<node client_id=\"node0\" component_manager_id=\"" + TestbedStandIn.AM_URN + "\" exclusive=\"true\">"
            + "<sliver_type name=\"raw-pc\"/></node></rspec>";
    /**
     * Names the slice made in start(). It ends with a newline, so fields appended after it start
     * on their own line.
     */
    private static final String EXP = "slice:\n  sliceName: exp\n";

    private static Path dir;
    private static Path home;
    private static TestbedStandIn standIn;
    private static SshServer sshd;
    /**
     * Output of the RUN made once in start(); runMakesTheExperimentAndRunsItsESpec only checks it.
     */
    private static Result run;
    /**
     * YAML flow map pointing at the ESpec bundle dir, reused by RerunESpec so the same execute
     * step runs again.
     */
    private static String espec;

    private static class Result {
        int exitCode;
        String out;
        String err;
    }

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("cli2");
        home = Files.createDirectories(dir.resolve("nodehome"));
        standIn = new TestbedStandIn(0, dir, 0);
        // The public key of the user in the PEM the TestbedStandIn wrote; the node server accepts
        // it because the CLI logs in as that same user.
        PublicKey userKey = new GeniUserFactory(null).createGeniUser(
                new String(Files.readAllBytes(standIn.getUserPemFile()), StandardCharsets.UTF_8), null, null, null).getPublicKey();
        // home is where node commands read and write files, which lets tests check ran.txt and
        // place fetch.txt there.
        sshd = NodeSshServer.start(userKey, dir, home);
        // Must come before any RUN, so the manifests of every experiment point at this server's
        // port.
        standIn.setNodeLogin("127.0.0.1", sshd.getPort());

        Path bundle = Files.createDirectories(dir.resolve("espec"));
        Files.write(bundle.resolve("request.rspec"), REQUEST.getBytes(StandardCharsets.UTF_8));
        // The execute step appends one line per run to home/ran.txt; sliceActions counts the lines
        // to see that a rerun ran it exactly once more.
        Files.write(bundle.resolve("experiment-specification.yml"), ("version: 1.0-basic\nrspec: request.rspec\n"
                + "execute:\n  - direct: 'echo espec-ran >> " + home + "/ran.txt'\n").getBytes(StandardCharsets.UTF_8));
        espec = "{source: PROVIDE_DIR, providedContentSource: \"" + bundle + "\"}\n";
        // Made here rather than in a test, because several tests work on slice exp.
        run = run("RUN", "experiment:\n  slice:\n    sliceName: exp\n  runLinkTest: true\n  eSpec: " + espec);
    }

    @AfterClass
    public static void stop() throws Exception {
        sshd.stop(true);
        standIn.close();
    }

    private static Result run(String action, String extra) throws Exception {
        // createTempFile gives each call a new, uniquely named file prefixed by the lower-cased
        // action, so repeated calls do not overwrite each other.
        Path file = Files.createTempFile(dir, action.toLowerCase(), ".yaml");
        // Common header: the action, the user PEM with passwordMethod NONE, and TXT output to
        // STDOUT. extra adds the action's own fields after it, at top level unless indented.
        Files.write(file, ("action: " + action + "\n"
                + "user:\n  pems: [\"" + standIn.getUserPemFile() + "\"]\n  passwordMethod: NONE\n"
                + "actionOutputs:\n  - target: STDOUT\n    format: TXT\n" + extra).getBytes(StandardCharsets.UTF_8));
        return main(file.toString(), "");
    }

    private static Result main(String file, String stdin) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // A null file starts the interactive wizard, which reads its answers from stdin; otherwise
        // the TestbedStandIn's testbeds.json is passed with --testbeds before the file.
        String[] args = file == null ? new String[]{"--wizard"} : new String[]{"--testbeds", dir.resolve("testbeds.json").toString(), file};
        Result r = new Result();
        // Autoflushing UTF-8 PrintStreams, so everything written is in the byte buffers by the
        // time run returns.
        r.exitCode = Cli2Main.run(args, new PrintStream(out, true, "UTF-8"), new PrintStream(err, true, "UTF-8"),
                new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
        r.out = out.toString("UTF-8");
        r.err = err.toString("UTF-8");
        return r;
    }

    /**
     * Asserts exit code 0, with stderr then stdout as the failure message, and returns stdout for
     * content checks.
     */
    private static String ok(Result r) {
        assertEquals(r.err + r.out, 0, r.exitCode);
        return r.out;
    }

    @Test
    public void listResourcesPrintsTheAdvertisement() throws Exception {
        // The first call selects the testbed by AM URN with available: true, the second by testbed
        // id "standin"; both must return the advertisement.
        assertTrue(ok(run("LISTRESOURCES", "available: true\ntestbedId: \"" + TestbedStandIn.AM_URN + "\"\n"))
                .contains("type=\"advertisement\""));
        assertTrue(ok(run("LISTRESOURCES", "testbedId: standin\n")).contains("component_name=\"node1\""));
    }

    /** RUN with an ESpec (its execute ran on the node) and the link test (skipped: one node, no links). */
    @Test
    public void runMakesTheExperimentAndRunsItsESpec() throws Exception {
        assertTrue(ok(run).contains("Succesfully executed script \"Execute execute[0].sh\" on all nodes"));
        // ran.txt's first line comes from start()'s RUN, which runs before any test that reruns
        // the ESpec.
        assertEquals("espec-ran", Files.readAllLines(home.resolve("ran.txt")).get(0));
    }

    @Test
    public void createSliceThenUserInfoListsIt() throws Exception {
        // made is used by this test alone, so the check doesn't depend on slices from other tests.
        ok(run("CREATESLICE", "slice:\n  sliceName: made\n"));
        String info = ok(run("USERINFO", ""));
        assertTrue(info, info.contains("+slice+made") && info.contains("Projects: " + TestbedStandIn.DEFAULT_PROJECT));
    }

    @Test
    public void manifestSliceInfoAndCredential() throws Exception {
        assertTrue(ok(run("MANIFEST", EXP)).contains("<login authentication=\"ssh-keys\" hostname=\"127.0.0.1\""));
        String info = ok(run("SLICEINFO", EXP));
        assertTrue(info, info.contains("AM: " + TestbedStandIn.AM_URN + " READY 20") && info.contains("Earliest sliver expire date: 20"));
        // The credential's target URN ends with the slice name.
        assertTrue(ok(run("SLICECREDENTIAL", EXP)).contains("+slice+exp</target_urn>"));
    }

    @Test
    public void renew() throws Exception {
        // expireTimeMin is indented two spaces, so it lands inside EXP's slice map rather than at
        // top level.
        assertTrue(ok(run("RENEW", EXP + "  expireTimeMin: 300\n")).contains("Renewed: "));
    }

    @Test
    public void poaRestartReloadAndConsoleUrl() throws Exception {
        // poaAction, unlike expireTimeMin, is a top-level field.
        assertTrue(ok(run("POA", EXP + "poaAction: Restart\n")).contains("POA Restart: "));
        assertTrue(ok(run("POA", EXP + "poaAction: ReloadOs\n")).contains("POA ReloadOs: "));
        // The leading .* is greedy, so this captures the value of the last sliver_id attribute in
        // the output; with no match, replaceAll returns the output unchanged.
        String sliver = ok(run("MANIFEST", EXP)).replaceAll("(?s).*sliver_id=\"([^\"]*)\".*", "$1");
        assertTrue(ok(run("POA", EXP + "poaAction: ConsoleUrl\nsliverUrn: \"" + sliver + "\"\n")).contains("POA ConsoleUrl: "));
    }

    @Test
    public void sliceActions() throws Exception {
        assertTrue(ok(run("SLICEACTION", EXP + "sliceAction: ConnectivityTest\n")).contains("Connectivity Test success: true"));
        assertTrue(ok(run("SLICEACTION", EXP + "sliceAction: LinkTest\n")).contains("All Links OK: "));
        // Line count before the rerun; afterwards there must be exactly one more.
        int runs = Files.readAllLines(home.resolve("ran.txt")).size();
        assertTrue(ok(run("SLICEACTION", EXP + "sliceAction: RerunESpec\nespec: " + espec)).contains("Reran ESpec"));
        assertEquals(runs + 1, Files.readAllLines(home.resolve("ran.txt")).size());
    }

    /** The JSON summary of RerunESpec counts the loaded RSpec file as a file load, apart from the one upload (the execute script). */
    @Test
    public void rerunESpecCountsFileLoadsApart() throws Exception {
        // Written here rather than through run(), because run() fixes the output format to TXT and
        // this check needs JSON.
        Path file = Files.write(dir.resolve("rerun.yaml"), ("action: SLICEACTION\n"
                + "user:\n  pems: [\"" + standIn.getUserPemFile() + "\"]\n  passwordMethod: NONE\n"
                + "actionOutputs:\n  - target: STDOUT\n    format: JSON\n" + EXP + "sliceAction: RerunESpec\nespec: " + espec)
                .getBytes(StandardCharsets.UTF_8));
        String json = ok(main(file.toString(), ""));
        // The match relies on the JSON printer putting " : " between key and value.
        assertTrue(json, json.contains("\"fileload-ok\" : 1") && json.contains("\"upload-ok\" : 1"));
    }

    @Test
    public void loginShowsTheSshCommand() throws Exception {
        // showCommand makes the ssh command appear on stderr, where the checks look for the node's
        // user, host and the server's port.
        Result login = run("LOGIN", EXP + "showCommand: true\n");
        ok(login);
        // Concatenating with "" turns the int port into text for contains.
        assertTrue(login.err, login.err.contains("tester@127.0.0.1") && login.err.contains("" + sshd.getPort()));
        assertFalse(login.err, login.err.contains("No node login info found"));
        // SSHLOGIN selects a single node by client id; node0 is the only node in exp's request.
        Result shell = run("SSHLOGIN", EXP + "showCommand: true\nnodeClientId: node0\n");
        ok(shell);
        assertTrue(shell.err, shell.err.contains("tester@127.0.0.1"));
    }

    @Test
    public void sshExecAndFetch() throws Exception {
        // 512 bytes from a Random seeded with 1 give reproducible binary content, so the fetch
        // must copy bytes unchanged, not just lines of text.
        byte[] bytes = new byte[512];
        new java.util.Random(1).nextBytes(bytes);
        Files.write(home.resolve("fetch.txt"), bytes);
        // $((20+22)) is shell arithmetic, so hello-42 appears only if a shell on the node ran the
        // command; the single quotes keep the text one YAML scalar.
        assertTrue(ok(run("SSHEXEC", EXP + "command: 'echo hello-$((20+22))'\n")).contains("hello-42"));
        Path target = dir.resolve("fetched");
        // remoteFile is relative, so it resolves in the node's home dir, where fetch.txt was
        // written.
        ok(run("SSHFETCH", EXP + "remoteFile: fetch.txt\nlocalTargetDir: \"" + target + "\"\n"));
        // The fetch stores each node's file in a subdirectory named after its client id.
        assertArrayEquals(bytes, Files.readAllBytes(target.resolve("node0/fetch.txt")));
    }

    @Test
    public void decryptPemPrintsKeyAndCertificate() throws Exception {
        String pem = ok(run("DECRYPTPEM", ""));
        // "PRIVATE KEY-----" matches both a plain and an algorithm-prefixed private key header.
        assertTrue(pem, pem.contains("PRIVATE KEY-----") && pem.contains("-----BEGIN CERTIFICATE-----"));
    }

    @Test
    public void runThenDelete() throws Exception {
        // REQUEST holds only double quotes, so wrapping it in single quotes makes it a valid YAML
        // string without escaping.
        ok(run("RUN", "experiment:\n  slice:\n    sliceName: gone\n  requestRSpec:\n    source: PROVIDE_CONTENT\n"
                + "    providedContentSource: '" + REQUEST + "'\n"));
        assertTrue(ok(run("DELETE", "slice:\n  sliceName: gone\n")).contains("Deleted: "));
    }

    /** RUN with existing slices allowed makes the slice, and after DELETE the same RUN makes new slivers in that slice. */
    @Test
    public void runAgainInTheExistingSlice() throws Exception {
        // failOnExistingSlice: false lets the second RUN use slice again instead of failing
        // because it exists.
        String again = "experiment:\n  slice:\n    sliceName: again\n    failOnExistingSlice: false\n  requestRSpec:\n"
                + "    source: PROVIDE_CONTENT\n    providedContentSource: '" + REQUEST + "'\n";
        ok(run("RUN", again));
        String first = ok(run("SLICEINFO", "slice:\n  sliceName: again\n"));
        ok(run("DELETE", "slice:\n  sliceName: again\n"));
        ok(run("RUN", again));
        String info = ok(run("SLICEINFO", "slice:\n  sliceName: again\n"));
        // Captures the sliver URN printed after the READY AM line; \Q...\E quotes the AM URN, so
        // characters like + in it are not read as regex operators.
        String sliver = "(?s).*AM: \\Q" + TestbedStandIn.AM_URN + "\\E READY.*sliver: (\\S+) READY.*";
        assertTrue(first + info, first.matches(sliver) && info.matches(sliver) && info.contains("+slice+again"));
        // Different sliver URNs show the second RUN made new slivers rather than reporting the
        // deleted ones.
        assertNotEquals(first.replaceAll(sliver, "$1"), info.replaceAll(sliver, "$1"));
    }

    /** The setup helper made from explicit services (no injector) can use a slice that already exists. */
    @Test
    public void setupHelperWithExplicitServicesUsesTheExistingSlice() throws Exception {
        // Services come from ExperimentRunTest's injector for this class's TestbedStandIn and dir
        // and are passed to the helper one by one.
        Injector injector = ExperimentRunTest.injectorFor(standIn, dir);
        // A dynamic proxy implements ExperimentSetupLogger with a handler that returns null for
        // every call, so log calls do nothing.
        ExperimentSetupLogger logger = (ExperimentSetupLogger) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ExperimentSetupLogger.class}, (proxy, method, args) -> null);
        ExperimentSetupHelper helper = new ExperimentSetupHelper("", logger, new ExperimentSetupConfig(), null, () -> null,
                RspecFactoryFactory.getRspecFactoryInstance(ModelRspecType.BASIC), null, injector.getInstance(TestbedInfoSource.class),
                injector.getInstance(AuthorityFinder.class), injector.getInstance(GeniUser.class),
                injector.getInstance(AutomaticUserAndSliceApiWrapper.AutomaticUserAndSliceApiWrapperFactory.class));
        helper.createExperiment("exp", null, false, true);
        // The context's slice URN must end in +slice+exp, the slice made in start().
        assertTrue(helper.getContext().experiment.getSlice().getUrn().toString().endsWith("+slice+exp"));
    }

    /**
     * The wizard's answers (RUN of a local RSpec file, calls as HTML, new and existing slices allowed, wait for ready)
     * make an instruction file that runs in a new slice.
     */
    @Test
    public void wizardWritesARunnableInstructionFile() throws Exception {
        Path rspec = Files.write(dir.resolve("request.rspec"), REQUEST.getBytes(StandardCharsets.UTF_8));
        Path calls = dir.resolve("calls.html");
        // Each "\n" ends one answer, in the wizard's question order, so adding or reordering a
        // question there means changing this string; the PEM, calls and rspec paths sit at their
        // questions' positions.
        String yaml = ok(main(null, "3\n" + standIn.getUserPemFile() + "\nn\n\n\n\ny\n" + calls + "\n\ny\ny\n\nwiz\n\n\n\n\n\n\n\n"
                + rspec + "\n\n\n\n\n\n\n\n\n\n\n"));
        // The printed YAML must leave out disabled sections and the failOnNonExistingSlice key,
        // while keeping failOnExistingSlice: false from the answers.
        assertFalse(yaml, yaml.contains("enabled: false") || yaml.contains("failOnNonExistingSlice"));
        assertTrue(yaml, yaml.contains("failOnExistingSlice: false"));
        Path file = dir.resolve("wizard.yaml");
        // The instruction file starts at the "---" marker; text before it is the wizard's prompts,
        // which share stdout.
        Files.write(file, yaml.substring(yaml.indexOf("---")).getBytes(StandardCharsets.UTF_8));
        ok(main(file.toString(), ""));
        // wiz is the slice name given among the answers.
        assertTrue(ok(run("SLICEINFO", "slice:\n  sliceName: wiz\n")).contains("AM: " + TestbedStandIn.AM_URN + " READY"));
        // The HTML call log, written to the path given in the answers, records the Provision call.
        assertTrue(new String(Files.readAllBytes(calls), StandardCharsets.UTF_8).contains("GENI AM API v3 Provision on Stand-in testbed"));
    }

    /** The wizard asks again for an action number it does not list, and ends with a message when the answers run out. */
    @Test
    public void wizardAsksAgainForAnUnknownActionAndStopsAtEndOfInput() throws Exception {
        // 99 and -1 are not listed, so the wizard asks again; 15 is then accepted, and the output
        // names it DECRYPTPEM.
        String yaml = ok(main(null, "99\n-1\n15\n" + standIn.getUserPemFile() + "\nn\n\n\n\n\n"));
        assertTrue(yaml, yaml.contains("You chose action: DECRYPTPEM") && yaml.contains("action: \"DECRYPTPEM\""));
        // Only the action is answered, so input ends at the next question and run returns the
        // ERROR exit code.
        Result ended = main(null, "15\n");
        assertEquals(Context.ExitReason.ERROR.getExitCode(), ended.exitCode);
        assertTrue(ended.err, ended.err.contains("Error: Input ended before the question was answered."));
    }

    /** A RUN the stand-in refuses (five nodes, it has four) ends with exit 1 and says why. */
    @Test
    public void refusedRunEndsWithError() throws Exception {
        // Cuts REQUEST's single node element out and copies it as node1 to node4, which with node0
        // gives five nodes.
        String node = REQUEST.substring(REQUEST.indexOf("<node"), REQUEST.indexOf("</rspec>"));
        String nodes = "";
        for (int i = 1; i < 5; i++) {
            nodes += node.replace("node0", "node" + i);
        }
        Result r = run("RUN", "experiment:\n  slice:\n    sliceName: big\n  requestRSpec:\n    source: PROVIDE_CONTENT\n"
                + "    providedContentSource: '" + REQUEST.replace("</rspec>", nodes + "</rspec>") + "'\n");
        assertEquals(r.err + r.out, Context.ExitReason.ERROR.getExitCode(), r.exitCode);
        assertTrue(r.err, r.err.contains("The experiment failed: not enough free resources"));
    }

    /** A slice that does not exist, an unknown action and a missing field end with their message and exit code. */
    @Test
    public void badInstructionsEndWithTheirExitCode() throws Exception {
        // A missing slice, an unknown action and a missing slice field all end with BAD_ARGS,
        // while the refused RUN above ends with ERROR.
        assertEquals(Context.ExitReason.BAD_ARGS.getExitCode(), run("SLICECREDENTIAL", "slice:\n  sliceName: nosuchslice\n").exitCode);
        Result unknown = run("FLY", "");
        assertEquals(Context.ExitReason.BAD_ARGS.getExitCode(), unknown.exitCode);
        assertTrue(unknown.err, unknown.err.contains("Unknown action \"FLY\""));
        Result missing = run("MANIFEST", "");
        assertEquals(Context.ExitReason.BAD_ARGS.getExitCode(), missing.exitCode);
        assertTrue(missing.err, missing.err.contains("Action MANIFEST requires a \"slice\""));
    }
}
