/*
 * Writes a composed bug report to a file as a JavaFX background task. It first polls the composer
 * every 800 ms until preparation is finished, then serializes the report as pretty-printed JSON
 * into the output file on a separate single-thread executor. While that runs, this task's thread
 * keeps copying the composer's progress into the task progress until the executor terminates. It
 * then fetches the write result so that any failure becomes the task's exception. The task returns
 * 0 on success, and failures are logged in failed().
 */
package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import be.zalbera.ilabt.jfed.bugreport.BugReport;

import com.fasterxml.jackson.databind.ObjectMapper;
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
		if (!bugReportComposer.isPreparationFinished()) {
			updateMessage("Waiting for connectivity tests to finish");
			updateProgress(-1, 0); // indeterminate
			String dotsString = "";
			while(!bugReportComposer.isPreparationFinished()) {
				// The suffix cycles ".", "..", "..." and then back to ".", so the message animates
				// while it waits.
				dotsString = dotsString + ".";
				if (dotsString.length()>3)
					dotsString = ".";
				updateMessage("Waiting for connectivity tests to finish" + dotsString);
				Thread.sleep(800);
			}
		}

		updateMessage("Writing bug report to file");

		// The stream is closed only when this block exits, which is after the monitoring loop has
		// seen the executor terminate, so the worker never writes to a closed stream.
		try(FileOutputStream fos = new FileOutputStream(outputFile)) {
			LOG.debug("Writing bug report to file {}", outputFile.getAbsolutePath());

			// A composer that reports finished is reset before createBugReport is called on it
			// again.
			if ( bugReportComposer.isFinished() ) {
				bugReportComposer.reset();
			}

			FutureTask<Void> writeToOutputStreamTask = new FutureTask<>(() -> {
				try {
					BugReport bugReport = bugReportComposer.createBugReport();

					ObjectMapper mapper = new ObjectMapper();
					mapper.writerWithDefaultPrettyPrinter().writeValue(fos, bugReport);
				} catch (IOException e) {
					// The IOException is rethrown with context, and the FutureTask stores it so
					// get() below can rethrow it.
					throw new IOException("An error occurred while writing the bugreport", e);
				}

				return null;
			});

			//run stream write in additional thread
			ExecutorService es = Executors.newSingleThreadExecutor(
					new ThreadFactoryBuilder()
							.setNameFormat("BugReportToFile-%d")
							.build());
			es.submit(writeToOutputStreamTask);
			es.shutdown();

			//monitor progress
			while (!es.isTerminated()) {
				// Math.min caps the reported work at the total, so a progress of 12 with a total
				// of 10 is shown as 10 of 10.
				updateProgress(Math.min(bugReportComposer.getProgress(), bugReportComposer.getTotalProgress()),
						bugReportComposer.getTotalProgress());
			}

			// If the write failed, get() throws an ExecutionException wrapping the IOException, so
			// call() fails and failed() runs.
			Void aVoid = writeToOutputStreamTask.get(); // let any exceptions propagate

			updateMessage("Writing bug report finished");
			// The size is reported in kibibytes as a fraction, so 2048 bytes logs as 2.0.
			LOG.debug("Successfully wrote bug report. Size={} KB", outputFile.length() / 1024.0);
			return 0;
		}
	}

	@Override
	protected void failed() {
		super.failed();
		// The throwable is passed as an extra last argument so that SLF4J logs its stack trace
		// after the message.
		LOG.error("Writing bugreport to file {} failed: {}", outputFile.getAbsolutePath(),
				getException() != null ? getException().getMessage() : "no error", getException());
	}

}
