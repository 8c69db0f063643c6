/*
 * Holds a configuration made of a user, a flag map, a GTS config, resource classes, two server
 * lists, triggered messages and login sites, and maps it to and from JSON with Jackson. Instances
 * come either from Jackson through the annotated constructor or from
 * JFedExperimenterGuiConfigBuilder, and the getters drive what is written, with null fields left
 * out and an incoming "@context" ignored. The "@type" property is written from the runtime simple
 * class name and checked on read by a private setter. The two server lists are written as links
 * only and read back through a matching list deserializer.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObject;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObjectBuilder;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the jFed experimenter GUI configuration.
 *
 * Immutable.
 *
 * Also see {@link JFedExperimenterGuiConfigBuilder}
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "guiconfig", builderClass = JFedExperimenterGuiConfigBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.NONE, idType = JsonLdObjectsMetaData.IdType.NONE)
public class JFedExperimenterGuiConfig extends BasicLdObject {
    /**
     * Used only by toString, to log a failed conversion to JSON.
     */
    private static final Logger LOG = LoggerFactory.getLogger(JFedExperimenterGuiConfig.class);

    private final UserInfo user;
    /**
     * Values are untyped objects; the builder's setters store a key-sorted TreeMap, but a map
     * supplied by Jackson keeps whatever type and order Jackson gave it.
     */
    private final Map<String, Object> flags;
    private final GtsConfig gtsConfig;
    private final List<ResourceClass> resourceClasses;
    /**
     * When built through the builder's create(), both server lists arrive already reduced to
     * ID_ONLY, matching the link-only form they are serialized in.
     */
    private final List<Server> bindableServers;
    private final List<Server> hideServers;
    private final List<TriggeredMessage> triggeredMessages;
    private final List<LoginSite> loginSites;

    /**
     * Package-private: instances come from Jackson through this creator or from the builder. The
     * map and lists are stored as passed, so the object stays unchanged only while no caller
     * modifies them afterwards.
     */
    @JsonCreator
    JFedExperimenterGuiConfig(
            @JsonProperty("user")
                    UserInfo user,
            @JsonProperty("flags")
                    Map<String, Object> flags,
            @JsonProperty("gtsConfig")
                    GtsConfig gtsConfig,
            @JsonProperty("resourceClasses")
                    List<ResourceClass> resourceClasses,
            @JsonProperty("bindableServers")
                    List<Server> bindableServers,
            @JsonProperty("hideServers")
                    List<Server> hideServers,
            @JsonProperty("triggeredMessages")
                    List<TriggeredMessage> triggeredMessages,
            @JsonProperty("loginSites")
                    List<LoginSite> loginSites
    ) {
        this.user = user;
        this.flags = flags;
        this.gtsConfig = gtsConfig;
        this.resourceClasses = resourceClasses;
        this.bindableServers = bindableServers;
        this.hideServers = hideServers;
        this.triggeredMessages = triggeredMessages;
        this.loginSites = loginSites;
    }

    @JsonProperty
    public List<TriggeredMessage> getTriggeredMessages() {
        return triggeredMessages;
    }

    @JsonProperty
    public List<LoginSite> getLoginSites() {
        return loginSites;
    }

    @JsonProperty
    public UserInfo getUser() {
        return user;
    }

    /**
     * Returns the stored map itself, so a change made through it shows in this object and in any
     * builder sharing it.
     */
    @JsonProperty
    public Map<String, Object> getFlags() {
        return flags;
    }

    @JsonProperty
    public GtsConfig getGtsConfig() {
        return gtsConfig;
    }

    @JsonProperty
    public List<ResourceClass> getResourceClasses() {
        return resourceClasses;
    }

    /**
     * Both server lists go through the matching ServerList serializer and deserializer; change the
     * pair together so written JSON reads back into the same list.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildrenLinkListSerializer.class)
    public List<Server> getBindableServers() {
        return bindableServers;
    }
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildrenLinkListSerializer.class)
    public List<Server> getHideServers() {
        return hideServers;
    }


    /**
     * Uses the runtime class, so a subclass would write its own simple name here, and setClassName
     * would then expect that name on input.
     */
    @JsonProperty("@type")
    @Override
    public String getClassName() {
        return this.getClass().getSimpleName();
    }

    @SuppressWarnings("unused")
    @JsonProperty("@type")
    private void setClassName(String className) {
        // Only validates and stores nothing. For example, "@type": "JFedExperimenterGuiConfig"
        // passes, while "@type": "Server" makes deserialization fail with
        // IllegalArgumentException.
        if (!this.getClass().getSimpleName().equals(className)) {
            throw new IllegalArgumentException("@type must be " + this.getClass().getSimpleName());
        }
    }

    /**
     * Builds a new mapper on every call and never throws; a serialization failure is logged and
     * its message returned as the string.
     */
    @Override
    public String toString() {
        // A default mapper with no registered modules; annotations on this class still apply, so
        // the server lists are still written as links.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting JFedExperimenterGuiConfig to JSON", e);
            return "Exception converting JFedExperimenterGuiConfig to JSON: " + e.getMessage();
        }
    }

}
