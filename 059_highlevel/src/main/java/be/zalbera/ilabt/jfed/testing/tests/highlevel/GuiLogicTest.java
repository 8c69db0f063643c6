/*
 * Runs an end-to-end automated test built on the experiment-setup logic of the GUI editor. For
 * each configured resource it builds or fetches a request RSpec, finds a project, creates and
 * starts an experiment, waits until it is ready, checks the manifest, tests node login and Ansible
 * playbooks, and finally deletes the experiment. The test methods run in the order set by the
 * dependency lists in their annotations. They share state through one ResourceInfo per resource,
 * built in setUp and filled in step by step. A private Guice injector is built over a no-save copy
 * of the preferences, so the proxy settings from the test config apply only to this test. ESpec
 * and link-test listeners turn experiment events into notes, errors and extra results on the
 * current test result.
 */
package be.zalbera.ilabt.jfed.testing.tests.highlevel;

import be.zalbera.ilabt.jfed.call_log_output.LogOutput;
import be.zalbera.ilabt.jfed.espec.bundle.ESpecBundle;
import be.zalbera.ilabt.jfed.espec.model.AnsiblePlaybookSpec;
import be.zalbera.ilabt.jfed.espec.model.DirSpec;
import be.zalbera.ilabt.jfed.espec.model.ExecuteSpec;
import be.zalbera.ilabt.jfed.espec.model.FileSource;
import be.zalbera.ilabt.jfed.espec.model.RspecSpec;
import be.zalbera.ilabt.jfed.espec.model.UploadLikeSpec;
import be.zalbera.ilabt.jfed.espec.parser.ExperimentSpecificationParser;
import be.zalbera.ilabt.jfed.espec.util.ESpecLogListener;
import be.zalbera.ilabt.jfed.espec.util.LimitedLiveLog;
import be.zalbera.ilabt.jfed.espec.util.UploadProgressTracker;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.experiment.setup.ExperimentSetupContext;
import be.zalbera.ilabt.jfed.experiment.setup.ExperimentSetupHelper;
import be.zalbera.ilabt.jfed.experiment.setup.ExperimentSetupLogger;
import be.zalbera.ilabt.jfed.experiment.setup.config.RequestRSpec;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedExperimenterGuiConfigProvider;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfigImpl;
import be.zalbera.ilabt.jfed.experimenter_gui.config.UserInfoProvider;
import be.zalbera.ilabt.jfed.experimenter_gui.config.util.GuiConfigRSpecGenerator;
import be.zalbera.ilabt.jfed.experimenter_gui.config.util.GuiConfigStitchingTestRSpecGenerator;
import be.zalbera.ilabt.jfed.experimenter_gui.config.util.TestbedNodesMapsFetcher;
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
import be.zalbera.ilabt.jfed.highlevel.jobs.JobWithSshConnectionManager;
import be.zalbera.ilabt.jfed.highlevel.jobs.SetupSoftwareExperimentJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.TestLinksJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.link_test.LinkTestListener;
import be.zalbera.ilabt.jfed.highlevel.jobs.parts.ExperimentPartControllerManager;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.JobState;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.JobStateFactory;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;
import be.zalbera.ilabt.jfed.highlevel.util.ProxySocketFactoryProvider;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.AggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticAggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticUserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.util.TargetAuthority;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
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
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactoryFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.imutable_impl.ImmutableModelRspec;
import be.zalbera.ilabt.jfed.rspec.rspec_source.AdvertisementRspecSource;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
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
import be.zalbera.ilabt.jfed.testing.tests.highlevel.config.GuiLogicTestConfig;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.TextUtil;
import be.zalbera.ilabt.jfed.util.AnsibleFileWriter;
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

import javafx.collections.ListChangeListener;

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
 * The generic argument fixes which JSON config class the base test works with. Every field below
 * lives for one test run and is shared by the ordered test methods.
 */
public class GuiLogicTest extends AbstractHLTest<GuiLogicTestConfig> {
    private static final Logger LOG = LoggerFactory.getLogger(GuiLogicTest.class);

    /**
     * Resolved once in the constructor from the test user. createExperiment uses it as the
     * authority when it builds slice names.
     */
    @Nonnull
    private final Server userAuthorityServer;
    /**
     * This and the next two services come from configInjector, not from the injector passed in, so
     * they see the preference copy made by setupPreferences.
     */
    @Nonnull
    private final TestbedInfoSource testbedInfoSource;
    @Nonnull
    private final AuthorityFinder authorityFinder;
    @Nonnull
    private final SfaModel sfaModel;
    /**
     * The injected factory handed to every ExperimentSetupHelper. writeAnsibleFiles declares a
     * local variable with the same name that shadows this field.
     */
    @Nonnull
    private final RspecFactory rspecFactory;
    /**
     * Holds the no-save copy returned by setupPreferences. That method returns null when the
     * injected JFedPreferences is not a JFedCorePreferences.
     */
    @Nonnull
    private final JFedCorePreferences configJFedPreferences;
    /**
     * Built by createInjector in the constructor. Every later getInstance call in this class goes
     * through it, so it must exist before the three lookups that follow it in the constructor.
     */
    @Nonnull
    private final Injector configInjector;
    /**
     * Used by setupAnsible to find the local ansible-playbook executable.
     */
    @Nonnull
    private final AutomatedTestExternalExecutableLocations automatedTestExternalExecutableLocations;
    /**
     * Filled by ESpecLogToTest.onPostAnsiblePlaybook while experiments run, and read later by
     * ansible() to fetch each playbook log from its node. It is shared by all resources and never
     * cleared.
     */
    @Nonnull
    private final List<ESpecAnsibleRunInfo> eSpecAnsibleRunInfos = new ArrayList<>();

    /**
     * Order matters here. setupPreferences reads getTestConfig() and createInjector binds
     * geniUserProvider, and both are available only after super(...) has stored them. The
     * preference copy must exist before the injector is created from it. A null user, or a user
     * with no authority server, stops construction with IllegalStateException.
     */
    @Inject
    public GuiLogicTest(@Nonnull Injector originalInjector,
                        @Nonnull be.zalbera.ilabt.jfed.log.Logger logger,
                        @Nonnull RspecFactory rspecFactory,
                        @Nullable TargetAuthority testedAuthority,
                        @Nonnull GeniUserProvider geniUserProvider,
                        @Nonnull GuiLogicTestConfig testConfig,
                        @Nonnull AutomatedTestExternalExecutableLocations automatedTestExternalExecutableLocations) {
        super(logger, testedAuthority, geniUserProvider, testConfig );
        this.rspecFactory = rspecFactory;

        this.configJFedPreferences = setupPreferences(originalInjector);
        this.configInjector = createInjector(configJFedPreferences);
        this.testbedInfoSource = configInjector.getInstance(TestbedInfoSource.class);
        this.authorityFinder = configInjector.getInstance(AuthorityFinder.class);
        this.sfaModel = configInjector.getInstance(SfaModel.class);
        this.automatedTestExternalExecutableLocations = automatedTestExternalExecutableLocations;

        if (this.user == null)
            throw new IllegalStateException("User is null");
        // getUserAuthorityServer may return null, so it is checked before it is stored in the
        // @Nonnull field used for slice naming.
        Server uas = this.user.getUserAuthorityServer();
        if (uas == null)
            throw new IllegalStateException("User has no Authority Server");
        this.userAuthorityServer = uas;
    }

    /**
     * Records a small boolean extra result under the key notEnoughFreeResourcesDetected. Several
     * steps call it, so one run can add it more than once.
     */
    private void setNotEnoughFreeResourcesDetected() {
        currentTestResult.addExtraResult(new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
                .setKey("notEnoughFreeResourcesDetected").setValue(true).setLarge(false));
    }

    /**
     * A Jackson mapper configured by Dropwizard. It is shared by config parsing and by JSON
     * extraction from Ansible output.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();


    //helper class to keep all information related to the request of an individual resource
    private class ResourceInfo extends ExperimentSetupContext {
        /**
         * The position in the filtered resource list, assigned in setUp. It is used in log text,
         * in ESpec report ids and in error messages about the merged request RSpec.
         */
        private final int index; // starts at 0
        /**
         * The config of this resource, also handed to ExperimentSetupHelper as its setup config.
         */
        @NotNull
        private final GuiLogicTestConfig.Resource config;
        /**
         * Created in getRspec. findProject, createExperiment, startExperiment and
         * mustWaitForExperiment all go through it, which is why those steps depend on getRspec.
         */
        private ExperimentSetupHelper experimentSetupHelper;

        /**
         * Set in createExperiment only when the resource has an ESpec. runExperiment checks it for
         * null before embedding the ESpec log.
         */
        private ESpecLogToTestMethodResult eSpecLogHandler;
        /**
         * Set in createExperiment only when getRunLinkTest() is true, and registered there as the
         * experiment's link-test listener.
         */
        private LinkTestResultToTest linkTestResultToTest;

        /**
         * Set by ESpecLogToTest when an ESpec Ansible step fails. runExperiment then turns an
         * experiment failure into a warning, and ansible() reports the failure later.
         */
        public boolean atLeastOneFailingAnsibleRun = false;

        public ResourceInfo(int index, @NotNull GuiLogicTestConfig.Resource config) {
            this.index = index;
            this.config = config;
        }

        /**
         * These getters expose the inherited flags as method references for the allMatch and
         * anyMatch calls in runExperiment and deleteExperiment.
         */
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
     * Built in setUp with one entry per non-null configured resource, in config order. Entry 0
     * alone is used for node login, for the Ansible proxy check and as the base of the merged
     * request RSpec.
     */
    private List<ResourceInfo> resourceInfos;

    /**
     * Static description of this test type. parseApiTestConfig wraps a Jackson IOException in a
     * RuntimeException, so a malformed JSON config fails at once instead of returning null.
     */
    private static final ApiTestMetaData metadata = new ApiTestMetaData<GuiLogicTestConfig>() {
        @Nonnull
        @Override
        public String getTestDescription() {
            return "A test using the jFed GUI Editor logic. This will reserve resources, test login, and delete them again.";
        }

        @Nonnull
        @Override
        public Class<GuiLogicTestConfig> getConfigClass() {
            return GuiLogicTestConfig.class;
        }

        @Override
        @Nonnull
        public GuiLogicTestConfig parseApiTestConfig(@Nonnull String apiTestConfigString) {
            try {
                return MAPPER.readValue(apiTestConfigString, GuiLogicTestConfig.class);
            } catch (IOException e) {
                throw new RuntimeException("Invalid Test config", e);
            }
        }

        @Nonnull
        @Override
        public ApiTestConfigEditor<GuiLogicTestConfig> getApiTestConfigEditor() {
            // Edits the config as raw JSON mapped onto GuiLogicTestConfig.
            return new JsonTestConfigEditor<>(GuiLogicTestConfig.class);
        }
    };

    /**
     * Static accessor, so the test type can be described without building an instance.
     */
    public static ApiTestMetaData getMetaData() {
        return metadata;
    }

    /**
     * Resolved from configInjector, so the wrappers it creates use this test's preference copy and
     * user provider.
     */
    public AutomaticUserAndSliceApiWrapper.AutomaticUserAndSliceApiWrapperFactory getAutomaticUserAndSliceApiWrapperFactory() {
        return configInjector.getInstance(AutomaticUserAndSliceApiWrapper.BasicAutomaticUserAndSliceApiWrapperFactory.class);
    }

    /**
     * Copies the injected preferences without save-back and maps the two proxy modes from the
     * config onto the SSH proxy preference keys. USER_AUTHORITY becomes ALWAYS, any other
     * non-MANUAL mode becomes NEVER, and MANUAL is rejected for both keys. If the injected
     * preferences are not JFedCorePreferences, nothing is copied or checked and null is returned.
     */
    private JFedCorePreferences setupPreferences(Injector injector) {
        JFedPreferences basePrefs = injector.getInstance(JFedPreferences.class);
        JFedCorePreferences newJFedPreferences = null;
        if (basePrefs instanceof JFedCorePreferences) {
            newJFedPreferences = ((JFedCorePreferences) basePrefs).makeNoSaveCopy();
        }

        if (newJFedPreferences != null) {
            // Both MANUAL checks run before any key is written, so a rejected mode throws while
            // the copy is still untouched and construction fails.
            if (getTestConfig().getAmConnectionProxy().getMode().equals(Proxy.ProxyMode.MANUAL)) {
                throw new RuntimeException("Option amConnectionProxy.mode == " + Proxy.ProxyMode.MANUAL + " is not supported");
            }
            if (getTestConfig().getNodeLoginTest().getProxy().getMode().equals(Proxy.ProxyMode.MANUAL)) {
                throw new RuntimeException("Option nodeLoginTest.proxy.mode == " + Proxy.ProxyMode.MANUAL + " is not supported");
            }

            // Set from amConnectionProxy, the proxy the log line calls the "call" proxy. For
            // example, mode USER_AUTHORITY stores "ALWAYS" and any other accepted mode stores
            // "NEVER".
            newJFedPreferences.setString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_JFED, getTestConfig().getAmConnectionProxy().getMode().equals(Proxy.ProxyMode.USER_AUTHORITY) ? "ALWAYS" : "NEVER");
            LOG.debug("Set usage of \"call\" proxy to: " + newJFedPreferences.getString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_JFED));

