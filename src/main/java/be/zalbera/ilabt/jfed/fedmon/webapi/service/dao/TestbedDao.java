package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategory;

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

    @SqlUpdate("UPDATE testbed SET long_name=:longName, iface_url=:interfaceUrl, ping_host=:pingHost, info_url=:infoUrl, help_url=:helpUrl, "
            + "urn=:urn, otrs_name=:otrsName, description=:description, geni_id=:geniId, geni_href=:geniHref, allow_links=:allowLinks, color=:color, "
            + "nodes_location_visualisation_coordinates_url=:coordinatesUrl, nodes_location_visualisation_image_url=:imageUrl, "
            + "organisation_id=:organisationId, proxy_id=:proxyId WHERE id=:id")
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

    private static List<TestbedBuilder> builders(List<Testbed> testbeds) {
        return testbeds.stream().map(TestbedBuilder::new).collect(Collectors.toList());
    }

    public List<TestbedBuilder> findAll(Boolean withServers) {
        return builders(findAllTestbeds());
    }

    public TestbedBuilder findById(Boolean withServers, String id) {
        final Testbed t = findTestbedById(id);
        return t == null ? null : new TestbedBuilder(t);
    }

    private static boolean matches(List<String> filter, String value) {
        return filter == null || filter.isEmpty() || (value != null && filter.contains(value));
    }

    /** Testbeds matching all given filters; an empty or null filter list matches everything. */
    public List<TestbedBuilder> search(Boolean withServers, List<String> categories, List<String> geniIds, List<String> ids, List<String> urns) {
        return query(withServers, categories, geniIds, ids, urns, null, true);
    }

    /**
     * @param organisationId only testbeds of this organisation (null: all)
     * @param includeUncategorised false: only testbeds that have at least one category
     */
    public List<TestbedBuilder> query(Boolean withServers, List<String> categories, List<String> geniIds, List<String> ids, List<String> urns,
                                      String organisationId, boolean includeUncategorised) {
        final List<Testbed> res = new ArrayList<>();
        for (Testbed t : findAllTestbeds()) {
            final List<String> catNames = t.getCategories() == null ? new ArrayList<>()
                    : t.getCategories().stream().map(TestbedCategory::getName).collect(Collectors.toList());
            if (categories != null && !categories.isEmpty() && catNames.stream().noneMatch(categories::contains))
                continue;
            if (!includeUncategorised && catNames.isEmpty())
                continue;
            if (!matches(geniIds, t.getGeniId()) || !matches(ids, t.getId()) || !matches(urns, t.getDefaultComponentManagerUrn()))
                continue;
            if (organisationId != null && (t.getOrganisation() == null || !organisationId.equals(t.getOrganisation().getId())))
                continue;
            res.add(t);
        }
        return builders(res);
    }

    private static Integer proxyId(Testbed t) {
        return t.getProxies() == null || t.getProxies().isEmpty() ? null : t.getProxies().get(0).getId();
    }

    private void saveCategories(Testbed t) {
        deleteCategoryMappings(t.getId());
        if (t.getCategories() != null)
            for (TestbedCategory c : t.getCategories())
                if (c.getId() != null)
                    insertCategoryMapping(t.getId(), c.getId());
    }

    public String insert(Testbed t) {
        insertRow(t.getId(), t.getLongName(), t.getInterfaceUrl(), t.getPingHost(), t.getInfoUrl(), t.getHelpUrl(), t.getDefaultComponentManagerUrn(),
                t.getOtrsName(), t.getDescription(), t.getGeniId(), t.getGeniHref() == null ? null : t.getGeniHref().toString(), t.getAllowLinks(),
                t.getColor(), t.getNodesLocationVisualisationCoordinatesUrl(), t.getNodesLocationVisualisationImageUrl(),
                t.getOrganisation() == null ? null : t.getOrganisation().getId(), proxyId(t));
        saveCategories(t);
        return t.getId();
    }

    public int update(Testbed t) {
        final int res = updateRow(t.getId(), t.getLongName(), t.getInterfaceUrl(), t.getPingHost(), t.getInfoUrl(), t.getHelpUrl(),
                t.getDefaultComponentManagerUrn(), t.getOtrsName(), t.getDescription(), t.getGeniId(),
                t.getGeniHref() == null ? null : t.getGeniHref().toString(), t.getAllowLinks(), t.getColor(),
                t.getNodesLocationVisualisationCoordinatesUrl(), t.getNodesLocationVisualisationImageUrl(),
                t.getOrganisation() == null ? null : t.getOrganisation().getId(), proxyId(t));
        saveCategories(t);
        return res;
    }
}
