/*
 * Sets up one CLI run from an instruction: debug logging, the action logger, the API call outputs
 * and a Guice injector that logs the user in from PEM files and a password. The constructor does
 * these in that order, forces the login at once, and closes what it already opened when a later
 * step fails. Code running the instruction reaches the user, injector and loggers through the
 * getters, and records a wanted exit with exitWithCode, which only takes effect when throwIfExited
 * is called. close writes the HTML call reports and then closes the action logger and the call
 * output files, so it must run after the last call.
 */
package be.zalbera.ilabt.jfed.ui.cli2;

import be.zalbera.ilabt.jfed.CorePreferencesModule;
import be.zalbera.ilabt.jfed.KeyCertFileUserModule;
import be.zalbera.ilabt.jfed.call_log_output.CallReport;
import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetailsFactory;
import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetailsWriter;
import be.zalbera.ilabt.jfed.experiment.setup.ExperimentSetupLogger;
import be.zalbera.ilabt.jfed.highlevel.HighLevelModule;
import be.zalbera.ilabt.jfed.highlevel.SfaOnlyExperimentModule;
import be.zalbera.ilabt.jfed.highlevel.LowLevelModule;
import be.zalbera.ilabt.jfed.log_cache.MemoryApiCallDetailsCache;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.CallOutput;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.DebugOutput;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.Instruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.OutputTarget;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.User;
import be.zalbera.ilabt.jfed.ui.cli2.logging.ActionLogger;
import be.zalbera.ilabt.jfed.ui.cli2.logging.CliExperimentSetupLogger;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.OutputStreamAppender;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.ProvisionException;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

import org.slf4j.LoggerFactory;

/**
 * Everything one CLI run needs: the outputs of the instruction, the logged in user and the injector.
 */
public class Context implements AutoCloseable {
    /**
     * Exit codes of a failed run; success is 0 and is not part of this enum.
     */
    public enum ExitReason {
        ERROR(1), BAD_ARGS(2), INTERRUPTED(3);

        private final int exitCode;

        ExitReason(int exitCode) {
            this.exitCode = exitCode;
        }

        public int getExitCode() {
            return exitCode;
        }
    }

    @Nonnull
    private final ActionLogger actionLogger;
    @Nonnull
    private final Injector injector;
    /**
     * Only the FILE call output streams opened here; stdout and stderr are never added, so close
     * does not close them.
     */
    @Nonnull
    private final List<PrintStream> callStreams = new ArrayList<>();
    /**
     * One writer per HTML call output, run by close to print the whole report at the end.
     */
    @Nonnull
    private final List<Runnable> htmlCallOutputs = new ArrayList<>();
    /**
     * Set by the first exitWithCode call only; later calls keep the first reason and message.
     */
    @Nullable
    private ExitReason exitReason;
    @Nullable
    private String exitMessage;

    /**
     * @param testbedsSource where the testbed info comes from (see {@link CorePreferencesModule}); null: the preferences
     */
    public Context(@Nonnull Instruction instruction, @Nullable String testbedsSource,
                   @Nonnull PrintStream out, @Nonnull PrintStream err, @Nonnull InputStream in) throws CliExitException {
        // Runs first, so messages logged during the rest of the setup already reach the chosen
        // debug outputs.
        setupDebugOutputs(instruction.getDebugOutputs(), err);
        try {
            // Opened outside the next try; from here on the catch below closes it when a later
            // step fails.
            this.actionLogger = new ActionLogger(instruction.getActionOutputs(), out, err);
        } catch (IOException e) {
            throw new ArgumentException("Cannot open action output: " + e.getMessage(), e);
        }
        try {
            User user = instruction.getUser();
            if (user == null) {
                throw new ArgumentException("Instruction has no \"user\"");
            }
            // The PEM files are joined, each followed by a newline, into one string for
            // KeyCertFileUserModule; an empty pems list gives an empty string.
            StringBuilder pem = new StringBuilder();
            for (String pemFile : user.getPems()) {
                try {
                    pem.append(new String(Files.readAllBytes(Paths.get(pemFile)), StandardCharsets.UTF_8)).append('\n');
                } catch (IOException e) {
                    throw new ArgumentException("Cannot read user PEM file \"" + pemFile + "\": " + e.getMessage(), e);
                }
            }
            // May read stdin or a file, see getPassword; null for a method that switch does not
            // handle.
            char[] password = getPassword(user, err, in);

            JavaFXLogger logger = new JavaFXLogger();
            // The call outputs listen on the same logger instance the injector binds below, so
            // they are registered before any call made through the injector.
            addCallOutputs(instruction.getCallOutputs(), logger, out, err);
            this.injector = Guice.createInjector(
                    new CorePreferencesModule(testbedsSource),
                    new LowLevelModule(),
                    new HighLevelModule(),
                    new SfaOnlyExperimentModule(),
                    new KeyCertFileUserModule(pem.toString(), password, null, null),
                    new AbstractModule() {
                        @Override
                        protected void configure() {
                            bind(be.zalbera.ilabt.jfed.log.Logger.class).toInstance(logger);
                            bind(JavaFXLogger.class).toInstance(logger);
                        }
                    });
            // Asking for the GeniUser makes the injector log in now, so a login failure ends the
            // construction here as a CliExitException with reason ERROR.
            try {
                injector.getInstance(GeniUser.class);
            } catch (ProvisionException e) {
                // The ProvisionException wraps the real error; its cause gives the readable
                // message, with the wrapper itself as fallback.
                Throwable cause = e.getCause() == null ? e : e.getCause();
                throw new CliExitException(ExitReason.ERROR, "Login failed: " + cause.getMessage(), cause);
            }
        } catch (CliExitException | RuntimeException e) {
            actionLogger.close();
            callStreams.forEach(PrintStream::close);
            throw e;
        }
    }

