/*
 * Holds the experiment setup settings read from JSON: how the slice is found or created, where the
 * request RSpec comes from, an optional eSpec, the provisioning and wait-for-ready options, and
 * two top-level flags. All fields are final, and most nested types follow one pattern: a no-arg
 * constructor defines the defaults, and a Jackson creator replaces each null or missing property
 * with the value from a freshly built default instance. RequestRSpec is polymorphic, and its
 * "source" value picks one of seven subclasses, either through Jackson type info or through the
 * map-based factory. After construction, isValid on the top-level object runs each part's own
 * check and then the cross-part rules, throwing IllegalArgumentException on conflicts.
 */
package be.zalbera.ilabt.jfed.experiment.setup;

import be.zalbera.ilabt.jfed.rspec.AdvertisementBasedRspecGeneratorConfig;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration for the Setup of an Experiment.
 * <p>
 * Contains configuration for:
 * <ul>
 * <li> The used slice
 * <li> The node structure and type (request RSpec or generated RSpec)
 * <li> The executable experiment (eSpec)
 * <li> Provisioning (where the node are "started up")
 * <li> WaitForReady (the provisioning step does not always tell when the nodes are actually ready)
 * </ul>
 * <p>
 * It is possible to create an ExperimentSetupConfig from a JSON-file;
 * if part of the config is omitted,
 * "known default" values will be used (as specified by a new ExperimentSetupConfig());
 */
public class ExperimentSetupConfig {
    /**
     * Used only for the debug lines in createRequestRSpecFromJsonObject, which log the chosen
     * source and the fallback to defaults.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ExperimentSetupConfig.class);

    /**
     * A single static mapper from Dropwizard's Jackson helper, shared by all instances. In this
     * class it only converts the raw "config" value of the property map into an
     * AdvertisementBasedRspecGeneratorConfig inside the factory method.
     */
    private static final ObjectMapper MAPPER = io.dropwizard.jackson.Jackson.newObjectMapper();

    @Nonnull
    protected final Slice slice;
    /**
     * Null only when the JSON gave an eSpec but no requestRSpec. With neither given, the JSON
     * creator fills in the default generated request.
     */
    @Nullable
    protected final RequestRSpec requestRSpec;
    /**
     * Has no default: it stays null unless the JSON supplies one, in both constructors.
     */
    @Nullable
    protected final ESpec eSpec;
    @Nonnull
    protected final Provision provision;
    @Nonnull
    protected final WaitForReady waitForReady;
    /**
     * Decides how isValid treats the pair requestRSpec/eSpec: when true both must be present, and
     * when false at most one may be present.
     */
    protected final boolean overrideESpecRSpec;

    /**
     * Defaults to false. In this class it is only stored, compared, hashed and serialized.
     */
    protected final boolean runLinkTest;

    /**
     * The single source of top-level defaults. The JSON creator reads every missing field back
     * from a new instance of this constructor, so changing a value here also changes what an
     * omitted JSON property becomes.
     */
    public ExperimentSetupConfig() {
        slice = new Slice();
        // The default request is a GenerateUsingJFedRequestRSpec with nodeCount 1, no resource
        // class and both flags false. A config with no rspec and no eSpec therefore still carries
        // a request.
        requestRSpec = RequestRSpec.getDefault();
        eSpec = null;
        provision = new Provision();
        waitForReady = new WaitForReady();
        overrideESpecRSpec = false;
        runLinkTest = false;
    }

    /**
     * Every parameter is boxed, so an absent JSON property arrives as null and can be told apart
     * from an explicit false or zero. That null is what triggers each fallback below.
     */
    @JsonCreator
    public ExperimentSetupConfig(@Nullable @JsonProperty("slice") Slice slice,
                                 @Nullable @JsonProperty("requestRSpec") RequestRSpec requestRSpec,
                                 @Nullable @JsonProperty("eSpec") ESpec eSpec,
                                 @Nullable @JsonProperty("provision") Provision provision,
                                 @Nullable @JsonProperty("waitForReady") WaitForReady waitForReady,
                                 @Nullable @JsonProperty("overrideESpecRSpec") Boolean overrideESpecRSpec,
                                 @Nullable @JsonProperty("runLinkTest") Boolean runLinkTest) {
        // Each null-to-default step builds a throwaway default ExperimentSetupConfig and reads a
        // single field from it. Because the defaults live in one place, the two constructors
        // cannot disagree.
        this.slice = (slice == null) ? (new ExperimentSetupConfig().getSlice()) : slice;
        // Worked cases: no requestRSpec and no eSpec gives the default GenerateUsingJFed request.
        // An eSpec with no requestRSpec keeps requestRSpec null, so isValid's one-of rule holds
        // without overrideESpecRSpec. A given requestRSpec is kept as-is even when an eSpec is
        // also present, and isValid judges that combination.
        this.requestRSpec = (requestRSpec == null) ?
                (eSpec == null ? (new ExperimentSetupConfig().getRequestRSpec()) : null)
                : requestRSpec;
        // The eSpec is stored exactly as received. There is no default eSpec, and null stays null.
        this.eSpec = (eSpec == null) ? null : eSpec;
        this.provision = (provision == null) ? (new ExperimentSetupConfig().getProvision()) : provision;
        this.waitForReady = (waitForReady == null) ? (new ExperimentSetupConfig().getWaitForReady()) : waitForReady;
        // A null Boolean becomes the default false. Otherwise the given value is unboxed, so JSON
        // true or false is kept.
        this.overrideESpecRSpec = (overrideESpecRSpec == null) ?
                (new ExperimentSetupConfig().getOverrideESpecRSpec())
                : overrideESpecRSpec;
        this.runLinkTest = (runLinkTest == null) ?
                (new ExperimentSetupConfig().getRunLinkTest())
                : runLinkTest;

    }

    /**
     * Check if the configuration is internally consistent and valid.
     *
     * @return true if the configuration is internally consistent and valid.
     * @throws IllegalArgumentException if the config is not valid/consistent.
     */
    @JsonIgnore
    public boolean isValid() {
        // The result is built with &&, so once a step yields false the later isValid calls in this
        // chain are skipped. The explicit throw checks further down still run regardless of res.
        boolean res = true;

        // The slice is never null here, because both constructors substitute the default Slice.
        // Slice.isValid either returns true or throws on the first bad field.
        res = res && getSlice().isValid();

        // These are read into locals once because they are tested several times below, both in the
        // boolean chain and in the override rules.
        RequestRSpec requestRspec = getRequestRSpec();
        ESpec espec = getESpec();

        // A null part is skipped. A part that is present must pass its own check, and each
        // subclass check shown here either returns true or throws IllegalArgumentException.
        res = res && ((requestRspec == null) || requestRspec.isValid());
        res = res && ((espec == null) || espec.isValid());
        // The shown constructors never leave both null: a missing requestRSpec is only kept null
        // when an eSpec exists. This line is the only place in the chain that can make res false
        // without a throw.
        res = res && ((espec != null) || (requestRspec != null)); // at least one of requestRspec or espec must be specified

        // Provision.isValid currently returns true unconditionally. The enabled flag matters only
        // through the combined check below.
        res = res && getProvision().isValid();

        res = res && getWaitForReady().isValid();

        // Example: JSON {"provision":{"enabled":false}} leaves waitForReady at its default
        // enabled=true, so this throws. The JSON must also set waitForReady.enabled=false.
        if ((!getProvision().isEnabled()) && (getWaitForReady().isEnabled())) {
            throw new IllegalArgumentException("Config Error: if the Provision step is disabled, waitForReady should be disabled too.");
        }

        // Error if Rspec+Espec in experiment config but no override
        if (getOverrideESpecRSpec()) {
            // if override, both must be provided
            if (espec == null || requestRspec == null) {
                // Example: overrideESpecRSpec=true with only an eSpec given leaves requestRSpec
                // null after construction, so this throws. The override only makes sense when an
                // explicit requestRSpec object is supplied along with the eSpec.
                throw new IllegalArgumentException("Config Error: overrideESpecRSpec=true requires specifying both an RSpec and an ESpec");
            }
        } else {
            // if no override, only one may be provided
            if (espec != null && requestRspec != null) {
                // Example: both an rspec and an eSpec given with the override flag omitted. The
                // flag defaults to false, so this throws. Supplying just one of the two passes.
                throw new IllegalArgumentException("Config Error: Specifying both an RSpec and an ESpec requires overrideESpecRSpec=true");
            }
        }

        // Reaching this line means none of the explicit rules threw. With the component checks
        // shown, false can only come from the neither-spec case.
        return res;
    }


