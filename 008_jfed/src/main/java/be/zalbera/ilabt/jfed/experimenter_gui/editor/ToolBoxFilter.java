/*
 * Holds an immutable, JSON-serialisable set of criteria (testbed, organisation, category and
 * federation ids) and turns it into predicates over servers, resources and resource classes. Both
 * constructors fill all four sorted sets. The three get...Filter methods all end in serverMatches,
 * which checks one server's testbed against each criterion in turn. The orIntra flag switches
 * between "every non-empty criterion must match" and "any one matching criterion is enough". An
 * empty filter yields predicates that accept everything.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Empty sets are left out when written and unknown properties are ignored when read; absent
 * properties arrive as null and become empty sets in the creator.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ToolBoxFilter {

    @Nonnull
    private final SortedSet<String> testbedIds;
    @Nonnull
    private final SortedSet<String> organisationIds;
    @Nonnull
    private final SortedSet<String> categoryNames;
    @Nonnull
    private final SortedSet<String> federationIds;
    /**
     * When true, criteria are ORed: the first matching criterion accepts the server, and if none
     * matches it is rejected. When false, each non-empty criterion must match.
     */
    private final boolean orIntra;

    // Available filters:
    //  testbeds
    //  organisations
    //  categories
    //  federations

    public ToolBoxFilter() {
        this.testbedIds = Collections.emptySortedSet();
        this.organisationIds = Collections.emptySortedSet();
        this.categoryNames = Collections.emptySortedSet();
        this.federationIds = Collections.emptySortedSet();
        this.orIntra = false;
    }

    @JsonCreator
    public ToolBoxFilter(@Nullable  @JsonProperty("testbedIds")  Collection<String> testbedIds,
                         @Nullable  @JsonProperty("organisationIds") Collection<String> organisationIds,
                         @Nullable  @JsonProperty("categoryNames") Collection<String> categoryNames,
                         @Nullable  @JsonProperty("federationIds") Collection<String> federationIds,
                         @Nullable  @JsonProperty("orIntra") Boolean orIntra
                         )
    {
        // Copying into a TreeSet drops duplicates and sorts by natural string order, so filters
        // built from the same ids in a different order are equal; the unmodifiable wrapper keeps
        // callers from changing the set.
        this.testbedIds = (testbedIds==null)?Collections.emptySortedSet():Collections.unmodifiableSortedSet(new TreeSet<>(testbedIds));
        this.organisationIds = (organisationIds==null)?Collections.emptySortedSet():Collections.unmodifiableSortedSet(new TreeSet<>(organisationIds));
        this.categoryNames = (categoryNames==null)?Collections.emptySortedSet():Collections.unmodifiableSortedSet(new TreeSet<>(categoryNames));
        this.federationIds = (federationIds==null)?Collections.emptySortedSet():Collections.unmodifiableSortedSet(new TreeSet<>(federationIds));
        // A null or absent flag counts as false.
        this.orIntra = Objects.equals(orIntra, Boolean.TRUE);
    }

    @Nonnull @JsonProperty
    public SortedSet<String> getTestbedIds() { return testbedIds; }
    @Nonnull @JsonProperty
    public SortedSet<String> getOrganisationIds() { return organisationIds; }
    @Nonnull @JsonProperty
    public SortedSet<String> getFederationIds() { return federationIds; }
    @Nonnull @JsonProperty
    public SortedSet<String> getCategoryNames() { return categoryNames; }

    @JsonProperty
    public boolean isOrIntra() { return orIntra; }

    @JsonIgnore
    public boolean isEmpty() {
        // orIntra is not consulted, so a filter with no ids counts as empty in either mode.
        return testbedIds.isEmpty() &&
                organisationIds.isEmpty() &&
                categoryNames.isEmpty() &&
                federationIds.isEmpty();
    }

    @JsonIgnore
    public boolean serverMatches(@Nullable Server server) {
        if (server == null)
            return false;
        // Without testbed data there is nothing to compare, so a direct call rejects the server
        // even when the filter is empty.
        if (server.getTestbedId() == null || server.getTestbed() == null)
            return false;
        Testbed testbed = server.getTestbed();
        assert Objects.equals(testbed.getId(), server.getTestbedId());

        {
            String testbedId = server.getTestbedId();
            boolean testbedMatch = testbedIds.stream().anyMatch(testbedId::equals);
            // Example: with testbedIds {a} and a server on testbed b, orIntra false returns false
            // here at once, while orIntra true falls through to the federation check.
            if (testbedMatch && orIntra)
                return true;
            if (!testbedIds.isEmpty() && !testbedMatch && !orIntra)
                return false;
        }
        // A null federation list skips this step, so it neither accepts nor rejects; the
        // organisation and category steps behave the same for a null organisation or null category
        // list.
        if (testbed.getFederations() != null) {
            boolean anyFedMatch=false;
            // A hit on any selected federation id among the testbed's federations counts; the loop
            // does not stop at the first hit.
            for (String federationId : federationIds)
                if (testbed.getFederations().stream().map(PrimaryIdObject::getId).anyMatch(federationId::equals))
                    anyFedMatch = true;
            if (anyFedMatch && orIntra)
                return true;
            if (!federationIds.isEmpty() && !anyFedMatch && !orIntra)
                return false;
        }
        if (testbed.getOrganisation() != null) {
            boolean anyOrgMatch = false;
            if (organisationIds.stream().anyMatch(oid -> testbed.getOrganisation().getId().equals(oid)))
                anyOrgMatch = true;
            if (anyOrgMatch && orIntra)
                return true;
            if (!organisationIds.isEmpty() && !anyOrgMatch && !orIntra)
                return false;
        }
        if (testbed.getCategoryNames() != null) {
            boolean anyCatMatch = false;
            // Matches when the testbed shares at least one category name with the filter.
            if (!Collections.disjoint(testbed.getCategoryNames(), categoryNames))
                anyCatMatch = true;
            if (anyCatMatch && orIntra)
                return true;
            if (!categoryNames.isEmpty() && !anyCatMatch && !orIntra)
                return false;
        }

        // Reached only when no step decided. In OR mode nothing matched, so the server is
        // rejected; in AND mode every non-empty criterion matched or was skipped, so it is
        // accepted. Example: orIntra true, federationIds {f}, testbed in f returns true at the
        // federation step and never gets here.
        return !orIntra;
    }

    @Nonnull
    @JsonIgnore
    public Predicate<Server> getServerFilter() {
        // The shortcut matters in OR mode: calling serverMatches on an empty filter with orIntra
        // true would reject every server, while this accepts all.
        if (isEmpty())
            return s->true;
        return this::serverMatches;
    }

    @Nonnull
    @JsonIgnore
    public Predicate<Resource> getResourceFilter() {
        if (isEmpty())
            return r->true;
        // A resource is judged only by its server, so a resource with a null server is rejected.
        return resource -> serverMatches(resource.getServer());
    }

    @Nonnull
    @JsonIgnore
    public Predicate<ResourceClass> getResourceClassFilter() {
        if (isEmpty())
            return rc->true;
        return resourceClass -> {
            // Whenever the filter has ids, classes whose id starts with generic-node in any letter
            // case are hidden. Other classes pass if at least one of their resources passes, so a
            // class with no resources is rejected.
            if (!isEmpty())
                if (resourceClass.getId().toLowerCase().startsWith("generic-node"))
                    return false;
            return resourceClass.getResources().stream().anyMatch(getResourceFilter());
        };
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ToolBoxFilter that = (ToolBoxFilter) o;
        // orIntra takes part in equality, so the same ids under OR and AND are different filters.
        return Objects.equals(testbedIds, that.testbedIds) && Objects.equals(organisationIds, that.organisationIds) && Objects.equals(categoryNames, that.categoryNames) && Objects.equals(federationIds, that.federationIds) && orIntra == ((ToolBoxFilter) o).orIntra;
    }

    @Override
    public int hashCode() {
        return Objects.hash(testbedIds, organisationIds, categoryNames, federationIds, orIntra);
    }

    @Override
    public String toString() {
        // Testbed ids are written bare and the other ids with a prefix; orIntra is not shown, and
        // an empty filter gives an empty string.
        StringBuilder res = new StringBuilder();
        for (String testbedId: testbedIds)
            res.append(" ").append(testbedId);
        for (String organisationId: organisationIds)
            res.append(" org:").append(organisationId);
        for (String categoryName: categoryNames)
            res.append(" cat:").append(categoryName);
        for (String federationId: federationIds)
            res.append(" fed:").append(federationId);
        return res.toString();
    }
}
