/*
 * Routes the CLI's experiment-setup messages to an SLF4J logger. Error and fatal messages also go
 * to the error output of the Context's action logger. Fatal messages also record an ERROR exit
 * reason and throw, which stops the setup code that called them.
 */
package be.zalbera.ilabt.jfed.ui.cli2.logging;

import be.zalbera.ilabt.jfed.experiment.setup.ExperimentSetupLogger;
import be.zalbera.ilabt.jfed.ui.cli2.Context;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Experiment setup messages of the CLI: to the debug log, errors also to the error stream; a fatal one records
 * the ERROR exit and ends the setup step with an exception.
 */
public class CliExperimentSetupLogger implements ExperimentSetupLogger {
    private static final Logger LOG = LoggerFactory.getLogger(CliExperimentSetupLogger.class);

    /**
     * Supplies both the exit-reason handling and the action logger that errors are printed
     * through.
     */
    @Nonnull
    private final Context context;

    public CliExperimentSetupLogger(@Nonnull Context context) {
        this.context = context;
    }

    @Override
    public void fatal(@Nullable String val, @Nullable Throwable t) {
        // The exit reason is recorded before printing and throwing, so it is set even if
        // errorPrintln fails.
        context.exitWithCode(Context.ExitReason.ERROR, val);
        context.getActionLogger().errorPrintln(val, t);
        // The thrown exception carries val as its message and t as its cause, and it ends the
        // calling setup step.
        throw new IllegalStateException(val, t);
    }

    @Override
    public void logExtraText(@Nonnull String name, @Nonnull Object value, boolean large) {
        // The large flag is ignored. Each extra value is written at debug level as "name: value"
        // using its toString, and the XML, HTML and JSON variants below do the same.
        LOG.debug(name + ": " + value);
    }

    @Override
    public void logExtraXml(@Nonnull String name, @Nonnull Object value, boolean large) {
        LOG.debug(name + ": " + value);
    }

    @Override
    public void logExtraHtml(@Nonnull String name, @Nonnull Object value, boolean large) {
        LOG.debug(name + ": " + value);
    }

    @Override
    public void logExtraJson(@Nonnull String name, @Nonnull Object value, boolean large) {
        LOG.debug(name + ": " + value);
    }

    @Override
    public void debug(@Nullable String val, @Nullable Throwable t, boolean formatAsCode) {
        // formatAsCode is ignored. With a non-null t, SLF4J logs its stack trace after the
        // message.
        LOG.debug(val, t);
    }

    @Override
    public void info(@Nullable String val, @Nullable Throwable t, boolean formatAsCode) {
        LOG.info(val, t);
    }

    @Override
    public void warn(@Nullable String val, @Nullable Throwable t, boolean formatAsCode) {
        LOG.warn(val, t);
    }

    @Override
    public void error(@Nullable String val, @Nullable Throwable t, boolean formatAsCode) {
        LOG.error(val, t);
        // Unlike fatal, this records no exit reason and does not throw, so setup continues after
        // an error.
        context.getActionLogger().errorPrintln(val, t);
    }
}
