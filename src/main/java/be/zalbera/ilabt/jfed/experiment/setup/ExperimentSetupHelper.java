/*
 * Runs the setup of one testbed experiment as a series of steps that share one
 * ExperimentSetupContext. getRspec reads, downloads or generates the request RSpec and, when
 * configured, loads and parses an ESpec bundle; findProject picks the project; createExperiment
 * builds the Experiment from those results; startExperiment starts a controller for it;
 * mustWaitForExperiment is then polled until the experiment is ready or has failed. Each step
 * reads context fields that earlier steps wrote, so they must run in that order. The slice
 * authority wrapper is created on first use and then reused, so user credentials are fetched only
 * once. Config and precondition checks report failures through logger.fatal instead of Java
 * assert.
 */
package be.zalbera.ilabt.jfed.experiment.setup;

import be.zalbera.ilabt.jfed.espec.bundle.BundleFetcher;
import be.zalbera.ilabt.jfed.espec.bundle.ESpecBundle;
import be.zalbera.ilabt.jfed.espec.bundle.ModifiedESpecBundle;
import be.zalbera.ilabt.jfed.espec.filefetcher.FileFetcher;
import be.zalbera.ilabt.jfed.espec.model.BasicExperimentSpecificationBuilder;
import be.zalbera.ilabt.jfed.espec.model.ExperimentSpecificationBuilder;
import be.zalbera.ilabt.jfed.espec.model.FileSource;
import be.zalbera.ilabt.jfed.espec.model.RspecSpec;
import be.zalbera.ilabt.jfed.espec.parser.ExperimentSpecificationParser;
import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentControllerFactory;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.git.SingleSshGitAuthPreferences;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.jobs.TestLinksJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.JobStateFactory;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.util.ProxySocketFactoryProvider;
import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticUserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.preferences.ProxyPreferencesManager;
import be.zalbera.ilabt.jfed.rspec.AdvertisementBasedRspecGenerator;
import be.zalbera.ilabt.jfed.rspec.generator.RSpecGenerator;
import be.zalbera.ilabt.jfed.rspec.generator.RSpecGeneratorFactory;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactoryFactory;
import be.zalbera.ilabt.jfed.rspec.rspec_source.AdvertisementRspecSource;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.KeyUtil;
import be.zalbera.ilabt.jfed.util.ProxyServiceUtil;
import be.zalbera.ilabt.jfed.util.RspecBinder;
import be.zalbera.ilabt.jfed.util.TextUtil;

import com.google.inject.Injector;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jetbrains.annotations.Contract;

/**
 * Each instance keeps its own context, API wrapper and resource flag, so one instance goes with
 * one experiment setup and its steps are called on it in sequence.
 */
public class ExperimentSetupHelper {
    /**
     * Appended to the names of the extra RSpec, ESpec and fixed-node documents handed to the
     * logger, so that setups sharing a logger keep distinct names.
     */
    @Nonnull
    private final String uniqueId;
    @Nonnull
    private final ExperimentSetupLogger logger;
    @Nonnull
    private final ExperimentSetupConfig config;
    /**
     * Mutable state that each step writes and later steps read; a new empty context is created
     * when the caller passes none.
     */
    @Nonnull
    private final ExperimentSetupContext context;

    /**
     * get() is called each time a generator factory is needed: for GENERATE_USING_JFED, for
     * fetching ESpec RSpec files and for an Experiment built from an ESpec.
     */
    @Nonnull
    private final Supplier<RSpecGeneratorFactory> rSpecGeneratorFactoryProvider;
    /**
     * Used only by the advertisement-based RSpec generator.
     */
    @Nonnull
    private final RspecFactory rspecFactory;
    /**
     * Only the GENERATE_USING_ADVERTISEMENT source needs it; getRspec checks it there.
     */
    @Nullable //optional
    private final AdvertisementRspecSource advertisementRspecSource;
    @Nonnull
    private final TestbedInfoSource testbedInfoSource;
    /**
     * Maps each component manager URN found in the request RSpec to an authority for
     * context.serversInRspec.
     */
    @Nonnull
    private final AuthorityFinder authorityFinder;
    @Nonnull
    private final GeniUser user;
    /**
     * When null, an existing slice is wrapped in a new Slice instead of being reset in a model.
     */
    @Nullable //only with the injector (an existing slice is reset in it)
    private final SfaModel sfaModel;

    /**
     * Has no nullness annotation; it creates userAndSliceApiWrapper the first time findProject or
     * the checking createExperiment runs.
     */
    @Nonnull
    private final AutomaticUserAndSliceApiWrapper.AutomaticUserAndSliceApiWrapperFactory auasawf;

    /**
     * Set only in getRspec, when the advertisement-based generator finds too few free resources;
     * unlike context.notEnoughResourcesDetected, which is set while waiting for the experiment.
     */
    private boolean notEnoughFreeResourcesDetected;
    /**
     * Null until first needed, then kept, so hasUserCredentials() lets later calls skip fetching
     * the credentials again.
     */
    private UserAndSliceApiWrapper userAndSliceApiWrapper;

