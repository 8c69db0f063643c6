/*
 * Runs one test class from the command line and returns an exit code instead of exiting. It parses
 * the arguments, loads and checks the test class, and reads the test configuration. BaseCli then
 * sets up the user, authority and optional context-file target modules and builds a Guice
 * injector, with the call Logger bound to JavaFXLogger. The user is logged in and checked, the
 * target is resolved from --target-urn or the context file, and the test is created and run
 * through AutomatedTestRunner, with PrintingListener printing progress. Optional HTML and XML
 * reports are written, and the overall state is mapped to the exit code.
 */
package be.zalbera.ilabt.jfed.ui.test_cli;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.testing.base.ApiTest;
import be.zalbera.ilabt.jfed.testing.base.ApiTestFactory;
import be.zalbera.ilabt.jfed.testing.base.ApiTestResult;
import be.zalbera.ilabt.jfed.testing.base.AutomatedTestModule;
import be.zalbera.ilabt.jfed.testing.base.AutomatedTestRunner;
import be.zalbera.ilabt.jfed.ui.commandline.BaseCli;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.TargetAuthority;

import be.zalbera.ilabt.jfed.util.JavaFXLogger;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Command line automated tester: runs one test class (a subclass of {@link ApiTest}) as the given user against the
 * given target server, prints each test method's result, and optionally writes the full result as HTML and XML.
 * Exit code: 0 when no method failed, 1 when a method failed, 2 when the test could not be run (bad arguments,
 * user, target, test class or config).
 */
public abstract class AutomatedTesterCli {
    public static final int EXIT_SUCCESS = 0;
    public static final int EXIT_TEST_FAILED = 1;
    public static final int EXIT_ERROR = 2;

    /** Describes which tests this tester includes (shown in the help). */
    protected abstract String getIncludedTests();

    /**
     * The user config is marked as required, and the authorities options come from BaseCli. The
     * test options are all long options except -t, -g and -h.
     */
    static Options createOptions() {
        Options opts = new Options();
        BaseCli.addUserConfig(opts, "Properties file with the user (" + "username, passwordFilename or pemKeyAndCertFilename, "
                + "userAuthorityUrn) and optionally the tested server (testedAggregateManagerUrn)", true);
        BaseCli.addAuthoritiesConfig(opts);
        opts.addOption(Option.builder("t").longOpt("test-class").hasArg().argName("CLASS")
                .desc("Fully qualified name of the test class to run").build());
        opts.addOption(Option.builder("g").longOpt("group").hasArg().argName("GROUP")
                .desc("Only run the test methods of this group (and the methods they depend on). Default: all").build());
        opts.addOption(Option.builder().longOpt("test-config").hasArg().argName("JSON FILE")
                .desc("File with the test configuration (JSON). Default: the test's default configuration").build());
        opts.addOption(Option.builder().longOpt("test-config-json").hasArg().argName("JSON")
                .desc("The test configuration (JSON text)").build());
        opts.addOption(Option.builder().longOpt("target-urn").hasArg().argName("URN")
                .desc("Component manager URN of the tested server (overrides the context file's testedAggregateManagerUrn)").build());
        opts.addOption(Option.builder().longOpt("result-html").hasArg().argName("FILE").desc("Write the result as HTML").build());
        opts.addOption(Option.builder().longOpt("result-xml").hasArg().argName("FILE").desc("Write a result overview as XML").build());
        opts.addOption(Option.builder().longOpt("ignore-dependencies")
                .desc("Also run test methods whose hard dependencies failed").build());
        opts.addOption(Option.builder().longOpt("interactive").desc("Ask for missing input (PEM file, password)").build());
        opts.addOption(Option.builder().longOpt("silent").desc("Print less").build());
        opts.addOption(Option.builder("h").longOpt("help").desc("Show this help").build());
        return opts;
    }

