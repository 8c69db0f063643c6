/*
 * Holds one named set of GUI settings as a JSON-LD object keyed by a String id: lists of bindable
 * and hidden servers, a free-form flags map, a GtsConfig, triggered messages, login sites and a
 * description. Jackson builds instances through the annotated constructor and writes them back
 * through the annotated getters. The server lists are read and written through link
 * (de)serializers rather than as full objects. Each complex field also has an ignored helper that
 * renders it as a CSV of ids or a JSON string, which keeps those forms out of the JSON output.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.dropwizard.jackson.Jackson;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "guiconfigset",
        builderClass = GuiConfigSetBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
        idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class GuiConfigSet extends PrimaryIdObject<String> {
    private static final Logger LOG = LoggerFactory.getLogger(GuiConfigSet.class);

    private final List<Server> bindableServers;
    private final List<Server> hideServers;
    private final Map<String, Object> flags;
    private final GtsConfig gtsConfig;
    private final List<TriggeredMessage> triggeredMessages;
    private final List<LoginSite> loginSites;
    private final String description;

    @JsonCreator
    GuiConfigSet(@JsonProperty("id") String id,
                 @JsonProperty("bindableServers") List<Server> bindableServers,
                 @JsonProperty("hideServers") List<Server> hideServers,
                 @JsonProperty("flags") Map<String, Object> flags,
                 @JsonProperty("gtsConfig") GtsConfig gtsConfig,
                 @JsonProperty("triggeredMessages") List<TriggeredMessage> triggeredMessages,
                 @JsonProperty("loginSites") List<LoginSite> loginSites,
                 @JsonProperty("description") String description,
                 @JsonProperty("@id") URI uri) {
        super(id, uri, false);
        this.bindableServers = bindableServers;
        this.hideServers = hideServers;
        this.flags = flags;
        this.gtsConfig = gtsConfig;
        this.triggeredMessages = triggeredMessages;
        this.loginSites = loginSites;
        this.description = description;
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildrenLinkListSerializer.class)
    public List<Server> getBindableServers() {
        return bindableServers;
    }
    /** bindableServerIdCsv - does not take into account whether embedding of serialization is a problem */
    @JsonIgnore
    public String getBindableServersIdCsv() {
        // Joins each server's id with commas, so servers with ids "a" and "b" give "a,b", and an
        // empty list gives "". A null list gives null, but a server whose id is null makes
        // Object::toString throw NullPointerException.
        return bindableServers == null ? null : bindableServers.stream().map(PrimaryIdObject::getId).map(Object::toString).collect(Collectors.joining(","));
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildrenLinkListSerializer.class)
    public List<Server> getHideServers() {
        return hideServers;
    }
    /** hideServerIdCsv - does not take into account whether embedding of serialization is a problem */
    @JsonIgnore
    public String getHideServersIdCsv() {
        // Same as getBindableServersIdCsv, applied to the hidden-server list.
        return hideServers == null ? null : hideServers.stream().map(PrimaryIdObject::getId).map(Object::toString).collect(Collectors.joining(","));
    }

    @JsonProperty
    public Map<String, Object> getFlags() {
        return flags;
    }
    @JsonIgnore
    public String getFlagsAsJsonString() {
        // A null map gives null, and an empty map returns "{}" without creating a mapper. Any
        // other map is pretty-printed by a new Dropwizard-configured mapper. A serialization
        // failure is logged and rethrown as an unchecked exception that does not carry the
        // original cause.
        if (flags==null) return null;
        if (flags.isEmpty()) return "{}";
        final ObjectMapper mapper = Jackson.newObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(flags);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Result details into JSON", e);
            throw new RuntimeException("Exception converting Result details into JSON");
        }
    }

    @JsonProperty
    public GtsConfig getGtsConfig() {
        return gtsConfig;
    }
    @JsonIgnore
    public String getGtsConfigAsJsonString() {
        // Works like getFlagsAsJsonString but has no empty-value shortcut; only a null config
        // skips the mapper.
        if (gtsConfig==null) return null;
        final ObjectMapper mapper = Jackson.newObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(gtsConfig);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Result details into JSON", e);
            throw new RuntimeException("Exception converting Result details into JSON");
        }
    }

    @JsonProperty
    public List<LoginSite> getLoginSites() {
        return loginSites;
    }
    @JsonIgnore
    public String getLoginSitesAsJsonString() {
        if (loginSites==null) return null;
        try {
            // Unlike the other JSON helpers, this output is compact rather than pretty-printed,
            // and an empty list still goes through the mapper. On failure nothing is logged, and
            // the original exception is kept as the cause.
            return Jackson.newObjectMapper().writeValueAsString(loginSites);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Exception converting login sites into JSON", e);
        }
    }

    @JsonProperty
    public List<TriggeredMessage> getTriggeredMessages() {
        return triggeredMessages;
    }
    @JsonIgnore
    public String getTriggeredMessagesAsJsonString() {
        if (triggeredMessages==null) return null;
        // An empty list returns "[]" directly; any other list is pretty-printed, and failures are
        // handled as in getFlagsAsJsonString.
        if (triggeredMessages.isEmpty()) return "[]";
        final ObjectMapper mapper = Jackson.newObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(triggeredMessages);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Result details into JSON", e);
            throw new RuntimeException("Exception converting Result details into JSON");
        }
    }

    @JsonProperty
    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so an instance of a subclass never equals a
        // GuiConfigSet.
        if (o == null || getClass() != o.getClass()) return false;

        GuiConfigSet that = (GuiConfigSet) o;

        // Compares id, description, uri, flags, gtsConfig, triggeredMessages and loginSites.
        // bindableServers and hideServers take no part, so two sets that differ only in their
        // server lists are equal.
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (description != null ? !description.equals(that.description) : that.description != null) return false;
        if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;
        if (flags != null ? !flags.equals(that.flags) : that.flags != null) return false;
        if (gtsConfig != null ? !gtsConfig.equals(that.gtsConfig) : that.gtsConfig != null)
            return false;
        if (triggeredMessages != null ? !triggeredMessages.equals(that.triggeredMessages) : that.triggeredMessages != null)
            return false;
        if (loginSites != null ? !loginSites.equals(that.loginSites) : that.loginSites != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same seven fields that equals compares, using the 31-multiplier scheme with
        // 0 for null, so equal objects get equal hashes.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (flags != null ? flags.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (gtsConfig != null ? gtsConfig.hashCode() : 0);
        result = 31 * result + (triggeredMessages != null ? triggeredMessages.hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        result = 31 * result + (loginSites != null ? loginSites.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Uses a plain ObjectMapper rather than the Dropwizard one, going through the annotated
        // getters, so the server lists go through their link serializers. On failure it logs the
        // error and returns an error message instead of throwing.
        final ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting GuiConfigSet " + this.id + " to JSON", e);
            return "Exception converting GuiConfigSet " + this.id + " to JSON: " + e.getMessage();
        }
    }
}