    /**
     * Takes every service explicitly and leaves sfaModel null, so an existing slice is later used
     * as a fresh Slice rather than reset in a model.
     */
    public ExperimentSetupHelper(
            @Nullable String uniqueId,
            @Nonnull ExperimentSetupLogger logger,
            @Nonnull ExperimentSetupConfig config,
            @Nullable ExperimentSetupContext context,
            @Nonnull Supplier<RSpecGeneratorFactory> rSpecGeneratorFactoryProvider,
            @Nonnull RspecFactory rspecFactory,
            @Nullable AdvertisementRspecSource advertisementRspecSource,
            @Nonnull TestbedInfoSource testbedInfoSource,
            @Nonnull AuthorityFinder authorityFinder,
            @Nonnull GeniUser user,
            AutomaticUserAndSliceApiWrapper.AutomaticUserAndSliceApiWrapperFactory auasawf) {
        // A null id becomes the empty string so that string concatenation does not add the text
        // "null": "rspec" + null would give "rspecnull".
        this.uniqueId = (uniqueId == null) ? "" : uniqueId;
        this.logger = logger;
        this.config = config;
        // The context is shared by reference, so the caller sees every field the steps write into
        // it.
        this.context = (context == null) ? new ExperimentSetupContext() : context;

        this.rSpecGeneratorFactoryProvider = rSpecGeneratorFactoryProvider;
        this.rspecFactory = rspecFactory;
        this.advertisementRspecSource = advertisementRspecSource;
        this.testbedInfoSource = testbedInfoSource;
        this.authorityFinder = authorityFinder;
        this.user = user;
        this.auasawf = auasawf;
        this.sfaModel = null;

        notEnoughFreeResourcesDetected = false;
    }

    /**
     * Looks up the services in the Guice injector, including the SfaModel, and always uses the
     * BASIC RSpec model type for its RspecFactory.
     */
    public ExperimentSetupHelper(
            @Nullable String uniqueId,
            @Nonnull ExperimentSetupLogger logger,
            @Nonnull ExperimentSetupConfig config,
            @Nullable ExperimentSetupContext context,
            @Nonnull Supplier<RSpecGeneratorFactory> rSpecGeneratorFactoryProvider,
            @Nullable AdvertisementRspecSource advertisementRspecSource,
            @Nonnull Injector injector) {
        this.uniqueId = (uniqueId == null) ? "" : uniqueId;
        this.logger = logger;
        this.config = config;
        this.context = (context == null) ? new ExperimentSetupContext() : context;

        this.rSpecGeneratorFactoryProvider = rSpecGeneratorFactoryProvider;
        this.advertisementRspecSource = advertisementRspecSource;

        this.rspecFactory = RspecFactoryFactory.getRspecFactoryInstance(ModelRspecType.BASIC);
        this.testbedInfoSource = injector.getInstance(TestbedInfoSource.class);
        this.authorityFinder = injector.getInstance(AuthorityFinder.class);
        this.user = injector.getInstance(GeniUser.class);
        this.auasawf = injector.getInstance(AutomaticUserAndSliceApiWrapper.AutomaticUserAndSliceApiWrapperFactory.class);
        // With a model present, createExperiment resets an existing slice in it instead of
        // starting from an empty Slice.
        this.sfaModel = injector.getInstance(SfaModel.class);

        notEnoughFreeResourcesDetected = false;
    }

    @Nonnull
    public ExperimentSetupLogger getLogger() {
        return logger;
    }

    @Nonnull
    public ExperimentSetupConfig getConfig() {
        return config;
    }

    @Nonnull
    public ExperimentSetupContext getContext() {
        return context;
    }

