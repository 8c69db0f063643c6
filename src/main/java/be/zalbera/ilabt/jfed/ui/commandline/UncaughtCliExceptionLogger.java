/*
 * A handler for uncaught thread exceptions in the CLI. It logs the full stack trace through SLF4J
 * and prints one line to the given stream, holding the thread name and the exception's toString.
 */
package be.zalbera.ilabt.jfed.ui.commandline;

import java.io.PrintStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prints an exception no thread caught to the CLI's error stream (and the log).
 */
public class UncaughtCliExceptionLogger implements Thread.UncaughtExceptionHandler {
    private static final Logger LOG = LoggerFactory.getLogger(UncaughtCliExceptionLogger.class);

    private final PrintStream err;

    private UncaughtCliExceptionLogger(PrintStream err) {
        this.err = err;
    }

    public static UncaughtCliExceptionLogger getInstance(PrintStream err) {
        // Each call creates a new handler, and nothing is cached per stream.
        return new UncaughtCliExceptionLogger(err);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        LOG.error("Uncaught exception in thread " + t.getName(), e);
        // Only the exception's toString goes to the stream, so the stack trace appears only in the
        // log.
        err.println("Unexpected error in thread \"" + t.getName() + "\": " + e);
    }
}
