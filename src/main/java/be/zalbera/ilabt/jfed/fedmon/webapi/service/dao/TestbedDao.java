/*
 * Stores testbeds across several tables and joins them back into TestbedBuilder objects. Plain
 * fields, the proxy and the organisation ID come from the testbed row via SELECT, and categories
 * come from a mapping table. Contact, admin and other detail fields live in the jsonb details
 * column, while servers and federations are read as ID lists. Each finder loads testbeds through
 * SELECT and then runs withDetails on every one, which adds the details, minimized servers with a
 * chosen default, and minimized federations. The writers store the row, then the category
 * mappings, then the details JSON.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FederationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategory;

import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

/**
 * Testbeds with their categories, proxy and organisation (servers are in {@link ServerDao}).
 * The first argument of the finders, {@code withServers}, is kept for the callers; servers are added by the resource.
 */
@RegisterMapper(TestbedMapper.class)
public abstract class TestbedDao {
    /**
     * The proxy comes in through a LEFT JOIN, so a testbed without a proxy still appears, with
     * NULL proxy$ columns. categories and category_ids are two aggregates over the same joined
     * rows, both ordered by c.id, so the n-th name belongs to the n-th ID. For a testbed without
     * categories, both are NULL.
     */
    static final String SELECT = "SELECT t.id, t.long_name, t.iface_url, t.ping_host, t.info_url, t.help_url, t.urn, t.otrs_name, t.description, "
            + "t.geni_id, t.geni_href, t.allow_links, t.color, t.nodes_location_visualisation_coordinates_url, t.nodes_location_visualisation_image_url, "
            + "t.organisation_id AS organisation$id, p.id AS proxy$id, p.name AS proxy$name, p.type AS proxy$type, p.hostname AS proxy$hostname, "
            + "p.port_range AS proxy$port_range, p.host_key AS proxy$host_key, p.username_pattern AS proxy$username_pattern, "
            + "(SELECT string_agg(c.name, ',' ORDER BY c.id) FROM testbed_category_mapping m JOIN testbed_category c ON c.id = m.category_id "
            + "  WHERE m.testbed_id = t.id) AS categories, "
            + "(SELECT string_agg(CAST(c.id AS text), ',' ORDER BY c.id) FROM testbed_category_mapping m JOIN testbed_category c ON c.id = m.category_id "
            + "  WHERE m.testbed_id = t.id) AS category_ids "
            + "FROM testbed t LEFT JOIN proxy p ON p.id = t.proxy_id";

    @SqlQuery(SELECT + " ORDER BY t.id")
    abstract List<Testbed> findAllTestbeds();

    @SqlQuery(SELECT + " WHERE t.id = :id")
    abstract Testbed findTestbedById(@Bind("id") String id);

    @SqlUpdate("INSERT INTO testbed (id, long_name, iface_url, ping_host, info_url, help_url, urn, otrs_name, description, geni_id, geni_href, "
            + "allow_links, color, nodes_location_visualisation_coordinates_url, nodes_location_visualisation_image_url, organisation_id, proxy_id) "
            + "VALUES (:id, :longName, :interfaceUrl, :pingHost, :infoUrl, :helpUrl, :urn, :otrsName, :description, :geniId, :geniHref, :allowLinks, "
            + ":color, :coordinatesUrl, :imageUrl, :organisationId, :proxyId)")
    abstract void insertRow(@Bind("id") String id, @Bind("longName") String longName, @Bind("interfaceUrl") String interfaceUrl,
                            @Bind("pingHost") String pingHost, @Bind("infoUrl") String infoUrl, @Bind("helpUrl") String helpUrl,
                            @Bind("urn") String urn, @Bind("otrsName") String otrsName, @Bind("description") String description,
                            @Bind("geniId") String geniId, @Bind("geniHref") String geniHref, @Bind("allowLinks") Boolean allowLinks,
                            @Bind("color") String color, @Bind("coordinatesUrl") String coordinatesUrl, @Bind("imageUrl") String imageUrl,
                            @Bind("organisationId") String organisationId, @Bind("proxyId") Integer proxyId);

