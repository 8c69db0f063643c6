/*
 * Reads and edits testbed categories and the table mapping testbeds to categories, using JDBI
 * SQL-object queries plus two statements built by hand. Both finders fetch joined category/mapping
 * rows through TestbedCategoryMapper and read the grouped categories from the first helper
 * element. The @Transaction methods combine lookup or insert with mapping changes.
 * setCategoryNamesForTestbed resolves every name before it deletes a testbed's mappings and
 * inserts the new ones, so an unknown name throws before anything is deleted.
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

/**
 * Rows of the annotated queries that return TestbedCategoryMappingHelper are built by
 * TestbedCategoryMapper.
 */
@RegisterMapper(TestbedCategoryMapper.class)
public abstract class TestbedCategoryDao implements GetHandle {

    private static final Logger LOG = LoggerFactory.getLogger(TestbedCategoryDao.class);

    /**
     * FULL JOIN keeps a category that has no mapped testbeds, giving one row with a null testbed
     * column.
     */
    @SqlQuery("SELECT id,name,m.testbed_id AS testbed " +
            "FROM testbed_category c FULL JOIN testbed_category_mapping m ON c.id=m.category_id " +
            "WHERE id=:id")
    public abstract List<TestbedCategoryMapper.TestbedCategoryMappingHelper> findByIdHelper(@NotNull @Bind("id") int id);

    /**
     * Without a WHERE clause, the FULL JOIN also yields mapping rows whose category_id matches no
     * category, with null id and name.
     */
    @SqlQuery("SELECT id,name,m.testbed_id AS testbed " +
            "FROM testbed_category c FULL JOIN testbed_category_mapping m ON c.id=m.category_id")
    public abstract List<TestbedCategoryMapper.TestbedCategoryMappingHelper> findAllHelper();

    /**
     * Returns null when no category has that name, which the callers turn into an exception.
     */
    @SqlQuery("SELECT id FROM testbed_category c WHERE name=:name")
    public abstract Integer findIdByName(@NotNull @Bind("name") String name);

    @SqlQuery("INSERT INTO testbed_category (id,name) VALUES (DEFAULT,:name) RETURNING id")
    public abstract Integer insertCategory(@Nonnull @Bind("name") String name);

    /**
     * ON CONFLICT ... DO UPDATE rewrites the same name so that RETURNING yields the existing row's
     * id; DO NOTHING would return no row on conflict.
     */
    @SqlQuery("INSERT INTO testbed_category (id,name) VALUES (DEFAULT,:name) " +
              "ON CONFLICT (name) DO UPDATE SET name=EXCLUDED.name " +
              "RETURNING id")
    public abstract Integer insertCategoryIfMissing(@Nonnull @Bind("name") String name);

    @SqlUpdate("INSERT INTO testbed_category_mapping (testbed_id,category_id) VALUES (:testbedId,:categoryId) ")
    public abstract void addTestbedToCategory(@Nonnull @Bind("testbedId") String testbedId,
                                              @Nonnull @Bind("categoryId") Integer categoryId);




    /**
     * Only the first helper's result is returned, so this relies on that element holding the
     * categories grouped from every row.
     */
    public List<TestbedCategory> findAll() {
        List<TestbedCategoryMapper.TestbedCategoryMappingHelper> h = findAllHelper();
        if (h.isEmpty()) return Collections.emptyList();

        return h.get(0).getResult();
    }

    public TestbedCategory findById(@NotNull int id) {
        List<TestbedCategoryMapper.TestbedCategoryMappingHelper> h = findByIdHelper(id);
        if (h.isEmpty()) return null;
        // No row or an empty result both mean the id is unknown and give null.
        if (h.get(0).getResult() == null || h.get(0).getResult().isEmpty()) return null;
        // One id must give one category, so more than one is treated as an error.
        if (h.get(0).getResult().size() > 1) throw new RuntimeException("Implementation error: " +
                "this query should have returned only a single TestbedCategory, but " +
                "it returned " + h.get(0).getResult().size() + " instead");

        return h.get(0).getResult().get(0);
    }


    @Transaction
    public void addTestbedToCategory(@Nonnull String testbedId, @Nonnull String categoryName, boolean addCategoryIfNotExisting) {
        Integer categoryId;
        // With the flag set, a missing name is inserted and its new id used; otherwise a missing
        // name gives null and throws just below.
        if (addCategoryIfNotExisting)
            categoryId = insertCategoryIfMissing(categoryName);
        else
            categoryId = findIdByName(categoryName);
        if (categoryId == null)
            throw new RuntimeException("No category \"" + categoryName + "\" found");
        // Calls the abstract two-argument overload with the resolved integer id.
        addTestbedToCategory(testbedId, categoryId);
    }

