/*
 * Holds an immutable testbed category (id, name, GUI filter flag and member testbeds) that Jackson
 * maps to and from the API's JSON-LD. The testbed list is written through a link serializer and
 * read through a link deserializer. Instances come from Jackson through the annotated constructor,
 * or from TestbedCategoryBuilder through the constructor that takes the embedded-or-linked flag.
 * Both paths end in the same normalisation of the testbed list. Equality and hashing look at
 * testbed ids rather than whole testbed objects, while ordering prefers the id, then the name,
 * then object identity.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * contains the jsonLD representation of a testbed category object as this
 * is sent over the wires of the API.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({ "@context" })
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "testbedcategory", builderClass = TestbedCategoryBuilder.class, uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class TestbedCategory extends PrimaryIdObject<Integer> implements Comparable<TestbedCategory> {
    private static final Logger LOG = LoggerFactory.getLogger(TestbedCategory.class);

    private final String name;
    // Sorted, unmodifiable copy of the member testbeds, or null when none were given; null and
    // empty stay distinct, so JSON omits the field only for null.
    private final List<Testbed> testbeds;
    private final Boolean guiFilter;

    // Used by Jackson: the embedded-versus-linked choice comes from JsonLdObjectsMetaData instead
    // of the caller.
    TestbedCategory(
            @JsonProperty(value = "id") Integer id,
            @JsonProperty(value = "name") String name,
            @JsonProperty(value = "guiFilter") Boolean guiFilter,
            @JsonProperty(value = "testbedIds") Collection<Testbed> testbeds,
            @JsonProperty(value = "@id") URI uri) {
        this(id, name, guiFilter, testbeds, uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    /**
     * does the same as the other constructor, but adds an extra boolean to chose if
     * the generated object will contain the embedded or the linked representation in the JSON.
     * When in doubt, don't use this constructor.
     * @param serializeInfo_SerializeAsEmbeddedObject defines if the generated object will contain the embedded or the
     *                                                linked representation in the JSON.
     */
    TestbedCategory(Integer id,
                    String name,
                    Boolean guiFilter,
                    Collection<Testbed> testbeds,
                    URI uri,
                    boolean serializeInfo_SerializeAsEmbeddedObject) {
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.name = name;
        this.guiFilter = guiFilter;
        // Passing the input through a TreeSet sorts it by Testbed's natural order and drops
        // entries that compare equal, so the same testbeds given in a different order yield equal
        // lists; Testbed must be Comparable or this throws ClassCastException.
        if (testbeds != null) {
            SortedSet<Testbed> tmp = new TreeSet<>(testbeds);
            this.testbeds = Collections.unmodifiableList(new ArrayList<>(tmp));
        } else {
            this.testbeds = null;
        }
    }

    /**
     * @return the category name
     */
    @JsonProperty
    public String getName() {
        return name;
    }

    @JsonProperty("guiFilter")
    public Boolean isGuiFilter() {
        return guiFilter;
    }

    /**
     * shows included testbeds is jSon
     *
     * @return all included {@link Testbed} objects in this category or null if not applicable
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestbedListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ChildrenLinkListSerializer.class)
    public List<Testbed> getTestbeds() {
        return testbeds;
    }

    /**
     * Should not be included in JSON.
     *
     * @return a set of testbedIds. Not null, but could be empty
     */
    @JsonIgnore
    public SortedSet<String> getTestbedIds() {
        // When testbeds is non-null a new TreeSet is built on every call, e.g. ids "b" and "a"
        // give ["a", "b"]; the null case returns the shared immutable empty set.
        return (testbeds == null) ? Collections.emptySortedSet() :
                testbeds.stream()
                        .map(PrimaryIdObject::getId)
                        .collect(Collectors.toCollection(TreeSet::new));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof TestbedCategory))
            return false;
        if (!super.equals(o))
            return false;
        TestbedCategory that = (TestbedCategory) o;
        // Testbeds are compared by id set only, so categories whose Testbed objects differ in
        // other fields but share ids are equal; hashCode hashes the same id set, keeping the two
        // consistent.
        return Objects.equals(name, that.name) &&
                Objects.equals(getTestbedIds(), that.getTestbedIds()) &&
                Objects.equals(guiFilter, that.guiFilter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), name, getTestbedIds(), guiFilter);
    }

    @Override
    public String toString() {
        // A failure is logged and turned into a message string, so toString never throws
        // JsonProcessingException.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Testbed " + this.getId() + " to JSON", e);
            return "Exception converting Testbed " + this.getId() + " to JSON: " + e.getMessage();
        }
    }

    /*
     * COMPARABLE implementation
     */

    private static final Comparator<Integer> ID_COMP = Comparator.naturalOrder();
    private static final Comparator<String> NAME_COMP = Comparator.naturalOrder();

    @Override
    public int compareTo(TestbedCategory o) {
        // Precondition: o is non-null; with assertions off, a null o fails with
        // NullPointerException at o.getId().
        assert o != null;
        boolean hasNullId = this.getId() == null || o.getId() == null;
        boolean hasNullName = this.getName() == null || o.getName() == null;
        // The identity fallback applies only when an id and a name are both missing, possibly on
        // different sides; its order depends on identity hash codes, so it is not repeatable
        // between runs.
        if (hasNullId && hasNullName) {
            LOG.error("Cannot compare 2 TestbedCategory when they have no ID or names. Will compare object identity as " +
                    "fallback. This can have unintended consequences..");
            return Comparator.<Integer>naturalOrder().compare(System.identityHashCode(this), System.identityHashCode(o));
        }
        // Ids decide whenever both sides have one; otherwise both names are known here. Example:
        // ids 3 and null with names "a" and "b" compare by name, giving a negative result.
        if (!hasNullId)
            return ID_COMP.compare(this.getId(), o.getId());
        else
            return NAME_COMP.compare(this.getName(), o.getName());
    }
}
