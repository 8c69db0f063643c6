/*
 * Tests ConnectivityTester in two set-ups: the real test suite run against TestbedStandIn before
 * login, and a mocked suite holding one test that throws. runUntilFinished starts the tests on the
 * JavaFX thread and blocks the test thread until testsFinishedProperty turns true. Both tests use
 * that start-and-wait order before reading results or saving them to a file.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.connectivity_tester;

import be.zalbera.ilabt.jfed.BasicAuthoritiesModule;
import be.zalbera.ilabt.jfed.CorePreferencesModule;
import be.zalbera.ilabt.jfed.PreLoginCoreModule;
import be.zalbera.ilabt.jfed.connectivity_tester.ConnectivityTest;
import be.zalbera.ilabt.jfed.connectivity_tester.ConnectivityTestSuite;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.util.JFedUtils;

import com.google.inject.Guice;

import javafx.application.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import stubs.testbed.TestbedStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/** The GUI's connectivity tester, before login, reaches the servers of the testbed directory (the testbed stand-in). */
public class ConnectivityTesterTest {
    @Test
    public void reachesTestbedServersAndSkipsLoginTestsBeforeLogin() throws Exception {
        // The user data directory, the testbeds.json given to CorePreferencesModule and
        // TestbedStandIn all share this one temporary directory.
        Path dir = Files.createTempDirectory("conntest");
        System.setProperty(JFedUtils.USER_DATA_DIR_PROPERTY, dir.resolve("userdata").toString());
        // Try-with-resources closes TestbedStandIn when the test ends, whether it passes or fails.
        try (TestbedStandIn standIn = new TestbedStandIn(0, dir, 0)) {
            TestbedInfoSource testbeds = Guice.createInjector(new BasicAuthoritiesModule(), new PreLoginCoreModule(),
                    new CorePreferencesModule(dir.resolve("testbeds.json").toString())).getInstance(TestbedInfoSource.class);
            GeniUserProvider noUser = mock(GeniUserProvider.class);
            // With no user logged in, only the suite's test that needs no login is expected to
            // run.
            when(noUser.isUserLoggedIn()).thenReturn(false);
            ConnectivityTester tester = new ConnectivityTester(noUser, new ConnectivityTestSuite(noUser, testbeds));

            runUntilFinished(tester);

            // the run is marked finished once every test has ended and stored its result
            Map<ConnectivityTest, ConnectivityTest.ConnectivityTestResult> results = tester.getTestResults();
            // Polls at most 300 times at 100 ms, 30 seconds in all, and stops as soon as the map
            // holds a result.
            for (int i = 0; i < 300 && results.isEmpty(); i++)
                Thread.sleep(100);
            assertEquals("only the test without login runs", 1, results.size());
            ConnectivityTest.ConnectivityTestResult result = results.values().iterator().next();
            // The result's own message is used as the assertion message, so a failure shows why
            // the server was not reached.
            assertEquals(result.getMessage(), ConnectivityTest.Status.SUCCEEDED, result.getStatus());
            assertTrue(tester.testsEndDateProperty().get() != null);
        }
    }

    @Test
    public void savedReportListsATestThatThrows() throws Exception {
        // call() throws instead of returning a result, so the tester gets no result object for
        // this test.
        ConnectivityTest broken = new ConnectivityTest("Broken test", "throws instead of giving a result", false) {
            @Override
            public ConnectivityTestResult call() {
                throw new IllegalStateException("broken");
            }
        };
        ConnectivityTestSuite suite = mock(ConnectivityTestSuite.class);
        when(suite.getTests()).thenReturn(Collections.singletonList(broken));
        ConnectivityTester tester = new ConnectivityTester(null, suite);

        // The run must still reach its finished state even though its only test throws.
        runUntilFinished(tester);

        Path report = Files.createTempFile("conntest", ".txt");
        tester.saveResultsToFile(report.toFile());
        // The saved text must still name the test and mark it as having no result, rather than
        // leaving it out.
        String text = new String(Files.readAllBytes(report), "UTF-8");
        assertTrue(text, text.contains("Test name: Broken test"));
        assertTrue(text, text.contains("NO RESULT BECAUSE OF INTERNAL FAILURE"));
    }

    private static void runUntilFinished(ConnectivityTester tester) throws InterruptedException {
        // The IllegalStateException from a second Platform.startup in the same JVM is ignored.
        try { Platform.startup(() -> { }); } catch (IllegalStateException alreadyStarted) { }
        CountDownLatch finished = new CountDownLatch(1);
        // The listener is added on the FX thread before startTests, so a run that ends quickly
        // cannot flip the property before anyone listens. The assertion needs startTests to return
        // true.
        Platform.runLater(() -> {
            tester.testsFinishedProperty().addListener((o, was, now) -> { if (now) finished.countDown(); });
            assertTrue(tester.startTests());
        });
        // Waits at most 60 seconds; a false from await fails the test.
        assertTrue("tests did not finish", finished.await(60, TimeUnit.SECONDS));
    }
}
