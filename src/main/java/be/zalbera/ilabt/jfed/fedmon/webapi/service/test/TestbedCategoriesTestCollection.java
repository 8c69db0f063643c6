/*
 * Provides three testbed category fixtures and the checks that compare categories returned by the
 * API with them. Extra methods find categories by name in any list or in the fixtures.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategory;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategoryBuilder;
import be.zalbera.ilabt.util.jsonld.test.ObjectWithIdTestCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;

public class TestbedCategoriesTestCollection extends ObjectWithIdTestCollection<Integer, TestbedCategory, TestbedCategoryBuilder> {

    public TestbedCategoriesTestCollection() {
        super(Integer.class, TestbedCategory.class, TestbedCategoryBuilder.class);
        
        // Each category gets a new list, so no two builders receive the same list object. The ids
        // are 0, 1 and 3, guiFilter is null, false and true, and the testbed lists hold two, one
        // and no entries.
        List<String> testbedIds = new ArrayList<>();
        testbedIds.add("A");
        testbedIds.add("B");
        TestbedCategoryBuilder testbedCategoryA = new TestbedCategoryBuilder()
            .setId(0).setName("oneAndTwo").setGuiFilter(null).setTestbedIds(testbedIds);
        testbedIds = new ArrayList<>();
        testbedIds.add("A");
        TestbedCategoryBuilder testbedCategoryB = new TestbedCategoryBuilder()
            .setId(1).setName("one").setGuiFilter(false).setTestbedIds(testbedIds);

        testbedIds = new ArrayList<>();
        TestbedCategoryBuilder testbedCategoryC = new TestbedCategoryBuilder()
            .setId(3).setName("none").setGuiFilter(true).setTestbedIds(testbedIds);

        all.addAll(Arrays.asList(testbedCategoryA, testbedCategoryB, testbedCategoryC));
    }
    
    /**
     * Returns the first category whose name matches exactly, or null when none does; a category
     * with a null name throws NullPointerException.
     */
    public TestbedCategory searchListByName(List<TestbedCategory> testbedCategories, String name) {
        for(TestbedCategory t: testbedCategories) {
            if(t.getName().equals(name)) {
                return t;
            }
        }
        return null;
    }

    /**
     * The result has one entry per name, in the same order, with null for each unknown name;
     * getByNames("one", "x") gives the "one" category and null.
     */
    public List<TestbedCategory> getByNames(String... names){
        List<TestbedCategory> res = new ArrayList<>();
        for(int i=0;i<names.length;i++) {
            String name = names[i];
            res.add(searchListByName(this.getAll(), name));
        }
        return res;
    }

    public TestbedCategory getByName(String name){
        return searchListByName(this.getAll(), name);
    }

    /**
     * Categories have no extra ids to compare, so this check always passes.
     */
    @Override
    public void assertSameExtraIds(TestbedCategory actual, TestbedCategory expected) {
    }

    /**
     * Only the name and class name are compared; guiFilter and the testbed id lists are not.
     */
    @Override
    public void assertSameDetails(TestbedCategory actual, TestbedCategory expected) {
        MatcherAssert.assertThat(actual.getName(), Matchers.is(Matchers.equalTo(expected.getName())));
        MatcherAssert.assertThat(actual.getClassName(), Matchers.is(Matchers.equalTo(expected.getClassName())));
    }

    /**
     * No search links are checked for categories, so this always passes.
     */
    @Override
    public void assertSearchLinks(TestbedCategory actual) {
    }
}
