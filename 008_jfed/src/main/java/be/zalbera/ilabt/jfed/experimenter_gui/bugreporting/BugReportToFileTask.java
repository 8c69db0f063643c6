/*
 * Runs as a JavaFX background Task that waits until the composer's preparation is done, then
 * builds a bug report and writes it as pretty-printed JSON to the output file. The JSON writing
 * runs on its own single-thread executor, so this task's thread stays free to copy the composer's
 * progress into the task while the report is built. Afterwards the FutureTask's result is fetched,
 * which rethrows any failure from the writing thread. The task's value is 0 on success.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import be.zalbera.ilabt.jfed.bugreport.model.BugReport;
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

        if(!bugReportComposer.isPreparationFinished()){
            updateMessage("Waiting for connectivity tests to finish");
            // A negative workDone puts the JavaFX progress into the indeterminate state, since the
            // length of the wait is not known.
            updateProgress(-1, 0);
            String dotsString = "";
            while (!bugReportComposer.isPreparationFinished()) {
                // The suffix cycles ".", "..", "..." and then back to ".", so the message visibly
                // changes every 800 ms while waiting.
                dotsString += ".";
                if (dotsString.length() > 3)
                    dotsString = ".";
                updateMessage("Waiting for connectivity tests to finish" + dotsString);
                Thread.sleep(800);
            }
        }

        updateMessage("Writing bug report to file");

        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            LOG.debug("Writing bug report to file {}", outputFile.getAbsolutePath());

            // A composer that already reports itself finished is reset before createBugReport is
            // called on it again.
            if (bugReportComposer.isFinished())
                bugReportComposer.reset();

            FutureTask<Void> writeToOutputStreamTask;
            // Because the lambda returns a value, it is a Callable, so the IOException it throws
            // is stored in the FutureTask rather than handled here.
            writeToOutputStreamTask = new FutureTask<>(() -> {
                try {
                    BugReport bugReport = bugReportComposer.createBugReport();

                    ObjectMapper mapper = new ObjectMapper();
                    mapper.writerWithDefaultPrettyPrinter().writeValue(fos, bugReport);

                    return null;
                } catch (IOException ex) {
                    throw new IOException("An error occurred while writing the bugreport", ex);
                }
            });

            // The thread factory gives the worker thread the name "BugReportToFile".
            ExecutorService es = Executors.newSingleThreadExecutor(ThreadFactoryUtil.getFactory("BugReportToFile"));
            es.submit(writeToOutputStreamTask);
            // shutdown lets the one submitted task run to the end and then lets the executor
            // terminate, which is what ends the progress loop below.
            es.shutdown();

            // Progress
            while (!es.isTerminated()) {
                // Math.min caps the reported work at the total, so the bar never goes past full
                // even if the composer's count overshoots.
                updateProgress(Math.min(bugReportComposer.getProgress(), bugReportComposer.getTotalProgress()), bugReportComposer.getTotalProgress());
            }

            // throw exceptions which might have occurred in the task
            Void result = writeToOutputStreamTask.get();

            // This point is reached only if the get() above did not throw, so the message marks a
            // completed write.
            updateMessage("Writing bug report finished");
            // Reports the size in kilobytes as a fraction, e.g. 3584 bytes is logged as 3.5.
            LOG.debug("Successfully wrote bug report. Size={} KB", outputFile.length() / 1024.0);
        }
        return 0;
    }

    @Override
    protected void failed() {
        super.failed();

        // The trailing exception argument has no placeholder of its own, so SLF4J logs it with its
        // stack trace; when no exception is set the message reads "no error".
        LOG.error("Writing bugreport to file {} failed: {}", outputFile.getAbsolutePath(), getException() != null ? getException().getMessage() : "no error", getException());
    }
}