    @JsonProperty
    @Nonnull
    public Slice getSlice() {
        return slice;
    }

    @JsonProperty
    @Nullable
    public RequestRSpec getRequestRSpec() {
        return requestRSpec;
    }

    /**
     * The explicit name keeps the serialized key identical to the creator's "eSpec" parameter.
     * Jackson's naming derived from getESpec alone would not produce that spelling.
     */
    @JsonProperty("eSpec")
    @Nullable
    public ESpec getESpec() {
        return eSpec;
    }

    @JsonProperty
    @Nonnull
    public Provision getProvision() {
        return provision;
    }

    @JsonProperty
    @Nonnull
    public WaitForReady getWaitForReady() {
        return waitForReady;
    }

    /**
     * The name is explicit so that both boolean getters keep the exact keys used by the creator
     * parameters.
     */
    @JsonProperty("overrideESpecRSpec")
    public boolean getOverrideESpecRSpec() {
        return overrideESpecRSpec;
    }

    @JsonProperty("runLinkTest")
    public boolean getRunLinkTest() {
        return runLinkTest;
    }

    public enum RequestRSpecSource {
        PROVIDE_URL,
        PROVIDE_FILE,
        PROVIDE_CONTENT,
        GENERATE_USING_JFED,
        GENERATE_SIMPLE,
        GENERATE_USING_ADVERTISEMENT,
        ALREADY_PROVISIONED
        ;

        /**
         * True for exactly the three PROVIDE_ constants, which are the sources backed by
         * ProvidedRequestRSpec subclasses.
         */
        public boolean isProvide() {
            return this == PROVIDE_URL || this == PROVIDE_FILE || this == PROVIDE_CONTENT;
        }
    }