    @SqlUpdate("DELETE FROM testbed_category_mapping WHERE testbed_id = :testbedId")
    public abstract void deleteAllTestbedCategoryMappingForTestbed(@Nonnull @Bind("testbedId") String testbedId);

    /**
     * Deletes this testbed's mappings whose category is not in the list, keeping the listed ones.
     * An empty list returns at once, so it never clears all mappings.
     */
    public void deleteTestbedCategoryMapping(@Nonnull String testbedId, @Nonnull List<Integer> categoryIds) {
        if (categoryIds.isEmpty()) return; // nothing to do


        String queryString = "DELETE FROM testbed_category_mapping WHERE testbed_id = #testbedId AND category_id NOT IN (";
        boolean first = true;
        for (Integer categoryId: categoryIds) {
            if (!first) queryString += ", ";
            // Placeholder names come from the id value, e.g. ids [3,7] give "NOT IN (#categoryId3,
            // #categoryId7)".
            queryString += "#categoryId" + categoryId;
            first = false;
        }
        queryString += ")";

        Handle h = getHandle();
        h.registerMapper(new ResultMapper());

        Update query = h.createStatement(queryString);
        // HashPrefixStatementRewriter makes the #name placeholders the named parameters bound
        // below.
        query.setStatementRewriter(new HashPrefixStatementRewriter());

        query = query.bind("testbedId", testbedId);
        for (Integer categoryId: categoryIds)
            query = query.bind("categoryId" + categoryId, categoryId);


        int rows = query.execute();
        LOG.debug("Removed " + rows + " rows while deleting category mapping for " + testbedId + " not in " + categoryIds);
    }

    public void addTestbedCategoryMapping(@Nonnull @Bind("testbedId") String testbedId,
                                          @Nonnull @Bind("categoryId") List<Integer> categoryIds) {
        if (categoryIds.isEmpty()) return; // nothing to do

        String queryString = "INSERT INTO testbed_category_mapping (testbed_id,category_id) VALUES ";
        boolean first = true;
        for (Integer categoryId: categoryIds) {
            if (!first) queryString += ", ";
            // One VALUES tuple per id shares the single testbedId binding, e.g. [3,7] gives
            // "(#testbedId, #categoryId3), (#testbedId, #categoryId7)".
            queryString += "(#testbedId, #categoryId" + categoryId + ")";
            first = false;
        }

        Handle h = getHandle();
        h.registerMapper(new ResultMapper());

        Update query = h.createStatement(queryString);
        query.setStatementRewriter(new HashPrefixStatementRewriter());

        query = query.bind("testbedId", testbedId);
        for (Integer categoryId: categoryIds)
            query = query.bind("categoryId" + categoryId, categoryId);


        int rows = query.execute();
        LOG.debug("Added " + rows + " rows while adding category mapping for " + testbedId + " not in " + categoryIds);
        // Checked only when the JVM runs with assertions enabled.
        assert categoryIds.size() == rows;
    }


    @Transaction
    public void setCategoryNamesForTestbed(@Nonnull String testbedId, @Nonnull List<String> categoryNames) {
        // resolve category names to ids, and throw RuntimeException if not exist
        List<Integer> categoryIds = new ArrayList<Integer>(categoryNames.size());
        for (String categoryName: categoryNames) {
            Integer categoryId;
            // Each name is resolved before any mapping changes, so an unknown name leaves the
            // existing mappings untouched.
            categoryId = findIdByName(categoryName);
            if (categoryId == null )
                throw new RuntimeException("No category \"" + categoryName + "\" found");
            categoryIds.add(categoryId);
        }

        assert(categoryIds.size() == categoryNames.size());

        setCategoryIdsForTestbed(testbedId, categoryIds);
    }

    @Transaction
    public void setCategoryIdsForTestbed(@Nonnull String testbedId, @Nonnull List<Integer> categoryIds) {
        // Delete-all then insert replaces the whole set. An empty list leaves the testbed with no
        // categories, because the delete runs and the insert returns early.
        deleteAllTestbedCategoryMappingForTestbed(testbedId);

        addTestbedCategoryMapping(testbedId, categoryIds);
    }




}
