/*
 * Declares the JDBI SQL object for the experiment table: two reads whose rows ExperimentMapper
 * turns into Experiment objects, an insert that returns the generated key, and an update. With
 * @BindBean, each :name is filled from the matching getter of the Experiment, such as
 * getOwnerAsString for :ownerAsString.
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
  @SqlQuery("SELECT \"id\",\"expire\",\"created\",\"request_rspec\",\"manifest_rspec\"," +
          "\"speaks_for_credential\",\"speaking_for\",\"project\",\"slice_name\"," +
          "\"slice_urn\",\"am_url\",\"shared_with\",\"owner\",\"status\",\"status_details\"" +
          " FROM experiment " +
          " WHERE id=:id")
  Experiment findById(@NotNull @Bind("id") Long id);


  @SqlQuery("SELECT \"id\",\"expire\",\"created\",\"request_rspec\",\"manifest_rspec\"," +
          "\"speaks_for_credential\",\"speaking_for\",\"project\",\"slice_name\"," +
          "\"slice_urn\",\"am_url\",\"shared_with\",\"owner\",\"status\",\"status_details\"" +
          " FROM experiment ")
  List<Experiment> findAll();



  /**
   * This is declared as a query rather than an update because RETURNING id yields a row. The id
   * comes from DEFAULT, and only these four columns are given values; every other column is left
   * to the database.
   */
  @SqlQuery("INSERT INTO experiment (id,request_rspec,speaks_for_credential, owner) \n" +
          "VALUES (" +
          "DEFAULT, :requestRspec, :speaksForCredential, :ownerAsString" +
          ") RETURNING id")
  Long insert(@BindBean Experiment experiment);



  /**
   * request_rspec, speaks_for_credential, shared_with and status_details are not written here, so
   * those columns keep their stored values.
   */
  @SqlUpdate("UPDATE experiment set "
          + "expire=:expire,created=:created,"
          + "manifest_rspec=:manifestRspec,            "
          + "speaking_for=:speakingForAsString,"
          + "project=:project,"
          + "slice_name=:sliceName,"
          + "slice_urn=:sliceUrnAsString,            "
          + "am_url=:amAsString,"
          + "owner=:ownerAsString,"
          + "status=:statusAsString "
          + " WHERE id=:id")
  void update(
          @BindBean Experiment experiment
  );


}
