/*
 * Runs a suite of connectivity tests in the background and keeps their tasks, results and run
 * state as observable values for the user interface. startTests builds one task per eligible test
 * on a separate thread and publishes the task list through Platform.runLater. It runs the tasks on
 * a five-thread pool and, once all have completed, records the end time, sets testsActive to false
 * and testsFinished to true. Results go into a shared synchronized map keyed by test. A finished
 * run blocks startTests until restartTests clears the tasks, results and finished flag, and
 * saveResultsToFile writes the collected map as a plain-text report.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.connectivity_tester;

import be.zalbera.ilabt.jfed.connectivity_tester.ConnectivityTest;
import be.zalbera.ilabt.jfed.connectivity_tester.ConnectivityTest.ConnectivityTestResult;
import be.zalbera.ilabt.jfed.connectivity_tester.ConnectivityTestSuite;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the connectivity test suite and collects its results.
 */
@Singleton
public class ConnectivityTester {

    /**
     * Formats report timestamps as ISO-8601 with the zone offset, using the machine's default
     * zone.
     */
    private final static DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ISO_OFFSET_DATE_TIME
            .withZone(ZoneId.systemDefault());
    private final static Logger LOG = LoggerFactory.getLogger(ConnectivityTester.class);

    /**
     * Tasks shown to the UI; the run thread changes this list only through Platform.runLater, so
     * list listeners run on the JavaFX thread.
     */
    private final ObservableList<ConnectivityTestTask> testTasks = FXCollections.observableArrayList();
    /**
     * A synchronized map that accepts null results. The report iterates it while holding its lock,
     * so tests still adding results cannot cause a ConcurrentModificationException.
     */
    private final Map<ConnectivityTest, ConnectivityTestResult> testResults = Collections.synchronizedMap(new HashMap<>());

    /**
     * The start date is set when a run starts. The end date is reset to null at that point and set
     * only by the finishing job, so a non-null start with a null end marks a run in progress.
     */
    private final ObjectProperty<Instant> testsStartDate = new SimpleObjectProperty<>();
    private final ObjectProperty<Instant> testsEndDate = new SimpleObjectProperty<>();

    /**
     * testsActive holds from startTests until the finishing job runs; testsFinished then stays
     * true until restartTests. Either flag being true makes startTests refuse to start.
     */
    private final BooleanProperty testsActive = new SimpleBooleanProperty(false);
    private final BooleanProperty testsFinished = new SimpleBooleanProperty(false);

    private final GeniUserProvider geniUserProvider;
    private final ConnectivityTestSuite connectivityTestSuite;

    @Inject
    ConnectivityTester(final GeniUserProvider geniUserProvider,
                       final ConnectivityTestSuite connectivityTestSuite) {
        this.geniUserProvider = geniUserProvider;
        this.connectivityTestSuite = connectivityTestSuite;
    }

    // Getters
    public ObservableList<ConnectivityTestTask> getTestTasks() {
        return testTasks;
    }

    public Map<ConnectivityTest, ConnectivityTestResult> getTestResults() {
        return testResults;
    }

    public Instant getTestsStartDate() {
        return testsStartDate.get();
    }

    public ObjectProperty<Instant> testsStartDateProperty() {
        return testsStartDate;
    }

    public Instant getTestsEndDate() {
        return testsEndDate.get();
    }

    public ObjectProperty<Instant> testsEndDateProperty() {
        return testsEndDate;
    }

    public boolean getTestsActive() {
        return testsActive.get();
    }

    public BooleanProperty testsActiveProperty() {
        return testsActive;
    }

