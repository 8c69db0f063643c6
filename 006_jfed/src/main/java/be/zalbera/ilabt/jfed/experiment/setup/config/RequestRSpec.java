/*
 * Holds the polymorphic configuration that says where an experiment's request RSpec comes from,
 * together with two flags every variant shares. Jackson picks the concrete subclass from the
 * "source" property and falls back to GenerateUsingJFedRequestRSpec when that property is absent.
 * createRequestRSpecFromJsonObject does the same dispatch by hand from a raw property map, passing
 * each variant its own keys plus the shared flags. The base constructor replaces a missing flag
 * with the value from getDefault(), and isValid is left to each subclass. Equality and hashing
 * cover only the source and the two flags.
 */
package be.zalbera.ilabt.jfed.experiment.setup.config;

import be.zalbera.ilabt.jfed.rspec.AdvertisementBasedRspecGeneratorConfig;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Because visible is true, the source name stays in the JSON handed to the chosen subclass, so its
 * creator can still bind it as the source argument; each name below is spelled exactly like a
 * RequestRSpecSource constant.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "source",
        defaultImpl = GenerateUsingJFedRequestRSpec.class,
        visible = true
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = GenerateSimpleRequestRSpec.class, name = "GENERATE_SIMPLE"),
        @JsonSubTypes.Type(value = ProvidedUrlRequestRSpec.class, name = "PROVIDE_URL"),
        @JsonSubTypes.Type(value = ProvidedFileRequestRSpec.class, name = "PROVIDE_FILE"),
        @JsonSubTypes.Type(value = ProvidedContentRequestRSpec.class, name = "PROVIDE_CONTENT"),
        @JsonSubTypes.Type(value = GenerateUsingJFedRequestRSpec.class, name = "GENERATE_USING_JFED"),
        @JsonSubTypes.Type(value = GenerateUsingAdvertisementRequestRSpec.class, name = "GENERATE_USING_ADVERTISEMENT"),
        @JsonSubTypes.Type(value = AlreadyProvisionedRequestRSpec.class, name = "ALREADY_PROVISIONED")
})
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonIgnoreProperties("@context")
public abstract class RequestRSpec {
    private final static Logger LOG = LoggerFactory.getLogger(RequestRSpec.class);
    // Shared mapper, used only to turn the nested "config" value into an
    // AdvertisementBasedRspecGeneratorConfig.
    private final static ObjectMapper MAPPER = Jackson.newObjectMapper();

    public enum RequestRSpecSource {
        // content from a provided URL
        PROVIDE_URL,

        // content from a provided file
        PROVIDE_FILE,

        // content from provided RSpec content
        PROVIDE_CONTENT,

        /**
         * Make and configure an experiment using the jFed API.
         */
        GENERATE_USING_JFED,

        /**
         * Generate a request spec with one or more given nodes.
         * Each node has a given exclusivity, sliver type, node ansible group and optional list of possible component urns.
         */
        GENERATE_SIMPLE,

        /**
         * Generate a request spec based on an advertisement, using the given generator config.
         */
        GENERATE_USING_ADVERTISEMENT,

        /**
         * Indicates that the slice is already configured and provisioned.
         */
        ALREADY_PROVISIONED;

        /**
         * True for the three sources whose RSpec text is supplied from outside (URL, file or
         * inline content), and false for the four generating or already-provisioned sources.
         */
        public boolean isProvide() {
            return this == PROVIDE_URL || this == PROVIDE_FILE || this == PROVIDE_CONTENT;
        }
    }

    @Nonnull
    protected final RequestRSpecSource source;

    /**
     * Enable this to test if suitable components are available for use, before trying if those can be reserved.
     */
    private final boolean autoAssignSpecificNodesUsingListResources;

    private final boolean useNitosLease;

    // A null flag, as when the key is missing from the JSON, takes the value of the same flag on
    // getDefault(), so absent keys and explicit defaults give equal objects. The source is checked
    // only by an assert, which runs only when assertions are enabled.
    @JsonCreator
    public RequestRSpec(
            @Nonnull
            @JsonProperty("source")
            RequestRSpecSource source,
            @Nullable
            @JsonProperty("autoAssignSpecificNodesUsingListResources")
            Boolean autoAssignSpecificNodesUsingListResources,
            @Nullable
            @JsonProperty("useNitosLease")
            Boolean useNitosLease
    ) {
        assert source != null;
        this.source = source;
        this.autoAssignSpecificNodesUsingListResources = (autoAssignSpecificNodesUsingListResources == null ? RequestRSpec.getDefault().getAutoAssignSpecificNodesUsingListResources() : autoAssignSpecificNodesUsingListResources);
        this.useNitosLease = (useNitosLease == null ? RequestRSpec.getDefault().getUseNitosLease() : useNitosLease);
    }

    // Creates a new GenerateUsingJFedRequestRSpec on every call; it is the fallback both for a
    // missing source and for missing flags in the constructor.
    public static RequestRSpec getDefault() {
        return new GenerateUsingJFedRequestRSpec();
    }

