/*
 * JDBI queries over the bugreport table, mapped by BugReportMapper. get returns the full JSON
 * report plus its call ids, while the basics queries read only the plain columns.
 */
package be.zalbera.ilabt.jfed.bugreport.dao;

import be.zalbera.ilabt.jfed.bugreport.BugReport;

import java.util.List;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

@RegisterMapper(BugReportMapper.class)
public interface BugReportDao {

	/**
	 * The outer join keeps reports that have no calls; array_agg then holds a single null, which
	 * array_to_string drops, giving an empty string.
	 */
	@SqlQuery("SELECT b.id, b.reporter_urn, b.email, b.commit_time, CAST(b.content AS text) AS content_json_text," +
			"array_to_string(array_agg(brc.call_id), ',') AS bugreport$call_ids" +
			" FROM bugreport b LEFT OUTER JOIN bugreportcall brc ON brc.bugreport_id = b.id\n" +
			" WHERE id=:id GROUP BY b.id")
	BugReport get(@Bind("id") int id);

	@SqlQuery("SELECT id, reporter_urn, email, commit_time FROM bugreport WHERE id=:id")
	BugReport getBasics(@Bind("id") int id);

	@SqlQuery("SELECT id, reporter_urn, email, commit_time FROM bugreport")
	List<BugReport> getAllBasics();

	/**
	 * Uses SqlQuery rather than SqlUpdate because RETURNING yields the generated id as a result
	 * row.
	 */
	@SqlQuery("INSERT INTO bugreport (id, reporter_urn, email, commit_time, content) VALUES " +
			"(DEFAULT, :reporterUrn, :mail, :commitTime, CAST(:asJsonString AS jsonb)) RETURNING id")
	Integer insert(@BindBean BugReport bugReport);
}
