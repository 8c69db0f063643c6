/*
 * Builds one Testbed from a row that holds the testbed's own columns. The row also carries
 * comma-joined category names and ids, optional "proxy$"-prefixed proxy columns and an optional
 * organisation id. Category names and ids are split and paired by position. The GENI href is
 * parsed into a URI; a bad value is logged and dropped instead of failing the row.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.OrganisationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ProxyBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestbedMapper implements ResultSetMapper<Testbed> {
    private static final Logger LOG = LoggerFactory.getLogger(TestbedMapper.class);
    
    @Override
    public Testbed map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        // NULL or blank gives an empty list. split does not trim, so "a, b" yields "a" and " b".
        // Arrays.asList gives a fixed-size list.
        final String categoriesString = r.getString("categories");
        final List<String> categoryNames;
        if (categoriesString == null || categoriesString.trim().isEmpty()) {
            categoryNames = Collections.emptyList();
        } else {
            // may break when category has , in name
            final String[] cats = categoriesString.split(",");
            categoryNames = Arrays.asList(cats);
        }
        
        final String categoryIdsString = r.getString("category_ids");
        final List<Integer> categoryIds;
        if (categoryIdsString == null || categoryIdsString.trim().isEmpty()) {
            categoryIds = Collections.emptyList();
        } else {
            // Integer.parseInt throws NumberFormatException on any piece that is not a plain
            // integer, so "3, 7" fails on " 7".
            final String[] catIds = categoryIdsString.split(",");
            categoryIds = new ArrayList<>();
            for (String catIdStr : catIds) {
                categoryIds.add(Integer.parseInt(catIdStr));
            }
        }
    
        // An unparsable href only logs an error and leaves the URL null, so the rest of the
        // testbed is still returned.
        final String geniHrefString = r.getString("geni_href");
        URI geniUrl;
        if (geniHrefString == null || geniHrefString.trim().isEmpty()) {
            geniUrl = null;
        } else {
            try {
                geniUrl = new URI(geniHrefString);
            } catch (URISyntaxException e) {
                LOG.error("geni_href for testbed \"" + r.getString("id") + "\" is \"" + geniHrefString + "\", which does not parse as a URI");
                geniUrl = null;
            }
        }
        
        TestbedBuilder builder = new TestbedBuilder();
        builder = builder.setId(r.getString("id"))
                .setLongName(r.getString("long_name"))
                .setInterfaceUrl(r.getString("iface_url"))
                .setPingHost(r.getString("ping_host"))
                .setInfoUrl(r.getString("info_url"))
                .setHelpUrl(r.getString("help_url"))
                .setDefaultComponentManagerUrn(r.getString("urn"))
                .setOtrsName(r.getString("otrs_name"))
                .setDescription(r.getString("description"))
                .setGeniId(r.getString("geni_id"))
                .setAllowLinks(r.getBoolean("allow_links"))
                .setColor(r.getString("color"))
                .setNodesLocationVisualisationCoordinatesUrl(r.getString("nodes_location_visualisation_coordinates_url"))
                .setNodesLocationVisualisationImageUrl(r.getString("nodes_location_visualisation_image_url"))
                .setGeniHref(geniUrl);
    
        // getObject tests for NULL, since getInt would give 0; when present the testbed gets
        // exactly one proxy.
        final Object proxIdObj = r.getObject("proxy$id");
        if (proxIdObj != null) {
            final ProxyBuilder proxyBuilder = new ProxyBuilder();
            proxyBuilder.setId(r.getInt("proxy$id"));
            proxyBuilder.setName(r.getString("proxy$name"));
            proxyBuilder.setType(r.getString("proxy$type"));
            proxyBuilder.setHostname(r.getString("proxy$hostname"));
            proxyBuilder.setPortRange(r.getString("proxy$port_range"));
            proxyBuilder.setHostKey(r.getString("proxy$host_key"));
            proxyBuilder.setUsernamePattern(r.getString("proxy$username_pattern"));
            builder.setProxyBuilders(Arrays.asList(proxyBuilder));
        }
        
        // Only the organisation id is set; no other organisation columns are read.
        final String organisationId = r.getString("organisation$id");
        if (organisationId != null) {
            builder.setOrganisation(new OrganisationBuilder()
                    .setId(organisationId)
                    .create());
        }
        
        // The assert fires only with assertions enabled; otherwise the branch below logs and drops
        // every category of this testbed. For example, "a,b" with "3" gives sizes 2 and 1, so no
        // categories are added.
        assert(categoryIds.size() == categoryNames.size());
        if (categoryIds.size() != categoryNames.size()) {
            LOG.error("categories for testbed \"" + r.getString("id") + "\" are \"" + categoriesString + "\" with ids \"" + categoryIdsString + "\", which do not pair up; categories are left out");
        } else {
            // Pairs by index: "a,b" with "3,7" adds (3, a) and (7, b).
            for (int i = 0; i< categoryNames.size(); i++) {
                final Integer id = categoryIds.get(i);
                final String name = categoryNames.get(i);
                builder = builder.addCategory(id,name);
            }
        }
    
        return builder.create();
    }
}
