/*
 * Serves the /speaksfor REST endpoints, which let a user authenticated by an SSL client
 * certificate register a speaksFor credential that lets this service act for them, and fetch a
 * stored one. Every endpoint resolves the caller's URN through the configuration and may remap it
 * with modifyAuthenticatedUser. It then requires that URN to equal the target user unless ADMIN
 * access is granted. POST parses the XML, runs checkSpeaksForCredential (type, speaksFor flag,
 * expiry, delegated key, user match, signer validity) and upserts the raw XML with its expiry. GET
 * reads the credential back through the DAO, keyed by the service user's URN and the spoken-for
 * URN.
 */
package be.zalbera.ilabt.jfed.restapi.resource;

import be.zalbera.ilabt.jfed.lowlevel.AbacCredential;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.CredentialException;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.SfaCredential;
import be.zalbera.ilabt.jfed.restapi.JFedRestApiConfiguration;
import be.zalbera.ilabt.jfed.restapi.dao.SpeaksForCredentialDoa;
import be.zalbera.ilabt.jfed.restapi.json.SpeaksForCredential;
import be.zalbera.ilabt.jfed.restapi.json.SpeaksForCredentialBuilder;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import com.codahale.metrics.annotation.Timed;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/speaksfor")
@Api("speaksfor")
@Produces(MediaType.APPLICATION_JSON)
public class SpeaksForCredentialResource {
    private final static Logger LOG = LoggerFactory
            .getLogger(SpeaksForCredentialResource.class);

    @Context
    UriInfo uriInfo;

    /**
     * Supplies the authenticated user, user remapping, ADMIN checks, the test-user mapping, the
     * service's own GeniUser and the base URL used by getUri.
     */
    private final JFedRestApiConfiguration configuration;
    /**
     * Holds the stored credentials, addressed by the pair of service user URN and spoken-for user
     * URN in both find and upsert.
     */
    private final SpeaksForCredentialDoa speaksForCredentialDoa;

    public SpeaksForCredentialResource(JFedRestApiConfiguration configuration,
                                       SpeaksForCredentialDoa speaksForCredentialDoa) {
        this.configuration = configuration;
        this.speaksForCredentialDoa = speaksForCredentialDoa;
    }

    @GET
    @Path("")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation("Request a SpeaksFor certificate for yourself")
    @ApiResponses({
            @ApiResponse(code = 403, message = "You do not have the necessary permissions to perform this action")
    })
    @Timed
    public SpeaksForCredential get(@Context HttpServletRequest request) {
        GeniUrn authenticatedUser = configuration.getAuthenticatedUser(request);
        // A null URN means the configuration could not identify the caller from the request, so
        // the call is refused with 403 before any lookup.
        if (authenticatedUser == null) {
            LOG.debug("FORBIDDING ACCESS: not authenticated");
            throw new WebApplicationException(
                    "The SSL connection did not correctly authenticate you as a trusted user. Did you use SSL client authentication?",
                    Response.Status.FORBIDDEN);
        }

        // The parts are passed in their encoded form because the delegate rebuilds the URN with
        // createGeniUrnFromEncodedParts and the fixed type "user".
        return get(
                authenticatedUser.getEncodedTopLevelAuthority(),
                authenticatedUser.getEncodedResourceName(),
                request);
    }

