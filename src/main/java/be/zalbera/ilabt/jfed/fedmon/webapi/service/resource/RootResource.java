/*
 * Serves the API's entry point: a GET on the root path returns a JSON document of links to the
 * service's collections and search endpoints, along with who the caller is, and a second GET
 * serves a robots.txt that disallows all crawling. get reads the caller's access set, remote
 * address and authenticated user URN through the configuration, then builds a Root whose first
 * constructor derives every link from the configuration's UriTool. Root's second constructor is
 * the Jackson creator that rebuilds the same object from JSON, folding the nested "caller" object
 * back into three flat fields. Caller is only the serialised shape of those three fields.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Federation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Organisation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.util.jsonld.UriTool;

import com.codahale.metrics.annotation.Timed;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.TEXT_PLAIN;

@Path("/")
@Produces(APPLICATION_JSON)
public class RootResource {
    private static final Logger LOG = LoggerFactory.getLogger(RootResource.class);

    /**
     * Set by the JAX-RS runtime through field injection after construction, so it cannot be used
     * from the constructor.
     */
    @Context
    UriInfo uriInfo;
    /**
     * Supplies the caller's access set, the authenticated user lookup and the UriTool that every
     * link in Root is built from.
     */
    private final FedmonWebApiServiceConfiguration configuration;

    public RootResource(FedmonWebApiServiceConfiguration configuration) {
        this.configuration = configuration;
    }

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(value = {"@context"})
    public static class Root {
        // Each URI field below is emitted as a JSON property named after its getter, except self,
        // which is written as "@id".
        private final URI organisations;
        private final URI testbeds;
        private final URI federations;
        private final URI testbedsEmbed;
        private final URI testbedsXml;
        private final URI testDefinitions;
        private final URI testInstances;
        private final URI testInstanceStatistics;
        private final URI results;
        private final URI frequencies;
        private final URI tasks;
        private final URI activeTasks;
        private final URI admin;
        private final URI serverGlimpses;
        private final URI guiConfig;

        private final URI guiConfigExample;
        private final URI self;

        // The caller data is held flat here but only appears in JSON nested under "caller",
        // through getCaller.
        private final List<String> callerAccess;
        private final String callerIp;
        private final String callerUserUrn;

        // Builds the live document for one request: collection links come from
        // getUriUsingFedmonObject with a null second argument, and search-style links come from
        // SearchUriGenerator.
        public Root(
                @Nonnull UriInfo uriInfo,
                @Nonnull FedmonWebApiServiceConfiguration configuration,
                @Nonnull List<String> callerAccess,
                @Nullable String callerIp,
                @Nullable String callerUserUrn) {
            UriTool uriTool = configuration.getUriTool();
            this.organisations = uriTool.getUriUsingFedmonObject(Organisation.class, null);
            this.testbeds = uriTool.getUriUsingFedmonObject(Testbed.class, null);
            this.federations = uriTool.getUriUsingFedmonObject(Federation.class, null);
            this.testbedsEmbed = SearchUriGenerator.getTestbedEmbedUri(uriTool);
            this.testDefinitions = uriTool.getUriUsingFedmonObject(TestDefinition.class, null);
            this.testInstances = uriTool.getUriUsingFedmonObject(TestInstance.class, null);
            this.testInstanceStatistics = uriTool.getUriUsingFedmonObject(TestInstanceStatistics.class, null);
            // The results link is the result search URI generated with true and no further
            // filters.
            this.results = SearchUriGenerator.getResultSearchUri(true, null, null, uriTool);
            // tasks and activeTasks use the same generator; they differ in the first flag and in
            // the third argument, 100 for tasks and null for activeTasks.
            this.tasks = SearchUriGenerator.getTaskSearchUri(false, false, 100, uriTool);
            this.activeTasks = SearchUriGenerator.getTaskSearchUri(true, false, null, uriTool);
            this.admin = uriTool.getUriUsingFedmonObject(Admin.class, null);
            this.serverGlimpses = uriTool.getUriUsingFedmonObject(ServerGlimpse.class, null);
            this.frequencies = uriTool.getUriUsingFedmonObject(Frequency.class, null);
            this.guiConfigExample = SearchUriGenerator.getGuiConfigUri(uriTool);
            this.callerAccess = callerAccess;
            this.callerIp = callerIp;
            this.callerUserUrn = callerUserUrn;

            // The last three links are plain string concatenation onto the base URL, so it must
            // end in "/": a base of "X/" gives "X/testbeds.xml", while a base of "X" would give
            // "Xtestbeds.xml". The asserts only run when the JVM has assertions enabled.
            String baseUrl = uriTool.getBaseUrlString();
            assert (baseUrl != null);
            assert (baseUrl.endsWith("/"));
            try {
                this.testbedsXml = new URI(baseUrl + "testbeds.xml");
                // self is the base URL itself; appending "" leaves the string unchanged.
                this.self = new URI(baseUrl + "");
                this.guiConfig = new URI(baseUrl + "guiconfig");
            } catch (URISyntaxException e) {
                throw new RuntimeException("Failed to initialise using baseUrl=\"" + baseUrl + "\"", e);
            }
        }

        // Jackson creator that reads the document back: each property maps to the field of the
        // same name, "@id" maps to self, and the nested "caller" object is split into the three
        // flat caller fields.
        @JsonCreator
        public Root(
                @JsonProperty("organisations")
                        URI organisations,
                @JsonProperty("testbeds")
                        URI testbeds,
                @JsonProperty("federations")
                        URI federations,
                @JsonProperty("testbedsEmbed")
                        URI testbedsEmbed,
                @JsonProperty("testbedsXml")
                        URI testbedsXml,
                @JsonProperty("testDefinitions")
                        URI testDefinitions,
                @JsonProperty("testInstances")
                        URI testInstances,
                @JsonProperty("testInstanceStatistics")
                        URI testInstanceStatistics,
                @JsonProperty("results")
                        URI results,
                @JsonProperty("frequencies")
                        URI frequencies,
                @JsonProperty("tasks")
                        URI tasks,
                @JsonProperty("activeTasks")
                        URI activeTasks,
                @JsonProperty("admin")
                        URI admin,
                @JsonProperty("serverGlimpses")
                        URI serverGlimpses,
                @JsonProperty("guiConfig")
                        URI guiConfig,
                @JsonProperty("guiConfigExample")
                        URI guiConfigExample,
                @JsonProperty("caller")
                        Caller caller,
                @JsonProperty("@id")
                        URI self) {
            this.organisations = organisations;
            this.testbeds = testbeds;
            this.federations = federations;
            this.testbedsEmbed = testbedsEmbed;
            this.testbedsXml = testbedsXml;
            this.testDefinitions = testDefinitions;
            this.testInstances = testInstances;
            this.testInstanceStatistics = testInstanceStatistics;
            this.results = results;
            this.frequencies = frequencies;
            this.tasks = tasks;
            this.activeTasks = activeTasks;
            this.admin = admin;
            this.serverGlimpses = serverGlimpses;
            this.guiConfig = guiConfig;
            this.guiConfigExample = guiConfigExample;
            this.self = self;
            // With no "caller" in the JSON, all three caller fields stay null instead of failing.
            this.callerAccess = caller == null?null:caller.getAccess();
            this.callerIp = caller == null?null:caller.getIp();
            this.callerUserUrn = caller == null?null:caller.getUrn();
        }

        @JsonProperty
        public URI getOrganisations() {
            return organisations;
        }

        @JsonProperty
        public URI getTestbeds() {
            return testbeds;
        }

        @JsonProperty
        public URI getTestbedsXml() {
            return testbedsXml;
        }

        @JsonProperty
        public URI getTestbedsEmbed() {
            return testbedsEmbed;
        }

        @JsonProperty
        public URI getFederations() {
            return federations;
        }

        @JsonProperty
        public URI getTestDefinitions() {
            return testDefinitions;
        }

        @JsonProperty
        public URI getTestInstances() {
            return testInstances;
        }

        @JsonProperty
        public URI getTestInstanceStatistics() {
            return testInstanceStatistics;
        }

        @JsonProperty
        public URI getResults() {
            return results;
        }

        @JsonProperty
        public URI getTasks() {
            return tasks;
        }

        @JsonProperty
        public URI getActiveTasks() {
            return activeTasks;
        }

        @JsonProperty
        public URI getAdmin() {
            return admin;
        }

        @JsonProperty
        public URI getFrequencies() {
            return frequencies;
        }

        @JsonProperty
        public URI getServerGlimpses() {
            return serverGlimpses;
        }

        @JsonProperty
        public URI getGuiConfig() {
            return guiConfig;
        }

        @JsonProperty
        public URI getGuiConfigExample() {
            return guiConfigExample;
        }

        // Ignored for JSON so that the caller data is not written a second time as flat properties
        // next to the nested "caller" object.
        @JsonIgnore
        public List<String> getCallerAccess() {
            return callerAccess;
        }

        @JsonIgnore
        public String getCallerIp() {
            return callerIp;
        }

        @JsonIgnore
        public String getCallerUserUrn() {
            return callerUserUrn;
        }

        // Builds a new Caller on every call and never returns null; when IP, URN and access are
        // all null, Caller's NON_NULL rule still produces "caller": {}.
        @Nonnull
        @JsonProperty("caller")
        public Caller getCaller() {
            return new Caller(callerIp, callerUserUrn, callerAccess);
        }

        @JsonProperty("@id")
        public URI getSelf() {
            return self;
        }

        // Pretty-prints the JSON form with a fresh ObjectMapper on each call; a serialisation
        // failure is logged and turned into a message string, so toString itself does not throw.
        @Override
        public String toString() {
            ObjectMapper mapper = new ObjectMapper();

            try {
                return mapper
                        .writerWithDefaultPrettyPrinter()
                        .writeValueAsString(this);
            } catch (JsonProcessingException e) {
                LOG.error("Exception converting Admin Info to JSON", e);
                return "Exception converting Admin Info to JSON: " + e.getMessage();
            }
        }

    }

    /**
     * Nested JSON shape of the caller's IP, URN and access list; NON_NULL omits whichever of the
     * three is null.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(value = {"@context"})
    private static class Caller {
        private final String ip;
        private final String urn;
        private final List<String> access;

        public Caller(@JsonProperty("ip") String ip, @JsonProperty("urn") String urn, @JsonProperty("access") List<String> access) {
            this.ip = ip;
            this.urn = urn;
            this.access = access;
        }

        @JsonProperty
        public String getIp() {
            return ip;
        }

        @JsonProperty("urn")
        public String getUrn() {
            return urn;
        }

        @JsonProperty
        public List<String> getAccess() {
            return access;
        }
    }

    /**
     * Resolves the caller and builds the root document. The access enum values become their names,
     * so a set of two values yields a list of two strings, in the set's iteration order. A null
     * request gives a null IP and URN, but getAccess is still called with it.
     */
    @GET
    @Timed
    public Root get(@Context HttpServletRequest request) {
        Set<FedmonAccess> access = configuration.getAccess(request);
        GeniUrn authenticatedUser = (request == null?null:configuration.getAuthenticatedUserUrn(request));
        return new Root(uriInfo, configuration,
                access.stream().map(Enum::toString).collect(Collectors.toList()),
                (request == null?null:request.getRemoteAddr()),
                ((authenticatedUser == null)?null:authenticatedUser.toString()));
    }

    /**
     * Plain-text robots.txt that tells every user agent to stay away from all paths.
     */
    @GET
    @Path("robots.txt")
    @Produces(TEXT_PLAIN)
    @Timed
    public String getRobotsTxt(@Context HttpServletRequest request) {
        return "User-agent: *\n"
                + "Disallow: /\n";
    }



}
