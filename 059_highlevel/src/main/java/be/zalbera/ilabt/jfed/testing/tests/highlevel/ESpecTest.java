/*
 * Runs one end-to-end experiment check in a fixed sequence of test steps: getEspec loads an
 * experiment specification bundle and derives its request RSpec, findProject picks a project,
 * createExperiment builds an Experiment, runExperiment provisions it through an
 * ExperimentController and polls until it is ready, checkManifest compares the manifest with the
 * request and inspects node login info, and deleteExperiment stops the experiment and polls until
 * it terminates. The order comes from the hardDepends and softDepends attributes of each step's
 * annotation, and the steps hand results to each other through instance fields. A separate Guice
 * injector is built in the constructor from a non-saving copy of the preferences, with this test's
 * logger bound in. That injector supplies the testbed lookup, GUI config, RSpec generators and
 * experiment controller used by every step.
 */
package be.zalbera.ilabt.jfed.testing.tests.highlevel;

import be.zalbera.ilabt.jfed.espec.bundle.BundleFetcher;
import be.zalbera.ilabt.jfed.espec.bundle.ESpecBundle;
import be.zalbera.ilabt.jfed.espec.filefetcher.FileFetcher;
import be.zalbera.ilabt.jfed.espec.model.ExperimentSpecification;
import be.zalbera.ilabt.jfed.espec.parser.ExperimentSpecificationParser;
import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.experiment.ExperimentControllerFactory;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.experiment.setup.ExperimentSetupHelper;
import be.zalbera.ilabt.jfed.experiment.setup.config.ESpec;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedExperimenterGuiConfigProvider;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfigImpl;
import be.zalbera.ilabt.jfed.experimenter_gui.config.UserInfoProvider;
import be.zalbera.ilabt.jfed.experimenter_gui.config.util.GuiConfigRSpecGenerator;
import be.zalbera.ilabt.jfed.experimenter_gui.config.util.GuiConfigStitchingTestRSpecGenerator;
import be.zalbera.ilabt.jfed.experimenter_gui.config.util.TestbedNodesMapsFetcher;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.git.SingleSshGitAuthPreferences;
import be.zalbera.ilabt.jfed.highlevel.HighLevelModule;
import be.zalbera.ilabt.jfed.highlevel.LowLevelModule;
import be.zalbera.ilabt.jfed.highlevel.SfaOnlyExperimentModule;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticUserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.util.TargetAuthority;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.preferences.CorePreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedCorePreferences;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.generator.RSpecGenerator;
import be.zalbera.ilabt.jfed.rspec.generator.RSpecGeneratorFactory;
import be.zalbera.ilabt.jfed.rspec.generator.StitchingTestRSpecGenerator;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ImmutableRequestRspecSource;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.testing.base.ApiTest;
import be.zalbera.ilabt.jfed.testing.base.ApiTestConfigEditor;
import be.zalbera.ilabt.jfed.testing.base.ApiTestMetaData;
import be.zalbera.ilabt.jfed.testing.base.ApiTestResult;
import be.zalbera.ilabt.jfed.testing.base.JsonTestConfigEditor;
import be.zalbera.ilabt.jfed.testing.shared.CommonAMTest;
import be.zalbera.ilabt.jfed.testing.shared.NodeLoginTestStep;
import be.zalbera.ilabt.jfed.testing.shared.Proxy;
import be.zalbera.ilabt.jfed.testing.tests.highlevel.config.ESpecTestConfig;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.lib.ConnectivityDetector;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.google.inject.util.Modules;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.collections.ListChangeListener;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every step reads its options from the ESpecTestConfig passed to the base class, through
 * getTestConfig().
 */
public class ESpecTest extends AbstractHLTest<ESpecTestConfig> {
    private static final Logger LOG = LoggerFactory.getLogger(ESpecTest.class);
    /**
     * The logged-in user's authority server, required by the constructor; createExperiment passes
     * it on when building the slice name.
     */
    @Nonnull
    private final Server userAuthorityServer;
    /**
     * Resolved from configInjector, not originalInjector, so testbed lookups see the copied
     * preferences with the proxy setting applied.
     */
    @Nonnull
    private final TestbedInfoSource testbedInfoSource;
    /**
     * Also taken from configInjector; it maps component manager URNs to servers in getEspec and
     * feeds the GUI config and RSpec generators.
     */
    @Nonnull
    private final AuthorityFinder authorityFinder;
    /**
     * a guice injector that can be used for all purposes except for config or experiment generation
     */
    @Nonnull
    private final Injector originalInjector;
    /**
     * the jFed preferences used by the config injector
     */
    @Nonnull
    private final JFedCorePreferences configJFedPreferences;
    /**
     * Built by createInjector from configJFedPreferences; used for the GUI config, the slice API
     * wrapper factory and the ExperimentControllerFactory.
     */
    @Nonnull
    private final Injector configInjector;

    /**
     * Added to the experiment as an ESpec log listener in createExperiment; runExperiment reads
     * back its collected log and extra results and attaches them to the current test result.
     */
    private final ESpecLogToTestMethodResult eSpecLogHandler;

