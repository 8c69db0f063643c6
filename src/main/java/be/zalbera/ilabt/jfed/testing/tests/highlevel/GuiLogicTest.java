/*
 * Drives a full testbed experiment through the experimenter GUI logic: for each configured
 * resource it builds or fetches a request RSpec and optionally an experiment specification bundle,
 * creates an Experiment, runs it with an ExperimentController until ready or failed, checks the
 * manifest, tests node login and Ansible playbooks, then stops it and waits for termination. The
 * test methods carry groups and dependency declarations that order them, and they pass state
 * through the per-resource ResourceInfo list and fields set by earlier steps. A private Guice
 * injector, built over a copy of the preferences with proxy settings overridden, supplies the
 * controllers, wrappers and GUI configuration.
 */
package be.zalbera.ilabt.jfed.testing.tests.highlevel;

import be.zalbera.ilabt.jfed.JFedWebApiClientModule;
import be.zalbera.ilabt.jfed.call_log_output.LogOutput;
import be.zalbera.ilabt.jfed.espec.bundle.BundleFetcher;
import be.zalbera.ilabt.jfed.espec.bundle.ESpecBundle;
import be.zalbera.ilabt.jfed.espec.bundle.ModifiedESpecBundle;
import be.zalbera.ilabt.jfed.espec.filefetcher.FileFetcher;
import be.zalbera.ilabt.jfed.espec.model.AnsiblePlaybookSpec;
import be.zalbera.ilabt.jfed.espec.model.BasicExperimentSpecificationBuilder;
import be.zalbera.ilabt.jfed.espec.model.DirSpec;
import be.zalbera.ilabt.jfed.espec.model.ExecuteSpec;
import be.zalbera.ilabt.jfed.espec.model.ExperimentSpecification;
import be.zalbera.ilabt.jfed.espec.model.ExperimentSpecificationBuilder;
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
import be.zalbera.ilabt.jfed.experiment.setup.ExperimentSetupConfig;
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
import be.zalbera.ilabt.jfed.git.GitFetcher;
import be.zalbera.ilabt.jfed.git.GitFetcherCommand;
import be.zalbera.ilabt.jfed.git.GitFetcherCommandBuilder;
import be.zalbera.ilabt.jfed.git.SingleSshGitAuthPreferences;
import be.zalbera.ilabt.jfed.highlevel.HighLevelModule;
import be.zalbera.ilabt.jfed.highlevel.LowLevelModule;
import be.zalbera.ilabt.jfed.highlevel.SfaOnlyExperimentModule;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.jobs.SetupSoftwareExperimentJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.parts.ExperimentPartControllerManager;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.JobStateFactory;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.highlevel.util.ProxySocketFactoryProvider;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.AggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticAggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticUserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.preferences.CorePreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedCorePreferences;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.rspec.AdvertisementBasedRspecGenerator;
import be.zalbera.ilabt.jfed.rspec.generator.RSpecGenerator;
import be.zalbera.ilabt.jfed.rspec.generator.RSpecGeneratorFactory;
import be.zalbera.ilabt.jfed.rspec.generator.StitchingTestRSpecGenerator;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactoryFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.AdvertisementRspecSource;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.testing.base.ApiTest;
import be.zalbera.ilabt.jfed.testing.base.ApiTestConfigEditor;
import be.zalbera.ilabt.jfed.testing.base.ApiTestMetaData;
import be.zalbera.ilabt.jfed.testing.base.ApiTestResult;
import be.zalbera.ilabt.jfed.testing.base.JsonTestConfigEditor;
import be.zalbera.ilabt.jfed.testing.shared.AutomatedTestExternalExecutableLocations;
import be.zalbera.ilabt.jfed.testing.shared.CommonAMTest;
import be.zalbera.ilabt.jfed.testing.shared.NodeLoginTestStep;
import be.zalbera.ilabt.jfed.testing.shared.Proxy;
import be.zalbera.ilabt.jfed.testing.shared.ProxyInfoGenerator;
import be.zalbera.ilabt.jfed.util.AnsibleFileWriter;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;
import be.zalbera.ilabt.jfed.util.KeyUtil;
import be.zalbera.ilabt.jfed.util.TargetAuthority;
import be.zalbera.ilabt.jfed.util.TextUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.name.Names;
import com.google.inject.util.Modules;

import io.dropwizard.jackson.Jackson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.validation.constraints.NotNull;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.xfer.InMemoryDestFile;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test state lives for one run: setUp builds the resource list, and each annotated step reads what
 * the previous one stored, so running a step without its declared dependencies leaves those fields
 * null. Problems are reported through the inherited note, warn, errorNonFatal and errorFatal
 * helpers, and extra results are attached to currentTestResult.
 */
public class GuiLogicTest extends ApiTest<GuiLogicTestConfig> {
	private final static Logger LOG = LoggerFactory.getLogger(GuiLogicTest.class);

	/**
	 * Server of the user's authority, resolved once in the constructor and required to be non-null
	 * there; createExperiment passes it to the slice-name generator.
	 */
	@Nonnull
	private final Server userAuthorityServer;
	@Nonnull
	private final TestbedInfoSource testbedInfoSource;
	@Nonnull
	private final AuthorityFinder authorityFinder;
	@Nonnull
	private final RspecFactory rspecFactory;
	@Nonnull
	private final JFedCorePreferences configJFedPreferences;
	/**
	 * Injector built from configJFedPreferences; every later getInstance call uses it instead of
	 * the injector passed to the constructor, so all injected services see the overridden proxy
	 * preferences, this test's logger and this test's GeniUserProvider.
	 */
	@Nonnull
	private final Injector configInjector;
	@Nonnull
	private final  AutomatedTestExternalExecutableLocations automatedTestExternalExecutableLocations;
	/**
	 * Appended to by ESpecLogToTest.onPostAnsiblePlaybook while experiments run, one entry per
	 * playbook run on a node, and read back in the ansible step to fetch each run's log and report
	 * its status.
	 */
	@Nonnull
	private final List<ESpecAnsibleRunInfo> eSpecAnsibleRunInfos = new ArrayList<>();

	/**
	 * The super call has to come first: setupPreferences reads getTestConfig and createInjector
	 * reads geniUserProvider and the logger, all of which the base constructor sets.
	 * TestbedInfoSource and AuthorityFinder are taken from the new injector so they share its
	 * preferences. The constructor throws IllegalStateException when there is no user or the user
	 * has no authority server, so a built instance always holds a non-null userAuthorityServer.
	 */
	@Inject
	public GuiLogicTest(@Nonnull Injector originalInjector,
						@Nonnull be.zalbera.ilabt.jfed.log.Logger logger,
						@Nonnull RspecFactory rspecFactory,
						@Nonnull TargetAuthority testedAuthority,
						@Nonnull GeniUserProvider geniUserProvider,
						@Nonnull GuiLogicTestConfig testConfig,
						@Nonnull AutomatedTestExternalExecutableLocations automatedTestExternalExecutableLocations) {
		super(logger, testedAuthority, geniUserProvider, testConfig);
	
		this.rspecFactory = rspecFactory;
	
		configJFedPreferences = setupPreferences(originalInjector);
		configInjector = createInjector(configJFedPreferences);
	
		this.testbedInfoSource = configInjector.getInstance(TestbedInfoSource.class);
		this.authorityFinder = configInjector.getInstance(AuthorityFinder.class);
	
		this.automatedTestExternalExecutableLocations = automatedTestExternalExecutableLocations;
	
		if (user == null)
			throw new IllegalStateException("User is null");
		Server uas = user.getUserAuthorityServer();
		if (uas == null)
			throw new IllegalStateException("User has no Authority Server");
	
		this.userAuthorityServer = uas;
	}
	
	/**
	 * Adds a small boolean extra result under the key notEnoughFreeResourcesDetected; several
	 * steps call it whenever a resource shortage is seen, so it can be called more than once in a
	 * run.
	 */
	private void setNotEnoughFreeResourcesDetected() {
		currentTestResult.addExtraResult(
				new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
						.setKey("notEnoughFreeResourcesDetected")
						.setValue(true)
						.setLarge(false)
		);
	}

	/**
	 * Jackson mapper shared by the static metadata, which parses the JSON test config, and by the
	 * ansible step, which parses values extracted as JSON.
	 */
	private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

	/**
	 * Metadata exposed through getMetaData: the config is parsed from JSON into
	 * GuiLogicTestConfig, and any IOException from Jackson is rethrown as a RuntimeException, so
	 * an unparsable config stops the test before it is built.
	 */
	private static final ApiTestMetaData metadata = new ApiTestMetaData<GuiLogicTestConfig>() {
		@Override
		@Nonnull
		public String getTestDescription() {
			return "A test using the jFed GUI Editor logic. This will reserve resources, test login, and delete them again.";
		}

		@Override
		@Nonnull
		public Class<GuiLogicTestConfig> getConfigClass() {
			return GuiLogicTestConfig.class;
		}

		@Nonnull
		@Override
		public GuiLogicTestConfig parseApiTestConfig(@Nonnull String apiTestConfigString) {
			try {
				return MAPPER.readValue(apiTestConfigString, GuiLogicTestConfig.class);
			} catch (IOException e) {
				throw new RuntimeException("Invalid Test config", e);
			}
		}
	
		@Override
		@Nonnull
		public ApiTestConfigEditor<GuiLogicTestConfig> getApiTestConfigEditor() {
			return new JsonTestConfigEditor<GuiLogicTestConfig>(GuiLogicTestConfig.class);
		}
	};
	
	public static ApiTestMetaData getMetaData() {
		return metadata;
	}

	/**
	 * Each create() on this factory makes a new wrapper; fetchAdvertisementRspec and findProject
	 * keep the first one in userAndSliceApiWrapper and reuse it.
	 */
	public AutomaticUserAndSliceApiWrapper.AutomaticUserAndSliceApiWrapperFactory getAutomaticUserAndSliceApiWrapperFactory() {
		return configInjector.getInstance(AutomaticUserAndSliceApiWrapper.BasicAutomaticUserAndSliceApiWrapperFactory.class);
	}

