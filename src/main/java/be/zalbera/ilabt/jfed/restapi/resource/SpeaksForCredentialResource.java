/*
 * Serves the /speaksfor endpoints: GET returns the stored speaks-for credential for the caller or
 * a named user, and POST parses, validates and stores one. Each entry point reads the
 * authenticated user URN from the request, passes it through
 * configuration.modifyAuthenticatedUser, and answers 403 unless the adjusted user matches the
 * target user or has ADMIN access. checkSpeaksForCredential is the shared validator and needs only
 * its arguments. It demands an unexpired ABAC speaks-for credential whose tail key id is this
 * service's own key id, with signer certificates inside their validity period. The DAO keys stored
 * credentials by service user URN plus spoken-for user URN.
 */
package be.zalbera.ilabt.jfed.restapi.resource;

import be.zalbera.ilabt.jfed.lowlevel.AbacCredential;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.CredentialException;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.SfaCredential;
import be.zalbera.ilabt.jfed.restapi.JFedRestApiConfiguration;
import be.zalbera.ilabt.jfed.restapi.dao.SpeaksForCredentialDao;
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
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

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
@Api(value = "speaksfor")
@Produces(MediaType.APPLICATION_JSON)
public class SpeaksForCredentialResource {
    private static final Logger LOG = LoggerFactory.getLogger(SpeaksForCredentialResource.class);

    @Context
    UriInfo uriInfo;

    /**
     * Supplies the service's own GeniUser, the identity adjustment, the access checks, the
     * test-user mapping and the URI tool.
     */
    private final JFedRestApiConfiguration configuration;
    /**
     * Stores credentials under the pair (service user URN, spoken-for user URN).
     */
    private final SpeaksForCredentialDao speaksForCredentialDao;


    public SpeaksForCredentialResource(JFedRestApiConfiguration configuration,
                                       SpeaksForCredentialDao speaksForCredentialDao
    ) {
        this.configuration = configuration;
        this.speaksForCredentialDao = speaksForCredentialDao;
    }

