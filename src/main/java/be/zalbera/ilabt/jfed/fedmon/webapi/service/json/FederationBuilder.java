/*
 * Mutable builder for Federation whose setters return the builder so calls can be chained. The
 * copy constructor and the list setters copy the lists they are given, so later changes to the
 * caller's lists do not reach the builder. create produces the full object, and createMinimized
 * strips fields according to a Minimization, recursing into the parent and the testbeds. The
 * annotated reference getters and setters expose the parent and the testbeds to
 * JsonLdObjectsMetaData.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Federation.class)
public class FederationBuilder extends PrimaryIdObjectBuilder<String, Federation, FederationBuilder> {
    private String longName;
    private String description;
    private String notes;
    /**
     * Null means no URLs; addUrl creates the list on first use.
     */
    private List<URI> urls;
    private Federation federatedWith;
    private List<Testbed> testbeds;

    public FederationBuilder() { }

    /**
     * Lists are copied shallowly: the URI and Testbed elements and the parent object are shared
     * with orig.
     */
    public FederationBuilder(Federation orig) {
        super(orig);
        longName = orig.getLongName();
        description = orig.getDescription();
        notes = orig.getNotes();
        urls = orig.getUrls() == null ? null : new ArrayList<>(orig.getUrls());
        federatedWith = orig.getFederatedWith();
        testbeds = orig.getTestbeds() == null ? null : new ArrayList<>(orig.getTestbeds());
    }

    public FederationBuilder setLongName(String longName) { this.longName = longName; return this; }

    public FederationBuilder setDescription(String description) { this.description = description; return this; }

    public FederationBuilder setNotes(String notes) { this.notes = notes; return this; }

    public FederationBuilder setUrls(List<URI> urls) { this.urls = urls == null ? null : new ArrayList<>(urls); return this; }

    public FederationBuilder setUrlsFromStrings(List<String> urls) throws URISyntaxException {
        if (urls == null) {
            this.urls = null;
        } else {
            this.urls = new ArrayList<>();
            for (String u : urls)
                this.urls.add(new URI(u.trim()));
        }
        return this;
    }

    /**
     * No duplicate check; adding the same URI twice keeps both.
     */
    public FederationBuilder addUrl(URI url) {
        if (urls == null)
            urls = new ArrayList<>();
        urls.add(url);
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Federation.class, name = "federatedWith")
    public FederationBuilder setFederatedWith(Federation federatedWith) { this.federatedWith = federatedWith; return this; }

    /** Sets the parent federation by its ID (null for none). */
    public FederationBuilder setFederatedWith(String federatedWithId) {
        // The parent becomes an ID-only Federation instead of a loaded object.
        this.federatedWith = federatedWithId == null ? null
                : new FederationBuilder().setId(federatedWithId).createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY);
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Testbed.class)
    public FederationBuilder setTestbeds(List<Testbed> testbeds) { this.testbeds = testbeds == null ? null : new ArrayList<>(testbeds); return this; }

    public FederationBuilder addTestbed(Testbed testbed) {
        if (testbeds == null)
            testbeds = new ArrayList<>();
        testbeds.add(testbed);
        return this;
    }

    /** Adds a testbed by its ID (as a link to it). */
    public FederationBuilder addTestbed(String testbedId) {
        // The testbed becomes an ID-only link built by TestbedBuilder.
        return addTestbed(new TestbedBuilder().setId(testbedId).createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY));
    }

    public String getLongName() { return longName; }

    public String getDescription() { return description; }

    public String getNotes() { return notes; }

    public List<URI> getUrls() { return urls; }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Federation.class, name = "federatedWith")
    public Federation getFederatedWith() { return federatedWith; }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Testbed.class)
    public List<Testbed> getTestbeds() { return testbeds; }

    @Override
    public Federation create() {
        // Passes the builder's own lists, so changing this builder after create also changes the
        // created Federation's lists.
        return new Federation(id, longName, description, notes, urls, federatedWith, testbeds, uri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    @Override
    public Federation createMinimized(JsonLdObjectsMetaData.Minimization m) {
        // FULL behaves exactly like create.
        if (m == JsonLdObjectsMetaData.Minimization.FULL)
            return create();
        // Each field is kept only when its Minimization flag allows it, and the URI follows the ID
        // flag. The parent is rebuilt through a new builder with the parent minimization, and the
        // testbeds through TestbedBuilder.minimize, so the nested objects get their own, usually
        // smaller, level of detail.
        return new Federation(m.includeId() ? id : null,
                m.includeOtherProperties() ? longName : null,
                m.includeOtherProperties() ? description : null,
                m.includeOtherProperties() ? notes : null,
                m.includeOtherProperties() ? urls : null,
                federatedWith != null && m.includeParent() ? new FederationBuilder(federatedWith).createMinimized(m.getParentMinimization()) : null,
                testbeds != null && m.includeChildren() ? TestbedBuilder.minimize(m.getChildrenMinimization(), testbeds) : null,
                m.includeId() ? uri : null,
                m.serializeAsEmbeddedObject());
    }
}