	/**
	 * Returns a copy of the base preferences made by makeNoSaveCopy, so the setString calls below
	 * change only the copy. MANUAL proxy modes are rejected with a RuntimeException;
	 * USER_AUTHORITY maps to ALWAYS and any other mode to NEVER, decided separately for calls to
	 * testbeds and for SSH. When the base preferences are not JFedCorePreferences, no checks run
	 * and null is returned.
	 */
	private JFedCorePreferences setupPreferences(Injector originalInjector) {
		JFedPreferences basePrefs = originalInjector.getInstance(JFedPreferences.class);
		JFedCorePreferences newJFedPreferences = null;
		if (basePrefs instanceof JFedCorePreferences) {
			JFedCorePreferences prefs = (JFedCorePreferences)basePrefs;
			newJFedPreferences = prefs.makeNoSaveCopy();
		}
		
		if (newJFedPreferences != null) {
			if (getTestConfig().getAmConnectionProxy().getMode().equals(Proxy.ProxyMode.MANUAL))
				throw new RuntimeException("Option amConnectionProxy.mode == " + Proxy.ProxyMode.MANUAL + " is not supported");
			if (getTestConfig().getNodeLoginTest().getProxy().getMode().equals(Proxy.ProxyMode.MANUAL))
				throw new RuntimeException("Option nodeLoginTest.proxy.mode == " + Proxy.ProxyMode.MANUAL + " is not supported");

			// Example: amConnectionProxy.mode USER_AUTHORITY sets the call proxy preference to
			// ALWAYS, while a nodeLoginTest proxy mode that is neither MANUAL nor USER_AUTHORITY
			// sets the SSH proxy preference to NEVER.
			newJFedPreferences.setString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_JFED,
										 (getTestConfig().getAmConnectionProxy().getMode().equals(Proxy.ProxyMode.USER_AUTHORITY)) ? "ALWAYS" : "NEVER");
			LOG.debug("Set usage of \"call\" proxy to: " + newJFedPreferences.getString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_JFED));
			newJFedPreferences.setString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_SSH,
										 (getTestConfig().getNodeLoginTest().getProxy().getMode().equals(Proxy.ProxyMode.USER_AUTHORITY)) ? "ALWAYS" : "NEVER");
			LOG.debug("Set usage of SSH proxy to: " + newJFedPreferences.getString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_SSH));
		}
		
		return newJFedPreferences;
	}
	
	/**
	 * Builds the injector from the four standard modules plus instance bindings for the user
	 * provider and both preference types, then overrides the logger bindings. After creation it
	 * checks by identity that the injector hands out exactly this test's logger and the given
	 * preferences object, and fails fatally otherwise, because later steps rely on that shared
	 * state.
	 */
	private Injector createInjector(JFedCorePreferences configPreferences) {
		List<Module> minimalModules = new ArrayList<>();
		minimalModules.add(new LowLevelModule());
		minimalModules.add(new HighLevelModule());
		minimalModules.add(new SfaOnlyExperimentModule());
		minimalModules.add(new JFedWebApiClientModule());

		// custom Module that just allows setting geniUserProvider instance:
		minimalModules.add(binder -> binder.bind(GeniUserProvider.class).toInstance(geniUserProvider));
	
		// custom Module that just allows setting configPreferences instance:
		minimalModules.add(binder -> binder.bind(JFedPreferences.class).toInstance(configPreferences));
		// JFedPreferences and JFedCorePreferences are both bound to the same instance, so code
		// that asks for either type sees the proxy overrides.
		minimalModules.add(binder -> binder.bind(JFedCorePreferences.class).toInstance(configPreferences));

		// custom Module that just allows setting jFedLogger instance:
		// (this is a bit more complex, because we must also override the getInstance(Logger.class) and getInstance(JavaFXLogger.class)
		//     done in an anonymous subclass of AbstractModule, use that one for "override"
		AbstractModule loggerOverride = new AbstractModule() {

			// Binds the generic logger and JavaFXLogger to the same instance; if the test logger
			// is not a JavaFXLogger, the RuntimeException escapes from Guice.createInjector and
			// construction of the test fails.
			@Override
			protected void configure() {
				bind(be.zalbera.ilabt.jfed.log.Logger.class).toInstance(getLogger());
				if (getLogger() instanceof JavaFXLogger)
					bind(JavaFXLogger.class).toInstance(((JavaFXLogger)(getLogger())));
				else
					throw new RuntimeException("Expected getLogger() to be a JavaFXLogger."); // jFedLogger must be a JavaFXLogger in high level test
			}
		};
	
		// use last option to "override"
		Injector res = Guice.createInjector(Modules.override(minimalModules).with(loggerOverride));
	
		assertNotNull(res);
		LOG.debug("Created injector");
	
		// Reference comparison: any other logger instance means the override module did not take
		// effect, and injected services would then log somewhere other than this test.
		be.zalbera.ilabt.jfed.log.Logger injectorLogger = res.getInstance(be.zalbera.ilabt.jfed.log.Logger.class);
		if (getLogger() != injectorLogger) {
			errorFatal("Invalid logger in injector");
		} else {
			LOG.debug("Logger OK");
		}
	
		JFedPreferences configPreferencesInInjector = res.getInstance(JFedPreferences.class);
		if (configPreferences != configPreferencesInInjector) {
			errorFatal("Invalid JFedPreferences in injector");
		} else {
			LOG.debug("JFedPreferences OK");
		}
	
		return res;
	}
	
	/**
	 * Per-resource state, created in setUp together with its position in the config. Fields are
	 * filled step by step: the request RSpec, servers and longest client_id in getRspec, the
	 * project in findProject, the slice name and Experiment in createExperiment, the controller
	 * and wait flags in runExperiment, the manifest in checkManifest and the deleted flag in
	 * deleteExperiment.
	 */
	private class ResourceInfo {
		private final int index;
		@NotNull
		private final GuiLogicTestConfig.Resource config;
		
		private GeniUrn sliceUrn;
		private String requestRspec;
		/**
		 * Length of the longest node client_id in the request RSpec; it stays 5 when there is no
		 * RSpec or no node has a client_id, and it is passed to the slice-name generator.
		 */
		private int maxNodeNameLength = 5;
		private List<Server> serversInRspec;
		private RequestRspecSource requestRspecSource;
		public String sliceName;
		private ESpecBundle eSpecBundle;
		private ExperimentSpecification eSpec;
		private ESpecLogToTest eSpecLogToTest;
		/**
		 * Set by ESpecLogToTest when an experiment specification playbook fails; runExperiment
		 * then does not fail fatally on an experiment failure and leaves the verdict to the
		 * ansible step.
		 */
		public boolean atLeastOneFailingAnsibleRun = false;
		private String project;
		private Experiment experiment;
		
		public ResourceInfo(int index, @NotNull GuiLogicTestConfig.Resource config) {
			this.index = index;
			this.config = config;
		}
		
		private boolean notEnoughResourcesDetected = false;
		private ExperimentController experimentController;
		/**
		 * True once runExperiment no longer needs to poll this resource: waiting is disabled, the
		 * state is READY, a resource shortage was seen, or the state is terminated or inactive.
		 */
		private boolean waitForExperimentIsOver = false;
		/**
		 * True once deleteExperiment sees a terminated state, or set at once when cleanup is
		 * disabled so the wait loop skips the resource.
		 */
		private boolean deleted = false;
		
		/**
		 * Manifest data filled by checkManifest; validManifest gates the login step, and
		 * manifestRspecSource and manifestRspecString are reused by the ansible step.
		 */
		String manifestRspecString;
		ManifestRspecSource manifestRspecSource;
		boolean validManifest;
		
		public boolean isWaitForExperimentOver() {
			return waitForExperimentIsOver;
		}
		
		public boolean isDeleted() {
			return deleted;
		}
		
		public boolean isNotEnoughResourcesDetected() {
			return notEnoughResourcesDetected;
		}

		public boolean isAtLeastOneFailingAnsibleRun() {
			return atLeastOneFailingAnsibleRun;
		}
	}
	
	/**
	 * One entry per resource in the config, in config order; setUp guarantees the list is
	 * non-empty and has no null entries.
	 */
	private List<ResourceInfo> resourceInfos;
	
	/**
	 * Created in setUp; its SSH key pair goes into each slice's UserSpec and into the ansible
	 * files, and its SSH user name is used for login and proxy setup.
	 */
	NodeLoginTestStep nodeLoginTestStep;
	
	/**
	 * Validates the config, builds resourceInfos and the node login step, and prepares every
	 * ansible test before any resource is reserved, so a bad playbook source fails here rather
	 * than after provisioning. Resources with a disabled provision step are rejected.
	 */
	@Override
	public void setUp() throws Exception {
		assertNotNull(geniUserProvider, "No user specified for test");
		assertNotNull(user, "No user specified for test");
		assertNotNull(getTestedAuthority(), "No target server specified for test");
		assertNotNull(getTestConfig(), "no test config");
		assertTrue(getTestConfig().isValid(), "Test config is not valid");
	
		assertNotEmpty(getTestConfig().getResources(), "Configuration error: no Resource config");
		
		// AtomicInteger serves only as a mutable counter usable inside the lambda, giving indices
		// 0, 1, 2 in stream order.
		AtomicInteger index = new AtomicInteger(0);
		resourceInfos = getTestConfig().getResources().stream()
				.filter(Objects::nonNull)
				.map(r -> new ResourceInfo(index.getAndIncrement(), r))
				.collect(Collectors.toList());
		// Nulls were filtered out above, so a size difference means the config had a null entry;
		// for example three config entries with one null give two ResourceInfo objects and fail
		// this check.
		assertEquals(resourceInfos.size(), getTestConfig().getResources().size(), "Configuration error: some of the Resources in the config where null");
		assertNotEmpty(resourceInfos, "bug");
		
		nodeLoginTestStep = new NodeLoginTestStep(this, getTestConfig().generateNodeLoginTestStepConfig(geniUserProvider));
		
		for (ResourceInfo resourceInfo : resourceInfos) {
			assertTrue(resourceInfo.config.getProvision().isEnabled(), "A disabled provision step is currently not supported.");
		}
		
		// Called for every configured ansible test, enabled or not; disabled ones only get an
		// empty AnsibleInfo entry in ansibleInfos.
		for (GuiLogicTestConfig.AnsibleTest ansibleTestConfig : getTestConfig().getAnsibleTests()) {
			setupAnsible(ansibleTestConfig);
		}
	}
	
	/**
	 * Built on first use by getGuiConfig and reused afterwards, so all RSpec generators of one run
	 * share one GUI config and the data it fetched.
	 */
	private JFedGuiConfig cachedGuiConfig = null;
	private JFedGuiConfig getGuiConfig() {
		if (cachedGuiConfig != null) {
			return cachedGuiConfig;
		}
	
		JFedPreferences jFedPreferences = configInjector.getInstance(JFedPreferences.class);
		ConnectivityDetector connectivityDetector = configInjector.getInstance(ConnectivityDetector.class);
		UserInfoProvider userInfoProvider = configInjector.getInstance(UserInfoProvider.class);
		// The web API URL is the one bound in the injector under the name noClientAuthWebApiUrl.
		URL webApiUrl = configInjector.getInstance(Key.get(URL.class, Names.named("noClientAuthWebApiUrl")));
		FedmonWebApiClient fedmonWebApiClient = configInjector.getInstance(FedmonWebApiClient.class);
	
		if (geniUserProvider == null)
			throw new NullPointerException("geniUserProvider may not be null");
		JFedExperimenterGuiConfigProvider jFedExperimenterGuiConfigProvider = new JFedExperimenterGuiConfigProvider(
				geniUserProvider, jFedPreferences, connectivityDetector, userInfoProvider, webApiUrl, this.logger,
				false);
	
		TestbedNodesMapsFetcher testbedNodesMapFetcher = new TestbedNodesMapsFetcher(connectivityDetector);
	
		cachedGuiConfig = new JFedGuiConfigImpl(testbedInfoSource, authorityFinder, jFedExperimenterGuiConfigProvider, testbedNodesMapFetcher, fedmonWebApiClient);
		return cachedGuiConfig;
	}
	
	/**
	 * Returns a new factory on each call, but every generator it creates uses the cached GUI
	 * config, the same authority finder and the same testbed info source.
	 */
	private RSpecGeneratorFactory getRSpecGeneratorFactory() {
		return new RSpecGeneratorFactory() {
			@Override
			@Nonnull
			public RSpecGenerator createRSpecGenerator() {
				return new GuiConfigRSpecGenerator(getGuiConfig(), authorityFinder, testbedInfoSource);
			}
			
			@Nonnull
			public StitchingTestRSpecGenerator createStitchingTestRSpecGenerator() {
				return new GuiConfigStitchingTestRSpecGenerator(getGuiConfig(), authorityFinder, testbedInfoSource);
			}
		};
	}
	

	
	private AdvertisementRspecSource advertisementRspecSource;
	private UserAndSliceApiWrapper userAndSliceApiWrapper;
	
	/**
	 * Acts only when at least one resource asks for GENERATE_USING_ADVERTISEMENT; otherwise
	 * advertisementRspecSource stays null, which only that branch of getRspec reads. It fetches
	 * the user's credentials through the user-and-slice wrapper and calls ListResources on the
	 * tested authority, parsing the reply as a BASIC advertisement.
	 */
	@Test(groups = {"init"})
	public void fetchAdvertisementRspec() throws JFedException {
		boolean needAdvertisementRspec = false;
		for (ResourceInfo resourceInfo : resourceInfos) {
			ExperimentSetupConfig.RequestRSpec rspecConfig = resourceInfo.config.getRequestRSpec();
			if (rspecConfig != null) {
				if (rspecConfig.getSource() == ExperimentSetupConfig.RequestRSpecSource.GENERATE_USING_ADVERTISEMENT) {
					needAdvertisementRspec = true;
					break;
				}
			}
		}
	
		if (!needAdvertisementRspec) {
			note("Advertisement RSpec not needed. Will do nothing here.");
			return;
		}
		
		// Lazily creates the shared wrapper; findProject reuses the same one when it was made
		// here.
		if (userAndSliceApiWrapper == null)
			userAndSliceApiWrapper = getAutomaticUserAndSliceApiWrapperFactory().create();

		assertNotNull(user, "internal error");
		
		GeniUrn userUrn = user.getUserUrn();
		List<AnyCredential> userCredentials = userAndSliceApiWrapper.getUserCredentials(logger, userUrn);
	
		// The aggregate manager wrapper comes from the private injector and targets the server of
		// the tested authority.
		AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory amWrapperFact = configInjector.getInstance(AutomaticAggregateManagerWrapper.BasicAutomaticAggregateManagerWrapperFactory.class);
		AggregateManagerWrapper amWrapper = amWrapperFact.create(testedAuthority.getServerToConnect());
	
		String advertismentRspec = amWrapper.listResources(userCredentials, true);
	
		// A missing advertisement is fatal, because the generator in getRspec asserts that the
		// source is non-null.
		if (advertismentRspec == null) {
			errorFatal("ListResources call did not return an advertisement RSpec");
			return;
		}
	
	
		advertisementRspecSource = new AdvertisementRspecSource(advertismentRspec, ModelRspecType.BASIC);
	}
	
	/**
	 * For each resource, produces the request RSpec text from its configured source, optionally
	 * binds unbound nodes to the tested server, records it as extra result rspec<index>, collects
	 * fixed component ids and derives the servers and longest client_id. It then loads and parses
	 * the experiment specification bundle when one is configured. A
	 * RequiredResourcesUnavailableException from the advertisement-based generator becomes the
	 * resource-shortage flag plus a fatal error.
	 */
	@Test(groups = {"init", "rspec"}, hardDepends = "fetchAdvertisementRspec")
	public void getRspec() throws GeniUrn.GeniUrnParseException, ESpecBundle.ESpecBundleInitException, InterruptedException, IOException, ExperimentSpecificationParser.ExperimentSpecificationParseException {
		List<String> allRequestedNodeComponentIds = new ArrayList<>();
		try {
			// Counts every resource, including those without an RSpec config, so result keys such
			// as rspec1 match the position in resourceInfos.
			int resourceIndex = 0;
			for (ResourceInfo resourceInfo : resourceInfos) {
				ExperimentSetupConfig.RequestRSpec rspecConfig = resourceInfo.config.getRequestRSpec();
	
				if (rspecConfig != null) {
					switch (rspecConfig.getSource()) {
						case GENERATE_USING_ADVERTISEMENT: {
							ExperimentSetupConfig.GenerateUsingAdvertisementRequestRSpec specRspecConfig = (ExperimentSetupConfig.GenerateUsingAdvertisementRequestRSpec) rspecConfig;
	
							assertNotNull(advertisementRspecSource, "internal error");
							assertNotNull(specRspecConfig.getConfig(), "internal error: check not done yet");
	
							// The generator picks resources from the advertisement fetched in
							// fetchAdvertisementRspec; it can throw
							// RequiredResourcesUnavailableException, which is caught at the end of
							// this method.
							AdvertisementBasedRspecGenerator gen = new AdvertisementBasedRspecGenerator(rspecFactory, specRspecConfig.getConfig(), advertisementRspecSource, testbedInfoSource);
							resourceInfo.requestRspec = gen.generate().getRspecXmlString();
							note("Generated Request RSpec using \"GENERATE_USING_ADVERTISEMENT\" method:");
							note(resourceInfo.requestRspec, true);
							// done with GENERATE_USING_ADVERTISEMENT.
							break;
						}
						case GENERATE_USING_JFED: {
							ExperimentSetupConfig.GenerateUsingJFedRequestRSpec specRspecConfig = (ExperimentSetupConfig.GenerateUsingJFedRequestRSpec) rspecConfig;
							// Uses the GUI-config based generator with the tested authority's
							// RSpec URN and the node count, resource class prefix and ansible
							// groups from the config.
							RSpecGenerator gen = getRSpecGeneratorFactory().createRSpecGenerator();
	
							gen.setAm(getTestedAuthority().getRspecUrn().toString());
							gen.setNodeCount(specRspecConfig.getNodeCount());
							gen.setResourceClassIdPrefix(specRspecConfig.getjFedResourceClass());
							gen.setNodeAnsibleGroup(specRspecConfig.getNodeAnsibleGroup());
	
							resourceInfo.requestRspec = gen.generateRequest();
	
							note("Generated Request RSpec using \"GENERATE_USING_JFED\" method:");
							note(resourceInfo.requestRspec, true);
	
							// done with GENERATE_USING_JFED.
							break;
						}
						// Builds a minimal GENI v3 request by hand: nodes n0 up to n(nodeCount-1),
						// all with the same exclusive flag, sliver type and the tested authority's
						// default component manager. Example: nodeCount 2, no component URNs and
						// one ansible group web give n0 and n1, both with component_manager_id set
						// and an ansible_group element named web.
						case GENERATE_SIMPLE: {
							ExperimentSetupConfig.GenerateSimpleRequestRSpec specRspecConfig = (ExperimentSetupConfig.GenerateSimpleRequestRSpec) rspecConfig;
							
							// We support nodeCount,
							//   and support the list of nodeComponentUrn as well
							
							String exclusive = specRspecConfig.getNodeExclusive() ? "true" : "false";
							String sliverTypeName = specRspecConfig.getNodeSliverType();
							int nodeCount = specRspecConfig.getNodeCount();
							List<String> compIds = specRspecConfig.getNodeComponentUrn();
							// Component URNs must be either absent or exactly one per node; with
							// nodeCount 3 and two URNs this assertion fails.
							assertTrue(compIds.isEmpty() || (nodeCount == compIds.size()), "Config error: Mismatch of componentIds and nodeCount"); // check again, now that we know count
							
							String compManId = getTestedAuthority().getServerForRspecComponentManager().getDefaultComponentManagerUrn();
							
							resourceInfo.requestRspec = "<?xml version='1.0'?>\n" +
														"<rspec xmlns=\"http://www.geni.net/resources/rspec/3\" type=\"request\"  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.geni.net/resources/rspec/3 http://www.geni.net/resources/rspec/3/request.xsd \">\n";
							for (int i = 0; i < nodeCount; i++) {
								// Node i takes the i-th ansible group; past the end of the list it
								// reuses the last group, and with an empty list it gets none.
								// Example with groups web and db and three nodes: n0 web, n1 db,
								// n2 db.
								String ansibleGroup =    (i < specRspecConfig.getNodeAnsibleGroup().size())
												       ?  specRspecConfig.getNodeAnsibleGroup().get(i)
														: (   specRspecConfig.getNodeAnsibleGroup().isEmpty()
														    ? null
														    : specRspecConfig.getNodeAnsibleGroup().get(specRspecConfig.getNodeAnsibleGroup().size() - 1)
														);
								// component_id is added only when the config lists a URN for this
								// node index, binding that node to a specific machine.
								String compId = "";
								if (compIds.size() > i)
									compId = " component_id=\"" + compIds.get(i) + "\"";
								
								resourceInfo.requestRspec +=
										"  <node " +
												"client_id=\"n" + i + "\" " +
												"exclusive=\"" + exclusive + "\" " +
												"component_manager_id=\"" + compManId + "\"" +
												compId +
												">\n" +
												"    <sliver_type name=\"" + sliverTypeName + "\"/>\n" +
												(
													(ansibleGroup == null)
													? ""
														: "    <ansible_group xmlns=\"http://jfed.zalbera.be/rspec/ext/jfed/1\" name=\"" + ansibleGroup + "\"/>\n"
												) +
												"  </node>\n";
							}
							resourceInfo.requestRspec +=
										"</rspec>";
							
							note("Generated Request RSpec using \"simple\" method:");
							note(resourceInfo.requestRspec, true);
							
							// done with GENERATE_SIMPLE.
							break;
						}
						// Downloads the RSpec from the URL as UTF-8 text; a malformed URL or a
						// failed download throws, while a blank download only produces a warning
						// and is kept. The note shows at most the first 200 characters.
						case PROVIDE_URL: {
							ExperimentSetupConfig.ProvidedRequestRSpec specRspecConfig = (ExperimentSetupConfig.ProvidedRequestRSpec) rspecConfig;
							
							String rspecUrl = specRspecConfig.getProvidedContentSource();
							assertNotNull(rspecUrl, "Config error: no RSpec URL provided");
							
							URL url;
							try {
								url = new URL(rspecUrl);
							} catch (MalformedURLException e) {
								throw new RuntimeException("Invalid URL specified for RSpec: \"" + rspecUrl + "\"", e);
							}
							
							try (InputStream is = url.openStream()) {
								String rspec = IOUtils.streamToString(is, "UTF-8");
								if (rspec.trim().isEmpty()) {
									warn("Empty Rspec read from URL \"" + rspecUrl + "\"");
								}

								String head = TextUtil.abbreviate(rspec, 200);
								note("Downloaded Rspec from \"" + rspecUrl + "\". Rspec size: " + rspec.length() + " characters.\nHead: " + head, true);

								resourceInfo.requestRspec = rspec;
							} catch (IOException e) {
								throw new RuntimeException("Failed to fetch RSpec at \"" + rspecUrl + "\"", e);
							}
							
							// done with PROVIDE_URL.
							break;
						}
						// Takes the RSpec text directly from the config; a null value is a config
						// error.
						case PROVIDE_CONTENT: {
							ExperimentSetupConfig.ProvidedRequestRSpec specRspecConfig = (ExperimentSetupConfig.ProvidedRequestRSpec) rspecConfig;
							
							resourceInfo.requestRspec = specRspecConfig.getProvidedContentSource();
							assertNotNull(resourceInfo.requestRspec, "Config error: no RSpec provided");
							
							String head = TextUtil.abbreviate(resourceInfo.requestRspec, 200);
							note("Using Request Rspec from config. Size: " + resourceInfo.requestRspec.length() + " characters.\nHead: " + head, true);
							
							// done with PROVIDE_CONTENT.
							break;
						}
						default:
							throw new RuntimeException("RequestRSpec source " + resourceInfo.config.getRequestRSpec().getSource() + " not yet implemented");
					}
					
					// Only provided RSpecs (URL or content) with bindTestedServerToUnboundNodes
					// set get their unbound nodes bound to the tested server's default component
					// manager; the note is written only when that changed the text.
					if (rspecConfig.getSource().isProvide() && ((ExperimentSetupConfig.ProvidedRequestRSpec)rspecConfig).getBindTestedServerToUnboundNodes()) {
						String origRequestRspec = resourceInfo.requestRspec;
						String targetServerCM = testedAuthority.getServerForRspecComponentManager().getDefaultComponentManagerUrn();
						resourceInfo.requestRspec = CommonAMTest.bindUnboundTo(this, resourceInfo.requestRspec, targetServerCM);
						if (!origRequestRspec.equals(resourceInfo.requestRspec))
							note("Unbound nodes were bound to " + targetServerCM);

					}

					// Recorded under rspec<index>; when an experiment specification supplies its
					// own RSpec further down, a second result with the same key holds that one.
					currentTestResult.addExtraResult(
							new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
									.setKey("rspec" + resourceIndex)
									.setValue(resourceInfo.requestRspec)
									.setLarge(true)
									.setHttpMediaTypeToXml()
					);
					allRequestedNodeComponentIds.addAll(
							addRequestRspecFixedNodes(resourceInfo.requestRspec, resourceIndex)
					);

					resourceInfo.requestRspecSource = new RequestRspecSource(resourceInfo.requestRspec, ModelRspecType.BASIC);
					// Maps every component manager URN in the request to a server through the
					// authority finder; createExperiment turns these into default component
					// managers for the slice name.
					resourceInfo.serversInRspec = resourceInfo.requestRspecSource.getAllComponentManagerUrns().stream()
							.map(serverUrn -> authorityFinder.findByUrn(serverUrn, AuthorityFinder.Purpose.REQUEST_RSPEC))
							.collect(Collectors.toList());

					// Longest non-null client_id; for client ids n0 and node12 the result is 6,
					// and with none it falls back to 5.
					resourceInfo.maxNodeNameLength = resourceInfo.requestRspecSource.getBasicNodeInfo().stream()
							.map(BasicStringRspec.BasicNodeInfo::getClientId)
							.filter(Objects::nonNull)
							.mapToInt(String::length)
							.max()
							.orElse(5);
				}
				
				
				
				// Loads the experiment specification bundle from an archive file, a directory, an
				// archive URL or a git repository directory; the git source authenticates with the
				// user's private key as PEM when the user has one, and with a null key otherwise.
				ESpecTestConfig.ESpec eConfig = resourceInfo.config.getESpec();
				if (eConfig != null) {
					assertNotNull(eConfig.getProvidedContentSource());
					
					switch (eConfig.getSource()) {
						case PROVIDE_ARCHIVE_FILE:
							resourceInfo.eSpecBundle = BundleFetcher.fetchArchiveFile(eConfig.getProvidedContentSource());
							break;
						case PROVIDE_DIR:
							resourceInfo.eSpecBundle = BundleFetcher.fetchDir(eConfig.getProvidedContentSource());
							break;
						case PROVIDE_ARCHIVE_URL:
							resourceInfo.eSpecBundle = BundleFetcher.fetchArchiveUrl(eConfig.getProvidedContentSource());
							break;
						case PROVIDE_GIT_REPO_DIR: {
							String userPem = (user != null && user.getPrivateKey() != null)
											  ? new String(KeyUtil.privateKeyToAnyPem(user.getPrivateKey()))
											  : null;
							
							resourceInfo.eSpecBundle = BundleFetcher.fetchGitRepoDir(
									eConfig.getProvidedContentSource(),
									new SingleSshGitAuthPreferences(userPem));
						}
							break;
						default:
							throw new IllegalStateException("Unsupported espec.source: " + eConfig.getSource().name());
					}
					assertNotNull(resourceInfo.eSpecBundle);

					// Inside this loop the list holds at least the current resource, so the key
					// always carries a suffix, for example experiment-specification.yml-0.
					currentTestResult.addExtraResult(
							new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
									.setKey("experiment-specification.yml" + (resourceInfos.size() > 0 ? "-" + resourceIndex : ""))
									.setValue(resourceInfo.eSpecBundle.getExperimentSpecificationYml())
									.setLarge(true)
									.setHttpMediaTypeToXml()
					);

					
					ExperimentSpecificationParser parser = new ExperimentSpecificationParser();
					resourceInfo.eSpec = parser.parse(resourceInfo.eSpecBundle.getExperimentSpecificationYml());

					String userPem = (user != null && user.getPrivateKey() != null)
							? new String(KeyUtil.privateKeyToAnyPem(user.getPrivateKey()))
							: null;
							
					// With overrideESpecRSpec set, the specification's RSpec is replaced by the
					// request RSpec built above as a direct file source, and the bundle is wrapped
					// in a ModifiedESpecBundle together with the new specification, which
					// createExperiment then passes to the Experiment.
					if (resourceInfo.config.getOverrideESpecRSpec()) {
						// replace the RSpec in the espec by the request RSpec determined above
						ExperimentSpecificationBuilder newEspecBuilder = new BasicExperimentSpecificationBuilder(resourceInfo.eSpec);
						
						newEspecBuilder.setRspec(new RspecSpec(new FileSource(FileSource.SourceType.DIRECT,
																			  resourceInfo.requestRspec,
																			  "GuiLogicTest_generated_RSpec")));
						
						resourceInfo.eSpec = newEspecBuilder.create();

						resourceInfo.eSpecBundle = new ModifiedESpecBundle(resourceInfo.eSpecBundle, resourceInfo.eSpec);
						
					} else {
						// get request RSPec from ESpec
						String requestRspec = new String(new FileFetcher(resourceInfo.eSpec.getRspecs().get(0).getSource(),
																		 resourceInfo.eSpecBundle,
																		 getRSpecGeneratorFactory(),
						                                                 new SingleSshGitAuthPreferences(userPem)).fetchBytes(),
													 StandardCharsets.UTF_8);

						// Without the override, the first RSpec listed in the specification is
						// fetched through FileFetcher (using the bundle, the generator factory and
						// the git key), decoded as UTF-8 and processed like a config RSpec.
						// resourceInfo.requestRspec is not set here;
						// ESpecLogToTest.onRequestRSpecKnown fills it later when it is still null.
						resourceInfo.requestRspecSource = new RequestRspecSource(requestRspec, ModelRspecType.BASIC);
						resourceInfo.serversInRspec = resourceInfo.requestRspecSource.getAllComponentManagerUrns().stream()
								.map(serverUrn -> authorityFinder.findByUrn(serverUrn, AuthorityFinder.Purpose.REQUEST_RSPEC))
								.collect(Collectors.toList());

						resourceInfo.maxNodeNameLength = resourceInfo.requestRspecSource.getBasicNodeInfo().stream()
								.map(BasicStringRspec.BasicNodeInfo::getClientId)
								.filter(Objects::nonNull)
								.mapToInt(String::length)
								.max()
								.orElse(5);

						currentTestResult.addExtraResult(
								new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
										.setKey("rspec" + resourceIndex)
										.setValue(requestRspec)
										.setLarge(true)
										.setHttpMediaTypeToXml()
						);
						allRequestedNodeComponentIds.addAll(
								addRequestRspecFixedNodes(requestRspec, resourceIndex)
						);

					}
				}
				
				resourceIndex++;
			}
			
			// The overall list of fixed component ids is added only when non-empty; a failure here
			// is only noted and never fails the step.
			try {
				if (!allRequestedNodeComponentIds.isEmpty()) {
					currentTestResult.addExtraResult(
							new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
									.setKey("rspec-request-fixed-nodes")
									.setValue(allRequestedNodeComponentIds)
									.setLarge(false)
					);
				}
			} catch (Exception e) {
				note("Exception while totaling fixed nodes in request rspec", e);
			}

		} catch (AdvertisementBasedRspecGenerator.RequiredResourcesUnavailableException e) {
			// Marks the run as short of resources before the fatal error, so the result carries
			// the flag and not only a failure.
			setNotEnoughFreeResourcesDetected(); 
			errorFatal("Not enough free resources detected.", e);
		}
	}
	
	@Nonnull
	private List<String> addRequestRspecFixedNodes(@Nullable String requestRspec, int resourceIndex) {
		try {
			if (requestRspec == null)
				return Collections.emptyList();

			RequestRspecSource requestRspecSource = new RequestRspecSource(requestRspec, ModelRspecType.BASIC);
			List<BasicStringRspec.BasicNodeInfo> bni = requestRspecSource.getBasicNodeInfo();
			if (bni == null)
				return Collections.emptyList();

			List<String> fixedNodesList = bni.stream()
					.filter(Objects::nonNull)
					.map(BasicStringRspec.BasicNodeInfo::getComponentId)
					.filter(Objects::nonNull)
					.collect(Collectors.toList());
			if (fixedNodesList.isEmpty())
				return Collections.emptyList();

			currentTestResult.addExtraResult(
					new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
							.setKey("rspec-request-fixed-nodes-" + resourceIndex)
							.setValue(fixedNodesList)
							.setLarge(false)
			);
			return Collections.unmodifiableList(fixedNodesList);
		} catch (Exception e) {
			note("Exception while extracting fixed nodes from request rspec", e);
			return Collections.emptyList();
		}
	}

	/**
	 * Same extraction for a manifest, recorded under rspec-manifest-fixed-nodes without an index;
	 * checkManifest calls it once per resource, so with several resources that key is added once
	 * for each resource that has fixed nodes. Exceptions are only noted.
	 */
	private void addManifestRspecFixedNodes(@Nullable ManifestRspecSource manifestRspecSource) {
		try {
			if (manifestRspecSource == null)
				return;

			List<BasicStringRspec.BasicNodeInfo> bni = manifestRspecSource.getBasicNodeInfo();
			if (bni == null)
				return ;

			List<String> fixedNodesList = bni.stream()
					.filter(Objects::nonNull)
					.map(BasicStringRspec.BasicNodeInfo::getComponentId)
					.filter(Objects::nonNull)
					.collect(Collectors.toList());
			if (fixedNodesList.isEmpty())
				return ;

			currentTestResult.addExtraResult(
					new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
							.setKey("rspec-manifest-fixed-nodes")
							.setValue(fixedNodesList)
							.setLarge(false)
			);
		} catch (Exception e) {
			note("Exception while extracting fixed nodes from manifest rspec", e);
		}
	}

	
	/**
	 * Determines each resource's project: NONE leaves it null, PROVIDED takes it from the slice
	 * config, and AUTO asks CommonAMTest.findProject with the user's URN and the shared wrapper. A
	 * null project is a failure only when the slice config sets failIfNoProject.
	 */
	@Test(groups = {"init"}, hardDepends = "getRspec")
	public void findProject() {
		assertNotNull(user);
	
		if (userAndSliceApiWrapper == null)
			userAndSliceApiWrapper = getAutomaticUserAndSliceApiWrapperFactory().create();
	
		for (ResourceInfo resourceInfo : resourceInfos) {
			switch (resourceInfo.config.getSlice().getProjectSource()) {
				case NONE:
					resourceInfo.project = null;
					break;
				case PROVIDED:
					resourceInfo.project = resourceInfo.config.getSlice().getProject();
					break;
				case AUTO:
					// The current project passed in is still null here, since the field starts
					// unset and this step is the only one that assigns it.
					resourceInfo.project = CommonAMTest.findProject(this, getLogger(), resourceInfo.project, user, user.getUserUrn(), userAndSliceApiWrapper, true);
					break;
			}
			if (resourceInfo.project != null)
				note("Will use project: \"" + resourceInfo.project + "\"");
			else {
				assertFalse(resourceInfo.config.getSlice().getFailIfNoProject(),
							"Empty project is not allowed by config");
				note("Will NOT use a project");
			}
		}
	}
	
	/**
	 * For each resource, picks a slice name, an end time and the SSH user spec, then builds an
	 * Experiment either from the request RSpec or from the experiment specification bundle.
	 * Nothing is reserved yet; runExperiment starts the controllers.
	 */
	@Test(groups = {"init"}, hardDepends = {"getRspec", "findProject"})
	public void createExperiment() {
		assertNotNull(user);
		
		for (ResourceInfo resourceInfo : resourceInfos) {
			// The slice name is derived from the user authority, the default component managers of
			// all servers in the RSpec, the prefix g and the longest client_id.
			resourceInfo.sliceName = CommonAMTest.createSliceName(this,
																  userAuthorityServer,
																  ApiInfo.getDefaultComponentManagerForEach(resourceInfo.serversInRspec),
																  "g", resourceInfo.maxNodeNameLength, null);
		
			note("Will create slice \"" + resourceInfo.sliceName + "\"");
		
			// The end time is now plus expireTimeMin; for example 120 gives slices and slivers
			// that expire two hours after this step runs.
			Instant requestedEndTime = Instant.now().plus(resourceInfo.config.getSlice().getExpireTimeMin(), ChronoUnit.MINUTES);
			note("Created slice (and slivers) will expire at " + requestedEndTime + "");
		
			// Only the test's generated SSH public key is installed for the user, so node login
			// and ansible can use the matching private key held by nodeLoginTestStep.
			List<String> sshKeys = Collections.singletonList(nodeLoginTestStep.getSshKeyHelper().getSshPublicKeyString());
			UserSpec userSpec = new UserSpec(user.getUserUrnString(), sshKeys);
			List<UserSpec> userSpecs = Collections.singletonList(userSpec);
		
			// Plain RSpec path; these Java assert statements run only when assertions are enabled
			// in the JVM.
			if (resourceInfo.eSpec == null) {
				assert resourceInfo.requestRspecSource != null;
				assert resourceInfo.requestRspecSource.getStringRspec() != null;
				assert resourceInfo.requestRspecSource.getStringRspec().getXmlString() != null;
				assert !resourceInfo.requestRspecSource.getStringRspec().getXmlString().trim().isEmpty();
				
				boolean inGui = false;
				resourceInfo.experiment = new Experiment(resourceInfo.sliceName,
														 resourceInfo.project,
														 Collections.emptyList(),
														 resourceInfo.requestRspecSource,
														 null,
														 requestedEndTime,
														 userSpecs,
														 inGui, false);
			} else {
				String userPem = (user != null && user.getPrivateKey() != null)
							 	 ? new String(KeyUtil.privateKeyToAnyPem(user.getPrivateKey()))
								 : null;
				
				resourceInfo.experiment = new Experiment(resourceInfo.sliceName,
														 resourceInfo.project,
														 Collections.emptyList(),
														 resourceInfo.eSpecBundle,
														 null,
														 requestedEndTime,
													     userSpecs,
														 false,
														 getRSpecGeneratorFactory(),
														 new SingleSshGitAuthPreferences(userPem), false);
				
				// The listener routes specification progress to this test's log and records
				// playbook runs for the ansible step.
				resourceInfo.eSpecLogToTest = new ESpecLogToTest(resourceInfo);
				resourceInfo.experiment.addESpecLogListener(resourceInfo.eSpecLogToTest);
			}
		
			// When waiting is enabled, the Experiment itself is limited to maxTimeMin minutes and
			// checks readiness every 30 seconds; runExperiment still runs its own poll loop on top
			// of that.
			if (resourceInfo.config.getWaitForReady().isEnabled()) {
				resourceInfo.experiment.setMaxWaitUntilReady(Duration.ofMinutes(resourceInfo.config.getWaitForReady().getMaxTimeMin()));
				resourceInfo.experiment.setCheckReadyInterval(Duration.ofSeconds(30));
				if (resourceInfo.experiment.getMaxWaitUntilReady() != null) {
					note("Configured experiment for maximum wait time of "
						 + resourceInfo.experiment.getMaxWaitUntilReady().toMinutes()
						 + " minutes");
				}

			}
		}
	}

	/**
	 * Starts one controller per resource, then polls every 30 seconds until all experiments are
	 * ready, any has failed, or the longest configured wait passes, and then optionally waits
	 * extra seconds. A resource shortage ends the step with a warning; other failures are fatal
	 * unless an experiment specification playbook failed, in which case the ansible step reports
	 * the failure.
	 */
	@Test(groups = {"run"}, hardDepends = {"createExperiment"})
	public void runExperiment() {
		for (ResourceInfo resourceInfo : resourceInfos) {
		
			assertTrue(resourceInfo.config.getProvision().isEnabled(), "A disabled provision step is currently not supported.");
		
			// Reset so that a flag from an earlier run of this step cannot carry over.
			resourceInfo.notEnoughResourcesDetected = false;
			ExperimentControllerFactory experimentControllerFactory = configInjector.getInstance(ExperimentControllerFactory.class);
			assertNotNull(experimentControllerFactory);
			resourceInfo.experimentController = experimentControllerFactory.createExperimentController(resourceInfo.experiment);
			assertNotNull(resourceInfo.experimentController);
			
			// Repeats the logger identity check from createInjector before starting the
			// controller, since the controller's log output has to reach this test.
			be.zalbera.ilabt.jfed.log.Logger injectorLogger = configInjector.getInstance(be.zalbera.ilabt.jfed.log.Logger.class);
			if (getLogger() != injectorLogger) {
				errorFatal("Logger check: Invalid logger in experimentController injector");
			} else {
				note("Logger check: OK");
			}
		
			resourceInfo.experimentController.start();
		
			note("Started experimentController. ExperimentState is now " + resourceInfo.experiment.getExperimentState());
		}
	
		// Uses the largest maxTimeMin and extraWaitTimeSeconds among resources with waiting
		// enabled; resources without waiting are marked done at once. Example: waits of 20 and 45
		// minutes and extra waits of 0 and 60 seconds give a 45-minute deadline and a 60-second
		// extra wait.
		long maxTimeToWaitForReadyInMinutes = 0;
		long extraWaitTimeInSeconds = 0;
		for (ResourceInfo resourceInfo : resourceInfos) {
			if (!resourceInfo.config.getWaitForReady().isEnabled()) {
				resourceInfo.waitForExperimentIsOver = true;
			} else {
				if (resourceInfo.config.getWaitForReady().getMaxTimeMin() > maxTimeToWaitForReadyInMinutes)
					maxTimeToWaitForReadyInMinutes = resourceInfo.config.getWaitForReady().getMaxTimeMin();

				if (resourceInfo.config.getWaitForReady().getExtraWaitTimeSeconds() > extraWaitTimeInSeconds)
					extraWaitTimeInSeconds = resourceInfo.config.getWaitForReady().getExtraWaitTimeSeconds();
			}
		}

		if (maxTimeToWaitForReadyInMinutes > 0) {
			note("Start waiting (max " + maxTimeToWaitForReadyInMinutes + " minutes) for experiment(s) to become ready at " + new Date().toString());
		} else {
			note("Will not wait for experiment(s) to become ready.");
		}
		long now = System.currentTimeMillis();
		// With waiting disabled everywhere the deadline equals now, so the poll loop below never
		// runs and allDone is already true.
		long deadline = now + maxTimeToWaitForReadyInMinutes * 60 * 1000;
	

		boolean allDone = resourceInfos.stream().allMatch(ResourceInfo::isWaitForExperimentOver);
		boolean sawFailure = false;
		// Each pass checks every unfinished resource in order: READY finishes it; a shortage of
		// free resources finishes it, sets the flags and skips the remaining checks; a terminated
		// or inactive state finishes it as a failure. A single failure ends the loop for all
		// resources.
		while ((now < deadline) && !allDone && !sawFailure) {
			for (ResourceInfo resourceInfo : resourceInfos) {
				if (!resourceInfo.waitForExperimentIsOver) {
					assertTrue(resourceInfo.config.getWaitForReady().isEnabled(), "bug in runExperiment step code.");
					note("Current ExperimentState=" + resourceInfo.experiment.getExperimentState());
					note("Checking if experiment is ready.");
					if (resourceInfo.experiment.getSliceUrn() != null)
						resourceInfo.sliceUrn = resourceInfo.experiment.getSliceUrn(); // save for later
					if (resourceInfo.experiment.getExperimentState() == ExperimentState.READY) {
						note("Ready, because ExperimentState is READY");
						resourceInfo.waitForExperimentIsOver = true;
					}
					if (resourceInfo.experiment.getAnyPartSawNotEnoughFreeResourcesError()) {
						resourceInfo.waitForExperimentIsOver = true;
						resourceInfo.notEnoughResourcesDetected = true;
						setNotEnoughFreeResourcesDetected();
						sawFailure = true;
						note("An experiment failed: not enough free resources");
						continue;
					}
					if (resourceInfo.experiment.getExperimentState().isTerminated()) {
						resourceInfo.waitForExperimentIsOver = true;
						sawFailure = true;
						note("Failure, because ExperimentState is terminated");
					}
					if (!resourceInfo.experiment.getExperimentState().isActiveState()) {
						resourceInfo.waitForExperimentIsOver = true;
						sawFailure = true;
						note("Failure, because ExperimentState is not active state");
					}
				}
			}
			allDone = resourceInfos.stream()
					.map(ResourceInfo::isWaitForExperimentOver)
					.allMatch(b -> b);
			
			// Sleeps only when another pass is needed; an interrupt only shortens the wait.
			if (!allDone && !sawFailure) {
				try {
					// check every 30 seconds
					Thread.sleep(1000 * 30);
				} catch (InterruptedException ignored) {
				}
			}
			now = System.currentTimeMillis();
		}
	
		if (maxTimeToWaitForReadyInMinutes > 0) {
			note("Stopped waiting for experiment(s) to become ready at " + new Date().toString());
		}
		
		// if extraWaitTimeInSeconds > 0, we will wait that extra amount of time
		if (extraWaitTimeInSeconds > 0) {
			note("Waiting " + extraWaitTimeInSeconds + " extra seconds before continuing. (due to resource.waitForReady.extraWaitTimeSeconds option)");
			try {
				Thread.sleep(extraWaitTimeInSeconds * 1000);
			} catch (InterruptedException e) {
				warn("Extra waiting time was interrupted. This should not happen.", e);
			}
		}
		
		// Any resource shortage ends the step here with a warning and the shortage flag rather
		// than a failure.
		for (ResourceInfo resourceInfo : resourceInfos) {
			if (resourceInfo.notEnoughResourcesDetected) {
				setNotEnoughFreeResourcesDetected();
				warn("Test skipped because not enough free resources detected while tying to create the sliver(s)");
				return;
			}
		}
		
		if (resourceInfos.stream().anyMatch(ResourceInfo::isNotEnoughResourcesDetected)) {
			setNotEnoughFreeResourcesDetected(); 
			warn("Test cannot continue: Not enough free resources. ");
			note("This test method will be be in the \"WARNING\" state because of \"Not enough free resources\".");
			if (!sawFailure) {
				warn("(Additional warning: internal state not set to failure despite this.)");
				return;
			}
			return;
		}
		
		// A failure is let through only when some experiment specification playbook failed,
		// because the ansible step reports that failure later; otherwise it is fatal.
		if (sawFailure) {
			if (resourceInfos.stream().anyMatch(ResourceInfo::isAtLeastOneFailingAnsibleRun)) {
				note("Experiment failure will be ignored because ansible did run (and fail). Test will still fail later, in the ansible step.");
				return;
			} else {
				errorFatal("One or more experiments have failed.");
			}
			
		}
		// Reached with allDone false only when the deadline passed while some experiment was still
		// not ready.
		if (!allDone) {
			errorFatal("One or more experiments did not become ready by the deadline.");
		}
	}
	
	/**
	 * Parses the text as a BasicStringRspec and returns its own validity check; checkManifest uses
	 * it to decide which checks can run.
	 */
	public boolean isValidGeniRspec(@Nonnull String rspec) {
		BasicStringRspec basicStringRspec = new BasicStringRspec(rspec);
		return basicStringRspec.isValidRspec();
	}
	
	/**
	 * For each resource, takes the manifest from the experiment's slice, records its fixed nodes
	 * and checks it. The node comparison with the request runs only when both RSpecs are valid and
	 * its failure is non-fatal; the presence of login info is only noted; the full correctness
	 * check runs unless skipFinalManifestCheck is set. A resource shortage ends the step with a
	 * warning.
	 */
	@Test(groups = {"login"}, hardDepends = {"runExperiment"})
	public void checkManifest() throws JFedException {
		for (ResourceInfo resourceInfo : resourceInfos) {
			if (resourceInfo.notEnoughResourcesDetected) {
				setNotEnoughFreeResourcesDetected();
				warn("Test skipped because not enough free resources detected while tying to create the sliver(s)");
				return;
			}
			
			// getSliceOrNull gives null when the experiment never got a slice, which fails the
			// step here.
			Slice slice = resourceInfo.experiment.getSliceOrNull();
			assertNotNull(slice, "experiment slice should not be null");
			
			resourceInfo.manifestRspecSource = slice.getManifestRspec();
			assertNotNull(resourceInfo.manifestRspecSource, "experiment slice manifestRspecSource should not be null");

			addManifestRspecFixedNodes(resourceInfo.manifestRspecSource);

			resourceInfo.manifestRspecString = resourceInfo.manifestRspecSource.getRspecXmlString();
			assertNotNull(resourceInfo.manifestRspecString, "experiment slice manifestRspecSource getRspecXmlString should not be null");
			
			// For experiment specification resources this relies on onRequestRSpecKnown having
			// filled the request RSpec during the run.
			assertNotNull(resourceInfo.requestRspec, "requestRspec should not be null");
			
			boolean validRequest = isValidGeniRspec(resourceInfo.requestRspec);
			resourceInfo.validManifest = isValidGeniRspec(resourceInfo.manifestRspecString);
			
			if ((resourceInfo.requestRspec != null) && validRequest && resourceInfo.validManifest) {
				// a mismatch between request and manifest nodes is not fatal
				setErrorsNotFatal();
				assertTrue(CommonAMTest.sameNodesInRequestAndManifest(this, resourceInfo.requestRspec, resourceInfo.manifestRspecString));
				// Fatal mode is restored right after the comparison, so later assertions again
				// stop the step.
				setErrorsFatal();
			}
			
			if (resourceInfo.validManifest) {
				// only test for existence of ANY login info in the manifest
				boolean foundNodeLogin = nodeLoginTestStep.parseSshInfoFromGeni3ManifestRspec(resourceInfo.manifestRspecString, null, null);
				if (foundNodeLogin) {
					note("Successfully found node login in manifest");
				} else {
					note("Did not find node login info in manifest");
				}
				// The correctness check compares against the tested authority and is only reached
				// for a valid manifest.
				if (!resourceInfo.config.getWaitForReady().getSkipFinalManifestCheck())
					nodeLoginTestStep.checkManifestCorrectness(resourceInfo.manifestRspecString, testedAuthority);
			}
		}
	}
	
	/**
	 * Checks every resource first: a resource shortage ends the step with a warning, and an
	 * invalid manifest skips it because login info cannot be read from it. Login then runs once
	 * through nodeLoginTestStep; only the first slice name is passed, and only for log messages.
	 */
	@Test(groups = {"login"}, hardDepends = {"checkManifest"})
	public void login() throws NoSuchAlgorithmException, IOException {
		if (!getTestConfig().getNodeLoginTest().isEnabled()) {
			skip("Test skipped because disabled in config");
			return;
		}
		
		assertNotNull(geniUserProvider, "No user specified for test");
		assert (nodeLoginTestStep != null);
		
		for (ResourceInfo resourceInfo : resourceInfos) {
			if (resourceInfo.notEnoughResourcesDetected) {
				setNotEnoughFreeResourcesDetected();
				warn("Test skipped because not enough free resources detected while tying to create the sliver(s)");
				return;
			}
		
			if (!resourceInfo.validManifest) {
				skip("Test skipped because at least one manifest is not a geni version 3 RSpec (so this test does not know how to extract node login info)");
				return;
			}
		}
		
		// for log messages, we use first slice for now... (we don't take them all into account!)
		String sliceName =  resourceInfos.get(0).sliceName;
		
		nodeLoginTestStep.testNodeLogin(false, geniUserProvider, sliceName);
	}
	
	/**
	 * Turns a configured proxy into SSH proxy info for the resource's slice, using the test's SSH
	 * key and user name; the ansible step requires the result to be null.
	 */
	private JFedConnection.SshProxyInfo convertProxy(Proxy proxy, ResourceInfo resourceInfo) {
		assertNotNull(geniUserProvider, "No user specified for test");
		
		return ProxyInfoGenerator.generate(this, proxy, geniUserProvider, resourceInfo.sliceName, nodeLoginTestStep.getSshKeyHelper(), nodeLoginTestStep.getSshUsername());
	}
	
	/**
	 * Works in two phases. First, for each playbook run recorded from experiment specifications,
	 * it finds the node in the manifest, opens SSH through SetupSoftwareExperimentJob, downloads
	 * the log over SFTP and reports the run, all non-fatally. Second, each enabled configured test
	 * writes its ansible files, runs ansible-playbook locally, stores output and duration,
	 * extracts configured values and scores the output by regex. A mismatch between started and
	 * enabled tests is fatal.
	 */
	@Test(groups = {"login"}, hardDepends = {"checkManifest"})
	public void ansible() throws NoSuchAlgorithmException, IOException {
		// Shared counter for output result keys across both phases: the first output is stored as
		// output, the next as output2, then output3.
		int ansibleOutputFileCount = 0;
		
		boolean hasAnsibleTests =  (getTestConfig().getAnsibleTests() != null)
				&& !getTestConfig().getAnsibleTests().isEmpty()
				&& getTestConfig().getAnsibleTests().stream().anyMatch(GuiLogicTestConfig.AnsibleTest::isEnabled);
		
		if (!hasAnsibleTests && eSpecAnsibleRunInfos.isEmpty()) {
			skip("Test skipped because disabled in config (and no espec ansible tests)");
			return;
		}
		
		if (!eSpecAnsibleRunInfos.isEmpty()) {
			note("There were " + eSpecAnsibleRunInfos.size() + " ansible scripts in the ESpec. Will check their status and log results.");
			for (ESpecAnsibleRunInfo info : eSpecAnsibleRunInfos) {
				ResourceInfo resourceInfo = info.resourceInfo;
				// Lookup chain is manifest source, then model, then node by client_id; a break
				// anywhere logs a non-fatal error and moves on to the next run.
				if (resourceInfo.manifestRspecSource == null) { // parallel with ansible test code (slightly different error messages)
					errorNonFatal("Failed to get manifestRspecSource while looking for ansible node with client_id=\"" + info.getNodeClientId() + "\"");
					continue;
				}
				ModelRspec modelRspec = resourceInfo.manifestRspecSource.getModelRspec();
				if (modelRspec == null) { // parallel with ansible test code (slightly different error messages)
					errorNonFatal("Failed to get manifest ModelRspec while looking for ansible node with client_id=\"" + info.getNodeClientId() + "\"");
					continue;
				}
				RspecNode node = modelRspec.getNodeByClientId(info.getNodeClientId());
				if (node == null) {
					errorNonFatal("Failed to find manifest RspecNode for ansible node with client_id=\"" + info.getNodeClientId() + "\"");
					continue;
				}
				
				// The job is created only to reuse its SSH client setup for the node; the two
				// trailing null arguments are passed as they stand.
				SetupSoftwareExperimentJob setupSoftwareExperimentJob = new SetupSoftwareExperimentJob(
						resourceInfo.experiment,
						configInjector.getInstance(HighLevelTaskFactory.class),
						configInjector.getInstance(TaskThread.class),
						configInjector.getInstance(JobStateFactory.class),
						configInjector.getInstance(AggregateManagerWrapperFactory.class),
						configInjector.getInstance(ExperimentPartControllerManager.class),
						configInjector.getInstance(ProxySocketFactoryProvider.class),
						configInjector.getInstance(GeniUserProvider.class),
						null,
						null);
				SSHClient ssh;
				try {
					ssh = setupSoftwareExperimentJob.setupNewSSHClient(node);
				} catch (SetupSoftwareExperimentJob.SshSetupException e) {
					errorNonFatal("Failed to setup SSH connection to ansible node with client_id=\"" + info.getNodeClientId() + "\": " + e.getMessage(), e);
					continue;
				}

				// try-with-resources closes both the SFTP session and the SSH client; any
				// exception while fetching is non-fatal and the loop continues with the next run.
				try (SSHClient sshClient = ssh) {
					try (SFTPClient sftpClient = sshClient.newSFTPClient()) {
						if (info.getFullLogPath() != null) {
							String ansibleLogContent = downloadFileFromNode(sftpClient, info.getFullLogPath());
							if (ansibleLogContent != null) {
								// Key suffix trace: with the counter at 0 the comparison is true,
								// so the key is output and the counter becomes 1; next time the
								// post-increment yields 1, the counter becomes 2 and the key is
								// output2.
								currentTestResult.addExtraResult(
										new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
												.setKey("ansible", "output" + (ansibleOutputFileCount++ == 0 ? "" : ("" + ansibleOutputFileCount)))
												.setValue(ansibleLogContent)
												.setLarge(true)
												.setHttpMediaTypeToText()
								);
								note("Appended ansible output to test log (" + ansibleLogContent.length() + " bytes)");
							}
						}
						if (!info.isSuccess()) {
							errorNonFatal("Ansible playbook \""
									+ info.getFullPath()
									+ "\" on \""
									+ info.getNodeClientId()
									+ "\" had failed.",
									info.getStatus().getThrowable());
						} else {
							note("Ansible playbook \""
								  + info.getFullPath()
								  + "\" on \""
								  + info.getNodeClientId()
								  + "\" ran successfully.");
						}



					}
				} catch (Exception e) {
					errorNonFatal("Exception while fetching log of ansible playbook \"" + info.getFullPath() + "\" on \"" + info.getNodeClientId() + "\"", e);
					continue;
				}
			}
			LOG.debug("ESpec ansible log processing complete.");
		} // END espec ansible log processing
		
		int testRunCount = 0; // for all ansible tests called. 0 if there are none
		int testSuccessCount = 0; // for all ansible tests called
		int testWarningCount = 0; // for all ansible tests called
		int testFailCount = 0; // for all ansible tests called
		if (!hasAnsibleTests) {
			LOG.debug("No ansible test configured in test itself.");
			return;
		}
		
		for (GuiLogicTestConfig.AnsibleTest curAnsibleTest : getTestConfig().getAnsibleTests()) {
			if (!curAnsibleTest.isEnabled())
				continue;
			// setUp ran setupAnsible for every configured test, so an enabled test without an
			// entry means an internal error.
			AnsibleInfo ansibleInfo = ansibleInfos.get(curAnsibleTest);
			assertTrue(ansibleInfo != null, "Internal error in test. (ansibleInfo==null)");
			testRunCount++;
			LOG.debug("Starting ansible test " + testRunCount);
			
			// The proxy is derived against the first resource only; any non-null proxy fails the
			// step because ansible is called without one.
			JFedConnection.SshProxyInfo sshProxy = convertProxy(curAnsibleTest.getProxy(), resourceInfos.get(0));
			assertTrue(sshProxy == null, "ansible does not support an SSH proxy, but proxy configured: " + sshProxy);
			
			try {
				// Has to run before callAnsible: it writes the ansible files into ansibleDir,
				// which is also ansible's working directory.
				writeAnsibleFiles(ansibleInfo, curAnsibleTest.getDebug()); // writes ansible hosts file
				LOG.debug("   wrote ansible files to " + ansibleInfo.ansibleDir);
			} catch (IOException e) {
				errorFatal("Failed to write ansible files", e);
			}
	
			Instant ansibleStartTime = Instant.now();
			String output = callAnsible(curAnsibleTest, ansibleInfo);
			LOG.debug("    got ansible output");
			Instant ansibleStopTime = Instant.now();
	
			Duration ansibleRunDuration = Duration.between(ansibleStartTime, ansibleStopTime);
			// Duration in seconds with millisecond precision; for example 83250 ms gives 83.25.
			double durationS = ansibleRunDuration.toMillis() / 1000.0;
			LOG.info("Ansible call took {} s.", durationS);
			note("Ansible call took " + durationS + " s.");
	
			if (output != null) {
				// Output and duration share the same suffix, for example output2 and
				// secondsDuration2, so they can be paired.
				String suffix = (ansibleOutputFileCount++ == 0) ? "" : ("" + ansibleOutputFileCount);
				currentTestResult.addExtraResult(
						new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
								.setKey("ansible", "output" + suffix)
								.setValue(output)
								.setLarge(true)
								.setHttpMediaTypeToText()
				);
				currentTestResult.addExtraResult(
						new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
								.setKey("ansible", "secondsDuration" + suffix)
								.setValue(durationS)
								.setLarge(false)
				);
	
				// Each extraction uses the first match only and stores its group 1. A non-blank
				// regex is used as given and needs a capturing group; otherwise the start and end
				// delimiters are quoted literally around a lazy group. Example: delimiters << and
				// >> on the output a <<42>> b <<7>> extract 42.
				List<GuiLogicTestConfig.ExtractSpec> extractSpecs = curAnsibleTest.getExtract();
				for (GuiLogicTestConfig.ExtractSpec extract : extractSpecs) {
					assert (!extract.getDelim().trim().isEmpty());
					assert (!extract.getStartDelimOrFallback().trim().isEmpty());
					assert (!extract.getEndDelimOrFallback().trim().isEmpty());
	
					Pattern p;
					String extractMethodAsText;
					if ((extract.getRegex() != null) && !extract.getRegex().trim().isEmpty()) {
						p = Pattern.compile(extract.getRegex()); // compile for reuse
						extractMethodAsText = "regex=\"" + extract.getRegex() + "\"";
					} else {
						p = Pattern.compile(Pattern.quote(extract.getStartDelimOrFallback()) + "(.+?)" + Pattern.quote(extract.getEndDelimOrFallback())); // compile for reuse
						extractMethodAsText = "startDelim=\"" + extract.getStartDelimOrFallback() + "\" endDelim=\"" + extract.getEndDelimOrFallback() + "\"";
					}
	
					Matcher m = p.matcher(output);
					if (m.find()) {
						String extractedString = m.group(1);
	
						Object extractedObj = extractedString;
						// JSON values are first parsed directly; if that fails, the text is
						// treated as the body of an escaped JSON string, unescaped and parsed
						// again, so {\"a\":1} becomes an object with a equal to 1. If both fail,
						// the stored value is the text prefixed with ERROR parsing.
						if (extract.getType() == GuiLogicTestConfig.ExtractDataType.JSON) {
							try {
								// first try to just parse it, assuming it is already JSON that can be parsed
								extractedObj = MAPPER.readValue(extractedString, Object.class);
							} catch (Exception e) {
								// if that fails, we try parsing after "de-escaping" it (so its a JSON string - need extra escaping for it being "embedded")
								LOG.error("Error parsing extracted JSON. Will try unescaping JSON.", e);
								
								try {
									String unescaped = MAPPER.readValue("\"" + extractedString + "\"", String.class); // this removes extra pair of escaping ""
									extractedObj = MAPPER.readValue(unescaped, Object.class);
								} catch (Exception unescapeError) {
									// if that fails as well, we just keep the string, and give up
									LOG.error("Error parsing extracted unescaped JSON", unescapeError);
									
									extractedObj = "ERROR parsing: " + extractedString;
								}
								
							}
						}
	
						ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder extraResultBuilder
								= new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
								.setKey("extract", extract.getName())
								.setValue(extractedObj)
								.setLarge(false);
						// JSON extractions are tagged with the JSON media type; every other type
						// is tagged as plain text.
						switch (extract.getType()) {
							case JSON -> extraResultBuilder.setHttpMediaTypeToJson();
							default -> extraResultBuilder.setHttpMediaTypeToText();
						}
	
						currentTestResult.addExtraResult(
								extraResultBuilder
						);
	
						note("Found value to extract with name=\"" + extract.getName()
							 + "\" " + extractMethodAsText
							 + " (extracted string length=" + extractedString.length() + ")");
					} else {
						note("Did NOT find value to extract with name=\"" + extract.getName() + "\" " + extractMethodAsText);
					}
				}
			}
			// Null or blank output is fatal for the step; any non-empty output was already stored
			// above.
			if ((output == null) || (output.trim().isEmpty())) {
				fatalError("Ansible did not return any output.");
			}
	
			note("Ansible output:\n" + output + "\n", true);
			
			// Only the configured regexes are applied; the three word arguments are null, so
			// scoring is by failure, warning and success regex.
			LogOutput.TestResultState res = checkAnsibleOutput(output, this,
					null, null, null,
					curAnsibleTest.getSuccessRegex(), curAnsibleTest.getWarningRegex(), curAnsibleTest.getFailureRegex());
			
			// Counts feed the summary below; any result other than SUCCESS or WARN counts as a
			// failure.
			switch (res) {
				case SUCCESS -> testSuccessCount++;
				case WARN -> testWarningCount++;
				default -> testFailCount++;
			}
	
		} // END all ansible tests
		
		// The summary is written only when more than one test ran.
		if (testRunCount > 1) {
			note("Summary for " + testRunCount + " ansible tests: success=" + testSuccessCount + " warning=" + testWarningCount + " failure=" + testFailCount);
		}
		
		// Compares the tests that started with the number enabled.
		long enabledAnsibleTestCount = getTestConfig().getAnsibleTests().stream().filter(GuiLogicTestConfig.AnsibleTest::isEnabled).count();
		if (testRunCount != enabledAnsibleTestCount) {
			errorFatal("Error: not all ansible tests started: configured=" + enabledAnsibleTestCount + " started=" + testRunCount);
		}
	}

	/**
	 * Downloads the remote file into memory by giving sshj an InMemoryDestFile whose stream is a
	 * ByteArrayOutputStream, then decodes it as UTF-8. Any failure is logged as a non-fatal error
	 * and returns null, which callers treat as no log.
	 */
	@Nullable
	private String downloadFileFromNode(SFTPClient sftpClient, String remoteFileFullPath) {
		try {
			try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				LOG.debug("downloading \"{}\" ", remoteFileFullPath);
				sftpClient.getFileTransfer().download(remoteFileFullPath, new InMemoryDestFile() {
					@Override
					public OutputStream getOutputStream() throws IOException {
						return out;
					}
				});
				out.flush();
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			LOG.debug("Failed to download \"{}\" ", remoteFileFullPath);
			errorNonFatal("Failed to download \"" + remoteFileFullPath + "\"");
			return null;
		}
	}

	// "deleteExperiment" should run AFTER everything.
	@Test(groups = {"cleanup", "login", "run"}, hardDepends = {"getRspec", "createExperiment"}, softDepends = {"login", "ansible", "runExperiment"})
	public void deleteExperiment() {
		// stop experimentController
		for (ResourceInfo resourceInfo : resourceInfos) {
			// Experiments with cleanup disabled count as deleted at once, so the wait loop below
			// only tracks experiments whose controller was told to stop.
			if (resourceInfo.config.getCleanup().isEnabled()) {
				note("Will call experimentController.stop();");
				resourceInfo.experimentController.stop();
			} else {
				note("Experiment Cleanup disabled");
				resourceInfo.deleted = true;
			}
		}

		// The wait is the largest maxWaitTimeMinutes over all resources, including those with
		// cleanup disabled.
		long maxTimeToWaitForDeleteInMinutes = 0;
		for (ResourceInfo resourceInfo : resourceInfos) {
			if (resourceInfo.config.getCleanup().getMaxWaitTimeMinutes() > maxTimeToWaitForDeleteInMinutes)
				maxTimeToWaitForDeleteInMinutes = resourceInfo.config.getCleanup().getMaxWaitTimeMinutes();
		}
		
		note("Will wait until experiment is terminated");
		long now = System.currentTimeMillis();
		long deadline = now + maxTimeToWaitForDeleteInMinutes * 60 * 1000;
		boolean allDeleted = false;
		
		// Polls every 30 seconds until every tracked experiment reaches EMPTY, EXPIRED or FAILED
		// or the deadline passes; each pass logs the current state of every experiment not yet
		// deleted.
		while ((now < deadline) && !allDeleted) {
			for (ResourceInfo resourceInfo : resourceInfos) {
				if (!resourceInfo.deleted) {
					note("Current ExperimentState=" + resourceInfo.experiment.getExperimentState());
					if ((resourceInfo.experiment.getExperimentState() == ExperimentState.EMPTY)
							|| (resourceInfo.experiment.getExperimentState() == ExperimentState.EXPIRED)
							|| (resourceInfo.experiment.getExperimentState() == ExperimentState.FAILED)) {
						note("Experiment was terminated");
						resourceInfo.deleted = true;
					}
				}
			}
			allDeleted = resourceInfos.stream()
					.map(ResourceInfo::isDeleted)
					.allMatch(b -> b);
			
			if (!allDeleted) {
				try {
					// check every 30 seconds
					Thread.sleep(1000 * 30);
				} catch (InterruptedException ignored) {
				}
			}
			now = System.currentTimeMillis();
		}
	
		if (!allDeleted) {
			errorFatal("Experiment(s) did not terminate within " + maxTimeToWaitForDeleteInMinutes + " minutes. Gave up waiting for it.");
		} else {
			note("All experiments deleted");
		}
	
	}


	/**
	 * Local setup for one configured ansible test: the working directory, the playbook file inside
	 * it, the absolute path of the ansible-playbook executable and, for inline or YML sources, the
	 * playbook text.
	 */
	private class AnsibleInfo {
		private final GuiLogicTestConfig.AnsibleTest ansibleTestConfig;

		private File ansibleDir;
		private File ansiblePlaybookLocalFile;
	
		private String ansiblePlaybookExeName; // full path
		private String ansiblePlaybookContent;

		public AnsibleInfo(GuiLogicTestConfig.AnsibleTest ansibleTestConfig) {
			this.ansibleTestConfig = ansibleTestConfig;
		}
	}
	
	/**
	 * Filled by setupAnsible during setUp and read by the ansible step, keyed by the config
	 * objects returned from getAnsibleTests.
	 */
	private Map<GuiLogicTestConfig.AnsibleTest, AnsibleInfo> ansibleInfos = new HashMap<>();
	
	/**
	 * For disabled tests only the map entry is created. For enabled ones it locates
	 * ansible-playbook and obtains the playbook: inline content or a downloaded YML file is
	 * written to a new temp dir as playbook.yml, a source starting with git or github followed by
	 * a space is fetched with git, and any other URL is downloaded as an archive when
	 * playbookFileNameInArchive is set. Finally the directory and the playbook file must exist and
	 * the file must be readable.
	 */
	public void setupAnsible(GuiLogicTestConfig.AnsibleTest config) {
		AnsibleInfo ansibleInfo = ansibleInfos.computeIfAbsent(config, AnsibleInfo::new);
		
		if (config.isEnabled()) {
			ansibleInfo.ansiblePlaybookExeName = automatedTestExternalExecutableLocations.getExe("ansible-playbook").getAbsolutePath();
	
			if (config.getPlaybookContent() != null) {
				ansibleInfo.ansiblePlaybookContent = config.getPlaybookContent();
				writePlaybookToTempDir(ansibleInfo);
			} else {
				if (config.getPlaybookUrl() == null)
					throw new IllegalStateException("Both config.getPlaybookUrl() and config.getPlaybookContent() are null");
				
				// Prefix tests run on the trimmed URL and include the space, so only the word git
				// or github followed by a space selects a git fetch.
				boolean isSpecialGit = config.getPlaybookUrl().trim().startsWith("git ");
				boolean isSpecialGithub = config.getPlaybookUrl().trim().startsWith("github ");
				
				if (isSpecialGit || isSpecialGithub) {
					String userPem = (user != null && user.getPrivateKey() != null)
									? new String(KeyUtil.privateKeyToAnyPem(user.getPrivateKey()))
									: null;
					
					fetchPlaybookFromGit(ansibleInfo, config.getPlaybookUrl().trim(), isSpecialGithub, config.getPlaybookFileNameInArchive(), userPem);
				} else {
					URL url;
					try {
						url = new URL(config.getPlaybookUrl());
					} catch (MalformedURLException e) {
						throw new RuntimeException("Invalid URL specified for RSpec: \"" + config.getPlaybookUrl() + "\"", e);
					}
		
					boolean downloadArchive = (config.getPlaybookFileNameInArchive() != null);
					if (!downloadArchive) { // download YML file
						fetchPlaybookYmlUrl(config, ansibleInfo, url);
					} else {
						fetchPlaybookArchiveUrl(config, ansibleInfo, url);
					}
				}
			}
	
			// Every source normally created ansibleDir already; if it is missing, it is created
			// only when its parent directory exists.
			if (!ansibleInfo.ansibleDir.exists() ||
					!ansibleInfo.ansibleDir.isDirectory()) {
				File parentDir = ansibleInfo.ansibleDir.getParentFile();
				if ((parentDir != null) && !ansibleInfo.ansibleDir.exists() && parentDir.exists() && parentDir.isDirectory()) {
					ansibleInfo.ansibleDir.mkdir();
					if (!ansibleInfo.ansibleDir.exists() ||
							!ansibleInfo.ansibleDir.isDirectory()) {
						errorFatal("The ansible directory \"" + ansibleInfo.ansibleDir.getPath()
								   + "\" does not exist and could be created.");
					}
				} else {
					errorFatal("The ansible directory \"" + ansibleInfo.ansibleDir.getPath()
							   + "\" does not exist and will not be created because the parent dir doesn't exist either.");
				}
			}
	
			if (!ansibleInfo.ansiblePlaybookLocalFile.exists() ||
					!ansibleInfo.ansiblePlaybookLocalFile.isFile()
					|| !ansibleInfo.ansiblePlaybookLocalFile.canRead()) {
				errorFatal("The ansible playbook file \"" + ansibleInfo.ansiblePlaybookLocalFile.getPath()
				           + "\" does not exist (or is not readable)");
			}
	
			note("Preparation for ansible test succesfull");
		} // END ansible enabled (setup)
		
	}
	
	/**
	 * Parses the git source text into a command, or throws IllegalArgumentException, and clones
	 * into a new temp directory with the given PEM key when it is non-null. The directory returned
	 * by GitFetcher becomes ansibleDir and the playbook is resolved relative to it, so
	 * playbookFileName has to be a path inside the repository.
	 */
	private void fetchPlaybookFromGit(AnsibleInfo ansibleInfo, String gitSourceSpec, boolean isGithub, @SuppressWarnings("SameParameterValue") String playbookFileName, String privateKeyPem) {
		GitFetcherCommandBuilder c = GitFetcherCommandBuilder.fromString(gitSourceSpec).orElseThrow(() ->
						new IllegalArgumentException("gitSourceSpec='" + gitSourceSpec + "' is not a valid git source string"));

		c.setTargetDir(GitFetcherCommand.createTempDirectory());
		
		if (privateKeyPem != null)
			c.setPrivateKeyPemFile(privateKeyPem);
		
		String userPem = (user != null && user.getPrivateKey() != null)
						 ? new String(KeyUtil.privateKeyToAnyPem(user.getPrivateKey()))
						 : null;
		
		ansibleInfo.ansibleDir = new GitFetcher(userPem == null ? null : new SingleSshGitAuthPreferences(userPem)).fetch(c.build());
		ansibleInfo.ansiblePlaybookLocalFile = new File(ansibleInfo.ansibleDir, playbookFileName);
	}
	
	/**
	 * Downloads the archive to a temp file, extracts every entry into a new temp dir and notes
	 * whether an entry name equals the configured playbook path. The downloaded file is deleted in
	 * the finally block whether extraction succeeded or not; a missing playbook throws afterwards,
	 * and extraction errors become a RuntimeException.
	 */
	private void fetchPlaybookArchiveUrl(GuiLogicTestConfig.AnsibleTest config, AnsibleInfo ansibleInfo, URL url) {
		File archiveFile;
		try { // download the archive
			archiveFile = IOUtils.urlToTmpFile(url);
			@SuppressWarnings("unused")
			File unzipDir = archiveFile.getParentFile();
		} catch (IOException e) {
			throw new RuntimeException("Failed to fetch Playbook archive at \"" + config.getPlaybookUrl() + "\"", e);
		}
		
		try {
			ansibleInfo.ansibleDir = Files.createTempDirectory("ansibleTest").toFile();
		} catch (IOException e) {
			errorFatal("Could not create temporary dir for ansible files.", e);
		}
		if (config.getPlaybookFileNameInArchive() == null)
			throw new IllegalStateException("ansible playbook in archive filename should be specified in config"); // checks in config should have caught this - so internal error
		ansibleInfo.ansiblePlaybookLocalFile = new File(ansibleInfo.ansibleDir, config.getPlaybookFileNameInArchive());
		
		boolean foundPlayBook = false;
		try {
			List<ArchiveEntry> archiveEntries = new ArrayList<>();
			
			final CompressorStreamFactory compressorStreamFactory = new CompressorStreamFactory();
			final ArchiveStreamFactory archiveStreamFactory = new ArchiveStreamFactory();
			
			// Compression is detected by trying to open a compressor stream on the file: success
			// means compressed, for example a .tar.gz, and any exception means a plain archive
			// such as .tar or .zip. The file is then opened again for the actual read.
			boolean isCompressedArchive;
			try (InputStream inputStream = new FileInputStream(archiveFile);
					BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
					CompressorInputStream cis = compressorStreamFactory.createCompressorInputStream(bufferedInputStream) // throws if uncompressed
			) { // archive is compressed
				isCompressedArchive = true;
			} catch (CompressorException | IOException e) { // error means: not compressed
				isCompressedArchive = false;
			}
			
			
			LOG.debug("Archive is " + (isCompressedArchive ? "a" : "NOT a") + " compressed archive");
			
			List<String> foundFilenames = new ArrayList<>();

			try (InputStream inputStream = new FileInputStream(archiveFile);
					BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
					ArchiveInputStream archiveInput = (isCompressedArchive
													   ? archiveStreamFactory.createArchiveInputStream(new BufferedInputStream(compressorStreamFactory.createCompressorInputStream(bufferedInputStream)))
													   : archiveStreamFactory.createArchiveInputStream(bufferedInputStream)
					)
			) {
				ArchiveEntry archiveEntry;
				while ((archiveEntry = archiveInput.getNextEntry()) != null) {
					archiveEntries.add(archiveEntry);
					foundFilenames.add(archiveEntry.getName());
					
					// Names are compared exactly, so a config value playbook.yml does not match an
					// entry stored as ./playbook.yml.
					if (archiveEntry.getName().equals(config.getPlaybookFileNameInArchive())) {
						foundPlayBook = true;
					}

                    // Each entry's target is the normalized absolute base plus the entry name; an
                    // entry such as ../x normalizes to a path outside the base and aborts the
                    // whole extraction with an IOException.
                    Path extractBasePath = ansibleInfo.ansibleDir.toPath().toAbsolutePath().normalize();
                    Path extractedPath = extractBasePath.resolve(archiveEntry.getName()).normalize();
                    if (!extractedPath.startsWith(extractBasePath)) {
                        throw new IOException("Archive entry \"" + archiveEntry.getName() + "\" would be extracted outside of '" + extractBasePath + "'");
                    }
                    File extractedFile = extractedPath.toFile();
                    if (archiveEntry.isDirectory()) {
                        boolean success = extractedFile.mkdirs();
                        if (!success) {
                            LOG.warn("Failed to create dir to extract to: '" + extractedFile.getAbsolutePath() + "'");
                        }
                    } else {
                        // Copies only the current entry's bytes from the archive stream;
                        // Files.copy without options throws when the target file already exists,
                        // so an archive with a repeated file name fails extraction.
                        Files.copy(archiveInput, extractedFile.toPath());
                    }
				}
				archiveInput.close();
			}
			
			// for now, just keep the whole archive
			
		} catch (IOException | CompressorException | ArchiveException e) {
			throw new RuntimeException("Failed to process Playbook archive at \"" + config.getPlaybookUrl() + "\"", e);
		} finally {
			archiveFile.delete();
		}
		
		if (!foundPlayBook) {
			throw new RuntimeException("Playbook \"" + config.getPlaybookFileNameInArchive() + "\" was not found in archive at \"" + config.getPlaybookUrl() + "\"");
		}
	}
	
	/**
	 * Reads the playbook from the URL as UTF-8, warns on blank content but keeps it, notes the
	 * first 200 characters, then writes it to a new temp dir.
	 */
	private void fetchPlaybookYmlUrl(GuiLogicTestConfig.AnsibleTest config, AnsibleInfo ansibleInfo, URL url) {
		try (InputStream is = url.openStream()) {
			ansibleInfo.ansiblePlaybookContent = IOUtils.streamToString(is, "UTF-8");
			if (ansibleInfo.ansiblePlaybookContent.trim().isEmpty()) {
				warn("Empty Playbook read from URL \"" + config.getPlaybookUrl() + "\"");
			}

			String head = TextUtil.abbreviate(ansibleInfo.ansiblePlaybookContent, 200);
			note("Downloaded Playbook from \"" + config.getPlaybookUrl() + "\". Playbook size: " + ansibleInfo.ansiblePlaybookContent.length() + " characters.\nHead: " + head, true);
			
		} catch (IOException e) {
			throw new RuntimeException("Failed to fetch Playbook at \"" + config.getPlaybookUrl() + "\"", e);
		}
		writePlaybookToTempDir(ansibleInfo);
	}
	
	/**
	 * Creates a new temp directory and writes the playbook there as playbook.yml; ansible later
	 * runs with that directory as working directory, so relative references in the playbook
	 * resolve inside it.
	 */
	private void writePlaybookToTempDir(AnsibleInfo ansibleInfo) {
		try {
			ansibleInfo.ansibleDir = Files.createTempDirectory("ansibleTest").toFile();
		} catch (IOException e) {
			errorFatal("Could not create temporary dir for ansible files.", e);
		}
		
		ansibleInfo.ansiblePlaybookLocalFile = new File(ansibleInfo.ansibleDir, "playbook.yml");
	
		try (FileWriter fw = new FileWriter(ansibleInfo.ansiblePlaybookLocalFile)) {
			fw.write(ansibleInfo.ansiblePlaybookContent);
		} catch (IOException e) {
			errorFatal("Error writing '" + ansibleInfo.ansiblePlaybookLocalFile.getPath() + "': " + e.getMessage(), e);
		}
	}
	
	/**
	 * Failure checks win over warnings and warnings over success; within each level the plain word
	 * is tried before the regex, and a regex may match anywhere in the output. If nothing matches,
	 * the result is FAILED. Example: output matching both the failure and the success regex gives
	 * FAILED, and output matching none of the three also gives FAILED.
	 */
	static LogOutput.TestResultState checkAnsibleOutput(String output, final ApiTest test,
											  @Nullable String ansibleSuccessWord,
											  @Nullable String ansibleWarningWord,
											  @Nullable String ansibleFailureWord,
											  @Nullable String ansibleSuccessRegex,
											  @Nullable String ansibleWarningRegex,
											  @Nullable String ansibleFailureRegex) {
		if ((ansibleFailureWord != null) && output.contains(ansibleFailureWord)) {
			test.errorNonFatal("Error: Ansible output contained \"" + ansibleFailureWord + "\"");
			return LogOutput.TestResultState.FAILED;
		}
		if ((ansibleFailureRegex != null) && Pattern.compile(ansibleFailureRegex).matcher(output).find()) {
			test.errorNonFatal("Error: Ansible output matched regex \"" + ansibleFailureRegex + "\"");
			return LogOutput.TestResultState.FAILED;
		}
		
		if ((ansibleWarningWord != null) && output.contains(ansibleWarningWord)) {
			test.warn("Warning: Ansible output contained \"" + ansibleWarningWord + "\"");
			return LogOutput.TestResultState.WARN;
		}
		if ((ansibleWarningRegex != null) && Pattern.compile(ansibleWarningRegex).matcher(output).find()) {
			test.warn("Warning: Ansible output matched regex \"" + ansibleWarningRegex + "\"");
			return LogOutput.TestResultState.WARN;
		}
		
		// no failure or warning: it must match the success word or regex, else failure
		if ((ansibleSuccessWord != null) && output.contains(ansibleSuccessWord)) {
			test.note("Success: Ansible output contained \"" + ansibleSuccessWord + "\"");
			return LogOutput.TestResultState.SUCCESS;
		}
		if ((ansibleSuccessRegex != null) && Pattern.compile(ansibleSuccessRegex).matcher(output).find()) {
			test.note("Success: Ansible output matched regex \"" + ansibleSuccessRegex + "\"");
			return LogOutput.TestResultState.SUCCESS;
		}

		// Reached only when neither success test passed; the message names the success word, and
		// the regex too when one is set.
		if (ansibleSuccessWord != null) { // && not success
			if (ansibleSuccessRegex != null) {
				test.errorNonFatal("Error: Ansible output did not contain \"" + ansibleSuccessWord + "\" or match regex \"" + ansibleSuccessRegex + "\"");
				return LogOutput.TestResultState.FAILED;
			} else {
				test.errorNonFatal("Error: Ansible output did not contain \"" + ansibleSuccessWord + "\"");
				return LogOutput.TestResultState.FAILED;
			}
		} else {
			test.errorNonFatal("Error: Ansible output did not match regex \"" + ansibleSuccessRegex + "\"");
			return LogOutput.TestResultState.FAILED;
		}
	}
	
	/**
	 * The merged request starts as a copy of resource 0's request model; nodes of later resources
	 * are copied without their interfaces, so links are not carried over. Example: three resources
	 * with 2, 1 and 3 nodes give a merged request of 6 nodes. The merged RSpec is stored as an
	 * extra result only in debug mode, while the hosts file is always stored after the files are
	 * written into ansibleDir.
	 */
	private void writeAnsibleFiles(AnsibleInfo ansibleInfo, boolean addDebug) throws IOException {
		// Merge the nodes of all request RSpecs into one new request RSpec,
		//   and provide THAT one to the ansible host file generation.
		//   The manifests of all resources are added as alternative manifests.
		
		RspecFactory rspecFactory = RspecFactoryFactory.getRspecFactoryInstance(ModelRspecType.BASIC);
		
		ResourceInfo resourceInfo = resourceInfos.get(0);
		assertNotNull(resourceInfo.requestRspecSource, "No Request Rspec for resource 0");
		ModelRspec first = resourceInfo.requestRspecSource.getModelRspec(ModelRspecType.BASIC);
		if (first == null)
			fatalError("Failed to parse request rspec 0");
		ModelRspec mergedRequestRspec = rspecFactory.copyModelRspec(first, "request");
		
		for (int i = 1; i < resourceInfos.size(); i++) {
			resourceInfo = resourceInfos.get(i);
		
			assertNotNull(resourceInfo.requestRspecSource, "No Request Rspec for resource " + i);
		
			ModelRspec cur = resourceInfo.requestRspecSource.getModelRspec(ModelRspecType.BASIC);
			if (cur == null)
				fatalError("Failed to parse request rspec " + i);
		
			for (RspecNode node : cur.getNodes()) {
				RspecNode mergedNode = rspecFactory.copyNode(mergedRequestRspec, node, RspecNode.InterfaceCopyMethod.NO_COPY);
				mergedRequestRspec.addNode(mergedNode);
				if (addDebug)
					note("Added node to merged request RSpec: " + node.getClientId());
			}
		}
		String mergedRequestRspecString = mergedRequestRspec.toGeni3Rspec();
		
		if (addDebug)
			currentTestResult.addExtraResult(
					new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
							.setKey("ansible", "mergedRequestRspec")
							.setValue(mergedRequestRspecString)
							.setLarge(true)
							.setHttpMediaTypeToXml()
			);
	
		// The writer gets the same key pair whose public key createExperiment installed through
		// the UserSpec, plus the node login user name, so ansible logs in as the login test does.
		AnsibleFileWriter ansibleFileWriter = AnsibleFileWriter.createWithCopiedPrivateKey(new BasicStringRspec(mergedRequestRspecString),
																						   nodeLoginTestStep.getSshKeyHelper().getSshPrivateKey(), nodeLoginTestStep.getSshKeyHelper().getSshPublicKey(),
																						   getUser(), null, nodeLoginTestStep.getSshUsername());
		
		for (ResourceInfo curResourceInfo : resourceInfos) {
			// we will still add them all as alternative manifests (partial_manifest)
			assert(curResourceInfo.manifestRspecString != null);
			if (curResourceInfo.manifestRspecString != null)
				ansibleFileWriter.addAltBasicStringRspec(curResourceInfo.manifestRspecString);
		}
	
		ansibleFileWriter.writeFilesToDir(ansibleInfo.ansibleDir);
		
		currentTestResult.addExtraResult(
				new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
						.setKey("ansible", "hostsFile")
						.setValue(ansibleFileWriter.getAnsibleHostFileContent())
						.setLarge(true)
						.setHttpMediaTypeToText()
		);
	}
	
	/**
	 * Runs on the scheduler thread once the timeout passes and escalates until ansibleIsRunning
	 * turns false, which callAnsible sets in its finally block. It appends a timeout marker to the
	 * shared output, then tries kill -INT, -TERM and -KILL on the pid, Process.destroy,
	 * destroyForcibly, interrupting the thread running callAnsible and finally closing the reader,
	 * pausing about 5 seconds after most attempts. StringBuffer is used because this thread and
	 * the reading thread both append to it.
	 */
	private void runAnsibleWatchdog(AtomicBoolean ansibleIsRunning, Process p, StringBuffer output, BufferedReader input,
									Thread ansibleProcessThread) {
		LOG.info("Ansible watchdog: Ansible exceeded deadline. Starting stop-procedure.");

		output.append(System.lineSeparator()).append(System.lineSeparator()).append("********** TIMEOUT -> KILLING ANSIBLE PROCESS **********").append(System.lineSeparator()).append(System.lineSeparator());

		// The pid is read by reflection only when the process class is named exactly
		// java.lang.UNIXProcess; for any other class, or when reflection or kill fails, the signal
		// stage is skipped and destroy is tried next.
		if (p.getClass().getName().equals("java.lang.UNIXProcess")) {
			// kill using kill program:
			try {
				Class cl = p.getClass();
				Field field = cl.getDeclaredField("pid");
				field.setAccessible(true);
				Object pidObject = field.get(p);
				Integer pid = (Integer) pidObject;
				LOG.debug("Found ansible process pid: " + pid);

				LOG.debug("Sending SIGINT to ansible process");
				Process killprocess = Runtime.getRuntime().exec("kill -INT " + pid);
				killprocess.waitFor();
				String killoutput = IOUtils.streamToString(killprocess.getInputStream(), "UTF-8")
						+ IOUtils.streamToString(killprocess.getErrorStream(), "UTF-8");
				LOG.debug("  kill output: " + killoutput);

				// wait 5 seconds now...
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ignored) {
				}

				if (!ansibleIsRunning.get()) {
					LOG.info("Ansible watchdog detected that ansible stopped now.");
					return;
				}

				LOG.debug("Sending SIGTERM to ansible process");
				killprocess = Runtime.getRuntime().exec("kill -TERM " + pid);
				killprocess.waitFor();
				killoutput = IOUtils.streamToString(killprocess.getInputStream(), "UTF-8")
						+ IOUtils.streamToString(killprocess.getErrorStream(), "UTF-8");
				LOG.debug("  kill output: " + killoutput);

				// wait 5 seconds now...
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ignored) {
				}
				if (!ansibleIsRunning.get()) {
					LOG.info("Ansible watchdog detected that ansible stopped now.");
					return;
				}

				LOG.debug("Sending SIGKILL to ansible process");
				killprocess = Runtime.getRuntime().exec("kill -KILL " + pid);
				killprocess.waitFor();
				killoutput = IOUtils.streamToString(killprocess.getInputStream(), "UTF-8")
						+ IOUtils.streamToString(killprocess.getErrorStream(), "UTF-8");
				LOG.debug("  kill output: " + killoutput);

				// wait 5 seconds now...
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ignored) {
				}

			} catch (Exception e) {
				LOG.error("Error trying to kill -KILL <PID>. Will ignore and try next method.", e);
			}
		}

		if (!ansibleIsRunning.get()) {
			LOG.debug("Ansible watchdog detected that ansible stopped now.");
			return;
		}

		LOG.debug("Ansible watchdog detected that ansible is still running. Doing another attempt to stop it (kill -KILL <PID>).");

		// try destroy()
		LOG.debug("Ansible watchdog will try destroy the process (p.destroy();).");
		p.destroy();
		// wait 5 seconds now...
		try {
			Thread.sleep(5000);
		} catch (InterruptedException ignored) {
		}
		if (!ansibleIsRunning.get()) {
			LOG.info("Ansible watchdog detected that ansible stopped now.");
			return;
		}

		// try destroyForcibly()
		LOG.debug("Ansible watchdog detected that ansible is still running. Trying harder to stop it (p.destroyForcibly()).");
		p.destroyForcibly();
		// wait 5 seconds now...
		try {
			Thread.sleep(5000);
		} catch (InterruptedException ignored) {
		}
		if (!ansibleIsRunning.get()) {
			LOG.info("Ansible watchdog detected that ansible stopped now.");
			return;
		}

		// next attempt: interrupt thread running the ansible process (its p.waitFor() should throw InterruptedException)
		LOG.debug("Ansible watchdog detected that ansible is still running. final attempt to stop it (ansibleProcessThread.interrupt()).");
		// Interrupting the caller makes its p.waitFor throw InterruptedException, which
		// callAnsible records as an interrupted execution; the interrupt is repeated up to three
		// times with 100 ms pauses while ansible still runs.
		ansibleProcessThread.interrupt();
		// wait for 100 ms
		try {
			Thread.sleep(100);
			Thread.yield();
		} catch (InterruptedException ignored) {
		}
		if (ansibleIsRunning.get()) {
			ansibleProcessThread.interrupt();
			try {
				Thread.sleep(100);
				Thread.yield();
			} catch (InterruptedException ignored) {
			}
		}
		if (ansibleIsRunning.get()) {
			ansibleProcessThread.interrupt();
		}
		// wait for 5 seconds now...
		try {
			Thread.sleep(5000);
		} catch (InterruptedException ignored) {
		}

		if (!ansibleIsRunning.get()) {
			LOG.info("Ansible watchdog detected that ansible stopped now.");
			return;
		}

		// Final resort: close the input stream
		// this will cause an I/O exception in the ansible process thread
		// BUT BE AWARE: this might block the watchdog thread itself
		LOG.debug("Ansible watchdog detected that ansible is still running. Doing a desperate attempt to stop it (input.close()). Be aware that this might block the watchdog thread itself...");
		try {
			// Closing the reader makes the readLine loop in callAnsible fail with an IOException,
			// which it records as an ansible I/O error before waiting for the process.
			input.close();
		} catch (IOException e) {
			LOG.debug("Ansible watchdog closed ansible process 'input' (= output), and that threw an error", e);
		}

		// wait for 5 seconds...
		try {
			Thread.sleep(5000);
		} catch (InterruptedException ignored) {
		}

		if (!ansibleIsRunning.get()) {
			LOG.info("Ansible watchdog detected that ansible stopped now.");
			return;
		}

		LOG.error("Ansible watchdog detected that ansible is still running. Will give up trying to stop it.");
	}
	
	/**
	 * Builds the ansible-playbook command and logs the files in ansibleDir and the ansible
	 * version, where errors only turn into marker text. It then runs the playbook with ansibleDir
	 * as working directory and stderr merged into stdout, scheduling a watchdog when timeoutInSec
	 * is above 0. All output lines are collected and the process is awaited; the finally block
	 * marks ansible as stopped and cancels the watchdog. Returns the combined output, or null
	 * after fatalError on failure.
	 */
	private String callAnsible(@Nonnull GuiLogicTestConfig.AnsibleTest ansibleTestConfig, @Nonnull AnsibleInfo ansibleInfo) {
		
		ArrayList<String> command = new ArrayList<>();
	
		command.add(ansibleInfo.ansiblePlaybookExeName);

		command.add(ansibleInfo.ansiblePlaybookLocalFile.getAbsolutePath());
	
		// -vvvv is ansible's most verbose level, added when the test's debug flag is set.
		if (ansibleTestConfig.getDebug())
			command.add("-vvvv");
	
		String fileListing;
		try (Stream<Path> walk = Files.walk(ansibleInfo.ansibleDir.toPath())) {
			fileListing = walk
					.filter(Files::isRegularFile)
					.map(Path::toString)
					.collect(Collectors.joining("\n"));
		} catch (Exception e) {
			// A listing failure is logged and replaced by marker text; the run continues.
			LOG.error("Error listing files in ansible dir (will be safely ignored)", e);
			fileListing = "*** error listing files (" + e.getMessage() + ") ***";
		}
		
		String ansibleVersion;
		try {
			String[] versionCommand = new String[]{
					ansibleInfo.ansiblePlaybookExeName,
					"--version",
			};
			// Only stdout of the version call is read; its stderr stream is closed unread.
			Process p = Runtime.getRuntime().exec(versionCommand);
			
			StringBuilder ansibleVersionSB = new StringBuilder();
			BufferedReader stdoutReader = new BufferedReader(
					new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = stdoutReader.readLine()) != null) {
				ansibleVersionSB.append(line).append("\n");
			}
			stdoutReader.close();
			ansibleVersion = ansibleVersionSB.toString();
			
			p.getOutputStream().close();
			p.getErrorStream().close();
			
			try {
				p.waitFor();
			} catch (InterruptedException ignored) {
			}
			
		} catch (Exception e) {
			LOG.error("Error checking ansible version (will be safely ignored)", e);
			ansibleVersion = "*** error checking ansible version (" + e.getMessage() + ") ***";
		}
		
		note("Calling ansible in dir with files: " + fileListing);
		note("Using ansible version: " + ansibleVersion);
		note("Calling ansible with command: " + command);
	
		ScheduledExecutorService executor = null;
		try {
			ProcessBuilder pb = new ProcessBuilder(command);
			pb.directory(ansibleInfo.ansibleDir); // mimic running from the ansible dir.
			// Merging stderr into stdout lets one reader capture everything in order and keeps the
			// process from blocking on an unread error pipe.
			pb = pb.redirectErrorStream(true);
			LOG.debug("Starting ansible process");
			Process p = pb.start();
			StringBuffer output = new StringBuffer();
			AtomicBoolean ansibleIsRunning = new AtomicBoolean(true);
		
			try {
				BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			
				if (ansibleTestConfig.getTimeoutInSec() > 0) {
					// The captured thread is this one, which blocks in readLine and waitFor below;
					// the watchdog interrupts it as one of its escalation steps.
					Thread ansibleProcessThread = Thread.currentThread();
					executor = Executors.newSingleThreadScheduledExecutor();
					executor.schedule(() -> runAnsibleWatchdog(ansibleIsRunning, p, output, input, ansibleProcessThread),
									  ansibleTestConfig.getTimeoutInSec(), TimeUnit.SECONDS);
					LOG.debug("Scheduled ansible process watchdog in " + ansibleTestConfig.getTimeoutInSec() + " seconds.");
				} else {
					executor = null;
					LOG.debug("no ansible watchdog.");
				}
			
				// Ansible should not get any data user types manually...
				try {
					// Closing ansible's stdin means any prompt reads end of input instead of
					// waiting forever.
					p.getOutputStream().close();
				} catch (IOException e) {
					LOG.warn("Ansible I/O error trying to close java output stream (= ansible stdin)", e);
				}
			
				String line;
				try {
					while ((line = input.readLine()) != null) {
						output.append(line).append(System.lineSeparator());
					}
					input.close();
				} catch (IOException e) {
					LOG.warn("Ansible I/O error. Possibly due to watchdog action?", e);
					output.append(System.lineSeparator()).append(System.lineSeparator()).append("********** ansible I/O error **********").append(System.lineSeparator()).append(System.lineSeparator());
				}
			
				try {
					p.waitFor();
				} catch (InterruptedException e) {
					LOG.warn("Ansible p.waitFor(); InterruptedException. Watchdog must have activated.");
					output.append(System.lineSeparator()).append(System.lineSeparator())
							.append("********** EXECUTION INTERRUPTED **********")
							.append(System.lineSeparator()).append(System.lineSeparator());
				}
			} finally {
				// Setting the flag first tells a running watchdog to stop escalating; shutdownNow
				// cancels a watchdog that has not started and interrupts one that is sleeping.
				ansibleIsRunning.set(false);
				LOG.info("Ansible call finished");
				if (executor != null) { // stop watchdog ASAP if ansible call is done
					LOG.debug("Stopping any waiting ansible watchdog.");
					executor.shutdownNow();
				}
			}
		
			return output.toString();
			
		} catch (Exception e) {
			fatalError("Error trying to call ansible with command: " + command + "", e);
			return null;
		}
	}
	
	/**
	 * Forwards experiment specification lifecycle callbacks to this test's log, prefixed with the
	 * resource index. Most failures become non-fatal errors, while playbook failures are only
	 * noted here and are recorded for the ansible step, which reports them. Several per-node and
	 * pre-step callbacks are left empty.
	 */
	private class ESpecLogToTest implements ESpecLogListener {
		@Nonnull
		private final String index;
		@Nonnull
		private final ResourceInfo resourceInfo;
		
		private ESpecLogToTest(@Nonnull ResourceInfo resourceInfo) {
			// index is the resource's position as text, matching the suffixes used in result keys.
			this.index = resourceInfo.index + "";
			this.resourceInfo = resourceInfo;
		}
		
		@Override
		public void onPreFileLoad() {
			GuiLogicTest.this.note("ExperimentSpecification " + index + ": Start loading files.");
		}
		
		@Override
		public void onPostFileLoad(@Nonnull FileSource fileSource, boolean isFast, long byteSize, @Nonnull ESpecStepStatus status) {
			if (status.isFailure()) {
				errorNonFatal("ExperimentSpecification " + index + ": Failed to load file \"" + fileSource.getBasename() + "\"", status.getThrowable());
			} else {
				// Successful loads flagged isFast are not noted, so only the other loads appear
				// with their byte size.
				if (!isFast)
					GuiLogicTest.this.note("ExperimentSpecification " + index + ": Successfully loaded file \"" + fileSource.getBasename() + "\" (" + byteSize + " byte)");
			}
		}
		
		@Override
		public void onPostFileLoadAll(boolean success) {
			if (!success) {
				GuiLogicTest.this.errorNonFatal("ExperimentSpecification " + index + ": Failed to load all files.");
			} else {
				GuiLogicTest.this.note("ExperimentSpecification " + index + ": Successfully finished loading files.");
			}
		}
		
		@Override
		public void onPreRSpec() {
			GuiLogicTest.this.note("ExperimentSpecification " + index + ": Start Provisioning RSpec.");
		}
		
		@Override
		public void onRequestRSpecKnown(@Nonnull RspecSpec rspecSpec, @Nonnull String requestRspec) {
			// Only fills a missing request RSpec, so one built from the config keeps priority;
			// this is how specification-only resources get the requestRspec that checkManifest
			// asserts.
			if (resourceInfo.requestRspec == null)
				resourceInfo.requestRspec = requestRspec;
		}
		
		@Override
		public void onPostRSpec(@Nonnull RspecSpec rspec, @Nonnull ESpecStepStatus status) {
			if (status.isFailure())
				errorNonFatal("Failed setting up experiment resources", status.getThrowable());
		}
		
		@Override
		public void onPostRspecAll(boolean success, @Nonnull List<String> allNodeClientIds) {
			if (!success) {
				errorNonFatal("ExperimentSpecification " + index + ": Failed to Provision RSpec");
			} else {
				note("ExperimentSpecification " + index + ": Succesfully Provisioned RSpec with nodes " + allNodeClientIds.stream().collect(Collectors.joining(", ")));
			}
		}
		
		@Override
		public void onPreDir() {
			note("ExperimentSpecification " + index + ": Start dir setup.");
		}
		
		/**
		 * No-op, like the other empty callbacks below: per-node start events get no log entry,
		 * only results are reported.
		 */
		@Override
		public void onPreDirNode(@Nonnull String nodeClientId) {
		}
		
		@Override
		public void onPreDir(long logEventId, @Nonnull DirSpec dir, @Nonnull String fullPath, @Nonnull String nodeClientId) {
		}
		
		@Override
		public void onPostDir(long logEventId, @Nonnull DirSpec dir, @Nonnull String fullPath, @Nonnull String nodeClientId, @Nonnull ESpecStepStatus status) {
			if (status.isFailure()) {
				errorNonFatal("ExperimentSpecification " + index + ": (on \"" + nodeClientId + "\") Failed to setup dir at \"" + fullPath + "\"", status.getThrowable());
			} else {
				note("ExperimentSpecification " + index + ": (on \"" + nodeClientId + "\") Succesfully setup dir at \"" + fullPath + "\"");
			}
		}
		
		@Override
		public void onPostDirNode(@Nonnull String nodeClientId, boolean success) {
		}
		
		@Override
		public void onPostDirAll(boolean success) {
			if (!success) {
				errorNonFatal("ExperimentSpecification " + index + ": Failed to setup dirs");
			} else {
				note("ExperimentSpecification " + index + ": Succesfully setup dirs");
			}
		}
		
		@Override
		public void onPreUpload() {
			note("ExperimentSpecification " + index + ": Start upload(s).");
		}
		
		@Override
		public void onPreUploadNode(@Nonnull String nodeClientId) {
		}
		
		@Override
		public void onPreUpload(long logEventId, @Nonnull UploadLikeSpec uploadSpec, @Nonnull String fullPath, @Nonnull String nodeClientId, @Nonnull UploadProgressTracker uploadProgressTracker) {
		}
		
		@Override
		public void onPostUpload(long logEventId, @Nonnull UploadLikeSpec uploadSpec, @Nonnull String fullPath, @Nonnull String nodeClientId, @Nonnull ESpecStepStatus status) {
			if (status.isFailure()) {
				errorNonFatal("ExperimentSpecification " + index + ": (on \"" + nodeClientId + "\") Failed to upload file \"" + uploadSpec.getDesc() + "\" at \"" + fullPath + "\"");
			} else {
				note("ExperimentSpecification " + index + ": (on \"" + nodeClientId + "\") Succesfully uploaded file \"" + uploadSpec.getDesc() + "\" at \"" + fullPath + "\"");
			}
		}
		
		@Override
		public void onPostUploadNode(@Nonnull String nodeClientId, boolean success) {
		}
		
		@Override
		public void onPostUploadAll(boolean success) {
			if (!success) {
				errorNonFatal("ExperimentSpecification " + index + ": Failed to upload at least one file to one node");
			} else {
				note("ExperimentSpecification " + index + ": Succesfully uploaded files");
			}
		}
		
		@Override
		public void onPreExecute() {
			note("ExperimentSpecification " + index + ": Start execute(s).");
		}
		
		@Override
		public void onPreExecute(long logEventId, @Nonnull ExecuteSpec executeSpec, @Nonnull String fullExecutablePath, @Nullable String fullLogPath, @Nonnull String nodeClientId, @Nonnull LimitedLiveLog currentLog) {
		}
		
		@Override
		public void onPostExecute(long logEventId, @Nonnull ExecuteSpec executeSpec, @Nonnull String fullPath, @Nullable String fullLogPath, @Nonnull String nodeClientId, int exitStatus, @Nonnull ESpecStepStatus status) {
			if (status.isFailure()) {
				errorNonFatal("ExperimentSpecification " + index + ": (on \"" + nodeClientId + "\") Failed to execute script \"" + executeSpec.getDesc() + "\" at \"" + fullPath + "\" exitStatus=" + exitStatus, status.getThrowable());
			} else {
				note("ExperimentSpecification " + index + ": (on \"" + nodeClientId + "\") Succesfully executed script \"" + executeSpec.getDesc() + "\" at \"" + fullPath + "\" exitStatus=" + exitStatus);
			}
		}
		
		@Override
		public void onPostExecuteStepAll(@Nonnull ExecuteSpec executeSpec, boolean success) {
			if (!success) {
				errorNonFatal("ExperimentSpecification " + index + ": Failed to execute script \"" + executeSpec.getDesc() + "\" on at least one node");
			} else {
				note("ExperimentSpecification " + index + ": Succesfully executed script \"" + executeSpec.getDesc() + "\" on all nodes");
			}
		}
		
		@Override
		public void onPostExecuteAll(boolean success) {
			if (!success) {
				errorNonFatal("ExperimentSpecification " + index + ": Failed to execute at least one script on at least one node");
			} else {
				note("ExperimentSpecification " + index + ": Succesfully executed all scripts");
			}
		}
		
		@Override
		public void onPreAnsible() {
			note("ExperimentSpecification " + index + ": Start ansible(s).");
		}
		
		@Override
		public void onPreAnsiblePlaybook(long logEventId, @Nonnull AnsiblePlaybookSpec ansiblePlaybookSpec, @Nonnull String fullPlaybookPath, @Nullable String fullLogPath, @Nonnull String nodeClientId, @Nonnull LimitedLiveLog currentLog) {
		}
		
		@Override
		public void onPostAnsiblePlaybook(long logEventId, @Nonnull AnsiblePlaybookSpec ansiblePlaybookSpec, @Nonnull String fullPath, @Nullable String fullLogPath, @Nonnull String nodeClientId, @Nonnull ESpecStepStatus status) {
			// Every playbook run, successful or not, is recorded for the ansible step; a failure
			// also sets atLeastOneFailingAnsibleRun so that runExperiment defers its verdict.
			ESpecAnsibleRunInfo info = new ESpecAnsibleRunInfo(resourceInfo, ansiblePlaybookSpec, fullPath, fullLogPath, nodeClientId, status);
			eSpecAnsibleRunInfos.add(info);
			if (status.isFailure()) {
				resourceInfo.atLeastOneFailingAnsibleRun = true;
				note("ExperimentSpecification " + index + ": (on \"" + nodeClientId + "\") Failed to execute ansible playbook \"" + ansiblePlaybookSpec.getDesc() + "\" at \"" + fullPath + "\"", status.getThrowable());
			} else {
				note("ExperimentSpecification " + index + ": (on \"" + nodeClientId + "\") Succesfully executed ansible playbook \"" + ansiblePlaybookSpec.getDesc() + "\" at \"" + fullPath + "\"");
			}
		}
		
		@Override
		public void onPostAnsibleAll(boolean success) {
			if (!success) {
				// Unlike the other summary callbacks, a playbook failure here is only noted; the
				// ansible step raises the errors for each run.
				note("ExperimentSpecification " + index + ": Failed to ansible at least one script on at least one node");
			} else {
				note("ExperimentSpecification " + index + ": Succesfully ansibled all scripts");
			}
		}
	}
	
	/**
	 * Record of one playbook run from an experiment specification: the owning resource, the
	 * playbook spec, the playbook and log paths on the node, the node's client_id and the step
	 * status. The ansible step uses the log path to download output and isSuccess for the verdict.
	 */
	private static class ESpecAnsibleRunInfo {
		@Nonnull
		private ResourceInfo resourceInfo;
		@Nonnull
		private AnsiblePlaybookSpec ansiblePlaybookSpec;
		@Nonnull
		private String fullPath;
		@Nullable
		private String fullLogPath;
		@Nonnull
		private String nodeClientId;
		@Nonnull
		private ESpecLogListener.ESpecStepStatus status;
		
		public ESpecAnsibleRunInfo(@Nonnull ResourceInfo resourceInfo,
								   @Nonnull AnsiblePlaybookSpec ansiblePlaybookSpec, @Nonnull String fullPath,
								   @Nullable String fullLogPath, @Nonnull String nodeClientId,
								   @Nonnull ESpecLogListener.ESpecStepStatus status) {
			this.resourceInfo = resourceInfo;
			this.ansiblePlaybookSpec = ansiblePlaybookSpec;
			this.fullPath = fullPath;
			this.fullLogPath = fullLogPath;
			this.nodeClientId = nodeClientId;
			this.status = status;
		}
		
		@Nonnull
		public AnsiblePlaybookSpec getAnsiblePlaybookSpec() {
			return ansiblePlaybookSpec;
		}
		
		@Nonnull
		public String getFullPath() {
			return fullPath;
		}
		
		@Nullable
		public String getFullLogPath() {
			return fullLogPath;
		}
		
		@Nonnull
		public String getNodeClientId() {
			return nodeClientId;
		}
		
		@Nonnull
		public ESpecLogListener.ESpecStepStatus getStatus() {
			return status;
		}
		
		/**
		 * Delegates to the status captured when the run finished.
		 */
		public boolean isSuccess() {
			return status.isSuccess();
		}
	}
}