    /**
     * The streams are passed in, so callers can capture output and feed input, for example for
     * --interactive prompts. IOException escapes when a config or result file cannot be read or
     * written.
     */
    public static int main_helper(String[] args, PrintStream out, PrintStream err, InputStream in, AutomatedTesterCli tester)
            throws IOException, ClassNotFoundException {
        final Options opts = createOptions();
        final CommandLine line;
        try {
            // A parse failure prints the error and help to err and returns 2.
            line = new DefaultParser().parse(opts, args);
        } catch (ParseException e) {
            err.println("Error in arguments: " + e.getMessage());
            printHelp(opts, err, tester);
            return EXIT_ERROR;
        }
        // Help is checked before --test-class is required, so -h alone returns 0.
        if (line.hasOption("help")) {
            printHelp(opts, out, tester);
            return EXIT_SUCCESS;
        }
        final String testClassName = line.getOptionValue("test-class");
        if (testClassName == null) {
            err.println("Error in arguments: --test-class is required");
            printHelp(opts, err, tester);
            return EXIT_ERROR;
        }
        final Class<?> loaded;
        try {
            // Class.forName loads and initializes the class through this class's class loader.
            loaded = Class.forName(testClassName);
        } catch (ClassNotFoundException e) {
            err.println("Test class not found: \"" + testClassName + "\"");
            return EXIT_ERROR;
        }
        // Only subclasses of ApiTest pass, which makes the unchecked cast below hold.
        if (!ApiTest.class.isAssignableFrom(loaded)) {
            err.println("\"" + testClassName + "\" is no automated test (it does not extend " + ApiTest.class.getName() + ")");
            return EXIT_ERROR;
        }
        @SuppressWarnings("unchecked") final Class<? extends ApiTest> testClass = (Class<? extends ApiTest>) loaded;

        // A --test-config file takes precedence over --test-config-json, and neither gives the
        // empty JSON object "{}". If both are given, the file wins.
        String configJson = line.getOptionValue("test-config-json");
        if (line.hasOption("test-config"))
            configJson = new String(Files.readAllBytes(new File(line.getOptionValue("test-config")).toPath()), StandardCharsets.UTF_8);
        if (configJson == null)
            configJson = "{}";

        final BaseCli baseCli = new BaseCli(err);
        try {
            baseCli.initUserModule(line, out, err, in);
            baseCli.initAuthoritiesModule(line);
            // The context file's tested server is set up only when --target-urn is absent and the
            // file holds a non-blank testedAggregateManagerUrn. This is the same test as the
            // target branch below.
            if (!line.hasOption("target-urn") && line.hasOption("context-file") && hasTestedUrn(line.getOptionValue("context-file")))
                baseCli.initTestTargetFromContextFileModule(line, out, err, in);
        } catch (BaseCli.CliArgumentException e) {
            err.println("Error in arguments: " + e.getMessage());
            return EXIT_ERROR;
        }
        // The extra module makes the test and the core share one Logger binding.
        final Injector injector = baseCli.getInjector(err, new AutomatedTestModule(), new AbstractModule() {
            @Override
            protected void configure() {
                //one call logger for the test and the core (high-level tests need it to be a JavaFXLogger)
                bind(be.zalbera.ilabt.jfed.log.Logger.class).to(JavaFXLogger.class);
            }
        });
        // A null injector means setup failed, so the code stops with 2.
        if (injector == null)
            return EXIT_ERROR;

        final GeniUser user;
        try {
            // Resolving GeniUser is where the login happens, so any runtime failure there is
            // reported as a login failure.
            user = injector.getInstance(GeniUser.class);
        } catch (RuntimeException e) {
            err.println("FATAL: could not log in the user: " + e.getMessage());
            return EXIT_ERROR;
        }
        if (!BaseCli.checkUser(user, line, out, err, in))
            return EXIT_ERROR;

        final TargetAuthority target;
        if (line.hasOption("target-urn")) {
            final String urn = line.getOptionValue("target-urn");
            // An exact subauthority match is preferred, and a top-level authority match is
            // accepted. A null result means no known server has the URN.
            final Server server = injector.getInstance(TestbedInfoSource.class).getByUrn(urn,
                    TestbedInfoSource.SubAuthMatchAllowed.ALLOW_TOPLEVEL, TestbedInfoSource.SubAuthMatchPreference.PREFER_EXACT_SUBAUTHORITY);
            if (server == null) {
                err.println("No known server has URN \"" + urn + "\"");
                return EXIT_ERROR;
            }
            // The found server is passed both as the server and as the server to connect to.
            target = new TargetAuthority(GeniUrn.parse(urn), server, server);
        } else if (line.hasOption("context-file") && hasTestedUrn(line.getOptionValue("context-file"))) {
            try {
                target = injector.getInstance(TargetAuthority.class);
            } catch (RuntimeException e) {
                baseCli.handleInjectException(e, err);
                return EXIT_ERROR;
            }
        } else
            target = null;

        // Silent mode drops the intro line and the per-method start and log lines. Each method's
        // result line and the final result are still printed.
        final boolean silent = line.hasOption("silent");
        if (!silent)
            out.println("Running " + testClassName + (line.hasOption("group") ? " group " + line.getOptionValue("group") : "")
                    + " as " + user.getUserUrnString() + (target == null ? "" : " against " + target.getServerToConnect().getName()));

        final ApiTest test;
        try {
            // The test gets the injector's Logger, which is the same JavaFXLogger binding the core
            // uses.
            test = injector.getInstance(ApiTestFactory.class).createApiTest(injector.getInstance(be.zalbera.ilabt.jfed.log.Logger.class),
                    target, testClass, configJson);
        } catch (ApiTestFactory.InvalidApiTestException e) {
            err.println("Cannot create test: " + e.getMessage());
            return EXIT_ERROR;
        }

        final ApiTestResult result;
        try {
            // A missing --group passes null, which runs all methods. An IllegalArgumentException
            // from the runner gives 2.
            result = injector.getInstance(AutomatedTestRunner.class).runTest(test, line.getOptionValue("group"),
                    new PrintingListener(out, silent), line.hasOption("ignore-dependencies"));
        } catch (IllegalArgumentException e) {
            err.println("Cannot run test: " + e.getMessage());
            return EXIT_ERROR;
        }

        // The reports are written only after the run, so a write failure surfaces as IOException
        // after the test has finished.
        if (line.hasOption("result-html"))
            result.toHtmlFile(new File(line.getOptionValue("result-html")), false);
        if (line.hasOption("result-xml")) {
            // The writer is UTF-8 and is closed by try-with-resources, which also closes the file
            // stream.
            try (Writer w = new OutputStreamWriter(Files.newOutputStream(new File(line.getOptionValue("result-xml")).toPath()), StandardCharsets.UTF_8)) {
                result.toXmlOverview(w, false);
            }
        }
        out.println("Test result: " + result.getOverallState());
        // Only the FAILED state gives 1, and every other overall state gives 0.
        return result.getOverallState() == ApiTestResult.TestResultState.FAILED ? EXIT_TEST_FAILED : EXIT_SUCCESS;
    }

