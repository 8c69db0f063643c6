/*
 * Serves the API root as a JSON Root object with links to the experiment, speaks-for, user and
 * debug-data resources, the caller's address and authenticated URN, and the identity of the user
 * this service speaks for. The constructor reads the speaker's certificate chain, name and URN
 * once from the configured PEM file, and every get() reuses them. Root, SpeakerInfo and Caller
 * each have a Jackson constructor, so the same JSON can be read back. All three leave null fields
 * out when written.
 */
package be.zalbera.ilabt.jfed.restapi.resource;

import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.user.GeniUserFactory;
import be.zalbera.ilabt.jfed.restapi.JFedRestApiConfiguration;
import be.zalbera.ilabt.jfed.restapi.json.Experiment;
import be.zalbera.ilabt.jfed.restapi.json.SpeaksForCredential;
import be.zalbera.ilabt.jfed.restapi.json.User;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.KeyUtil;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mapped at the root path and producing JSON, so a GET on the API base returns the serialised
 * Root.
 */
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class RootResource {
    private static final Logger LOG = LoggerFactory.getLogger(RootResource.class);

    /**
     * Injected by JAX-RS; get() hands it to Root, which builds the debugData link from the
     * request's base URI.
     */
    @Context
    UriInfo uriInfo;

    /**
     * Supplies the PEM filename at construction and the UriTool for every Root.
     */
    private final JFedRestApiConfiguration configuration;

    /**
     * PEM certificate chain of the user this service acts as.
     */
    private final String speakingForX509Certificate;

    /**
     * Resource name part of the speaker's URN.
     */
    private final String speakingForUserName;

    /**
     * Full URN string of the speaker.
     */
    private final String speakingForUserUrn;

    /**
     * Fails fast: a missing PEM option throws a 500, and any error while reading or parsing the
     * PEM becomes a RuntimeException, so no instance exists without all three speaker fields.
     */
    public RootResource(JFedRestApiConfiguration configuration) {
        this.configuration = configuration;

        if (configuration.getSfaUserLoginPemFilename() == null) {
            LOG.error("Server config error: sfaUserLoginPemFilename option missing");
            throw new WebApplicationException("Server config error: sfaUserLoginPemFilename option missing", Response.Status.INTERNAL_SERVER_ERROR);
        }
        try {
            String pemFileContent = IOUtils.fileToString(configuration.getSfaUserLoginPemFilename());
            GeniUserFactory geniUserFactory = new GeniUserFactory(null);
            // The PEM content alone must yield the certificate chain and the URN; the three other
            // arguments are passed as null.
            GeniUser geniUser = geniUserFactory.createGeniUser(pemFileContent, null, null, null);
            // The speaker fields are derived once here and returned unchanged on every request.
            speakingForX509Certificate = KeyUtil.x509certificateChainToPem(geniUser.getClientCertificateChain());
            speakingForUserName = geniUser.getUserUrn().getResourceName();
            speakingForUserUrn = geniUser.getUserUrnString();
        } catch (Exception e) {
            throw new RuntimeException("Failed to extract info on speaking user", e);
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties("@context")
    @SuppressWarnings("UnusedDeclaration")
    public static class Root {
        private final URI experiment;
        private final URI speaksFor;
        private final URI user;
        private final URI debugData;

        /**
         * Both constructors set a Caller object here, never null.
         */
        @Nonnull
        private final Caller caller;

        private final SpeakerInfo speaker;

        private final URI self;


        /**
         * Server-side constructor: collection links come from the configured UriTool, debugData
         * from the request base URI, and self from the configured base URL.
         */
        public Root(@Nonnull UriInfo uriInfo,
                    @Nonnull JFedRestApiConfiguration configuration,
                    @Nullable String callerIp,
                    @Nullable String callerUserUrn,
                    @Nullable String speakingForX509Certificate,
                    @Nullable String speakingForUserName,
                    @Nullable String speakingForUserUrn) {
            UriTool uriTool = configuration.getUriTool();
            this.experiment = uriTool.getUriUsingFedmonObject(Experiment.class, null);
            this.speaksFor = uriTool.getUriUsingFedmonObject(SpeaksForCredential.class, null);
            this.user = uriTool.getUriUsingFedmonObject(User.class, null);
            this.debugData = uriInfo.getBaseUriBuilder().path(DebugDataResource.class).build();

            this.caller = new Caller(callerIp, callerUserUrn);
            // SpeakerInfo takes certificate, urn, name in that order, while this constructor
            // receives the name before the urn.
            this.speaker = new SpeakerInfo(speakingForX509Certificate, speakingForUserUrn, speakingForUserName);

            String baseUrl = uriTool.getBaseUrlString();
            // These asserts run only with -ea. baseUrl must end with "/" so that self is the API
            // root itself.
            assert baseUrl!=null;
            assert baseUrl.endsWith("/");
            try {
                // Appending "" only makes a String, so self is the base URL itself; a malformed
                // URL is rethrown unchecked.
                this.self = new URI(baseUrl + "");
            } catch (URISyntaxException e) {
                throw new RuntimeException("Failed to initialise using baseUrl=\""+baseUrl+"\"", e);
            }
        }

        /**
         * Jackson constructor used when reading a Root back from JSON.
         */
        @JsonCreator
        public Root(@JsonProperty("experiment") URI experiment,
                    @JsonProperty("speaksFor") URI speaksFor,
                    @JsonProperty("user") URI user,
                    @JsonProperty("debugData") URI debugData,
                    @JsonProperty("@id") URI self,
                    @Nullable @JsonProperty("caller") Caller caller,
                    @JsonProperty("speaker") SpeakerInfo speaker) {
            this.experiment = experiment;
            this.speaksFor = speaksFor;
            this.user = user;
            this.debugData = debugData;
            this.self = self;

            // A missing caller becomes an empty Caller, so getCaller() keeps its @Nonnull contract
            // and getCallerIp() and getCallerUserUrn() never hit null.
            this.caller = caller==null ? new Caller(null, null) : caller;
            this.speaker = speaker;
        }

        @JsonProperty
        public URI getExperiment() {
            return experiment;
        }

        @JsonProperty
        public URI getSpeaksFor() {
            return speaksFor;
        }

        @JsonProperty
        public URI getUser() {
            return user;
        }

        @JsonProperty
        public URI getDebugData() {
            return debugData;
        }

        @JsonProperty
        public SpeakerInfo getSpeaker() {
            return speaker;
        }

        /**
         * Not serialised at top level; the value is written only inside the nested "caller"
         * object.
         */
        @JsonIgnore
        public String getCallerIp() {
            return caller.getIp();
        }

        @JsonIgnore
        public String getCallerUserUrn() {
            return caller.getUrn();
        }

        @Nonnull
        @JsonProperty("caller")
        public Caller getCaller() {
            return caller;
        }

        @JsonProperty("@id")
        public URI getSelf() {
            return self;
        }

        @Override
        public String toString() {
            // A new mapper on each call. A serialisation failure returns an error text instead of
            // throwing, so toString() never fails.
            ObjectMapper mapper = new ObjectMapper();
            try {
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
            } catch (JsonProcessingException e) {
                LOG.error("Exception converting Admin Info to JSON", e);
                return "Exception converting Admin Info to JSON: " + e.getMessage();
            }
        }
    }

    /**
     * Identity of the user the service speaks for. Its constructor order is certificate, urn,
     * name.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties("@context")
    @SuppressWarnings("UnusedDeclaration")
    public static class SpeakerInfo {
        private final String certificate;
        private final String urn;
        private final String name;

        @JsonCreator
        public SpeakerInfo(@JsonProperty("certificate") String certificate,
                           @JsonProperty("urn") String urn,
                           @JsonProperty("name") String name) {
            // The assignment order differs from the parameter order, but each field gets its
            // matching parameter.
            this.certificate = certificate;
            this.name = name;
            this.urn = urn;
        }

        @JsonProperty("certificate")
        public String getCertificate() {
            return certificate;
        }

        @JsonProperty("name")
        public String getName() {
            return name;
        }

        @JsonProperty("urn")
        public String getUrn() {
            return urn;
        }
    }

    /**
     * Who made the request: the remote address and the authenticated user URN. Either may be null
     * and is then left out of the JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties("@context")
    @SuppressWarnings("UnusedDeclaration")
    public static class Caller {
        private final String ip;
        private final String urn;

        @JsonCreator
        public Caller(@JsonProperty("ip") String ip,
                      @JsonProperty("urn") String urn) {
            this.ip = ip;
            this.urn = urn;
        }

        @JsonProperty("ip")
        public String getIp() {
            return ip;
        }

        @JsonProperty("urn")
        public String getUrn() {
            return urn;
        }

    }

    /**
     * A null request leaves both caller ip and urn null, and Caller's NON_NULL then drops them
     * from the output.
     */
    @GET
    @Timed
    public Root get(@Context HttpServletRequest request) {
        // getAuthenticatedUser is asked only for a real request; a null result gives a null caller
        // urn.
        GeniUrn authenticatedUser =
                request==null ? null : JFedRestApiConfiguration.getAuthenticatedUser(request);

        // A new Root is built per request, so the caller reflects this request while the speaker
        // fields are the ones fixed at construction.
        return new Root(uriInfo,
                configuration,
                request==null ? null : request.getRemoteAddr(),
                authenticatedUser==null ? null : authenticatedUser.toString(),
                speakingForX509Certificate,
                speakingForUserName,
                speakingForUserUrn);
    }

}