    /**
     * Splits the caller's own URN into its encoded parts and reuses the path-based get, so both
     * GET routes apply the same access rule and lookup. For example,
     * urn:publicid:IDN+example.org+user+alice becomes tld "example.org" and username "alice".
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Request a SpeaksFor certificate for yourself")
    @ApiResponses(value = @ApiResponse(code = 403, message = "You do not have the necessary permissions to perform this action"))
    @Timed
    public SpeaksForCredential get(@Context HttpServletRequest request) {
        GeniUrn authenticatedUser = JFedRestApiConfiguration.getAuthenticatedUser(request);
        // A null URN means the request carries no authenticated user, so the request is refused
        // before any lookup.
        if (authenticatedUser ==null) {
            LOG.debug("FORBIDDING ACCESS: not authenticated");
            throw new WebApplicationException("The SSL connection did not correctly authenticate you as a trusted user. Did you use SSL client authentication?", Response.Status.FORBIDDEN);
        }

        return get(authenticatedUser.getEncodedTopLevelAuthority(),
                authenticatedUser.getEncodedResourceName(),
                request);
    }

    @GET
    @Path("{tld}/{username}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Request a SpeaksFor certificate for somebody else")
    @ApiResponses(value = @ApiResponse(code = 403, message = "You do not have the necessary permissions to perform this action"))
    @Timed
    public SpeaksForCredential get(@NotNull @PathParam("tld") String tld,
                                   @NotNull @PathParam("username") String username,
                                   @Context HttpServletRequest request) {
        // Rebuilds the target URN with the fixed type "user" from the still-encoded path segments.
        GeniUrn requestedUserUrn = GeniUrn.createGeniUrnFromEncodedParts(tld, "user", username);

        GeniUrn authenticatedUser = JFedRestApiConfiguration.getAuthenticatedUser(request);
        if (authenticatedUser ==null) {
            LOG.debug("FORBIDDING ACCESS: not authenticated");
            throw new WebApplicationException("The SSL connection did not correctly authenticate you as a trusted user. Did you use SSL client authentication?", Response.Status.FORBIDDEN);
        }
        // The check below uses the identity returned here, which may differ from the one taken
        // from the request.
        authenticatedUser = configuration.modifyAuthenticatedUser(request, authenticatedUser, requestedUserUrn);
        // Access is allowed only for your own credential, unless the request has ADMIN access.
        if (!authenticatedUser.equals(requestedUserUrn)
                && !configuration.hasAccess(JFedRestApiConfiguration.Access.ADMIN, request)) {
            LOG.debug("FORBIDDING ACCESS: You are authenticated as user " + authenticatedUser + ". You cannot request the speaksFor credential for " + requestedUserUrn);
            throw new WebApplicationException("You are authenticated as user " + authenticatedUser + ". " +
                    "You cannot request the speaksFor credential for " + requestedUserUrn, Response.Status.FORBIDDEN);
        }

        final GeniUrn serviceUser = configuration.getUser().getUserUrn();
        // The key includes the service's own URN, so only credentials delegating to this service
        // identity are found.
        SpeaksForCredential res = speaksForCredentialDao.find(serviceUser, requestedUserUrn);
        // An unknown pair yields 404 rather than an empty body.
        if (res == null) {
            throw new WebApplicationException("No valid speaksFor credential known for "+requestedUserUrn, Response.Status.NOT_FOUND);
        }
        return res;
    }

    /**
     * Accepts raw credential XML. The order is parse (400 on failure), then validate, then the
     * access check, then upsert, then 201 Created with a Location URI.
     */
    @POST
    @Consumes("application/xml")
    @ApiOperation(value = "Register a SpeaksFor credential to the server")
    @ApiResponses(value = @ApiResponse(code = 403, message = "You are not correctly authenticated, or the provided SpeaksFor credential is for another user."))
    @Timed
    public Response postSpeaksForCredential(final String speaksForCredentialXml,
                                             @Context HttpServletRequest request) {

        GeniUrn authenticatedUser = JFedRestApiConfiguration.getAuthenticatedUser(request);
        if (authenticatedUser ==null) {
            LOG.debug("FORBIDDING ACCESS: not authenticated");
            throw new WebApplicationException("The SSL connection did not correctly authenticate you as a trusted user. Did you use SSL client authentication?", Response.Status.FORBIDDEN);
        }


        final AnyCredential anyCredential;
        try {
            // The comment argument only labels the credential with its sender. The parse cause is
            // logged but not returned to the client.
            anyCredential = AnyCredential.createAutoDetect("credential received from "+ authenticatedUser, speaksForCredentialXml);
        } catch (CredentialException e) {
            LOG.error("Error parsing credential", e);
            throw new WebApplicationException("Error parsing credential", Response.Status.BAD_REQUEST);
        }


        // This already enforces the identity rule, including the test-user mapping, and yields the
        // user the credential speaks for.
        GeniUrn spokenForUser = checkSpeaksForCredential(anyCredential, request, configuration);

        authenticatedUser = configuration.modifyAuthenticatedUser(request, authenticatedUser, spokenForUser);
        // Here ADMIN access is checked against the adjusted user URN, while the other checks in
        // this class pass the request.
        if (!authenticatedUser.equals(spokenForUser)
                && !configuration.hasAccess(JFedRestApiConfiguration.Access.ADMIN, authenticatedUser)) {
            LOG.debug("FORBIDDING ACCESS: You are authenticated as user " + authenticatedUser + ". You cannot post a speaksFor credential for " + spokenForUser);
            throw new WebApplicationException("You are authenticated as user " + authenticatedUser + ". " +
                    "You cannot post a speaksFor credential for " + spokenForUser, Response.Status.FORBIDDEN);
        }

        final GeniUser serviceUser = configuration.getUser();
        // Upsert means a later POST for the same pair replaces the stored XML and expiry. The
        // expiry may be null, because validation accepts credentials without one.
        speaksForCredentialDao.upsert(serviceUser.getUserUrn(),
                spokenForUser,
                anyCredential.getExpiresDate(),
                speaksForCredentialXml);

        // getUri derives the Location from the spoken-for URN alone.
        URI uri = getUri(spokenForUser);
        return Response.created(uri).build();
    }

