/*
 * Reads and writes testbed categories and the table that links testbeds to them. Reads of
 * categories go through TestbedCategoryMapper, which folds the joined rows into one list that
 * every returned helper shares, so findAll and findById look only at the first helper. Write paths
 * first resolve category names to ids. They then rebuild a testbed's links by deleting its rows
 * and inserting the new set in one transaction. The two list-based writers build their SQL by
 * hand, with one '#'-prefixed named parameter per category id.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.validation.constraints.NotNull;

import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.HashPrefixStatementRewriter;
import org.skife.jdbi.v2.Update;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.Transaction;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.sqlobject.mixins.GetHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RegisterMapper(TestbedCategoryMapper.class)
public abstract class TestbedCategoryDao implements GetHandle {
    private static final Logger LOG = LoggerFactory.getLogger(TestbedCategoryDao.class);
    
    /**
     * The FULL JOIN yields one row per category/testbed pair; a category with no testbeds still
     * yields a row, with testbed NULL.
     */
    @SqlQuery("SELECT id,name,gui_filter,m.testbed_id AS testbed FROM testbed_category c FULL JOIN testbed_category_mapping m ON c.id=m.category_id WHERE id=:id")
    public abstract List<TestbedCategoryMapper.TestbedCategoryMappingHelper> findByIdHelper(@NotNull @Bind("id") final int id);
    
    @SqlQuery("SELECT id,name,gui_filter,m.testbed_id AS testbed FROM testbed_category c FULL JOIN testbed_category_mapping m ON c.id=m.category_id")
    public abstract List<TestbedCategoryMapper.TestbedCategoryMappingHelper> findAllHelper();
    
    @SqlQuery("SELECT id FROM testbed_category c WHERE name=:name")
    public abstract Integer findIdByName(@NotNull @Bind("name") final String name);
    
    /**
     * RETURNING id makes the INSERT produce a result row, which is why it is declared as a query
     * and not an update.
     */
    @SqlQuery("INSERT INTO testbed_category (id,name,gui_filter) VALUES (DEFAULT,:name,:guiFilter) RETURNING id")
    public abstract Integer insertCategory(@Nonnull @Bind("name") final String name, @Bind("guiFilter") final boolean guiFilter);
    
    /**
     * ON CONFLICT DO UPDATE rewrites the existing row so that RETURNING still yields its id when
     * the name already exists; DO NOTHING would return no row there.
     */
    @SqlQuery("INSERT INTO testbed_category (id,name,gui_filter) VALUES (DEFAULT,:name,:guiFilter) ON CONFLICT (name) DO UPDATE SET name=EXCLUDED.name,gui_filter=EXCLUDED.gui_filter RETURNING id")
    public abstract Integer insertCategoryIfMissing(@Nonnull @Bind("name") final String name, @Bind("guiFilter") final boolean guiFilter);
    
    @SqlUpdate("INSERT INTO testbed_category_mapping (testbed_id,category_id) VALUES (:testbedId,:categoryId) ")
    public abstract void addTestbedToCategory(@Nonnull @Bind("testbedId") final String testbedId, @Nonnull @Bind("categoryId") final Integer categoryId);
    
    
    /**
     * Every helper returned by the mapper wraps the same growing list, so the first one holds all
     * categories; no rows gives an empty list.
     */
    public List<TestbedCategory> findAll() {
        final List<TestbedCategoryMapper.TestbedCategoryMappingHelper> h = findAllHelper();
        if (h.isEmpty())
            return Collections.emptyList();
        return h.get(0).getResult();
    }
    
    /**
     * Returns null when no category has this id; more than one category would mean the mapper
     * split the rows of one id, which is reported as an error.
     */
    public TestbedCategory findById(@NotNull final int id) {
        final List<TestbedCategoryMapper.TestbedCategoryMappingHelper> h = findByIdHelper(id);
        if (h.isEmpty() || h.get(0).getResult() == null || h.get(0).getResult().isEmpty()) {
            return null;
        } else {
            if (h.get(0).getResult().size() > 1)
                throw new RuntimeException("Implementation error: this query should have returned only a single TestbedCategory, but it returned " + h.get(0).getResult().size() +" instead");
            return h.get(0).getResult().get(0);
        }
    }
    
    /**
     * The lookup, optional insert and link run in one transaction. A newly created category gets
     * gui_filter false. An unknown name throws when creation is not allowed.
     */
    @Transaction
    public void addTestbedToCategory(
            @Nonnull final String testbedId,
            @Nonnull final String categoryName,
            final boolean addCategoryIfNotExisting) {
        Integer categoryId = findIdByName(categoryName);
        if (categoryId == null && addCategoryIfNotExisting)
            categoryId = insertCategoryIfMissing(categoryName, false);
        if (categoryId == null)
            throw new RuntimeException("No category \"" + categoryName + "\" found");
        addTestbedToCategory(testbedId, categoryId);
    }
    
    
    @SqlUpdate("DELETE FROM testbed_category_mapping WHERE testbed_id = :testbedId")
    public abstract void deleteAllTestbedCategoryMappingForTestbed(@Nonnull @Bind("testbedId") final String testbedId);
    
    /**
     * Keeps the testbed's links whose category is in the list and deletes the others. An empty
     * list returns without deleting anything, since "NOT IN ()" would not be valid SQL. For ids
     * [3, 7] the text becomes "... NOT IN (#categoryId3, #categoryId7)".
     */
    public void deleteTestbedCategoryMapping(@Nonnull final String testbedId, @Nonnull final List<Integer> categoryIds) {
        if (categoryIds.isEmpty())
            return;
        String queryString = "DELETE FROM testbed_category_mapping WHERE testbed_id = #testbedId AND category_id NOT IN (";
        {
            boolean first = true;
            for (Integer categoryId : categoryIds) {
                if (!first)
                    queryString += ", ";
                queryString += "#categoryId" + categoryId;
                first = false;
            }
            queryString += ")";
        }
        
        final Handle h = getHandle();
        h.registerMapper(new ResultMapper());
        Update query = h.createStatement(queryString);
        // The hash-prefix rewriter makes '#name' the placeholder syntax, matching the text built
        // above.
        query.setStatementRewriter(new HashPrefixStatementRewriter());
        query = query.bind("testbedId", testbedId);
        // Each id is bound to a parameter named after its own value, so the names line up with the
        // placeholders. A repeated id just binds the same name twice with the same value.
        for (Integer categoryId : categoryIds) {
            query = query.bind("categoryId" + categoryId, categoryId);
        }
        int rows = query.execute();
        LOG.debug("Removed " + rows + " rows while deleting category mapping for " + testbedId + " not in " + categoryIds);
    }
    
    /**
     * Adds one row per id in a single multi-row INSERT; [3, 7] gives "VALUES (#testbedId,
     * #categoryId3), (#testbedId, #categoryId7)". An empty list returns at once, because "VALUES"
     * with nothing after it would not be valid SQL.
     */
    public void addTestbedCategoryMapping(@Nonnull @Bind("testbedId") final String testbedId, @Nonnull @Bind("categoryId") final List<Integer> categoryIds) {
        if (categoryIds.isEmpty())
            return;
        String queryString = "INSERT INTO testbed_category_mapping (testbed_id,category_id) VALUES ";
        {
            boolean first = true;
            for (Integer categoryId : categoryIds) {
                if (!first)
                    queryString += ", ";
                queryString += "(#testbedId, #categoryId" + categoryId + ")";
                first = false;
            }
        }
        
        final Handle h = getHandle();
        h.registerMapper(new ResultMapper());
        Update query = h.createStatement(queryString);
        query.setStatementRewriter(new HashPrefixStatementRewriter());
        query = query.bind("testbedId", testbedId);
        for (Integer categoryId : categoryIds) {
            query = query.bind("categoryId" + categoryId, categoryId);
        }
        int rows = query.execute();
        LOG.debug("Added " + rows + " rows while adding category mapping for " + testbedId + " not in " + categoryIds);
        // Checked only when assertions are enabled; otherwise the row count is only logged.
        assert(categoryIds.size() == rows);
    }
    
    /**
     * Every name is resolved before anything is changed, so one unknown name throws before the
     * testbed's existing links are touched.
     */
    @Transaction
    public void setCategoryNamesForTestbed(@Nonnull final String testbedId, @Nonnull final List<String> categoryNames) {
        final List<Integer> categoryIds = new ArrayList<>(categoryNames.size());
        for (String categoryName : categoryNames) {
            final Integer categoryId = findIdByName(categoryName);
            if (categoryId == null)
                throw new RuntimeException("No category \"" + categoryName + "\" found");
            categoryIds.add(categoryId);
        }
        assert(categoryIds.size() == categoryNames.size());
        
        setCategoryIdsForTestbed(testbedId, categoryIds);
    }
    
    /**
     * Replaces the testbed's links with exactly these ids. Deleting first keeps old rows from
     * coexisting with the new ones. An empty list leaves the testbed with no categories, because
     * the add step returns early.
     */
    @Transaction
    public void setCategoryIdsForTestbed(@Nonnull final String testbedId, @Nonnull final List<Integer> categoryIds) {
        //remove old
        deleteAllTestbedCategoryMappingForTestbed(testbedId);
        
        //add new
        addTestbedCategoryMapping(testbedId, categoryIds);
    }
}
