/*
 * Serves the API's root JSON document at "/", which lists entry-point URIs for experiments,
 * speaks-for credentials, users and debug data, plus who is calling and which user the server
 * speaks for. The constructor reads the configured login PEM once and keeps that user's
 * certificate chain, name and URN in final fields shared by all requests. Each GET combines those
 * fields with per-request data (base URI, remote address, authenticated URN) into a new Root.
 * Root, SpeakerInfo and Caller are Jackson value types; Root has one constructor for building the
 * response and another for reading it back from JSON.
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

@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class RootResource {
    private static final Logger LOG = LoggerFactory.getLogger(RootResource.class);

    /**
     * Injected by the JAX-RS runtime, not the constructor; get hands it to Root, which builds the
     * debug-data link from the request's base URI.
     */
    @Context
    UriInfo uriInfo;

    private final JFedRestApiConfiguration configuration;
    /**
     * PEM text of the speaking user's client certificate chain, computed once in the constructor
     * and reused for every request.
     */
    private final String speakingForX509Certificate;
    private final String speakingForUserName;
    private final String speakingForUserUrn;

    /**
     * Construction fails if the PEM filename is not configured or the file cannot be read or
     * parsed, so every instance has all three speaker fields set.
     */
    public RootResource(JFedRestApiConfiguration configuration) {
        this.configuration = configuration;

        if (configuration.getSfaUserLoginPemFilename() == null) {
            final String err = "Server config error: sfaUserLoginPemFilename option missing";
            LOG.error(err);
            throw new WebApplicationException(err,Response.Status.INTERNAL_SERVER_ERROR);
        }

        try {
            final String pemFileContent = IOUtils.fileToString(configuration.getSfaUserLoginPemFilename());
            final GeniUserFactory geniUserFactory = new GeniUserFactory(null);
            final GeniUser geniUser = geniUserFactory.createGeniUser(pemFileContent, null, null, null);
            speakingForX509Certificate =  KeyUtil.x509certificateChainToPem(geniUser.getClientCertificateChain());
            // The name is only the resource-name part of the user URN, while the next field holds
            // the full URN string.
            speakingForUserName = geniUser.getUserUrn().getResourceName();
            speakingForUserUrn = geniUser.getUserUrnString();
        } catch (Exception e) {
            throw new RuntimeException("Failed to extract info on speaking user", e);
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties("@context")
    public static class Root {
        private final URI experiment;
        private final URI speaksFor;
        private final URI user;
        private final URI debugData;
        private final URI self;
        private final String callerIp;
        private final String callerUserUrn;
        private final SpeakerInfo speaker;

        /**
         * Collection links come from the configured UriTool, debugData from the request's base URI
         * and the DebugDataResource path, and self from the configured base URL, which is expected
         * to end with a slash. Note the speaker arguments arrive as name then URN, unlike
         * SpeakerInfo's order.
         */
        public Root(
                //start with none-json properties
                @Nonnull final UriInfo uriInfo,
                @Nonnull final JFedRestApiConfiguration configuration,
                @Nullable final String callerIp,
                @Nullable final String callerUserUrn,
                @Nullable String speakingForX509Certificate,
                @Nullable String speakingForUserName,
                @Nullable String speakingForUserUrn) {
            final UriTool uriTool = configuration.getUriTool();
            this.experiment = uriTool.getUriUsingFedmonObject(Experiment.class, null);
            this.speaksFor = uriTool.getUriUsingFedmonObject(SpeaksForCredential.class, null);
            this.user = uriTool.getUriUsingFedmonObject(User.class, null);
            this.debugData = uriInfo.getBaseUriBuilder().path(DebugDataResource.class).build(); //TODO: am I sure it will not be URL encoded?
            this.callerIp = callerIp;
            this.callerUserUrn = callerUserUrn;
            // Reorders to SpeakerInfo's (certificate, urn, name) order; the speaker object is
            // always created, so it serializes as an empty object if all three values are null.
            this.speaker = new SpeakerInfo(speakingForX509Certificate, speakingForUserUrn, speakingForUserName);
            final String baseUrl = uriTool.getBaseUrlString();
            assert baseUrl != null;
            assert baseUrl.endsWith("/");
            try {
                this.self = new URI(baseUrl+"");
            } catch (URISyntaxException e) {
                // The checked URISyntaxException is rethrown unchecked with the offending base URL
                // in the message.
                throw new RuntimeException("Failed to initialise using baseUrl=\""+baseUrl+"\"", e);
            }
        }

        /**
         * Matches the written JSON shape; the nested "caller" object is flattened into the two
         * caller fields, and a missing caller leaves both null.
         */
        @JsonCreator
        public Root(
                @JsonProperty(value = "experiment") URI experiment,
                @JsonProperty(value = "speaksFor") URI speaksFor,
                @JsonProperty(value = "user") URI user,
                @JsonProperty(value = "debugData") URI debugData,
                @JsonProperty(value = "@id") URI self,
                @JsonProperty(value = "caller") Caller caller,
                @JsonProperty(value = "speaker") SpeakerInfo speaker) {
            this.experiment = experiment;
            this.speaksFor = speaksFor;
            this.user = user;
            this.debugData = debugData;
            this.self = self;
            this.callerIp = caller == null ? null : caller.getIp();
            this.callerUserUrn = caller == null ? null : caller.getUrn();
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
         * Hidden from JSON so caller data is written once, nested under "caller" through
         * getCaller.
         */
        @JsonIgnore
        public String getCallerIp() {
            return callerIp;
        }

        @JsonIgnore
        public String getCallerUserUrn() {
            return callerUserUrn;
        }

        /**
         * Builds a new Caller on each call and never returns null, so "caller" is always written,
         * as an empty object when both IP and URN are null.
         */
        @Nonnull
        @JsonProperty(value = "caller")
        public Caller getCaller() {
            return new Caller(callerIp, callerUserUrn);
        }

        @JsonProperty(value="@id")
        public URI getSelf() {
            return self;
        }

        /**
         * Pretty-printed JSON for logging; a serialization error is logged and returned as text
         * instead of thrown, using a new ObjectMapper each time.
         */
        @Override
        public String toString() {
            final ObjectMapper mapper = new ObjectMapper();
            try {
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
            } catch (JsonProcessingException e) {
                LOG.error("Exception converting Admin Info to JSON", e);
                return "Exception converting Admin Info to JSON: "+e.getMessage();
            }
        }
    }

    /**
     * The user the server speaks for, as loaded from the login PEM; private and only reached
     * through Root's speaker property.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties("@context")
    private static class SpeakerInfo {
        private final String certificate;
        private final String urn;
        private final String name;

        @JsonCreator
        public SpeakerInfo(@JsonProperty(value = "certificate") String certificate,
                           @JsonProperty(value = "urn") String urn,
                           @JsonProperty(value = "name") String name) {
            this.certificate = certificate;
            // Constructor order is (certificate, urn, name), so callers must not pass name second.
            this.name = name;
            this.urn = urn;
        }

        @JsonProperty(value = "certificate")
        public String getCertificate() {
            return certificate;
        }

        @JsonProperty(value = "name")
        public String getName() {
            return name;
        }

        @JsonProperty(value = "urn")
        public String getUrn() {
            return urn;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties("@context")
    private static class Caller {
        private final String ip;
        private final String urn;

        @JsonCreator
        public Caller(@JsonProperty(value = "ip") String ip,
                      @JsonProperty(value = "urn") String urn) {
            this.ip = ip;
            this.urn = urn;
        }

        @JsonProperty(value = "ip")
        public String getIp() {
            return ip;
        }

        @JsonProperty(value = "urn")
        public String getUrn() {
            return urn;
        }
    }

    @GET
    @Timed
    public Root get(@Context final HttpServletRequest request) {
        // A null result, meaning no authenticated user was found, leaves callerUserUrn null rather
        // than failing the request.
        final GeniUrn authenticatedUser = (request==null)?null: JFedRestApiConfiguration.getAuthenticatedUser(request);
        return new Root(uriInfo, configuration, (request==null)?null:request.getRemoteAddr(),
                (authenticatedUser==null)?null:authenticatedUser.toString(),
                speakingForX509Certificate, speakingForUserName, speakingForUserUrn);
    }
}
