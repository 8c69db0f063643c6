/*
 * Turns parsed command-line options into a Guice injector for the command-line tools. The static
 * add*Config methods register the options. initAuthoritiesModule, initUserModule and, if needed,
 * initTestTargetFromContextFileModule then fill the protected module fields. getInjector joins
 * those fields with the fixed core modules and with two high-level modules that are loaded by
 * reflection only when they are on the classpath. The init methods must run before getInjector, or
 * it throws. Injector failures are reported on the given error stream and turned into a null
 * result. checkUser separately rejects a user whose certificate chain is not valid at the current
 * time.
 */
package be.zalbera.ilabt.jfed.ui.commandline;

import be.zalbera.ilabt.jfed.BasicTestbedInfoModule;
import be.zalbera.ilabt.jfed.CorePreferencesModule;
import be.zalbera.ilabt.jfed.JFedWebApiClientModule;
import be.zalbera.ilabt.jfed.PostLoginCoreModule;
import be.zalbera.ilabt.jfed.PreLoginCoreModule;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseCli {

    private static final Logger LOG = LoggerFactory.getLogger(BaseCli.class);

    /**
     * The four module fields are state shared between the init methods, which write them, and
     * getInjector, which reads them; subclasses may also set them directly since they are
     * protected.
     */
    protected AbstractModule authoritiesModule;
    /**
     * May stay null: getInjector then stores a default CorePreferencesModule here, so the field is
     * changed as a side effect of building the injector.
     */
    protected AbstractModule preferencesModule;
    protected AbstractModule userModule;
    /**
     * Optional; only added to the injector when initTestTargetFromContextFileModule has set it.
     */
    protected AbstractModule testTargetModule;


    /**
     * Installs a process-wide default handler for uncaught exceptions in every thread, replacing
     * any handler set earlier, so creating a second BaseCli switches the handler to that
     * instance's err stream.
     */
    public BaseCli(PrintStream err) {
        Thread.setDefaultUncaughtExceptionHandler(UncaughtCliExceptionLogger.getInstance(err));
    }


    /**
     * Callers must check for null: any failure while Guice builds the injector is printed to err
     * and logged, and null is returned instead of an exception.
     */
    public Injector getInjector(final PrintStream err, AbstractModule... extraModules) {
        // The asserts only fire when the JVM runs with assertions enabled; the explicit null
        // checks below give the same protection without them.
        assert (userModule != null);
        assert (authoritiesModule != null);
        if (userModule == null)
            throw new RuntimeException("Bug in CLI implementation: userModule was not initialised.");
        if (authoritiesModule == null)
            throw new RuntimeException("Bug in CLI implementation: authoritiesModule was not initialised.");

        // null preferencesModule is replaced with CorePreferencesModule() with default behavior
        if (preferencesModule == null)
            preferencesModule = new CorePreferencesModule();


        // Extra modules come first, then the fixed modules in this order; a binding that conflicts
        // between them makes createInjector fail, which ends in the null return below.
        List<AbstractModule> mods = new ArrayList<>();
        mods.addAll(Arrays.asList(extraModules));
        mods.addAll(Arrays.asList(
                userModule,
                authoritiesModule,
                new PreLoginCoreModule(),
                new PostLoginCoreModule(),
                preferencesModule,
                new JFedWebApiClientModule()
        ));


        // This is a little hacky...
        //  We add the HighLevelModule AND SfaOnlyExperimentModule, only if it is available.
        //  Use if available. That way it will still work when the high level module is not available (like when building without it)
        //  the call to Class.forName has to be in a try-catch. This is not solved better easily.
        //   loading the class is still required: no way to know if an implementation of something exist without trying to load+instantiate it.
        String highLevelModuleClassname = "be.zalbera.ilabt.jfed.highlevel.HighLevelModule";
        // Both classes are looked up by name so the code still works when the high-level library
        // is absent.
        String sfaOnlyExperimentModuleClassname = "be.zalbera.ilabt.jfed.highlevel.SfaOnlyExperimentModule";
        try {
            Class<? extends AbstractModule> highLevelModuleClass = (Class<? extends AbstractModule>) Class.forName(highLevelModuleClassname);
            // newInstance needs a public no-argument constructor. The two modules are added
            // together or not at all: if the first class loads but the second is missing, the
            // ClassNotFoundException is thrown before anything is added.
            AbstractModule highLevelModule = highLevelModuleClass.newInstance();

            Class<? extends AbstractModule> sfaOnlyExperimentModuleClass = (Class<? extends AbstractModule>) Class.forName(sfaOnlyExperimentModuleClassname);
            AbstractModule sfaOnlyExperimentModule = sfaOnlyExperimentModuleClass.newInstance();

            // in case they are null because of a weird error, don't add them.
            //  This avoids adding null to the Abstract Module list.
            if (highLevelModule != null && sfaOnlyExperimentModule != null) {
                LOG.debug("Adding HighLevelModule to injector");
                mods.add(highLevelModule);

                LOG.debug("Adding SfaOnlyExperimentModule to injector");
                mods.add(sfaOnlyExperimentModule);
            }
        } catch (ClassNotFoundException e) {
            // Absence of the classes is an expected case, so it is logged at debug level only and
            // the injector is built without them.
            LOG.debug("HighLevelModule and/or SfaOnlyExperimentModule is not available: will not be added to injector");
        } catch (InstantiationException e) {
            LOG.warn("Unexpected exception while loading HighLevelModule or SfaOnlyExperimentModule. Will try to continue without them.", e);
        } catch (IllegalAccessException e) {
            LOG.warn("Unexpected exception while loading HighLevelModule or SfaOnlyExperimentModule. Will try to continue without them.", e);
        }

        // Added last, after any reflectively loaded modules.
        if (testTargetModule != null)
            mods.add(testTargetModule);

        Injector injector = null;
        try {

            // AssertionError is an Error, not an Exception, so it needs its own catch below; both
            // catches report through handleInjectException and return null.
            injector = Guice.createInjector(mods);
        } catch (AssertionError e) {
            handleInjectException(e, err);
            return null;
        } catch (Exception e) {
            handleInjectException(e, err);
            return null;
        }

        return injector;
    }

    /**
     * Walks the whole cause chain because an argument or context-file error raised inside a module
     * can be nested below Guice's own exception. For example, a CliArgumentException two levels
     * deep still gets its "FATAL argument error" line. The generic closing line and the log entry
     * are always written, even when no known exception type was found.
     */
    public void handleInjectException(Throwable e, PrintStream err) {
        for (Throwable curEx = e; curEx != null; curEx = curEx.getCause()) {
            if (curEx instanceof CliArgumentException)
                err.println("FATAL argument error: " + curEx.getMessage());

            if (curEx instanceof ContextFile.ContextFileException)
                err.println("FATAL context file error: " + curEx.getMessage());
        }
        err.println("Fatal error (see message above), cannot continue.");
        LOG.error("Error creating injector", e);
    }


    /**
     * Reduces every failure to CliArgumentException so callers handle one type.
     * FileNotFoundException is caught before IOException because it is a subclass and would
     * otherwise get the generic message.
     */
    public void initTestTargetFromContextFileModule(CommandLine line, PrintStream out, PrintStream err, InputStream in) throws CliArgumentException {
        try {
            testTargetModule = getTestTargetFromContextFileModule(line, out, err, in);
        } catch (CliArgumentException e) {
            LOG.debug("Got CliArgumentException", e);
            throw e;
        } catch (FileNotFoundException e) {
            LOG.debug("Got FileNotFoundException", e);
            throw new CliArgumentException("context file not found", e);
        } catch (IOException e) {
            LOG.debug("Got FileNotFoundException", e);
            throw new CliArgumentException("Error reading context file", e);
        }
    }


    /**
     * Always sets authoritiesModule to a fresh BasicTestbedInfoModule. The authorities-file option
     * only changes preferencesModule; without it the field is left as it was and getInjector later
     * supplies the default.
     */
    public void initAuthoritiesModule(CommandLine line) {
        // load authorities
        String testbedsFilename = line.getOptionValue("authorities-file");

        BasicTestbedInfoModule basicTestbedInfoModule = new BasicTestbedInfoModule();

        // if there is a file specified: use it in the preferences module.
        if (testbedsFilename != null) {
            preferencesModule = new CorePreferencesModule(testbedsFilename);
        }

        authoritiesModule = basicTestbedInfoModule;
    }


    /**
     * Sets userModule either from a single PEM file holding certificate and private key, or from a
     * context properties file. Exactly one of the two must be given, or a CliArgumentException is
     * thrown after printing the reason to err.
     */
    public void initUserModule(CommandLine line, PrintStream out, PrintStream err, InputStream in) throws IOException, CliArgumentException {

        // --key-file is only consulted when --cert-and-key-file is absent, so -p wins when both
        // are given.
        String pemKeyCertFilename = line.getOptionValue("cert-and-key-file");
        if (pemKeyCertFilename == null && line.hasOption("key-file")) {
            pemKeyCertFilename = line.getOptionValue("key-file");
        }
        String contextFilename = line.getOptionValue("context-file");
        boolean interactive = line.hasOption("interactive");
        boolean silent = line.hasOption("silent");


        // Both error checks print to err and also throw, so the message reaches the user even if
        // the caller ignores the exception text.
        if (contextFilename != null && pemKeyCertFilename != null) {
            err.println("--context-file cannot be combined with -p (--cert-and-key-file)");
            throw new CliArgumentException("--context-file cannot be combined with -p (--cert-and-key-file)");
        }
        if (contextFilename == null && pemKeyCertFilename == null) {
            err.println("Either specify --cert-and-key-file (-p) or --context-file (-c) (exactly one).");
            throw new CliArgumentException("Either specify --cert-and-key-file (-p) or --context-file (-c) (exactly one).");
        }

        if (contextFilename == null) {
            // we are using PEM+Key

            boolean asked = false;
            Server usedServer = null;

            String pemKeyCert = null;

            //if --key-file was not specified either, the default is $HOME/.ssl/geni_cert.pem
            if (pemKeyCertFilename == null) {
                File defaultPemKeyCertFile = new File(System.getProperty("user.home")
                        + File.separator + ".ssl" + File.separator + "geni_cert.pem");

                if (!interactive) {
                    err.println("No --context-file and no --key-file option specified, and no --interactive either: cannot get user info.");
                    throw new CliArgumentException("FATAL: No --context-file and no --key-file option specified, and no --interactive either: cannot get user info.");
                }

                pemKeyCertFilename = IOUtils.askCommandLineInput("PEM key and certificate filename (default: \""
                        + defaultPemKeyCertFile.getPath() + "\")", in);
                asked = true;
                if (pemKeyCertFilename == null || pemKeyCertFilename.equals(""))
                    pemKeyCertFilename = defaultPemKeyCertFile.getPath();
            }

            if (asked && !silent) {
                out.println("The commandline parameter for this user is:  -k " + pemKeyCertFilename); //actual key filename might have been inputted!
            }

            // The whole PEM file is read into one string, which holds both the certificate and the
            // key passed on below.
            String pem = IOUtils.fileToString(pemKeyCertFilename);
            // A password is only needed for an encrypted key; for an unencrypted key pass stays
            // null.
            boolean hasPassword = KeyUtil.isPemPrivateKeyEncrypted(pem);


            char[] pass = null;
            if (hasPassword) {
                // A password on the command line takes priority over prompting; in non-interactive
                // mode a missing password is fatal rather than blocking on input.
                if (line.hasOption("private-key-password")) {
                    pass = line.getOptionValue("private-key-password").toCharArray();
                } else if (!interactive) {
                    err.println("FATAL: Not in interactive mode, so password cannot be requested.");
                    throw new CliArgumentException("FATAL: Not in interactive mode, so password cannot be requested.");
                } else {
                    if (hasPassword)
                        pass = IOUtils.askCommandLinePassword("Private key password", in);
                }
            }


            // The same file is passed twice because one PEM file supplies both the certificate and
            // the key.
            userModule = new BaseCliKeyCertUserModule(pem, pass, new File(pemKeyCertFilename), new File(pemKeyCertFilename));

        } else { //Check: contextFilename != null
            // ::::::::::::::::::::::::::::::
            // ::: Basic context User
            // ::::::::::::::::::::::::::::::
            // check if config file exist, if not: crash
            File contextFile = new File(contextFilename);
            // A missing context file raises FileNotFoundException, an IOException, instead of
            // CliArgumentException, so callers see it through the IOException in the throws
            // clause.
            if (!contextFile.exists()) {
                throw new FileNotFoundException("Cannot find Context properties file: " + contextFilename);
            }

            // put the contextFile information in properties
            Properties contextFileProperties = new Properties();
            // try-with-resources closes the stream even when Properties.load fails on malformed
            // input.
            try (FileInputStream contextFileStream = new FileInputStream(contextFile)) {
                contextFileProperties.load(contextFileStream);
            }

            userModule = new BaseCliContextFileUserModule(contextFileProperties);
        }

        assert (userModule != null);
    }

    /**
     * Checks each certificate in the chain against the current time and stops at the first one
     * that fails, printing why and returning false; an empty chain returns true. i counts the
     * certificates that passed, so it is the zero-based position of the failing one: if the second
     * of three has expired, the message says "Certificate 1 (of 3)".
     */
    public static boolean checkUser(GeniUser user, CommandLine line, PrintStream out, PrintStream err, InputStream in) {

        // check the certificates: see if they are (still) valid.
        List<X509Certificate> clientCertificateChain = user.getClientCertificateChain();
        int i = 0;
        for (X509Certificate c : clientCertificateChain) {
            try {
                c.checkValidity(new Date());
                i++;
            } catch (CertificateExpiredException e) {
                err.println("\nFATAL: Certificate " + i + " (of " + clientCertificateChain.size()
                        + ") in the user certificate chain has expired. NotAfter=" + c.getNotAfter()
                        + " now=" + new Date() + "\nCannot continue, exiting...");
                return false;
            } catch (CertificateNotYetValidException e) {
                err.println("\nFATAL: Certificate " + i + " (of " + clientCertificateChain.size()
                        + ") in the user certificate chain is not yet valid. NotBefore=" + c.getNotBefore()
                        + " now=" + new Date() + "\nCannot continue, exiting...");
                return false;
            }
        }

        return true;
    }


    /**
     * OptionBuilder keeps its settings in static state until create is called, so each withLongOpt
     * to create sequence must stay unbroken, and two threads must not build options at the same
     * time.
     */
    public static void addUserConfig(Options opts, String contextFileHelp, boolean addBackwardCompatibleOptions) {
        // :::::::::::::::::::::::::::::::::::::::::: Alternative user settings: PEM, context file, ...
        OptionBuilder.withLongOpt("cert-and-key-file");
        OptionBuilder.withDescription("The file containing the user certificate and private key (both in PEM format)");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("PEM FILE");
        opts.addOption(OptionBuilder.create('p'));

        if (addBackwardCompatibleOptions) {
            // -k is registered only on request; initUserModule reads it only when -p is absent.
            opts.addOption("k", "key-file", true, "alias for --cert-and-key-file   (Only present for backward compatibility. Might be removed in future versions)");
        }

        OptionBuilder.withLongOpt("context-file");
        OptionBuilder.withDescription(contextFileHelp);
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("CONTEXT PROPERTIES FILE");
        opts.addOption(OptionBuilder.create('c'));

        OptionBuilder.withLongOpt("private-key-password");
        OptionBuilder.withDescription("The password of the private key. Only used if private key is password protected. " +
                "Default: interactively ask password when needed.");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("CLEARTEXT PASSWORD");
        // The password arrives as a plain command-line argument; initUserModule uses it only when
        // the key is encrypted.
        opts.addOption(OptionBuilder.create('P'));
    }

    /**
     * Both options are long-only because create is called without a short name; --clearinghouse
     * takes no argument and acts as a flag.
     */
    public static void addAuthoritiesConfig(Options opts) {
        OptionBuilder.withLongOpt("authorities-file");
        OptionBuilder.withDescription("The xml file containing the list of known authorities. Default: choose automatically");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("AUTHORITIES XML FILE");
        opts.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("clearinghouse");
        OptionBuilder.withDescription("Fetch certificates etc from geni clearinghouse first");
        opts.addOption(OptionBuilder.create());
    }


    /**
     * Reads the same --context-file option that initUserModule uses, so one file can describe both
     * the user and the test target. Unlike initUserModule, an empty file name is rejected here as
     * well as a null one.
     */
    public static TestTargetFromContextFileModule getTestTargetFromContextFileModule(CommandLine line, PrintStream out, PrintStream err, InputStream in) throws CliArgumentException, IOException {
        String testContextFilename = line.getOptionValue("context-file");

        if (testContextFilename == null || testContextFilename.isEmpty()) {
            throw new CliArgumentException("--context-file not specified");
        }

        // check if config file exist, if not: crash
        File testContextFile = new File(testContextFilename);
        if (!testContextFile.exists()) {
            // initTestTargetFromContextFileModule turns this into a CliArgumentException with the
            // message "context file not found".
            throw new FileNotFoundException("Cannot find Context properties file: " + testContextFilename);
        }

        // put the contextFile information in properties
        Properties contextFileProperties = new Properties();
        try (FileInputStream testContextFileStream = new FileInputStream(testContextFile)) {
            contextFileProperties.load(testContextFileStream);
        }

        return new TestTargetFromContextFileModule(contextFileProperties);
    }


    /**
     * Checked exception for unusable arguments or context files; handleInjectException recognises
     * it anywhere in a cause chain, and its constructors simply pass through to Exception.
     */
    public static class CliArgumentException extends Exception {
        public CliArgumentException() {
            super();
        }

        public CliArgumentException(String message) {
            super(message);
        }

        public CliArgumentException(String message, Throwable cause) {
            super(message, cause);
        }

        public CliArgumentException(Throwable cause) {
            super(cause);
        }

        public CliArgumentException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
            super(message, cause, enableSuppression, writableStackTrace);
        }
    }
}