            // Set the same way from nodeLoginTest.proxy, independently of the value above, so the
            // two can differ.
            newJFedPreferences.setString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_SSH, getTestConfig().getNodeLoginTest().getProxy().getMode().equals(Proxy.ProxyMode.USER_AUTHORITY) ? "ALWAYS" : "NEVER");
            LOG.debug("Set usage of SSH proxy to: " + newJFedPreferences.getString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_SSH));
        }

        return newJFedPreferences;
    }

    /**
     * Combines the low-level, high-level and SFA-only modules with bindings for this test's user
     * provider and preference copy. The copy is bound as both JFedPreferences and
     * JFedCorePreferences. The logger binding is then overridden with the test logger. After
     * creation it reads the logger and the preferences back and fails fatally unless they are the
     * very same instances, which confirms that these bindings took effect.
     */
    private Injector createInjector(JFedCorePreferences configPreferences) {
        List<com.google.inject.Module> minimalModules = new ArrayList<>();

        minimalModules.add(new LowLevelModule());
        minimalModules.add(new HighLevelModule());
        minimalModules.add(new SfaOnlyExperimentModule());
        // geniUserProvider is set by the superclass constructor, so this lambda captures a value
        // that already exists.
        minimalModules.add(binder -> binder.bind(GeniUserProvider.class).toInstance(geniUserProvider));
        minimalModules.add(binder -> binder.bind(JFedPreferences.class).toInstance(configPreferences));
        minimalModules.add(binder -> binder.bind(JFedCorePreferences.class).toInstance(configPreferences));

        // override logger
        AbstractModule loggerOverride = new AbstractModule() {
            @Override
            protected void configure() {
                // getLogger() must be a JavaFXLogger. It is bound under both types so that classes
                // asking for either one get the same test logger. Any other logger type makes
                // configure throw a RuntimeException.
                bind(be.zalbera.ilabt.jfed.log.Logger.class).toInstance(getLogger());
                if(getLogger() instanceof JavaFXLogger){
                    bind(JavaFXLogger.class).toInstance((JavaFXLogger)getLogger());
                } else {
                    throw new RuntimeException("Expected getLogger() to be a JavaFXLogger.");
                }
            }
        };

        // Modules.override lets the logger binding replace a Logger binding from the base modules
        // instead of clashing with it as a duplicate.
        Injector resInjector = Guice.createInjector(Modules.override(minimalModules).with(loggerOverride));

        assertNotNull(resInjector);
        LOG.debug("Created injector");

        be.zalbera.ilabt.jfed.log.Logger injectorLogger = resInjector.getInstance(be.zalbera.ilabt.jfed.log.Logger.class);
        // This is an identity check, not equals: the exact test logger instance must come back
        // from the injector.
        if (getLogger() != injectorLogger) {
            errorFatal("Invalid logger in injector");
        } else {
            LOG.debug("Logger OK");
        }

        JFedPreferences injectorPreferences = resInjector.getInstance(JFedPreferences.class);
        if (configPreferences != injectorPreferences) {
            errorFatal("Invalid JFedPreferences in injector");
        } else {
            LOG.debug("JFedPreferences OK");
        }

        return resInjector;
    }

    /**
     * Validates the config and builds resourceInfos before any test method runs. It also creates
     * the shared NodeLoginTestStep and prepares every Ansible test config, so playbook download or
     * git failures surface here rather than in ansible().
     */
    @Override
    public void setUp() throws Exception
    {
        assertNotNull(geniUserProvider, "No user specified for test");
        assertNotNull(user, "No user specified for test");
        assertNotNull(getTestedAuthority(), "No target server specified for test");
        assertNotNull(getTestConfig(), "no test config");
        assertTrue(getTestConfig().isValid(), "Test config is not valid");
        assertNotEmpty(getTestConfig().getResources(), "Configuration error: no Resource config");
        // The AtomicInteger lets the lambda number the resources. Nulls are filtered out first, so
        // the indexes stay consecutive: three non-null resources get 0, 1 and 2.
        AtomicInteger index = new AtomicInteger(0);
        resourceInfos = getTestConfig().getResources().stream()
                .filter(Objects::nonNull)
                .map(r -> new ResourceInfo(index.getAndIncrement(), r))
                .collect(Collectors.toList());
        // A shorter list means at least one null entry was dropped. That is reported as a
        // configuration error.
        assertEquals(resourceInfos.size(), getTestConfig().getResources().size(), "Configuration error: some of the Resources in the config where null");
        assertNotEmpty(resourceInfos, "bug");
        // One login step is shared by all resources. createExperiment puts its public SSH key into
        // every slice.
        nodeLoginTestStep = new NodeLoginTestStep(this, getTestConfig().generateNodeLoginTestStepConfig(geniUserProvider));

        // Every resource must have provisioning enabled. No code path here handles a disabled
        // provision step.
        for(ResourceInfo resourceInfo: resourceInfos){
            assertTrue(resourceInfo.config.getProvision().isEnabled(), "A disabled provision step is currently not supported.");
        }

        // Runs for disabled tests too, because setupAnsible registers an AnsibleInfo for every
        // config before it checks isEnabled.
        for(GuiLogicTestConfig.AnsibleTest ansibleTestConfig: getTestConfig().getAnsibleTests()) {
            setupAnsible(ansibleTestConfig);
        }
    }

    /**
     * Built lazily by getGuiConfig and then reused by every RSpec generator this test creates.
     */
    private JFedGuiConfig cachedGuiConfig = null;

    /**
     * Stays null unless some resource generates its request from the advertisement. It is passed
     * to every ExperimentSetupHelper either way.
     */
    private AdvertisementRspecSource advertisementRspecSource;

    /**
     * Builds the GUI config once from configInjector services and caches it for later calls. The
     * user info provider gets the extra flag dev-testbeds before the config provider is built with
     * it, so that flag is part of the config from the start.
     */
    private JFedGuiConfig getGuiConfig(){
        if(cachedGuiConfig != null)
            return cachedGuiConfig;

        JFedPreferences jFedPreferences = configInjector.getInstance(JFedPreferences.class);
        ConnectivityDetector connectivityDetector = configInjector.getInstance(ConnectivityDetector.class);
        UserInfoProvider userInfoProvider = configInjector.getInstance(UserInfoProvider.class);
        userInfoProvider.addExtraFlags("dev-testbeds");
        URL webApiUrl = configInjector.getInstance(Key.get(URL.class, Names.named("noClientAuthWebApiUrl")));
        FedmonWebApiClient fedmonWebApiClient = configInjector.getInstance(FedmonWebApiClient.class);

        // Throws a NullPointerException with a message here, rather than handing null to the
        // config provider.
        if(this.geniUserProvider == null)
            throw new NullPointerException("geniUserProvider may not be null");

        JFedExperimenterGuiConfigProvider jFedExperimenterGuiConfigProvider = new JFedExperimenterGuiConfigProvider(
                this.geniUserProvider,
                jFedPreferences,
                connectivityDetector,
                userInfoProvider,
                webApiUrl,
                this.logger,
                false
        );

        TestbedNodesMapsFetcher testbedNodesMapsFetcher = new TestbedNodesMapsFetcher(connectivityDetector);
        cachedGuiConfig = new JFedGuiConfigImpl(testbedInfoSource, authorityFinder, jFedExperimenterGuiConfigProvider, testbedNodesMapsFetcher, fedmonWebApiClient);
        return cachedGuiConfig;
    }

    /**
     * Returns a factory whose two generators both use the cached GUI config, so that config is
     * built only when the first generator is created. getRspec passes it to each helper as a
     * method reference, and the helper calls it when it needs a generator.
     */
    private RSpecGeneratorFactory getRSpecGeneratorFactory() {
        return new RSpecGeneratorFactory() {
            @Nonnull
            @Override
            public RSpecGenerator createRSpecGenerator() {
                return new GuiConfigRSpecGenerator(
                        getGuiConfig(),
                        authorityFinder, testbedInfoSource);
            }

            @Nonnull
            @Override
            public StitchingTestRSpecGenerator createStitchingTestRSpecGenerator() {
                return new GuiConfigStitchingTestRSpecGenerator(
                        getGuiConfig(),
                        authorityFinder, testbedInfoSource);
            }
        };
    }

    /**
     * Does work only if at least one resource's request RSpec source is
     * GENERATE_USING_ADVERTISEMENT. In that case it fetches the user credentials, calls
     * ListResources on the tested authority and keeps the reply as a BASIC advertisement source
     * for getRspec. With no such resource it adds a note and returns, and the field stays null.
     */
    @ApiTest.Test(groups = {"init"})
    public void fetchAdvertisementRspec() throws JFedException {
        boolean needAdvertisementRspec = false;
        for(ResourceInfo resourceInfo : resourceInfos) {
            RequestRSpec rspecConfig = resourceInfo.config.getRequestRSpec();
            if (rspecConfig != null) {
                // One match is enough, because the single advertisement from the tested authority
                // serves every resource.
                if (rspecConfig.getSource() == RequestRSpec.RequestRSpecSource.GENERATE_USING_ADVERTISEMENT) {
                    needAdvertisementRspec = true;
                    break;
                }
            }
        }

        if(!needAdvertisementRspec){
            note("Advertisement RSpec not needed. Will do nothing here.");
            return;
        }

        // ----- getting user credentials

        UserAndSliceApiWrapper userAndSliceApiWrapper = getAutomaticUserAndSliceApiWrapperFactory().create();

        assertNotNull(user, "internal error");
        GeniUrn userUrn = user.getUserUrn();

        // Credentials come from a wrapper built from configInjector, so this test's proxy
        // preferences apply to the call.
        List<AnyCredential> userCredentials = userAndSliceApiWrapper.getUserCredentials(logger, userUrn);

        // ----- fetch advertisement RSpec

        AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory amWrapperFact = configInjector.getInstance(AutomaticAggregateManagerWrapper.BasicAutomaticAggregateManagerWrapperFactory.class);
        AggregateManagerWrapper amWrapper = amWrapperFact.create(testedAuthority.getServerToConnect());
        String advertismentRspec = amWrapper.listResources(userCredentials, true);
        // A null reply is fatal. The explicit return keeps the field unset even if errorFatal
        // returns.
        if (advertismentRspec == null) {
            errorFatal("ListResources call did not return an advertisement RSpec");
            return;
        }
        advertisementRspecSource = new AdvertisementRspecSource(advertismentRspec, ModelRspecType.BASIC);
    }

    /**
     * Created in setUp and shared by createExperiment (public key), checkManifest (manifest
     * parsing), login, and the Ansible steps (private key and username).
     */
    NodeLoginTestStep nodeLoginTestStep;

    /**
     * Creates one ExperimentSetupHelper per resource, wired to an ExperimentSetupLogger that
     * writes to this test's result. It then asks each helper for its request RSpec against the
     * tested authority's default component manager. It hard-depends on fetchAdvertisementRspec so
     * the advertisement field is settled first. Fixed node component ids from all helpers are
     * gathered into one extra result.
     */
    @ApiTest.Test(groups = {"init", "rspec"}, hardDepends = {"fetchAdvertisementRspec"})
    public void getRspec()
            throws GeniUrn.GeniUrnParseException, ESpecBundle.ESpecBundleInitException, InterruptedException, IOException, ExperimentSpecificationParser.ExperimentSpecificationParseException {
        if (user == null)
            fatalError("No test user");

        // Adapts the helper's logging calls to this test: fatal ends the test method, error is
        // non-fatal, info becomes a note, warn becomes a warning, and debug goes straight into the
        // result log.
        ExperimentSetupLogger experimentSetupLogger = new ExperimentSetupLogger() {
            @Override
            public void fatal(@Nullable String val, @Nullable Throwable t) {
                errorFatal(val, t);
            }

            @Override
            public void logExtraText(@Nonnull String name, @Nonnull Object value, boolean large) {
                currentTestResult.addExtraResult(new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
                        .setKey(name).setValue(value).setLarge(true).setHttpMediaTypeToText()
                );
            }

            @Override
            public void logExtraXml(@Nonnull String name, @Nonnull Object value, boolean large) {
                currentTestResult.addExtraResult(new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
                        .setKey(name).setValue(value).setLarge(true).setHttpMediaTypeToXml()
                );
            }

            @Override
            public void logExtraHtml(@Nonnull String name, @Nonnull Object value, boolean large) {
                currentTestResult.addExtraResult(new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
                        .setKey(name).setValue(value).setLarge(true).setHttpMediaTypeToHtml()
                );
            }

            @Override
            public void logExtraJson(@Nonnull String name, @Nonnull Object value, boolean large) {
                currentTestResult.addExtraResult(new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
                        .setKey(name).setValue(value).setLarge(true).setHttpMediaTypeToJson()
                );
            }

            @Override
            public void debug(@Nullable String val, @Nullable Throwable t, boolean formatAsCode) {
                currentTestResult.addLogLine(LogOutput.LogLineType.DEBUG, val, t, formatAsCode);
            }

            @Override
            public void info(@Nullable String val, @Nullable Throwable t, boolean formatAsCode) {
                note(val, t, formatAsCode);
            }

            @Override
            public void warn(@Nullable String val, @Nullable Throwable t, boolean formatAsCode) {
                // The call is qualified because a plain warn inside the anonymous class would
                // resolve to this same override and recurse.
                GuiLogicTest.this.warn(val, t, formatAsCode);
            }

            @Override
            public void error(@Nullable String val, @Nullable Throwable t, boolean formatAsCode) {
                errorNonFatal(val, t, formatAsCode);
            }
        };

        List<String> allRequestedNodeComponentIds = new ArrayList<>();
        int resourceIndex = 0;
        for(ResourceInfo resourceInfo: resourceInfos) {
            // The prefix is empty when there is one resource and is the resource position
            // otherwise, for example "0" and "1" for two resources. The ResourceInfo is passed as
            // the context, so the helper can fill in the request RSpec, the servers and the node
            // ids that the later steps read.
            resourceInfo.experimentSetupHelper = new ExperimentSetupHelper(
                    resourceInfos.size() < 2 ? "" : (""+resourceIndex),
                    experimentSetupLogger,
                    resourceInfo.config,
                    resourceInfo,
                    this::getRSpecGeneratorFactory, rspecFactory, this.advertisementRspecSource, this.testbedInfoSource, this.authorityFinder,
                    this.user, getAutomaticUserAndSliceApiWrapperFactory(),
                    sfaModel, getLogger());

            try {
                // If the helper throws, the finally still records a not-enough-resources flag
                // before the exception leaves this method.
                resourceInfo.experimentSetupHelper.getRspec(getTestedAuthority().getServerForRspecComponentManager().getDefaultComponentManagerUrn());
                allRequestedNodeComponentIds.addAll(resourceInfo.experimentSetupHelper.getContext().allRequestedNodeComponentIds);
            } finally {
                if (resourceInfo.experimentSetupHelper.isNotEnoughFreeResourcesDetected()) {
                    setNotEnoughFreeResourcesDetected();
                }
            }
            resourceIndex++;
        }

        try {
            // Kept in a try block because this extra only informs: a failure while building it
            // adds a note and does not fail getRspec.
            if (!allRequestedNodeComponentIds.isEmpty()) {
                currentTestResult.addExtraResult(new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
                        .setKey("rspec-request-fixed-nodes").setValue(allRequestedNodeComponentIds).setLarge(false));
            }
        } catch (Exception e) {
            note("Exception while totaling fixed nodes in request rspec", e);
        }
    }

    /**
     * Collects the component ids of manifest nodes that have one and records them as the
     * rspec-manifest-fixed-nodes extra. A null source, a null node list or no ids at all add
     * nothing. Any exception becomes a note, so this never fails checkManifest, which calls it
     * once per resource.
     */
    private void addManifestRspecFixedNodes(@Nullable ManifestRspecSource manifestRspecSource) {
        try {
            if (manifestRspecSource == null)
                return;
            List<BasicStringRspec.BasicNodeInfo> bni = manifestRspecSource.getBasicNodeInfo();
            if (bni == null)
                return;
            List<String> fixedNodesList = bni.stream()
                    .filter(Objects::nonNull)
                    .map(BasicStringRspec.BasicNodeInfo::getComponentId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            if (fixedNodesList.isEmpty())
                return;
            currentTestResult.addExtraResult(new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
                    .setKey("rspec-manifest-fixed-nodes").setValue(fixedNodesList).setLarge(false));
        } catch (Exception e) {
            note("Exception while extracting fixed nodes from manifest rspec", e);
        }
    }


    /**
     * Delegates to each helper in resource order. It needs getRspec because that is where the
     * helpers are created.
     */
    @ApiTest.Test(groups = {"init"}, hardDepends = {"getRspec"})
    public void findProject() {
        assertNotNull(user);

        for(ResourceInfo resourceInfo: resourceInfos) {
            resourceInfo.experimentSetupHelper.findProject();
        }
    }

    /**
     * For each resource it builds a slice name, creates the experiment with the shared login key
     * for the test user, and then attaches listeners. Log entries of the experiment are copied
     * into the test result as they are added. The ESpec and link-test listeners are registered
     * only when configured. resourceInfo.experiment is read only after the helper's
     * createExperiment call.
     */
    @ApiTest.Test(groups = {"init"}, hardDepends = {"getRspec", "findProject"})
    public void createExperiment() {
        assertNotNull(user);

        // Each resource gets its own one-letter prefix, 'g' for the first and 'h' for the second
        // and so on, so the slice names of one run differ.
        char sliceNamePrefix = 'g';
        for(ResourceInfo resourceInfo: resourceInfos) {
            // The default component managers of the servers in this resource's RSpec are passed
            // along with the user authority server. The resulting name is stored in the context,
            // where login and convertProxy read it.
            resourceInfo.sliceName = CommonAMTest.createSliceName(this, userAuthorityServer, ApiInfo.getDefaultComponentManagerForEach(resourceInfo.serversInRspec), "" + sliceNamePrefix, resourceInfo.maxNodeNameLength, null);
            sliceNamePrefix++;
            // The same public key goes into every resource's slice, so the one login step can
            // reach the nodes of all of them.
            List<String> sshKeys = Collections.singletonList(nodeLoginTestStep.getSshKeyHelper().getSshPublicKeyString());
            UserSpec userSpec = new UserSpec(user.getUserUrnString(), sshKeys);
            List<UserSpec> userSpecs = Collections.singletonList(userSpec);
            resourceInfo.experimentSetupHelper.createExperiment(resourceInfo.sliceName, userSpecs, true, false);

            // The cast selects the ListChangeListener overload of addListener. Each added JobState
            // is logged, while removals and permutations are ignored.
            resourceInfo.experiment.getLogEntries().addListener((ListChangeListener<JobState>) change -> {
                while (change.next()) {
                    if (change.wasAdded()) {
                        change.getAddedSubList().forEach(currentTestResult::addLogLine);
                    }
                }
            });

            if (resourceInfo.config.getESpec() != null) {
                // Collects the ESpec log of this resource as an embedded result. runExperiment
                // adds it to the test output once waiting ends.
                resourceInfo.eSpecLogHandler = new ESpecLogToTestMethodResult(
                        "Experiment Specification " + resourceInfo.index,
                        "Logging of ESpec execution for resource " + resourceInfo.index, null);
                // index the resulting reports per resource
                resourceInfo.eSpecLogHandler.setUniqueEspecId("" + resourceInfo.index);
                resourceInfo.experiment.addESpecLogListener(resourceInfo.eSpecLogHandler);
                // A second listener turns ESpec events into live notes and errors, and records
                // Ansible runs for the ansible step.
                resourceInfo.experiment.addESpecLogListener(new ESpecLogToTest(resourceInfo));
            }

            if (resourceInfo.config.getRunLinkTest()) {
                resourceInfo.linkTestResultToTest = new LinkTestResultToTest(resourceInfo);
                resourceInfo.experiment.addLinkTestListener(resourceInfo.linkTestResultToTest);
            }
        }
    }

    /**
     * Starts all experiments and then polls every 30 seconds until every one is over, any one
     * reports failure, or the longest configured waitForReady time runs out. It then embeds the
     * job reports and ESpec logs, applies the largest extra wait, and decides the outcome. Not
     * enough resources gives a warning, an ESpec Ansible failure is turned into a warning, and
     * other failures or a timeout are fatal.
     */
    @ApiTest.Test(groups = {"run"}, hardDepends = {"createExperiment"})
    public void runExperiment() {
        {
            // Confirms that the injector handed to the experiments still gives out the test
            // logger. A mismatch ends the method before any experiment starts.
            be.zalbera.ilabt.jfed.log.Logger injectorLogger = configInjector.getInstance(be.zalbera.ilabt.jfed.log.Logger.class);
            if (getLogger() != injectorLogger) {
                errorFatal("Logger check: Invalid logger in experimentController injector");
            } else {
                note("Logger check: OK");
            }
        }

        for(ResourceInfo resourceInfo: resourceInfos) {
            resourceInfo.experimentSetupHelper.startExperiment(configInjector);
        }

        // Both waits are maxima over the resources. For example, two resources set to 10 and 20
        // minutes share one 20-minute deadline.
        long maxTimeToWaitForReadyInMinutes = 0;
        long extraWaitTimeInSeconds = 0;
        for(ResourceInfo resourceInfo: resourceInfos) {
            // Resources with waiting disabled count as over at once, so they never hold up the
            // loop.
            if (!resourceInfo.config.getWaitForReady().isEnabled()) {
                resourceInfo.waitForExperimentIsOver = true;
            } else {
                if (resourceInfo.config.getWaitForReady().getMaxTimeMin() > maxTimeToWaitForReadyInMinutes)
                    maxTimeToWaitForReadyInMinutes = resourceInfo.config.getWaitForReady().getMaxTimeMin();

                if (resourceInfo.config.getWaitForReady().getExtraWaitTimeSeconds() > extraWaitTimeInSeconds)
                    extraWaitTimeInSeconds = resourceInfo.config.getWaitForReady().getExtraWaitTimeSeconds();
            }
        }

        // wait until ready
        if (maxTimeToWaitForReadyInMinutes > 0) {
            note("Start waiting (max " + maxTimeToWaitForReadyInMinutes + " minutes) for experiment(s) to become ready at " + new Date().toString());
        } else {
            note("Will not wait for experiment(s) to become ready.");
        }

        long now = System.currentTimeMillis();
        // When the maximum is 0 the deadline equals now, so the loop body never runs and the
        // allDone value computed next decides the outcome.
        long deadline = now + maxTimeToWaitForReadyInMinutes * 60 * 1000;

        boolean allDone = resourceInfos.stream().allMatch(ResourceInfo::isWaitForExperimentOver);
        boolean sawFailure = false;
        // The loop only reads the context flags waitForExperimentIsOver and sawFailure. Progress
        // therefore depends on mustWaitForExperiment updating them on each call.
        while (now < deadline && !allDone && !sawFailure) {
            for(ResourceInfo resourceInfo: resourceInfos) {
                resourceInfo.experimentSetupHelper.mustWaitForExperiment();
                // The non-short-circuit OR keeps any earlier failure. One failed resource stops
                // the waiting for all of them.
                sawFailure = sawFailure | resourceInfo.sawFailure;
            }
            allDone = resourceInfos.stream().allMatch(ResourceInfo::isWaitForExperimentOver);
            if (allDone || sawFailure)
                break;
            try {
                // Interrupts are swallowed, so an interrupt only shortens one pause. The deadline
                // still bounds the loop.
                Thread.sleep(30 * 1000); // 30 seconds
            } catch (InterruptedException ignored) {
            }
            now = System.currentTimeMillis();
        }

        // Reports are embedded even after a timeout or a failure, before the outcome checks below.
        for(ResourceInfo resourceInfo: resourceInfos) {
            addEmbeddedResult(resourceInfo.experiment.getJobReports());

            if (resourceInfo.eSpecLogHandler != null) {
                ESpecLogToTestMethodResult eSpecLogHandler = resourceInfo.eSpecLogHandler;
                currentTestResult.addEmbedded(eSpecLogHandler.getLogAsTestMethodResult());
                eSpecLogHandler.getFedmonResultExtras().forEach(currentTestResult::addExtraResult);
            }
        }

        if (maxTimeToWaitForReadyInMinutes > 0)
            note("Stopped waiting for experiment(s) to become ready at " + new Date().toString());

        // The longest extra wait over all resources is applied once, after the polling ends.
        if (extraWaitTimeInSeconds > 0) {
            note("Waiting " + extraWaitTimeInSeconds + " extra seconds before continuing. (due to resource.waitForReady.extraWaitTimeSeconds option)");
            try {
                Thread.sleep(extraWaitTimeInSeconds * 1000);
            } catch (InterruptedException e) {
                warn("Extra waiting time was interrupted. This should not happen.", e);
            }
        }

        // Not enough resources is a warning, not a failure. The method returns before sawFailure
        // or the timeout is judged.
        for(ResourceInfo resourceInfo: resourceInfos) {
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
            }
            return;
        }

        if (sawFailure) {
            // The warning applies when any resource had a failing ESpec Ansible run, even if
            // another resource failed for a different reason.
            if(resourceInfos.stream().anyMatch(ResourceInfo::isAtLeastOneFailingAnsibleRun)){
                // do not fail here, the ansible test step will fail later
                warn("Experiment failure is converted to warning because it was caused by the ESpec ansible step. Test will still fail later, in the ansible test step.");
                return;
            } else {
                errorFatal("One or more experiments have failed.");
            }
        }

        // Reached when no failure was seen. A timeout with no failure ends the method here as
        // fatal.
        if (!allDone)
            errorFatal("One or more experiments did not become ready by the deadline.");

    }

    /**
     * True when BasicStringRspec accepts the text as a valid RSpec. checkManifest uses it before
     * comparing request and manifest and before reading login info.
     */
    public boolean isValidGeniRspec(@Nonnull String rspec){
        BasicStringRspec basicStringRspec = new BasicStringRspec(rspec);
        return basicStringRspec.isValidRspec();
    }

    /**
     * For each resource it reads the manifest from the experiment's slice, records its fixed nodes
     * and checks that request and manifest are valid. The node comparison between request and
     * manifest runs with errors made non-fatal for its duration, so a mismatch is reported without
     * stopping the method. Login info parsing and the manifest correctness check run only for
     * valid manifests. The first resource with not enough resources ends the method with a warning
     * and leaves later resources unchecked.
     */
    @ApiTest.Test(groups = {"login"}, hardDepends = {"runExperiment"})
    public void checkManifest() throws JFedException {
        
        for(ResourceInfo resourceInfo: resourceInfos) {

            if (resourceInfo.notEnoughResourcesDetected) {
                setNotEnoughFreeResourcesDetected();
                warn("Test skipped because not enough free resources detected while tying to create the sliver(s)");
                return;
            }

            Slice slice = resourceInfo.experiment.getSliceOrNull();
            assertNotNull(slice, "experiment slice should not be null");

            // Stored in the context because ansible() later uses it to find ESpec Ansible nodes by
            // client id.
            resourceInfo.manifestRspecSource = slice.getManifestRspec();
            assertNotNull(resourceInfo.manifestRspecSource, "experiment slice manifestRspecSource should not be null");

            addManifestRspecFixedNodes(resourceInfo.manifestRspecSource);

            resourceInfo.manifestRspecString = resourceInfo.manifestRspecSource.getRspecXmlString();
            assertNotNull(resourceInfo.manifestRspecString, "experiment slice manifestRspecSource getRspecXmlString should not be null");

            // requestRspec lives in the context, and ESpecLogToTest.onRequestRSpecKnown fills it
            // if it is still null.
            assertNotNull(resourceInfo.requestRspec, "requestRspec should not be null");

            boolean validRequest = isValidGeniRspec(resourceInfo.requestRspec);
            // The result is kept in the context because login() skips when any manifest was not
            // valid.
            resourceInfo.validManifest = isValidGeniRspec(resourceInfo.manifestRspecString);

            if (resourceInfo.requestRspec != null && validRequest && resourceInfo.validManifest) {
                // Errors are non-fatal around the comparison, so a node mismatch is logged while
                // the login checks below still run. setErrorsFatal restores the normal mode
                // afterwards.
                setErrorsNotFatal();
                assertTrue(CommonAMTest.sameNodesInRequestAndManifest(this, resourceInfo.requestRspec, resourceInfo.manifestRspecString));
                setErrorsFatal();
            }

            if (resourceInfo.validManifest) {
                // The result only chooses between two notes. The parsed SSH info is what login()
                // uses later.
                boolean foundNodeLogin = nodeLoginTestStep.parseSshInfoFromGeni3ManifestRspec(resourceInfo.manifestRspecString, null, null);
                if (foundNodeLogin) {
                    note("Successfully found node login in manifest");
                } else {
                    note("Did not find node login info in manifest");
                }
                // skipFinalManifestCheck turns off only this check, not the login info parsing
                // above.
                if (!resourceInfo.config.getSkipFinalManifestCheck()) {
                    nodeLoginTestStep.checkManifestCorrectness(resourceInfo.manifestRspecString, testedAuthority);
                }
            }
        }
    }

    /**
     * Skips when node login testing is disabled, warns and stops when there are not enough
     * resources, and skips if any manifest was not valid. Only the first resource's slice name is
     * passed to the login step, which uses the SSH info parsed in checkManifest.
     */
    @ApiTest.Test(groups = {"login"}, hardDepends = {"checkManifest"})
    public void login() throws NoSuchAlgorithmException, IOException {
        if (!getTestConfig().getNodeLoginTest().isEnabled()) {
            skip("Test skipped because disabled in config");
            return;
        }

        assertNotNull(geniUserProvider, "No user specified for test");

        // A Java assert is checked only with -ea. nodeLoginTestStep is set in setUp.
        assert nodeLoginTestStep != null;

        for(ResourceInfo resourceInfo: resourceInfos) {
            if (resourceInfo.notEnoughResourcesDetected) {
                setNotEnoughFreeResourcesDetected();
                warn("Test skipped because not enough free resources detected while tying to create the sliver(s)");
                return;
            }

            if(!resourceInfo.validManifest) {
                skip("Test skipped because at least one manifest is not a geni version 3 RSpec (so this test does not know how to extract node login info)");
                return;
            }
        }

        // login tests only tested for first resource
        String sliceName = resourceInfos.get(0).sliceName;

        nodeLoginTestStep.testNodeLogin(false, geniUserProvider, sliceName);

    }

    /**
     * Builds SSH proxy info for the resource's slice from the login step's key and username. In
     * ansible() the result must be null.
     */
    private JFedConnection.SshProxyInfo convertProxy(Proxy proxy, ResourceInfo resourceInfo) {
        assertNotNull(geniUserProvider, "No user specified for test");

        return ProxyInfoGenerator.generate(this, proxy, geniUserProvider, resourceInfo.sliceName, nodeLoginTestStep.getSshKeyHelper(), nodeLoginTestStep.getSshUsername());
    }

    /**
     * Handles two kinds of Ansible work. First, for each playbook run by an ESpec, it opens SSH
     * and SFTP to the node found in the manifest, stores the downloaded log as an extra and
     * reports the run's status; problems there are non-fatal and move on to the next run. Second,
     * it runs each enabled configured Ansible test locally against hosts written from the merged
     * request RSpec, extracts values from the output and classifies the output with regexes. The
     * method is skipped when neither kind exists.
     */
    @ApiTest.Test(groups = {"login"}, hardDepends = {"checkManifest"})
    public void ansible() throws NoSuchAlgorithmException, IOException {
        for(ResourceInfo resourceInfo: resourceInfos) {
            if (resourceInfo.notEnoughResourcesDetected) {
                setNotEnoughFreeResourcesDetected();
                warn("Test skipped because not enough free resources detected while tying to create the sliver(s)");
                return;
            }
        }

        // A shared counter numbers the output extras of both kinds. The post-increment compares
        // the old value but appends the new one, so the names are output, then output2, output3
        // and so on.
        int ansibleOutputFileCount = 0;

        // Only enabled tests count, so a list holding only disabled tests behaves like no tests.
        boolean hasAnsibleTests = getTestConfig().getAnsibleTests() != null &&
                !getTestConfig().getAnsibleTests().isEmpty() &&
                getTestConfig().getAnsibleTests().stream().anyMatch(GuiLogicTestConfig.AnsibleTest::isEnabled);

        // start to check ESpec ansible steps
        if(hasAnsibleTests || !eSpecAnsibleRunInfos.isEmpty()) {
            if (!eSpecAnsibleRunInfos.isEmpty()) {
                note("There were " + eSpecAnsibleRunInfos.size() + " ansible scripts in the ESpec. Will check their status and log results.");

                for(ESpecAnsibleRunInfo info: eSpecAnsibleRunInfos){
                    ResourceInfo resourceInfo = info.resourceInfo;

                    if (resourceInfo.manifestRspecSource == null) {
                        errorNonFatal("Failed to get manifestRspecSource while looking for ansible node with client_id=\"" + info.getNodeClientId() + "\"");
                        continue;
                    }
                    ImmutableModelRspec immutableModelRspec = resourceInfo.manifestRspecSource.getImmutableModelRspec();
                    if (immutableModelRspec == null) {
                        errorNonFatal("Failed to get manifest ModelRspec while looking for ansible node with client_id=\"" + info.getNodeClientId() + "\"");
                        continue;
                    }
                    // The cast gives access to getNodeByClientId. It throws ClassCastException if
                    // the object is not a ModelRspec.
                    RspecNode node = ((ModelRspec) immutableModelRspec).getNodeByClientId(info.getNodeClientId());
                    if (node == null) {
                        errorNonFatal("Failed to find manifest RspecNode for ansible node with client_id=\"" + info.getNodeClientId() + "\"");
                        continue;
                    }

                    // A job instance is built only to reuse its SSH client setup for the manifest
                    // node. The last two arguments are null.
                    SetupSoftwareExperimentJob setupSoftwareExperimentJob = new SetupSoftwareExperimentJob(resourceInfo.experiment,
                            configInjector.getInstance(HighLevelTaskFactory.class),
                            configInjector.getInstance(TaskThread.class),
                            configInjector.getInstance(JobStateFactory.class),
                            configInjector.getInstance(AggregateManagerWrapperFactory.class),
                            configInjector.getInstance(ExperimentPartControllerManager.class),
                            configInjector.getInstance(ProxySocketFactoryProvider.class),
                            configInjector.getInstance(GeniUserProvider.class),
                            null,null
                    );

                    SSHClient ssh;
                    try {
                        ssh = setupSoftwareExperimentJob.setupNewSSHClient(node);
                    } catch (JobWithSshConnectionManager.SshSetupException e) {
                        errorNonFatal("Failed to setup SSH connection to ansible node with client_id=\"" + info.getNodeClientId() + "\": " + e.getMessage(), e);
                        continue;
                    }

                    // Try-with-resources closes the SFTP client and then the SSH client, also when
                    // the download fails.
                    try (SSHClient sshToClose = ssh; SFTPClient sftpClient = ssh.newSFTPClient()) {
                        if (info.getFullLogPath() != null) {
                            String ansibleLogContent = downloadFileFromNode(sftpClient, info.getFullLogPath());
                            if (ansibleLogContent != null) {
                                // Same numbering as the local runs below: the first log is stored
                                // as output and the next as output2.
                                currentTestResult.addExtraResult(new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
                                        .setKey("ansible", "output" + (ansibleOutputFileCount++==0 ? "" : "" + ansibleOutputFileCount)).setValue(ansibleLogContent).setLarge(true).setHttpMediaTypeToText()
                                );
                                note("Appended ansible output to test log (" + ansibleLogContent.length() + " bytes)");
                            }
                        }

                        // The status comes from the ESpec event, not from the log, so a failed
                        // playbook is reported even if its log could not be read.
                        if (!info.isSuccess()) {
                            errorNonFatal("Ansible playbook \"" + info.getFullPath() + "\" on \"" + info.getNodeClientId() + "\" had failed.", info.getStatus().getThrowable());
                        } else {
                            note("Ansible playbook \"" + info.getFullPath() + "\" on \"" + info.getNodeClientId() + "\" ran successfully.");
                        }

                    } catch (Exception e) {
                        // Any exception here is reported non-fatally, including one thrown while
                        // closing the connection.
                        errorNonFatal("Exception while fetching log of ansible playbook \"" + info.getFullPath() + "\" on \"" + info.getNodeClientId() + "\"", e);
                        continue;
                    }
                }

                LOG.debug("ESpec ansible log processing complete.");
            }

            // go on by checking test ansible:
            {
                int testRunCount = 0;
                int testSuccessCount = 0;
                int testWarningCount = 0;
                int testFailCount = 0;


                if(!hasAnsibleTests){
                    LOG.debug("No ansible test configured in test itself.");
                } else {
                    for (GuiLogicTestConfig.AnsibleTest curAnsibleTest : getTestConfig().getAnsibleTests()) {
                        if (!curAnsibleTest.isEnabled())
                            continue;
                        // setUp filled ansibleInfos for every config, keyed by the config object,
                        // so this lookup relies on getAnsibleTests() returning those same keys.
                        AnsibleInfo ansibleInfo = this.ansibleInfos.get(curAnsibleTest);
                        assertTrue(ansibleInfo != null, "Internal error in test. (ansibleInfo==null)");
                        testRunCount++;
                        LOG.debug("Starting ansible test " + testRunCount);

                        // Proxy info is built against the first resource's slice. Ansible runs
                        // with no SSH proxy, so any non-null proxy fails the assertion.
                        JFedConnection.SshProxyInfo sshProxy = convertProxy(curAnsibleTest.getProxy(), resourceInfos.get(0));
                        assertTrue(sshProxy == null, "ansible does not support an SSH proxy, but proxy configured: " + sshProxy);

                        try {
                            // Hosts and key files are written into the playbook dir just before
                            // each run, from the current requests and manifests.
                            writeAnsibleFiles(ansibleInfo, curAnsibleTest.getDebug());
                            LOG.debug("   wrote ansible files to " + ansibleInfo.ansibleDir);
                        } catch (IOException e) {
                            errorFatal("Failed to write ansible files", e);
                        }

                        Instant ansibleStartTime = Instant.now();
                        String output = callAnsible(curAnsibleTest, ansibleInfo);
                        LOG.debug("    got ansible output");
                        Instant ansibleStopTime = Instant.now();
                        Duration ansibleRunDuration = Duration.between(ansibleStartTime, ansibleStopTime);
                        // Converts the duration from milliseconds to seconds: 83250 ms gives
                        // 83.25.
                        double durationS = ((double) ansibleRunDuration.toMillis()) / 1000.0;
                        LOG.info("Ansible call took {} s.", durationS);
                        note("Ansible call took " + durationS + " s.");

                        if (output != null) {
                            // One suffix is shared by the output and duration extras of the same
                            // run. For example, the second run stores output2 and
                            // secondsDuration2.
                            String suffix = ansibleOutputFileCount++==0 ? "" : ""+ansibleOutputFileCount;

                            currentTestResult.addExtraResult(new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
                                    .setKey("ansible", "output" + suffix).setValue(output).setLarge(true).setHttpMediaTypeToText()
                            );
                            currentTestResult.addExtraResult(new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
                                    .setKey("ansible", "secondsDuration" + suffix).setValue(durationS).setLarge(false)
                            );

                            List<GuiLogicTestConfig.ExtractSpec> extractSpecs = curAnsibleTest.getExtract();
                            for(GuiLogicTestConfig.ExtractSpec extract: extractSpecs){
                                // Java asserts, checked only with -ea. They require non-blank
                                // delimiters even when a regex is used.
                                assert ! extract.getDelim().trim().isEmpty();
                                assert ! extract.getStartDelimOrFallback().trim().isEmpty();
                                assert ! extract.getEndDelimOrFallback().trim().isEmpty();

                                Pattern p;
                                String extractMethodAsText;
                                // A non-blank regex takes priority over the delimiters. Group 1 is
                                // the value, so the regex needs a capturing group, or m.group(1)
                                // throws.
                                if(extract.getRegex() != null && ! extract.getRegex().trim().isEmpty()){
                                    p = Pattern.compile(extract.getRegex());
                                    extractMethodAsText = "regex=\"" + extract.getRegex() + "\"";
                                } else {
                                    // The delimiters are quoted as literal text, and (.+?) takes
                                    // the shortest non-empty text between them. Only the first
                                    // match counts: start << and end >> on "a<<x>>b<<y>>" yield x.
                                    p = Pattern.compile(Pattern.quote(extract.getStartDelimOrFallback()) + "(.+?)" + Pattern.quote(extract.getEndDelimOrFallback()));
                                    extractMethodAsText = "startDelim=\"" + extract.getStartDelimOrFallback() + "\" endDelim=\"" + extract.getEndDelimOrFallback() + "\"";
                                }
                                Matcher m = p.matcher(output);
                                if(m.find()) {
                                    String extractedString = m.group(1);
                                    Object extractedObj = extractedString;
                                    // A JSON value is first parsed as it is. If that fails, the
                                    // text is wrapped in quotes and read as a JSON string, which
                                    // unescapes sequences such as \" before a second parse:
                                    // {\"a\":1} becomes {"a":1} and then a map. If both parses
                                    // fail, the extra gets a text value starting with "ERROR
                                    // parsing: ".
                                    if(extract.getType() == GuiLogicTestConfig.ExtractDataType.JSON){
                                        try {
                                            extractedObj = MAPPER.readValue(extractedString, Object.class);
                                        } catch (Exception e) {
                                            LOG.error("Error parsing extracted JSON. Will try unescaping JSON.", e);
                                            try{
                                                String unescaped = MAPPER.readValue("\""+extractedString+"\"", String.class);

                                                extractedObj = MAPPER.readValue(unescaped, Object.class);
                                            } catch (Exception e2) {
                                                LOG.error("Error parsing extracted unescaped JSON", e2);
                                                extractedObj = "ERROR parsing: "+extractedString;
                                            }
                                        }
                                    }

                                    // Stored under the key extract plus the extract name, as a
                                    // small extra.
                                    ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder extraResultBuilder = new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
                                            .setKey("extract", extract.getName()).setValue(extractedObj).setLarge(false);

                                    // The media type follows the declared type, even when JSON
                                    // parsing failed and the value is the error text.
                                    switch (extract.getType()){
                                        case JSON:
                                            extraResultBuilder.setHttpMediaTypeToJson();
                                            break;
                                        default:
                                            extraResultBuilder.setHttpMediaTypeToText();
                                            break;
                                    }

                                    currentTestResult.addExtraResult(extraResultBuilder);

                                    note("Found value to extract with name=\"" + extract.getName() + "\" " + extractMethodAsText + " (extracted string length=" + extractedString.length() + ")");
                                } else {
                                    note("Did NOT find value to extract with name=\"" + extract.getName() + "\" " + extractMethodAsText);
                                }
                            }
                        }


                        // Checked after the extracts are recorded. A blank output is fatal, so
                        // classification runs only on real output.
                        if (output == null || output.trim().isEmpty())
                            fatalError("Ansible did not return any output.");
                        note("Ansible output:\n" + output + "\n", true);

                        {
                            // Only the regex variants are used here, because the word arguments
                            // are null. A failure regex beats a warning regex, which beats a
                            // success regex.
                            LogOutput.TestResultState res = checkAnsibleOutput(
                                    output,
                                    this,
                                    null,
                                    null,
                                    null,
                                    curAnsibleTest.getSuccessRegex(),
                                    curAnsibleTest.getWarningRegex(),
                                    curAnsibleTest.getFailureRegex());

                            switch (res) {
                                case SUCCESS:
                                    testSuccessCount++;
                                    break;
                                case WARN:
                                    testWarningCount++;
                                    break;
                                // FAILED and any other state both count as failures.
                                case FAILED:
                                default:
                                    testFailCount++;
                                    break;
                            }

                        }
                    }

                    // The summary is noted only for more than one run. For a single run the
                    // classification message already says the result.
                    if (testRunCount > 1) {
                        note("Summary for " + testRunCount + " ansible tests: success=" + testSuccessCount + " warning=" + testWarningCount + " failure=" + testFailCount);
                    }
                    long enabledAnsibleTestCount = getTestConfig().getAnsibleTests().stream().filter(GuiLogicTestConfig.AnsibleTest::isEnabled).count();
                    if (testRunCount != enabledAnsibleTestCount)
                        errorFatal("Error: not all ansible tests started: configured=" + enabledAnsibleTestCount + " started=" + testRunCount);
                }
            }
        } else {
            skip("Test skipped because disabled in config (and no espec ansible tests)");
        }

    }

    /**
     * Downloads a remote file over SFTP into memory and decodes it as UTF-8. The InMemoryDestFile
     * returns the same buffer for both output stream variants and reports a length of 0. Any
     * failure is logged as a non-fatal error and gives null, which the caller treats as no log.
     */
    @Nullable
    private String downloadFileFromNode(SFTPClient sftpClient, String remoteFileFullPath) {
        try(ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            LOG.debug("downloading \"{}\" ", remoteFileFullPath);
            sftpClient.getFileTransfer().download(remoteFileFullPath, new InMemoryDestFile() {
                @Override
                public long getLength() {
                    return 0;
                }

                @Override
                public OutputStream getOutputStream() throws IOException {
                    return out;
                }

                @Override
                public OutputStream getOutputStream(boolean b) throws IOException {
                    return out;
                }
            });
            out.flush();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }  catch (Exception e) {
            LOG.debug("Failed to download \"{}\" ", remoteFileFullPath);
            errorNonFatal("Failed to download \"" + remoteFileFullPath + "\"");
            return null;
        }
    }

    /**
     * Stops each experiment whose cleanup is enabled and marks the others as deleted. It then
     * polls every 30 seconds until each stopped experiment reaches EMPTY, EXPIRED or FAILED, or
     * until the longest cleanup wait expires. It hard-depends only on getRspec and
     * createExperiment, because those create the helpers and experiments that it stops.
     */
    @ApiTest.Test(groups = {"cleanup", "login", "run"}, softDepends = {"login", "ansible", "runExperiment"}, hardDepends = {"getRspec", "createExperiment"})
    public void deleteExperiment() {
        for(ResourceInfo resourceInfo: resourceInfos) {
            if(resourceInfo.config.getCleanup().isEnabled()) {
                note("Will call experimentController.stop();");
                resourceInfo.experimentController.stop();
            } else {
                note("Experiment Cleanup disabled");
                resourceInfo.deleted = true;
            }
        }

        // The maximum is taken over all resources, including those with cleanup disabled.
        long maxTimeToWaitForDeleteInMinutes = 0;
        for(ResourceInfo resourceInfo: resourceInfos) {
            if(resourceInfo.config.getCleanup().getMaxWaitTimeMinutes() > maxTimeToWaitForDeleteInMinutes){
                maxTimeToWaitForDeleteInMinutes = resourceInfo.config.getCleanup().getMaxWaitTimeMinutes();
            }
        }

        note("Will wait until experiment is terminated");
        long now = System.currentTimeMillis();
        long deadline = now + maxTimeToWaitForDeleteInMinutes * 60 * 1000;
        boolean allDeleted = false;
        while (now < deadline && !allDeleted) {
            for(ResourceInfo resourceInfo: resourceInfos) {
                // States are checked before the first pause, so experiments that have already
                // terminated end the wait at once.
                if(!resourceInfo.deleted) {
                    note("Current ExperimentState=" + resourceInfo.experiment.getExperimentState());
                    // FAILED also counts as terminated, so a failed stop does not keep the loop
                    // waiting until the deadline.
                    if (resourceInfo.experiment.getExperimentState() == ExperimentState.EMPTY
                            || resourceInfo.experiment.getExperimentState() == ExperimentState.EXPIRED
                            || resourceInfo.experiment.getExperimentState() == ExperimentState.FAILED) {
                        note("Experiment was terminated");
                        resourceInfo.deleted = true;
                    }
                }
            }

            // map followed by allMatch(b -> b) is true only when every resource is marked deleted.
            allDeleted = resourceInfos.stream().map(ResourceInfo::isDeleted).allMatch(b->b);
            if(!allDeleted) {
                try {
                    Thread.sleep(30 * 1000); // 30 seconds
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
     * Holds, for one Ansible test config, the working dir that holds the playbook, the playbook
     * file inside it, the executable path and, for inline or single-file URL sources, the playbook
     * text. setupAnsible and its fetch helpers fill it; writeAnsibleFiles and callAnsible read it.
     */
    private class AnsibleInfo {
        private final GuiLogicTestConfig.AnsibleTest ansibleTestConfig;
        private File ansibleDir;
        private File ansiblePlaybookLocalFile;
        private String ansiblePlaybookExeName;
        private String ansiblePlaybookContent;

        public AnsibleInfo(GuiLogicTestConfig.AnsibleTest ansibleTestConfig) {
            this.ansibleTestConfig = ansibleTestConfig;
        }
    }

    /**
     * Keyed by the config object. An entry exists even for disabled configs.
     */
    private Map<GuiLogicTestConfig.AnsibleTest, AnsibleInfo> ansibleInfos = new HashMap<>();

    /**
     * Prepares one Ansible test by choosing one of four playbook sources: inline content, a git or
     * github spec, an archive URL when a file name inside the archive is given, or a plain
     * playbook URL. Each source leaves ansibleDir and ansiblePlaybookLocalFile pointing at the
     * playbook. Disabled configs get an AnsibleInfo and nothing else. Afterwards the dir is
     * created if only its parent exists, and a missing or unreadable playbook is fatal.
     */
    public void setupAnsible(GuiLogicTestConfig.AnsibleTest config) {
        AnsibleInfo ansibleInfo = ansibleInfos.computeIfAbsent(config, AnsibleInfo::new);

        if (!config.isEnabled())
            return;

        // find playbook executable
        ansibleInfo.ansiblePlaybookExeName = automatedTestExternalExecutableLocations.getExe("ansible-playbook").getAbsolutePath();

        if (config.getPlaybookContent() != null) {
            ansibleInfo.ansiblePlaybookContent = config.getPlaybookContent();
            try {
                // Inline content is written as playbook.yml in a fresh temp dir, the same file
                // name the single-file URL source uses.
                ansibleInfo.ansibleDir = Files.createTempDirectory("ansibleTest").toFile();
                ansibleInfo.ansiblePlaybookLocalFile = new File(ansibleInfo.ansibleDir, "playbook.yml");
                Files.write(ansibleInfo.ansiblePlaybookLocalFile.toPath(), ansibleInfo.ansiblePlaybookContent.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                errorFatal("Could not write ansible playbook to temporary dir for ansible files.", e);
            }
        } else if (config.getPlaybookUrl() != null) {
            // Sources that start with "git " or "github " after trimming are git specs. The whole
            // trimmed text is passed to the git fetcher.
            boolean isSpecialGit = config.getPlaybookUrl().trim().startsWith("git ");
            boolean isSpecialGithub = config.getPlaybookUrl().trim().startsWith("github ");
            if (isSpecialGit || isSpecialGithub) {
                // The user's private key, if there is one, is converted to PEM text for SSH access
                // to git.
                String userPem = user != null && user.getPrivateKey() != null?new String(KeyUtil.privateKeyToAnyPem(user.getPrivateKey())):null;
                fetchPlaybookFromGit(ansibleInfo, config.getPlaybookUrl().trim(), isSpecialGithub, config.getPlaybookFileNameInArchive(), userPem);
            } else {
                // Get content of playbook
                URL url;
                try {
                    url = new URL(config.getPlaybookUrl());
                } catch (MalformedURLException e) {
                    throw new RuntimeException("Invalid URL specified for RSpec: \"" + config.getPlaybookUrl() + "\"", e);
                }
                // A file name inside an archive in the config makes the URL count as an archive.
                // Without it, the URL must point at the playbook itself.
                boolean downloadArchive = config.getPlaybookFileNameInArchive() != null;
                if (!downloadArchive) {
                    fetchPlaybookYmlUrl(config, ansibleInfo, url);
                } else {
                    fetchPlaybookArchiveUrl(config, ansibleInfo, url);
                }
            }
        } else {
            throw new IllegalStateException("Both config.getPlaybookUrl() and config.getPlaybookContent() are null");
        }

        // Handles a dir that is missing or not a directory. It is created with a single mkdir only
        // when it does not exist and its parent does; otherwise the step is fatal.
        if(!ansibleInfo.ansibleDir.exists() || !ansibleInfo.ansibleDir.isDirectory()) {
            // check if parent exists, and create this dir if parent exists
            File parentDir = ansibleInfo.ansibleDir.getParentFile();
            if(parentDir != null && !ansibleInfo.ansibleDir.exists() && parentDir.exists() && parentDir.isDirectory()) {
                ansibleInfo.ansibleDir.mkdir();
                if(!ansibleInfo.ansibleDir.exists() || !ansibleInfo.ansibleDir.isDirectory()) {
                    errorFatal("The ansible directory \"" + ansibleInfo.ansibleDir.getPath() + "\" does not exist and could be created.");
                }
            } else {
                errorFatal("The ansible directory \"" + ansibleInfo.ansibleDir.getPath() + "\" does not exist and will not be created because the parent dir doesn't exist either.");
            }
        }

        // The playbook must be a readable regular file. For archive and git sources this checks
        // the file name given in the config.
        if(!ansibleInfo.ansiblePlaybookLocalFile.exists() || !ansibleInfo.ansiblePlaybookLocalFile.isFile() || !ansibleInfo.ansiblePlaybookLocalFile.canRead()) {
            errorFatal("The ansible playbook file \""+ansibleInfo.ansiblePlaybookLocalFile.getPath()+"\" does not exist (or is not readable)");
        }

        note("Preparation for ansible test succesfull");
    }

    /**
     * Parses the git source spec into a fetch command that checks out into a new temp dir, adds
     * the PEM key file setting when a key is given, runs the fetch and takes the returned dir as
     * ansibleDir. The playbook is the given file name inside that dir; setupAnsible then checks
     * that it exists. An unparsable spec throws IllegalArgumentException.
     */
    private void fetchPlaybookFromGit(AnsibleInfo ansibleInfo, String gitSourceSpec, boolean isGithub, String playbookFileName, String privateKeyPem) {
        GitFetcherCommandBuilder c = GitFetcherCommandBuilder.fromString(gitSourceSpec)
                .orElseThrow(()->new IllegalArgumentException("gitSourceSpec='"+gitSourceSpec+"' is not a valid git source string"));
        c.setTargetDir(GitFetcherCommand.createTempDirectory());
        if(privateKeyPem != null) {
            c.setPrivateKeyPemFile(privateKeyPem);
        }
        String userPem = user != null && user.getPrivateKey() != null?new String(KeyUtil.privateKeyToAnyPem(user.getPrivateKey())):null;
        ansibleInfo.ansibleDir = new GitFetcher(userPem==null?null:new SingleSshGitAuthPreferences(userPem)).fetch(c.build());

        ansibleInfo.ansiblePlaybookLocalFile = new File(ansibleInfo.ansibleDir, playbookFileName);
    }

    /**
     * Downloads the archive to a temp file, then extracts every entry into a new temp dir and
     * notes whether the configured playbook name was among the entries. The archive is first
     * probed for a compression layer, which is removed before the archive format is read. The
     * downloaded file is deleted afterwards in either case, and a missing playbook entry throws.
     */
    private void fetchPlaybookArchiveUrl(GuiLogicTestConfig.AnsibleTest config, AnsibleInfo ansibleInfo, URL url) {
        File archiveFile;
        try {
            archiveFile = IOUtils.urlToTmpFile(url);
            File parentDir = archiveFile.getParentFile();
        } catch(IOException e) {
            throw new RuntimeException("Failed to fetch Playbook archive at \"" + config.getPlaybookUrl() + "\"", e);
        }

        try {
            ansibleInfo.ansibleDir = Files.createTempDirectory("ansibleTest").toFile();
        } catch (IOException e) {
            errorFatal("Could not create temporary dir for ansible files.", e);
        }
        // Repeats the check made by the caller, so this method also stands on its own.
        if(config.getPlaybookFileNameInArchive() == null)
            throw new IllegalStateException("ansible playbook in archive filename should be specified in config");
        ansibleInfo.ansiblePlaybookLocalFile = new File(ansibleInfo.ansibleDir, config.getPlaybookFileNameInArchive());

        boolean foundPlayBook = false;
        try {
            List<ArchiveEntry> archiveEntries = new ArrayList<>();
            CompressorStreamFactory compressorStreamFactory = new CompressorStreamFactory();
            ArchiveStreamFactory archiveStreamFactory = new ArchiveStreamFactory();

            boolean isCompressedArchive;
            // A probe only. Creating a compressor stream succeeds only when a known compression
            // format is detected, and the stream is closed again at once. Any error means a plain,
            // uncompressed archive.
            try(final InputStream inputStream = new FileInputStream(archiveFile);
                final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                final CompressorInputStream cis = compressorStreamFactory.createCompressorInputStream(bufferedInputStream)) {
                isCompressedArchive = true;
            } catch (CompressorException | IOException e) {
                isCompressedArchive = false;
            }

            LOG.debug("Archive is " + (isCompressedArchive ? "a" : "NOT a") + " compressed archive");

            List<String> foundFilenames = new ArrayList<>();
            // The file is reopened because the probe stream was consumed. The extra
            // BufferedInputStream over the decompressed data gives archive detection the mark and
            // reset support it needs.
            try(final InputStream inputStream = new FileInputStream(archiveFile);
                final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                final ArchiveInputStream archiveInput = isCompressedArchive ?
                        archiveStreamFactory.createArchiveInputStream(new BufferedInputStream(compressorStreamFactory.createCompressorInputStream(bufferedInputStream))) :
                        archiveStreamFactory.createArchiveInputStream(bufferedInputStream)) {

                // Every entry is extracted, not only the playbook, so files the playbook refers to
                // sit next to it.
                for(ArchiveEntry archiveEntry = archiveInput.getNextEntry(); archiveEntry != null; archiveEntry = archiveInput.getNextEntry()) {
                    archiveEntries.add(archiveEntry);
                    foundFilenames.add(archiveEntry.getName());
                    // The match is on the exact entry name: a configured site.yml does not match
                    // an entry named dir/site.yml.
                    if(archiveEntry.getName().equals(config.getPlaybookFileNameInArchive()))
                        foundPlayBook = true;
                    File extractedFile = new File(ansibleInfo.ansibleDir, archiveEntry.getName());
                    Path extractBasePath = ansibleInfo.ansibleDir.toPath().toAbsolutePath().normalize();
                    // An entry whose normalized path leaves the extraction dir, such as ../x,
                    // aborts with an IOException, which the catch below wraps in a
                    // RuntimeException.
                    if (!extractedFile.toPath().toAbsolutePath().normalize().startsWith(extractBasePath)) {
                        throw new IOException("Archive entry \"" + archiveEntry.getName() + "\" resolves to a location outside of the extraction dir");
                    }
                    if (archiveEntry.isDirectory()) {
                        // A failed mkdirs only logs a warning. mkdirs also returns false when the
                        // dir already exists.
                        boolean success = extractedFile.mkdirs();
                        if (!success)
                            LOG.warn("Failed to create dir to extract to: '" + extractedFile.getAbsolutePath() + "'");
                    } else {
                        // Files.copy reads only the current entry from the archive stream. It
                        // throws if the target already exists, for example when an entry name
                        // repeats.
                        Files.copy(archiveInput, extractedFile.toPath());
                    }
                }


                archiveInput.close();
            }

        } catch (IOException | CompressorException | ArchiveException e) {
            throw new RuntimeException("Failed to process Playbook archive at \"" + config.getPlaybookUrl() + "\"", e);
        } finally {
            // Deletion is attempted whether the extraction succeeded or not.
            archiveFile.delete();
        }

        if(!foundPlayBook) {
            throw new RuntimeException("Playbook \"" + config.getPlaybookFileNameInArchive() + "\" was not found in archive at \"" + config.getPlaybookUrl() + "\"");
        }
    }

    /**
     * Reads the whole URL as UTF-8 playbook text, warns if it is blank, and notes its size and its
     * first 200 characters. It then writes the text as playbook.yml in a new temp dir. Read
     * failures throw; dir or write failures are fatal test errors.
     */
    private void fetchPlaybookYmlUrl(GuiLogicTestConfig.AnsibleTest config, AnsibleInfo ansibleInfo, URL url) {
        try (InputStream is = url.openStream()) {
            ansibleInfo.ansiblePlaybookContent = IOUtils.streamToString(is, "UTF-8");

            // A blank playbook is only a warning here. The later ansible run decides the result.
            if (ansibleInfo.ansiblePlaybookContent.trim().isEmpty()) {
                warn("Empty Playbook read from URL \"" + config.getPlaybookUrl() + "\"");
            }

            final String head = TextUtil.abbreviate(ansibleInfo.ansiblePlaybookContent, 200);

            note("Downloaded Playbook from \"" + config.getPlaybookUrl() + "\". Playbook size: " + ansibleInfo.ansiblePlaybookContent.length() + " characters.\nHead: " + head, true);
        } catch (IOException e) {
            throw new RuntimeException("Failed to fetch Playbook at \"" + config.getPlaybookUrl() + "\"", e);
        }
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
     * Classifies output in a fixed priority: failure word, failure regex, warning word, warning
     * regex, success word, success regex. The first hit logs and returns. With no hit the result
     * is FAILED, worded by which success checks were given. Regexes use find, so they match
     * anywhere: failure regex failed=[1-9] on "ok=3 failed=1" returns FAILED even if the success
     * regex also matches.
     */
    static LogOutput.TestResultState checkAnsibleOutput(
            String output,
            ApiTest test,
            @Nullable String ansibleSuccessWord,
            @Nullable String ansibleWarningWord,
            @Nullable String ansibleFailureWord,
            @Nullable String ansibleSuccessRegex,
            @Nullable String ansibleWarningRegex,
            @Nullable String ansibleFailureRegex){
        // Each word check is a plain substring test, so "fatal" also matches inside a longer word
        // such as "nonfatal".
        if (ansibleFailureWord != null && output.contains(ansibleFailureWord)) {
            test.errorNonFatal("Error: Ansible output contained \"" + ansibleFailureWord + "\"");
            return LogOutput.TestResultState.FAILED;
        }
        if (ansibleFailureRegex != null && Pattern.compile(ansibleFailureRegex).matcher(output).find()) {
            test.errorNonFatal("Error: Ansible output matched regex \"" + ansibleFailureRegex + "\"");
            return LogOutput.TestResultState.FAILED;
        }

        if (ansibleWarningWord != null && output.contains(ansibleWarningWord)) {
            test.warn("Warning: Ansible output contained \"" + ansibleWarningWord + "\"");
            return LogOutput.TestResultState.WARN;
        }
        if (ansibleWarningRegex != null && Pattern.compile(ansibleWarningRegex).matcher(output).find()) {
            test.warn("Warning: Ansible output matched regex \"" + ansibleWarningRegex + "\"");
            return LogOutput.TestResultState.WARN;
        }

        if (ansibleSuccessWord != null && output.contains(ansibleSuccessWord)) {
            test.note("Success: Ansible output contained \"" + ansibleSuccessWord + "\"");
            return LogOutput.TestResultState.SUCCESS;
        }
        if (ansibleSuccessRegex != null && Pattern.compile(ansibleSuccessRegex).matcher(output).find()) {
            test.note("Success: Ansible output matched regex \"" + ansibleSuccessRegex + "\"");
            return LogOutput.TestResultState.SUCCESS;

        }

        // No success criterion matched, so the result is FAILED, and the message names whichever
        // success criteria were given.
        if (ansibleSuccessWord != null) {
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
     * Merges the request RSpecs of all resources into one BASIC request RSpec: a copy of resource
     * 0 plus copies of the nodes of each later resource. From it and from the login key pair and
     * username, AnsibleFileWriter writes hosts and key files into the playbook dir, with each
     * resource's manifest added as an alternative host source. The hosts file content is recorded
     * as an extra.
     */
    private void writeAnsibleFiles(AnsibleInfo ansibleInfo, boolean addDebug) throws IOException {
        // Merge request RSpecs
        RspecFactory rspecFactory = RspecFactoryFactory.getRspecFactoryInstance(ModelRspecType.BASIC);
        ResourceInfo resourceInfo = resourceInfos.get(0);
        assertNotNull(resourceInfo.requestRspecSource, "No Request Rspec for resource 0");
        ModelRspec first = resourceInfo.requestRspecSource.getModelRspec(ModelRspecType.BASIC);
        if (first == null)
            fatalError("Failed to parse request rspec 0");

        // Copying the first model keeps the source RSpec of resource 0 unchanged while nodes are
        // added.
        ModelRspec mergedRequestRspec = rspecFactory.copyModelRspec(first, "request");

        for (int i = 1; i < resourceInfos.size(); i++) {
            resourceInfo = resourceInfos.get(i);
            assertNotNull(resourceInfo.requestRspecSource, "No Request Rspec for resource " + i);
            ModelRspec cur = resourceInfo.requestRspecSource.getModelRspec(ModelRspecType.BASIC);
            if (cur == null)
                fatalError("Failed to parse request rspec " + i);

            for (RspecNode node : cur.getNodes()) {
                // Only nodes are taken from later resources, and without their interfaces
                // (NO_COPY). Links of later resources are not copied into the merged request.
                RspecNode mergedNode = rspecFactory.copyNode(mergedRequestRspec, node, RspecNode.InterfaceCopyMethod.NO_COPY);
                mergedRequestRspec.addNode(mergedNode);
                if (addDebug)
                    note("Added node to merged request RSpec: " + node.getClientId());
            }
        }
        String mergedRequestRspecString = mergedRequestRspec.toGeni3Rspec();

        // The merged XML is recorded only in debug mode, next to the hosts file extra.
        if (addDebug)
            currentTestResult.addExtraResult(new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
                    .setKey("ansible", "mergedRequestRspec").setValue(mergedRequestRspecString).setLarge(true).setHttpMediaTypeToXml()
            );

        // create ansible hosts file
        AnsibleFileWriter ansibleFileWriter = AnsibleFileWriter.createWithCopiedPrivateKey(
                new BasicStringRspec(mergedRequestRspecString),
                nodeLoginTestStep.getSshKeyHelper().getSshPrivateKey(),
                nodeLoginTestStep.getSshKeyHelper().getSshPublicKey(),
                this.getUser(),
                null,
                nodeLoginTestStep.getSshUsername()
        );

        // possibly add alternative hosts for each resource (manifest)
        for (ResourceInfo curResourceInfo : resourceInfos) {
            // A Java assert, checked only with -ea. Without -ea a null manifest is simply left
            // out.
            assert curResourceInfo.manifestRspecString != null;
            if (curResourceInfo.manifestRspecString != null) {
                ansibleFileWriter.addAltBasicStringRspec(curResourceInfo.manifestRspecString);
            }
        }

        // write resulting files
        ansibleFileWriter.writeFilesToDir(ansibleInfo.ansibleDir);

        // add ansible host file as test result
        currentTestResult.addExtraResult(new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder()
                .setKey("ansible", "hostsFile").setValue(ansibleFileWriter.getAnsibleHostFileContent()).setLarge(true).setHttpMediaTypeToText()
        );

    }

    /**
     * Runs on the watchdog thread once the timeout passes, and escalates until ansibleIsRunning
     * shows the run has ended. The steps are SIGINT, SIGTERM and SIGKILL through the kill command
     * (only for java.lang.UNIXProcess), then destroy, destroyForcibly, interrupting the ansible
     * thread, and finally closing the output reader. Most stages wait about 5 seconds before
     * checking the flag. A timeout banner is appended first, so the returned output shows that the
     * process was killed.
     */
    private void runAnsibleWatchdog(AtomicBoolean ansibleIsRunning, Process p, StringBuffer output, BufferedReader input, Thread ansibleProcessThread) {
        LOG.info("Ansible watchdog: Ansible exceeded deadline. Starting stop-procedure.");

        // StringBuffer is synchronized, so appending here while the reading thread appends lines
        // is allowed.
        output
                .append(System.lineSeparator())
                .append(System.lineSeparator())
                .append("********** TIMEOUT -> KILLING ANSIBLE PROCESS **********")
                .append(System.lineSeparator())
                .append(System.lineSeparator());

        // The pid is read by reflection from that class's private pid field. Any reflection or
        // exec error skips to the generic steps below.
        if (p.getClass().getName().equals("java.lang.UNIXProcess")) {
            try {
                //find the PID by reflection
                Class cl = p.getClass();
                Field field = cl.getDeclaredField("pid");
                field.setAccessible(true);
                Object pidObject = field.get(p);
                Integer pid = (Integer) pidObject;

                LOG.debug("Found ansible process pid: " + pid);

                //java process kill -INT <PID>
                LOG.debug("Sending SIGINT to ansible process");
                // The command is a single string that exec splits on spaces, giving kill, -INT and
                // the pid. Both output streams are read so the kill process result can be logged.
                Process killprocess = Runtime.getRuntime().exec("kill -INT " + pid);
                killprocess.waitFor();
                String killoutput =
                        IOUtils.streamToString(killprocess.getInputStream(),"UTF-8") +
                        IOUtils.streamToString(killprocess.getErrorStream(),"UTF-8");
                LOG.debug("  kill output: " + killoutput);

                //check if killed
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ignored) {
                }
                // ansibleIsRunning is cleared in callAnsible's finally block, so it turns false
                // once the reading thread has finished.
                if (!ansibleIsRunning.get()) {
                    LOG.info("Ansible watchdog detected that ansible stopped now.");
                    return; // ansible stopped now
                }

                //java process kill -TERM <PID>
                LOG.debug("Sending SIGTERM to ansible process");
                killprocess = Runtime.getRuntime().exec("kill -TERM " + pid);
                killprocess.waitFor();
                killoutput =
                        IOUtils.streamToString(killprocess.getInputStream(), "UTF-8") +
                        IOUtils.streamToString(killprocess.getErrorStream(), "UTF-8");
                LOG.debug("  kill output: " + killoutput);

                //check if killed
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ignored) {
                }
                if (!ansibleIsRunning.get()) {
                    LOG.info("Ansible watchdog detected that ansible stopped now.");
                    return; // ansible stopped now
                }

                //java process kill -KILL <PID>
                LOG.debug("Sending SIGKILL to ansible process");
                killprocess = Runtime.getRuntime().exec("kill -KILL " + pid);
                killprocess.waitFor();
                killoutput =
                        IOUtils.streamToString(killprocess.getInputStream(), "UTF-8") +
                        IOUtils.streamToString(killprocess.getErrorStream(), "UTF-8");
                LOG.debug("  kill output: " + killoutput);

                //check if killed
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
            return; // ansible stopped now
        }

        LOG.debug("Ansible watchdog detected that ansible is still running. Doing another attempt to stop it (kill -KILL <PID>).");
        LOG.debug("Ansible watchdog will try destroy the process (p.destroy();).");

        // Process.destroy asks the process to end. destroyForcibly below is the stronger form.
        p.destroy();
        try {
            Thread.sleep(5000);
        } catch (InterruptedException ignored) {}
        if (!ansibleIsRunning.get()) {
            LOG.info("Ansible watchdog detected that ansible stopped now.");
            return; // ansible stopped now
        }

        LOG.debug("Ansible watchdog detected that ansible is still running. Trying harder to stop it (p.destroyForcibly()).");
        p.destroyForcibly();
        try {
            Thread.sleep(5000);
        } catch (InterruptedException ignored) {}
        if (!ansibleIsRunning.get()) {
            LOG.info("Ansible watchdog detected that ansible stopped now.");
            return; // ansible stopped now
        }

        LOG.debug("Ansible watchdog detected that ansible is still running. final attempt to stop it (ansibleProcessThread.interrupt()).");
        // This interrupts the thread running callAnsible. An interrupt during p.waitFor there is
        // turned into the EXECUTION INTERRUPTED banner.
        ansibleProcessThread.interrupt();
        try {
            Thread.sleep(100);
            Thread.yield();
        } catch (InterruptedException ignored) {}
        // Up to three interrupts are sent, about 100 ms apart, while the flag stays set.
        if (ansibleIsRunning.get()) { // just to make sure..
            ansibleProcessThread.interrupt();
            try {
                Thread.sleep(100);
                Thread.yield();
            } catch (InterruptedException ignored) {}
        }
        if (ansibleIsRunning.get()) { // just to make sure..
            ansibleProcessThread.interrupt();
        }

        try {
            Thread.sleep(5000);
        } catch (InterruptedException ignored) {}
        if (!ansibleIsRunning.get()) {
            LOG.info("Ansible watchdog detected that ansible stopped now.");
            return; // ansible stopped now
        }

        LOG.debug(
                "Ansible watchdog detected that ansible is still running. " +
                        "Doing a desperate attempt to stop it (input.close()). " +
                        "Be aware that this might block the watchdog thread itself..."
        );
        try {
            // Closing the reader from this thread may make the blocked readLine in callAnsible
            // fail with an IOException, which is reported there as the I/O error banner. The close
            // itself may block, as the log message says.
            input.close();
        } catch (IOException e) {
            LOG.debug("Ansible watchdog closed ansible process 'input' (= output), and that threw an error", e);
        }
        try {
            Thread.sleep(5000);
        } catch (InterruptedException ignored) {}
        if (!ansibleIsRunning.get()) {
            LOG.info("Ansible watchdog detected that ansible stopped now.");
            return; // ansible stopped now
        }

        LOG.error("Ansible watchdog detected that ansible is still running. Will give up trying to stop it.");
    }

    /**
     * Runs ansible-playbook on the local playbook in its dir, with -vvvv when debug is on, and
     * returns stdout and stderr merged. Before the run it notes the files in the dir and the
     * output of ansible-playbook --version; errors in either only change those notes. If a timeout
     * is set, a single-thread scheduler runs the watchdog after that many seconds, and the finally
     * block clears the running flag and cancels the watchdog. Any exception in starting the
     * process becomes fatalError and null.
     */
    private String callAnsible(@Nonnull GuiLogicTestConfig.AnsibleTest ansibleTestConfig, @Nonnull AnsibleInfo ansibleInfo) {
        ArrayList<String> command = new ArrayList<>();
        command.add(ansibleInfo.ansiblePlaybookExeName);
        command.add(ansibleInfo.ansiblePlaybookLocalFile.getAbsolutePath());
        if (ansibleTestConfig.getDebug())
            command.add("-vvvv");

        // get extra data for debugging
        String fileListing;

        // Lists regular files recursively, one path per line. An error replaces the listing with a
        // message and is otherwise ignored.
        try (java.util.stream.Stream<Path> walk = java.nio.file.Files.walk(ansibleInfo.ansibleDir.toPath())) {
            fileListing = walk
                    .filter(path -> java.nio.file.Files.isRegularFile(path))
                    .map(Path::toString)
                    .collect(Collectors.joining("\n"));
        } catch (Exception e) {
            LOG.error("Error listing files in ansible dir (will be safely ignored)", e);
            fileListing = "*** error listing files (" + e.getMessage() + ") ***";
        }

        String ansibleVersion;
        try {
            // The array form of exec keeps an executable path containing spaces intact instead of
            // splitting it.
            String[] versionCommand = new String[] {ansibleInfo.ansiblePlaybookExeName, "--version"};
            Process p = Runtime.getRuntime().exec(versionCommand);

            StringBuilder ansibleVersionSB = new StringBuilder();
            BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(p.getInputStream()) );
            String line;
            while ((line = stdoutReader.readLine()) != null) {
                ansibleVersionSB.append(line).append("\n");
            }
            stdoutReader.close();
            ansibleVersion = ansibleVersionSB.toString();
            // Only stdout is read for the version. stdin and stderr are closed and the process is
            // waited for.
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
            final ProcessBuilder pb = new ProcessBuilder(command);
            pb.directory(ansibleInfo.ansibleDir);
            // stderr is merged into stdout, so one reader drains both and the process cannot block
            // on a full error pipe.
            pb.redirectErrorStream(true);

            LOG.debug("Starting ansible process");
            final Process p = pb.start();
            // A StringBuffer, because the watchdog thread also appends to it.
            StringBuffer output = new StringBuffer();

            AtomicBoolean ansibleIsRunning = new AtomicBoolean(true);
            try {
                BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));

                // A timeout of 0 or less means no watchdog: the run can last as long as ansible
                // does.
                if (ansibleTestConfig.getTimeoutInSec() > 0) {
                    // Captured here so the watchdog can interrupt the thread that runs this
                    // method.
                    final Thread ansibleProcessThread = Thread.currentThread();
                    executor = Executors.newSingleThreadScheduledExecutor();
                    executor.schedule(
                            ()-> runAnsibleWatchdog(ansibleIsRunning, p, output, input, ansibleProcessThread),
                            ansibleTestConfig.getTimeoutInSec(),
                            TimeUnit.SECONDS);
                    LOG.debug("Scheduled ansible process watchdog in " + ansibleTestConfig.getTimeoutInSec() + " seconds.");
                } else {
                    executor = null;
                    LOG.debug("no ansible watchdog.");
                }

                try {
                    // Closing ansible's stdin gives it end of input at once if it tries to read,
                    // instead of leaving it waiting for input that never comes.
                    p.getOutputStream().close();
                } catch (IOException e) {
                    LOG.warn("Ansible I/O error trying to close java output stream (= ansible stdin)", e);
                }

                try {
                    String line;
                    // Reading to the end of the stream is what normally waits for ansible. Lines
                    // are joined again with the platform line separator.
                    while ((line = input.readLine()) != null) {
                        output.append(line).append(System.lineSeparator());
                    }
                    input.close();
                } catch (IOException e) {
                    LOG.warn("Ansible I/O error. Possibly due to watchdog action?", e);
                    output
                            .append(System.lineSeparator())
                            .append(System.lineSeparator())
                            .append("********** ansible I/O error **********")
                            .append(System.lineSeparator())
                            .append(System.lineSeparator());
                }

                try {
                    p.waitFor();
                } catch (InterruptedException e) {
                    LOG.warn("Ansible p.waitFor(); InterruptedException. Watchdog must have activated.");
                    output
                            .append(System.lineSeparator())
                            .append(System.lineSeparator())
                            .append("********** EXECUTION INTERRUPTED **********")
                            .append(System.lineSeparator())
                            .append(System.lineSeparator());
                }
            } finally {
                // Cleared before shutdownNow, so a watchdog that is already running sees the
                // process as stopped at its next check. shutdownNow also interrupts it, which ends
                // its current sleep early.
                ansibleIsRunning.set(false);
                LOG.info("Ansible call finished");

                if (executor != null) {
                    LOG.debug("Stopping any waiting ansible watchdog.");
                    executor.shutdownNow();
                }
            }
            return output.toString();
        } catch (Exception e) {
            fatalError("Error trying to call ansible with command: " + command, e);
            return null;
        }
    }

    /**
     * Ignores single reports and acts once all link tests of the resource are done. A worst result
     * of SUCCESS gives a note; anything else gives a non-fatal error. Both list every report.
     */
    private class LinkTestResultToTest implements LinkTestListener {
        @Nonnull
        private final String index;
        @Nonnull
        private final ResourceInfo resourceInfo;

        private LinkTestResultToTest(@Nonnull ResourceInfo resourceInfo) {
            this.index = "" + resourceInfo.index;
            this.resourceInfo = resourceInfo;
        }

        @Override
        public void onReport(@Nonnull TestLinksJob.LinkTestReport report) {}

        @Override
        public void onAllReports(@Nonnull List<TestLinksJob.LinkTestReport> reports, @Nonnull TestLinksJob.LinkTestResult worstResult) {
            // Reports are joined with a newline and an indent, so each one starts on its own line
            // under the heading.
            String reportsAsString = reports.stream().map(TestLinksJob.LinkTestReport::toStringNoSuccessDebug).collect(Collectors.joining(" \n   "));
            if (worstResult == TestLinksJob.LinkTestResult.SUCCESS) {
                note("Link test successfull for resource " + index + ": \n   " + reportsAsString, true);
            } else {
                errorNonFatal("Link test failed for resource " + index + ": \n   " + reportsAsString, true);
            }
        }
    }

    /**
     * Turns the ESpec progress events of one resource into test notes and non-fatal errors, tagged
     * with the resource index. It also keeps the first request RSpec it sees, and for each
     * finished Ansible playbook it records an ESpecAnsibleRunInfo for the ansible step and flags
     * the resource on failure. Per-node and per-item start callbacks are left empty.
     */
    private class ESpecLogToTest implements ESpecLogListener {
        @Nonnull
        private final String index;
        @Nonnull
        private final ResourceInfo resourceInfo;

        private ESpecLogToTest(@Nonnull ResourceInfo resourceInfo) {
            this.index = "" + resourceInfo.index;
            this.resourceInfo = resourceInfo;
        }

        @Override
        public void onPreFileLoad() {
            note("ExperimentSpecification " + index + ": Start loading files.");
        }

        @Override
        public void onPostFileLoad(@Nonnull FileSource fileSource, boolean isFast, long byteSize, @Nonnull ESpecStepStatus status) {
            // Fast loads log nothing on success, while failures always log.
            if (status.isFailure())
                errorNonFatal("ExperimentSpecification " + index + ": Failed to load file \"" + fileSource.getBasename() + "\"", status.getThrowable());
            else
                if(!isFast)
                    note("ExperimentSpecification " + index + ": Successfully loaded file \"" + fileSource.getBasename() + "\" (" + byteSize + " byte)");
        }

        @Override
        public void onPostFileLoadAll(boolean success) {
            if (!success)
                errorNonFatal("ExperimentSpecification " + index + ": Failed to load all files.");
            else
                note("ExperimentSpecification " + index + ": Successfully finished loading files.");
        }

        @Override
        public void onPreRSpec() {
            note("ExperimentSpecification " + index + ": Start Provisioning RSpec.");
        }

        @Override
        public void onRequestRSpecKnown(@Nonnull RspecSpec rspecSpec, @Nonnull String requestRspec) {
            // Only the first request RSpec is kept when several are reported.
            if (resourceInfo.requestRspec == null) {
                resourceInfo.requestRspec = requestRspec;
            }
        }

        @Override
        public void onPostRSpec(@Nonnull RspecSpec rspec, @Nonnull ESpecStepStatus status) {
            if (status.isFailure())
                errorNonFatal("Failed setting up experiment resources", status.getThrowable());
        }

        @Override
        public void onPostRspecAll(boolean success, @Nonnull List<String> allNodeClientIds) {
            if (!success)
                errorNonFatal("ExperimentSpecification " + index + ": Failed to Provision RSpec");
            else
                note("ExperimentSpecification " + index + ": Successfully Provisioned RSpec with nodes " + allNodeClientIds.stream().collect(Collectors.joining(", ")));
        }

        @Override
        public void onPreDir() {
            note("ExperimentSpecification " + index + ": Start dir setup.");
        }

        @Override
        public void onPreDirNode(@Nonnull String nodeClientId) {}

        @Override
        public void onPreDir(long logEventId, @Nonnull DirSpec dir, @Nonnull String fullPath, @Nonnull String nodeClientId) {}

        @Override
        public void onPostDir(long logEventId, @Nonnull DirSpec dir, @Nonnull String fullPath, @Nonnull String nodeClientId, @Nonnull ESpecStepStatus status) {
            if (status.isFailure())
                errorNonFatal("ExperimentSpecification " + index + ": (on \"" + nodeClientId + "\") Failed to setup dir at \"" + fullPath + "\"", status.getThrowable());
            else
                note("ExperimentSpecification " + index + ": (on \"" + nodeClientId + "\") Successfully setup dir at \"" + fullPath + "\"");
        }

        @Override
        public void onPostDirNode(@Nonnull String nodeClientId, boolean success) {}

        @Override
        public void onPostDirAll(boolean success) {
            if (!success)
                errorNonFatal("ExperimentSpecification " + index + ": Failed to setup dirs");
            else
                note("ExperimentSpecification " + index + ": Successfully setup dirs");
        }

        @Override
        public void onPreUpload() {
            note("ExperimentSpecification " + index + ": Start upload(s).");
        }

        @Override
        public void onPreUploadNode(@Nonnull String nodeClientId) {}

        @Override
        public void onPreUpload(long logEventId, @Nonnull UploadLikeSpec uploadSpec, @Nonnull String fullPath, @Nonnull String nodeClientId, @Nonnull UploadProgressTracker uploadProgressTracker) {}

        @Override
        public void onPostUpload(long logEventId, @Nonnull UploadLikeSpec uploadSpec, @Nonnull String fullPath, @Nonnull String nodeClientId, @Nonnull ESpecStepStatus status) {
            // Upload failures are logged without the step's throwable, unlike the other failure
            // messages here.
            if (status.isFailure())
                errorNonFatal("ExperimentSpecification " + index + ": (on \"" + nodeClientId + "\") Failed to upload file \"" + uploadSpec.getDesc() + "\" at \"" + fullPath + "\"");
            else
                note("ExperimentSpecification " + index + ": (on \"" + nodeClientId + "\") Successfully uploaded file \"" + uploadSpec.getDesc() + "\" at \"" + fullPath + "\"");
        }

        @Override
        public void onPostUploadNode(@Nonnull String nodeClientId, boolean success) {}

        @Override
        public void onPostUploadAll(boolean success) {
            if (!success)
                errorNonFatal("ExperimentSpecification " + index + ": Failed to upload at least one file to one node");
            else
                note("ExperimentSpecification " + index + ": Successfully uploaded files");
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
            if (status.isFailure())
                errorNonFatal("ExperimentSpecification " + index + ": (on \"" + nodeClientId + "\") Failed to execute script \"" + executeSpec.getDesc() + "\" at \"" + fullPath + "\" exitStatus=" + exitStatus, status.getThrowable());
            else
                note("ExperimentSpecification " + index + ": (on \"" + nodeClientId + "\") Successfully executed script \"" + executeSpec.getDesc() + "\" at \"" + fullPath + "\" exitStatus=" + exitStatus);
        }

        @Override
        public void onPostExecuteStepAll(@Nonnull ExecuteSpec executeSpec, boolean success) {
            if (!success)
                errorNonFatal("ExperimentSpecification " + index + ": Failed to execute script \"" + executeSpec.getDesc() + "\" on at least one node");
            else
                note("ExperimentSpecification " + index + ": Successfully executed script \"" + executeSpec.getDesc() + "\" on all nodes");
        }

        @Override
        public void onPostExecuteAll(boolean success) {
            if (!success)
                errorNonFatal("ExperimentSpecification " + index + ": Failed to execute at least one script on at least one node");
            else
                note("ExperimentSpecification " + index + ": Successfully executed all scripts");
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
            // Every playbook run is recorded, whether it succeeded or not, in the test-wide list
            // that ansible() reads.
            ESpecAnsibleRunInfo info = new ESpecAnsibleRunInfo(resourceInfo, ansiblePlaybookSpec, fullPath, fullLogPath, nodeClientId, status);
            eSpecAnsibleRunInfos.add(info);
            if (status.isFailure()) {
                // The failure is only a note here. ansible() reports it as an error later, and the
                // flag lets runExperiment turn the experiment failure into a warning.
                resourceInfo.atLeastOneFailingAnsibleRun = true;
                note("ExperimentSpecification " + index + ": (on \"" + nodeClientId + "\") Failed to execute ansible playbook \"" + ansiblePlaybookSpec.getDesc() + "\" at \"" + fullPath + "\"", status.getThrowable());
            } else {
                note("ExperimentSpecification " + index + ": (on \"" + nodeClientId + "\") Successfully executed ansible playbook \"" + ansiblePlaybookSpec.getDesc() + "\" at \"" + fullPath + "\"");
            }
        }

        @Override
        public void onPostAnsibleAll(boolean success) {
            // A failure is also only a note here, like the per-playbook event above.
            if (!success)
                note("ExperimentSpecification " + index + ": Failed to ansible at least one script on at least one node");
            else
                note("ExperimentSpecification " + index + ": Successfully ansibled all scripts");
        }
    }

    /**
     * A record of one ESpec Ansible playbook run: the resource, the playbook spec, the paths on
     * the node, the node client id and the step status. ansible() uses the node id to find the
     * manifest node, the log path to download the log, and the status to report the result.
     */
    private static class ESpecAnsibleRunInfo {
        @Nonnull
        private ResourceInfo resourceInfo;
        @Nonnull
        private AnsiblePlaybookSpec ansiblePlaybookSpec;
        @Nonnull
        private String fullPath;
        /**
         * Null when the playbook ran without a log file. ansible() then skips the download and
         * reports only the status.
         */
        @Nullable
        private String fullLogPath;
        @Nonnull
        private String nodeClientId;
        @Nonnull
        private ESpecLogListener.ESpecStepStatus status;

        public ESpecAnsibleRunInfo(@Nonnull ResourceInfo resourceInfo, @Nonnull AnsiblePlaybookSpec ansiblePlaybookSpec, @Nonnull String fullPath, @Nullable String fullLogPath, @Nonnull String nodeClientId, @Nonnull ESpecLogListener.ESpecStepStatus status) {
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
         * Reads success from the stored step status, the same status whose throwable ansible()
         * attaches on failure.
         */
        public boolean isSuccess() {
            return status.isSuccess();
        }
    }
}
