/*
 * Reads and writes organisation rows, attaching to each one the testbeds that point to it through
 * testbed.organisation_id. Both finders select COLUMNS, which flattens the e-mail array and the
 * testbed IDs and URNs into delimited strings. OrganisationMapper splits these back into lists and
 * minimized Testbed objects. The writers go the other way: insert and update encode the location
 * as a string and join the e-mails into one comma-separated value, which the SQL turns back into a
 * text array.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Organisation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.OrganisationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/** Organisations, with the IDs of their testbeds; the technical contact e-mails are kept as a text array. */
@RegisterMapper(OrganisationDao.OrganisationMapper.class)
public abstract class OrganisationDao {
    /**
     * testbed_ids and testbed_urns are two separate aggregates over the same rows, both ordered by
     * t.id, so the n-th URN belongs to the n-th ID. COALESCE keeps a slot for a testbed without a
     * URN. For testbeds b (urn:x) and c (no URN) this yields "b,c" and "urn:x ". With no testbeds,
     * both aggregates are NULL.
     */
    static final String COLUMNS = "o.id, o.name, o.logo_url, o.site_url, o.location, "
            + "array_to_string(o.technical_contact_emails, ',') AS technical_contact_emails_csv, "
            + "(SELECT string_agg(t.id, ',' ORDER BY t.id) FROM testbed t WHERE t.organisation_id = o.id) AS testbed_ids, "
            + "(SELECT string_agg(COALESCE(t.urn, ''), ' ' ORDER BY t.id) FROM testbed t WHERE t.organisation_id = o.id) AS testbed_urns";

    @SqlQuery("SELECT " + COLUMNS + " FROM organisation o ORDER BY o.id")
    public abstract List<Organisation> findAll();

    @SqlQuery("SELECT " + COLUMNS + " FROM organisation o WHERE o.id = :id")
    public abstract Organisation findById(@Bind("id") String id);

    @SqlUpdate("INSERT INTO organisation (id, name, logo_url, site_url, location, technical_contact_emails) VALUES (:id, :name, :logoUrl, :siteUrl, :location, "
            + "CAST(string_to_array(:technicalContactEmailsCsv, ',') AS text[]))")
    abstract void insertRow(@Bind("id") String id, @Bind("name") String name, @Bind("logoUrl") String logoUrl, @Bind("siteUrl") String siteUrl,
                            @Bind("location") String location, @Bind("technicalContactEmailsCsv") String technicalContactEmailsCsv);

    @SqlUpdate("UPDATE organisation SET name=:name, logo_url=:logoUrl, site_url=:siteUrl, location=:location, "
            + "technical_contact_emails=CAST(string_to_array(:technicalContactEmailsCsv, ',') AS text[]) WHERE id=:id")
    abstract int updateRow(@Bind("id") String id, @Bind("name") String name, @Bind("logoUrl") String logoUrl, @Bind("siteUrl") String siteUrl,
                           @Bind("location") String location, @Bind("technicalContactEmailsCsv") String technicalContactEmailsCsv);

    @SqlUpdate("DELETE FROM organisation WHERE id = :id")
    public abstract int delete(@Bind("id") String id);

    /**
     * Returns the caller's own ID, as the row takes its ID from the object rather than generating
     * one; a null location or e-mail list is stored as NULL.
     */
    public String insert(Organisation o) {
        insertRow(o.getId(), o.getName(), o.getLogoUrl(), o.getSiteUrl(), o.getLocation() == null ? null : o.getLocation().encodeAsString(), emailsCsv(o));
        return o.getId();
    }

    /**
     * Returns the number of rows changed, which is 0 when no organisation has that ID; every
     * column is overwritten, so null fields in o clear the stored values.
     */
    public int update(Organisation o) {
        return updateRow(o.getId(), o.getName(), o.getLogoUrl(), o.getSiteUrl(), o.getLocation() == null ? null : o.getLocation().encodeAsString(), emailsCsv(o));
    }

    private static String emailsCsv(Organisation o) {
        return o.getTechnicalContactEmails() == null ? null : String.join(",", o.getTechnicalContactEmails());
    }

    public static class OrganisationMapper implements ResultSetMapper<Organisation> {
        @Override
        public Organisation map(int index, ResultSet r, StatementContext ctx) throws SQLException {
            final List<String> testbedIds = DaoCommon.rowStringArray(r, "testbed_ids");
            // the testbeds are linked by ID and component manager URN (URNs hold no spaces)
            final String[] testbedUrns = testbedIds == null ? null : r.getString("testbed_urns").split(" ", -1);
            final List<Testbed> testbeds = new ArrayList<>(); // empty (not null) for an organisation without testbeds
            // With IDs "b,c" and URNs "urn:x ", split with limit -1 keeps the trailing empty
            // string and gives ["urn:x", ""], so c gets a null URN. Without -1 the array would be
            // one short and testbedUrns[1] would throw. The testbedIds null check in the loop
            // condition also covers testbedUrns being null.
            for (int i = 0; testbedIds != null && i < testbedIds.size(); i++)
                testbeds.add(new TestbedBuilder().setId(testbedIds.get(i))
                        .setDefaultComponentManagerUrn(testbedUrns[i].isEmpty() ? null : testbedUrns[i])
                        .createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY));
            return new OrganisationBuilder().setId(r.getString("id")).setName(r.getString("name")).setLogoUrl(r.getString("logo_url"))
                    .setSiteUrl(r.getString("site_url")).setLocation(DaoCommon.toLocation(r.getString("location"))).setTestbeds(testbeds)
                    .setTechnicalContactEmails(DaoCommon.rowStringArray(r, "technical_contact_emails_csv")).create();
        }
    }
}
