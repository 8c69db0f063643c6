/*
 * Mutable builder for ToolBoxFilter: it keeps four sorted sets that can be seeded from an existing
 * filter or builder, replaced, added to or pruned, and create() snapshots them into a new
 * immutable filter. Each setter and modifier returns this so calls can be chained.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;

public class ToolBoxFilterBuilder {

    @Nonnull
    private Set<String> testbedIds;
    @Nonnull
    private Set<String> organisationIds;
    @Nonnull
    private Set<String> categoryNames;
    @Nonnull
    private Set<String> federationIds;


    /**
     * Starts with four empty sets, so calling create() right away yields an empty, accept-all
     * filter.
     */
    public ToolBoxFilterBuilder() {
        testbedIds = new TreeSet<>();
        organisationIds = new TreeSet<>();
        categoryNames = new TreeSet<>();
        federationIds = new TreeSet<>();
    }

    /**
     * Copies the filter's read-only sets into fresh mutable ones so they can be edited.
     */
    public ToolBoxFilterBuilder(ToolBoxFilter orig) {
        testbedIds = new TreeSet<>(orig.getTestbedIds());
        organisationIds = new TreeSet<>(orig.getOrganisationIds());
        categoryNames = new TreeSet<>(orig.getCategoryNames());
        federationIds = new TreeSet<>(orig.getFederationIds());
    }

    /**
     * Copies each set, so edits to the new builder leave the original builder unchanged.
     */
    public ToolBoxFilterBuilder(ToolBoxFilterBuilder orig) {
        testbedIds = new TreeSet<>(orig.testbedIds);
        organisationIds = new TreeSet<>(orig.organisationIds);
        categoryNames = new TreeSet<>(orig.categoryNames);
        federationIds = new TreeSet<>(orig.federationIds);
    }


    /**
     * Replaces the whole set with a sorted, de-duplicated copy; later changes to the passed
     * collection don't reach the builder. A null collection throws NullPointerException.
     */
    public ToolBoxFilterBuilder setTestbedIds(Collection<String> testbedIds) {
        this.testbedIds = new TreeSet<>(testbedIds);
        return this;
    }

    public ToolBoxFilterBuilder setOrganisationIds(Collection<String> organisationIds) {
        this.organisationIds = new TreeSet<>(organisationIds);
        return this;
    }

    public ToolBoxFilterBuilder setCategoryNames(Collection<String> categoryNames) {
        this.categoryNames = new TreeSet<>(categoryNames);
        return this;
    }

    public ToolBoxFilterBuilder setFederationIds(Collection<String> federationIds) {
        this.federationIds = new TreeSet<>(federationIds);
        return this;
    }


    /**
     * Adds to the existing set; ids already present are ignored. A TreeSet with natural ordering
     * rejects null ids with NullPointerException.
     */
    public ToolBoxFilterBuilder addTestbedId(String... ids) {
        testbedIds.addAll(Arrays.asList(ids));
        return this;
    }
    public ToolBoxFilterBuilder addOrganisationId(String... ids) {
        organisationIds.addAll(Arrays.asList(ids));
        return this;
    }
    public ToolBoxFilterBuilder addCategoryName(String... names) {
        categoryNames.addAll(Arrays.asList(names));
        return this;
    }
    public ToolBoxFilterBuilder addFederationId(String... ids) {
        federationIds.addAll(Arrays.asList(ids));
        return this;
    }


    /**
     * Removing an id that is not present changes nothing.
     */
    public ToolBoxFilterBuilder removeTestbedId(String id) {
        testbedIds.remove(id);
        return this;
    }
    public ToolBoxFilterBuilder removeOrganisationId(String id) {
        organisationIds.remove(id);
        return this;
    }
    public ToolBoxFilterBuilder removeCategoryName(String name) {
        categoryNames.remove(name);
        return this;
    }
    public ToolBoxFilterBuilder removeFederationId(String id) {
        federationIds.remove(id);
        return this;
    }



    /**
     * The filter constructor copies each set again, so the builder can keep being changed and
     * reused without affecting filters already created.
     */
    public ToolBoxFilter create() {
        return new ToolBoxFilter(testbedIds, organisationIds, categoryNames, federationIds);
    }
}
