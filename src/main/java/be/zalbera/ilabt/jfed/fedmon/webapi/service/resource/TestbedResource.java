package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.FederationTestbedMappingDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.OrganisationDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ProxyDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServerDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServiceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestbedCategoryDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestbedDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Federation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FederationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategory;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.codahale.metrics.annotation.Timed;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Testbeds with their servers (and the servers' services), categories, proxies, organisation and federations.
 * GET /testbed filters on id, urn, geni_name and category (comma separated lists); "embed" embeds the services.
 */
@Path("/testbed")
@Produces(MediaType.APPLICATION_JSON)
public class TestbedResource {
    private final TestbedDao testbedDao;
    private final TestbedCategoryDao testbedCategoryDao;
    private final ServerDao serverDao;
    private final ServiceDao serviceDao;
    private final OrganisationDao organisationDao;
    private final ProxyDao proxyDao;
    private final FederationTestbedMappingDao ftMappingDao;
    private final FedmonWebApiServiceConfiguration configuration;
    private final Map<String, List<Testbed>> searchCache = new ConcurrentHashMap<>();

    public TestbedResource(TestbedDao testbedDao, TestbedCategoryDao testbedCategoryDao, ServerDao serverDao, ServiceDao serviceDao,
                           OrganisationDao organisationDao, ProxyDao proxyDao, FederationTestbedMappingDao ftMappingDao,
                           FedmonWebApiServiceConfiguration configuration) {
        this.testbedDao = testbedDao;
        this.testbedCategoryDao = testbedCategoryDao;
        this.serverDao = serverDao;
        this.serviceDao = serviceDao;
        this.organisationDao = organisationDao;
        this.proxyDao = proxyDao;
        this.ftMappingDao = ftMappingDao;
        this.configuration = configuration;
    }

    /** Call after any change to testbeds, servers, services, categories or federations. */
    public void invalidateSearchCache() {
        searchCache.clear();
    }

    private static List<String> csv(String s) {
        return s == null || s.trim().isEmpty() ? null : Arrays.stream(s.split(",")).map(String::trim).collect(Collectors.toList());
    }

    /** Adds servers (with services), federations and URIs. */
    private Testbed complete(TestbedBuilder b, boolean embedServices) {
        final List<Server> servers = new ArrayList<>();
        for (Server s : serverDao.findByTestbedId(b.getId())) {
            if (embedServices && s.getServices() != null) {
                final ServerBuilder sb = new ServerBuilder(s);
                sb.setServices(s.getServices().stream().map(ref -> serviceDao.findById(ref.getId())).collect(Collectors.toList()));
                s = sb.create();
            }
            servers.add(s);
        }
        b.setServers(servers.isEmpty() ? null : servers);
        final List<String> federationIds = ftMappingDao.getFederationIdsByTestbedId(b.getId());
        b.setFederations(federationIds == null || federationIds.isEmpty() ? null : federationIds.stream()
                .map(id -> new FederationBuilder().setId(id).createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY))
                .collect(Collectors.toList()));
        return configuration.getUriTool().setUriRecursive(b, true).create();
    }

    public List<Testbed> search(List<String> ids, List<String> urns, List<String> geniIds, List<String> categories, boolean embed) {
        final String key = ids + "|" + urns + "|" + geniIds + "|" + categories + "|" + embed;
        return searchCache.computeIfAbsent(key, k -> testbedDao.search(embed, categories, geniIds, ids, urns).stream()
                .map(b -> complete(b, embed)).collect(Collectors.toList()));
    }

    @GET
    @Timed
    public List<Testbed> getAll(@QueryParam("id") String id, @QueryParam("urn") String urn, @QueryParam("geni_name") String geniName,
                                @QueryParam("category") String category, @QueryParam("embed") String embed) {
        return search(csv(id), csv(urn), csv(geniName), csv(category), embed != null && !"false".equalsIgnoreCase(embed));
    }

    public Testbed getById(String id, boolean embed) {
        final TestbedBuilder b = testbedDao.findById(embed, id);
        if (b == null)
            throw new NotFoundException("There is no testbed with id=" + id);
        return complete(b, embed);
    }

    @GET
    @Path("{id}")
    @Timed
    public Testbed get(@NotNull @PathParam("id") String id, @QueryParam("embed") String embed) {
        return getById(id, embed != null && !"false".equalsIgnoreCase(embed));
    }

    @GET
    @Path("{id}/federations/")
    @Timed
    public List<Federation> getFederations(@NotNull @PathParam("id") String id) {
        final Testbed t = getById(id, false);
        return t.getFederations() == null ? new ArrayList<>() : t.getFederations();
    }

    @GET
    @Path("{id}/categories/")
    @Timed
    public Collection<TestbedCategory> getCategories(@NotNull @PathParam("id") String id) {
        final Testbed t = getById(id, false);
        return t.getCategories() == null ? new ArrayList<>() : t.getCategories();
    }

    private void saveServers(Testbed testbed) {
        if (testbed.getServers() == null)
            return;
        for (Server s : testbed.getServers()) {
            final Server withTestbed = new ServerBuilder(s).setTestbedId(testbed.getId()).create();
            if (s.getId() != null && serverDao.findById(s.getId()) != null)
                serverDao.update(withTestbed);
            else
                serverDao.insert(withTestbed);
        }
    }

    @POST
    @Timed
    public Response create(@NotNull Testbed testbed, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        if (testbed.getId() == null)
            throw new BadRequestException("A testbed needs an id");
        if (testbedDao.findById(false, testbed.getId()) != null)
            throw new BadRequestException("Testbed " + testbed.getId() + " already exists");
        testbedDao.insert(testbed);
        saveServers(testbed);
        invalidateSearchCache();
        final URI uri = configuration.getUriTool().getUriUsingFedmonObject(Testbed.class, testbed.getId());
        return Response.created(uri).entity(getById(testbed.getId(), false)).build();
    }

    @PUT
    @Path("{id}")
    @Timed
    public Testbed update(@NotNull @PathParam("id") String id, @NotNull Testbed testbed, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        if (testbed.getId() != null && !testbed.getId().equals(id))
            throw new BadRequestException("Testbed id " + testbed.getId() + " does not match URL id " + id);
        final Testbed t = new TestbedBuilder(testbed).setId(id).create();
        if (testbedDao.update(t) == 0)
            throw new NotFoundException("There is no testbed with id=" + id);
        saveServers(t);
        invalidateSearchCache();
        return getById(id, false);
    }

    @DELETE
    @Path("{id}")
    @Timed
    public void delete(@NotNull @PathParam("id") String id, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        if (testbedDao.delete(id) == 0)
            throw new NotFoundException("There is no testbed with id=" + id);
        invalidateSearchCache();
    }
}