    /**
     * Fills context.requestRspec, requestRspecSource, serversInRspec, maxNodeNameLength and
     * allRequestedNodeComponentIds from the configured request RSpec, then loads the ESpec when
     * one is configured. The CM URN is the component manager written into generated RSpecs and the
     * target for binding provided ones. A RequiredResourcesUnavailableException from the
     * advertisement generator is caught at the end, sets notEnoughFreeResourcesDetected and is
     * reported as fatal.
     */
    public void getRspec(@Nullable String generateAndBindTargetCmUrn)
            throws GeniUrn.GeniUrnParseException, ESpecBundle.ESpecBundleInitException, InterruptedException, IOException, ExperimentSpecificationParser.ExperimentSpecificationParseException {
        try {
            // Without a request RSpec config the whole RSpec block is skipped and only the ESpec
            // step below can set the RSpec fields.
            final ExperimentSetupConfig.RequestRSpec rspecConfig = config.getRequestRSpec();
            if (rspecConfig != null) {

                // Each case casts the config to the subclass that belongs to its source; a config
                // whose class does not match its source fails with a ClassCastException.
                switch (rspecConfig.getSource()) {
                    case PROVIDE_URL: {
                        final ExperimentSetupConfig.ProvidedRequestRSpec specRspecConfig = (ExperimentSetupConfig.ProvidedRequestRSpec) rspecConfig;
                        final String rspecUrl = specRspecConfig.getProvidedContentSource();
                        assertNotNull(rspecUrl, "Config error: no RSpec URL provided");
                        URL url;
                        try {
                            // A malformed URL becomes a RuntimeException that carries the
                            // offending text.
                            url = new URL(rspecUrl);
                        } catch (MalformedURLException e) {
                            throw new RuntimeException("Invalid URL specified for RSpec: \"" + rspecUrl + "\"", e);
                        }
                        // try-with-resources closes the stream even when reading fails; read
                        // errors are rethrown unchecked with the URL in the message.
                        try (InputStream is = url.openStream()) {
                            String rspec = IOUtils.streamToString(is, "UTF-8");
                            // Blank content only logs a warning; the empty RSpec is still stored
                            // and used.
                            if (rspec.trim().isEmpty())
                                logger.warn("Empty Rspec read from URL \"" + rspecUrl + "\"");

                            // Only the first 200 characters go into the info message; the full
                            // RSpec is logged later via logExtraXml.
                            String head = TextUtil.abbreviate(rspec, 200);
                            logger.info("Downloaded Rspec from \"" + rspecUrl + "\". Rspec size: " + rspec.length() + " characters.\nHead: " + head, true);
                            context.requestRspec = rspec;
                        } catch (IOException e) {
                            throw new RuntimeException("Failed to fetch RSpec at \"" + rspecUrl + "\"", e);
                        }
                        break;
                    }
                    case PROVIDE_FILE: {
                        final ExperimentSetupConfig.ProvidedRequestRSpec specRspecConfig = (ExperimentSetupConfig.ProvidedRequestRSpec) rspecConfig;
                        final String rspecFile = specRspecConfig.getProvidedContentSource();
                        assertNotNull(rspecFile, "Config error: no RSpec file provided");
                        try {
                            // Reads the whole file at once and decodes it as UTF-8, whatever the
                            // platform charset is.
                            context.requestRspec = new String(Files.readAllBytes(Paths.get(rspecFile)), StandardCharsets.UTF_8);
                        } catch (IOException e) {
                            throw new RuntimeException("Failed to read RSpec file \"" + rspecFile + "\"", e);
                        }
                        String head = TextUtil.abbreviate(context.requestRspec, 200);
                        logger.info("Read Rspec from file \"" + rspecFile + "\". Rspec size: " + context.requestRspec.length() + " characters.\nHead: " + head, true);
                        break;
                    }
                    case PROVIDE_CONTENT: {
                        final ExperimentSetupConfig.ProvidedRequestRSpec specRspecConfig = (ExperimentSetupConfig.ProvidedRequestRSpec) rspecConfig;
                        // For PROVIDE_CONTENT the provided content source is the RSpec XML itself,
                        // not a location.
                        context.requestRspec = specRspecConfig.getProvidedContentSource();
                        assertNotNull(context.requestRspec, "Config error: no RSpec provided");
                        String head = TextUtil.abbreviate(context.requestRspec, 200);
                        logger.info("Using Request Rspec from config. Size: " + context.requestRspec.length() + " characters.\nHead: " + head, true);
                        break;
                    }
                    case GENERATE_USING_JFED: {
                        // Both generators need a component manager URN to put in the RSpec; a
                        // missing one is reported through logger.fatal.
                        if (generateAndBindTargetCmUrn == null)
                            logger.fatal("GENERATE_USING_JFED requires a CM URN");
                        final ExperimentSetupConfig.GenerateUsingJFedRequestRSpec specRspecConfig = (ExperimentSetupConfig.GenerateUsingJFedRequestRSpec) rspecConfig;

                        // A new factory and generator are obtained on each call, so generator
                        // settings do not carry over between calls.
                        RSpecGenerator gen = rSpecGeneratorFactoryProvider.get().createRSpecGenerator();
                        gen.setAm(generateAndBindTargetCmUrn);
                        gen.setNodeCount(specRspecConfig.getNodeCount());
                        gen.setResourceClassIdPrefix(specRspecConfig.getjFedResourceClass());
                        gen.setNodeAnsibleGroup(specRspecConfig.getNodeAnsibleGroup());

                        context.requestRspec = gen.generateRequest();

                        logger.info("Generated Request RSpec using \"GENERATE_USING_JFED\" method:");
                        logger.info(context.requestRspec, true);

                        break;
                    }
                    case GENERATE_SIMPLE: {
                        if (generateAndBindTargetCmUrn == null)
                            logger.fatal("GENERATE_SIMPLE requires a CM URN");
                        final ExperimentSetupConfig.GenerateSimpleRequestRSpec specRspecConfig = (ExperimentSetupConfig.GenerateSimpleRequestRSpec) rspecConfig;

                        // The boolean becomes the literal text of the exclusive attribute of every
                        // node.
                        final String exclusive = specRspecConfig.getNodeExclusive() ? "true" : "false";
                        final String sliverTypeName = specRspecConfig.getNodeSliverType();

                        final int nodeCount = specRspecConfig.getNodeCount();
                        final List<String> compIds = specRspecConfig.getNodeComponentUrn();
                        // Component ids must be absent, leaving every node unbound, or exactly one
                        // per node; for example nodeCount 3 with 2 ids is reported as a config
                        // error.
                        assertTrue(compIds.isEmpty() || (nodeCount == compIds.size()),
                                "Config error: Mismatch of componentIds and nodeCount");
                        final String compManId = generateAndBindTargetCmUrn;

                        // The header declares a GENI RSpec v3 request document with its schema
                        // location.
                        context.requestRspec = "" +
                                "<?xml version='1.0'?>\n" +
                                "<rspec xmlns=\"http://www.geni.net/resources/rspec/3\" type=\"request\" " +
                                " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                                "xsi:schemaLocation=\"http://www.geni.net/resources/rspec/3 http://www.geni.net/resources/rspec/3/request.xsd \">\n";

                        // Nodes get client ids n0, n1, ... up to n(nodeCount - 1); nodeCount 0
                        // yields an rspec element with no nodes.
                        for (int i = 0; i < nodeCount; ++i) {
                            // Node i takes the i-th Ansible group, then the last group for every
                            // node beyond the list, or none if the list is empty; with groups
                            // [web, db] and 4 nodes, n0 gets web and n1, n2 and n3 get db.
                            final String ansibleGroup = (i < specRspecConfig.getNodeAnsibleGroup().size()) ?
                                    specRspecConfig.getNodeAnsibleGroup().get(i)
                                    :
                                    specRspecConfig.getNodeAnsibleGroup().isEmpty() ? null : specRspecConfig.getNodeAnsibleGroup().get(specRspecConfig.getNodeAnsibleGroup().size() - 1);
                            String compId = "";
                            // The component_id attribute is written only for nodes that have an id
                            // at that index.
                            if (compIds.size() > i)
                                compId = " component_id=\"" + compIds.get(i) + "\"";
                            // The ansible_group element uses the jFed RSpec extension namespace
                            // and is left out entirely when the node has no group.
                            context.requestRspec +=
                                    "  <node client_id=\"n" + i + "\" exclusive=\"" + exclusive + "\" component_manager_id=\"" + compManId + "\"" + compId + ">\n" +
                                            "    <sliver_type name=\"" + sliverTypeName + "\"/>\n" +
                                            ((ansibleGroup == null) ? "" : ("    <ansible_group xmlns=\"http://jfed.zalbera.be/rspec/ext/jfed/1\" name=\"" + ansibleGroup + "\"/>\n")) +
                                            "  </node>\n";
                        }

                        context.requestRspec += "</rspec>";

                        logger.info("Generated Request RSpec using \"simple\" method:");
                        logger.info(context.requestRspec, true);

                        break;
                    }
                    case GENERATE_USING_ADVERTISEMENT: {
                        final ExperimentSetupConfig.GenerateUsingAdvertisementRequestRSpec specRspecConfig = (ExperimentSetupConfig.GenerateUsingAdvertisementRequestRSpec) rspecConfig;
                        // Checked before use because this is the only source that reads the
                        // optional advertisement source.
                        assertNotNull(advertisementRspecSource, "internal error");

                        assertNotNull(specRspecConfig.getConfig(), "internal error: check not done yet");

                        // generate() may throw RequiredResourcesUnavailableException, which the
                        // catch at the end of this method handles.
                        AdvertisementBasedRspecGenerator gen = new AdvertisementBasedRspecGenerator(rspecFactory, specRspecConfig.getConfig(), advertisementRspecSource, testbedInfoSource);
                        context.requestRspec = gen.generate().getRspecXmlString();
                        logger.info("Generated Request RSpec using \"GENERATE_USING_ADVERTISEMENT\" method:");
                        logger.info(context.requestRspec, true);
                        break;
                    }
                    default: {
                        // Reached for any source value without a case above.
                        throw new RuntimeException("RequestRSpec source " + config.getRequestRSpec().getSource() + " not yet implemented");
                    }
                }

                // Binding only applies to provided RSpecs (URL, file or content). isProvide() is what
                // makes the cast to ProvidedRequestRSpec valid.
                if (rspecConfig.getSource().isProvide()
                        && ((ExperimentSetupConfig.ProvidedRequestRSpec) rspecConfig).getBindTestedServerToUnboundNodes()) {
                    // The original is kept only to tell, by string comparison, whether binding
                    // changed the RSpec, and to log that it did.
                    String origRequestRspec = context.requestRspec;
                    // bindUnboundTo gets three log callbacks, a plain warning, a warning passed
                    // true as extra flag and an info message, plus the RSpec text and the target
                    // component manager URN.
                    context.requestRspec = RspecBinder.bindUnboundTo(
                            logger::warn,
                            s -> logger.warn(s, true),
                            logger::info,
                            context.requestRspec,
                            generateAndBindTargetCmUrn);
                    if (!origRequestRspec.equals(context.requestRspec))
                        logger.info("Unbound nodes were bound to " + generateAndBindTargetCmUrn);
                }

                // Logs the final RSpec, after any binding, as an extra XML document named "rspec"
                // plus uniqueId.
                logger.logExtraXml("rspec" + uniqueId, context.requestRspec, true);

                // addAll adds to whatever the list already held, so repeated calls accumulate
                // component ids.
                context.allRequestedNodeComponentIds.addAll(logRequestRspecFixedNodes(context.requestRspec));

                // Parses the RSpec with the BASIC model; serversInRspec holds one authority lookup
                // per component manager URN in it.
                context.requestRspecSource = new RequestRspecSource(context.requestRspec, ModelRspecType.BASIC);
                context.serversInRspec = context.requestRspecSource.getAllComponentManagerUrns().stream()
                        .map(
                                serverUrn -> authorityFinder.findByUrn(serverUrn, AuthorityFinder.Purpose.REQUEST_RSPEC)
                        )
                        .collect(Collectors.toList());
                // Longest client id among the nodes, or 5 when no node has one; for client ids n0,
                // n1 and n10 the result is 3.
                context.maxNodeNameLength =
                        context.requestRspecSource.getBasicNodeInfo().stream()
                                .map(BasicStringRspec.BasicNodeInfo::getClientId)
                                .filter(Objects::nonNull)
                                .mapToInt(String::length)
                                .max().orElse(5);
            }

            //-- STEP: get and fetch ESpec (if needed) --
            ExperimentSetupConfig.ESpec eConfig = config.getESpec();
            // The ESpec step runs whether or not a request RSpec was configured.
            if (eConfig != null) {
                assertNotNull(eConfig.getProvidedContentSource());
                // The bundle is only fetched here; its experiment-specification.yml is parsed
                // right after.
                context.eSpecBundle = createESpecBundle(eConfig, this.user);
                assertNotNull(context.eSpecBundle);
                logger.logExtraXml("experiment-specification.yml" + uniqueId, context.eSpecBundle.getExperimentSpecificationYml(), true);
                ExperimentSpecificationParser parser = new ExperimentSpecificationParser();
                context.eSpec = parser.parse(context.eSpecBundle.getExperimentSpecificationYml());

                // PEM text of the user's private key for git access over SSH, or null when there
                // is no key.
                String userPem = ((this.user == null) || (this.user.getPrivateKey() == null)) ?
                        null : new String(KeyUtil.privateKeyToAnyPem(this.user.getPrivateKey()));
                // With the override flag the ESpec's RSpec is replaced by the request RSpec from
                // the step above, given inline as a DIRECT file source, and the bundle is wrapped
                // so that it serves the rebuilt ESpec.
                if (config.getOverrideESpecRSpec()) {
                    ExperimentSpecificationBuilder newEspecBuilder =
                            new BasicExperimentSpecificationBuilder(context.eSpec);
                    newEspecBuilder.setRspec(
                            new RspecSpec(
                                    new FileSource(
                                            FileSource.SourceType.DIRECT,
                                            context.requestRspec,
                                            "GuiLogicTest_generated_RSpec"
                                    )));
                    context.eSpec = newEspecBuilder.create();
                    context.eSpecBundle = new ModifiedESpecBundle(context.eSpecBundle, context.eSpec);
                } else {
                    // Without the override, the first RSpec listed in the ESpec is fetched through
                    // the bundle, a generator or git with the user's key, decoded as UTF-8, and
                    // replaces the RSpec source, servers and name length set by the RSpec step.
                    String requestRspec = new String(
                            new FileFetcher(
                                    context.eSpec.getRspecs().get(0).getSource(),
                                    context.eSpecBundle,
                                    rSpecGeneratorFactoryProvider.get(),
                                    new SingleSshGitAuthPreferences(userPem)
                            ).fetchBytes(),
                            StandardCharsets.UTF_8);
                    context.requestRspecSource = new RequestRspecSource(requestRspec, ModelRspecType.BASIC);
                    context.serversInRspec = context.requestRspecSource.getAllComponentManagerUrns().stream()
                            .map(serverUrn -> authorityFinder.findByUrn(
                                    serverUrn, AuthorityFinder.Purpose.REQUEST_RSPEC))
                            .collect(Collectors.toList());
                    context.maxNodeNameLength =
                            context.requestRspecSource.getBasicNodeInfo().stream()
                                    .map(BasicStringRspec.BasicNodeInfo::getClientId)
                                    .filter(Objects::nonNull)
                                    .mapToInt(String::length)
                                    .max().orElse(5);
                    // Logged under the same name as a configured request RSpec, so that document
                    // is logged again with the ESpec's content.
                    logger.logExtraXml("rspec" + uniqueId, requestRspec, true);
                    context.allRequestedNodeComponentIds.addAll(logRequestRspecFixedNodes(requestRspec));
                }
            }
        } catch (AdvertisementBasedRspecGenerator.RequiredResourcesUnavailableException e) {
            // The flag is set before logger.fatal is called, so it is recorded even if fatal does
            // not return.
            notEnoughFreeResourcesDetected = true;
            logger.fatal("Not enough free resources detected.", e);
        }
    }