    /**
     * proxy_id=COALESCE(:proxyId, proxy_id) keeps the stored proxy when no proxy ID is passed. All
     * other columns are overwritten, nulls included.
     */
    @SqlUpdate("UPDATE testbed SET long_name=:longName, iface_url=:interfaceUrl, ping_host=:pingHost, info_url=:infoUrl, help_url=:helpUrl, "
            + "urn=:urn, otrs_name=:otrsName, description=:description, geni_id=:geniId, geni_href=:geniHref, allow_links=:allowLinks, color=:color, "
            + "nodes_location_visualisation_coordinates_url=:coordinatesUrl, nodes_location_visualisation_image_url=:imageUrl, "
            + "organisation_id=:organisationId, proxy_id=COALESCE(:proxyId, proxy_id) WHERE id=:id")
    abstract int updateRow(@Bind("id") String id, @Bind("longName") String longName, @Bind("interfaceUrl") String interfaceUrl,
                           @Bind("pingHost") String pingHost, @Bind("infoUrl") String infoUrl, @Bind("helpUrl") String helpUrl,
                           @Bind("urn") String urn, @Bind("otrsName") String otrsName, @Bind("description") String description,
                           @Bind("geniId") String geniId, @Bind("geniHref") String geniHref, @Bind("allowLinks") Boolean allowLinks,
                           @Bind("color") String color, @Bind("coordinatesUrl") String coordinatesUrl, @Bind("imageUrl") String imageUrl,
                           @Bind("organisationId") String organisationId, @Bind("proxyId") Integer proxyId);

    @SqlUpdate("DELETE FROM testbed_category_mapping WHERE testbed_id = :testbedId")
    abstract void deleteCategoryMappings(@Bind("testbedId") String testbedId);

    @SqlUpdate("INSERT INTO testbed_category_mapping (testbed_id, category_id) VALUES (:testbedId, :categoryId)")
    abstract void insertCategoryMapping(@Bind("testbedId") String testbedId, @Bind("categoryId") Integer categoryId);

    @SqlUpdate("DELETE FROM testbed WHERE id = :id")
    public abstract int delete(@Bind("id") String id);

    /**
     * Each testbed in the list triggers three more queries in withDetails (details, servers and
     * federations), so the cost grows with the size of the list.
     */
    private List<TestbedBuilder> builders(List<Testbed> testbeds) {
        return testbeds.stream().map(TestbedBuilder::new).map(this::withDetails).collect(Collectors.toList());
    }

    public List<TestbedBuilder> findAll(Boolean withServers) {
        return builders(findAllTestbeds());
    }

    /**
     * Returns null for an unknown ID without running the detail queries.
     */
    public TestbedBuilder findById(Boolean withServers, String id) {
        final Testbed t = findTestbedById(id);
        return t == null ? null : withDetails(new TestbedBuilder(t));
    }

    @SqlQuery("SELECT CAST(details AS text) FROM testbed WHERE id = :id")
    abstract String findDetails(@Bind("id") String id);

    @SqlQuery("SELECT string_agg(federation_id, ',' ORDER BY federation_id) FROM testbed_federation_mapping WHERE testbed_id = :id")
    abstract String findFederationIds(@Bind("id") String id);

    /**
     * Each server becomes "<id> <urn>", with an empty URN when default_urn is NULL, and the items
     * are joined by commas in server ID order, e.g. "3 urn:b,5 ". The result is NULL when the
     * testbed has no servers.
     */
    @SqlQuery("SELECT string_agg(CAST(s.id AS text) || ' ' || COALESCE(s.default_urn, ''), ',' ORDER BY s.id) FROM server s WHERE s.testbed_id = :id")
    abstract String findServerIdsAndUrns(@Bind("id") String id);

    @SqlUpdate("UPDATE testbed SET details = CAST(:details AS jsonb) WHERE id = :id")
    abstract void updateDetails(@Bind("id") String id, @Bind("details") String details);

    /** The fields kept in the "details" JSON column: contacts, admins, software, notes, logo, federation status and GDPR info. */
    private static String detailsJson(Testbed t) {
        // Only the ID and the detail fields are set, so the JSON holds none of the values kept in
        // columns; the admin URN strings are parsed into GeniUrn objects on the way.
        return JsonColumns.toJson(new TestbedBuilder().setId(t.getId()).setLogo(t.getLogo()).setNotes(t.getNotes()).setSoftware(t.getSoftware())
                .setTechnicalContactEmails(t.getTechnicalContactEmails()).setPrimaryContactEmails(t.getPrimaryContactEmails())
                .setGdprContactEmails(t.getGdprContactEmails()).setTestbedAdminUrns(urns(t.getTestbedAdminUrns()))
                .setF4fFederationStatus(t.getF4fFederationStatus()).setGdprInfo(t.getGdprInfo()).create());
    }

