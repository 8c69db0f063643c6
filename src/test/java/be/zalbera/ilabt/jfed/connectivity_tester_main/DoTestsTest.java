/*
 * Runs DoTests.main in-process against a TestbedStandIn in a temp directory, with stdout captured,
 * and checks two printed status lines. The user data directory system property, plus an
 * experimenter-ssh.properties file in that directory, point the program at the testbeds.json in
 * the temp directory.
 */
package be.zalbera.ilabt.jfed.connectivity_tester_main;

import be.zalbera.ilabt.jfed.util.JFedUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import stubs.testbed.TestbedStandIn;

import static org.junit.Assert.assertTrue;

/** DoTests runs the connectivity test suite against the testbed directory (the testbed stand-in on loopback). */
public class DoTestsTest {
    @Test
    public void printsTheResultOfEachTest() throws Exception {
        Path dir = Files.createTempDirectory("dotests");
        Path userdata = Files.createDirectories(dir.resolve("userdata"));
        System.setProperty(JFedUtils.USER_DATA_DIR_PROPERTY, userdata.toString());
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (TestbedStandIn standIn = new TestbedStandIn(0, dir, 0)) {
            Files.write(userdata.resolve("experimenter-ssh.properties"),
                    ("testbed.testbeds_json.source=file:" + dir.resolve("testbeds.json") + "\n").getBytes(StandardCharsets.UTF_8));
            // Autoflush with UTF-8 makes each println reach the buffer, which is decoded with the
            // same charset after main returns.
            System.setOut(new PrintStream(out, true, "UTF-8"));
            DoTests.main(new String[0]);
        } finally {
            // Restoring System.out in finally keeps later output visible even when main throws.
            System.setOut(stdout);
        }
        String printed = out.toString("UTF-8");
        assertTrue(printed, printed.contains("Testbed servers status: SUCCEEDED"));
        assertTrue(printed, printed.contains("User authority status: SKIPPED"));
    }
}