    /**
     * The ESpec bundle the config points at (an archive URL or file, a dir, or a git repo dir, fetched with the user's
     * key), not yet parsed.
     */
    @Nonnull
    public static ESpecBundle createESpecBundle(@Nonnull ExperimentSetupConfig.ESpec eConfig, @Nullable GeniUser user)
            throws IOException, ESpecBundle.ESpecBundleInitException, InterruptedException {
        switch (eConfig.getSource()) {
            case PROVIDE_ARCHIVE_URL:
                return BundleFetcher.fetchArchiveUrl(eConfig.getProvidedContentSource());
            case PROVIDE_ARCHIVE_FILE:
                return BundleFetcher.fetchArchiveFile(eConfig.getProvidedContentSource());
            case PROVIDE_DIR:
                return BundleFetcher.fetchDir(eConfig.getProvidedContentSource());
            // Only the git source needs credentials; the PEM is null when there is no user or no
            // private key.
            case PROVIDE_GIT_REPO_DIR: {
                String userPem = ((user == null) || (user.getPrivateKey() == null)) ?
                        null : new String(KeyUtil.privateKeyToAnyPem(user.getPrivateKey()));
                return BundleFetcher.fetchGitRepoDir(eConfig.getProvidedContentSource(), new SingleSshGitAuthPreferences(userPem));
            }
            default:
                // Reached for any source value without a case above.
                throw new IllegalStateException("Unsupported espec.source: " + eConfig.getSource().name());
        }
    }

