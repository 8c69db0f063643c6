/*
 * Stores federations through JDBI SQL objects. Queries return FederationBuilder rows built by
 * FederationMapper, and insert and update bind the properties of a Federation bean. URL lists
 * cross the boundary as comma-separated text, joined by array_to_string on read and split by
 * string_to_array on write. Testbed membership is read here from testbed_federation_mapping but is
 * never written here.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Federation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FederationBuilder;

import java.util.List;

import javax.validation.constraints.NotNull;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

@RegisterMapper(FederationMapper.class)
public interface FederationDao {

    /**
     * federationBaseNonIdColumns leaves out the testbed ids. allNonIdColumns adds them through
     * array_agg over the mapping join, so any query using it needs GROUP BY f.id.
     */
    public String federationBaseNonIdColumns = "f.long_name, f.description, f.notes, array_to_string(f.urls, ',') AS urls_csv, f.parent_federation_id";
    public String allNonIdColumns = "f.long_name, f.description, f.notes, array_to_string(f.urls, ',') AS urls_csv, f.parent_federation_id, array_to_string(array_agg(m.testbed_id), ',') AS federation$testbed_ids";
    public String federationColumns =
            "f.id, " + allNonIdColumns;

    /**
     * The LEFT JOIN keeps a federation that has no testbeds. array_agg then holds a single NULL,
     * which array_to_string drops, giving an empty string.
     */
    @SqlQuery("SELECT " + federationColumns + "\n" +
            " FROM federation f \n" +
            " LEFT JOIN testbed_federation_mapping m ON m.federation_id = f.id \n" +
            " WHERE id=:id GROUP BY f.id\n")
    FederationBuilder findById(@NotNull @Bind("id") String id);


    /**
     * The INNER JOIN keeps only federations linked to this testbed. Nothing is aggregated, so no
     * GROUP BY is needed.
     */
    @SqlQuery("SELECT " +
            "f.id, " + federationBaseNonIdColumns + "\n" +
            " FROM federation f \n" +
            " INNER JOIN testbed_federation_mapping m ON m.federation_id = f.id \n" +
            " WHERE m.testbed_id=:testbedId" )
    List<FederationBuilder> findByTestbedId(@NotNull @Bind("testbedId") String testbedId);


    @SqlQuery("SELECT " +
                federationColumns +
                "\n FROM federation f " +
                " LEFT JOIN testbed_federation_mapping m ON m.federation_id = f.id " +
                "\n GROUP BY f.id\n")
    List<FederationBuilder> findAll();


    @SqlQuery("INSERT INTO federation (id," +
            "long_name, description, notes, urls, parent_federation_id) " +
            "VALUES (:id," +
            ":longName," +
            ":description," +
            ":notes," +
            "CAST(string_to_array(:urlsAsCsv, ',') AS text[])," +
            ":federatedWithId" +
            ")" +
            "RETURNING id"
    )
    String insert(@BindBean Federation federation);

    /**
     * Overwrites every column except id and leaves the testbed mapping rows untouched.
     */
    @SqlUpdate("UPDATE federation \n" +
            "SET long_name=:longName,\n" +
            "    description=:description,\n" +
            "    notes=:notes,\n" +
            "    urls=CAST(string_to_array(:urlsAsCsv, ',') AS text[]),\n" +
            "    parent_federation_id=:federatedWithId\n" +
            "WHERE id=:id"
    )
    void update(@BindBean Federation federation);

    @SqlUpdate("DELETE FROM federation WHERE id=:id"
    )
    void delete(@Bind("id") String id);
}