    @Inject
    public ESpecTest(
            @Nonnull Injector originalInjector,
            @Nonnull be.zalbera.ilabt.jfed.log.Logger logger,
            @Nullable TargetAuthority testedAuthority,
            @Nonnull GeniUserProvider geniUserProvider,
            @Nonnull ESpecTestConfig testConfig) {
        // The super call has to come first because setupPreferences and the log handler below read
        // getTestConfig(), and the user check reads the inherited user field.
        super(logger, testedAuthority, geniUserProvider, testConfig);

        // Assigned before setupPreferences runs, because that method reads its base preferences
        // from originalInjector.
        this.originalInjector = originalInjector;
        // The preferences must exist before createInjector, which binds this exact object, and the
        // two lookups below must come after it.
        this.configJFedPreferences = setupPreferences();
        this.configInjector = createInjector(configJFedPreferences);
        this.testbedInfoSource = configInjector.getInstance(TestbedInfoSource.class);
        this.authorityFinder = configInjector.getInstance(AuthorityFinder.class);

        // Runs only after the config injector exists, so a missing user or authority server fails
        // construction with an IllegalStateException after the injector work has been done.
        if (user == null)
            throw new IllegalStateException("User is null");
        final Server uas = user.getUserAuthorityServer();
        if (uas == null)
            throw new IllegalStateException("User has no Authority Server");
        this.userAuthorityServer = uas;

        // The log storage setting from the ESpec section of the config is handed to the handler
        // that collects ESpec execution logs.
        eSpecLogHandler = new ESpecLogToTestMethodResult("Experiment Specification", "Logging of ESpec execution", testConfig.getESpec().getLogStorage());
    }

    ////////////////////////////////////////////////////////////////////////
    //////                         METADATA                           //////
    ////////////////////////////////////////////////////////////////////////

    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();
    /**
     * A single static metadata instance describes the test, names its config class, parses JSON
     * config text with the Dropwizard Jackson mapper and supplies a JSON-based config editor.
     */
    private static final ApiTestMetaData metadata = new ApiTestMetaData<ESpecTestConfig>() {
        @Nonnull
        @Override
        public String getTestDescription() {
            return "A test using the jFed GUI Editor logic. This will reserve resources, test login, and delete them again.";
        }

        @Nonnull
        @Override
        public Class<ESpecTestConfig> getConfigClass() {
            return ESpecTestConfig.class;
        }

        @Nonnull
        @Override
        public ESpecTestConfig parseApiTestConfig(@Nonnull String apiTestConfigString) {
            try {
                // A config string that cannot be read as ESpecTestConfig comes back as a
                // RuntimeException wrapping the IOException, so callers need not handle a checked
                // exception.
                return MAPPER.readValue(apiTestConfigString, ESpecTestConfig.class);
            } catch (IOException e) {
                throw new RuntimeException("Invalid Test config", e);
            }
        }

        @Nonnull
        @Override
        public ApiTestConfigEditor<ESpecTestConfig> getApiTestConfigEditor() {
            return new JsonTestConfigEditor(ESpecTestConfig.class);
        }
    };

    /**
     * Every call returns the same static instance.
     */
    public static ApiTestMetaData getMetaData() {
        return metadata;
    }

    ////////////////////////////////////////////////////////////////////////
    //////            FIELDS FILLED DURING TEST EXECUTION             //////
    ////////////////////////////////////////////////////////////////////////

    // fields filled while running tests
    private JFedGuiConfig cachedGuiConfig = null;
    /**
     * Filled in by the polling loop in runExperiment once the experiment reports a slice URN; it
     * stays null if none is reported.
     */
    private GeniUrn sliceUrn;

    /**
     * Builds the GUI config lazily on first use and caches it, so the several RSpec generators
     * made by getRSpecGeneratorFactory share one instance. Its parts come from configInjector, and
     * the preferences are configJFedPreferences, not the original ones.
     */
    private JFedGuiConfig getGuiConfig() {
        if (cachedGuiConfig != null)
            return cachedGuiConfig;

        final ConnectivityDetector connectivityDetector = configInjector.getInstance(ConnectivityDetector.class);
        final UserInfoProvider userInfoProvider = configInjector.getInstance(UserInfoProvider.class);
        final URL webApiUrl = configInjector.getInstance(Key.get(URL.class, Names.named("noClientAuthWebApiUrl")));
        final FedmonWebApiClient fedmonWebApiClient = configInjector.getInstance(FedmonWebApiClient.class);
        // Checked here rather than in the constructor, so a missing provider surfaces only when an
        // RSpec generator is first needed.
        if (geniUserProvider == null)
            throw new NullPointerException("geniUserProvider may not be null");
        final JFedExperimenterGuiConfigProvider jFedExperimenterGuiConfigProvider = new JFedExperimenterGuiConfigProvider(
                geniUserProvider, configJFedPreferences, connectivityDetector, userInfoProvider, webApiUrl, logger, false);
        final TestbedNodesMapsFetcher testbedNodesMapsFetcher = new TestbedNodesMapsFetcher(connectivityDetector);

        // Caching only happens after construction succeeds; if a lookup above throws, the next
        // call starts again from scratch.
        cachedGuiConfig = new JFedGuiConfigImpl(testbedInfoSource, authorityFinder, jFedExperimenterGuiConfigProvider, testbedNodesMapsFetcher, fedmonWebApiClient);

        return cachedGuiConfig;
    }

