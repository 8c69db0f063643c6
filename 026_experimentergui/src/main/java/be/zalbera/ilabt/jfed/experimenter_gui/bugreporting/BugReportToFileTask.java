package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the composed bug report to outputFile and returns a message for the user. It first waits
 * until the composer has finished its preparation, then streams the report straight to disk.
 */
public class BugReportToFileTask extends Task<String> {
    private final static Logger LOG = LoggerFactory.getLogger(BugReportToFileTask.class);

    private final BugReportComposer bugReportComposer;
    protected final File outputFile;

    public BugReportToFileTask(BugReportComposer bugReportComposer, File outputFile) {
        this.bugReportComposer = bugReportComposer;
        this.outputFile = outputFile;
    }

    @Override
    protected String call() throws Exception {
        // we'll wait for connectivity test to finish by checking every x sec if the tasks are finished
        if (!bugReportComposer.isPreparationFinished()) {
            updateMessage("Waiting for connectivity tests to finish");
            // A negative progress marks the JavaFX task as indeterminate while we wait.
            updateProgress(-1, 0);

            // update message so that user knows we're not stuck
            String dotsString = "";
            while (!bugReportComposer.isPreparationFinished()) {
                // The dots cycle ".", "..", "...", then back to "." so the message visibly changes
                // on every poll.
                dotsString = dotsString + ".";
                if (dotsString.length() > 3)
                    dotsString = ".";
                updateMessage("Waiting for connectivity tests to finish" + dotsString);

                // Polls every 800 ms. Cancelling the task interrupts this sleep and ends call().
                Thread.sleep(800);
            }
        }

        updateStartFileWriteMessage();

        // Since we really don't want to keep the entire bug report in memory, we write it directly to a file
        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            LOG.debug("Writing bug report to file {}", outputFile.getAbsolutePath());

            // progress is polled while the report is written in a separate thread
            // we cant reuse the bugReportComposer, so we make sure we re-initialize it
            if (bugReportComposer.isFinished())
                bugReportComposer.reset();

            // Runs on the executor thread. Its exceptions only reach this thread through get()
            // below.
            FutureTask<Void> writeToOutputStreamTask = new FutureTask<>(() -> {
                try {
                    bugReportComposer.writeToOutputStream(fos);
                } catch (IOException ex) {
                    throw new IOException("An error occurred while writing the bugreport", ex);
                }
                return null;
            });

            ExecutorService executor;
            // shutdown() right after submit lets isTerminated() become true as soon as the single
            // write has finished.
            executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("BugReportToFile-%d").build());
            executor.submit(writeToOutputStreamTask);
            executor.shutdown();

            while (!executor.isTerminated()) {
                // min() keeps the reported work from exceeding the total if the composer
                // overshoots its estimate.
                updateProgress(Math.min(bugReportComposer.getProgress(), bugReportComposer.getTotalProgress()), bugReportComposer.getTotalProgress());
            }

            // make sure to get an exception if it did happen
            writeToOutputStreamTask.get();

            updateEndFileWriteMessage();

            // The size is in KB as a fraction, e.g. 2560 bytes is logged as 2.5.
            LOG.debug("Successfully wrote bug report. Size={} KB", outputFile.length()/1024.0);
            return "Successfully saved bug report to " + outputFile.getAbsolutePath();
        }
    }

    protected void updateStartFileWriteMessage() {
        updateMessage("Writing bug report to file");
    }

    protected void updateEndFileWriteMessage() {
        updateMessage("Writing bug report finished");
    }

    @Override
    protected void failed() {
        // getException() can be null here, in which case "no error" is logged as the message.
        LOG.error("Writing bugreport to file {} failed: {}", outputFile.getAbsolutePath(), getException()==null?"no error":getException().getMessage(),  getException());
    }
}