    // Builds the subclass by hand from a raw key/value map. An unknown source string makes valueOf
    // throw IllegalArgumentException, and a value of the wrong type, for instance a string under
    // useNitosLease, fails its cast with ClassCastException. Keys a variant does not use are
    // ignored, and missing keys arrive as null for that variant's constructor to handle.
    @JsonCreator
    public static RequestRSpec createRequestRSpecFromJsonObject(
            @Nonnull
            Map<String, Object> props) {
        final RequestRSpecSource source = (props.get("source") == null ? null : RequestRSpecSource.valueOf((String) props.get("source")));

        Boolean autoAssignSpecificNodesUsingListResources = (Boolean) (props.get("autoAssignSpecificNodesUsingListResources"));
        Boolean useNitosLease = (Boolean) (props.get("useNitosLease"));

        LOG.debug("createRequestRSpecFromJsonObject with source=" + source);

        // Without a source every other key is dropped: {"nodeCount": 3} with no source yields
        // getDefault(), not a three-node request.
        if (source == null) {
            LOG.debug("createRequestRSpecFromJsonObject with source=null -> reverting all to defaults");
            return RequestRSpec.getDefault();
        }

        switch (source) {
            case PROVIDE_URL:
                return new ProvidedUrlRequestRSpec(source, (String) props.get("providedContentSource"),
                        (Boolean) props.get("bindTestedServerToUnboundNodes"),
                        (String) props.get("bindUnboundNodesUrn"),
                        autoAssignSpecificNodesUsingListResources, useNitosLease);
            case PROVIDE_FILE:
                return new ProvidedFileRequestRSpec(source, (String) props.get("providedContentSource"),
                        (Boolean) props.get("bindTestedServerToUnboundNodes"),
                        (String) props.get("bindUnboundNodesUrn"),
                        autoAssignSpecificNodesUsingListResources, useNitosLease);
            case PROVIDE_CONTENT:
                return new ProvidedContentRequestRSpec(source, (String) props.get("providedContentSource"),
                        (Boolean) props.get("bindTestedServerToUnboundNodes"),
                        (String) props.get("bindUnboundNodesUrn"),
                        autoAssignSpecificNodesUsingListResources, useNitosLease);
            case GENERATE_USING_JFED:
                return new GenerateUsingJFedRequestRSpec(source, (Integer) props.get("nodeCount"),
                        (String) props.get("jFedResourceClass"),
                        (List<String>) props.get("nodeAnsibleGroup"),
                        autoAssignSpecificNodesUsingListResources, useNitosLease);
            case GENERATE_SIMPLE:
                return new GenerateSimpleRequestRSpec(source, (Integer) props.get("nodeCount"),
                        (String) props.get("nodeSliverType"),
                        (Boolean) props.get("nodeExclusive"),
                        (List<String>) props.get("nodeComponentUrn"),
                        (List<String>) props.get("nodeAnsibleGroup"),
                        autoAssignSpecificNodesUsingListResources, useNitosLease);
            case GENERATE_USING_ADVERTISEMENT:
                // The nested config object is converted with the shared mapper rather than read
                // key by key, so its shape follows AdvertisementBasedRspecGeneratorConfig's own
                // Jackson mapping.
                final AdvertisementBasedRspecGeneratorConfig advertisementBasedRspecGeneratorConfig = MAPPER.convertValue(props.get("config"), AdvertisementBasedRspecGeneratorConfig.class);
                return new GenerateUsingAdvertisementRequestRSpec(source, autoAssignSpecificNodesUsingListResources, useNitosLease, advertisementBasedRspecGeneratorConfig);
            case ALREADY_PROVISIONED:
                return new AlreadyProvisionedRequestRSpec(source, autoAssignSpecificNodesUsingListResources, useNitosLease);
            // Every current constant has a case above, so this branch is reached only by a
            // constant added to RequestRSpecSource without a matching case.
            default:
                throw new IllegalArgumentException("Config Error: unsupported rspec.source == " + source);
        }
    }

    // Marked JsonIgnore so that the result is not written out as a "valid" property.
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

    // Compares only source and the two flags, and uses instanceof, so two instances with the same
    // source and flags count as equal even if fields a subclass adds differ.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RequestRSpec)) return false;

        RequestRSpec that = (RequestRSpec) o;

        if (autoAssignSpecificNodesUsingListResources != that.autoAssignSpecificNodesUsingListResources)
            return false;
        if (useNitosLease != that.useNitosLease)
            return false;
        if (source != that.source) return false;

        return true;
    }

    // Folds the three compared fields with the usual multiply-by-31 scheme, matching equals; each
    // flag adds 1 when true, so flipping useNitosLease alone changes the hash by exactly 1.
    @Override
    public int hashCode() {
        int result = source.hashCode();
        result = 31 * result + (autoAssignSpecificNodesUsingListResources ? 1 : 0);
        result = 31 * result + (useNitosLease ? 1 : 0);
        return result;
    }
}
