package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Use this builder to build an instance of a {@link TestbedCategory}
 * This class can also be used when a {@link TestbedCategory} is received
 *
 */
@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = TestbedCategory.class)
public class TestbedCategoryBuilder extends PrimaryIdObjectBuilder<Integer, TestbedCategory, TestbedCategoryBuilder> {
    private String name;
    private Boolean guiFilter;
    private Collection<Testbed> testbeds;

    public TestbedCategoryBuilder() {
    }

    public TestbedCategoryBuilder(TestbedCategory orig) {
        super(orig);
        this.name = orig.getName();
        // This is the category's unmodifiable list. Setters replace it rather than edit it.
        this.testbeds = orig.getTestbeds();
        this.guiFilter = orig.isGuiFilter();
    }

    public TestbedCategoryBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public TestbedCategoryBuilder setGuiFilter(Boolean guiFilter) {
        this.guiFilter = guiFilter;
        return this;
    }

    /**
     * Stored as given. Sorting, de-duplication and copying happen only when the category is built.
     */
    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Testbed.class)
    public TestbedCategoryBuilder setTestbeds(Collection<Testbed> testbeds) {
        this.testbeds = testbeds;
        return this;
    }

    /**
     * Each id becomes an ID_ONLY testbed. A null collection throws, and an empty one gives an
     * empty, non-null list.
     */
    public TestbedCategoryBuilder setTestbedIds(Collection<String> testbedIds) {
        List<Testbed> newTestbeds = new ArrayList<>();
        for (String id : testbedIds) {
            Testbed testbed = new TestbedBuilder().setId(id)
                    .createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
            newTestbeds.add(testbed);
        }
        this.testbeds = newTestbeds;
        return this;
    }

    @Override
    public TestbedCategory create() {
        // A full build takes the non-minimized embedded setting.
        return new TestbedCategory(id, name, guiFilter, testbeds, uri,
                mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    @Override
    public TestbedCategory createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        // The id and uri survive only with includeId, and name and guiFilter only with
        // includeExtraIds. Testbeds are minimized with the child minimization, and only when
        // present and includeChildren is set.
        return new TestbedCategory(minimization.includeId() ? id : null,
                minimization.includeExtraIds() ? name : null,
                minimization.includeExtraIds() ? guiFilter : null,
                ((testbeds != null) && minimization.includeChildren()) ?
                        TestbedBuilder.minimize(minimization.getChildrenMinimization(), testbeds) : null,
                minimization.includeId() ? uri : null,
                minimization.serializeAsEmbeddedObject());
    }

    /**
     * this is an easy way to minimize a list of {@link TestbedCategory} objects in one method call.
     * The minimized objects are returned in a new list.
     *
     * @param minimization define the level of minimization you want
     * @param in           The list of input {@link TestbedCategory} objects to be minimized
     * @return the minimized objects, or null if the input is null
     */
    @Nullable
    public static List<TestbedCategory> minimize(@Nonnull JsonLdObjectsMetaData.Minimization minimization,
                                                 @Nullable Collection<TestbedCategory> in) {
        // Null input gives null, not an empty list. Each element is rebuilt through a builder, so
        // the input objects are left as they are. A null element throws.
        if (in == null)
            return null;

        List<TestbedCategory> res = new ArrayList<>();
        for (TestbedCategory tb : in) {
            res.add(new TestbedCategoryBuilder(tb).createMinimized(minimization));
        }
        return res;
    }

    /**
     * this is an easy way to minimize one {@link TestbedCategory} object.
     *
     * @param minimization define the level of minimization you want
     * @param in           The {@link TestbedCategory} to be minimized
     * @return the minimized object
     */
    @Nullable
    public static TestbedCategory minimize(@Nonnull JsonLdObjectsMetaData.Minimization minimization,
                                           @Nullable TestbedCategory in) {
        if (in == null)
            return null;

        return new TestbedCategoryBuilder(in).createMinimized(minimization);
    }

    public String getName() {
        return name;
    }

    public Boolean isGuiFilter() {
        return guiFilter;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Testbed.class)
    public Collection<Testbed> getTestbeds() {
        return testbeds;
    }
}
