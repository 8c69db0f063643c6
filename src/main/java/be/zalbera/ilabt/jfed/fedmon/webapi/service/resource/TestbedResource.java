/*
 * Serves testbeds as JSON; complete assembles each one from its DAO row plus its servers, optional
 * embedded services and organisation, federation IDs and URIs. Unfiltered searches are kept in
 * searchCache, which each write here clears, as does SharedResourceCache.invalidateFull. ADMIN
 * callers can create a testbed with new servers, services, categories and federations, replace its
 * categories or federations from lists of link URIs, update it with its servers, or delete it.
 * Creating runs checkNewServers and withCategoryIds before anything is inserted, then inserts the
 * testbed before saveServers stores servers with its ID.
 */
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
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategory;
import be.zalbera.ilabt.jfed.lowlevel.ServerType.GeniServerRole;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.codahale.metrics.annotation.Timed;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
    /**
     * Completed search results keyed by the joined filter values and the embed flag. It is only
     * filled for unfiltered searches, so it holds at most two lists, one for embed true and one
     * for false.
     */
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
        // Parses the same way as SearchParams.strings: blank text gives null, meaning no filter.
        return s == null || s.trim().isEmpty() ? null : Arrays.stream(s.split(",")).map(String::trim).collect(Collectors.toList());
    }

    /** Adds servers (whole, with their services, when embedding; else their IDs), federations and URIs. */
    private Testbed complete(TestbedBuilder b, boolean embedServices) {
        final List<Server> servers = new ArrayList<>();
        // Servers are always loaded from the server DAO, whatever the testbed row held.
        for (Server s : serverDao.findByTestbedId(b.getId())) {
            if (embedServices && s.getServices() != null) {
                final ServerBuilder sb = new ServerBuilder(s);
                // Each service reference is replaced by the whole service read by its ID.
                sb.setServices(s.getServices().stream().map(ref -> serviceDao.findById(ref.getId())).collect(Collectors.toList()));
                s = sb.create();
            }
            // Without embedding, each server is cut down to only its ID reference.
            servers.add(embedServices ? s : new ServerBuilder(s).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY));
        }
        // An empty list becomes null, which leaves the servers field unset.
        b.setServers(servers.isEmpty() ? null : servers);
        if (embedServices && b.getOrganisation() != null) // embedding gives the whole organisation
            b.setOrganisation(organisationDao.findById(b.getOrganisation().getId()));
        // A null mapping result becomes an empty list, so the federations field is always set,
        // with each federation cut down to a minimal ID.
        final List<String> federationIds = ftMappingDao.getFederationIdsByTestbedId(b.getId());
        b.setFederations(federationIds == null ? new ArrayList<>() : federationIds.stream()
                .map(id -> new FederationBuilder().setId(id).createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY))
                .collect(Collectors.toList()));
        return configuration.getUriTool().setUriRecursive(b, true).create();
    }

    public List<Testbed> search(List<String> ids, List<String> urns, List<String> geniIds, List<String> categories, boolean embed) {
        // For example, ?category=x gives categories [x], skips the cache and queries the DAO on
        // every call.
        if (ids != null || urns != null || geniIds != null || categories != null) // only unfiltered searches are cached
            return testbedDao.search(embed, categories, geniIds, ids, urns).stream()
                    .map(b -> complete(b, embed)).collect(Collectors.toList());
        // With every filter null, the key is "null|null|null|null|true" or the same ending in
        // false.
        final String key = ids + "|" + urns + "|" + geniIds + "|" + categories + "|" + embed;
        // Each key is loaded and completed once; later calls get the same list object until an
        // invalidation clears the map.
        return searchCache.computeIfAbsent(key, k -> testbedDao.search(embed, categories, geniIds, ids, urns).stream()
                .map(b -> complete(b, embed)).collect(Collectors.toList()));
    }

    @GET
    @Timed
    public List<Testbed> getAll(@QueryParam("id") String id, @QueryParam("urn") String urn, @QueryParam("geni_name") String geniName,
                                @QueryParam("category") String category, @QueryParam("embed") String embed) {
        // embed is true for any value except "false" in any case; unlike SearchParams.flag, "0"
        // counts as true here.
        return search(csv(id), csv(urn), csv(geniName), csv(category), embed != null && !"false".equalsIgnoreCase(embed));
    }

    public Testbed getById(String id, boolean embed) {
        // Null from the DAO becomes 404; found rows are completed in the same way as search
        // results.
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

    /** The last path part of a link URI: the ID of the object it names. */
    private static String lastPathPart(URI uri) {
        // A URI with no path, such as an opaque one, is rejected with 400.
        if (uri.getPath() == null)
            throw new BadRequestException("Not a link URI: " + uri);
        // Drops one trailing slash, then takes the text after the last slash, so the path
        // /federation/7/ gives 7.
        final String path = uri.getPath().endsWith("/") ? uri.getPath().substring(0, uri.getPath().length() - 1) : uri.getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The URIs of the federations of the testbed. */
    @GET
    @Path("{id}/federations/")
    @Timed
    public List<URI> getFederations(@NotNull @PathParam("id") String id) {
        // Called only for its 404 on an unknown testbed.
        getById(id, false);
        return ftMappingDao.getFederationIdsByTestbedId(id).stream()
                .map(f -> configuration.getUriTool().getUriUsingFedmonObject(Federation.class, f)).collect(Collectors.toList());
    }

    /** Replaces the federations of the testbed by those the given URIs name (ADMIN). */
    @PUT
    @Path("{id}/federations/")
    @Timed
    public List<URI> setFederations(@NotNull @PathParam("id") String id, @NotNull List<URI> federationUris, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        getById(id, false);
        // The federation IDs are the last path segments of the given URIs, and the DAO replaces
        // the testbed's whole set with them.
        ftMappingDao.updateFederationsForTestbed(id, federationUris.stream().map(TestbedResource::lastPathPart).collect(Collectors.toList()));
        // Cached search results hold federations, so they are dropped.
        invalidateSearchCache();
        return getFederations(id);
    }

    /** The URIs of the categories of the testbed. */
    @GET
    @Path("{id}/categories/")
    @Timed
    public List<URI> getCategories(@NotNull @PathParam("id") String id) {
        final Testbed t = getById(id, false);
        // Category URIs come from the categories that the testbed row holds; none gives an empty
        // list.
        return t.getCategories() == null ? new ArrayList<>() : t.getCategories().stream()
                .map(c -> configuration.getUriTool().getUriUsingFedmonObject(TestbedCategory.class, c.getId())).collect(Collectors.toList());
    }

    /** Replaces the categories of the testbed by those the given URIs name (ADMIN). */
    @PUT
    @Path("{id}/categories/")
    @Timed
    public List<URI> setCategories(@NotNull @PathParam("id") String id, @NotNull List<URI> categoryUris, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        getById(id, false);
        final List<Integer> categoryIds = new ArrayList<>();
        // Every URI is converted before the DAO is called, so one bad URI leaves the categories
        // unchanged.
        for (URI uri : categoryUris) {
            try {
                categoryIds.add(Integer.valueOf(lastPathPart(uri)));
            } catch (NumberFormatException e) {
                // A last segment that is not a number, such as abc, gives 400.
                throw new BadRequestException("Not a testbed category URI: " + uri);
            }
        }
        testbedCategoryDao.setCategoryIdsForTestbed(id, categoryIds);
        invalidateSearchCache();
        return getCategories(id);
    }

    /**
     * Stores the servers of the testbed; a new server (without ID) is made with its services and its default AM: the one
     * posted, else its AM service of the highest API version.
     */
    private void saveServers(Testbed testbed) {
        // With no servers in the body, nothing is stored and no server is removed.
        if (testbed.getServers() == null)
            return;
        for (Server s : testbed.getServers()) {
            // Each server is stored with this testbed's ID, whatever the body said.
            final Server withTestbed = new ServerBuilder(s).setTestbedId(testbed.getId()).create();
            // A server whose ID exists is updated and its services are not touched. A server
            // without an ID, or with an ID that is not found, is inserted.
            if (s.getId() != null && serverDao.findById(s.getId()) != null) {
                serverDao.update(withTestbed);
                continue;
            }
            final Integer serverId = serverDao.insert(withTestbed);
            if (s.getServices() == null)
                continue;
            Service defaultAm = null;
            for (Service v : s.getServices()) {
                // Services that carry an ID are skipped, so only new services are inserted for a
                // new server.
                if (v.getId() != null)
                    continue;
                final Integer serviceId = serviceDao.insert(new ServiceBuilder(v).setServerId(serverId).create());
                // If a default AM was posted, this service is the default when sameService matches
                // it. Otherwise the AM service with the highest numeric version wins, and the
                // first one wins on ties since the comparison is strict; AM services of version 2
                // then 3 make the one of 3 the default.
                final boolean isDefault = s.getDefaultAMService() != null
                        ? sameService(s.getDefaultAMService(), Collections.singletonList(v)) != null
                        : isAmApi(v.getApi()) && (defaultAm == null || apiVersion(v) > apiVersion(defaultAm));
                if (isDefault)
                    defaultAm = new ServiceBuilder(v).setId(serviceId).setServerId(serverId).create();
            }
            // The server was inserted before its services existed, so it is updated afterwards to
            // link the default AM by its new ID.
            if (defaultAm != null)
                serverDao.update(new ServerBuilder(withTestbed).setId(serverId).setDefaultAMService(defaultAm).create());
        }
    }

    private static double apiVersion(Service service) {
        try {
            // For example, "3" gives 3.0, while a null or non-numeric version gives 0 and so loses
            // to any positive version.
            return Double.parseDouble(service.getApiVersion());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    private static boolean isAmApi(String api) {
        try {
            // An API name that apiToServerRole rejects with IllegalArgumentException counts as not
            // an AM.
            return api != null && TestbedXmlResource.apiToServerRole(api) == GeniServerRole.AM;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Checks the servers posted with a new testbed: a server with an ID must exist, a server names the same component
     * manager as the testbed, and its default AM service is one of its services and an AM.
     */
    private void checkNewServers(Testbed testbed) {
        if (testbed.getServers() == null)
            return;
        for (Server s : testbed.getServers()) {
            // A server that names an ID must already exist; saveServers later updates such servers
            // instead of inserting them.
            if (s.getId() != null && serverDao.findById(s.getId()) == null)
                throw new BadRequestException("There is no server with id=" + s.getId());
            // This is checked only when both the testbed and the server name a component manager.
            if (testbed.getDefaultComponentManagerUrn() != null && s.getDefaultComponentManagerUrn() != null
                    && !testbed.getDefaultComponentManagerUrn().equals(s.getDefaultComponentManagerUrn()))
                throw new BadRequestException("Server " + s.getName() + " has component manager " + s.getDefaultComponentManagerUrn()
                        + ", the testbed " + testbed.getDefaultComponentManagerUrn());
            final Service am = s.getDefaultAMService();
            // A posted default AM must match one of the server's posted services and have an AM
            // API.
            if (am != null && (sameService(am, s.getServices()) == null || !isAmApi(am.getApi())))
                throw new BadRequestException("The default AM of server " + s.getName() + " is no AM service of that server");
        }
    }

    /** The service of the list that is the given one: the one with its ID, or (without ID) with its api, version and URL. */
    private static Service sameService(Service service, List<Service> services) {
        if (services == null)
            return null;
        for (Service v : services)
            if (service.getId() != null ? service.getId().equals(v.getId())
                    : v.getId() == null && Objects.equals(service.getApi(), v.getApi()) && Objects.equals(service.getApiVersion(), v.getApiVersion())
                    && Objects.equals(service.getUrl(), v.getUrl()))
                return v;
        return null;
    }

    /** Categories named without ID get the ID of the category of that name, which is made when there is none. */
    private Testbed withCategoryIds(Testbed testbed) {
        // Returns the same object when there is nothing to resolve.
        if (testbed.getCategories() == null || testbed.getCategories().stream().allMatch(c -> c.getId() != null))
            return testbed;
        final TestbedBuilder b = new TestbedBuilder(testbed).setCategories(new ArrayList<>());
        for (TestbedCategory c : testbed.getCategories()) {
            // Looked up by name; a name not yet known becomes a new category with the GUI filter
            // off.
            Integer categoryId = c.getId() != null ? c.getId() : testbedCategoryDao.findIdByName(c.getName());
            if (categoryId == null)
                categoryId = testbedCategoryDao.insertCategory(c.getName(), false);
            b.addCategory(categoryId, c.getName());
        }
        return b.create();
    }

    /**
     * Makes a testbed (ADMIN), with the servers posted with it (new ones with their services), its categories (by ID or
     * name) and federations. Replies with the testbed, servers and services embedded.
     */
    @POST
    @Timed
    public Response create(@NotNull Testbed posted, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        // Each check runs before any write: an ID is required, no testbed may exist with this ID,
        // and the servers must be valid.
        if (posted.getId() == null)
            throw new BadRequestException("A testbed needs an id");
        if (testbedDao.findById(false, posted.getId()) != null)
            throw new BadRequestException("Testbed " + posted.getId() + " already exists");
        checkNewServers(posted);
        // Categories are resolved after the checks, so a rejected post makes no categories.
        final Testbed testbed = withCategoryIds(posted);
        // The testbed is inserted before its servers, which are stored with its ID.
        testbedDao.insert(testbed);
        saveServers(testbed);
        // Only the IDs of the posted federations are used.
        if (testbed.getFederations() != null)
            ftMappingDao.updateFederationsForTestbed(testbed.getId(),
                    testbed.getFederations().stream().map(Federation::getId).collect(Collectors.toList()));
        invalidateSearchCache();
        final URI uri = configuration.getUriTool().getUriUsingFedmonObject(Testbed.class, testbed.getId());
        // The reply embeds servers, services and organisation, read back from the DAOs.
        return Response.created(uri).entity(getById(testbed.getId(), true)).build();
    }

    @PUT
    @Path("{id}")
    @Timed
    public Testbed update(@NotNull @PathParam("id") String id, @NotNull Testbed testbed, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        if (testbed.getId() != null && !testbed.getId().equals(id))
            throw new BadRequestException("Testbed id " + testbed.getId() + " does not match URL id " + id);
        // The URL ID is forced onto the body, which may leave out its ID.
        final Testbed t = new TestbedBuilder(testbed).setId(id).create();
        // Zero updated rows means there is no such testbed, and in that case servers are not
        // saved.
        if (testbedDao.update(t) == 0)
            throw new NotFoundException("There is no testbed with id=" + id);
        // Servers are only added or updated; servers left out of the body stay.
        saveServers(t);
        invalidateSearchCache();
        // The reply is not embedded, so servers appear as ID references.
        return getById(id, false);
    }

    @DELETE
    @Path("{id}")
    @Timed
    public void delete(@NotNull @PathParam("id") String id, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        // A count of zero means no testbed was deleted and gives 404; the cache is cleared only
        // after a delete.
        if (testbedDao.delete(id) == 0)
            throw new NotFoundException("There is no testbed with id=" + id);
        invalidateSearchCache();
    }
}