    /**
     * Returns false and does nothing when a run is active or a previous run has finished.
     * Otherwise it marks the run active and returns true at once, while task creation and
     * execution continue on a new thread.
     */
    public boolean startTests() {
        if (testsActive.get() || testsFinished.get()) {
            return false;
        }

        testsActive.setValue(true);
        testsStartDate.setValue(Instant.now());
        testsEndDate.setValue(null);
        new Thread(() -> {
            // Start the connectivity test tasks
            ExecutorService es = Executors.newFixedThreadPool(5,
                    new ThreadFactoryBuilder().setNameFormat("ConnectivityTester-%d").build());
            List<ConnectivityTest> tests = connectivityTestSuite.getTests();
            List<ConnectivityTestTask> tasks = new ArrayList<>();
            for (ConnectivityTest test : tests) {
                // Tests that need login are kept only when a provider exists and reports a
                // logged-in user. For example, with three tests of which one needs login and
                // nobody logged in, two tasks are created and the report lists only those two.
                if (!test.isLoginRequired() || (geniUserProvider != null && geniUserProvider.isUserLoggedIn())) {
                    ConnectivityTestTask ctt = new ConnectivityTestTask(test);
                    ctt.setOnSucceeded(e -> {
                        // The result is stored when the task succeeds; tests whose task does not
                        // succeed get a null entry in the map.
                        ConnectivityTestResult result = testResults.put(test, ctt.getValue());
                    });
                    // Failed and cancelled tasks still get an entry, with a null value, so the
                    // report can list them.
                    ctt.setOnFailed(e -> testResults.put(test, null));
                    ctt.setOnCancelled(e -> testResults.put(test, null));
                    tasks.add(ctt);
                }
            }
            // Add to the visible list
            Platform.runLater(() -> testTasks.addAll(tasks));
            // Execute the tasks
            LOG.info("Starting {} tests", tasks.size());
            // All tests are queued before the finishing job, which waits for every test to complete.
            List<Future<?>> futures = new ArrayList<>();
            // Futures are collected in submission order so the finishing job below can wait on
            // each in turn.
            tasks.forEach(t -> futures.add(es.submit(t)));
            // Queue a final job that marks the run as finished
            es.submit(() -> {
                for (Future<?> f : futures) {
                    try {
                        // An ExecutionException is logged and the loop moves on, so one failing
                        // test does not stop the run from being marked finished.
                        f.get();
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException ex) {
                        LOG.warn("Connectivity test failed", ex);
                    }
                }
                LOG.info("Finished {} tests", tasks.size());
                // The three run-state properties are changed in one step on the JavaFX thread, so
                // their listeners and bindings run there.
                Platform.runLater(() -> {
                    testsEndDate.setValue(Instant.now());
                    testsActive.setValue(false);
                    testsFinished.setValue(true);
                });
            });
            // Stops the pool from accepting new jobs; the queued tests and the finishing job still
            // run, and the threads end after the last one.
            es.shutdown();
        }).start();
        return true;
    }

    public boolean getTestsFinished() {
        return testsFinished.get();
    }

    public BooleanProperty testsFinishedProperty() {
        return testsFinished;
    }
    
    /**
     * Refuses while a run is active. Otherwise it clears the previous tasks and results and resets
     * testsFinished, which lets the following startTests pass its guard, then returns true.
     */
    public boolean restartTests() {
        if (testsActive.get()) {
            return false;
        }
        testTasks.clear();
        testResults.clear();
        testsFinished.set(false);
        startTests();
        return true;
    }

    /**
     * Expects a run that has started and ended, because a null start or end date makes
     * ZonedDateTime.ofInstant throw a NullPointerException. The file is overwritten, entries
     * appear in the map's hash order rather than run order, and an IOException is logged and
     * rethrown to the caller.
     */
    public void saveResultsToFile(File file) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            // Print the header
            writer.write(String.format("========================================%n==  jFed Connectivity Tester Results  ==%n" +
                            "========================================%n%n"));
            writer.write(String.format("Tests started on: %s%n",
                    DATE_TIME_FORMATTER.format(ZonedDateTime.ofInstant(testsStartDate.get(), ZoneId.systemDefault()))));
            writer.write(String.format("Tests ended on: %s%n",
                    DATE_TIME_FORMATTER.format(ZonedDateTime.ofInstant(testsEndDate.get(), ZoneId.systemDefault()))));
            // Print the results
            synchronized (testResults) {
            for (Map.Entry<ConnectivityTest, ConnectivityTestResult> entry : testResults.entrySet()) {
                writer.write(String.format("%n%s%n%n", Strings.repeat("-", 30)));
                writer.write(String.format("Test name: %s%n", entry.getKey().getName()));
                ConnectivityTestResult result = entry.getValue();
                if (result != null) {
                    writer.write(String.format("Status: %s%n", result.getStatus()));
                    if (result.getMessage() != null) {
                        writer.write(String.format("Message: %s%n", result.getMessage()));
                    }
                    if (result.getException() != null) {
                        writer.write(String.format("Exception: %s%n", result.getException()));
                    }
                } else {
                    // Null values are the entries stored for failed or cancelled tasks.
                    writer.write(String.format("NO RESULT BECAUSE OF INTERNAL FAILURE%n"));
                }
                writer.flush();
            }
            }
        } catch(IOException ex) {
            LOG.error("Error while saving connectivity test", ex);
            throw ex;
        }
        LOG.debug("Saved connectivity test results to {}", file);
    }
}