    @Nullable
    private static char[] getPassword(@Nonnull User user, @Nonnull PrintStream err, @Nonnull InputStream in) throws CliExitException {
        switch (user.getPasswordMethod()) {
            case DIRECT:
                if (user.getPassword() == null) {
                    throw new ArgumentException("passwordMethod DIRECT needs \"password\"");
                }
                return user.getPassword().toCharArray();
            case FILE:
                if (user.getPassword() == null) {
                    throw new ArgumentException("passwordMethod FILE needs the password file in \"password\"");
                }
                try {
                    // The file content is trimmed, so a trailing newline is not part of the
                    // password.
                    return new String(Files.readAllBytes(Paths.get(user.getPassword())), StandardCharsets.UTF_8).trim().toCharArray();
                } catch (IOException e) {
                    throw new ArgumentException("Cannot read password file \"" + user.getPassword() + "\": " + e.getMessage(), e);
                }
            // Uses the console when there is one, so the password is not echoed; otherwise one
            // line is read from the given stream, and end of input is a BAD_ARGS error.
            case INTERACTIVE:
                if (System.console() != null) {
                    // Names the first PEM file in the prompt, so this case needs at least one
                    // entry in pems.
                    return System.console().readPassword("Password for %s: ", user.getPems().get(0));
                }
                err.print("Password for " + user.getPems().get(0) + ": ");
                try {
                    String line = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine();
                    if (line == null) {
                        throw new ArgumentException("No password given");
                    }
                    return line.toCharArray();
                } catch (IOException e) {
                    throw new CliExitException(ExitReason.ERROR, e);
                }
            // Any other method gives no password (null) to KeyCertFileUserModule.
            default:
                return null;
        }
    }

    /** Each debug output gets the log lines of its level and up; without debug outputs nothing is logged. */
    private static void setupDebugOutputs(@Nonnull List<DebugOutput> debugOutputs, @Nonnull PrintStream err) throws CliExitException {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        ch.qos.logback.classic.Logger root = lc.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        // Appenders from any earlier configuration are removed, so only the instruction's debug
        // outputs receive log lines.
        root.detachAndStopAllAppenders();
        Level rootLevel = Level.OFF;
        for (DebugOutput d : debugOutputs) {
            PatternLayoutEncoder encoder = new PatternLayoutEncoder();
            encoder.setContext(lc);
            // TXT_FULL adds time, thread and full logger name; any other format prints level,
            // short logger name and message, and %nopex leaves out stack traces.
            encoder.setPattern(d.getFormat() == DebugOutput.Format.TXT_FULL
                    ? "%d{ISO8601} %-5level [%thread] %logger - %msg%n" : "%-5level %logger{0} - %msg%n%nopex");
            encoder.start();
            OutputStreamAppender<ILoggingEvent> appender;
            // Only FILE needs a location; any other target writes to the console, STDOUT to
            // System.out and every other target to System.err.
            if (d.getTarget() == OutputTarget.FILE) {
                if (d.getLocation() == null) {
                    throw new ArgumentException("debug output FILE needs a location");
                }
                FileAppender<ILoggingEvent> fa = new FileAppender<>();
                fa.setFile(d.getLocation());
                appender = fa;
            } else {
                ConsoleAppender<ILoggingEvent> ca = new ConsoleAppender<>();
                ca.setTarget(d.getTarget() == OutputTarget.STDOUT ? "System.out" : "System.err");
                appender = ca;
            }
            // Each appender filters to its own level, while the root level set below lets through
            // the lowest level any output wants.
            ThresholdFilter filter = new ThresholdFilter();
            filter.setLevel(d.getLevel().getLogbackLevel().toString());
            filter.start();
            appender.addFilter(filter);
            appender.setContext(lc);
            appender.setEncoder(encoder);
            appender.start();
            root.addAppender(appender);
            // Example: outputs at INFO then DEBUG: INFO replaces OFF, then DEBUG is not greater or
            // equal to INFO, so DEBUG becomes the root level; with no outputs the root stays OFF
            // and nothing is logged.
            if (rootLevel == Level.OFF || !d.getLevel().getLogbackLevel().isGreaterOrEqual(rootLevel)) {
                rootLevel = d.getLevel().getLogbackLevel();
            }
        }
        root.setLevel(rootLevel);
    }

