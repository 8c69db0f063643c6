/*
 * Holds one immutable API entry of a Server as a JSON-LD object with an Integer primary id and an
 * id-based URI. Jackson enters through the annotated constructor, which takes the embedding flag
 * from JsonLdObjectsMetaData and passes everything to the full constructor. The server is written
 * as a parent link and read back through ServerDeserializer. equals, hashCode and toString treat
 * the server only through its id.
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
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;
import java.util.Objects;

/**
 * One API (with version, URL and URN) offered by a {@link Server}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "service", builderClass = ServiceBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class Service extends PrimaryIdObject<Integer> {
    /**
     * Refers to the owning Server; only its id matters for equality and printing.
     */
    private final Server server;
    private final String api;
    private final String apiVersion;
    private final String url;
    private final String urn;

    @JsonCreator
    Service(@JsonProperty("id") Integer id,
            @JsonProperty("server") Server server,
            @JsonProperty("api") String api,
            @JsonProperty("apiVersion") String apiVersion,
            @JsonProperty("url") String url,
            @JsonProperty("urn") String urn,
            @JsonProperty("@id") URI uri) {
        this(id, server, api, apiVersion, url, urn, uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    /**
     * Stores the embedding flag together with the id and URI in PrimaryIdObject; the other values
     * are kept as given, and null is allowed for each of them.
     */
    Service(Integer id, Server server, String api, String apiVersion, String url, String urn, URI uri, boolean serializeAsEmbeddedObject) {
        super(id, uri, serializeAsEmbeddedObject);
        this.server = server;
        this.api = api;
        this.apiVersion = apiVersion;
        this.url = url;
        this.urn = urn;
    }

    /**
     * Written as a parent link rather than as the full server, and read back through
     * FedmonFullObjectLinkDeserializers.ServerDeserializer.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ParentLinkSerializer.class)
    public Server getServer() { return server; }

    /**
     * Kept out of the JSON. Returns null when there is no server, which lets equals and toString
     * handle a missing server.
     */
    @JsonIgnore
    public Integer getServerId() { return server == null ? null : server.getId(); }

    @JsonProperty
    public String getApi() { return api; }

    @JsonProperty
    public String getApiVersion() { return apiVersion; }

    @JsonProperty
    public String getUrl() { return url; }

    @JsonProperty
    public String getUrn() { return urn; }

    /** @return the URN as a GeniUrn, or null if there is none or it is not a valid URN */
    @JsonIgnore
    public be.zalbera.ilabt.jfed.util.GeniUrn getUrnAsGeniUrn() { return be.zalbera.ilabt.jfed.util.GeniUrn.parse(urn); }

    @Override
    public boolean equals(Object o) {
        // The cast below relies on super.equals having returned true, and only then compares the
        // fields of this class.
        if (!super.equals(o)) return false;
        Service s = (Service) o;
        // Servers are compared by id, so two services that point at different Server instances
        // with the same id can still be equal.
        return Objects.equals(getServerId(), s.getServerId()) && Objects.equals(api, s.api) && Objects.equals(apiVersion, s.apiVersion)
                && Objects.equals(url, s.url) && Objects.equals(urn, s.urn);
    }

    @Override
    public int hashCode() {
        // Leaves out the server. Services equal by equals still share every hashed value, so
        // hashCode and equals stay consistent.
        return Objects.hash(super.hashCode(), api, apiVersion, url, urn);
    }

    @Override
    public String toString() {
        // Prints the server id instead of the server itself.
        return "Service{id=" + id + ", api=" + api + ", apiVersion=" + apiVersion + ", url=" + url + ", urn=" + urn + ", serverId=" + getServerId() + "}";
    }
}