    /**
     * The checks run in a fixed order, and the first failure throws: null, non-ABAC or
     * non-speaks-for, expired, wrong tail key, unauthenticated, no spoken-for URN, identity
     * mismatch, then signer certificate validity. Content problems give 400, and identity or
     * certificate-period problems give 403. On success it returns the spoken-for URN.
     */
    public static GeniUrn checkSpeaksForCredential(final AnyCredential anyS4Credential,
                                                  HttpServletRequest request,
                                                  JFedRestApiConfiguration configuration) {
        if (anyS4Credential==null) {
            throw new WebApplicationException("Experiment.speaksForCredential is not a valid credential. (got null after parsing)", Response.Status.BAD_REQUEST);
        }

        // Every non-ABAC credential is rejected with 400. An SFA credential that is not a
        // speaks-for credential gets a message saying both problems.
        if (!(anyS4Credential instanceof AbacCredential)) {
            if (anyS4Credential instanceof SfaCredential
                    && !((SfaCredential)anyS4Credential).isSpeaksFor())
                throw new WebApplicationException("Experiment.speaksForCredential is a valid " + anyS4Credential.getClass().getName() + " credential, but only ABAC speaksFor credentials are currently supported. Additionally, the SfaCredential does not appear to be a speaksFor credential.", Response.Status.BAD_REQUEST);
            else
                throw new WebApplicationException("Experiment.speaksForCredential is a valid " + anyS4Credential.getClass().getName() + " credential, but only AbacCredential is currently supported.", Response.Status.BAD_REQUEST);
        }

        AbacCredential s4abac = (AbacCredential)anyS4Credential;
        if (!s4abac.isSpeaksFor()) {
            throw new WebApplicationException("Experiment.speaksForCredential is a valid ABAC credential, but it is not a speaksFor credential (which is required).", Response.Status.BAD_REQUEST);
        }

        final Date now = new Date();
        // A missing expiry counts as never expiring. An expiry exactly equal to now is not
        // before(now), so it still passes.
        if (s4abac.getExpiresDate()!=null)
            if (s4abac.getExpiresDate().before(now))
                throw new WebApplicationException("Experiment.speaksForCredential expired at "+s4abac.getExpires(), Response.Status.BAD_REQUEST);

        final GeniUser serviceUser = configuration.getUser();
        // The first certificate of the service's chain is its own. The credential's tail key id
        // must equal this certificate's key id, which means the credential must let this service
        // speak.
        final X509Certificate serviceUserCert = serviceUser.getClientCertificateChain().get(0);
        final String serviceUserId = AbacCredential.generateKeyId(serviceUserCert);
        final String speakingId = s4abac.getTailKeyId();
        if (!speakingId.equals(serviceUserId)) {
            final String serviceUserCertPem;
            // The error body carries this service's certificate as PEM, so the user can issue a
            // credential naming it.
            serviceUserCertPem = KeyUtil.x509certificateToPem(serviceUserCert);
            throw new WebApplicationException("Experiment.speaksForCredential is a valid ABAC speaksFor credential, however, it does not allow speaking by the correct user. " +
                    "You need to allow the following user to speak for you to use this service:\n"
                    + serviceUserCertPem, Response.Status.BAD_REQUEST);
        }

        // Authentication is checked only after the content checks, so an unauthenticated caller
        // with a malformed credential receives 400 rather than 403.
        GeniUrn authenticatedUser = JFedRestApiConfiguration.getAuthenticatedUser(request);
        if (authenticatedUser ==null) {
            LOG.debug("FORBIDDING ACCESS: not authenticated");
            throw new WebApplicationException("The SSL connection did not correctly authenticate you as a trusted user. Did you use SSL client authentication?", Response.Status.FORBIDDEN);
        }

        GeniUrn spokenForUser = s4abac.getSpokenForUrn();
        if (spokenForUser==null) {
            throw new WebApplicationException("Experiment.speaksForCredential is a valid ABAC speaksFor credential, however the speaks_for user could not be derived from it.", Response.Status.BAD_REQUEST);
        }

        // The adjusted identity, not the raw one from the request, is compared with the spoken-for
        // user.
        authenticatedUser = configuration.modifyAuthenticatedUser(request, authenticatedUser, spokenForUser);
        if (!authenticatedUser.equals(spokenForUser)
                && !configuration.hasAccess(JFedRestApiConfiguration.Access.ADMIN, request)) {
            // As a last resort, the test-user mapping may map the authenticated URN string to a
            // spoken-for URN string. For example, a mapping from alice's URN to bob's URN lets
            // alice use bob's credential. Strings are compared with toString, so the mapping must
            // hold exactly the URN text.
            String mappedUser = configuration.getTestuserMapping()==null ? null : configuration.getTestuserMapping().get(authenticatedUser.toString());
            LOG.debug("User "+ authenticatedUser +" mapped to "+ mappedUser);
            if (mappedUser==null || !mappedUser.equals(spokenForUser.toString())) {
                LOG.debug("FORBIDDING ACCESS: you may not use another users speaksFor credential. " +
                        "Details: Experiment.speaksForCredential is a valid ABAC speaksFor credential, " +
                        "however it authorizes this service to speak for user \"" + spokenForUser +  "\", " +
                        "while you are authenticated as user \"" + authenticatedUser + "\". ");
                throw new WebApplicationException("Access denied: you may not use another users speaksFor credential. " +
                        "Details: Experiment.speaksForCredential is a valid ABAC speaksFor credential, " +
                        "however it authorizes this service to speak for user \"" + spokenForUser +  "\", " +
                        "while you are authenticated as user \"" + authenticatedUser + "\". ",
                        Response.Status.FORBIDDEN);
            }
        }

        final List<X509Certificate> signerCerts;
        try {
            // A failure to extract the signer certificates is a malformed credential and gives
            // 400.
            signerCerts = s4abac.getSignerCertificates();
        } catch (CredentialException e) {
            throw new WebApplicationException("Invalid speaks_for credential", e, Response.Status.BAD_REQUEST);
        }
        // Each signer certificate must be valid at this moment. An empty list passes without any
        // check.
        for (X509Certificate certificate : signerCerts) {
            checkValidSpeaksForSignerX509Certificate(certificate);
        }

        return spokenForUser;
    }

