/*
 * Holds an immutable set of testbed, organisation, category and federation criteria and turns them
 * into predicates over servers, resources and resource classes. A server passes when any one
 * criterion hits its testbed: its id is listed, one of its federations is listed, its organisation
 * is listed, or it shares a category name. The resource and resource-class predicates both reduce
 * to that server check, and each of them accepts everything when all four sets are empty. The sets
 * are read and written as JSON properties through the annotated constructor and getters.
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
 * Empty sets are left out when written as JSON, and unknown JSON properties are skipped when read,
 * so an absent property arrives as null in the creator and becomes an empty set.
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
     * An all-empty filter, for which isEmpty() is true and every predicate getter returns an
     * accept-all predicate.
     */
    public ToolBoxFilter() {
        testbedIds = Collections.emptySortedSet();
        organisationIds = Collections.emptySortedSet();
        categoryNames = Collections.emptySortedSet();
        federationIds = Collections.emptySortedSet();
    }

    @JsonCreator
    public ToolBoxFilter(
            @Nullable @JsonProperty("testbedIds") Collection<String> testbedIds,
            @Nullable @JsonProperty("organisationIds") Collection<String> organisationIds,
            @Nullable @JsonProperty("categoryNames") Collection<String> categoryNames,
            @Nullable @JsonProperty("federationIds") Collection<String> federationIds
    ) {
        // Each collection is copied into a TreeSet, so duplicates collapse and order is natural
        // string order, then wrapped read-only; null becomes an empty set. For example
        // ["b","a","a"] is stored as [a, b], giving a filter equal to one built from ["a","b"].
        this.testbedIds = (testbedIds == null) ? Collections.<String>emptySortedSet() : Collections.unmodifiableSortedSet(new TreeSet<>(testbedIds));
        this.organisationIds = (organisationIds == null) ? Collections.<String>emptySortedSet() : Collections.unmodifiableSortedSet(new TreeSet<>(organisationIds));
        this.categoryNames = (categoryNames == null) ? Collections.<String>emptySortedSet() : Collections.unmodifiableSortedSet(new TreeSet<>(categoryNames));
        this.federationIds = (federationIds == null) ? Collections.<String>emptySortedSet() : Collections.unmodifiableSortedSet(new TreeSet<>(federationIds));
    }

    @JsonProperty
    @Nonnull
    public SortedSet<String> getTestbedIds() {
        return testbedIds;
    }

    @JsonProperty
    @Nonnull
    public SortedSet<String> getOrganisationIds() {
        return organisationIds;
    }

    @JsonProperty
    @Nonnull
    public SortedSet<String> getFederationIds() {
        return federationIds;
    }

    @JsonProperty
    @Nonnull
    public SortedSet<String> getCategoryNames() {
        return categoryNames;
    }

    /**
     * Excluded from JSON; only the four sets are serialized.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return testbedIds.isEmpty() && organisationIds.isEmpty() && categoryNames.isEmpty() && federationIds.isEmpty();
    }

    /**
     * Returns false for a null server, or one with no testbed id or no testbed, before any set is
     * consulted. Also returns false when every set is empty, so callers wanting accept-all must
     * use the predicate getters. Example: with testbedIds {A} and federationIds {F}, a server on
     * testbed B whose testbed belongs to federation F fails the testbed check and passes at the
     * federation check.
     */
    @JsonIgnore
    public boolean serverMatches(@Nullable Server s) {
        if (s == null)
            return false;

        if (s.getTestbedId() == null) {
            //TODO: log warning?
            return false;
        }
        if (s.getTestbed() == null) {
            //TODO: log warning?
            return false;
        }

        Testbed t = s.getTestbed();
        // With assertions enabled, checks that the server's testbed object agrees with its testbed
        // id; the testbed set is matched against the id and the other sets against the object.
        assert(Objects.equals(t.getId(), s.getTestbedId()));
        String tid = s.getTestbedId();

        // is the Testbed specifically matching?
        if (testbedIds.stream().anyMatch(tid::equals))
            return true;

        //otherwise go find out why this Server matches the filters (if it does match)
        if (t.getFederations() != null) {
            // Tries each wanted federation id against the ids of the testbed's federations; the
            // first hit ends the search.
            for (String fedId: federationIds) {
                if (t.getFederations().stream().map(PrimaryIdObject::getId).anyMatch(fedId::equals))
                    return true;
            }
        }

        if (t.getOrganisation() != null) {
            if (organisationIds.stream().anyMatch(oid -> t.getOrganisation().getId().equals(oid)))
                return true;
        }

        if (t.getCategoryNames() != null) {
            // Matches when at least one category name of the testbed is also in the filter.
            if (!Collections.disjoint(t.getCategoryNames(), categoryNames))
                return true;
        }

        return false;
    }

    @JsonIgnore
    @Nonnull
    public Predicate<Server> getServerFilter() {
        // Short-circuits an empty filter to accept all, since serverMatches would reject every
        // server.
        if (isEmpty())
            return (s -> true);
        return this::serverMatches;
    }

    @JsonIgnore
    @Nonnull
    public Predicate<Resource> getResourceFilter() {
        if (isEmpty())
            return (r -> true);
        // A resource is judged only by its server, so a resource whose server is null is rejected.
        return resource -> serverMatches(resource.getServer());
    }

    @JsonIgnore
    @Nonnull
    public Predicate<ResourceClass> getResourceClassFilter() {
        if (isEmpty())
            return (rc -> true);
        // A resource class passes when at least one of its resources passes; a class with no
        // resources is rejected unless the filter is empty.
        return resourceClass -> resourceClass.getResources().stream().anyMatch(getResourceFilter());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ToolBoxFilter that = (ToolBoxFilter) o;
        // Compares sets, so filters built from the same values in any order or with duplicates are
        // equal.
        return Objects.equals(testbedIds, that.testbedIds) && Objects.equals(organisationIds, that.organisationIds) && Objects.equals(categoryNames, that.categoryNames) && Objects.equals(federationIds, that.federationIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(testbedIds, organisationIds, categoryNames, federationIds);
    }
}
