/*
 * Checks that OpenTutorialTask, given a file URL to a JSON tutorial list, parses both entries and
 * opens a window titled "Tutorials" showing their titles. The list mixes one tutorial whose text
 * comes from a relative textUrl with one that has inline text and an attached file. The task runs
 * on its own daemon thread. Its success handler collects the window's label texts on the JavaFX
 * thread into a future, which the test thread waits on.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.tasks;

import be.zalbera.ilabt.jfed.experimenter_gui.tutorials.TutorialViewsFactory;

import com.google.common.eventbus.EventBus;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Needs a display (run under xvfb-run): opening a tutorials file shows the tutorials window with its entries. */
public class OpenTutorialTaskTest {
    @Test
    public void opensTutorialListFromFileUrl() throws Exception {
        Path dir = Files.createTempDirectory("tutorials");
        Files.write(dir.resolve("first.md"), "# First steps".getBytes(StandardCharsets.UTF_8));
        Path list = dir.resolve("tutorials.json");
        Files.write(list, ("{\"tutorials\":["
                + "{\"title\":\"First steps\",\"description\":\"Log in and make a slice\",\"textUrl\":\"first.md\"},"
                + "{\"title\":\"Two nodes\",\"description\":\"A link between two nodes\",\"text\":\"# Two\","
                + "\"files\":[{\"name\":\"two.rspec\",\"type\":\"rspec\",\"content\":\"<rspec/>\"}]}]}").getBytes(StandardCharsets.UTF_8));

        // Platform.startup throws IllegalStateException once the toolkit is running, so swallowing
        // it lets this test run after another one that already started JavaFX.
        try { Platform.startup(() -> { }); } catch (IllegalStateException alreadyStarted) { }
        Platform.setImplicitExit(false); // closing the windows below must not stop the toolkit other tests share
        OpenTutorialTask task = new OpenTutorialTask(null, list.toUri().toString(), new TutorialViewsFactory(new EventBus()));
        CompletableFuture<List<String>> shown = new CompletableFuture<>();
        task.setOnSucceeded(e -> Platform.runLater(() -> {
            // runs after the task's own succeeded(), which shows the list
            for (Window w : Window.getWindows()) {
                // Windows are matched by title only, and the root is then cast to ScrollPane and
                // searched for ".label" nodes.
                if (w instanceof Stage && "Tutorials".equals(((Stage) w).getTitle())) {
                    shown.complete(((ScrollPane) w.getScene().getRoot()).getContent().lookupAll(".label").stream()
                            .map(n -> ((Label) n).getText()).collect(Collectors.toList()));
                }
            }
            shown.complete(null);
        }));
        // A failed task makes the get() below throw at once instead of waiting out the timeout.
        task.setOnFailed(e -> shown.completeExceptionally(task.getException()));
        Thread thread = new Thread(task);
        // As a daemon, a hung task thread cannot keep the JVM alive after the test ends.
        thread.setDaemon(true);
        thread.start();

        // Throws TimeoutException if neither handler completes the future within 30 seconds.
        List<String> labels = shown.get(30, TimeUnit.SECONDS);
        assertTrue("no Tutorials window", labels != null);
        assertTrue(labels.toString(), labels.contains("First steps") && labels.contains("Two nodes"));
        assertEquals(2, task.get().getTutorials().size());
        assertEquals("# First steps", task.get().getTutorials().get(0).getText());
        // Closing a window removes it from the live Window.getWindows() list, so the list is
        // copied first to avoid modifying it while iterating.
        Platform.runLater(() -> new java.util.ArrayList<>(Window.getWindows()).forEach(w -> ((Stage) w).close()));
    }
}
