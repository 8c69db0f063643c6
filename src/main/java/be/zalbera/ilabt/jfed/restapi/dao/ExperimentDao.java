/*
 * JDBI SQL-object interface for the experiment table: JDBI generates the implementation, and rows
 * from the SELECTs go through ExperimentMapper. Two columns are converted on their way in and out.
 * The shared_with text array becomes a space-separated string and back again, and the
 * status_details jsonb value is read as text and written from a JSON string.
 */
package be.zalbera.ilabt.jfed.restapi.dao;

import be.zalbera.ilabt.jfed.restapi.json.Experiment;

import java.util.List;

import javax.validation.constraints.NotNull;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

@RegisterMapper(ExperimentMapper.class)
public interface ExperimentDao {
    /**
     * The aliases shared_with_ssv and status_details_text are the column names ExperimentMapper
     * reads, so any new SELECT must keep them.
     */
    @SqlQuery("SELECT \"id\",\"expire\",\"created\",\"request_rspec\",\"manifest_rspec\",\"speaks_for_credential\",\"speaking_for\",\"project\",\"slice_name\",\"slice_urn\",\"am_url\",array_to_string(\"shared_with\", ' ') AS shared_with_ssv,\"owner\",\"status\",CAST(\"status_details\" AS TEXT) AS status_details_text FROM experiment  WHERE id=:id")
    public Experiment findById(@NotNull @Bind("id") Long id);

    @SqlQuery("SELECT \"id\",\"expire\",\"created\",\"request_rspec\",\"manifest_rspec\",\"speaks_for_credential\",\"speaking_for\",\"project\",\"slice_name\",\"slice_urn\",\"am_url\",array_to_string(\"shared_with\", ' ') AS shared_with_ssv,\"owner\",\"status\",CAST(\"status_details\" AS TEXT) AS status_details_text  FROM experiment ")
    public List<Experiment> findAll();

    /**
     * Declared as a query, not an update, because RETURNING id yields the generated key. The id is
     * DEFAULT, so any id on the bean is ignored. BindBean fills each :name from the bean property
     * of that name, such as speakingForAsString.
     */
    @SqlQuery("INSERT INTO experiment (id, expire, created, request_rspec, manifest_rspec,speaks_for_credential,\n"+
            "               speaking_for, project,slice_name,slice_urn,\n" +
            "               am_url, shared_with, owner, status,                status_details) \n" +
            "VALUES (DEFAULT, :expire, :created, :requestRspec, :manifestRspec, :speaksForCredential,   " +
            "           :speakingForAsString, :project, :sliceName, :sliceUrnAsString,            " +
            ":amAsString, CAST(string_to_array(:sharedWithAsSsv, ' ') AS text[]), :ownerAsString, :statusAsString,            " +
            " CAST(:statusDetailsAsJsonString AS jsonb)) RETURNING id")
    public Long insert(@BindBean Experiment experiment);

    /**
     * Overwrites every column except id from the bean, so a property left null on the bean clears
     * that column. The row is chosen by the bean's id.
     */
    @SqlUpdate("UPDATE experiment set expire=:expire,created=:created,manifest_rspec=:manifestRspec,request_rspec=:requestRspec,   " +
            "         speaking_for=:speakingForAsString,project=:project,slice_name=:sliceName,slice_urn=:sliceUrnAsString,   " +
            "         am_url=:amAsString,owner=:ownerAsString,status=:statusAsString,status_details=CAST(:statusDetailsAsJsonString AS jsonb), " +
            "         shared_with=CAST(string_to_array(:sharedWithAsSsv, ' ') AS text[]),speaks_for_credential=:speaksForCredential  WHERE id=:id")
    public void update(@BindBean Experiment experiment);
}