    @GET
    @Path("{tld}/{username}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation("Request a SpeaksFor certificate for somebody else")
    @ApiResponses({
            @ApiResponse(code = 403, message = "You do not have the necessary permissions to perform this action")
    })
    @Timed
    public SpeaksForCredential get(
            @NotNull @PathParam("tld") String tld,
            @NotNull @PathParam("username") String username,
            @Context HttpServletRequest request) {
        // The target URN is always built with type "user", so the path can only name user URNs.
        final GeniUrn requestedUserUrn = GeniUrn.createGeniUrnFromEncodedParts(tld, "user", username);

        GeniUrn authenticatedUser = configuration.getAuthenticatedUser(request);
        if (authenticatedUser == null) {
            LOG.debug("FORBIDDING ACCESS: not authenticated");
            throw new WebApplicationException(
                    "The SSL connection did not correctly authenticate you as a trusted user. Did you use SSL client authentication?",
                    Response.Status.FORBIDDEN);
        }
        // The remapped identity may differ from the authenticated one depending on the requested
        // target, and the comparison below uses the remapped value.
        authenticatedUser = configuration.modifyAuthenticatedUser(request, authenticatedUser, requestedUserUrn);

        // Access is granted when the (remapped) caller is the target, or when the request carries
        // ADMIN access; any other combination gives 403.
        if ((!authenticatedUser.equals(requestedUserUrn)) &&
                (!configuration.hasAccess(JFedRestApiConfiguration.Access.ADMIN, request))) {
            LOG.debug("FORBIDDING ACCESS: You are authenticated as user " + authenticatedUser
                    + ". You cannot request the speaksFor credential for " + requestedUserUrn);
            throw new WebApplicationException("You are authenticated as user " + authenticatedUser
                    + ". You cannot request the speaksFor credential for " + requestedUserUrn,
                    Response.Status.FORBIDDEN);
        }

        // The lookup uses the URN of this service's own configured user, so only credentials
        // registered against that identity are found.
        final GeniUrn serviceUser = configuration.getUser().getUserUrn();
        final SpeaksForCredential res = speaksForCredentialDoa.find(serviceUser, requestedUserUrn);

        // A null result from the DAO becomes 404 rather than an empty JSON body.
        if (res == null) {
            throw new WebApplicationException("No valid speaksFor credential known for " + requestedUserUrn, Response.Status.NOT_FOUND);
        }

        return res;
    }

    @POST
    @Consumes(MediaType.APPLICATION_XML)
    @ApiOperation("Register a SpeaksFor credential to the server")
    @ApiResponses({
            @ApiResponse(code = 403, message = "You are not correctly authenticated, or the " +
                    "provided SpeaksFor credential is for another user.")
    })
    @Timed
    public Response postSpeaksForCredential(
            String speaksForCredentialXml,
            @Context HttpServletRequest request) {

        // Authentication is checked before the body is parsed, so an unauthenticated caller gets
        // 403 even when the XML is invalid.
        GeniUrn authenticatedUser = configuration.getAuthenticatedUser(request);
        if (authenticatedUser == null) {
            LOG.debug("FORBIDDING ACCESS: not authenticated");
            throw new WebApplicationException(
                    "The SSL connection did not correctly authenticate you as a trusted user. Did you use SSL client authentication?",
                    Response.Status.FORBIDDEN);
        }

        AnyCredential anyCredential;
        try {
            // createAutoDetect chooses the credential class from the XML content, and the label
            // names the sender for use in messages; a CredentialException is logged and turned
            // into 400.
            anyCredential = AnyCredential.createAutoDetect(
                    "credential received from " + authenticatedUser, speaksForCredentialXml);
        } catch (CredentialException e) {
            LOG.error("Error parsing credential", e);
            throw new WebApplicationException("Error parsing credential", Response.Status.BAD_REQUEST);
        }

        // checkSpeaksForCredential throws a WebApplicationException on any failed check, so
        // reaching the next line means the credential passed every check and the spoken-for URN is
        // known.
        GeniUrn spokenForUser = checkSpeaksForCredential(anyCredential, request, configuration);
        authenticatedUser = configuration.modifyAuthenticatedUser(request, authenticatedUser, spokenForUser);

        // Unlike the GET path, the ADMIN check here is done against the remapped URN rather than
        // against the request.
        if ((!authenticatedUser.equals(spokenForUser)) &&
                (!configuration.hasAccess(JFedRestApiConfiguration.Access.ADMIN, authenticatedUser))) {
            LOG.debug("FORBIDDING ACCESS: You are authenticated as user " + authenticatedUser
                    + ". You cannot post a speaksFor credential for " + spokenForUser);
            throw new WebApplicationException("You are authenticated as user " + authenticatedUser
                    + ". You cannot post a speaksFor credential for " + spokenForUser,
                    Response.Status.FORBIDDEN);
        }

        final GeniUser serviceUser = this.configuration.getUser();

        // The XML is stored exactly as received, together with the expiry date read from the
        // parsed credential, under the service user and spoken-for pair.
        speaksForCredentialDoa.upsert(
                serviceUser.getUserUrn(),
                spokenForUser,
                anyCredential.getExpiresDate(),
                speaksForCredentialXml);

        URI uri = getUri(spokenForUser);

        // Returns 201 Created with a Location pointing at the GET path for the spoken-for user.
        return Response.created(uri).build();
    }

    /**
     * Static, with the configuration passed in, so it can be called without a resource instance;
     * the checks run in a fixed order and each failure throws, with the spoken-for URN returned
     * only when all pass.
     */
    public static GeniUrn checkSpeaksForCredential(AnyCredential anyS4Credential,
                                                        HttpServletRequest request,
                                                        JFedRestApiConfiguration configuration) {
        // A null credential gives 400 rather than a NullPointerException in the checks below.
        if (anyS4Credential == null) {
            throw new WebApplicationException(
                    "Experiment.speaksForCredential is not a valid credential. (got null after parsing)",
                    Response.Status.BAD_REQUEST);
        }

        // Every non-ABAC credential is rejected with 400; an SFA credential that is not speaksFor
        // only gets a longer message naming both problems.
        if (!(anyS4Credential instanceof AbacCredential)) {
            if(anyS4Credential instanceof SfaCredential) {
                final SfaCredential s4abac = (SfaCredential) anyS4Credential;
                if (!s4abac.isSpeaksFor()) {
                    throw new WebApplicationException(
                            "Experiment.speaksForCredential is a valid " + anyS4Credential.getClass().getName()
                                    + " credential, but only ABAC speaksFor credentials are currently supported. "
                                    + "Additionally, the SfaCredential does not appear to be a speaksFor credential.",
                            Response.Status.BAD_REQUEST);
                }
            }
            throw new WebApplicationException(
                    "Experiment.speaksForCredential is a valid " + anyS4Credential.getClass().getName()
                            + " credential, but only AbacCredential is currently supported.",
                    Response.Status.BAD_REQUEST);
        }

        final AbacCredential s4abac = (AbacCredential) anyS4Credential;
        if (!s4abac.isSpeaksFor()) {
            throw new WebApplicationException(
                    "Experiment.speaksForCredential is a valid ABAC credential, but it is not a speaksFor credential (which is required).",
                    Response.Status.BAD_REQUEST);
        }

        final Date now = new Date();
        // A credential without an expiry date passes this check; only a date strictly before now
        // is rejected.
        if ((s4abac.getExpiresDate() != null) && (s4abac.getExpiresDate().before(now))) {
            throw new WebApplicationException(
                    "Experiment.speaksForCredential expired at " + s4abac.getExpires(),
                    Response.Status.BAD_REQUEST);
        }



        //check if the speaks_for credential really authorises this server to speak for somebody
        final GeniUser serviceUser = configuration.getUser();
        // The first certificate of the service user's chain is taken as the service's own
        // certificate, so the chain must not be empty.
        final X509Certificate serviceUserCert = (X509Certificate) serviceUser.getClientCertificateChain().get(0);
        final String serviceUserId = AbacCredential.generateKeyId(serviceUserCert);
        String speakingId = s4abac.getTailKeyId();

        // The credential's tail key id must equal the id generated from this service's
        // certificate, meaning the credential delegates to this service's key; otherwise the 400
        // message carries the certificate in PEM so the user knows whom to authorise.
        if (!speakingId.equals(serviceUserId)) {
            String serviceUserCertPem;
            serviceUserCertPem = KeyUtil.x509certificateToPem(serviceUserCert);

            throw new WebApplicationException(
                    "Experiment.speaksForCredential is a valid ABAC speaksFor credential, " +
                            "however, it does not allow speaking by the correct user. " +
                            "You need to allow the following user to speak for you to use this service:\n" +
                            serviceUserCertPem,
                    Response.Status.BAD_REQUEST);
        }
        // end validate correct speaks_for credential


        // check if authenticated user is (possibly mapped) equal to the one that the speaks_for attests.
        // otherwise, a user could use the speaks_for cert from somebody else
        GeniUrn authenticatedUser = configuration.getAuthenticatedUser(request);
        // The authenticated user is resolved again here because the method is static and receives
        // only the request.
        if (authenticatedUser == null) {
            LOG.debug("FORBIDDING ACCESS: not authenticated");
            throw new WebApplicationException(
                    "The SSL connection did not correctly authenticate you as a trusted user. Did you use SSL client authentication?",
                    Response.Status.FORBIDDEN);
        }

        // A credential with no derivable spoken-for URN gives 400, before the remapping and
        // comparison that need it.
        GeniUrn spokenForUser = s4abac.getSpokenForUrn();
        if (spokenForUser == null) {
            throw new WebApplicationException(
                    "Experiment.speaksForCredential is a valid ABAC speaksFor credential, " +
                            "however the speaks_for user could not be derived from it.",
                    Response.Status.BAD_REQUEST);
        }

        authenticatedUser = configuration.modifyAuthenticatedUser(request, authenticatedUser, spokenForUser);


        // If not the same user, only allow if authenticated user has ADMIN right
        // or is mapped to the spoken-for user
        if ((!authenticatedUser.equals(spokenForUser)) &&
                (!configuration.hasAccess(JFedRestApiConfiguration.Access.ADMIN, request))) {

            // The test-user mapping is looked up by the caller's URN string; with a mapping {"A"
            // to "B"}, caller A may post a credential for B, while a missing mapping or one
            // pointing elsewhere gives 403.
            String mappedUser =
                    configuration.getTestuserMapping() == null ?
                            null : configuration.getTestuserMapping().get(authenticatedUser.toString());
            LOG.debug("User " + authenticatedUser + " mapped to " + mappedUser);
            if (mappedUser == null || !mappedUser.equals(spokenForUser.toString())) {
                LOG.debug("FORBIDDING ACCESS: you may not use another users speaksFor credential. Details: "
                        + "Experiment.speaksForCredential is a valid ABAC speaksFor credential, "
                        + "however it authorizes this service to speak for user \"" + spokenForUser + "\", "
                        + "while you are authenticated as user \"" + authenticatedUser + "\". ");
                throw new WebApplicationException("Access denied: you may not use another users speaksFor credential. Details: "
                        + "Experiment.speaksForCredential is a valid ABAC speaksFor credential, "
                        + "however it authorizes this service to speak for user \"" + spokenForUser + "\", "
                        + "while you are authenticated as user \"" + authenticatedUser + "\". ",
                        Response.Status.FORBIDDEN);
            }
        }

        // Validate the expiration time of the signer certificate.
        try {
            // Every signer certificate must be inside its validity period; a CredentialException
            // from reading the signers becomes 400, while validity failures become 403 in the
            // helper.
            for (X509Certificate certificate : s4abac.getSignerCertificates()) {
                checkValidSpeaksForSignerX509Certificate(certificate);
            }
        } catch (CredentialException e) {
            throw new WebApplicationException("Invalid speaks_for credential", e, Response.Status.BAD_REQUEST);
        }

        return spokenForUser;
    }

    /**
     * checkValidity compares the certificate against the current time; only the expired case is
     * logged before both cases are turned into 403.
     */
    private static void checkValidSpeaksForSignerX509Certificate(final X509Certificate certificate) {
        try {
            certificate.checkValidity();
        } catch (CertificateExpiredException e) {
            LOG.error("The signer certificate in the speaks_for credential has expired."
                    + "(NotAfter= " + certificate.getNotAfter() + ")", e
            );
            throw new WebApplicationException(
                    "The signer certificate in the speaks_for credential has expired."
                            + " (NotAfter= " + certificate.getNotAfter() + ")", e,
                    Response.Status.FORBIDDEN);
        } catch (CertificateNotYetValidException e) {
            throw new WebApplicationException(
                    "The signer certificate in the speaks_for credential is not yet valid"
                            + " (NotBefore=" + certificate.getNotBefore() + ")",
                    e,
                    Response.Status.FORBIDDEN);
        }
    }



    /**
     * Builds the location of the GET endpoint for one user: with base "/api" the result is
     * "/api/speaksfor/<tla>/<name>", and with no or blank base a relative
     * "speaksfor/<tla>/<name>".
     */
    public URI getUri(GeniUrn speakingFor) {
        URI uri = null;

        String base = null;
        if ((configuration != null) && (configuration.getBaseUrl() != null) && (!configuration.getBaseUrl().trim().isEmpty())) {
            base = configuration.getBaseUrl();
        }
        // Appending the slash lets a base given with or without a trailing slash produce the same
        // URI.
        if (base != null && !base.endsWith("/")) {
            base = base + "/";
        }

        // The assert only runs when assertions are enabled; otherwise a null URN fails on the
        // method call below.
        assert speakingFor != null;

        try {
            // The authority part omits any sub-authority, because
            // getEncodedTopLevelAuthority_withoutSubAuth is used here rather than the form the
            // no-argument get passes on.
            uri = new URI((base == null ? "" : base) + "speaksfor/" +
                    speakingFor.getEncodedTopLevelAuthority_withoutSubAuth() + "/" +
                    speakingFor.getEncodedResourceName());
        } catch (URISyntaxException e) {
            // On a URISyntaxException the error is logged and null is returned instead of
            // throwing.
            LOG.error("Error when adding URI", e);
        }
        return uri;
    }

    /**
     * Sets the builder's URI from its own speakingFor value and returns the same builder so calls
     * can be chained.
     */
    public SpeaksForCredentialBuilder addUri(SpeaksForCredentialBuilder speaksForCredentialBuilder) {
        final GeniUrn speakingFor = speaksForCredentialBuilder.getSpeakingFor();
        assert speakingFor != null;

        speaksForCredentialBuilder.setUri(getUri(speakingFor));

        return speaksForCredentialBuilder;
    }

}