    /**
     * Returns the component ids of the nodes that ask for a specific component, and logs them as
     * JSON when there are any. For nodes n0 with a component_id and n1 without one the list holds
     * only n0's id. Any exception is logged at info level and yields an empty list, so a parse
     * failure never stops getRspec.
     */
    @Nonnull
    private List<String> logRequestRspecFixedNodes(@Nullable final String requestRspec) {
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

            logger.logExtraJson("rspec-request-fixed-nodes-" + uniqueId, fixedNodesList, false);

            // The returned list is unmodifiable; callers copy it with addAll.
            return Collections.unmodifiableList(fixedNodesList);

        } catch (Exception e) {
            logger.info("Exception while extracting fixed nodes from request rspec", e);
            return Collections.emptyList();
        }
    }

    /** {@link #findProject(Logger)} without logging the slice authority calls. */
    public void findProject() {
        findProject(new Logger());
    }

    /**
     * Sets context.project from the slice config: the given project for PROVIDED, null for NONE,
     * and for AUTO the user's first sub-authority name. If AUTO finds no names, or listing them
     * fails and is only warned about, the slice authority is asked whether a sub-authority is
     * mandatory, and if so this fails. A null project is then checked against failIfNoProject.
     */
    public void findProject(Logger jFedCallLogger) {
        assertNotNull(user);
        if (userAndSliceApiWrapper == null)
            userAndSliceApiWrapper = auasawf.create();

        // The switch has no default, so any other project source leaves context.project as it was.
        switch (config.getSlice().getProjectSource()) {
            case PROVIDED:
                context.project = config.getSlice().getProject();
                break;
            case NONE:
                context.project = null;
                break;
            case AUTO: {
                List<String> subAuthorityNames;
                try {
                    // Credentials are fetched only when the wrapper has none yet; this call and
                    // the listing share the catch below.
                    if (!userAndSliceApiWrapper.hasUserCredentials())
                        userAndSliceApiWrapper.getUserCredentials(jFedCallLogger, user.getUserUrn());
                    subAuthorityNames = userAndSliceApiWrapper.getSubAuthorityNames(jFedCallLogger, user.getUserUrn());
                } catch (Exception t) {
                    logger.warn("Exception while getting sub authority names. will try to ignore. Exception: " + t.getMessage());
                    subAuthorityNames = Collections.emptyList();
                }
                if (!subAuthorityNames.isEmpty()) {
                    // Takes the first name in the order the wrapper returned them.
                    context.project = subAuthorityNames.get(0);
                } else {
                    UserAndSliceApiWrapper.SubAuthoritySupport subAuthoritySupport;
                    try {
                        subAuthoritySupport = userAndSliceApiWrapper.getSubAuthoritySupport(jFedCallLogger);
                    } catch (JFedException e) {
                        // A failing support check is turned into an unchecked exception, ending
                        // the step.
                        throw new RuntimeException("Failed to check if slice authority requires a mandatory authority/project for creating a slice");
                    }
                    if (Objects.equals(subAuthoritySupport, UserAndSliceApiWrapper.SubAuthoritySupport.SUB_AUTHORITY_MANDATORY))
                        throw new RuntimeException("There are no sub authorities for user " + user.getUserUrn());
                    context.project = null;
                }
                break;
            }
        }
        // The final project is logged; a null project is reported as fatal when the config
        // requires one.
        if (context.project != null) {
            logger.info("Will use project: \"" + context.project + "\"");
        } else {
            assertFalse(config.getSlice().getFailIfNoProject(), "Empty project is not allowed by config");
            logger.info("Will NOT use a project");
        }
    }

    /**
     * {@link #createExperiment(String, List, GeniUrn)}, after checking at the slice authority that the user's slice of
     * that name exists when !allowNewSlice, and does not exist when !allowExistingSlice. A slice that exists is used.
     */
    public void createExperiment(String sliceName, List<UserSpec> userSpecs, boolean allowNewSlice, boolean allowExistingSlice) {
        assertNotNull(user);
        // Shares the lazily created wrapper with findProject, so credentials fetched by one are
        // reused by the other.
        if (userAndSliceApiWrapper == null)
            userAndSliceApiWrapper = auasawf.create();
        GeniUrn existingSliceUrn;
        try {
            // Passes a null logger, so these slice authority calls are not logged.
            if (!userAndSliceApiWrapper.hasUserCredentials())
                userAndSliceApiWrapper.getUserCredentials(null, user.getUserUrn());
            // Matches on the resource name part of the user's slice URNs and takes the first
            // match.
            existingSliceUrn = userAndSliceApiWrapper.getSlicesForUser(null, user.getUserUrn()).stream()
                    .filter(sliceUrn -> sliceName.equals(sliceUrn.getResourceName())).findFirst().orElse(null);
        } catch (JFedException e) {
            throw new RuntimeException("Failed to check if slice \"" + sliceName + "\" exists: " + e.getMessage(), e);
        }
        // Together these reject an existing slice when only new ones are allowed and a missing
        // slice when only existing ones are allowed; with both flags true every case passes.
        assertFalse(existingSliceUrn != null && !allowExistingSlice, "Slice \"" + sliceName + "\" already exists");
        assertFalse(existingSliceUrn == null && !allowNewSlice, "Slice \"" + sliceName + "\" does not exist");
        createExperiment(sliceName, userSpecs, existingSliceUrn);
    }

    /**
     * Builds context.experiment from the ESpec bundle if getRspec loaded one, and otherwise from
     * the request RSpec. It uses the project chosen by findProject, so both must run first.
     * With existingSliceUrn, the request is allocated in that existing slice instead of a new one.
     */
    public void createExperiment(String sliceName, List<UserSpec> userSpecs, @Nullable GeniUrn existingSliceUrn) {
        assertNotNull(user);

        context.sliceName = sliceName;
        logger.info((existingSliceUrn == null ? "Will create slice \"" : "Will use existing slice \"") + context.sliceName + "\"");

        // Expiry is now plus the configured minutes; with expireTimeMin 120 the slice and slivers
        // are requested to end two hours from now.
        Instant requestedEndTime = Instant.now().plus(config.getSlice().getExpireTimeMin(), ChronoUnit.MINUTES);
        logger.info("Created slice (and slivers) will expire at " + requestedEndTime);

        // Used for git access when the ESpec resolves its files; null when the user has no private
        // key.
        String userPem = ((this.user == null) || (this.user.getPrivateKey() == null)) ?
                null : new String(KeyUtil.privateKeyToAnyPem(this.user.getPrivateKey()));
        if (existingSliceUrn != null) {
            // the slice already exists: as in the Experimenter GUI, it is reset and restored, and the request is
            // then allocated in it
            // without a model (explicit-services constructor) the slice is a fresh, empty one
            context.experiment = new Experiment(sfaModel != null ? sfaModel.resetSlice(existingSliceUrn) : new Slice(existingSliceUrn), context.requestRspecSource,
                    null, requestedEndTime, userSpecs, null, false);
            // For an existing slice the ESpec is attached afterwards and every file it names is
            // fetched at once.
            if (context.eSpec != null) {
                context.experiment.resetExperimentSpecification(context.eSpec, context.eSpecBundle,
                        rSpecGeneratorFactoryProvider.get(), new SingleSshGitAuthPreferences(userPem));
                context.experiment.getExperimentSpecificationFileManager().fetchAll();
            }
        } else if (context.eSpec == null) {
            // Java assert statements, only checked when the JVM runs with assertions enabled: they
            // require a non-blank request RSpec from getRspec.
            assert context.requestRspecSource != null;
            assert context.requestRspecSource.getStringRspec() != null;
            assert context.requestRspecSource.getStringRspec().getXmlString() != null;
            assert !context.requestRspecSource.getStringRspec().getXmlString().trim().isEmpty();

            //create Experiment
            context.experiment = new Experiment(
                    context.sliceName,
                    context.project,
                    Collections.emptyList(),
                    context.requestRspecSource,
                    null,
                    requestedEndTime,
                    userSpecs,
                    false,
                    config.getRunLinkTest()
            );

        } else {
            // With an ESpec, the Experiment is given the bundle, the generator factory and the git
            // auth preferences, so that it can resolve the RSpec files itself.
            //create Experiment
            context.experiment = new Experiment(
                    context.sliceName,
                    context.project,
                    Collections.emptyList(),
                    context.eSpecBundle,
                    null,
                    requestedEndTime,
                    userSpecs,
                    false,
                    rSpecGeneratorFactoryProvider.get(),
                    new SingleSshGitAuthPreferences(userPem),
                    config.getRunLinkTest()
            );
        }
        // Readiness is polled every 30 seconds for at most the configured number of minutes; with
        // maxTimeMin 20 the limit is 20 minutes.
        if (config.getWaitForReady().isEnabled()) {
            context.experiment.setMaxWaitUntilReady(Duration.ofMinutes(config.getWaitForReady().getMaxTimeMin()));
            context.experiment.setCheckReadyInterval(Duration.ofSeconds(30));
            if (context.experiment.getMaxWaitUntilReady() != null) {
                logger.info("Configured experiment for maximum wait time of " + context.experiment.getMaxWaitUntilReady().toMinutes() + " minutes");
            }
        }


    }

    /**
     * Requires provisioning to be enabled and an Experiment from createExperiment. It clears the
     * resource flag for this run, builds a controller from the injector's factory and gives it a
     * link tester factory before starting it. The lambda looks services up in the injector only
     * when a link test job is created, not now.
     */
    public void startExperiment(@Nonnull Injector injector) {
        assertTrue(config.getProvision().isEnabled(), "A disabled provision step is currently not supported.");
        // Cleared here because mustWaitForExperiment sets it during this run.
        context.notEnoughResourcesDetected = false;

        ExperimentControllerFactory experimentControllerFactory = injector.getInstance(ExperimentControllerFactory.class);
        assertNotNull(experimentControllerFactory);

        context.experimentController = experimentControllerFactory
                .createExperimentController(context.experiment);
        context.experimentController.setExperimentLinkTesterFactory(experiment ->
                new TestLinksJob(
                        experiment,
                        injector.getInstance(HighLevelTaskFactory.class),
                        injector.getInstance(TaskThread.class),
                        injector.getInstance(GeniUserProvider.class),
                        injector.getInstance(JFedPreferences.class),
                        injector.getInstance(ProxyPreferencesManager.class),
                        injector.getInstance(ProxyServiceUtil.class),
                        injector.getInstance(JobStateFactory.class),
                        injector.getInstance(ProxySocketFactoryProvider.class)
                )
        );

        assertNotNull(context.experimentController);

        // Started only after the link tester factory is set, so a link test during the run can use
        // it.
        context.experimentController.start();

        logger.info("Started experimentController. ExperimentState is now " + context.experiment.getExperimentState());
    }

    /**
     * Polled by the caller; returns true while the experiment is still being waited for. Once
     * waitForExperimentIsOver is set, later calls skip all checks and logging and return false.
     * READY ends the wait; a part that saw too few free resources ends it as a failure; otherwise
     * a terminated or inactive state ends it as a failure.
     */
    public boolean mustWaitForExperiment() {
        if (!context.waitForExperimentIsOver) {
            // Waiting only makes sense when the wait-for-ready step is enabled.
            assertTrue(config.getWaitForReady().isEnabled(), "bug in runExperiment step code.");
            logger.info("Current ExperimentState=" + context.experiment.getExperimentState());
            logger.info("Checking if experiment is ready.");

            // Copied whenever known, so the context keeps the slice URN even after a failure.
            if (context.experiment.getSliceUrn() != null) {
                context.sliceUrn = context.experiment.getSliceUrn();
            }

            // The failure checks below still run in the same call after READY is seen.
            if (context.experiment.getExperimentState() == ExperimentState.READY) {
                logger.info("Ready, because ExperimentState is READY");
                context.waitForExperimentIsOver = true;
            }

            if (context.experiment.getAnyPartSawNotEnoughFreeResourcesError()) {
                // if a part saw the "Not enough free resources" error, we consider that a fatal error.
                context.waitForExperimentIsOver = true;
                context.notEnoughResourcesDetected = true;
                context.sawFailure = true;
                logger.info("An experiment failed: not enough free resources");
            } else {
                // A state can meet both conditions, in which case both failure messages are
                // logged.
                if (context.experiment.getExperimentState().isTerminated()) {
                    context.waitForExperimentIsOver = true;
                    context.sawFailure = true;
                    logger.info("Failure, because ExperimentState is terminated");
                }
                if (!context.experiment.getExperimentState().isActiveState()) {
                    context.waitForExperimentIsOver = true;
                    context.sawFailure = true;
                    logger.info("Failure, because ExperimentState is not active state");
                }
            }
        }
        return !context.waitForExperimentIsOver;
    }

    /**
     * Reports only the detection in getRspec, not context.notEnoughResourcesDetected from waiting.
     */
    public boolean isNotEnoughFreeResourcesDetected() {
        return notEnoughFreeResourcesDetected;
    }

    //These are used instead of assert();
    //Asserts can be disabled in the JRE configuration, these report failures through the logger.
    @Contract("false -> fail")
    protected void assertTrue(boolean v) {
        assertTrue(v, "assertTrue failed");
    }

    @Contract("false,_ -> fail")
    protected void assertTrue(boolean v, @Nullable String failText) {
        if (!v) {
            logger.fatal(failText);
        }
    }

    @Contract("true -> fail")
    protected void assertFalse(boolean v) {
        assertFalse(v, "assertFalse failed");
    }

    @Contract("true,_ -> fail")
    protected void assertFalse(boolean v, @Nullable String failText) {
        if (v) {
            logger.fatal(failText);
        }
    }

    @Contract("null -> fail")
    protected void assertNotNull(@Nullable Object o) {
        assertNotNull(o, "object is null");
    }

    @Contract("null,_ -> fail")
    protected void assertNotNull(@Nullable Object o, @Nullable String failText) {
        if (o == null) {
            logger.fatal(failText);
        }
    }

}
