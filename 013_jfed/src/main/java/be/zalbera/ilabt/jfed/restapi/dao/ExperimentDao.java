/*
 * Declares JDBI SQL-object queries for the experiment table, and ExperimentMapper turns each
 * selected row into an Experiment. The shared_with array column is flattened in SQL into one
 * space-separated string so the mapper can split it back into URNs. The insert returns the
 * generated id, and the update writes the fields filled in after creation.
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
	 * The shared_with_ssv alias must stay as it is, because the mapper reads the column by that
	 * name.
	 */
	@SqlQuery(
		"SELECT \"id\",\"expire\",\"created\",\"request_rspec\",\"manifest_rspec\",\"speaks_for_credential\","   +
		       "\"speaking_for\",\"project\",\"slice_name\",\"slice_urn\",\"am_url\",array_to_string(\"shared_with\", ' ') AS shared_with_ssv,"
		     + "\"owner\",\"status\",\"status_details\" " +
		" FROM experiment " +
		" WHERE id=:id")
	Experiment findById(@NotNull @Bind("id") Long id);

	@SqlQuery(
		"SELECT \"id\",\"expire\",\"created\",\"request_rspec\",\"manifest_rspec\",\"speaks_for_credential\","   +
			"\"speaking_for\",\"project\",\"slice_name\",\"slice_urn\",\"am_url\",array_to_string(\"shared_with\", ' ') AS shared_with_ssv,"
			+ "\"owner\",\"status\",\"status_details\" " +
			" FROM experiment ")
	List<Experiment> findAll();

	/**
	 * This runs as a query rather than an update so that RETURNING id hands back the id that
	 * DEFAULT produced.
	 */
	@SqlQuery("INSERT INTO experiment (id,request_rspec,speaks_for_credential, owner) " +
		"\nVALUES (DEFAULT, :requestRspec, :speaksForCredential, :ownerAsString) RETURNING id")
	Long insert(@BindBean Experiment experiment);

	/**
	 * The update leaves request_rspec, speaks_for_credential, shared_with and status_details
	 * unchanged, and binds the URN, URL and status values through their string forms.
	 */
	@SqlUpdate("UPDATE experiment set expire=:expire,created=:created,manifest_rspec=:manifestRspec," +
		"            speaking_for=:speakingForAsString," +
		"project=:project,slice_name=:sliceName," +
		"slice_urn=:sliceUrnAsString,"+
		"            am_url=:amAsString,owner=:ownerAsString," +
		"status=:statusAsString " +
		" WHERE id=:id")
	void update(@BindBean Experiment experiment);
}
