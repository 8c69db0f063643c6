/*
 * Represents an organisation as a JSON-LD object with a string primary id. Jackson reads it
 * through the constructor that also takes "@id", ignoring "@context", and writes it through the
 * getters, leaving out null fields; the testbed list goes through the deserializer and serializer
 * named on its getter. The shorter constructors chain into the nine-argument one, which hands id,
 * URI and embedding flag to the superclass, while the builder-list constructor creates each
 * testbed with this organisation set on its builder. Equality and hashing extend the superclass
 * result with name, logo URL, site URL and location only.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Organisation running one or more testbeds.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "organisation", builderClass = OrganisationBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class Organisation extends PrimaryIdObject<String> {
    private final String name;
    private final String logoUrl;
    private final String siteUrl;
    private final Location location;
    private final List<Testbed> testbeds;
    private final List<String> technicalContactEmails;

    @JsonCreator
    Organisation(@JsonProperty("id") String id,
                 @JsonProperty("name") String name,
                 @JsonProperty("logoUrl") String logoUrl,
                 @JsonProperty("siteUrl") String siteUrl,
                 @JsonProperty("location") Location location,
                 @JsonProperty("testbeds") List<Testbed> testbeds,
                 @JsonProperty("technicalContactEmails") List<String> technicalContactEmails,
                 @JsonProperty("@id") URI uri) {
        // The embedding flag does not come from the JSON; it is taken from JsonLdObjectsMetaData
        // for every object Jackson builds.
        this(id, name, logoUrl, siteUrl, location, testbeds, technicalContactEmails, uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    Organisation(String id, String name, String logoUrl, String siteUrl, Location location, List<Testbed> testbeds, URI uri, boolean serializeAsEmbeddedObject) {
        // Same as the full constructor with technicalContactEmails null, which NON_NULL inclusion
        // then leaves out of the output.
        this(id, name, logoUrl, siteUrl, location, testbeds, null, uri, serializeAsEmbeddedObject);
    }

    Organisation(String id, String name, String logoUrl, String siteUrl, Location location, List<Testbed> testbeds,
                         List<String> technicalContactEmails, URI uri, boolean serializeAsEmbeddedObject) {
        super(id, uri, serializeAsEmbeddedObject);
        this.name = name;
        this.logoUrl = logoUrl;
        this.siteUrl = siteUrl;
        this.location = location;
        // The list is stored as passed, so later changes to the caller's list show through
        // getTestbeds; only the builder-list constructor wraps its list as unmodifiable.
        this.testbeds = testbeds;
        this.technicalContactEmails = technicalContactEmails;
    }

    /** Builds the testbeds from their builders, with this organisation as their parent. */
    Organisation(List<TestbedBuilder> testbedBuilders, String id, String name, String logoUrl, String siteUrl, Location location, URI uri, boolean serializeAsEmbeddedObject) {
        super(id, uri, serializeAsEmbeddedObject);
        this.name = name;
        this.logoUrl = logoUrl;
        this.siteUrl = siteUrl;
        this.location = location;
        this.technicalContactEmails = null;
        final List<Testbed> list = new ArrayList<>();
        // Each builder receives this object before create(). All other fields are assigned above,
        // so they are already set when the testbeds are made, but testbeds itself is still null at
        // that point.
        for (TestbedBuilder tb : testbedBuilders)
            list.add(tb.setOrganisation(this).create());
        this.testbeds = Collections.unmodifiableList(list);
    }

    @JsonProperty
    public String getName() { return name; }

    @JsonProperty
    public String getLogoUrl() { return logoUrl; }

    @JsonProperty
    public String getSiteUrl() { return siteUrl; }

    @JsonProperty
    public Location getLocation() { return location; }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestbedListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ChildrenLinkListSerializer.class)
    public List<Testbed> getTestbeds() { return testbeds; }

    @JsonProperty
    public List<String> getTechnicalContactEmails() { return technicalContactEmails; }

    @Override
    public boolean equals(Object o) {
        // The cast below is reached only when super.equals returned true. Testbeds and contact
        // emails take no part in the comparison, so organisations that differ only in those are
        // equal.
        if (!super.equals(o)) return false;
        Organisation other = (Organisation) o;
        return Objects.equals(name, other.name) && Objects.equals(logoUrl, other.logoUrl)
                && Objects.equals(siteUrl, other.siteUrl) && Objects.equals(location, other.location);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), name, logoUrl, siteUrl, location);
    }

    @Override
    public String toString() {
        // The id field is inherited from the superclass.
        return "Organisation{id=" + id + ", name=" + name + "}";
    }
}
