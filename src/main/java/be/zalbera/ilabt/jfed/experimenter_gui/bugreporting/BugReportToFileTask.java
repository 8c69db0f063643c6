/*
 * A JavaFX Task that writes a bug report as JSON to a file and reports its progress. It first
 * waits, with an indeterminate progress and an animated message, until the composer's preparation
 * is done. The report is built and written on a separate single-thread executor. Meanwhile the
 * task thread copies the composer's progress into the task progress. Failures propagate out of
 * call, which makes the task fail and lets failed log them; success returns 0.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import be.zalbera.ilabt.jfed.bugreport.BugReport;
import be.zalbera.ilabt.jfed.util.ThreadFactoryUtil;

import com.fasterxml.jackson.databind.ObjectMapper;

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
 * Task to encapsulates the progress and shutdown of the BugReportComposer
 */
public class BugReportToFileTask extends Task<Integer> {

    private static final Logger LOG = LoggerFactory.getLogger(BugReportToFileTask.class);
    private final BugReportComposer bugReportComposer;
    protected final File outputFile;

    public BugReportToFileTask(BugReportComposer bugReportComposer, File outputFile) {
        this.bugReportComposer = bugReportComposer;
        this.outputFile = outputFile;
    }

    @Override
    protected Integer call() throws Exception {

        if (!this.bugReportComposer.isPreparationFinished()) {
            updateMessage("Waiting for connectivity tests to finish");
            // A negative work-done value makes the JavaFX progress indeterminate.
            updateProgress(-1, 0);

            String dotsString = "";
            // The dots cycle ".", "..", "..." and back to ".", changing every 800 ms; if the task
            // is cancelled with interruption, sleep throws and call ends.
            while (!this.bugReportComposer.isPreparationFinished()) {
                dotsString = dotsString + ".";
                if (dotsString.length() > 3) {
                    dotsString = ".";
                }
                updateMessage("Waiting for connectivity tests to finish" + dotsString);
                Thread.sleep(800);
            }
        }

        updateMessage("Writing bug report to file");

        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            LOG.debug("Writing bug report to file {}", outputFile.getAbsolutePath());

            // A composer that reports it is finished is reset before it builds the new report.
            if (bugReportComposer.isFinished()) {
                bugReportComposer.reset();
            }

            FutureTask<Void> writeToOutputStreamTask = new FutureTask<Void>(() -> {
                try {
                    BugReport bugReport = bugReportComposer.createBugReport();
                    ObjectMapper mapper = new ObjectMapper();
                    mapper.writerWithDefaultPrettyPrinter().writeValue(fos, bugReport);
                    return null;
                } catch (IOException e) {
                    // Adds context to the failure; the FutureTask stores it and get rethrows it
                    // wrapped in an ExecutionException.
                    throw new IOException("An error occurred while writing the bugreport", e);
                }
            });

            ExecutorService es = Executors.newSingleThreadExecutor(ThreadFactoryUtil.getFactory("BugReportToFile"));
            es.submit(writeToOutputStreamTask);
            // shutdown lets the submitted write run to completion and then lets the executor
            // terminate, which ends the loop below.
            es.shutdown();

            while (!es.isTerminated()) {
                // Polls without pausing until the write ends. Progress is capped at the total,
                // e.g. a progress of 12 against a total of 10 is shown as 10 of 10.
                updateProgress(Math.min(bugReportComposer.getProgress(), bugReportComposer.getTotalProgress()),
                        bugReportComposer.getTotalProgress());
            }
            // Rethrows any write failure so the task fails; it also ensures the write has ended
            // before try-with-resources closes the stream.
            Void aVoid = writeToOutputStreamTask.get();

            updateMessage("Writing bug report finished");
            LOG.debug("Successfully wrote bug report. Size={} KB", outputFile.length()/1024.0);
            return 0;
        }
    }

    @Override
    protected void failed() {
        super.failed();
        LOG.error("Writing bugreport to file {} failed: {}", outputFile.getAbsolutePath(), getException() != null ? getException().getMessage() : "no error", getException());
    }
}
