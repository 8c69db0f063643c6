/*
 * Runs an end-to-end test driven by an experiment specification bundle. It fetches the bundle and
 * parses its YAML, then reads the first request RSpec to learn the servers and node names. It
 * picks a project, builds an Experiment, starts it through an ExperimentController and polls its
 * state until it is ready, then checks the manifest and node login, then stops it and polls until
 * it terminates. The constructor builds a private Guice injector from a no-save copy of the
 * preferences, with the test's user and logger bound in, and every later lookup goes through that
 * injector. Test steps pass results to each other through instance fields, and an inner listener
 * turns specification progress events into test notes and non-fatal errors.
 */
package be.zalbera.ilabt.jfed.testing.tests.highlevel;

import be.zalbera.ilabt.jfed.JFedWebApiClientModule;
import be.zalbera.ilabt.jfed.call_log_output.LogOutput;
import be.zalbera.ilabt.jfed.espec.bundle.BundleFetcher;
import be.zalbera.ilabt.jfed.espec.bundle.ESpecBundle;
import be.zalbera.ilabt.jfed.espec.filefetcher.FileFetcher;
import be.zalbera.ilabt.jfed.espec.model.AnsiblePlaybookSpec;
import be.zalbera.ilabt.jfed.espec.model.DirSpec;
import be.zalbera.ilabt.jfed.espec.model.ExecuteSpec;
import be.zalbera.ilabt.jfed.espec.model.ExperimentSpecification;
import be.zalbera.ilabt.jfed.espec.model.FileSource;
import be.zalbera.ilabt.jfed.espec.model.RspecSpec;
import be.zalbera.ilabt.jfed.espec.model.UploadLikeSpec;
import be.zalbera.ilabt.jfed.espec.parser.ExperimentSpecificationParser;
import be.zalbera.ilabt.jfed.espec.util.ESpecLogListener;
import be.zalbera.ilabt.jfed.espec.util.LimitedLiveLog;
import be.zalbera.ilabt.jfed.espec.util.UploadProgressTracker;
import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.experiment.ExperimentControllerFactory;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedExperimenterGuiConfigProvider;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfigImpl;
import be.zalbera.ilabt.jfed.experimenter_gui.config.UserInfoProvider;
import be.zalbera.ilabt.jfed.util.lib.ConnectivityDetector;
import be.zalbera.ilabt.jfed.experimenter_gui.util.GuiConfigRSpecGenerator;
import be.zalbera.ilabt.jfed.experimenter_gui.util.GuiConfigStitchingTestRSpecGenerator;
import be.zalbera.ilabt.jfed.experimenter_gui.util.TestbedNodesMapsFetcher;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.git.SingleSshGitAuthPreferences;
import be.zalbera.ilabt.jfed.highlevel.HighLevelModule;
import be.zalbera.ilabt.jfed.highlevel.LowLevelModule;
import be.zalbera.ilabt.jfed.highlevel.SfaOnlyExperimentModule;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticUserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.preferences.CorePreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedCorePreferences;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.rspec.generator.RSpecGenerator;
import be.zalbera.ilabt.jfed.rspec.generator.RSpecGeneratorFactory;
import be.zalbera.ilabt.jfed.rspec.generator.StitchingTestRSpecGenerator;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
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
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;
import be.zalbera.ilabt.jfed.util.KeyUtil;
import be.zalbera.ilabt.jfed.util.TargetAuthority;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A test using the jFed GUI Editor logic.
 * This will reserve resources, test login, and delete them again.
 */
public class ESpecTest extends ApiTest<ESpecTestConfig> {
	/**
	 * SLF4J logger for debug messages only; results visible in the test output go through note,
	 * warn and the error methods instead.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(ESpecTest.class);

	/**
	 * Authority server of the user running the test; the constructor fails if it is absent, and
	 * createExperiment passes it to the slice name builder.
	 */
	@Nonnull
	private final Server userAuthorityServer;

	@Nonnull
	private final TestbedInfoSource testbedInfoSource;

	@Nonnull
	private final AuthorityFinder authorityFinder;

	/**
	 * Injector supplied by the caller, used here only to read the base JFedPreferences in
	 * setupPreferences.
	 */
	@Nonnull
	private final Injector originalInjector;

	/**
	 * Result of setupPreferences, bound into configInjector for both JFedPreferences and
	 * JFedCorePreferences; setupPreferences returns null when the base preferences are not a
	 * JFedCorePreferences.
	 */
	@Nonnull
	private final JFedCorePreferences configJFedPreferences;

	/**
	 * Test-specific injector from createInjector; every service this test looks up (testbed info,
	 * authority finder, GUI config parts, controller factory, API wrapper factory) comes from
	 * here.
	 */
	@Nonnull
	private final Injector configInjector;

	/**
	 * One listener instance, registered on the experiment in createExperiment, so all
	 * specification events of a run reach the same tmpLogs map.
	 */
	private final ESpecLogToTest eSpecLogToTest;

	@Inject
	public ESpecTest(@Nonnull Injector originalInjector,
					 @Nonnull be.zalbera.ilabt.jfed.log.Logger logger,
					 @Nonnull TargetAuthority testedAuthority,
					 @Nonnull GeniUserProvider geniUserProvider,
					 @Nonnull ESpecTestConfig testConfig) {
		// The superclass must store the config, user and logger first, because setupPreferences
		// reads getTestConfig and createInjector reads geniUserProvider and getLogger.
		super(logger, testedAuthority, geniUserProvider, testConfig);
		this.originalInjector = originalInjector;

		// Preferences must exist before the injector, which binds this exact instance; the two
		// lookups that follow depend on that injector.
		this.configJFedPreferences = setupPreferences();
		this.configInjector = createInjector(configJFedPreferences);
		this.testbedInfoSource = configInjector.getInstance(TestbedInfoSource.class);
		this.authorityFinder = configInjector.getInstance(AuthorityFinder.class);

		// The user field comes from the superclass; without a user or its authority server the
		// test cannot name a slice, so construction stops here.
		if (user == null)
			throw new IllegalStateException("User is null");
		Server uas = user.getUserAuthorityServer();
		if (uas == null)
			throw new IllegalStateException("User has no Authority Server");
		this.userAuthorityServer = uas;

		// Built last; as an inner class it calls this test's note and errorNonFatal methods
		// directly.
		this.eSpecLogToTest = new ESpecLogToTest();
	}