    /**
     * Each call returns a new factory, but its generators call getGuiConfig only when created, so
     * the GUI config is not built unless an RSpec actually has to be generated.
     */
    private RSpecGeneratorFactory getRSpecGeneratorFactory() {
        return new RSpecGeneratorFactory() {
            @Override
            @Nonnull
            public RSpecGenerator createRSpecGenerator() {
                // Both generator kinds are built from the same cached GUI config plus this test's
                // authorityFinder and testbedInfoSource.
                return new GuiConfigRSpecGenerator(getGuiConfig(), authorityFinder, testbedInfoSource);
            }

            @Override
            @Nonnull
            public StitchingTestRSpecGenerator createStitchingTestRSpecGenerator() {
                return new GuiConfigStitchingTestRSpecGenerator(getGuiConfig(), authorityFinder, testbedInfoSource);
            }
        };
    }

    /**
     * Can be used before the config injector has been created to prepare the the jFed preferences that will get used in the config Injector.
     *
     * @noinspection Duplicates
     */
    private JFedCorePreferences setupPreferences() {
        // Starts from whatever JFedPreferences the original injector provides and works on a copy
        // that is not saved, so changes made for this test do not reach the file-based
        // preferences.
        final JFedPreferences basePrefs = originalInjector.getInstance(JFedPreferences.class);
        // When the base preferences are not JFedCorePreferences, no copy is made and the method
        // returns null without touching the proxy setting.
        final JFedCorePreferences newJFedPreferences = (basePrefs instanceof JFedCorePreferences) ? ((JFedCorePreferences) basePrefs).makeNoSaveCopy() : null;
        if (newJFedPreferences != null) {
            // MANUAL proxy mode is rejected with a RuntimeException. USER_AUTHORITY maps the call
            // proxy preference to ALWAYS, and any other mode maps it to NEVER.
            if (getTestConfig().getAmConnectionProxy().getMode().equals(Proxy.ProxyMode.MANUAL)) {
                throw new RuntimeException("Option amConnectionProxy.mode == " + Proxy.ProxyMode.MANUAL + " is not supported");
            }
            // set "call" proxy boolean to ALWAYS or NEVER
            newJFedPreferences.setString(
                    CorePreferenceKey.PREF_SSHPROXY_USE_FOR_JFED,
                    (getTestConfig().getAmConnectionProxy().getMode().equals(Proxy.ProxyMode.USER_AUTHORITY)) ? "ALWAYS" : "NEVER"
            );
            // Reads the value back from the copy, so the debug log shows what was stored rather
            // than what was requested.
            LOG.debug("Set usage of \"call\" proxy to: " + newJFedPreferences.getString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_JFED));
        }
        return newJFedPreferences;
    }

    /**
     * the config Injector is the jFed injector for all operations used to prepare the experiment.
     * This injector is not the same injector (instance) used by "this".
     *
     * @param configPreferences the preferences that this config injector should use. This preferences object should not contain the original file based preferences if running multiple testCases based on one test-run.
     * @return a injector that can be used to create the experiment etc from the config values.
     */
    private Injector createInjector(JFedCorePreferences configPreferences) {
        // Low-level, high-level and SFA-only experiment modules form the base, and this test's own
        // user provider and preferences are bound on top of them.
        final List<com.google.inject.Module> minimalModules = new ArrayList<>();
        minimalModules.add(new LowLevelModule());
        minimalModules.add(new HighLevelModule());
        minimalModules.add(new SfaOnlyExperimentModule());
        minimalModules.add(
                binder -> binder.bind(GeniUserProvider.class).toInstance(geniUserProvider)
        );

        // The same preferences object is bound both as JFedPreferences and as JFedCorePreferences,
        // so code asking for either type gets this copy.
        minimalModules.add(
                binder -> binder.bind(JFedPreferences.class).toInstance(configPreferences)
        );

        minimalModules.add(
                binder -> binder.bind(JFedCorePreferences.class).toInstance(configPreferences)
        );

        // override old logger binding with our own logger.
        AbstractModule loggerOverride = new AbstractModule() {
            @Override
            @SuppressWarnings("CastCanBeRemovedNarrowingVariableType")
            protected void configure() {
                // Modules.override lets this binding replace any logger binding in the base
                // modules, so everything the injector builds logs to this test's logger.
                bind(be.zalbera.ilabt.jfed.log.Logger.class).toInstance(getLogger());
                // The casts through Object allow an instanceof check and a cast between the
                // declared logger type and JavaFXLogger. If the logger is not a JavaFXLogger,
                // configure throws and the injector cannot be created.
                if ((Object) getLogger() instanceof JavaFXLogger)
                    bind(JavaFXLogger.class).toInstance((JavaFXLogger) (Object) getLogger());
                else
                    throw new RuntimeException("Expected getLogger() to be a JavaFXLogger.");
            }
        };

        // Any binding in loggerOverride wins over a binding for the same key in the base modules.
        final Injector resInjector = Guice.createInjector(Modules.override(minimalModules).with(loggerOverride));

        assertNotNull(resInjector);
        LOG.debug("Created injector");

        // The injector's logger and preferences are checked by identity, not equality; a mismatch
        // is a fatal test error and a match is only logged.
        final be.zalbera.ilabt.jfed.log.Logger injectorLogger = resInjector.getInstance(be.zalbera.ilabt.jfed.log.Logger.class);
        if (getLogger() != injectorLogger)
            errorFatal("Invalid logger in injector");
        else
            LOG.debug("Logger OK");

        final JFedPreferences injectorPreferences = resInjector.getInstance(JFedPreferences.class);
        if (configPreferences != injectorPreferences)
            errorFatal("Invalid JFedPreferences in injector");
        else
            LOG.debug("JFedPreferences OK");

        return resInjector;
    }

    ////////////////////////////////////////////////////////////////////////
    //////                    TEST SETUP AND TEARDOWN                  //////
    ////////////////////////////////////////////////////////////////////////

    @Override
    public void setUp() throws Exception {
        // setUp only checks preconditions: a user, a target authority and a config must be
        // present, the config must be valid, and provisioning must be enabled.
        assertNotNull(geniUserProvider, "No user specified for test");
        assertNotNull(user, "No user specified for test");
        assertNotNull(getTestedAuthority(), "No target server specified for test");
        assertNotNull(getTestConfig(), "no test config");
        assertTrue(getTestConfig().isValid(), "Test config is not valid");
        assertTrue(getTestConfig().getProvision().isEnabled(), "A disabled provision step is currently not supported."); // TODO do support this
    }

    ////////////////////////////////////////////////////////////////////////
    //////                         TEST STEPS                         //////
    ////////////////////////////////////////////////////////////////////////

    private int maxNodeNameLength = 5;
    /**
     * One server per component manager URN in the request RSpec, resolved in getEspec and used for
     * the slice name in createExperiment.
     */
    private List<Server> serversInRspec;

    /**
     * Set in createExperiment from CommonAMTest.createSliceName.
     */
    public String sliceName;
    private String project;
    private Experiment experiment;
    /**
     * checkManifest skips its checks when this is true; runExperiment resets it to false at its
     * start.
     */
    private boolean notEnoughResourcesDetected = false;
    private ExperimentController experimentController;
    /**
     * When true before the polling loop, the loop does not look at the experiment state. It is set
     * either because waiting is disabled or because the loop saw READY or a failing state.
     */
    private boolean waitForExperimentIsOver = false;
    /**
     * deleteExperiment stops polling once this is true; a disabled cleanup sets it at once.
     */
    private boolean deleted = false;
    /**
     * Manifest XML saved by checkManifest for the login and correctness checks.
     */
    String manifestRspecString;
    boolean validManifest;
    private ESpecBundle eSpecBundle;
    private ExperimentSpecification eSpec;
    private UserAndSliceApiWrapper userAndSliceApiWrapper;
    /**
     * Created in createExperiment, where its generated SSH key goes into the user spec;
     * checkManifest later uses it to read login info and check the manifest.
     */
    NodeLoginTestStep nodeLoginTestStep;

    //////////////////////////////////////////////
    ///    INIT
    //////////////////////////////////////////////

    @ApiTest.Test(groups = "init")
    public void getEspec() throws GeniUrn.GeniUrnParseException, IOException, ExperimentSpecificationParser.ExperimentSpecificationParseException, ESpecBundle.ESpecBundleInitException, InterruptedException {

        // Where the bundle comes from depends on espec.source, and the provided content source is
        // read as an archive file, a directory, an archive URL, a git repo directory or direct
        // content.
        final ESpec eConfig = getTestConfig().getESpec();
        assertNotNull(eConfig.getProvidedContentSource());

        // A source value not covered by these cases ends in an IllegalStateException naming it.
        switch (eConfig.getSource()) {
            case PROVIDE_ARCHIVE_FILE:
                eSpecBundle = BundleFetcher.fetchArchiveFile(eConfig.getProvidedContentSource());
                break;
            case PROVIDE_DIR:
                eSpecBundle = BundleFetcher.fetchDir(eConfig.getProvidedContentSource());
                break;
            case PROVIDE_ARCHIVE_URL:
                eSpecBundle = BundleFetcher.fetchArchiveUrl(eConfig.getProvidedContentSource());
                break;
            case PROVIDE_GIT_REPO_DIR:
                eSpecBundle = BundleFetcher.fetchGitRepoDir(eConfig.getProvidedContentSource());
                break;
            case DIRECT:
                eSpecBundle = BundleFetcher.fromDirect(eConfig.getProvidedContentSource());
                break;
            default:
                throw new IllegalStateException("Unsupported espec.source: " + eConfig.getSource().name());
        }


        assertNotNull(eSpecBundle);
        // The raw specification YAML is stored as a large extra result on the test, before
        // parsing, so it is kept even when parsing fails.
        currentTestResult.addExtraResult(
                new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
                        .setKey("experiment-specification.yaml")
                        .setValue(eSpecBundle.getExperimentSpecificationYml())
                        .setLarge(true)
                        .setHttpMediaTypeToXml()
        );

        ExperimentSpecificationParser parser = new ExperimentSpecificationParser();
        // The parsed specification is kept in eSpec; checkManifest reads its RSpec source again
        // later.
        eSpec = parser.parse(eSpecBundle.getExperimentSpecificationYml());


        // The user's private key as PEM feeds the git SSH auth preferences for fetching files, and
        // is null when there is no user or no key.
        final String userPem = (user != null && user.getPrivateKey() != null) ? new String(KeyUtil.privateKeyToAnyPem(user.getPrivateKey())) : null;

        // Only the first RSpec entry of the specification is fetched and read as UTF-8. A
        // generator-based source uses the GUI-config RSpec generators from
        // getRSpecGeneratorFactory.
        final String requestRspec = new String(new FileFetcher(
                eSpec.getRspecs().get(0).getSource(),
                eSpecBundle, getRSpecGeneratorFactory(), new SingleSshGitAuthPreferences(userPem)
        ).fetchBytes(), StandardCharsets.UTF_8);
        // The request is wrapped as a BASIC-type request source only so its component managers and
        // nodes can be listed below.
        RequestRspecSource requestRspecSource = new ImmutableRequestRspecSource(requestRspec, ModelRspecType.BASIC);

        // Each component manager URN in the request is looked up through authorityFinder with the
        // REQUEST_RSPEC purpose.
        serversInRspec = requestRspecSource.getAllComponentManagerUrns().stream().map(serverUrn -> authorityFinder.findByUrn(serverUrn, AuthorityFinder.Purpose.REQUEST_RSPEC)).collect(Collectors.toList());

        // Takes the length of the longest non-null node client_id, e.g. nodes "node0" and
        // "server12" give 8. With no named nodes it falls back to 5, the same as the field
        // default.
        maxNodeNameLength = requestRspecSource.getBasicNodeInfo().stream().map(BasicStringRspec.BasicNodeInfo::getClientId).filter(Objects::nonNull).mapToInt(String::length).max().orElse(5);

        // The fetched request RSpec text is attached as another large extra result.
        currentTestResult.addExtraResult(
                new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
                        .setKey("rspec")
                        .setValue(requestRspec)
                        .setLarge(true)
                        .setHttpMediaTypeToXml()
        );

    }

    /**
     * The wrapper factory comes from configInjector, so the slice and user API calls it makes use
     * the copied preferences.
     */
    public AutomaticUserAndSliceApiWrapper.AutomaticUserAndSliceApiWrapperFactory getAutomaticUserAndSliceApiWrapperFactory() {
        return configInjector.getInstance(AutomaticUserAndSliceApiWrapper.BasicAutomaticUserAndSliceApiWrapperFactory.class);
    }

    /**
     * Needs the ESpec loaded first; picks the project name that createExperiment will put on the
     * experiment.
     */
    @ApiTest.Test(hardDepends = {"getEspec"}, groups = "init")
    public void findProject() {
        assertNotNull(user);


        // The wrapper is kept in a field; only the AUTO case below passes it on.
        userAndSliceApiWrapper = getAutomaticUserAndSliceApiWrapperFactory().create();


        // handle/generate project name.
        switch (getTestConfig().getSlice().getProjectSource()) {
            case NONE:
                project = null;
                break;
            case PROVIDED:
                project = getTestConfig().getSlice().getProject();
                break;
            // In AUTO mode the current project value, still null at this point, is passed to
            // CommonAMTest.findProject along with the user and the API wrapper.
            case AUTO:
                project = CommonAMTest.findProject(this, getLogger(), project, user, user.getUserUrn(), userAndSliceApiWrapper, true);
                break;
        }

        // A null project is allowed unless the slice config sets failIfNoProject, in which case
        // the assertion fails the step.
        if (project != null) {
            note("Will use project: \"" + project + "\"");
        } else {
            assertFalse(getTestConfig().getSlice().getFailIfNoProject(), "Empty project is not allowed by config");
            note("Will NOT use a project");
        }

    }

    /**
     * Builds the Experiment object from the bundle, slice name, project, expiry and a user spec
     * with a key made for this test; nothing is provisioned until runExperiment.
     */
    @ApiTest.Test(hardDepends = {"getEspec", "findProject"}, groups = "init")
    public void createExperiment() throws NoSuchAlgorithmException {
        assertNotNull(user);

        // The slice name is built with prefix "g", the default component manager for each RSpec
        // server and the longest node name, so it depends on getEspec having filled both fields.
        sliceName = CommonAMTest.createSliceName(this, userAuthorityServer, ApiInfo.getDefaultComponentManagerForEach(serversInRspec), "g", maxNodeNameLength, null);
        note("Will create slice \"" + sliceName + "\"");

        // The end time counts from now, e.g. expireTimeMin 120 puts it two hours after this step
        // runs.
        final Instant requestedEndTime = Instant.now().plus(getTestConfig().getSlice().getExpireTimeMin(), ChronoUnit.MINUTES);
        note("Created slice (and slivers) will expire at " + requestedEndTime);


        // create necessary ssh keys that are needed for test
        nodeLoginTestStep = new NodeLoginTestStep(this, getTestConfig().generateNodeLoginTestStepConfig(geniUserProvider));

        // generate userspec using test-created ssh key
        // TODO put this ssh key in test-generated Archive.
        List<String> sshKeys = Collections.singletonList(nodeLoginTestStep.getSshKeyHelper().getSshPublicKeyString());
        // The user spec holds only the test's generated public key, so logging in to nodes later
        // relies on the key pair held by nodeLoginTestStep.
        UserSpec userSpec = new UserSpec(user.getUserUrnString(), sshKeys);
        List<UserSpec> userSpecs = Collections.singletonList(userSpec);

        final String userPem = (user != null && user.getPrivateKey() != null) ? new String(KeyUtil.privateKeyToAnyPem(user.getPrivateKey())) : null;

        // get SCS from config
        Service scs = ExperimentSetupHelper.findScsFromString(getTestConfig().getProvision().getScs(), testbedInfoSource);

        // The experiment receives the same RSpec generator factory and git auth preferences as
        // getEspec, plus the SCS service chosen from the provision config.
        experiment = new Experiment(
                null,
                sliceName,
                project,
                Collections.emptyList(), // can be empty now. Will be filled at provision step
                eSpecBundle,
                null, // provided by eSpec
                requestedEndTime,
                userSpecs,
                false,
                getRSpecGeneratorFactory(),
                new SingleSshGitAuthPreferences(userPem),
                false,
                scs);
        // Registered before the controller starts, so ESpec log entries from the whole run reach
        // the handler.
        experiment.addESpecLogListener(eSpecLogHandler);

        // Each log line the experiment adds is copied into the current test result as it arrives.
        experiment.getLogEntries().addListener((ListChangeListener.Change<? extends String> change) ->{
            // A JavaFX list change has to be stepped through with next() before wasAdded and
            // getAddedSubList refer to a sub-change; without the loop nothing would be read.
            while(change.next()){
                if(change.wasAdded()){
                    change.getAddedSubList().forEach(currentTestResult::addLogLine);
                }
            }
        });
    }

    //////////////////////////////////////////////
    ///    RUN
    //////////////////////////////////////////////

    @ApiTest.Test(hardDepends = "createExperiment", groups = "run")
    public void runExperiment() {
        // Repeats the setUp precondition so this step fails on its own if provisioning is
        // disabled.
        assertTrue(getTestConfig().getProvision().isEnabled(), "A disabled provision step is currently not supported."); // TODO do support this

        notEnoughResourcesDetected = false;

        // The controller comes from configInjector, so provisioning uses the copied preferences
        // and this test's logger; start() begins provisioning and the loop below only watches the
        // state.
        ExperimentControllerFactory experimentControllerFactory = configInjector.getInstance(ExperimentControllerFactory.class);
        assertNotNull(experimentControllerFactory);
        experimentController = experimentControllerFactory.createExperimentController(experiment);
        assertNotNull(experimentController);
        experimentController.start();
        note("Started experimentController. ExperimentState is now " + experiment.getExperimentState());

        long maxTimeToWaitForReadyInMinutes = 0;
        long extraWaitTimeInSeconds = 0;

        // When waiting is disabled, the loop is skipped without looking at the experiment
        // state.
        if (!getTestConfig().getWaitForReady().isEnabled()) {
            // Disabling waiting marks the experiment as over up front, so the polling loop is
            // skipped and allDone starts out true.
            waitForExperimentIsOver = true;
        }
        // The limits only ever rise above zero, so a zero or negative setting means no waiting and
        // no extra delay.
        if (getTestConfig().getWaitForReady().getMaxTimeMin() > maxTimeToWaitForReadyInMinutes) {
            maxTimeToWaitForReadyInMinutes = getTestConfig().getWaitForReady().getMaxTimeMin();
        }
        if (getTestConfig().getWaitForReady().getExtraWaitTimeSeconds() > extraWaitTimeInSeconds) {
            extraWaitTimeInSeconds = getTestConfig().getWaitForReady().getExtraWaitTimeSeconds();
        }

        // If waiting is enabled but maxTimeMin is 0, the deadline equals the start time, the loop
        // never runs, allDone stays false and the step ends with the deadline error.
        if (maxTimeToWaitForReadyInMinutes > 0) {
            note("Starting to wait for experiment(s) to become ready at " + new Date() + " (max wait is " + maxTimeToWaitForReadyInMinutes + " minutes)");
        } else {
            note("Will not wait for experiment(s) to become ready.");
        }

        // wait while experiment is in progress.
        // When timeout is exceeded, fail
        // now + maxTimeInMinutes gives deadline
        long now = System.currentTimeMillis();
        long start = now;
        // Minutes become milliseconds, e.g. a 10 minute limit puts the deadline 600000 ms after
        // start.
        final long deadline = now + (maxTimeToWaitForReadyInMinutes * 60 * 1000);

        // allDone starts from the flag, so it is true from the start only when waiting was
        // disabled above.
        boolean allDone = waitForExperimentIsOver;
        boolean sawFailure = false;

        // Polls until the deadline passes, the experiment is over, or a failure is seen, whichever
        // comes first.
        while ((now < deadline) && (!allDone) && (!sawFailure)) {
            if (!waitForExperimentIsOver) {
                assertTrue(getTestConfig().getWaitForReady().isEnabled(), "bug in runExperiment step code.");

                note("Current ExperimentState=" + experiment.getExperimentState());
                // The slice URN is copied whenever it is known, so sliceUrn holds the value from
                // the last poll that had one.
                if (experiment.getSliceUrn() != null) {
                    sliceUrn = experiment.getSliceUrn();
                }


                // The three state checks run one after another in the same poll: READY ends the
                // wait with success, while a terminated or non-active state ends it and marks a
                // failure.
                if (experiment.getExperimentState() == ExperimentState.READY) {
                    note("Ready, because ExperimentState is READY");
                    waitForExperimentIsOver = true;
                }
                if (experiment.getExperimentState().isTerminated()) {
                    waitForExperimentIsOver = true;
                    sawFailure = true;
                    errorNonFatal("Failure, because ExperimentState is terminated");
                }
                // A non-active state counts as a failure even if the earlier checks in this poll
                // already matched it.
                if (!experiment.getExperimentState().isActiveState()) {
                    waitForExperimentIsOver = true;
                    sawFailure = true;
                    errorNonFatal(String.format("Failure, because Experiment is not active state, but in %s", experiment.getExperimentState().toString()));
                }
            }

            // allDone follows the flag, so any state that set it ends the loop at the next
            // condition check.
            allDone = waitForExperimentIsOver;

            if (!allDone) {
                if (!sawFailure) {
                    try {
                        // Polls every 30 seconds; an interrupt only shortens the current pause.
                        Thread.sleep(30000);
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            now = System.currentTimeMillis();
        }

        final long stop = now;

        // add logging
        addEmbeddedResult(experiment.getJobReports());
        // Job reports and ESpec logs are attached before the fatal checks below, so they end up in
        // the result even when the step fails.
        currentTestResult.addEmbedded(eSpecLogHandler.getLogAsTestMethodResult());
        eSpecLogHandler.getFedmonResultExtras().forEach(currentTestResult::addExtraResult);

        if (maxTimeToWaitForReadyInMinutes > 0) {
            // Elapsed milliseconds become fractional minutes, e.g. 90000 ms gives 1.5.
            final double waitTimeMinutes = (stop - start) / (60.0 * 1000);
            note("Stopped waiting for experiment(s) to become ready at " + new Date() + " (Waited " + waitTimeMinutes + " minutes)");
        }

        // The extra wait happens after the logs are attached and before the failure checks, and it
        // runs even when a failure was seen.
        if (extraWaitTimeInSeconds > 0) {
            note("Waiting " + extraWaitTimeInSeconds + " extra seconds before continuing. (due to resource.waitForReady.extraWaitTimeSeconds option)");
            try {
                Thread.sleep(extraWaitTimeInSeconds * 1000);
            } catch (InterruptedException e) {
                warn("Extra waiting time was interrupted. This should not happen.", e);
            }
        }

        // A seen failure is reported before the deadline check, and after a failure allDone is
        // already true, so the deadline message does not follow.
        if (sawFailure)
            errorFatal("One or more experiments have failed.");
        if (!allDone)
            errorFatal("One or more experiments did not become ready by the deadline.");
    }

    /**
     * Validity is judged entirely by BasicStringRspec.isValidRspec on the given text.
     */
    public boolean isValidGeniRspec(String rspec) {
        return new BasicStringRspec(rspec).isValidRspec();
    }

    /**
     * Runs after runExperiment and compares the slice's manifest with the request RSpec, then
     * looks for login info.
     */
    @ApiTest.Test(hardDepends = "runExperiment", groups = "run")
    public void checkManifest() throws JFedException, IOException {
        // When runExperiment had detected a lack of free resources, the step warns and returns
        // without checking anything.
        if (notEnoughResourcesDetected) {
            warn("Test skipped because not enough free resources detected while tying to create the sliver(s)");
            return;
        }

        // Slice, manifest source and manifest XML must all be present; each missing one fails its
        // own assertion.
        Slice slice = experiment.getSliceOrNull();
        assertNotNull(slice, "experiment slice should not be null");
        ManifestRspecSource manifestRspecSource = slice.getManifestRspec();
        assertNotNull(manifestRspecSource, "experiment slice manifestRspecSource should not be null");
        manifestRspecString = manifestRspecSource.getRspecXmlString();
        assertNotNull(manifestRspecString, "experiment slice manifestRspecSource getRspecXmlString should not be null");

        final String userPem = (user != null && user.getPrivateKey() != null) ? new String(KeyUtil.privateKeyToAnyPem(user.getPrivateKey())) : null;

        // The request RSpec is fetched again from the first specification entry, in the same way
        // as getEspec, rather than reusing an earlier value.
        final String requestRspec = new String(new FileFetcher(
                eSpec.getRspecs().get(0).getSource(),
                eSpecBundle, getRSpecGeneratorFactory(), new SingleSshGitAuthPreferences(userPem)
        ).fetchBytes(), StandardCharsets.UTF_8);

        // Both documents are validated first; the node comparison below only runs when both pass.
        final boolean validRequest = isValidGeniRspec(requestRspec);
        validManifest = isValidGeniRspec(manifestRspecString);

        if (requestRspec != null && validRequest && validManifest) {
            // Errors are made non-fatal only around the node comparison, so a mismatch is recorded
            // without ending the step, and fatal mode is restored right after.
            setErrorsNotFatal();
            assertTrue(CommonAMTest.sameNodesInRequestAndManifest(this, requestRspec, manifestRspecString));
            setErrorsFatal();
        }

        // Login info and manifest correctness are checked only for a valid manifest; an invalid
        // one skips both without an error here.
        if (validManifest) {
            // check for successful login information.
            boolean foundNodeLogin = nodeLoginTestStep.parseSshInfoFromGeni3ManifestRspec(manifestRspecString, null, null);
            if (foundNodeLogin) {
                note("Successfully found node login in manifest");
            } else {
                note("Did not find node login info in manifest");
            }

            // log-in on node is now done after deletion.
            if (!getTestConfig().getWaitForReady().getSkipFinalManifestCheck()) {
                // The correctness check runs against the tested authority unless
                // skipFinalManifestCheck is set.
                nodeLoginTestStep.checkManifestCorrectness(manifestRspecString, testedAuthority);
            }
        }

    }

    //////////////////////////////////////////////
    ///   CLEANUP
    //////////////////////////////////////////////

    @ApiTest.Test(softDepends = {"runExperiment", "checkManifest"}, hardDepends = {"getEspec", "createExperiment"}, groups = {"cleanup", "run"})
    public void deleteExperiment() {
        // With cleanup enabled the controller is asked to stop; with it disabled the experiment
        // counts as deleted at once and the wait below is skipped.
        if (getTestConfig().getCleanup().isEnabled()) {
            note("Will call experimentController.stop();");
            experimentController.stop();
        } else {
            note("Experiment Cleanup disabled");
            // Setting deleted here makes the loop condition false immediately, so the step ends
            // with the all-deleted note.
            deleted = true;
        }

        long maxTimeToWaitForDeleteInMinutes = 0;
        // Only a positive configured limit is used; otherwise it stays 0, the loop never runs, and
        // an enabled cleanup ends in the fatal timeout error.
        if (getTestConfig().getCleanup().getMaxWaitTimeMinutes() > maxTimeToWaitForDeleteInMinutes) {
            maxTimeToWaitForDeleteInMinutes = getTestConfig().getCleanup().getMaxWaitTimeMinutes();
        }

        note("Will wait until experiment is terminated");

        long now = System.currentTimeMillis();
        // The same minute-to-millisecond conversion as in runExperiment, e.g. 5 minutes gives
        // 300000 ms.
        final long deadline = now + (maxTimeToWaitForDeleteInMinutes * 60 * 1000);

        boolean allDeleted = false;

        while ((now < deadline) && (!deleted)) {
            if (!deleted) {
                note("Current ExperimentState=" + experiment.getExperimentState());
                // EMPTY, EXPIRED and FAILED all count as terminated here, so a failed experiment
                // also ends the wait as deleted.
                if (experiment.getExperimentState() == ExperimentState.EMPTY
                        || experiment.getExperimentState() == ExperimentState.EXPIRED
                        || experiment.getExperimentState() == ExperimentState.FAILED) {
                    note("Experiment was terminated");
                    deleted = true;
                }
            }

            if (!deleted) {
                try {
                    // Polls every 30 seconds until a terminal state or the deadline; an interrupt
                    // only shortens the pause.
                    Thread.sleep(30000);
                } catch (InterruptedException ignored) {
                }
            }

            now = System.currentTimeMillis();
        }

        // If no terminal state was seen before the deadline, the step fails fatally with the limit
        // in minutes.
        if (!deleted) {
            errorFatal("Experiment(s) did not terminate within " + maxTimeToWaitForDeleteInMinutes + " minutes. Gave up waiting for it.");
        } else {
            note("All experiments deleted");
        }
    }

}
