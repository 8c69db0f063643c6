/*
 * Immutable JSON-LD value for one federation, read by Jackson through the @JsonCreator constructor
 * and built in code by FederationBuilder, which calls the package-private full constructor. Its
 * parent federation and its testbeds are written as links through the never-embed serializers and
 * read back by the nested link deserializers, which take their metadata from the static
 * package-keyed lookup. Equality compares the parent only by its ID and leaves the testbed list
 * out, so an ID-only parent link and a fully loaded parent with the same ID count as equal.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkDeserializer;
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
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A federation of testbeds (which may itself be federated with a parent federation).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "federation", builderClass = FederationBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class Federation extends PrimaryIdObject<String> {
    private final String longName;
    private final String description;
    private final String notes;
    /**
     * Null when the federation has no URLs; getUrlsAsCsv then also returns null.
     */
    private final List<URI> urls;
    /**
     * May hold only an ID (and URI) when it was set from an ID or read from a link, so callers
     * cannot count on its other fields being filled.
     */
    private final Federation federatedWith;
    private final List<Testbed> testbeds;

    @JsonCreator
    Federation(@JsonProperty("id") String id,
               @JsonProperty("longName") String longName,
               @JsonProperty("description") String description,
               @JsonProperty("notes") String notes,
               @JsonProperty("urls") List<URI> urls,
               @JsonProperty("federatedWith") Federation federatedWith,
               @JsonProperty("testbeds") List<Testbed> testbeds,
               @JsonProperty("@id") URI uri) {
        this(id, longName, description, notes, urls, federatedWith, testbeds, uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    /**
     * Used by FederationBuilder; the lists are stored as passed, not copied.
     */
    Federation(String id, String longName, String description, String notes, List<URI> urls, Federation federatedWith,
               List<Testbed> testbeds, URI uri, boolean serializeAsEmbeddedObject) {
        super(id, uri, serializeAsEmbeddedObject);
        this.longName = longName;
        this.description = description;
        this.notes = notes;
        this.urls = urls;
        this.federatedWith = federatedWith;
        this.testbeds = testbeds;
    }

    @JsonProperty
    public String getLongName() { return longName; }

    @JsonProperty
    public String getDescription() { return description; }

    @JsonProperty
    public String getNotes() { return notes; }

    @JsonProperty
    public List<URI> getUrls() { return urls; }

    /** For the DAO: the URLs joined by commas (null if none). */
    @JsonIgnore
    public String getUrlsAsCsv() {
        return urls == null ? null : urls.stream().map(URI::toString).collect(Collectors.joining(","));
    }

    /**
     * Written as a link through the parent serializer and read through the nested
     * LinkDeserializer, so the parent is never embedded on output.
     */
    @JsonProperty
    @JsonDeserialize(using = LinkDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
    public Federation getFederatedWith() { return federatedWith; }

    /**
     * Null when there is no parent; equals compares parents through this ID only.
     */
    @JsonIgnore
    public String getFederatedWithId() { return federatedWith == null ? null : federatedWith.getId(); }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestbedListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildrenLinkListSerializer.class)
    public List<Testbed> getTestbeds() { return testbeds; }

    @Override
    public boolean equals(Object o) {
        // The cast below runs only after super.equals returns true, so it depends on that check
        // rejecting null and objects of other types.
        if (!super.equals(o)) return false;
        Federation f = (Federation) o;
        // The testbeds are not compared, and the parent is compared by ID, which keeps a cycle of
        // parent links from recursing.
        return Objects.equals(longName, f.longName) && Objects.equals(description, f.description) && Objects.equals(notes, f.notes)
                && Objects.equals(urls, f.urls) && Objects.equals(getFederatedWithId(), f.getFederatedWithId());
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so objects that are equal get the same hash.
        return Objects.hash(super.hashCode(), longName, description, notes, urls);
    }

    @Override
    public String toString() {
        return "Federation{id=" + id + ", longName=" + longName + "}";
    }

    /**
     * Looked up on each call, keyed by this package's name.
     */
    private static JsonLdObjectsMetaData metaData() {
        return JsonLdObjectsMetaData.getInstance(Federation.class.getPackage().getName());
    }

    /** Reads a link (URI or embedded object) to a federation. */
    public static class LinkDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<String, Federation, FederationBuilder> {
        public LinkDeserializer() {
            // Passes the same path name as the class annotation's pathName, plus the type name.
            super(metaData(), String.class, Federation.class, FederationBuilder.class, "federation", "Federation");
        }
    }

    /** Reads a list of links (URIs or embedded objects) to federations. */
    public static class ListDeserializer extends JsonLdObjectLinkDeserializer.LinkListDeserializer<String, Federation, FederationBuilder> {
        public ListDeserializer() {
            super(metaData(), String.class, Federation.class, FederationBuilder.class, "federation", "Federation");
        }
    }
}