    /**
     * Each API call is written to the call outputs: JSON and TEXT one call per line, XML one element per call,
     * HTML one page of all calls when the run ends.
     */
    private void addCallOutputs(@Nonnull List<CallOutput> callOutputs, @Nonnull JavaFXLogger logger,
                                @Nonnull PrintStream out, @Nonnull PrintStream err) throws CliExitException {
        // One factory and one ObjectMapper are shared by all call outputs of this run.
        SerializableApiCallDetailsFactory factory = new SerializableApiCallDetailsFactory();
        ObjectMapper mapper = new ObjectMapper();
        for (CallOutput c : callOutputs) {
            PrintStream ps;
            if (c.getTarget() == OutputTarget.STDOUT) {
                ps = out;
            } else if (c.getTarget() == OutputTarget.STDERR) {
                ps = err;
            } else if (c.getTarget() == OutputTarget.FILE && c.getLocation() != null) {
                try {
                    ps = new PrintStream(new FileOutputStream(c.getLocation()), true, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw new ArgumentException("Cannot open call output: " + e.getMessage(), e);
                }
                callStreams.add(ps);
            } else {
                throw new ArgumentException("Call output " + c.getTarget() + (c.getLocation() == null ? " without location" : "") + " is not supported");
            }
            if (c.getFormat() == CallOutput.Format.HTML) {
                // the calls are written as one HTML page when the run ends (see close)
                CallReport report = new CallReport("cli2 calls", "cli2", new MemoryApiCallDetailsCache(factory));
                logger.addResultListener(report.getCurState());
                htmlCallOutputs.add(() -> {
                    report.getCurState().end();
                    ps.print(report.toHtmlString(false));
                    ps.flush();
                });
                continue;
            }
            // Non-HTML formats write each call as it finishes; a write error is reported on the
            // error stream and does not stop the run.
            logger.addResultListener(details -> {
                SerializableApiCallDetails s = factory.createFromApiCallDetails(details);
                try {
                    switch (c.getFormat()) {
                        case JSON:
                            ps.println(mapper.writeValueAsString(s));
                            break;
                        case XML:
                            // A new XML writer per call, so each call becomes one standalone
                            // element followed by a newline.
                            XMLEventWriter w = XMLOutputFactory.newInstance().createXMLEventWriter(ps, "UTF-8");
                            SerializableApiCallDetailsWriter.writeApiCallDetails(s, w, XMLEventFactory.newInstance());
                            w.flush();
                            ps.println();
                            break;
                        // TEXT and any other format: id, method, server URL and response code on
                        // one line.
                        default:
                            ps.println(s.getId() + " " + s.getGeniMethodName() + " " + s.getCallServerUrl() + " -> " + s.getGeniResponseCode());
                    }
                    ps.flush();
                } catch (IOException | XMLStreamException e) {
                    err.println("Could not write call output: " + e);
                }
            });
        }
    }

    @Nonnull
    public Injector getInjector() {
        return injector;
    }

    @Nonnull
    public GeniUser getUser() {
        // Asks the injector on each call; the constructor already made sure this succeeds once.
        return injector.getInstance(GeniUser.class);
    }

    @Nonnull
    public ActionLogger getActionLogger() {
        return actionLogger;
    }

    /** Setup messages go to the debug log (errors also to the error stream); a fatal one ends the run. */
    @Nonnull
    public ExperimentSetupLogger getExperimentSetupLogger() {
        // A new logger object on each call, each bound to this context.
        return new CliExperimentSetupLogger(this);
    }

    /** Records the first exit reason; the run ends at the next {@link #throwIfExited()}. */
    public void exitWithCode(@Nonnull ExitReason reason, @Nullable String message) {
        // First reason wins: ERROR followed by INTERRUPTED leaves ERROR with its message.
        if (exitReason == null) {
            exitReason = reason;
            exitMessage = message;
        }
    }

    /**
     * Cli2Main calls this after running the instruction and again when a RuntimeException escapes,
     * so a recorded reason wins over the generic ERROR.
     */
    public void throwIfExited() throws CliExitException {
        if (exitReason != null) {
            throw new CliExitException(exitReason, exitMessage);
        }
    }

    @Nullable
    public ExitReason getExitReason() {
        return exitReason;
    }

    @Override
    public void close() {
        // HTML reports are written first, while the streams they print to are still open; the
        // action logger and files are closed after.
        htmlCallOutputs.forEach(Runnable::run);
        actionLogger.close();
        callStreams.forEach(PrintStream::close);
    }
}