	/**
	 * Dropwizard-configured Jackson mapper, shared statically; only the metadata parser uses it.
	 */
	private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

	/**
	 * Static metadata lets the framework describe, parse and edit this test's config without
	 * constructing a test instance.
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
			// Malformed or unreadable JSON becomes a RuntimeException with the Jackson exception
			// kept as its cause.
			try {
				return MAPPER.readValue(apiTestConfigString, ESpecTestConfig.class);
			} catch (IOException e) {
				throw new RuntimeException("Invalid Test config", e);
			}
		}

		@Nonnull
		@Override
		public ApiTestConfigEditor<ESpecTestConfig> getApiTestConfigEditor() {
			// The config is edited as raw JSON mapped onto ESpecTestConfig.
			return new JsonTestConfigEditor<>(ESpecTestConfig.class);
		}
	};

	public static ApiTestMetaData getMetaData() {
		return metadata;
	}


	/**
	 * Built lazily on the first getGuiConfig call and then shared by every RSpec generator this
	 * test creates.
	 */
	private JFedGuiConfig cachedGuiConfig = null;

	/**
	 * Filled in by runExperiment on each polling pass where the experiment reports a slice URN.
	 */
	private GeniUrn sliceUrn;

	/**
	 * The first call gathers four services from configInjector, wraps the user provider and
	 * preferences in a config provider, and caches the result; later calls return the cached
	 * object. A null geniUserProvider throws before anything is cached, so a later call tries
	 * again.
	 */
	private JFedGuiConfig getGuiConfig() {
		if (cachedGuiConfig != null)
			return cachedGuiConfig;

		ConnectivityDetector connectivityDetector = configInjector.getInstance(ConnectivityDetector.class);
		UserInfoProvider userInfoProvider = configInjector.getInstance(UserInfoProvider.class);
		// The web API URL is bound under the name "noClientAuthWebApiUrl", so it must be looked up
		// with a named key rather than by type alone.
		URL webApiUrl = configInjector.getInstance(Key.get(URL.class, Names.named("noClientAuthWebApiUrl")));
		FedmonWebApiClient fedmonWebApiClient = configInjector.getInstance(FedmonWebApiClient.class);

		if (geniUserProvider == null)
			throw new NullPointerException("geniUserProvider may not be null");

		JFedExperimenterGuiConfigProvider jFedExperimenterGuiConfigProvider = new JFedExperimenterGuiConfigProvider(geniUserProvider, configJFedPreferences, connectivityDetector, userInfoProvider, webApiUrl, logger, false);

		TestbedNodesMapsFetcher testbedNodesMapFetcher = new TestbedNodesMapsFetcher(connectivityDetector);

		cachedGuiConfig = new JFedGuiConfigImpl(testbedInfoSource, authorityFinder, jFedExperimenterGuiConfigProvider, testbedNodesMapFetcher, fedmonWebApiClient);
		return cachedGuiConfig;
	}

	/**
	 * Returns a fresh anonymous factory on each call; each generator it creates calls
	 * getGuiConfig, so the GUI config is built when the first generator is needed, not when the
	 * factory is made.
	 */
	private RSpecGeneratorFactory getRSpecGeneratorFactory() {
		return new RSpecGeneratorFactory() {
			@Nonnull
			@Override
			public RSpecGenerator createRSpecGenerator() {
				return new GuiConfigRSpecGenerator(getGuiConfig(), authorityFinder, testbedInfoSource);
			}

			@Nonnull
			@Override
			public StitchingTestRSpecGenerator createStitchingTestRSpecGenerator() {
				return new GuiConfigStitchingTestRSpecGenerator(getGuiConfig(), authorityFinder, testbedInfoSource);
			}
		};
	}