    private static List<GeniUrn> urns(List<String> urns) {
        return urns == null ? null : urns.stream().map(GeniUrn::parse).collect(Collectors.toList());
    }

    /** Adds the fields of the "details" column and the federations of the testbed. */
    private TestbedBuilder withDetails(TestbedBuilder b) {
        // A testbed with no details value keeps whatever the SELECT gave for these fields.
        final String json = findDetails(b.getId());
        if (json != null) {
            final Testbed d = JsonColumns.fromJson(json, Testbed.class);
            b.setLogo(d.getLogo()).setNotes(d.getNotes()).setSoftware(d.getSoftware()).setTechnicalContactEmails(d.getTechnicalContactEmails())
                    .setPrimaryContactEmails(d.getPrimaryContactEmails()).setGdprContactEmails(d.getGdprContactEmails())
                    .setTestbedAdminUrns(urns(d.getTestbedAdminUrns())).setF4fFederationStatus(d.getF4fFederationStatus()).setGdprInfo(d.getGdprInfo());
        }
        // the servers by ID and component manager URN; the default server is the one with the testbed's URN (else the first)
        final List<Server> servers = new ArrayList<>();
        Server defaultServer = null;
        final List<String> serverIdsAndUrns = DaoCommon.csvToStringArray(findServerIdsAndUrns(b.getId()));
        // A null list, as for a testbed without servers, is walked as an empty one.
        for (String idAndUrn : serverIdsAndUrns == null ? new ArrayList<String>() : serverIdsAndUrns) {
            // Appending a space guarantees two parts: "3 urn:b" gives ["3", "urn:b "], and "5 "
            // gives ["5", " "]. The trim then yields urn:b or the empty string, and the empty
            // string becomes a null URN.
            final String[] parts = (idAndUrn + " ").split(" ", 2); // "<id> <urn>", the URN may be empty
            parts[1] = parts[1].trim();
            final Server server = new ServerBuilder().setId(Integer.valueOf(parts[0]))
                    .setDefaultComponentManagerUrn(parts[1].isEmpty() ? null : parts[1]).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
            servers.add(server);
            // The first server is the default until a later one has the testbed's URN while the
            // current default does not, so the first matching server wins. With servers 3 (urn:b),
            // 5 (urn:a) and 9 (urn:a) and testbed URN urn:a, the default goes from 3 to 5 and
            // stays at 5 when 9 is reached. With no match, server 3 stays the default.
            if (defaultServer == null || (b.getDefaultComponentManagerUrn() != null && b.getDefaultComponentManagerUrn().equals(parts[1])
                    && !b.getDefaultComponentManagerUrn().equals(defaultServer.getDefaultComponentManagerUrn())))
                defaultServer = server;
        }
        // An empty server list is set as null, whereas missing categories and federations below
        // become empty lists.
        b.setServers(servers.isEmpty() ? null : servers).setDefaultServer(defaultServer);
        if (b.getCategories() == null)
            b.setCategories(new ArrayList<>());
        final List<String> federationIds = DaoCommon.csvToStringArray(findFederationIds(b.getId()));
        // Federations are given by ID only, minimized, from the mapping table.
        b.setFederations(federationIds == null ? new ArrayList<>() : federationIds.stream()
                .map(id -> new FederationBuilder().setId(id).createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY))
                .collect(Collectors.toList()));
        return b;
    }

    /**
     * An empty or null filter accepts every value, including null; a non-empty filter rejects a
     * null value.
     */
    private static boolean matches(List<String> filter, String value) {
        return filter == null || filter.isEmpty() || (value != null && filter.contains(value));
    }

    /** Testbeds matching all given filters; an empty or null filter list matches everything. */
    public List<TestbedBuilder> search(Boolean withServers, List<String> categories, List<String> geniIds, List<String> ids, List<String> urns) {
        // search applies no organisation filter and keeps uncategorised testbeds.
        return query(withServers, categories, geniIds, ids, urns, null, true);
    }

    /**
     * @param organisationId only testbeds of this organisation (null: all)
     * @param includeUncategorised false: only testbeds that have at least one category
     */
    public List<TestbedBuilder> query(Boolean withServers, List<String> categories, List<String> geniIds, List<String> ids, List<String> urns,
                                      String organisationId, boolean includeUncategorised) {
        final List<Testbed> res = new ArrayList<>();
        // All testbeds are loaded and filtered here in Java; the detail queries then run only for
        // the kept testbeds, through builders.
        for (Testbed t : findAllTestbeds()) {
            final List<String> catNames = t.getCategories() == null ? new ArrayList<>()
                    : t.getCategories().stream().map(TestbedCategory::getName).collect(Collectors.toList());
            // A testbed passes the category filter when at least one of its category names is in
            // the filter; the match is by name, not by ID.
            if (categories != null && !categories.isEmpty() && catNames.stream().noneMatch(categories::contains))
                continue;
            if (!includeUncategorised && catNames.isEmpty())
                continue;
            // The urns filter is compared with getDefaultComponentManagerUrn, the value that
            // insert stores in the urn column.
            if (!matches(geniIds, t.getGeniId()) || !matches(ids, t.getId()) || !matches(urns, t.getDefaultComponentManagerUrn()))
                continue;
            // When an organisation ID is given, a testbed without an organisation is dropped.
            if (organisationId != null && (t.getOrganisation() == null || !organisationId.equals(t.getOrganisation().getId())))
                continue;
            res.add(t);
        }
        return builders(res);
    }

    private static Integer proxyId(Testbed t) {
        // Only the first proxy is stored. A null or empty list yields null, which insert stores as
        // NULL and update treats as "keep the current proxy".
        return t.getProxies() == null || t.getProxies().isEmpty() ? null : t.getProxies().get(0).getId();
    }

    /** Stores the categories of the testbed; a testbed without a category list keeps the ones it has. */
    private void saveCategories(Testbed t) {
        if (t.getCategories() == null)
            return;
        // Replacement is all or nothing: every mapping of the testbed is deleted, then one is
        // added per category that has an ID. So an empty list clears them all, and categories
        // without an ID are dropped.
        deleteCategoryMappings(t.getId());
        if (t.getCategories() != null)
            for (TestbedCategory c : t.getCategories())
                if (c.getId() != null)
                    insertCategoryMapping(t.getId(), c.getId());
    }

    /**
     * The row is written first so that the category mappings and details that follow refer to a
     * stored testbed; the ID comes from t and is returned as given.
     */
    public String insert(Testbed t) {
        insertRow(t.getId(), t.getLongName(), t.getInterfaceUrl(), t.getPingHost(), t.getInfoUrl(), t.getHelpUrl(), t.getDefaultComponentManagerUrn(),
                t.getOtrsName(), t.getDescription(), t.getGeniId(), t.getGeniHref() == null ? null : t.getGeniHref().toString(), t.getAllowLinks(),
                t.getColor(), t.getNodesLocationVisualisationCoordinatesUrl(), t.getNodesLocationVisualisationImageUrl(),
                t.getOrganisation() == null ? null : t.getOrganisation().getId(), proxyId(t));
        saveCategories(t);
        // Written after the row, because this is an UPDATE and needs the row to exist.
        updateDetails(t.getId(), detailsJson(t));
        return t.getId();
    }

    /** Changes the fields of the testbed; its servers and federations stay, and so do its proxy and categories when none are given. */
    public int update(Testbed t) {
        final int res = updateRow(t.getId(), t.getLongName(), t.getInterfaceUrl(), t.getPingHost(), t.getInfoUrl(), t.getHelpUrl(),
                t.getDefaultComponentManagerUrn(), t.getOtrsName(), t.getDescription(), t.getGeniId(),
                t.getGeniHref() == null ? null : t.getGeniHref().toString(), t.getAllowLinks(), t.getColor(),
                t.getNodesLocationVisualisationCoordinatesUrl(), t.getNodesLocationVisualisationImageUrl(),
                t.getOrganisation() == null ? null : t.getOrganisation().getId(), proxyId(t));
        // Stops when no testbed has this ID, so no category mappings or details are written for
        // it.
        if (res == 0)
            return res;
        saveCategories(t);
        // The details column is replaced as a whole from t, so detail values not set in t are not
        // kept.
        updateDetails(t.getId(), detailsJson(t));
        return res;
    }
}
