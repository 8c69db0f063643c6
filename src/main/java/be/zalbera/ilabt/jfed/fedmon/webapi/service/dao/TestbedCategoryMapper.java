/*
 * Folds the rows of a category/testbed join into one builder per category, each with its testbed
 * ids. The state lives in the mapper instance: maps keyed by category id and a result list ordered
 * by first appearance. Every call to map returns the same helper that wraps that list. The list is
 * therefore complete only after the whole result set has been mapped, and callers read only the
 * first returned helper.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategory;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategoryBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestbedCategoryMapper implements ResultSetMapper<TestbedCategoryMapper.TestbedCategoryMappingHelper> {
    private static final Logger LOG = LoggerFactory.getLogger(TestbedCategoryMapper.class);
    
    /**
     * catById finds the builder for a category already seen; testbedsByCatId keeps a mutable list,
     * because the builder is first given an empty list.
     */
    private final Map<Integer, TestbedCategoryBuilder> catById = new HashMap<>();
    private final Map<Integer, List<String>> testbedsByCatId = new HashMap<>();
    
    private final List<TestbedCategoryBuilder> result = new ArrayList<>();
    
    public static class TestbedCategoryMappingHelper {
        private final List<TestbedCategoryBuilder> result;
    
        public TestbedCategoryMappingHelper(List<TestbedCategoryBuilder> result) {
            this.result = result;
        }
    
        public List<TestbedCategoryBuilder> getResultBuilder() {
            return result;
        }
    
        /**
         * Builds fresh TestbedCategory objects from the builders on every call, reflecting all
         * rows mapped so far.
         */
        public List<TestbedCategory> getResult() {
            final List<TestbedCategory> res = new ArrayList<>();
            for (TestbedCategoryBuilder b : result)
                res.add(b.create());
            return res;
        }
    }
    
    /**
     * Shared by every map call, so each returned element refers to the same accumulated list.
     */
    public TestbedCategoryMappingHelper helper = new TestbedCategoryMappingHelper(result);
    
    
    @Override
    public TestbedCategoryMappingHelper map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        final int id = r.getInt("id");
        final String name = r.getString("name");
        final boolean guiFilter = r.getBoolean("gui_filter");
        final String testbed = r.getString("testbed");
        
        TestbedCategoryBuilder cat = catById.get(id);
        List<String> currentTestbeds = testbedsByCatId.get(id);
        // First row for this id. For example, rows (1,x), (1,y), (2,NULL) give category 1 with [x,
        // y] and category 2 with [].
        if (cat == null) {
            cat = new TestbedCategoryBuilder()
                    .setId(id)
                    .setName(name)
                    .setGuiFilter(guiFilter)
                    .setTestbedIds(Collections.emptyList());
            currentTestbeds = new ArrayList<>();
            
            catById.put(id, cat);
            testbedsByCatId.put(id, currentTestbeds);
            result.add(cat);
        }
        // A NULL testbed comes from a category with no links and adds nothing.
        if (testbed != null)
            currentTestbeds.add(testbed);
        // Set on every row so the builder holds the list including the testbed just added.
        cat.setTestbedIds(currentTestbeds);
        
        return helper;
    }
}