    /**
     * Specifies where to get the RequestRspec and how the RequestRspec should be altered by jFed.
     * <p>
     * Specifies different options to get the actual RequestRSpec for the experiment:
     * - It could be provided in a file.
     * - It could be provided at an URL.
     * - It could be provided as content.
     * - It could be generated by jFed (a simple set of nodes, a jFed resource class, or based on an advertisement)
     * - The nodes could already be provisioned
     * <p>
     * RSpec "Convenience functions" are also provided:
     * - To add nodes to the provided RSpec
     * - To auto-assign node identifiers to a request RSpec
     */
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.PROPERTY,
            property = "source",
            defaultImpl = GenerateUsingJFedRequestRSpec.class,
            visible = true // <- not documented, but allows both property and object field to be present, IF allowed by JsonSubTypes!
    )
    @JsonSubTypes({
            // The "source" property selects the subclass. When it is missing, Jackson falls back
            // to GenerateUsingJFedRequestRSpec. visible=true also passes the value on to the
            // creators' "source" parameter, which is what their asserts check.
            @JsonSubTypes.Type(value = GenerateSimpleRequestRSpec.class, name = "GENERATE_SIMPLE"),
            @JsonSubTypes.Type(value = ProvidedUrlRequestRSpec.class, name = "PROVIDE_URL"),
            @JsonSubTypes.Type(value = ProvidedFileRequestRSpec.class, name = "PROVIDE_FILE"),
            @JsonSubTypes.Type(value = ProvidedContentRequestRSpec.class, name = "PROVIDE_CONTENT"),
            @JsonSubTypes.Type(value = GenerateUsingJFedRequestRSpec.class, name = "GENERATE_USING_JFED"),
            @JsonSubTypes.Type(value = GenerateUsingAdvertisementRequestRSpec.class, name = "GENERATE_USING_ADVERTISEMENT"),
            @JsonSubTypes.Type(value = AlreadyProvisionedRequestRSpec.class, name = "ALREADY_PROVISIONED")
    })
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonIgnoreProperties("@context") // subclasses may need other stuff
    public static abstract class RequestRSpec {
        // Set once in the base constructor. Subclasses check it only through assert statements,
        // which run only when the JVM is started with assertions enabled.
        @Nonnull
        protected final RequestRSpecSource source;

        /**
         * If false and this experiment gets an actual Request RSpec provided,
         * then the content of the Request RSpec from the file will end up in the actual Request RSpec as-is;
         * this includes the node IDs.
         * By having 2 different users that run the same experiment each using their own Request RSpec file
         * that has the same client_ids, jFed will make the 2 experiments fight with each other to get the specified nodes.
         * <p>
         * If true, jFed will get the advertisement/Manifest RSpec of the aggregate manager you want the experiment to be run on
         * and use it to determine what type of node is already reserved for your experiment at that aggregate.
         * jFed will automatically assign names to the nodes so that the tested servers have names like we would expect (e.g. "server1;server2;...")
         * for your experiments.
         * When this setting is set to true, it is safe for different users to use the same Request RSpec for their experiments;
         * jFed will automatically avoid clashes.
         */
        private final boolean autoAssignSpecificNodesUsingListResources;

        // Defaults to false through getDefault(). Here it is only carried, compared, hashed and
        // serialized.
        private final boolean useNitosLease;

        // Missing flags are resolved through getDefault(), which builds a
        // GenerateUsingJFedRequestRSpec. That subclass's no-arg constructor passes non-null false
        // values back into this constructor, so the lookup ends after one level. Passing null from
        // that constructor would make this recurse without end.
        @JsonCreator
        public RequestRSpec(@Nonnull @JsonProperty("source") RequestRSpecSource source,
                            @Nullable @JsonProperty("autoAssignSpecificNodesUsingListResources") Boolean autoAssignSpecificNodesUsingListResources,
                            @Nullable @JsonProperty("useNitosLease") Boolean useNitosLease) {
            // A Java assert, so it is skipped unless assertions are enabled. In that case a null
            // source would simply be stored.
            assert source != null; // jackson must guarantee this of given json
            this.source = source;
            this.autoAssignSpecificNodesUsingListResources = ((autoAssignSpecificNodesUsingListResources == null) ? getDefault().getAutoAssignSpecificNodesUsingListResources() : autoAssignSpecificNodesUsingListResources);
            this.useNitosLease = ((useNitosLease == null) ? getDefault().getUseNitosLease() : useNitosLease);
        }

        // Returns a fresh instance on each call: GENERATE_USING_JFED, nodeCount 1, no resource
        // class, empty Ansible groups, and both flags false.
        public static RequestRSpec getDefault() {
            return new GenerateUsingJFedRequestRSpec();
        }

        // Builds a subclass from a raw property map. It reads "source", casts each key the chosen
        // subclass needs, and hands them to that subclass's constructor, where missing values get
        // their defaults. The casts expect plain JSON shapes: a string source, Boolean flags,
        // Integer counts and lists of strings. For example, a nodeCount given as the string "2"
        // throws ClassCastException.
        @JsonCreator
        public static RequestRSpec createRequestRSpecFromJsonObject(@Nonnull Map<String, Object> props) {
            // Enum valueOf is exact and case-sensitive. For example, "provide_url" or an unknown
            // name throws IllegalArgumentException before any dispatch happens.
            final RequestRSpecSource source =
                    (props.get("source") == null) ? null
                            : RequestRSpecSource.valueOf((String) props.get("source"));
            final Boolean autoAssignSpecificNodesUsingListResources = (Boolean) props.get("autoAssignSpecificNodesUsingListResources");
            final Boolean useNitosLease = (Boolean) props.get("useNitosLease");

            LOG.debug("createRequestRSpecFromJsonObject with source=" + source);

            // Example: the map {"nodeCount":3} without a source returns the default request with
            // nodeCount 1. Every other key in the map is dropped.
            if (source == null) {
                LOG.debug("createRequestRSpecFromJsonObject with source=null -> reverting all to defaults");
                // just return the defaults if no source is present
                return getDefault();
            }

            // Each case passes on only the keys its subclass uses. Keys that belong to other
            // sources are ignored.
            switch (source) {
                case ALREADY_PROVISIONED:
                    return new AlreadyProvisionedRequestRSpec(source, autoAssignSpecificNodesUsingListResources, useNitosLease);
                // The three provided cases read the same three keys and differ only in the class
                // they build, matching the shared ProvidedRequestRSpec constructor.
                case PROVIDE_FILE:
                    return new ProvidedFileRequestRSpec(source,
                            (String) props.get("providedContentSource"),
                            (Boolean) props.get("bindTestedServerToUnboundNodes"),
                            (String) props.get("bindUnboundNodesUrn"),
                            autoAssignSpecificNodesUsingListResources, useNitosLease);
                case PROVIDE_URL:
                    return new ProvidedUrlRequestRSpec(source,
                            (String) props.get("providedContentSource"),
                            (Boolean) props.get("bindTestedServerToUnboundNodes"),
                            (String) props.get("bindUnboundNodesUrn"),
                            autoAssignSpecificNodesUsingListResources, useNitosLease);
                case PROVIDE_CONTENT:
                    return new ProvidedContentRequestRSpec(source,
                            (String) props.get("providedContentSource"),
                            (Boolean) props.get("bindTestedServerToUnboundNodes"),
                            (String) props.get("bindUnboundNodesUrn"),
                            autoAssignSpecificNodesUsingListResources, useNitosLease);
                // A missing "config" key reaches convertValue as null, which yields null. The
                // subclass constructor then substitutes its one-node default config.
                case GENERATE_USING_ADVERTISEMENT:
                    AdvertisementBasedRspecGeneratorConfig advertisementBasedRspecGeneratorConfig =
                            MAPPER.convertValue(props.get("config"), AdvertisementBasedRspecGeneratorConfig.class);
                    return new GenerateUsingAdvertisementRequestRSpec(source,
                            autoAssignSpecificNodesUsingListResources, useNitosLease,
                            advertisementBasedRspecGeneratorConfig);
                // The list casts are unchecked. Element types are not verified here and only show
                // up when the lists are read later.
                case GENERATE_SIMPLE:
                    return new GenerateSimpleRequestRSpec(source,
                            (Integer) props.get("nodeCount"),
                            (String) props.get("nodeSliverType"),
                            (Boolean) props.get("nodeExclusive"),
                            (List<String>) props.get("nodeComponentUrn"),
                            (List<String>) props.get("nodeAnsibleGroup"),
                            autoAssignSpecificNodesUsingListResources, useNitosLease);
                // The GENERATE_USING_JFED case reads nodeCount, jFedResourceClass and
                // nodeAnsibleGroup. A null for any of them falls back inside the constructor.
                case GENERATE_USING_JFED:
                    return new GenerateUsingJFedRequestRSpec(source,
                            (Integer) props.get("nodeCount"),
                            (String) props.get("jFedResourceClass"),
                            (List<String>) props.get("nodeAnsibleGroup"),
                            autoAssignSpecificNodesUsingListResources, useNitosLease);
                // Reached only by a constant that has no case above. All seven current constants
                // are handled.
                default:
                    throw new IllegalArgumentException("Config Error: unsupported rspec.source == " + source);
            }
        }

        // Each subclass either returns true or throws IllegalArgumentException with a "Config
        // Error" message that names the offending field.
        @JsonIgnore
        public abstract boolean isValid();

        @JsonProperty
        @Nonnull
        public RequestRSpecSource getSource() {
            return source;
        }

        @JsonProperty
        public boolean getAutoAssignSpecificNodesUsingListResources() {
            return autoAssignSpecificNodesUsingListResources;
        }

        @JsonProperty
        public boolean getUseNitosLease() {
            return useNitosLease;
        }

        // Compares the source and the two flags. Each subclass first checks its own type, then
        // calls this method, then compares its extra fields.
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof RequestRSpec)) return false;

            RequestRSpec that = (RequestRSpec) o;

            if (autoAssignSpecificNodesUsingListResources != that.autoAssignSpecificNodesUsingListResources) return false;
            if (useNitosLease != that.useNitosLease) return false;
            if (source != that.source) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Uses the usual 31-multiplier combination over the same three fields as equals, with
            // booleans counted as 1 or 0, so equal objects hash alike.
            int result = source.hashCode();
            result = 31 * result + (autoAssignSpecificNodesUsingListResources ? 1 : 0);
            result = 31 * result + (useNitosLease ? 1 : 0);
            return result;
        }
    }


    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonIgnoreProperties("@context") // subclasses may need other stuff
    public static class GenerateUsingJFedRequestRSpec extends RequestRSpec {
        private final int nodeCount; // if jFedResourceClass is valid, and if nodeCount > 0 : generate an RSpec with this number of nodes

        /**
         * The "type" of node (jFed "resource class")
         */
        @Nullable
        private final String jFedResourceClass;
        /**
         * If not empty: assign new generated nodes to this Ansible group
         */
        @Nonnull
        private final List<String> nodeAnsibleGroup;

        /**
         * Holds the defaults that getDefault(), the JSON fallbacks below, and the base
         * constructor's flag lookup all rely on.
         */
        public GenerateUsingJFedRequestRSpec() {
            super(RequestRSpecSource.GENERATE_USING_JFED, false, false);
            this.nodeCount = 1;
            this.jFedResourceClass = null;
            this.nodeAnsibleGroup = Collections.emptyList();
        }

        @JsonCreator
        public GenerateUsingJFedRequestRSpec(@Nonnull @JsonProperty("source") RequestRSpecSource source,
                                             @Nullable @JsonProperty("nodeCount") Integer nodeCount,
                                             @Nullable @JsonProperty("jFedResourceClass") String jFedResourceClass,
                                             @Nullable @JsonProperty("nodeAnsibleGroup") List<String> nodeAnsibleGroup,
                                             @Nullable @JsonProperty("autoAssignSpecificNodesUsingListResources") Boolean autoAssignSpecificNodesUsingListResources,
                                             @Nullable @JsonProperty("useNitosLease") Boolean useNitosLease) {
            // The superclass always receives GENERATE_USING_JFED, whatever source was passed in.
            // The argument itself is only checked by the assert on the next line.
            super(RequestRSpecSource.GENERATE_USING_JFED, autoAssignSpecificNodesUsingListResources, useNitosLease);
            assert source == RequestRSpecSource.GENERATE_USING_JFED;
            assert getSource() == RequestRSpecSource.GENERATE_USING_JFED;
            // A null nodeCount becomes 1. A null jFedResourceClass falls back to the default,
            // which is itself null, so it stays null.
            this.nodeCount = (nodeCount == null) ? (new GenerateUsingJFedRequestRSpec().getNodeCount()) : nodeCount;
            this.jFedResourceClass = (jFedResourceClass == null) ? (new GenerateUsingJFedRequestRSpec().getjFedResourceClass()) : jFedResourceClass;
            // A null list becomes the empty list, taken from GenerateSimpleRequestRSpec's default.
            // That matches this class's own no-arg default.
            this.nodeAnsibleGroup = (nodeAnsibleGroup == null) ? (new GenerateSimpleRequestRSpec().getNodeAnsibleGroup()) : nodeAnsibleGroup;
        }

        @Override
        @JsonIgnore
        public boolean isValid() {
            // Example: nodeCount 0 throws "Config Error: rspec.nodeCount == 0 makes no sense if
            // rspec.source == GENERATE_USING_JFED". A null resource class is accepted.
            if (nodeCount <= 0) throw new IllegalArgumentException("Config Error: rspec.nodeCount == " + nodeCount + " makes no sense if rspec.source == " + source);
            return true;
        }

        @JsonProperty
        public int getNodeCount() {
            return nodeCount;
        }

        @JsonProperty
        @Nullable
        public String getjFedResourceClass() {
            return jFedResourceClass;
        }

        @JsonProperty
        @Nonnull
        public List<String> getNodeAnsibleGroup() {
            return nodeAnsibleGroup;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The type check comes first, and then super.equals compares the source and flags. A
            // null resource class equals only another null.
            if (!(o instanceof GenerateUsingJFedRequestRSpec)) return false;
            if (!super.equals(o)) return false;

            GenerateUsingJFedRequestRSpec that = (GenerateUsingJFedRequestRSpec) o;

            if (nodeCount != that.nodeCount) return false;
            if (!nodeAnsibleGroup.equals(that.nodeAnsibleGroup)) return false;

            return jFedResourceClass != null ? jFedResourceClass.equals(that.jFedResourceClass) : that.jFedResourceClass == null;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // nodeCount is mixed in directly, and a null resource class adds 0, mirroring equals.
            result = 31 * result + nodeCount;
            result = 31 * result + (jFedResourceClass != null ? jFedResourceClass.hashCode() : 0);
            result = 31 * result + nodeAnsibleGroup.hashCode();
            return result;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonIgnoreProperties("@context")
    public static class AlreadyProvisionedRequestRSpec extends RequestRSpec {
        /**
         * Both flags are false. This subclass adds no fields of its own.
         */
        public AlreadyProvisionedRequestRSpec() {
            super(RequestRSpecSource.ALREADY_PROVISIONED, false, false);
        }

        @JsonCreator
        public AlreadyProvisionedRequestRSpec(@Nonnull @JsonProperty("source") RequestRSpecSource source,
                                              @Nullable @JsonProperty("autoAssignSpecificNodesUsingListResources") Boolean autoAssignSpecificNodesUsingListResources,
                                              @Nullable @JsonProperty("useNitosLease") Boolean useNitosLease) {
            // The given source is passed through unchanged. The asserts then require it to be
            // ALREADY_PROVISIONED.
            super(source, autoAssignSpecificNodesUsingListResources, useNitosLease);
            assert source == RequestRSpecSource.ALREADY_PROVISIONED;
            assert getSource() == RequestRSpecSource.ALREADY_PROVISIONED;
        }

        /**
         * There is nothing extra to validate, because this subclass holds only the base fields.
         */
        @Override
        @JsonIgnore
        public boolean isValid() {
            return true;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonIgnoreProperties("@context")
    public static class ProvidedContentRequestRSpec extends ProvidedRequestRSpec {
        // Uses base class stuff only
        public ProvidedContentRequestRSpec() {
            // No content source, binding off, and no URN. This instance would fail isValid until a
            // providedContentSource is set.
            super(RequestRSpecSource.PROVIDE_CONTENT, null, false, null, false, false);
        }

        @JsonCreator
        public ProvidedContentRequestRSpec(@Nonnull @JsonProperty("source") RequestRSpecSource source,
                                           @Nullable @JsonProperty("providedContentSource") String providedContentSource,
                                           @Nullable @JsonProperty("bindTestedServerToUnboundNodes") Boolean bindTestedServerToUnboundNodes,
                                           @Nullable @JsonProperty("bindUnboundNodesUrn") String bindUnboundNodesUrn,
                                           @Nullable @JsonProperty("autoAssignSpecificNodesUsingListResources") Boolean autoAssignSpecificNodesUsingListResources,
                                           @Nullable @JsonProperty("useNitosLease") Boolean useNitosLease) {
            // All state lives in ProvidedRequestRSpec. This subclass only fixes which source value
            // the asserts expect.
            super(source, providedContentSource, bindTestedServerToUnboundNodes, bindUnboundNodesUrn, autoAssignSpecificNodesUsingListResources, useNitosLease);
            assert source == RequestRSpecSource.PROVIDE_CONTENT;
            assert getSource() == RequestRSpecSource.PROVIDE_CONTENT;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonIgnoreProperties("@context")
    public static class ProvidedUrlRequestRSpec extends ProvidedRequestRSpec {
        // Uses base class stuff only
        public ProvidedUrlRequestRSpec() {
            super(RequestRSpecSource.PROVIDE_URL, null, false, null, false, false);
        }

        @JsonCreator
        public ProvidedUrlRequestRSpec(@Nonnull @JsonProperty("source") RequestRSpecSource source,
                                       @Nullable @JsonProperty("providedContentSource") String providedContentSource,
                                       @Nullable @JsonProperty("bindTestedServerToUnboundNodes") Boolean bindTestedServerToUnboundNodes,
                                       @Nullable @JsonProperty("bindUnboundNodesUrn") String bindUnboundNodesUrn,
                                       @Nullable @JsonProperty("autoAssignSpecificNodesUsingListResources") Boolean autoAssignSpecificNodesUsingListResources,
                                       @Nullable @JsonProperty("useNitosLease") Boolean useNitosLease) {
            // Like the content variant, but expects PROVIDE_URL as its source.
            super(source, providedContentSource, bindTestedServerToUnboundNodes, bindUnboundNodesUrn, autoAssignSpecificNodesUsingListResources, useNitosLease);
            assert source == RequestRSpecSource.PROVIDE_URL;
            assert getSource() == RequestRSpecSource.PROVIDE_URL;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonIgnoreProperties("@context")
    public static class ProvidedFileRequestRSpec extends ProvidedRequestRSpec {
        // Uses base class stuff only
        public ProvidedFileRequestRSpec() {
            super(RequestRSpecSource.PROVIDE_FILE, null, false, null, false, false);
        }

        @JsonCreator
        public ProvidedFileRequestRSpec(@Nonnull @JsonProperty("source") RequestRSpecSource source,
                                        @Nullable @JsonProperty("providedContentSource") String providedContentSource,
                                        @Nullable @JsonProperty("bindTestedServerToUnboundNodes") Boolean bindTestedServerToUnboundNodes,
                                        @Nullable @JsonProperty("bindUnboundNodesUrn") String bindUnboundNodesUrn,
                                        @Nullable @JsonProperty("autoAssignSpecificNodesUsingListResources") Boolean autoAssignSpecificNodesUsingListResources,
                                        @Nullable @JsonProperty("useNitosLease") Boolean useNitosLease) {
            // Like the content variant, but expects PROVIDE_FILE as its source.
            super(source, providedContentSource, bindTestedServerToUnboundNodes, bindUnboundNodesUrn, autoAssignSpecificNodesUsingListResources, useNitosLease);
            assert source == RequestRSpecSource.PROVIDE_FILE;
            assert getSource() == RequestRSpecSource.PROVIDE_FILE;
        }
    }

    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.PROPERTY,
            property = "source",
            defaultImpl = ProvidedContentRequestRSpec.class,
            visible = true // <- not documented, but allows both property and object field to be present, IF allowed by JsonSubTypes!
    )
    @JsonSubTypes({
            // Narrower type info used when the target type is ProvidedRequestRSpec itself. A
            // missing source then resolves to ProvidedContentRequestRSpec instead of the generated
            // default.
            @JsonSubTypes.Type(value = ProvidedUrlRequestRSpec.class, name = "PROVIDE_URL"),
            @JsonSubTypes.Type(value = ProvidedFileRequestRSpec.class, name = "PROVIDE_FILE"),
            @JsonSubTypes.Type(value = ProvidedContentRequestRSpec.class, name = "PROVIDE_CONTENT"),
    })
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonIgnoreProperties("@context") // subclasses may need other stuff
    public static abstract class ProvidedRequestRSpec extends RequestRSpec {
        /**
         * Depending on source:
         * - URL : a URL to get the data from
         * - FILE: a path to the file on DISK (NOT on the server!)
         * - CONTENT: The actual rspec content
         */
        @Nullable
        private final String providedContentSource;

        /**
         * If false, then just provision the RSpec for the test;
         * it is up to the user to just add something manually if needed,
         * or the tested server nodes may be automatically picked to run the tested server SW.
         * <p>
         * If true, then jFedCmc will check if the RSpec has more nodes than what we actually provisioned;
         * i.e. more servers in the rspec than requested during provisioning.
         * Thise will then be seen as "The nodes of the experimenter";
         * these should always be bound to the tested server SW when runnning the experiment
         * From now on, we will assume these nodes are used for the tested server,
         * so:
         * - connectivity to the outside world must be checked for these.
         * - connectivity between these nodes and the tested server will be tested
         * <p>
         * Default is false
         */
        private final boolean bindTestedServerToUnboundNodes;


        /**
         * This is the URN of the node to which all nodes that are not yet bound (not so far as we know after provisioning/listResources/manifest)
         * are bound if bindTestedServerToUnboundNodes==true.
         * Usually only 1 of these will exist.
         * <p>
         * In practice, this means that the ipv4 address of this node will be copied to
         * "testServer" Ansible group for all of these unbound nodes.
         * If hostname field is available in manifest, will use that as ansible "testServer_hostname" variable
         * <p>
         * If null, do nothing but a warning; so Ansible script will use just "testedServer" node with some default ipv4 address.
         * <p>
         * Default is null: just use unbound node if possible, or use default testedServer
         */
        @Nullable
        private final String bindUnboundNodesUrn;


        public ProvidedRequestRSpec() {
            super(RequestRSpecSource.PROVIDE_CONTENT, false, false);
            providedContentSource = "";
            bindTestedServerToUnboundNodes = true;
            bindUnboundNodesUrn = null;
        }

        @JsonCreator
        public ProvidedRequestRSpec(@Nonnull @JsonProperty("source") RequestRSpecSource source,
                                    @Nullable @JsonProperty("providedContentSource") String providedContentSource,
                                    @Nullable @JsonProperty("bindTestedServerToUnboundNodes") Boolean bindTestedServerToUnboundNodes,
                                    @Nullable @JsonProperty("bindUnboundNodesUrn") String bindUnboundNodesUrn,
                                    @Nullable @JsonProperty("autoAssignSpecificNodesUsingListResources") Boolean autoAssignSpecificNodesUsingListResources,
                                    @Nullable @JsonProperty("useNitosLease") Boolean useNitosLease) {
            // The source is passed through as given. The asserts require it to be one of the three
            // PROVIDE_ values when assertions are enabled.
            super(source, autoAssignSpecificNodesUsingListResources, useNitosLease);
            assert source == RequestRSpecSource.PROVIDE_CONTENT || source == RequestRSpecSource.PROVIDE_FILE || source == RequestRSpecSource.PROVIDE_URL;
            assert getSource() == RequestRSpecSource.PROVIDE_CONTENT || getSource() == RequestRSpecSource.PROVIDE_FILE || getSource() == RequestRSpecSource.PROVIDE_URL;
            // Has no default. A null value is kept here and rejected later by isValid.
            this.providedContentSource = providedContentSource;

            // A null value becomes false, read from ProvidedContentRequestRSpec's no-arg
            // constructor, which passes false to this constructor.
            this.bindTestedServerToUnboundNodes = (bindTestedServerToUnboundNodes == null) ? (new ProvidedContentRequestRSpec().getBindTestedServerToUnboundNodes()) : bindTestedServerToUnboundNodes;
            // Kept as given, with null allowed. There is no default URN.
            this.bindUnboundNodesUrn = bindUnboundNodesUrn;
        }

        @Override
        @JsonIgnore
        public boolean isValid() {
            // Example: a source of "   " passes the null check, trims to empty, and throws the
            // "may not be empty" error.
            if (providedContentSource == null)
                throw new IllegalArgumentException("Config Error: rspec.providedContentSource may not be null if rspec.source == " + source);
            if (providedContentSource.trim().isEmpty())
                throw new IllegalArgumentException("Config Error: rspec.providedContentSource may not be empty if rspec.source == " + source);
            return true;
        }

        @JsonProperty
        @Nullable
        public String getProvidedContentSource() {
            return providedContentSource;
        }

        @JsonProperty
        public boolean getBindTestedServerToUnboundNodes() {
            return bindTestedServerToUnboundNodes;
        }

        @Nullable
        @JsonProperty
        public String getBindUnboundNodesUrn() {
            return bindUnboundNodesUrn;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The source is compared in super.equals, so a URL variant and a file variant with the
            // same content string are not equal.
            if (!(o instanceof ProvidedRequestRSpec)) return false;
            if (!super.equals(o)) return false;

            ProvidedRequestRSpec that = (ProvidedRequestRSpec) o;

            return bindTestedServerToUnboundNodes == that.bindTestedServerToUnboundNodes
                    && Objects.equals(providedContentSource, that.providedContentSource)
                    && Objects.equals(bindUnboundNodesUrn, that.bindUnboundNodesUrn);
        }

        @Override
        public int hashCode() {
            // Objects.hash handles the nullable strings and combines them with the inherited hash.
            return Objects.hash(super.hashCode(), providedContentSource, bindTestedServerToUnboundNodes, bindUnboundNodesUrn);
        }

        @Override
        public String toString() {
            // The two inherited flags are not included, so two instances that differ only in those
            // flags print alike.
            return "ProvidedRequestRSpec{" +
                    "source='" + getSource() + '\'' +
                    ", providedContentSource=" + providedContentSource +
                    ", bindTestedServerToUnboundNodes=" + bindTestedServerToUnboundNodes +
                    ", bindUnboundNodesUrn=" + bindUnboundNodesUrn +
                    '}';
        }
    }


    /**
     * See above: to generate RSpec using an advertisement (using AdvertisementBasedRspecGeneratorConfig)
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonIgnoreProperties("@context") // subclasses may need other stuff
    public static class GenerateUsingAdvertisementRequestRSpec extends RequestRSpec {
        /**
         * Never null after either constructor, because a null argument is replaced by the default
         * config.
         */
        @Nonnull
        private final AdvertisementBasedRspecGeneratorConfig config;

        public GenerateUsingAdvertisementRequestRSpec() {
            super(RequestRSpecSource.GENERATE_USING_ADVERTISEMENT, false, false);
            // The default holds a one-entry node list, built with Collections.singletonList and so
            // unmodifiable, containing a single AdvertisementBasedRspecGeneratorConfig.NodeInfo.
            this.config = new AdvertisementBasedRspecGeneratorConfig(Collections.singletonList(
                    new AdvertisementBasedRspecGeneratorConfig.NodeInfo(
                            1, null, "node", null,
                            null, null, null, null,
                            null, null, null, null,
                            null, null, true, null)
            ));
        }

        @JsonCreator
        public GenerateUsingAdvertisementRequestRSpec(@Nonnull @JsonProperty("source") RequestRSpecSource source,
                                                      @Nullable @JsonProperty("autoAssignSpecificNodesUsingListResources") Boolean autoAssignSpecificNodesUsingListResources,
                                                      @Nullable @JsonProperty("useNitosLease") Boolean useNitosLease,
                                                      @Nullable @JsonProperty("config") AdvertisementBasedRspecGeneratorConfig config) {
            super(source, autoAssignSpecificNodesUsingListResources, useNitosLease);
            assert source == RequestRSpecSource.GENERATE_USING_ADVERTISEMENT;
            assert getSource() == RequestRSpecSource.GENERATE_USING_ADVERTISEMENT;
            // A null config gets a fresh default instance, so each object owns its own default
            // config.
            this.config = (config == null) ? new GenerateUsingAdvertisementRequestRSpec().getConfig() : config;
        }

        @Override
        @JsonIgnore
        public boolean isValid() {
            // The null branch cannot be reached through these constructors. A config whose
            // getNodes() list is empty throws, so at least one node entry is required.
            if (config == null) throw new IllegalArgumentException("Config Error: rspec.config required for rspec.source == " + source);
            if (config.getNodes().isEmpty()) throw new IllegalArgumentException("Config Error: rspec.config.nodes may not be empty for rspec.source == " + source);
            return true;
        }

        @JsonProperty
        @Nonnull
        public AdvertisementBasedRspecGeneratorConfig getConfig() {
            return config;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof GenerateUsingAdvertisementRequestRSpec)) return false;
            if (!super.equals(o)) return false;

            GenerateUsingAdvertisementRequestRSpec that = (GenerateUsingAdvertisementRequestRSpec) o;

            // Delegates to AdvertisementBasedRspecGeneratorConfig.equals after super.equals has
            // matched the source and flags.
            return config != null ? config.equals(that.config) : that.config == null;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (config != null ? config.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            // Unlike ProvidedRequestRSpec.toString, this output includes both inherited flags.
            return "GenerateUsingAdvertisementRequestRSpec{" +
                    "source=" + source +
                    ", autoAssignSpecificNodesUsingListResources=" + getAutoAssignSpecificNodesUsingListResources() +
                    ", useNitosLease=" + getUseNitosLease() +
                    ", config=" + config +
                    '}';
        }
    }


    /**
     * See above: to generate a simple RSpec of the given number of nodes
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonIgnoreProperties("@context") // subclasses may need other stuff
    public static class GenerateSimpleRequestRSpec extends RequestRSpec {
        private final int nodeCount; // if > 0 : generate an RSpec with this number of nodes

        /**
         * The "type" of node (sliver type)
         */
        @Nonnull
        private final String nodeSliverType;

        /**
         * Defaults to true. It is carried into equals and hashCode together with the other node
         * settings.
         */
        private final boolean nodeExclusive;

        /**
         * If not empty: explicitly request nodes with the following component urns
         */
        @Nonnull
        private final List<String> nodeComponentUrn;

        /**
         * If not empty: assign new generated nodes to this Ansible group
         */
        @Nonnull
        private final List<String> nodeAnsibleGroup;

        /**
         * Defaults: one exclusive node of sliver type "raw-pc", no explicit component URNs, and no
         * Ansible groups.
         */
        public GenerateSimpleRequestRSpec() {
            super(RequestRSpecSource.GENERATE_SIMPLE, false, false);
            this.nodeCount = 1;
            this.nodeSliverType = "raw-pc";
            this.nodeExclusive = true;
            this.nodeComponentUrn = Collections.emptyList();
            this.nodeAnsibleGroup = Collections.emptyList();
        }

        @JsonCreator
        public GenerateSimpleRequestRSpec(@Nonnull @JsonProperty("source") RequestRSpecSource source,
                                          @Nullable @JsonProperty("nodeCount") Integer nodeCount,
                                          @Nullable @JsonProperty("nodeSliverType") String nodeSliverType,
                                          @Nullable @JsonProperty("nodeExclusive") Boolean nodeExclusive,
                                          @Nullable @JsonProperty("nodeComponentUrn") List<String> nodeComponentUrn,
                                          @Nullable @JsonProperty("nodeAnsibleGroup") List<String> nodeAnsibleGroup,
                                          @Nullable @JsonProperty("autoAssignSpecificNodesUsingListResources") Boolean autoAssignSpecificNodesUsingListResources,
                                          @Nullable @JsonProperty("useNitosLease") Boolean useNitosLease) {
            super(source, autoAssignSpecificNodesUsingListResources, useNitosLease);
            assert source == RequestRSpecSource.GENERATE_SIMPLE;
            assert getSource() == RequestRSpecSource.GENERATE_SIMPLE;
            // Each null parameter is replaced independently by the matching default from a new
            // no-arg instance. For example, {"source":"GENERATE_SIMPLE","nodeCount":4} gives four
            // exclusive raw-pc nodes.
            this.nodeCount = (nodeCount == null) ? (new GenerateSimpleRequestRSpec().getNodeCount()) : nodeCount;
            this.nodeSliverType = (nodeSliverType == null) ? (new GenerateSimpleRequestRSpec().getNodeSliverType()) : nodeSliverType;
            this.nodeExclusive = (nodeExclusive == null) ? (new GenerateSimpleRequestRSpec().getNodeExclusive()) : nodeExclusive;
            this.nodeComponentUrn = (nodeComponentUrn == null) ? (new GenerateSimpleRequestRSpec().getNodeComponentUrn()) : nodeComponentUrn;
            this.nodeAnsibleGroup = (nodeAnsibleGroup == null) ? (new GenerateSimpleRequestRSpec().getNodeAnsibleGroup()) : nodeAnsibleGroup;
        }

        @Override
        @JsonIgnore
        public boolean isValid() {
            // Only nodeCount is checked. Component URNs and Ansible groups may be empty, and a
            // count of zero or less throws.
            if (nodeCount <= 0) throw new IllegalArgumentException("Config Error: rspec.nodeCount == " + nodeCount + " makes no sense if rspec.source == " + source);
            return true;
        }

        @JsonProperty
        public int getNodeCount() {
            return nodeCount;
        }

        @JsonProperty
        @Nonnull
        public String getNodeSliverType() {
            return nodeSliverType;
        }

        @JsonProperty
        public boolean getNodeExclusive() {
            return nodeExclusive;
        }

        @JsonProperty
        @Nonnull
        public List<String> getNodeComponentUrn() {
            return nodeComponentUrn;
        }

        @JsonProperty
        @Nonnull
        public List<String> getNodeAnsibleGroup() {
            return nodeAnsibleGroup;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof GenerateSimpleRequestRSpec)) return false;
            if (!super.equals(o)) return false;

            GenerateSimpleRequestRSpec that = (GenerateSimpleRequestRSpec) o;

            if (nodeCount != that.nodeCount) return false;
            if (nodeExclusive != that.nodeExclusive) return false;
            // The constructors guarantee this string and both lists are non-null, so they are
            // compared without null checks.
            if (!nodeSliverType.equals(that.nodeSliverType)) return false;
            if (!nodeAnsibleGroup.equals(that.nodeAnsibleGroup)) return false;
            return nodeComponentUrn.equals(that.nodeComponentUrn);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + nodeCount;
            result = 31 * result + nodeSliverType.hashCode();
            result = 31 * result + (nodeExclusive ? 1 : 0);
            result = 31 * result + nodeComponentUrn.hashCode();
            result = 31 * result + nodeAnsibleGroup.hashCode();
            return result;
        }
    }

    public enum ProjectSource {
        /**
         * Will not try to get a project
         */
        NONE,
        /**
         * Try to automatically get a project
         */
        AUTO,
        /**
         * The project is provided to use in this config
         */
        PROVIDED
    }

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonIgnoreProperties("@context")
    public static class Slice {
        /**
         * The name of the slice to use (see the failOn... options in this config for existing/non-existing slices)
         */
        @Nullable
        private final String sliceName;

        private final boolean failOnExistingSlice; // fail instead of re-using existing slice

        private final boolean failOnNonExistingSlice; // fail instead of creating slice

        /**
         * The slice expiration time, in minutes
         */
        private final long expireTimeMin;

        /**
         * Renew an existing slice if needed
         */
        private final boolean renewExistingSliceIfNeeded;

        @Nonnull
        private final ProjectSource projectSource;

        /**
         * If a project is needed but not found, fail (instead of continuing WITHOUT project)
         */
        private final boolean failIfNoProject;


        /**
         * The project to use (only if projectSource==PROVIDED)
         */
        @Nullable
        private final String project;

        /**
         * Defaults: no name, fail if the slice already exists, create it if it is missing, 60
         * minutes, renew when needed, AUTO project lookup, and continue without a project.
         */
        public Slice() {
            this.sliceName = null;
            this.failOnExistingSlice = true;
            this.failOnNonExistingSlice = false;
            this.expireTimeMin = /* one hour default expirytime*/  60L;
            this.renewExistingSliceIfNeeded = true;
            this.projectSource = ProjectSource.AUTO;
            this.failIfNoProject = false;
            this.project = null;
        }

        @JsonCreator
        public Slice(@Nullable @JsonProperty("sliceName") String sliceName,
                     @Nullable @JsonProperty("failOnExistingSlice") Boolean failOnExistingSlice,
                     @Nullable @JsonProperty("failOnNonExistingSlice") Boolean failOnNonExistingSlice,
                     @Nullable @JsonProperty("expireTimeMin") Long expireTimeMin,
                     @Nullable @JsonProperty("renewExistingSliceIfNeeded") Boolean renewExistingSliceIfNeeded,
                     @Nullable @JsonProperty("projectSource") ProjectSource projectSource,
                     @Nullable @JsonProperty("failIfNoProject") Boolean failIfNoProject,
                     @Nullable @JsonProperty("project") String project) {
            // Each missing property is read from a new default Slice. For example,
            // {"sliceName":"x"} keeps failOnExistingSlice=true and expireTimeMin=60.
            this.sliceName = (sliceName == null) ? (new Slice().getSliceName()) : sliceName;
            this.failOnExistingSlice = (failOnExistingSlice == null) ? (new Slice().getFailOnExistingSlice()) : failOnExistingSlice;
            this.failOnNonExistingSlice = (failOnNonExistingSlice == null) ? (new Slice().getFailOnNonExistingSlice()) : failOnNonExistingSlice;
            this.expireTimeMin = expireTimeMin == null ? (new Slice().getExpireTimeMin()) : expireTimeMin;
            this.renewExistingSliceIfNeeded = (renewExistingSliceIfNeeded == null) ? (new Slice().getRenewExistingSliceIfNeeded()) : renewExistingSliceIfNeeded;
            this.projectSource = projectSource == null ? (new Slice().getProjectSource()) : projectSource;
            this.failIfNoProject = (failIfNoProject == null) ? (new Slice().getFailIfNoProject()) : failIfNoProject;
            this.project = (project == null) ? (new Slice().getProject()) : project;
        }

        @JsonIgnore
        public boolean isValid() {
            // Example: expireTimeMin 0 or -5 throws. Any positive number of minutes passes.
            if (expireTimeMin <= 0L) throw new IllegalArgumentException("Config Error: slice.expireTimeMin <= makes no sense: " + expireTimeMin);
            // PROVIDED with no project and failIfNoProject=true can never succeed, so it is
            // rejected here instead of failing later.
            if ((projectSource == ProjectSource.PROVIDED) && ((project == null) && failIfNoProject))
                throw new IllegalArgumentException("Config Error: Combination of failIfNoProject=true and project==null and projectSource == ProjectSource.PROVIDED will always fail");
            if ((projectSource == ProjectSource.NONE) && failIfNoProject)
                throw new IllegalArgumentException("Config Error: Combination of failIfNoProject=true and projectSource == ProjectSource.NONE will always fail");
            // Example: JSON that sets only failOnNonExistingSlice=true keeps the default
            // failOnExistingSlice=true and throws here. It must also set
            // failOnExistingSlice=false.
            if (failOnExistingSlice && failOnNonExistingSlice) throw new IllegalArgumentException("Config Error: failOnExistingSlice and failOnNonExistingSlice should not both be true");
            return true;
        }

        @Nullable
        public String getSliceName() {
            return sliceName;
        }

        public boolean getFailOnExistingSlice() {
            return failOnExistingSlice;
        }

        public boolean getFailOnNonExistingSlice() {
            return failOnNonExistingSlice;
        }

        public long getExpireTimeMin() {
            return expireTimeMin;
        }

        public boolean getRenewExistingSliceIfNeeded() { return renewExistingSliceIfNeeded; }

        @Nonnull
        public ProjectSource getProjectSource() {
            return projectSource;
        }

        public boolean getFailIfNoProject() {
            return failIfNoProject;
        }

        @Nullable
        public String getProject() {
            return project;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Slice)) return false;

            Slice slice = (Slice) o;

            if (failOnExistingSlice != slice.failOnExistingSlice) return false;
            if (failOnNonExistingSlice != slice.failOnNonExistingSlice) return false;
            if (expireTimeMin != slice.expireTimeMin) return false;
            if (renewExistingSliceIfNeeded != slice.renewExistingSliceIfNeeded) return false;
            if (failIfNoProject != slice.failIfNoProject) return false;
            // Null slice names are equal only to each other. The same null-aware rule applies to
            // project below.
            if (sliceName != null ? !sliceName.equals(slice.sliceName) : slice.sliceName != null)
                return false;
            if (projectSource != slice.projectSource) return false;
            return project != null ? project.equals(slice.project) : slice.project == null;
        }

        @Override
        public int hashCode() {
            int result = sliceName != null ? sliceName.hashCode() : 0;
            result = 31 * result + (failOnExistingSlice ? 1 : 0);
            result = 31 * result + (failOnNonExistingSlice ? 1 : 0);
            // Folds the long into an int by XORing its upper 32 bits into its lower ones. For
            // example, 60 stays 60.
            result = 31 * result + (int) (expireTimeMin ^ (expireTimeMin >>> 32));
            result = 31 * result + (renewExistingSliceIfNeeded ? 1 : 0);
            result = 31 * result + projectSource.hashCode();
            result = 31 * result + (failIfNoProject ? 1 : 0);
            result = 31 * result + (project != null ? project.hashCode() : 0);
            return result;
        }
    }

    /**
     * Describes where eSpec logs go, by path and node client id, and whether to store them in a
     * file and/or a log. It has no validation method and no defaults beyond null and false.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonIgnoreProperties("@context") // subclasses may need other stuff
    public static class ESpecLogStorageDetails {
        @Nullable
        private final String path;
        @Nullable
        private final String nodeClientId;
        private final boolean storeInFile;
        private final boolean storeInLog;

        public ESpecLogStorageDetails() {
            this.path = null;
            this.nodeClientId = null;
            this.storeInFile = false;
            this.storeInLog = false;
        }

        /**
         * The boolean parameters are primitives, so they cannot carry null. Unlike the other
         * creators, there is no null-to-default step here.
         */
        @JsonCreator
        public ESpecLogStorageDetails(@Nullable @JsonProperty("path") String path,
                                      @Nullable @JsonProperty("nodeClientId") String nodeClientId,
                                      @JsonProperty("storeInFile") boolean storeInFile,
                                      @JsonProperty("storeInLog") boolean storeInLog) {
            this.path = path;
            this.nodeClientId = nodeClientId;
            this.storeInFile = storeInFile;
            this.storeInLog = storeInLog;
        }

        @JsonProperty
        @Nullable
        public String getPath() {
            return path;
        }

        @JsonProperty
        @Nullable
        public String getNodeClientId() {
            return nodeClientId;
        }

        @JsonProperty
        public boolean isStoreInFile() {
            return storeInFile;
        }

        @JsonProperty
        public boolean isStoreInLog() {
            return storeInLog;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ESpecLogStorageDetails)) return false;
            ESpecLogStorageDetails that = (ESpecLogStorageDetails) o;
            // Objects.equals handles the nullable path and nodeClientId. The booleans are compared
            // directly.
            return storeInFile == that.storeInFile &&
                    storeInLog == that.storeInLog &&
                    Objects.equals(path, that.path) &&
                    Objects.equals(nodeClientId, that.nodeClientId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(path, nodeClientId, storeInFile, storeInLog);
        }
    }


    /**
     * Like ProvidedContentRequestRSpec, this can be a file (a tar/zip archive), a dir or a git repo dir,
     * which describes how the experiment (eSpec) should be executed.
     * This can also be provided directly as a string (DIRECT).
     */
    public enum ESpecSource {
        PROVIDE_ARCHIVE_URL,
        PROVIDE_ARCHIVE_FILE,
        PROVIDE_DIR,
        PROVIDE_GIT_REPO_DIR,
        DIRECT
    }

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonIgnoreProperties("@context") // subclasses may need other stuff
    public static class ESpec {
        /**
         * Depending on source:
         * - URL : a URL to get the zip/tar archive from
         * - FILE: a path to the zip/tar archive file on DISK (NOT on the server!)
         */
        @Nonnull
        private final ESpecSource source;

        @Nullable
        private final String providedContentSource;

        /**
         * May be null. There is no default list, and null is kept as given in both constructors.
         */
        @Nullable
        private final List<ESpecLogStorageDetails> logStorage;

        /**
         * Defaults: PROVIDE_DIR, no content source, and no log storage. This instance fails
         * isValid because providedContentSource is null.
         */
        public ESpec() {
            source = ESpecSource.PROVIDE_DIR;
            providedContentSource = null;
            logStorage = null;
        }

        @JsonCreator
        public ESpec(@Nullable @JsonProperty("source") ESpecSource source,
                     @Nullable @JsonProperty("providedContentSource") String providedContentSource,
                     @Nullable @JsonProperty("logStorage") List<ESpecLogStorageDetails> logStorage) {
            // A null source becomes PROVIDE_DIR. providedContentSource and logStorage are stored
            // as given, including null.
            this.source = (source == null) ? (new ESpec().getSource()) : source;
            this.providedContentSource = providedContentSource;
            this.logStorage = logStorage;
        }

        @JsonIgnore
        public boolean isValid() {

            // All five constants share one rule: providedContentSource must not be null. Its
            // content is not checked further, and the default branch is reached only by a constant
            // not listed here.
            switch (source) {
                case PROVIDE_ARCHIVE_FILE:
                case PROVIDE_ARCHIVE_URL:
                case PROVIDE_GIT_REPO_DIR:
                case DIRECT:
                case PROVIDE_DIR:
                    if (providedContentSource == null)
                        throw new IllegalArgumentException("Config Error: rspec.providedContentSource may not be null if espec.source == " + source);
                    return true;
                default:
                    throw new IllegalArgumentException("Config Error: unsupported espec.source == " + source);
            }
        }

        @JsonProperty
        @Nonnull
        public ESpecSource getSource() {
            return source;
        }

        @JsonProperty
        @Nullable
        public String getProvidedContentSource() {
            return providedContentSource;
        }

        @JsonProperty
        @Nullable
        public List<ESpecLogStorageDetails> getLogStorage() {
            return logStorage;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ESpec)) return false;
            ESpec eSpec = (ESpec) o;
            // Compares all three fields, and Objects.equals covers the nullable content string and
            // list.
            return source == eSpec.source &&
                    Objects.equals(providedContentSource, eSpec.providedContentSource) &&
                    Objects.equals(logStorage, eSpec.logStorage);
        }

        @Override
        public int hashCode() {
            return Objects.hash(source, providedContentSource, logStorage);
        }
    }

    /**
     * Provisioning is enabled by default. Disabling it also requires waitForReady to be disabled,
     * which the top-level isValid enforces.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonIgnoreProperties("@context") // subclasses may need other stuff
    public static class Provision {
        private final boolean useGeniEndTimeOptionForCreateSliver;

        private final boolean enabled;

        public Provision() {
            this.useGeniEndTimeOptionForCreateSliver = false;
            this.enabled = true;
        }

        @JsonCreator
        public Provision(@Nullable @JsonProperty("useGeniEndTimeOptionForCreateSliver") Boolean useGeniEndTimeOptionForCreateSliver,
                         @Nullable @JsonProperty("enabled") Boolean enabled) {
            // Both Booleans fall back to the no-arg defaults: false for the GENI end-time option
            // and true for enabled.
            this.useGeniEndTimeOptionForCreateSliver = (useGeniEndTimeOptionForCreateSliver == null) ? (new Provision().getUseGeniEndTimeOptionForCreateSliver()) : useGeniEndTimeOptionForCreateSliver;
            this.enabled = (enabled == null) ? (new Provision().isEnabled()) : enabled;
        }

        /**
         * Nothing is checked here, so this always returns true.
         */
        @JsonIgnore
        public boolean isValid() {
            // does anything need to be checked?
            return true;
        }

        @JsonProperty
        public boolean getUseGeniEndTimeOptionForCreateSliver() {
            return useGeniEndTimeOptionForCreateSliver;
        }

        @JsonProperty
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Provision)) return false;

            Provision provision = (Provision) o;

            if (useGeniEndTimeOptionForCreateSliver != provision.useGeniEndTimeOptionForCreateSliver)
                return false;
            return enabled == provision.enabled;

        }

        @Override
        public int hashCode() {
            // Booleans count as 1 or 0 and are combined with 31, over the same two fields as
            // equals.
            int result = (useGeniEndTimeOptionForCreateSliver ? 1 : 0);
            result = 31 * result + (enabled ? 1 : 0);
            return result;
        }
    }

    /**
     * Bounds the wait after provisioning with maxTimeMin, plus an optional extra wait in seconds,
     * and can be switched off entirely.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonIgnoreProperties("@context") // subclasses may need other stuff
    public static class WaitForReady {
        private final long maxTimeMin;

        private final long extraWaitTimeSeconds;

        private final boolean enabled;

        public WaitForReady() {
            // Defaults: up to 20 minutes, no extra seconds, and enabled.
            this.maxTimeMin = 20L;
            this.extraWaitTimeSeconds = 0L;
            this.enabled = true;
        }

        @JsonCreator
        public WaitForReady(@Nullable @JsonProperty("maxTimeMin") Long maxTimeMin,
                            @Nullable @JsonProperty("extraWaitTimeSeconds") Long extraWaitTimeSeconds,
                            @Nullable @JsonProperty("enabled") Boolean enabled) {
            this.maxTimeMin = (maxTimeMin == null) ? (new WaitForReady().getMaxTimeMin()) : maxTimeMin;
            this.extraWaitTimeSeconds = (extraWaitTimeSeconds == null) ? (new WaitForReady().getExtraWaitTimeSeconds()) : extraWaitTimeSeconds;
            // Each missing value falls back on its own. For example, {"enabled":false} keeps
            // maxTimeMin at 20.
            this.enabled = (enabled == null) ? (new WaitForReady().isEnabled()) : enabled;
        }

        @JsonIgnore
        public boolean isValid() {
            // A disabled instance skips every check, so a negative maxTimeMin passes when
            // enabled=false.
            if ( ! enabled ) return true;
            // Only negative values are rejected. maxTimeMin 0 is accepted.
            if (maxTimeMin < 0L) throw new IllegalArgumentException("Config Error: waitForReady.maxTimeMin < 0 makes no sense");
            // does anything else need to be checked?
            return true;
        }

        @JsonProperty
        public long getMaxTimeMin() {
            return maxTimeMin;
        }

        @JsonProperty
        public long getExtraWaitTimeSeconds() {
            return extraWaitTimeSeconds;
        }

        @JsonProperty
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof WaitForReady)) return false;

            WaitForReady that = (WaitForReady) o;

            if (maxTimeMin != that.maxTimeMin) return false;
            if (extraWaitTimeSeconds != that.extraWaitTimeSeconds) return false;
            return enabled == that.enabled;
        }

        @Override
        public int hashCode() {
            // Each long is folded to an int the same way as in Slice, then combined with 31 along
            // with the flag.
            int result = (int) (maxTimeMin ^ (maxTimeMin >>> 32));
            result = 31 * result + (int) (extraWaitTimeSeconds ^ (extraWaitTimeSeconds >>> 32));
            result = 31 * result + (enabled ? 1 : 0);
            return result;
        }
    }


    /**
     * Compares every field. Objects.equals covers requestRSpec and eSpec, either of which may be
     * null, and the nested types' own equals methods decide the rest.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ExperimentSetupConfig)) return false;
        ExperimentSetupConfig that = (ExperimentSetupConfig) o;
        return overrideESpecRSpec == that.overrideESpecRSpec &&
                runLinkTest == that.runLinkTest &&
                Objects.equals(slice, that.slice) &&
                Objects.equals(requestRSpec, that.requestRSpec) &&
                Objects.equals(eSpec, that.eSpec) &&
                Objects.equals(provision, that.provision) &&
                Objects.equals(waitForReady, that.waitForReady);
    }

    @Override
    public int hashCode() {
        // Objects.hash over the same seven fields as equals. Null parts contribute 0.
        return Objects.hash(slice, requestRSpec, eSpec, provision, waitForReady, overrideESpecRSpec, runLinkTest);
    }
}
