/*
 * Maintains the many-to-many link rows between testbeds and federations. The abstract methods are
 * JDBI-generated lookups and single-row inserts and deletes. The two transactional methods combine
 * them to make one side's links match a wanted list: they delete links missing from the list,
 * insert new ones, and return the summed row counts.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.validation.constraints.NotNull;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.Transaction;

public abstract class FederationTestbedMappingDao {

    @SqlQuery("SELECT federation_id " +
            " FROM testbed_federation_mapping" +
            " WHERE testbed_id=:testbedId")
    @Nonnull
    public abstract List<String> getFederationIdsByTestbedId(@NotNull @Bind("testbedId") String testbedId);

    @SqlQuery("SELECT testbed_id " +
            " FROM testbed_federation_mapping" +
            " WHERE federation_id=:federationId")
    @Nonnull
    public abstract List<String> getTestbedIdsByFederationId(@NotNull @Bind("federationId") String federationId);

    @SqlUpdate("INSERT INTO testbed_federation_mapping" +
            "      (testbed_id,federation_id) \n" +
            " VALUES (:testbedId,:federationId) ")
    public abstract int insert(@NotNull @Bind("testbedId") String testbedId,
                               @NotNull @Bind("federationId") String federationId);

    @SqlUpdate("DELETE FROM testbed_federation_mapping" +
            "  WHERE testbed_id=:testbedId AND federation_id=:federationId")
    public abstract int delete(@NotNull @Bind("testbedId") String testbedId,
                               @NotNull @Bind("federationId") String federationId);


    @Transaction
    public int updateTestbedsForFederation(
            @NotNull @Bind("federationId") String federationId,
            @NotNull @Bind("testbedIds") List<String> newTestbedIds
    ) {
        List<String> currentTestbedIds = getTestbedIdsByFederationId(federationId);
        List<String> toRemove = new ArrayList<>(currentTestbedIds);
        toRemove.removeAll(newTestbedIds);
        List<String> toAdd = new ArrayList<>(newTestbedIds);
        toAdd.removeAll(currentTestbedIds);

        int rowsChanged = 0;
        for (String testbedId:toRemove) {
            rowsChanged += delete(testbedId, federationId);
        }

        for (String testbedId:toAdd) {
            rowsChanged += insert(testbedId, federationId);
        }

        return rowsChanged;
    }

    /**
     * Works like updateTestbedsForFederation with the roles swapped. An empty newFederationIds
     * removes every link of the testbed and returns the number of rows deleted.
     */
    @Transaction
    public int updateFederationsForTestbed(
            @NotNull @Bind("testbedId") String testbedId,
            @NotNull @Bind("federationIds") List<String> newFederationIds
    ) {
        List<String> currentFederationIds = getFederationIdsByTestbedId(testbedId);
        List<String> toRemove = new ArrayList<>(currentFederationIds);
        toRemove.removeAll(newFederationIds);
        List<String> toAdd = new ArrayList<>(newFederationIds);
        toAdd.removeAll(currentFederationIds);

        int rowsChanged = 0;
        for (String federationId:toRemove) {
            rowsChanged += delete(testbedId, federationId);
        }

        for (String federationId:toAdd) {
            rowsChanged += insert(testbedId, federationId);
        }

        return rowsChanged;
    }


}