    /**
     * Turns the two checkValidity failures into 403 responses with the relevant bound. Only expiry
     * is also logged at error level.
     */
    private static void checkValidSpeaksForSignerX509Certificate(X509Certificate certificate) {
        try {
            //throws if outside valid period
            certificate.checkValidity();
        } catch (CertificateExpiredException e) {
            LOG.error("The signer certificate in the speaks_for credential has expired." +
                    "(NotAfter= " + certificate.getNotAfter() + ")", e);
            throw new WebApplicationException("The signer certificate in the speaks_for credential has expired. " +
                    "(NotAfter= " + certificate.getNotAfter() + ")", e, Response.Status.FORBIDDEN);
        } catch (CertificateNotYetValidException e) {
            throw new WebApplicationException("The signer certificate in the speaks_for credential is not yet valid " +
                    "(NotBefore=" + certificate.getNotBefore() + ")", e, Response.Status.FORBIDDEN);
        }
    }

    /**
     * Builds a throwaway builder with only speakingFor set and lets the URI tool derive its URI.
     */
    public URI getUri(GeniUrn speakingFor) {
        SpeaksForCredentialBuilder builder = new SpeaksForCredentialBuilder();
        builder.setSpeakingFor(speakingFor);
        configuration.getUriTool().setUriRecursive(builder);
        return builder.getUri();
    }

    /**
     * Fills in the URI on the given builder through the URI tool and returns what setUriRecursive
     * returns. The assert runs only when assertions are enabled.
     */
    public SpeaksForCredentialBuilder addUri(SpeaksForCredentialBuilder speaksForCredentialBuilder) {
        GeniUrn speakingFor = speaksForCredentialBuilder.getSpeakingFor();
        assert speakingFor != null;

        return configuration.getUriTool().setUriRecursive(speaksForCredentialBuilder);
    }

}