	/**
	 * Creates a non-saving copy of the base preferences, with the proxy usage set from the test config.
	 */
	private JFedCorePreferences setupPreferences() {
		// Base preferences come from the caller's injector, not configInjector, which does not
		// exist yet when the constructor calls this method.
		JFedPreferences basePrefs = originalInjector.getInstance(JFedPreferences.class);

		// Only a JFedCorePreferences can make a no-save copy; any other preferences type yields
		// null, and the proxy checks below are then skipped.
		final JFedCorePreferences newJFedPreferences = (basePrefs instanceof JFedCorePreferences) ? ((JFedCorePreferences) basePrefs).makeNoSaveCopy() : null;

		if (newJFedPreferences != null) {
			// MANUAL proxy mode is rejected here; since this runs inside the constructor, the test
			// cannot even be built with that config.
			if (getTestConfig().getAmConnectionProxy().getMode().equals(Proxy.ProxyMode.MANUAL))
				throw new RuntimeException("Option amConnectionProxy.mode == " + Proxy.ProxyMode.MANUAL + " is not supported");

			// USER_AUTHORITY maps to "ALWAYS"; every other mode that passed the check above maps
			// to "NEVER".
			newJFedPreferences.setString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_JFED,
					getTestConfig().getAmConnectionProxy().getMode().equals(Proxy.ProxyMode.USER_AUTHORITY) ? "ALWAYS" : "NEVER");

			LOG.debug("Set usage of \"call\" proxy to: " + newJFedPreferences.getString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_JFED));
		}

		return newJFedPreferences;
	}

	/**
	 * Assembles the low-level, high-level, SFA experiment and web API modules plus bindings for
	 * this test's user provider and preferences, overrides the logger bindings, and then verifies
	 * the injector hands back the exact logger and preferences instances.
	 */
	private Injector createInjector(JFedCorePreferences configPreferences) {
		List<Module> minimalModules = new ArrayList<>();
		minimalModules.add(new LowLevelModule());
		minimalModules.add(new HighLevelModule());
		minimalModules.add(new SfaOnlyExperimentModule());
		minimalModules.add(new JFedWebApiClientModule());
		minimalModules.add(binder -> binder.bind(GeniUserProvider.class).toInstance(geniUserProvider));

		// Both preference types are bound to the same object so code asking for either one sees
		// the proxy setting chosen above.
		minimalModules.add(binder -> binder.bind(JFedPreferences.class).toInstance(configPreferences));
		minimalModules.add(binder -> binder.bind(JFedCorePreferences.class).toInstance(configPreferences));

		// Binds both the generic Logger and JavaFXLogger to this test's logger; Guice runs
		// configure while building the injector, so a logger of another type fails injector
		// creation with a RuntimeException.
		AbstractModule loggerOverride = new AbstractModule() {

			@Override
			protected void configure() {
				bind(be.zalbera.ilabt.jfed.log.Logger.class).toInstance(getLogger());
				if (!(getLogger() instanceof JavaFXLogger))
					throw new RuntimeException("Expected getLogger() to be a JavaFXLogger.");
				bind(JavaFXLogger.class).toInstance((JavaFXLogger) getLogger());
			}
		};
		// Modules.override makes the logger bindings win over any Logger binding that the base
		// modules declare.
		final Injector resInjector = Guice.createInjector(Modules.override(minimalModules).with(loggerOverride));

		assertNotNull(resInjector);
		LOG.debug("Created injector");
		be.zalbera.ilabt.jfed.log.Logger injectorLogger = resInjector.getInstance(be.zalbera.ilabt.jfed.log.Logger.class);
		// Compared by identity, not equals, to prove the injector hands out this test's own logger
		// object.
		if (getLogger() != injectorLogger) {
			errorFatal("Invalid logger in injector");
		} else {
			LOG.debug("Logger OK");
		}

		JFedPreferences injectorPreferences = resInjector.getInstance(JFedPreferences.class);
		// Same identity check for preferences; a different instance would mean the proxy setting
		// is not what services see.
		if (configPreferences != injectorPreferences) {
			errorFatal("Invalid JFedPreferences in injector");
		} else {
			LOG.debug("JFedPreferences OK");
		}

		return resInjector;
	}

	@Override
	//TODO: move to metadata?
	public void setUp() throws Exception {
		// setUp checks preconditions only: a user, a target authority, and a valid config whose
		// provision step is enabled.
		assertNotNull(geniUserProvider, "No user specified for test");
		assertNotNull(user, "No user specified for test");
		assertNotNull(getTestedAuthority(), "No target server specified for test");

		assertNotNull(getTestConfig(), "no test config");
		assertTrue(getTestConfig().isValid(), "Test config is not valid");

		assertTrue(getTestConfig().getProvision().isEnabled(), "A disabled provision step is currently not supported.");
	}

	/**
	 * Longest node client id in the request RSpec, set by getEspec; the default of 5 is kept until
	 * then and passed to the slice name builder.
	 */
	private int maxNodeNameLength = 5;
	/**
	 * Filled by getEspec from the component manager URNs of the request RSpec; createExperiment
	 * derives a default component manager for each.
	 */
	private List<Server> serversInRspec; //the servers mentioned in the request RSPEC

	/**
	 * can/will be null until createExperiment is run
	 */
	public String sliceName;

	/**
	 * can/will be null until findProject is run
	 */
	private String project;

	/**
	 * can/will be null until experiment is created
	 */
	private Experiment experiment;

	/**
	 * When true, checkManifest returns with only a warning; runExperiment resets it to false at
	 * the start of each run.
	 */
	private boolean notEnoughResourcesDetected = false;

	private ExperimentController experimentController;

	/**
	 * Loop flag for runExperiment: set when waiting is disabled, the state is READY, or a
	 * terminated or inactive state is seen.
	 */
	private boolean waitForExperimentIsOver = false;

	/**
	 * Loop flag for deleteExperiment: set when cleanup is disabled or the experiment reaches
	 * EMPTY, EXPIRED or FAILED.
	 */
	private boolean deleted = false;

	/**
	 * Manifest XML read from the experiment's slice in checkManifest.
	 */
	String manifestRspecString;

	/**
	 * Set in checkManifest; only a valid manifest is parsed for node login info and checked for
	 * correctness.
	 */
	boolean validManifest;

	/**
	 * Raw bundle fetched in getEspec; its YAML is parsed into eSpec and the bundle is also handed
	 * to the Experiment.
	 */
	private ESpecBundle eSpecBundle;

	private ExperimentSpecification eSpec;

	/**
	 * Created in findProject from the factory in configInjector and used there for automatic
	 * project lookup.
	 */
	private UserAndSliceApiWrapper userAndSliceApiWrapper;

	/**
	 * Created in createExperiment; it supplies the SSH public key for the slice users and later
	 * parses and checks the manifest.
	 */
	NodeLoginTestStep nodeLoginTestStep;

	@Test(groups = {"init"})
	public void getEspec() throws GeniUrn.GeniUrnParseException, IOException, ExperimentSpecificationParser.ExperimentSpecificationParseException, ESpecBundle.ESpecBundleInitException, InterruptedException {
		final ESpecTestConfig.ESpec eConfig = getTestConfig().getESpec();
		assertNotNull(eConfig.getProvidedContentSource());

		// Every branch reads the same provided content source string but treats it as a file, dir,
		// URL, git repo dir or inline content; a source value with no branch throws.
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

		// The raw YAML is stored as a large extra result under a fixed key so it can be read next
		// to the test output.
		currentTestResult.addExtraResult(new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
				.setKey("experiment-specification.yml")
				.setValue(eSpecBundle.getExperimentSpecificationYml())
				.setLarge(true)
				.setHttpMediaTypeToXml());

		ExperimentSpecificationParser parser = new ExperimentSpecificationParser();
		eSpec = parser.parse(eSpecBundle.getExperimentSpecificationYml());
		// TODO check with multiple RSPECs
		final String userPem = (user == null || user.getPrivateKey() == null ? null : new String(KeyUtil.privateKeyToAnyPem(user.getPrivateKey())));
		// Only the first RSpec entry is fetched; a spec with no RSpec entries throws
		// IndexOutOfBoundsException from get(0).
		String requestRspec = new String(new FileFetcher(eSpec.getRspecs().get(0).getSource(), eSpecBundle, getRSpecGeneratorFactory(), new SingleSshGitAuthPreferences(userPem)).fetchBytes(), StandardCharsets.UTF_8);
		RequestRspecSource requestRspecSource = new RequestRspecSource(requestRspec, ModelRspecType.BASIC);
		// Each component manager URN in the request is resolved through authorityFinder for the
		// REQUEST_RSPEC purpose, giving the servers the slice name is built for.
		serversInRspec = requestRspecSource.getAllComponentManagerUrns().stream().map((serverUrn) -> authorityFinder.findByUrn(serverUrn, AuthorityFinder.Purpose.REQUEST_RSPEC)).collect(Collectors.toList());
		// Null client ids are skipped; ids "node0" and "server12" give 8, while an RSpec with no
		// named nodes keeps 5.
		maxNodeNameLength = requestRspecSource.getBasicNodeInfo().stream().map(BasicStringRspec.BasicNodeInfo::getClientId).filter(Objects::nonNull).mapToInt(String::length).max().orElse(5);
		currentTestResult.addExtraResult(new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
				.setKey("rspec")
				.setValue(requestRspec)
				.setLarge(true)
				.setHttpMediaTypeToXml());
	}

	@Nullable
	private ESpecTestConfig.ESpecLogStorageDetails findLogStorageDetails(@Nonnull ExecuteSpec executeSpec, @Nonnull String nodeClientId) {
		if (testConfig.getESpec().getLogStorage() == null)
			return null;

		for (ESpecTestConfig.ESpecLogStorageDetails logStorage : testConfig.getESpec().getLogStorage()) {
			if ((logStorage.getPath() != null && executeSpec.getPath() != null) && !executeSpec.getPath().equals(logStorage.getPath()))
				continue;

			if ((logStorage.getNodeClientId() != null && !nodeClientId.equals(logStorage.getNodeClientId())))
				continue;

			//ok
			return logStorage;
		}

		return null;
	}

	private boolean mustKeepLog(@Nonnull ExecuteSpec executeSpec, @Nonnull String nodeClientId) {
		final ESpecTestConfig.ESpecLogStorageDetails logStorage = findLogStorageDetails(executeSpec, nodeClientId);
		if (logStorage == null)
			return false;

		// An entry that matches but enables neither file nor inline storage still counts as not
		// kept.
		return logStorage.isStoreInFile() || logStorage.isStoreInLog();
	}

	/**
	 * Publishes one execute log. The name is the step's own path, else the base name of the log
	 * path, else the base name of the executable; for example "/tmp/run/setup.sh" becomes
	 * "setup.sh". With no matching entry, or one with both flags off, the log is stored as a
	 * separate extra result.
	 */
	private void keepLog(long logEventId, @Nonnull ExecuteSpec executeSpec, @Nonnull String nodeClientId,
						 @Nonnull String fullExecutablePath, @Nullable String fullLogPath,
						 @Nonnull LimitedLiveLog currentLog) {
		// The step's configured path is preferred because it is stable across nodes, unlike full
		// remote paths.
		String useablePath = executeSpec.getPath();
		if (useablePath == null)
			useablePath = fullLogPath == null ? null : fullLogPath.replaceAll(".*/", "");
		if (useablePath == null)
			useablePath = fullExecutablePath.replaceAll(".*/", "");
		if (useablePath == null)
			useablePath = "unknown-" + logEventId;

		final ESpecTestConfig.ESpecLogStorageDetails logStorage = findLogStorageDetails(executeSpec, nodeClientId);
		boolean addSeperate = logStorage != null && logStorage.isStoreInFile();
		boolean addInline = logStorage != null && logStorage.isStoreInLog();

		if (!addSeperate && !addInline) {
			//default is to add separately
			addSeperate = true;
		}

		if (addSeperate) {
			// The extra result key combines the name and node id, so the same script on two nodes
			// yields two results, e.g. "log-setup.sh-node0" and "log-setup.sh-node1".
			currentTestResult.addExtraResult(new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
					.setKey("log-" + useablePath + "-" + nodeClientId)
					.setValue(currentLog.getText())
					.setLarge(true)
					.setHttpMediaTypeToXml());
			// The note names the extra result key so a reader of the test log can find the stored
			// content.
			currentTestResult.addLogLine(LogOutput.LogLineType.NOTE, "Log content for " + useablePath + " @ " + nodeClientId + " has been stored. See \"log-" + useablePath + "-" + nodeClientId + "\"");
		}
		if (addInline) {
			// Inline storage puts the whole log text into a single NOTE line; keepLog reads
			// getText at the moment it is called.
			currentTestResult.addLogLine(LogOutput.LogLineType.NOTE, "Log content for " + useablePath + " @ " + nodeClientId + "\n\n" + currentLog.getText(), true);
		}
	}

	public AutomaticUserAndSliceApiWrapper.AutomaticUserAndSliceApiWrapperFactory getAutomaticUserAndSliceApiWrapperFactory() {
		// The factory comes from configInjector, so the wrapper is built with this test's
		// bindings.
		return configInjector.getInstance(AutomaticUserAndSliceApiWrapper.BasicAutomaticUserAndSliceApiWrapperFactory.class);
	}

	@Test(hardDepends = {"getEspec"}, groups = {"init"})
	public void findProject() {
		assertNotNull(user);

		userAndSliceApiWrapper = getAutomaticUserAndSliceApiWrapperFactory().create();
		switch (getTestConfig().getSlice().getProjectSource()) {
			case NONE:
				project = null;
				break;
			case PROVIDED:
				project = getTestConfig().getSlice().getProject();
				break;
			case AUTO:
				// In AUTO mode the current project value, null on a first run, is passed along
				// with the wrapper created just above.
				project = CommonAMTest.findProject(this, getLogger(), project, user, user.getUserUrn(), userAndSliceApiWrapper, true);
				break;
			default:
				break;
		}

		if (project != null)
			note("Will use project: \"" + project + "\"");
		else {
			// A null project passes only when failIfNoProject is false; otherwise the step fails
			// here.
			assertFalse(getTestConfig().getSlice().getFailIfNoProject(), "Empty project is not allowed by config");
			note("Will NOT use a project");
		}
	}

	@Test(hardDepends = {"getEspec", "findProject"}, groups = {"init"})
	public void createExperiment() throws NoSuchAlgorithmException {
		assertNotNull(user);
		// The slice name is derived from the user's authority, the default component manager for
		// each server in the request, the "g" argument and the longest node name found in
		// getEspec.
		this.sliceName = CommonAMTest.createSliceName(this, userAuthorityServer, ApiInfo.getDefaultComponentManagerForEach(serversInRspec), "g", maxNodeNameLength, null);
		note("Will create slice \"" + sliceName + "\"");


		//get desired sliver expire time
		Instant requestedEndTime = Instant.now().plus(getTestConfig().getSlice().getExpireTimeMin(), ChronoUnit.MINUTES);
		note("Created slice (and slivers) will expire at " + requestedEndTime + "");

		// The login step is created here because its key helper provides the public key placed on
		// the nodes and is used again in checkManifest.
		nodeLoginTestStep = new NodeLoginTestStep(this, getTestConfig().generateNodeLoginTestStepConfig(geniUserProvider));

		// One user with one SSH key; any other keys the user may have are not added to the slice.
		final List<String> sshKeys = Collections.singletonList(nodeLoginTestStep.getSshKeyHelper().getSshPublicKeyString());
		final UserSpec userSpec = new UserSpec(user.getUserUrnString(), sshKeys);
		List<UserSpec> userSpecs = Collections.singletonList(userSpec);

		final String userPem = (user == null || user.getPrivateKey() == null ? null : new String(KeyUtil.privateKeyToAnyPem(user.getPrivateKey())));
		//automatic slice creation
		experiment = new Experiment(sliceName, project, Collections.emptyList(), eSpecBundle, null, requestedEndTime, userSpecs, false, getRSpecGeneratorFactory(), new SingleSshGitAuthPreferences(userPem), false);
		// Registered before runExperiment starts the controller, so no early specification event
		// is missed.
		experiment.addESpecLogListener(eSpecLogToTest);
	}

	@Test(hardDepends = {"createExperiment"}, groups = {"run"})
	public void runExperiment() {
		assertTrue(getTestConfig().getProvision().isEnabled(), "A disabled provision step is currently not supported.");

		// Reset on every run so a value from an earlier run cannot skip checkManifest.
		notEnoughResourcesDetected = false;
		ExperimentControllerFactory experimentControllerFactory = configInjector.getInstance(ExperimentControllerFactory.class);
		assertNotNull(experimentControllerFactory);

		experimentController = experimentControllerFactory.createExperimentController(experiment);
		assertNotNull(experimentController);

		experimentController.start();
		note("Started experimentController. ExperimentState is now " + experiment.getExperimentState());

		long maxTimeToWaitForReadyInMinutes = 0;
		long extraWaitTimeInSeconds = 0;

		// With waiting disabled, the loop is skipped without checking the state, and no
		// failure is recorded.
		if (!getTestConfig().getWaitForReady().isEnabled())
			waitForExperimentIsOver = true; // if we don't have to wait, the experiment(s) are already ready...

		// Config values at or below zero leave the waits at 0, so a negative setting is treated as
		// no waiting.
		if (getTestConfig().getWaitForReady().getMaxTimeMin() > maxTimeToWaitForReadyInMinutes)
			maxTimeToWaitForReadyInMinutes = getTestConfig().getWaitForReady().getMaxTimeMin();
		if (getTestConfig().getWaitForReady().getExtraWaitTimeSeconds() > extraWaitTimeInSeconds)
			extraWaitTimeInSeconds = getTestConfig().getWaitForReady().getExtraWaitTimeSeconds();

		if (maxTimeToWaitForReadyInMinutes > 0) {
			note("Starting to wait for experiment(s) to become ready at " + new Date()
					+ " (max wait is " + maxTimeToWaitForReadyInMinutes + " minutes)");
		} else
			note("Will not wait for experiment(s) to become ready.");

		long now = System.currentTimeMillis();
		long start = now;
		// A 20 minute limit gives a deadline 1,200,000 ms ahead. With waiting enabled but a limit
		// of 0, the deadline equals now, the loop never runs, and the step ends with "did not
		// become ready".
		long deadline = now + (maxTimeToWaitForReadyInMinutes * 60 * 1000);
		boolean allDone = waitForExperimentIsOver;
		boolean sawFailure = false;
		// The loop stops at the deadline, when the experiment is done, or on the first failure,
		// whichever comes first.
		while ((now < deadline) && (!allDone) && (!sawFailure)) {
			if (!waitForExperimentIsOver) {
				assertTrue(getTestConfig().getWaitForReady().isEnabled(), "bug in runExperiment step code.");
				note("Current ExperimentState=" + experiment.getExperimentState());
				note("Checking if experiment is ready.");

				if (experiment.getSliceUrn() != null) {
					// The slice URN is remembered whenever the experiment reports one, so it is
					// known even if the run fails later.
					sliceUrn = experiment.getSliceUrn();
				}

				// The three state checks are independent ifs evaluated on every pass, not
				// alternatives.
				if (experiment.getExperimentState() == ExperimentState.READY) {
					note("Ready, because ExperimentState is READY");
					waitForExperimentIsOver = true;
				}

				if (experiment.getExperimentState().isTerminated()) {
					waitForExperimentIsOver = true;
					sawFailure = true;
					errorNonFatal("Failure, because ExperimentState is terminated");
				}

				if (!experiment.getExperimentState().isActiveState()) {
					waitForExperimentIsOver = true;
					sawFailure = true;
					errorNonFatal("Failure, because ExperimentState is not active state");
				}
			}
			allDone = waitForExperimentIsOver;
			// Sleeping is skipped once the outcome is known, so a READY or failure state ends the
			// wait without another 30 seconds.
			if (!allDone && !sawFailure) {
				try {
					Thread.sleep(30000);//30 s
				} catch (InterruptedException e) {
					//ignore
				}
			}
			now = System.currentTimeMillis();
		}

		long stop = now;
		if (maxTimeToWaitForReadyInMinutes > 0) {
			double waitTimeMinutes = (stop - start) / 60000.0;
			note("Stopped waiting for experiment(s) to become ready at " + new Date()
					+ " (Waited " + (waitTimeMinutes) + " minutes)");
		}

		//do extra waiting time
		if (extraWaitTimeInSeconds > 0) {
			note("Waiting " + extraWaitTimeInSeconds + " extra seconds before continuing. "
					+ "(due to resource.waitForReady.extraWaitTimeSeconds option)");
			try {
				Thread.sleep(extraWaitTimeInSeconds * 1000L);
			} catch (InterruptedException e) {
				warn("Extra waiting time was interrupted. This should not happen.", e);
			}
		}

		// Failure is reported before timeout, so a failed experiment is never reported as merely
		// late.
		if (sawFailure)
			errorFatal("One or more experiments have failed.");

		if (!allDone)
			errorFatal("One or more experiments did not become ready by the deadline.");
	}


	/**
	 * Checks if the RSpec is valid.
	 *
	 * @param rspec the RSpec to test
	 * @return true if valid, else false
	 */
	public boolean isValidGeniRspec(String rspec) {
		// Validity is judged by BasicStringRspec alone; the result gates the comparisons in
		// checkManifest.
		BasicStringRspec r = new BasicStringRspec(rspec);
		return r.isValidRspec();
	}

	@Test(hardDepends = {"runExperiment"}, groups = {"run"})
	public void checkManifest() throws JFedException, IOException {
		if (notEnoughResourcesDetected) {
			warn("Test skipped because not enough free resources detected while tying to create the sliver(s)");
			return;
		}

		Slice slice = experiment.getSliceOrNull();
		assertNotNull(slice, "experiment slice should not be null");

		ManifestRspecSource manifestRspecSource = slice.getManifestRspec();
		assertNotNull(manifestRspecSource, "experiment slice manifestRspecSource should not be null");

		manifestRspecString = manifestRspecSource.getRspecXmlString();
		assertNotNull(manifestRspecString, "experiment slice manifestRspecSource getRspecXmlString should not be null");

		// TODO check with multiple RSPECs
		final String userPem = (user == null || user.getPrivateKey() == null ? null : new String(KeyUtil.privateKeyToAnyPem(user.getPrivateKey())));
		String requestRspec = new String(new FileFetcher(eSpec.getRspecs().get(0).getSource(), eSpecBundle, getRSpecGeneratorFactory(), new SingleSshGitAuthPreferences(userPem)).fetchBytes(), StandardCharsets.UTF_8);

		boolean validRequest = isValidGeniRspec(requestRspec);
		validManifest = isValidGeniRspec(manifestRspecString);

		if (requestRspec != null && validRequest && validManifest) { // sanity checks
			// Errors are made non-fatal around the node comparison so a mismatch is recorded
			// without ending the step, and fatal mode is restored right after.
			setErrorsNotFatal();
			assertTrue(CommonAMTest.sameNodesInRequestAndManifest(this, requestRspec, manifestRspecString));
			setErrorsFatal();
		}

		if (validManifest) {
			// Whether login info was found only changes the note; the correctness check below runs
			// either way unless skipped.
			boolean foundNodeLogin = nodeLoginTestStep.parseSshInfoFromGeni3ManifestRspec(manifestRspecString, null, null);
			if (foundNodeLogin)
				note("Successfully found node login in manifest");
			else
				note("Did not find node login info in manifest");

			if (!getTestConfig().getWaitForReady().getSkipFinalManifestCheck())
				nodeLoginTestStep.checkManifestCorrectness(manifestRspecString, testedAuthority); //unless asked to skip it
		}
	}

	@Test(softDepends = {"runExperiment", "checkManifest"}, hardDepends = {"getEspec", "createExperiment"}, groups = {"cleanup", "run"})
	public void deleteExperiment() {
		if (getTestConfig().getCleanup().isEnabled()) {
			note("Will call experimentController.stop();");
			experimentController.stop();
		} else {
			note("Experiment Cleanup disabled");
			// Disabled cleanup sets deleted up front, so the loop is skipped and the step reports
			// all experiments deleted.
			deleted = true; //don't wait...
		}

		long maxTimeToWaitForDeleteInMinutes = 0;

		if (getTestConfig().getCleanup().getMaxWaitTimeMinutes() > maxTimeToWaitForDeleteInMinutes)
			maxTimeToWaitForDeleteInMinutes = getTestConfig().getCleanup().getMaxWaitTimeMinutes();

		//TODO: slivers on different servers?

		note("Will wait until experiment is terminated");


		long now = System.currentTimeMillis();
		// A limit of 0 minutes puts the deadline at now; if the experiment is not already marked
		// deleted the step then fails at once.
		long deadline = now + (maxTimeToWaitForDeleteInMinutes * 60 * 1000);
		boolean allDeleted = false;
		while ((now < deadline) && (!deleted)) {
			if (!deleted) {
				note("Current ExperimentState=" + experiment.getExperimentState());
				if (experiment.getExperimentState() == ExperimentState.EMPTY
						|| experiment.getExperimentState() == ExperimentState.EXPIRED
						|| experiment.getExperimentState() == ExperimentState.FAILED) {
					note("Experiment was terminated");
					deleted = true;
				}
			}
			if (!deleted) {
				try {
					Thread.sleep(30000);//30 s
				} catch (InterruptedException e) {
					//ignore
				}
			}
			now = System.currentTimeMillis();
		}


		// Running out of time is fatal and names the configured wait in minutes.
		if (!deleted)
			errorFatal("Experiment(s) did not terminate within " + maxTimeToWaitForDeleteInMinutes + " minutes. Gave up waiting for it.");
		else
			note("All experiments deleted");
	}

	/**
	 * Turns experiment specification progress events into test notes and non-fatal errors, and
	 * decides which execute logs are published, either at start or only after a failure.
	 */
	private class ESpecLogToTest implements ESpecLogListener {
		public ESpecLogToTest() {

		}

		@Override
		public void onPreFileLoad() {
			note("ExperimentSpecification: Start loading files.");
		}

		@Override
		public void onPostFileLoad(@Nonnull FileSource fileSource, boolean isFast, long byteSize, @Nonnull ESpecStepStatus status) {
			// A failed file load is a non-fatal error; a successful fast load is not reported, to
			// keep the output short.
			if (status.isFailure()) {
				errorNonFatal("ExperimentSpecification: Failed to load file \"" + fileSource.getBasename() + "\"");
			} else {
				if (!isFast)
					note("ExperimentSpecification: Successfully loaded file \"" + fileSource.getBasename() + "\" (" + byteSize + " byte)");
				else {
					//quiet use case, do not report
				}
			}
		}

		@Override
		public void onPostFileLoadAll(boolean success) {
			if (!success) {
				errorNonFatal("ExperimentSpecification: Failed to load all files.");
			} else {
				note("ExperimentSpecification: Successfully finished loading files.");
			}
		}

		@Override
		public void onPreRSpec() {
			note("ExperimentSpecification: Start Provisioning RSpec.");
		}

		@Override
		public void onRequestRSpecKnown(@Nonnull RspecSpec rspecSpec, @Nonnull String requestRspec) {
			note("ExperimentSpecification: onRequestRSpecKnown length=" + requestRspec.length());
		}

		@Override
		public void onPostRSpec(@Nonnull RspecSpec rspec, @Nonnull ESpecStepStatus status) {
			//no need to show a message per rspec...
		}

		@Override
		public void onPostRspecAll(boolean success, @Nonnull List<String> allNodeClientIds) {
			// On success the note lists every node client id, joined with ", ".
			if (!success) {
				errorNonFatal("ExperimentSpecification: Failed to Provision RSpec");
			} else {
				note("ExperimentSpecification: Succesfully Provisioned RSpec with nodes " + allNodeClientIds.stream().collect(Collectors.joining(", ")));
			}
		}

		@Override
		public void onPreDir() {
			note("ExperimentSpecification: Start dir setup.");
		}

		@Override
		public void onPreDirNode(@Nonnull String nodeClientId) {
		}

		@Override
		public void onPreDir(long logEventId,
							 @Nonnull DirSpec dir,
							 @Nonnull String fullPath,
							 @Nonnull String nodeClientId) {
		}

		@Override
		public void onPostDir(long logEventId,
							  @Nonnull DirSpec dir,
							  @Nonnull String fullPath,
							  @Nonnull String nodeClientId,
							  @Nonnull ESpecStepStatus status) {
			// Each dir result is reported per node and path; the per-node and overall dir events
			// add only a summary.
			if (status.isFailure()) {
				errorNonFatal("ExperimentSpecification: (on \"" + nodeClientId + "\") Failed to setup dir at \"" + fullPath + "\"");
			} else {
				note("ExperimentSpecification: (on \"" + nodeClientId + "\") Succesfully setup dir at \"" + fullPath + "\"");
			}
		}

		@Override
		public void onPostDirNode(@Nonnull String nodeClientId, boolean success) {
			//no need to show a message per node...
		}

		@Override
		public void onPostDirAll(boolean success) {
			if (!success) {
				errorNonFatal("ExperimentSpecification: Failed to setup dirs");
			} else {
				note("ExperimentSpecification: Succesfully setup dirs");
			}
		}

		@Override
		public void onPreUpload() {
			note("ExperimentSpecification: Start upload(s).");
		}

		@Override
		public void onPreUploadNode(@Nonnull String nodeClientId) {
		}

		@Override
		public void onPreUpload(long logEventId, @Nonnull UploadLikeSpec uploadSpec, @Nonnull String fullPath, @Nonnull String nodeClientId, @Nonnull UploadProgressTracker uploadProgressTracker) {
		}

		@Override
		public void onPostUpload(long logEventId, @Nonnull UploadLikeSpec uploadSpec, @Nonnull String fullPath, @Nonnull String nodeClientId, @Nonnull ESpecStepStatus status) {
			// Upload failures name the node, the spec description and the full remote path.
			if (status.isFailure()) {
				errorNonFatal("ExperimentSpecification: (on \"" + nodeClientId + "\") Failed to upload file \"" + uploadSpec.getDesc() + "\" at \"" + fullPath + "\"");
			} else {
				note("ExperimentSpecification: (on \"" + nodeClientId + "\") Succesfully uploaded file \"" + uploadSpec.getDesc() + "\" at \"" + fullPath + "\"");
			}
		}

		@Override
		public void onPostUploadNode(@Nonnull String nodeClientId, boolean success) {
			//no need to show a message per node...
		}

		@Override
		public void onPostUploadAll(boolean success) {
			if (!success) {
				errorNonFatal("ExperimentSpecification: Failed to upload at least one file to one node");
			} else {
				note("ExperimentSpecification: Succesfully uploaded files");
			}
		}

		@Override
		public void onPreExecute() {
			note("ExperimentSpecification: Start execute(s).");
		}

		/**
		 * Logs not published at start, keyed by log event id, so a failed execute can still
		 * publish them in onPostExecute.
		 */
		private final Map<Long, LimitedLiveLog> tmpLogs = new HashMap<>();

		@Override
		public void onPreExecute(long logEventId,
								 @Nonnull ExecuteSpec executeSpec,
								 @Nonnull String fullExecutablePath,
								 @Nullable String fullLogPath,
								 @Nonnull String nodeClientId,
								 @Nonnull LimitedLiveLog currentLog) {
			// Logs whose config asks to keep them are published now; others are parked in tmpLogs
			// until the step's outcome is known.
			if (mustKeepLog(executeSpec, nodeClientId))
				keepLog(logEventId, executeSpec, nodeClientId, fullExecutablePath, fullLogPath, currentLog);
			else
				tmpLogs.put(logEventId, currentLog);
		}

		@Override
		public void onPostExecute(long logEventId, @Nonnull ExecuteSpec executeSpec, @Nonnull String fullPath, @Nullable String remoteLogPath, @Nonnull String nodeClientId,
								  int exitStatus, @Nonnull ESpecStepStatus status) {
			if (status.isFailure()) {
				// On failure the parked log, if any, is published with the full path as the
				// executable path and the remote log path as the log path; logs already published
				// at start are not in tmpLogs, so none is stored twice.
				errorNonFatal("ExperimentSpecification: (on \"" + nodeClientId + "\") Failed to execute script \"" + executeSpec.getDesc() + "\" at \"" + fullPath + "\" exitStatus=" + exitStatus);

				//display log on error, unless it was already kept
				LimitedLiveLog tmpLog = tmpLogs.get(logEventId);
				if (tmpLog != null)
					keepLog(logEventId, executeSpec, nodeClientId, fullPath, remoteLogPath, tmpLog);
			} else {
				note("ExperimentSpecification: (on \"" + nodeClientId + "\") Succesfully executed script \"" + executeSpec.getDesc() + "\" at \"" + fullPath + "\" exitStatus=" + exitStatus);
			}

			// Removed whatever the outcome so the map only holds executes still in progress.
			tmpLogs.remove(logEventId);
		}

		@Override
		public void onPostExecuteStepAll(@Nonnull ExecuteSpec executeSpec, boolean success) {
			if (!success) {
				errorNonFatal("ExperimentSpecification: Failed to execute script \"" + executeSpec.getDesc() + "\" on at least one node");
			} else {
				note("ExperimentSpecification: Succesfully executed script \"" + executeSpec.getDesc() + "\" on all nodes");
			}
		}

		@Override
		public void onPostExecuteAll(boolean success) {
			if (!success) {
				errorNonFatal("ExperimentSpecification: Failed to execute at least one script on at least one node");
			} else {
				note("ExperimentSpecification: Succesfully executed all scripts");
			}

			// Clears any entries whose post event never arrived, so no log from one execute phase
			// carries over.
			tmpLogs.clear();
		}

		@Override
		public void onPreAnsible() {
			note("ExperimentSpecification: Start ansible(s).");
		}

		/**
		 * Playbook starts are ignored; no playbook log is kept, only the result note or error
		 * below.
		 */
		@Override
		public void onPreAnsiblePlaybook(long logEventId,
										 @Nonnull AnsiblePlaybookSpec ansiblePlaybookSpec,
										 @Nonnull String fullPlaybookPath,
										 @Nullable String fullLogPath,
										 @Nonnull String nodeClientId,
										 @Nonnull LimitedLiveLog currentLog) {
		}

		@Override
		public void onPostAnsiblePlaybook(long logEventId,
										  @Nonnull AnsiblePlaybookSpec ansiblePlaybookSpec,
										  @Nonnull String fullPath,
										  @Nonnull String remoteLogPath,
										  @Nonnull String nodeClientId,
										  @Nonnull ESpecStepStatus status) {
			// Playbook failures name the node, the playbook description and the full path.
			if (status.isFailure()) {
				errorNonFatal("ExperimentSpecification: (on \"" + nodeClientId + "\") Failed to execute ansible playbook \"" + ansiblePlaybookSpec.getDesc() + "\" at \"" + fullPath + "\"");
			} else {
				note("ExperimentSpecification: (on \"" + nodeClientId + "\") Succesfully executed ansible playbook \"" + ansiblePlaybookSpec.getDesc() + "\" at \"" + fullPath + "\"");
			}
		}

		@Override
		public void onPostAnsibleAll(boolean success) {
			if (!success) {
				errorNonFatal("ExperimentSpecification: Failed to ansible at least one script on at least one node");
			} else {
				note("ExperimentSpecification: Succesfully ansibled all scripts");
			}
		}
	}
}
