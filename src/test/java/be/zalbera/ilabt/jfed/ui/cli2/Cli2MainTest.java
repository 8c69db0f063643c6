package be.zalbera.ilabt.jfed.ui.cli2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.testbed.TestbedStandIn;

import static org.junit.Assert.*;

/** Cli2Main runs a YAML instruction file against the testbed stand-in (user PEM and testbeds.json it wrote). */
public class Cli2MainTest {
    private Path dir;
    private TestbedStandIn standIn;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @Before
    public void start() throws Exception {
        dir = Files.createTempDirectory("cli2");
        standIn = new TestbedStandIn(0, dir, 0);
    }

    @After
    public void stop() {
        standIn.close();
    }

    private int run(String action, String extra) throws Exception {
        Path file = dir.resolve(action.toLowerCase() + ".yaml");
        Files.write(file, ("action: " + action + "\n"
                + "user:\n  pems: [\"" + standIn.getUserPemFile() + "\"]\n  passwordMethod: NONE\n"
                + "actionOutputs:\n  - target: STDOUT\n    format: TXT\n" + extra).getBytes(StandardCharsets.UTF_8));
        return Cli2Main.run(new String[]{"--testbeds", dir.resolve("testbeds.json").toString(), file.toString()},
                new PrintStream(out, true, "UTF-8"), new PrintStream(err, true, "UTF-8"), new ByteArrayInputStream(new byte[0]));
    }

    private void assertOk(int exitCode) throws Exception {
        assertEquals(err.toString("UTF-8"), 0, exitCode);
    }

    @Test
    public void listResourcesPrintsTheAdvertisement() throws Exception {
        assertOk(run("LISTRESOURCES", "available: true\ntestbedId: \"" + TestbedStandIn.AM_URN + "\"\n"));
        assertTrue(out.toString("UTF-8").contains("type=\"advertisement\""));
    }

    /** A slice that does not exist ends with the BAD_ARGS exit code. */
    @Test
    public void unknownSliceIsBadArgs() throws Exception {
        assertEquals(Context.ExitReason.BAD_ARGS.getExitCode(), run("SLICECREDENTIAL", "slice:\n  sliceName: nosuchslice\n"));
    }
}