    /**
     * Loads the file as a Java properties file on each call, so it is read twice in one run. A
     * blank or whitespace-only value counts as absent.
     */
    private static boolean hasTestedUrn(String contextFilename) {
        final Properties p = new Properties();
        try (InputStream is = Files.newInputStream(new File(contextFilename).toPath())) {
            p.load(is);
        } catch (IOException e) {
            return false; //reported when the user is read from it
        }
        final String v = p.getProperty("testedAggregateManagerUrn");
        return v != null && !v.trim().isEmpty();
    }

    private static void printHelp(Options opts, PrintStream ps, AutomatedTesterCli tester) {
        // The writer is flushed but not closed, so the given stream, which may be System.out,
        // stays open.
        final java.io.PrintWriter pw = new java.io.PrintWriter(ps);
        // The help text wraps at 110 columns, with 2 spaces before each option and 4 before its
        // description.
        new HelpFormatter().printHelp(pw, 110, tester.getClass().getSimpleName() + " -t <test class> (-p <pem> | -c <context file>) [options]",
                "Runs an automated test (included tests: " + tester.getIncludedTests() + ")", opts, 2, 4, null);
        pw.flush();
    }

    /** Prints each method and its result as the test runs. */
    private static class PrintingListener implements AutomatedTestRunner.TestListener {
        private final PrintStream out;
        private final boolean silent;

        PrintingListener(PrintStream out, boolean silent) {
            this.out = out;
            this.silent = silent;
        }

        @Override
        public void onStart(String testname, int testNr, int testCount) {
            if (!silent)
                out.println("[" + testNr + "/" + testCount + "] " + testname + " ...");
        }

        @Override
        public void onResult(ApiTestResult.ApiTestMethodResult result, int testNr, int testCount) {
            // Printed even in silent mode. For example, "[3/10] name: SUCCESS" shows the method's
            // position in the run.
            out.println("[" + testNr + "/" + testCount + "] " + result.getMethodName() + ": " + result.getState());
            if (!silent)
                result.getLogLines().forEach(l -> out.println("    " + l.getType() + " " + l.getText()
                        + (l.getExceptionStackTrace() == null ? "" : "\n" + l.getExceptionStackTrace().replaceAll("(?m)^", "      "))));
        }

        @Override
        public void onAllTestDone(ApiTestResult result, int testCount) {
        }
    }
}
