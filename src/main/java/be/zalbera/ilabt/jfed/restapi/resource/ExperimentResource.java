/*
 * Exposes a JAX-RS endpoint under /experiment that creates experiments, reports their status,
 * deletes them and extends their expiry. Each experiment is a slice that a JFedExperimenterApi
 * client manages for one user through a speaks-for credential. Creation authenticates the caller
 * and resolves a credential, either from the request or from the credential store. It then inserts
 * a DB row, builds a client, creates the slice and slivers, and updates the row with what the
 * client reports. GET, DELETE and PUT load the stored Experiment through experimentCache and check
 * the caller against owner and sharedWith. They then obtain a client from
 * jFedExperimenterApiCache, which rebuilds the client and recovers the slice on a miss, run the
 * remote action, and write the client's state back to the DB and cache through
 * syncDBExperimentToClient. Each call records its timing and remote calls as debug data and puts
 * the experiment id into the SLF4J MDC.
 */
package be.zalbera.ilabt.jfed.restapi.resource;

import be.zalbera.ilabt.jfed.espec.bundle.BundleFetcher;
import be.zalbera.ilabt.jfed.espec.bundle.ESpecBundle;
import be.zalbera.ilabt.jfed.espec.filefetcher.FileFetcher;
import be.zalbera.ilabt.jfed.espec.model.FileSource;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.CredentialException;
import be.zalbera.ilabt.jfed.lowlevel.SimpleGeniUserWithSpeaksFor;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;
import be.zalbera.ilabt.jfed.restapi.JFedRestApiConfiguration;
import be.zalbera.ilabt.jfed.restapi.dao.ExperimentDao;
import be.zalbera.ilabt.jfed.restapi.dao.SpeaksForCredentialDao;
import be.zalbera.ilabt.jfed.restapi.debugdata.ClientApiCallDDCollector;
import be.zalbera.ilabt.jfed.restapi.debugdata.DebugDataManager;
import be.zalbera.ilabt.jfed.restapi.debugdata.ExperimentDDBuilder;
import be.zalbera.ilabt.jfed.restapi.debugdata.ServerResourceMethodDDBuilder;
import be.zalbera.ilabt.jfed.restapi.dropwizard.JFedRestApiSiftingAppenderFactory;
import be.zalbera.ilabt.jfed.restapi.jfedclient.JFedExperimenterApi;
import be.zalbera.ilabt.jfed.restapi.jfedclient.JFedExperimenterApiFactory;
import be.zalbera.ilabt.jfed.restapi.jfedclient.JFedExperimenterApiImpl;
import be.zalbera.ilabt.jfed.restapi.json.Experiment;
import be.zalbera.ilabt.jfed.restapi.json.ExperimentBuilder;
import be.zalbera.ilabt.jfed.restapi.json.SpeaksForCredential;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.IOUtils;

import com.codahale.metrics.annotation.Timed;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ExternalDocs;
import io.swagger.annotations.Info;
import io.swagger.annotations.License;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import jersey.repackaged.com.google.common.cache.CacheBuilder;
import jersey.repackaged.com.google.common.cache.CacheLoader;
import jersey.repackaged.com.google.common.cache.LoadingCache;
import jersey.repackaged.com.google.common.util.concurrent.UncheckedExecutionException;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Resource to manage Experiments
 */
@SwaggerDefinition(
    info = @Info(
            description = "This API allows you to allocate, provision and delete resources that are available through the GENI AM API.",
            version = "v2.0",
            title = "jFed REST API",
            license = @License(name = "MIT", url = "http://jfed.zalbera.be/about/#license")
    ),  schemes = SwaggerDefinition.Scheme.HTTPS,
        tags = {
                @Tag(name = "experiment", description = "Operations to create, update and delete experiments"),
                @Tag(name = "speaksfor", description = "Register speaksfor credentials"),
                @Tag(name = "user", description = "Access user information")
        },
    externalDocs = @ExternalDocs(value = "About the jFed REST API", url = "http://jfed.zalbera.be/restapi/"))
@Path("/experiment")
@Produces(MediaType.APPLICATION_JSON)
@Api(value = "experiment")
@Singleton
public class ExperimentResource {
    private final static Logger LOG = LoggerFactory.getLogger(ExperimentResource.class);
    // MDC key under which each handler puts the experiment id as a string, so that log lines
    // written later on the same thread carry it.
    private static final String MDC_EXPERIMENT_ID_KEY = "experimentId";
    // Filled in by JAX-RS from the request context.
    @SuppressWarnings("unused")
    @Context
    UriInfo uriInfo;

    private final JFedRestApiConfiguration configuration;
    private final ExperimentDao experimentDao;
    private final SpeaksForCredentialDao speaksForCredentialDao;
    private final DebugDataManager debugDataManager;
    // Turns speaks-for credential XML into an AnyCredential. It is used on the create path and by
    // the client cache loader, and it signals bad input with CredentialException.
    private final SpeakForCredentialParser speakForCredentialParser;
    // Used only by the jFedExperimenterApiCache loader to rebuild a client for a stored
    // experiment; createExperimentInternal constructs its client directly instead.
    private final JFedExperimenterApiFactory jFedExperimenterApiFactory;
    private final Map<String, JFedRestApiSiftingAppenderFactory> jFedRestApiAppenderFactoryByMDCKey;

    // Holds at most 100 stored experiments, each dropped 10 minutes after its last write. Explicit
    // put calls from create and sync count as writes and restart that clock. For example, an entry
    // put at minute 0 and not written again is evicted at minute 10 and reloaded from the DB on
    // the next get. Entries put directly do not go through the loader's validation below.
    LoadingCache<Long, Experiment> experimentCache = CacheBuilder.newBuilder()
                        .maximumSize(100)
                        .expireAfterWrite(10, TimeUnit.MINUTES)
                        .build(
                                new CacheLoader<Long, Experiment>() {
                                    // Runs on a cache miss, inside the caller's get. The
                                    // exceptions thrown here are unchecked, so callers receive
                                    // them wrapped in UncheckedExecutionException and unwrap them
                                    // with getRethrowableExecutionExceptionCause. That keeps 404
                                    // for an unknown id and 500 for a corrupt row.
                                    public Experiment load(Long experimentId) {
                                        assert experimentId != null;
                                        LOG.debug("CACHE MISS: Fetching Experiment " + experimentId + " from DB");
                                        Experiment experiment = experimentDao.findById(experimentId);
                                        if (experiment == null)
                                            throw new NotFoundException("No Experiment found with id " + experimentId);
                                        // Rejects a DAO result whose id differs from the requested
                                        // key, so that the cache never stores an experiment under
                                        // another experiment's id.
                                        if (!experiment.getId().equals(experimentId))
                                            throw new WebApplicationException("Experiment retrieved for id " + experimentId + " has mismatched id " + experiment.getId(), Response.Status.INTERNAL_SERVER_ERROR);
                                        // The create path inserts the row before the slice exists
                                        // and only writes the slice URN after
                                        // createSliceAndSlivers succeeds. A row from a creation
                                        // that failed midway therefore has no URN, and loading it
                                        // here fails with 500.
                                        if (experiment.getSliceUrn() == null)
                                            throw new WebApplicationException("No Slice in stored Experiment with id " + experimentId, Response.Status.INTERNAL_SERVER_ERROR);
                                        if (experiment.getSpeaksForCredential() == null)
                                            throw new WebApplicationException("No speaks_for credential in stored Experiment with id " + experimentId, Response.Status.INTERNAL_SERVER_ERROR);
                                        return experiment;
                                    }
                                });
    // Passes the current request's debug collector to the client cache loader. This works because
    // a LoadingCache runs its loader on the thread that calls get. If another thread is already
    // loading the same key, this thread waits and receives the client built with that other
    // thread's collector.
    private final ThreadLocal<ClientApiCallDDCollector> jFedExperimenterApiCacheClientApiCallDDCollector = new ThreadLocal<>();
    // Holds at most 100 clients, each dropped 60 minutes after it was written. The create path
    // puts its freshly built client here directly. A miss, for instance after eviction, builds a
    // new client from the stored experiment and recovers its slice, which costs remote calls.
    private LoadingCache<Long, JFedExperimenterApi> jFedExperimenterApiCache = CacheBuilder.newBuilder()
            .maximumSize(100)
            .expireAfterWrite(60, TimeUnit.MINUTES)
            .build(
                    new CacheLoader<Long, JFedExperimenterApi>() {
                        // Builds a client for a stored experiment. It loads the experiment through
                        // experimentCache, so the 404/500 checks of that loader apply. It then
                        // parses the stored credential, creates the client through the factory,
                        // attaches the requesting thread's collector and recovers the slice.
                        // Checked exceptions thrown here reach callers as ExecutionException,
                        // which they answer with 500 "Failed to recover slice". Unchecked ones
                        // arrive as UncheckedExecutionException.
                        public JFedExperimenterApi load(Long experimentId) throws Exception {
                            LOG.debug("CACHE MISS: CREATING NEW JFedExperimenterApi for Experiment with id " + experimentId);
                            Experiment experiment;
                            try {
                                // experimentCache.get raises ExecutionException only for a checked
                                // cause. The 404/500 WebApplicationExceptions of its loader arrive
                                // as UncheckedExecutionException, are not caught here, and leave
                                // this loader unchanged.
                                experiment = experimentCache.get(experimentId);
                            } catch (ExecutionException e) {
                                // rethrow the original cause if it is an Exception
                                if (e.getCause() != null) {
                                    // Unwrapping means the outer cache wraps the original cause
                                    // only once. A cause that is an Error rather than an Exception
                                    // is rethrown still inside its ExecutionException.
                                    if (e.getCause() instanceof Exception)
                                        throw (Exception) e.getCause();
                                    else
                                        throw e;
                                } else
                                    throw e;
                            }
                            // Building a client needs both the spoken-for user and the credential
                            // XML. The create path sets speakingFor on the builder and persists it
                            // with the update after slice creation.
                            if (experiment.getSpeakingFor() == null)
                                throw new WebApplicationException("No speaks_for credential in stored Experiment with id " + experimentId, Response.Status.INTERNAL_SERVER_ERROR);
                            if (experiment.getSpeaksForCredential() == null)
                                throw new WebApplicationException("No speaks_for_user in stored Experiment with id " + experimentId, Response.Status.INTERNAL_SERVER_ERROR);

                            // parse the stored speaksfor credential
                            AnyCredential speaksForCredential = speakForCredentialParser.parse("s4cred", experiment.getSpeaksForCredential());
                            // A CredentialException from the parse above leaves this loader as a
                            // checked exception, so a stored credential that no longer parses
                            // shows up at the call sites as a 500 "Failed to recover slice".
                            assert speaksForCredential != null;

                            JFedExperimenterApi jFedExperimenterApi;
                            try {
                                // Any IOException from the factory is reported as a missing login
                                // PEM file, with the configured filename written only to the
                                // server log.
                                jFedExperimenterApi = jFedExperimenterApiFactory.create(speaksForCredential, experiment.getSpeakingFor());
                            } catch (IOException e) {
                                LOG.error("Server config error: login PEM file not found: \"" + configuration.getSfaUserLoginPemFilename() + "\"", e);
                                throw new WebApplicationException("Server config error: login PEM file not found.", Response.Status.INTERNAL_SERVER_ERROR);
                            }
                            // The collector is the one the requesting thread set just before this
                            // lookup. Remote calls made by recoverSlice below are
                            // then recorded in that request's debug data.
                            ClientApiCallDDCollector requestCollector = jFedExperimenterApiCacheClientApiCallDDCollector.get();
                            // Without a collector set on this thread, the remote calls of
                            // recoverSlice are still made but are not recorded in any request's
                            // debug data.
                            if (requestCollector != null) {
                                jFedExperimenterApi.setClientApiCallDDCollector(requestCollector);
                            }
                            // Rebuilds the client's view of the existing slice from its URN before
                            // the client is cached, so every cached client is tied to a slice. If
                            // this throws, nothing is cached and the next get tries again.
                            jFedExperimenterApi.recoverSlice(experiment.getSliceUrn());
                            return jFedExperimenterApi;
                        }
                    });

    // Stores the injected collaborators and fails with a 500 WebApplicationException when no login
    // PEM filename is configured. The direct client construction in createExperimentInternal opens
    // that file, and the factory path reports its absence.
    @SuppressWarnings("unused")
    public ExperimentResource(
            JFedRestApiConfiguration configuration,
            ExperimentDao experimentDao,
            SpeaksForCredentialDao speaksForCredentialDao,
            DebugDataManager debugDataManager,
            Map<String, JFedRestApiSiftingAppenderFactory> jFedRestApiAppenderFactoryByMDCKey,
            SpeakForCredentialParser speakForCredentialParser,
            JFedExperimenterApiFactory jFedExperimenterApiFactory) {
        this.configuration = configuration;
        this.experimentDao = experimentDao;
        this.speaksForCredentialDao = speaksForCredentialDao;
        this.debugDataManager = debugDataManager;
        this.jFedRestApiAppenderFactoryByMDCKey = jFedRestApiAppenderFactoryByMDCKey;
        this.speakForCredentialParser = speakForCredentialParser;
        this.jFedExperimenterApiFactory = jFedExperimenterApiFactory;

        if (configuration.getSfaUserLoginPemFilename() == null) {
            LOG.error("Server config error: sfaUserLoginPemFilename option missing");
            throw new WebApplicationException("Server config error: sfaUserLoginPemFilename option missing", Response.Status.INTERNAL_SERVER_ERROR);
        }

    }


    /**
     * Create an experiment using an RSpec request.
     * @param experiment       Information of the experiment to create
     * @return                 An object containing at least the id to find back the experiment
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Create an experiment using an RSpec",
            notes = "")
    @ApiResponses(value = { @ApiResponse(code = 403, message = "You do not properly authenticate"),
                            @ApiResponse(code = 400, message = "No speaksfor credential is available to perform your request")
    })
    @Timed
    public Experiment createExperimentFromRspec(@Context HttpServletRequest request,
                                                @NotNull Experiment experiment,
                                                @QueryParam("full") @ApiParam(hidden = true) Boolean full) {
        // Passes no ESpec archive, so the request body must itself carry requestRspec; otherwise
        // createExperimentInternal answers 400.
        return createExperimentInternal(request, experiment, null, full);
    }

    /**
     * Create an experiment using an ESpec request.
     * @param multiPart       Information of the experiment to create, and also the archive with experiment description
     * @return                 An object containing at least the id to find back the experiment
     */
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Create an experiment using an ESpec",
            notes = "")
    @ApiResponses(value = {@ApiResponse(code = 403, message = "You do not properly authenticate"),
            @ApiResponse(code = 400, message = "No speaksfor credential is available to perform your request")
    })
    @Timed
    public Experiment createExperimentFromESpec(@Context HttpServletRequest request, FormDataMultiPart multiPart ) {
        // The "experiment" and "espec" parts are required and "full" is optional. Any
        // RuntimeException, including the 400s below, first triggers debugMultiPart logging and is
        // then rethrown unchanged.
        try {
            if(multiPart.getField("experiment")==null)
                throw new WebApplicationException("experiment is required as part of multipart form data", Response.Status.BAD_REQUEST);
            if(multiPart.getField("espec")==null)
                throw new WebApplicationException("espec is required as part of multipart form data", Response.Status.BAD_REQUEST);
            Boolean full;
            if (multiPart.getField("full") == null) {
                full = null;
            } else {
                // The part's content is converted to Boolean by Jersey's readers, so a missing
                // part gives null, which later counts the same as false.
                full =  multiPart.getField("full").getValueAs(Boolean.class);
            }
            Experiment experiment = multiPart.getField("experiment").getValueAs(Experiment.class);
            // The whole archive is read into memory before processing. An IOException while
            // reading becomes a 500, not a 400.
            InputStream especArchiveInputStream = multiPart.getField("espec").getValueAs(InputStream.class);
            byte[] especArchiveBytes;
            try {
                especArchiveBytes = IOUtils.streamToByteArray(especArchiveInputStream);
            } catch (IOException e) {
                throw new WebApplicationException("Error reading espec content", e, Response.Status.INTERNAL_SERVER_ERROR);
            }
            assert especArchiveBytes != null;
            // The "experiment" part must not also contain requestRspec, because
            // createExperimentInternal rejects a request that has both an RSpec and an ESpec.
            return createExperimentInternal(request, experiment, especArchiveBytes, full);
        } catch (RuntimeException e) {
            // Logs what was actually received before the original exception propagates, so a
            // malformed form can be diagnosed from the server log.
            debugMultiPart(multiPart);
            throw e;
        }
    }

    // For each form field, logs the number of parts and the first part's media type, simple flag,
    // byte size and content disposition. Measuring the size reads that part's content fully. An
    // IOException is logged with the field name and the loop moves on to the next field.
    private void debugMultiPart(FormDataMultiPart multiPart) {

        for (Map.Entry<String, List<FormDataBodyPart>> entry : multiPart.getFields().entrySet()) {
            String key = entry.getKey();
            List<FormDataBodyPart> bodyParts = entry.getValue();
            FormDataBodyPart bodyPart = bodyParts.get(0);
            InputStream content = bodyPart.getValueAs(InputStream.class);
            try {
                byte[] bytes = IOUtils.streamToByteArray(content);
                LOG.info("Got multipart \"" + key + "\" (" + bodyParts.size() + ") -> type=" + bodyPart.getMediaType() + " simple=" + bodyPart.isSimple() + " size="+bytes.length);
                if (bodyPart.getContentDisposition() != null) {
                    LOG.info("Got multipart \"" + key + "\" ContentDisposition -> type=" + bodyPart.getContentDisposition().getType() + " filename=" + bodyPart.getContentDisposition().getFileName());
                }
            } catch (IOException e) {
                LOG.error("FAILURE in multipart \"" + key + "\" (" + bodyParts.size() + ") -> type=" + bodyPart.getMediaType(), e);
            }
        }
    }

    // Orders the work as follows: authenticate (403), register the debug start, validate input
    // (400), resolve owner and credential, and insert the DB row to obtain an id. It then builds a
    // client, creates the slice and slivers, persists the results and fills both caches. Checks
    // come before the insert, so a rejected request leaves no row behind. Once the row exists,
    // every outcome passes through the finally block that closes and saves the debug record.
    public Experiment createExperimentInternal(@Context HttpServletRequest request,
                                               @NotNull Experiment experiment,
                                               @Nullable byte[] especArchiveBytes,
                                               Boolean full) {
        configuration.assureAccessAllowed(JFedRestApiConfiguration.Access.REST_API, request);
        GeniUrn authenticatedUser = JFedRestApiConfiguration.getAuthenticatedUser(request);
        // Requests without a client-certificate identity are refused before any debug data or DB
        // state is created.
        if (authenticatedUser == null) {
            LOG.debug("FORBIDDING ACCESS: not authenticated");
            throw new WebApplicationException("The SSL connection did not correctly authenticate you as a trusted user. Did you use SSL client authentication?", Response.Status.FORBIDDEN);
        }

        // Timing starts here, so a request that fails the validation below still has a registered
        // start.
        ServerResourceMethodDDBuilder serverResourceMethodDD = new ServerResourceMethodDDBuilder();
        serverResourceMethodDD.setMethod("POST");
        serverResourceMethodDD.setStart(new java.sql.Timestamp(System.currentTimeMillis()));
        debugDataManager.registerCallStart(serverResourceMethodDD);

        if (experiment == null) {
            throw new WebApplicationException("Must provide Experiment object", Response.Status.BAD_REQUEST);
        }
        // Exactly one RSpec source is allowed. With no requestRspec and no archive the answer is
        // 400, and with both present it is also 400.
        if (experiment.getRequestRspec() == null && especArchiveBytes == null)
            throw new WebApplicationException("Must provide Experiment object with either requestRspec or espec", Response.Status.BAD_REQUEST);
        if (experiment.getRequestRspec() != null && especArchiveBytes != null)
            throw new WebApplicationException("Must provide Experiment object with either requestRspec or espec, but not both", Response.Status.BAD_REQUEST);

        // The owner defaults to the caller. When the body names an owner,
        // configuration.modifyAuthenticatedUser may replace the effective caller, according to
        // rules kept in the configuration.
        GeniUrn experimentOwner = authenticatedUser;
        if (experiment.getOwner() != null) {
            experimentOwner = experiment.getOwner();
            authenticatedUser = configuration.modifyAuthenticatedUser(request, authenticatedUser, experimentOwner);
        }
        // A caller without ADMIN may only create experiments they own. For example, caller A
        // asking for owner B is refused with 403 unless modifyAuthenticatedUser returned B as the
        // effective caller.
        if (!experimentOwner.equals(authenticatedUser) && !configuration.hasAccess(JFedRestApiConfiguration.Access.ADMIN, authenticatedUser)) {
            LOG.debug("FORBIDDING ACCESS: You are authenticated as user " + authenticatedUser + ". You cannot create an Experiment owned by user " + experimentOwner);
            throw new WebApplicationException("You are authenticated as user " + authenticatedUser + ". You cannot create an Experiment owned by user " + experimentOwner, Response.Status.FORBIDDEN);
        }

        // Changes from here on are made on the builder, while experiment keeps the body's original
        // values. On the RSpec path, the later createSliceAndSlivers call reads requestRspec from
        // the body itself.
        ExperimentBuilder expBuilder = new ExperimentBuilder(experiment);

        ESpecBundle eSpecBundle;
        // Unpacks the archive, takes the source of its first listed RSpec, fetches that file's
        // bytes and decodes them as UTF-8. The text becomes requestRspec so that the DB row holds
        // the RSpec. The bundle itself is kept for createSliceAndSlivers. With an empty RSpec
        // list, get(0) throws IndexOutOfBoundsException, which is not one of the caught types.
        if (especArchiveBytes != null) {
            try {
                eSpecBundle = BundleFetcher.fetchArchive(especArchiveBytes);
                FileSource rspecSource = eSpecBundle.getExperimentSpecification().getRspecs().get(0).getSource();
                FileFetcher fileFetcher = new FileFetcher(rspecSource, eSpecBundle);
                byte[] rspecBytes = fileFetcher.fetchBytes();
                String eSpecRequestRspec = new String(rspecBytes, StandardCharsets.UTF_8);
                expBuilder.setRequestRspec(eSpecRequestRspec);
            } catch (ESpecBundle.ESpecBundleInitException | IOException e) {
                throw new WebApplicationException("Failed to fetch the Request RSpec referenced in the ESpec", e, Response.Status.INTERNAL_SERVER_ERROR);
            }
        } else {
            eSpecBundle = null;
        }

        String speaksForCredXmlString = experiment.getSpeaksForCredential();
        // The server's own user identity. The credential store is keyed by this user together with
        // the spoken-for user.
        GeniUrn serviceUser = configuration.getUser().getUserUrn();
        // A credential in the request is parsed (bad XML gives 400) and checked, and its
        // spoken-for user must equal the owner unless the request has ADMIN access. It is then
        // upserted with its expiry date, so that later creates for the same user can omit it.
        if (speaksForCredXmlString != null) {

            AnyCredential anyCredential;
            try {
                anyCredential = speakForCredentialParser.parse("credential received in create experiment call from " + authenticatedUser, speaksForCredXmlString);
            } catch (CredentialException e) {
                LOG.error("Error parsing credential", e);
                throw new WebApplicationException("Error parsing credential", Response.Status.BAD_REQUEST);
            }
            GeniUrn spokenForUser = SpeaksForCredentialResource.checkSpeaksForCredential(anyCredential, request, configuration);
            if (!experimentOwner.equals(spokenForUser) && !configuration.hasAccess(JFedRestApiConfiguration.Access.ADMIN, request)) {
                LOG.debug("FORBIDDING ACCESS: You are authenticated as user " + authenticatedUser + " and are creating an experiment as " + experimentOwner + ". You cannot use a speaksFor credential for " + spokenForUser);
                throw new WebApplicationException("You are authenticated as user " + authenticatedUser + " and are creating an experiment as " + experimentOwner + ". You cannot use a speaksFor credential for " + spokenForUser, Response.Status.FORBIDDEN);
            }

            speaksForCredentialDao.upsert(serviceUser, spokenForUser, anyCredential.getExpiresDate(), speaksForCredXmlString);
        } else {
            // Without a credential in the request, one stored earlier for the owner is used. If
            // none exists the answer is 400. If one is found its XML is copied into the builder,
            // because the body carried none.
            SpeaksForCredential res = speaksForCredentialDao.find(serviceUser, experimentOwner);
            if (res == null) {
                LOG.debug("BAD_REQUEST: no speaksfor know or in this request.");
                throw new WebApplicationException("Must provide Experiment object with speaksForCredential if no speaksfor credential has been registered", Response.Status.BAD_REQUEST);
            } else {
                LOG.debug("No speaksfor credential was provided, but there was one in the DB. It will be used.");
                speaksForCredXmlString = res.getCredentialXml();
                assert speaksForCredXmlString != null;
                expBuilder.setSpeaksForCredential(speaksForCredXmlString);
            }
        }
        // Both branches leave credential XML in the builder: the first through the copy of the
        // body, the second through the explicit setter.
        assert (expBuilder.getSpeaksForCredential()) != null;

        Instant expire;
        // Without a requested expiry, the slice is asked to expire two hours from now. A request
        // made at time T asks for T plus 120 minutes.
        if(experiment.getExpire() != null) {
            expire = experiment.getExpire().toInstant();
        } else {
            expire = ZonedDateTime.now()
                    .plusDays(0).plusHours(2).plusMinutes(0).plusSeconds(0) // <-- TODO make default config
                    .toInstant();
        }

        AnyCredential s4cred;
        try {
            assert speaksForCredXmlString != null;
            // The final credential XML, from the request or from the store, is parsed again so
            // that s4cred exists on both paths. On the request path this repeats the earlier
            // parse.
            s4cred = speakForCredentialParser.parse("s4cred", speaksForCredXmlString);
        } catch (CredentialException e) {
            LOG.error("Experiment.speaksForCredential is not a valid credential", e);
            throw new WebApplicationException("Experiment.speaksForCredential is not a valid credential: " + e.getMessage(), Response.Status.BAD_REQUEST);
        }

        // The returned user becomes speakingFor for the new client and experiment. For a stored
        // credential it equals the owner, because the lookup was keyed by the owner.
        GeniUrn spokenForUser = SpeaksForCredentialResource.checkSpeaksForCredential(s4cred, request, configuration);

        assert authenticatedUser != null;
        assert experimentOwner != null;
        assert spokenForUser.equals(experimentOwner);
        assert expBuilder.getRequestRspec() != null;
        assert expBuilder.getSpeaksForCredential() != null;

        LOG.debug("Caller is authorized");

        // The row is inserted as STARTING with creation time and owner set, so it exists before
        // any remote call is made.
        expBuilder.setOwner(experimentOwner);
        expBuilder.setCreated(new Timestamp(System.currentTimeMillis()));
        expBuilder.setStatus(Experiment.Status.STARTING);

        // The generated id is put into the builder so that every later create() snapshot, cache
        // entry and log context carries it.
        Long newExperimentId = experimentDao.insert(expBuilder.create());
        expBuilder.setId(newExperimentId);
        MDC.put(MDC_EXPERIMENT_ID_KEY, newExperimentId + "");

        // The debug record is built from the inserted snapshot and linked to this call's timing
        // record before any remote work starts.
        ExperimentDDBuilder experimentDD = new ExperimentDDBuilder(expBuilder.create());
        experimentDD.addServerResourceMethodDD(serverResourceMethodDD);
        debugDataManager.addExperiment(experimentDD);

        try {
            // Cached before the slice exists. Entries are replaced below as more fields become
            // known.
            experimentCache.put(newExperimentId, expBuilder.create());
            JFedExperimenterApi jFedExperimenterApi;
            try {
                File pemFile = new File(configuration.getSfaUserLoginPemFilename());
                // The client is built directly from the configured PEM file and the single parsed
                // credential. Both failures below become WebApplicationException and so keep their
                // 500 or 400 status through the outer catch.
                jFedExperimenterApi = new JFedExperimenterApiImpl(pemFile, null, Collections.singletonList(s4cred), spokenForUser);
            } catch (IOException e) {
                LOG.error("Server config error: login PEM file not found: \"" + configuration.getSfaUserLoginPemFilename() + "\"", e);
                throw new WebApplicationException("Server config error: login PEM file not found.", Response.Status.INTERNAL_SERVER_ERROR);
            } catch (SimpleGeniUserWithSpeaksFor.InvalidSpeaksForException e) {
                LOG.error("Speaksfor credential invalid", e);
                throw new WebApplicationException("Invalid speaksfor credential: " + e.getMessage(), e, Response.Status.BAD_REQUEST);
            }
            // Remote calls made by this client during creation are recorded under this request's
            // debug data.
            jFedExperimenterApi.setClientApiCallDDCollector(serverResourceMethodDD);


            // A name given in the body is used as is. Otherwise the name starts empty, so the
            // length test is false and the result is randChars(7 - 0), that is seven random
            // characters.
            String newSliceName;
            if (experiment.getSliceName() != null) {
                newSliceName = experiment.getSliceName();
            } else {
                newSliceName = "";
                if (newSliceName.length() > 4)
                    newSliceName = newSliceName.replaceAll("[aeuoiAEUOI]", "").substring(0, 4);
                newSliceName = newSliceName + randChars(7 - newSliceName.length());
            }

            expBuilder.setStatus(Experiment.Status.STARTING);
            expBuilder.setSpeakingFor(spokenForUser);
            expBuilder.setSliceName(newSliceName);
            // The cache now shows owner, status, speakingFor and slice name while the slice is
            // being created. The DB row gains these fields only with the update after creation.
            experimentCache.put(newExperimentId, expBuilder.create());

            assert experiment.getProject() != null;
            // Both variants use the same resolved expiry. The ESpec path passes the unpacked
            // bundle, and the RSpec path passes the body's RSpec text.
            if (eSpecBundle != null) {
                LOG.info("createSliceAndSlivers with ESpec");
                jFedExperimenterApi.createSliceAndSlivers(newSliceName, experiment.getProject(), eSpecBundle, expire);
            } else {
                LOG.info("createSliceAndSlivers with RSpec");
                jFedExperimenterApi.createSliceAndSlivers(newSliceName, experiment.getProject(), experiment.getRequestRspec(), expire);
            }

            assert jFedExperimenterApi.getExperimentController() != null;
            assert jFedExperimenterApi.getExperiment() != null;
            assert jFedExperimenterApi.getExperimentSlice() != null;
            assert jFedExperimenterApi.getSliceUrn() != null;

            // Project, name, URN, expiry and manifest are taken back from the client, so the
            // stored values are those the client reports rather than the requested ones.
            expBuilder.setProject(jFedExperimenterApi.getProject());
            expBuilder.setSliceName(jFedExperimenterApi.getSliceName());
            expBuilder.setSliceUrn(jFedExperimenterApi.getSliceUrn());
            expBuilder.setExpire(jFedExperimenterApi.getExpire());
            expBuilder.setManifestRspec(jFedExperimenterApi.getManifestRspec());

            // Persisting the slice URN and speakingFor makes the row loadable by both cache
            // loaders after eviction. Priming both caches lets the next call skip the DB read and
            // recoverSlice.
            Experiment dbRes = expBuilder.create();
            experimentDao.update(dbRes);
            experimentCache.put(newExperimentId, dbRes);
            jFedExperimenterApiCache.put(newExperimentId, jFedExperimenterApi);

            // Unless full is true, the request RSpec and credential XML are removed from the
            // response only. The row and cache entry keep them.
            if (full == null || !full) {
                expBuilder.setRequestRspec(null);
                expBuilder.setSpeaksForCredential(null);
            }
            addUri(expBuilder);
            return expBuilder.create();
        } catch (WebApplicationException e) {
            LOG.error("Exception handling " + getClass().getSimpleName() + " call", e);
            throw e;
        } catch (Throwable t) {
            LOG.error("Exception handling " + getClass().getSimpleName() + " call", t);
            throw new RuntimeException("Exception creating experiment", t);
        } finally {
            serverResourceMethodDD.setStop(new java.sql.Timestamp(System.currentTimeMillis()));
            debugDataManager.registerCallEnd(serverResourceMethodDD, experimentDD);
            debugDataManager.save(experimentDD);
        }
    }

    // 62 symbols: 26 lowercase letters, 26 uppercase letters and 10 digits.
    private static String randCharSet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    // One shared generator for all requests; java.util.Random instances are safe to use from
    // several threads.
    private static Random rand = new Random();
    // Returns len characters, each chosen uniformly from randCharSet. For len 7 that is seven
    // draws of an index from 0 to 61, and for len zero or below it returns the empty string.
    private static final String randChars(int len) {
        String res = "";
        for (int i = 0; i < len; ++i){
            int r = rand.nextInt(randCharSet.length());
            res += randCharSet.charAt(r);
        }
        return res;
    }

    // A RuntimeException cause is returned unchanged, keeping its HTTP status. A checked cause is
    // logged and wrapped as 500. With no cause, the exception itself is wrapped as 500. The cache
    // wraps an unchecked exception of its loader (e.g. the NotFoundException, 404) in an
    // UncheckedExecutionException, a checked one in an ExecutionException.
    private RuntimeException getRethrowableExecutionExceptionCause(Exception e, String failedActionDescription) {
        // unchecked causes are rethrown as-is, others are wrapped
        if (e.getCause() != null) {
            if (e.getCause() instanceof RuntimeException) {
                return ((RuntimeException) e.getCause());
            } else {
                // Only checked causes are logged here, because the returned exception replaces the
                // wrapper and would otherwise hide where the cause came from.
                LOG.error(failedActionDescription, e.getCause());
                return new WebApplicationException(failedActionDescription + ": " + e.getCause().getMessage(), e.getCause(), javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR);
            }
        } else {
            return new WebApplicationException(failedActionDescription + ": " + e.getMessage(), e, javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    // Loads the experiment (404 when unknown), authorizes the caller and obtains a client, which
    // on a cache miss means recovering the slice. It then refreshes status and writes the client's
    // view back through syncDBExperimentToClient. Errors raised before the inner try, such as a
    // missing experiment, are thrown before any debug end or save is recorded.
    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get the current status of an experiment",
            notes = "This action requests and returns the current status of all resources in the experiment")
    @Timed
    public Experiment getExperimentStatus(@NotNull @PathParam("id") Long id, @Context HttpServletRequest request, @QueryParam("full") @ApiParam(hidden = true)  Boolean full) {
        configuration.assureAccessAllowed(JFedRestApiConfiguration.Access.REST_API, request);
        assert id != null;

        ServerResourceMethodDDBuilder serverResourceMethodDD = new ServerResourceMethodDDBuilder();
        serverResourceMethodDD.setMethod("GET");
        serverResourceMethodDD.setStart(new java.sql.Timestamp(System.currentTimeMillis()));
        debugDataManager.registerCallStart(serverResourceMethodDD);

        final Experiment experiment;
        try {
            // A hit may return an entry up to 10 minutes old. Misses go through the loader, and
            // both wrapper types are unwrapped so a NotFoundException still reaches the client as
            // 404.
            experiment = experimentCache.get(id);
        } catch (ExecutionException | UncheckedExecutionException e) {
            throw getRethrowableExecutionExceptionCause(e, "Error getting Experiment with ID " + id);
        }
        assert experiment != null;
        assert experiment.getSliceUrn() != null;
        assert experiment.getId().equals(id);

        // Returns the experiment's debug record from the manager and refreshes it with the current
        // stored fields before this call is attached.
        ExperimentDDBuilder experimentDD = debugDataManager.getExperiment(experiment);
        experimentDD.setFromExperiment(experiment);
        experimentDD.addServerResourceMethodDD(serverResourceMethodDD);

        MDC.put(MDC_EXPERIMENT_ID_KEY, experiment.getId() + "");

        try {
            checkAuthorization(experiment, request);

            final JFedExperimenterApi jFedExperimenterApi;
            try {
                // This thread's collector is set just before the cache lookup so that, on a cache miss,
                // the loader attaches this call's debug collector to the newly built client. The
                // collector is set again below because a cache hit returns a client still bound to
                // an earlier call's collector.
                jFedExperimenterApiCacheClientApiCallDDCollector.set(serverResourceMethodDD);
                jFedExperimenterApi = jFedExperimenterApiCache.get(experiment.getId());
            } catch (ExecutionException e) {
                // Checked failures while rebuilding the client, such as a stored credential that
                // does not parse, become 500 with the wrapper attached as cause.
                throw new WebApplicationException("Failed to recover slice " + experiment.getSliceUrn(), e, javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR)   ;
            }

            jFedExperimenterApi.setClientApiCallDDCollector(serverResourceMethodDD);
            // Whether this makes a remote status call is decided inside the client. The fields
            // read by the sync below come from its state afterwards.
            jFedExperimenterApi.refreshStatusIfNeeded();

            // A missing full parameter counts as false, so sensitive fields are stripped from the
            // response.
            final Experiment res = syncDBExperimentToClient(jFedExperimenterApi, experiment, (full == null) ? false : full);
            return addUri(res);
        } catch (Throwable t) {
            LOG.error("Exception handling " + getClass().getSimpleName() + " call", t);
            throw t;
        } finally {
            serverResourceMethodDD.setStop(new java.sql.Timestamp(System.currentTimeMillis()));
            debugDataManager.registerCallEnd(serverResourceMethodDD, experimentDD);
            debugDataManager.save(experimentDD);
        }
    }

    // Follows the same load, authorize and client-lookup steps as GET, then deletes the slice and
    // syncs. The stored status therefore reflects whatever the client reports after deletion.
    @DELETE
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Delete an experiment",
            notes = "This action will destroy all the resources currently provisioned in the experiment.")
    @Timed
    public Experiment deleteExperiment(@NotNull @PathParam("id") Long id, @Context HttpServletRequest request, @QueryParam("full") @ApiParam(hidden = true) Boolean full) {
        configuration.assureAccessAllowed(JFedRestApiConfiguration.Access.REST_API, request);
        assert id != null;

        ServerResourceMethodDDBuilder serverResourceMethodDD = new ServerResourceMethodDDBuilder();
        serverResourceMethodDD.setMethod("DELETE");
        serverResourceMethodDD.setStart(new java.sql.Timestamp(System.currentTimeMillis()));
        debugDataManager.registerCallStart(serverResourceMethodDD);

        final Experiment experiment;
        try {
            experiment = experimentCache.get(id);
        } catch (ExecutionException | UncheckedExecutionException e) {
            throw getRethrowableExecutionExceptionCause(e, "Error getting Experiment with ID " + id);
        }

        assert experiment != null;
        assert experiment.getSliceUrn() != null;
        assert experiment.getId().equals(id);

        ExperimentDDBuilder experimentDD = debugDataManager.getExperiment(experiment);
        experimentDD.setFromExperiment(experiment);
        experimentDD.addServerResourceMethodDD(serverResourceMethodDD);

        MDC.put(MDC_EXPERIMENT_ID_KEY, experiment.getId() + "");

        try {
            checkAuthorization(experiment, request);

            final JFedExperimenterApi jFedExperimenterApi;
            try {
                jFedExperimenterApiCacheClientApiCallDDCollector.set(serverResourceMethodDD);
                jFedExperimenterApi = jFedExperimenterApiCache.get(experiment.getId());
            } catch (ExecutionException e) {
                // The 500 names the slice URN but does not carry the ExecutionException as its
                // cause.
                throw new WebApplicationException("Failed to recover slice " + experiment.getSliceUrn(), javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR)   ;
            }

            jFedExperimenterApi.setClientApiCallDDCollector(serverResourceMethodDD);
            jFedExperimenterApi.deleteSlice();

            final Experiment res = syncDBExperimentToClient(jFedExperimenterApi, experiment, (full == null) ? false : full);
            return addUri(res);
        } catch (Throwable t) {
            LOG.error("Exception handling " + getClass().getSimpleName() + " call", t);
            throw t;
        } finally {
            serverResourceMethodDD.setStop(new java.sql.Timestamp(System.currentTimeMillis()));
            debugDataManager.registerCallEnd(serverResourceMethodDD, experimentDD);
            debugDataManager.save(experimentDD);
        }
    }

    // Only the expiry may change. The body's id must match the path, every other supplied field
    // must equal the stored value, and the new expiry must be later than the current one. The
    // slice is then renewed and the client's reported state is stored.
    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Change the expiration date of an experiment",
            notes = "When an experiment expires, all resources are released. To prevent this from happening, you can move the expiration date to a time farther in the future.")
    @ApiResponses(value = { @ApiResponse(code = 400, message = "An invalid experiment id was submitted, or one or more immutable fields of the experiment-object were changed") })
    @Timed
    public Experiment renewExperiment(@NotNull @PathParam("id") Long id, @Context HttpServletRequest request, @QueryParam("full") @ApiParam(hidden = true)  Boolean full, Experiment updatedExperiment) {
        configuration.assureAccessAllowed(JFedRestApiConfiguration.Access.REST_API, request);
        assert id != null;

        ServerResourceMethodDDBuilder serverResourceMethodDD = new ServerResourceMethodDDBuilder();
        serverResourceMethodDD.setMethod("PUT");
        serverResourceMethodDD.setStart(new java.sql.Timestamp(System.currentTimeMillis()));
        debugDataManager.registerCallStart(serverResourceMethodDD);

        // Both id checks run before the cache lookup, so a mismatched body is refused with 400
        // even for an unknown id.
        if (updatedExperiment.getId() == null) {
            throw new WebApplicationException("Provided experiment must have ID. (path ID=" + id + ")", Response.Status.BAD_REQUEST);
        }
        if (!updatedExperiment.getId().equals(id)) {
            throw new WebApplicationException("Provided experiment does not have correct ID. path ID=" + id + " experiment ID=" + updatedExperiment.getId(), Response.Status.BAD_REQUEST);
        }

        final Experiment experiment;
        try {
            experiment = experimentCache.get(id);
        } catch (ExecutionException | UncheckedExecutionException e) {
            throw getRethrowableExecutionExceptionCause(e, "Error getting Experiment with ID " + id);
        }

        assert experiment != null;
        assert experiment.getSliceUrn() != null;
        assert (experiment.getId().equals(id));

        ExperimentDDBuilder experimentDD = debugDataManager.getExperiment(experiment);
        experimentDD.setFromExperiment(experiment);
        experimentDD.addServerResourceMethodDD(serverResourceMethodDD);

        MDC.put(MDC_EXPERIMENT_ID_KEY, experiment.getId() + "");

        try {
            checkAuthorization(experiment, request);

            // everything else than expire must be absent or unchanged
            if (updatedExperiment.getAm() != null && !updatedExperiment.getAm().equals(experiment.getAm())) {
                throw new WebApplicationException("Cannot change am of experiment (can only change expire date).", Response.Status.BAD_REQUEST);
            }
            // A field left null in the body counts as unchanged. For example, a body with only id
            // and expire passes all these checks, while one naming a different owner gets 400.
            if (updatedExperiment.getCreated() != null && !updatedExperiment.getCreated().equals(experiment.getCreated())) {
                throw new WebApplicationException("Cannot change create date of experiment (can only change expire date).", Response.Status.BAD_REQUEST);
            }
            if (updatedExperiment.getOwner() != null && !updatedExperiment.getOwner().equals(experiment.getOwner())) {
                throw new WebApplicationException("Cannot change owner of experiment (can only change expire date).", Response.Status.BAD_REQUEST);
            }
            if (updatedExperiment.getSharedWith() != null && !updatedExperiment.getSharedWith().equals(experiment.getSharedWith())) {
                throw new WebApplicationException("Cannot change sharedWith of experiment (can only change expire date).", Response.Status.BAD_REQUEST);
            }
            if (updatedExperiment.getSliceName() != null && !updatedExperiment.getSliceName().equals(experiment.getSliceName())) {
                throw new WebApplicationException("Cannot change slice name of experiment (can only change expire date).", Response.Status.BAD_REQUEST);
            }
            if (updatedExperiment.getSliceUrn() != null && !updatedExperiment.getSliceUrn().equals(experiment.getSliceUrn())) {
                throw new WebApplicationException("Cannot change slice of experiment (can only change expire date).", Response.Status.BAD_REQUEST);
            }
            if (updatedExperiment.getProject() != null && !updatedExperiment.getProject().equals(experiment.getProject())) {
                throw new WebApplicationException("Cannot change project of experiment (can only change expire date).", Response.Status.BAD_REQUEST);
            }

            // For a current expiry T, a new value equal to T gives 400 and a value before T gives
            // 400. Only a later value goes on to renewal.
            Timestamp newExpire = updatedExperiment.getExpire();
            assert experiment.getExpire() != null;
            if (newExpire == null) {
                throw new WebApplicationException("Can only change expire date of experiment, but none was provided.", Response.Status.BAD_REQUEST);
            }
            if (experiment.getExpire() != null) {
                if (newExpire.equals(experiment.getExpire())) {
                    throw new WebApplicationException("New expire date of experiment was the same as current (so nothing to do).", Response.Status.BAD_REQUEST);
                }
                if (newExpire.before(experiment.getExpire())) {
                    throw new WebApplicationException("New expire date of experiment may not be before current expire date: can only increase expire date.", Response.Status.BAD_REQUEST);
                }

                // TODO just log or check about maximum renewal period?
            } else {
                // A stored experiment without an expiry is logged and the renewal is attempted
                // anyway.
                LOG.error("BUG: experiment.getExpire() == null. Will ignore and try to update expire date.");
            }

            LOG.debug("all checks OK: allowed to Renew slice and slivers");

            final JFedExperimenterApi jFedExperimenterApi;
            try {
                jFedExperimenterApiCacheClientApiCallDDCollector.set(serverResourceMethodDD);
                jFedExperimenterApi = jFedExperimenterApiCache.get(experiment.getId());
            } catch (ExecutionException e) {
                throw new WebApplicationException("Failed to recover slice " + experiment.getSliceUrn(), javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR)   ;
            }

            jFedExperimenterApi.setClientApiCallDDCollector(serverResourceMethodDD);
            // Only the requested expiry is passed here. The stored expiry is later taken from the
            // client's getExpire in the sync, so it records what the client reports.
            jFedExperimenterApi.renewSlice(newExpire);

            final Experiment res = syncDBExperimentToClient(jFedExperimenterApi, experiment, (full == null) ? false : full);
            return addUri(res);
        } catch (Throwable t) {
            LOG.error("Exception handling " + getClass().getSimpleName() + " call", t);
            throw t;
        } finally {
            serverResourceMethodDD.setStop(new java.sql.Timestamp(System.currentTimeMillis()));
            debugDataManager.registerCallEnd(serverResourceMethodDD, experimentDD);
            debugDataManager.save(experimentDD);
        }
    }


    // Sets the builder's uri to the configured base URL plus "experiment/" and the id, adding a
    // slash when the base lacks one. For example, a base "/api" with id 5 gives
    // "/api/experiment/5". With no base or a blank one the result is the relative "experiment/5".
    // A syntax error is logged, the uri is left as it was, and the builder is still returned.
    public ExperimentBuilder addUri(ExperimentBuilder experimentBuilder) {
        String base = configuration != null && configuration.getBaseUrl() != null && !configuration.getBaseUrl().trim().isEmpty() ? configuration.getBaseUrl() : null;
        if (base != null && !base.endsWith("/"))
            base += "/";
        URI uri = null;
        try {
            uri = new URI((base != null ? base : "") + "experiment/" + experimentBuilder.getId());
            experimentBuilder.setUri(uri);
        } catch (URISyntaxException e) {
            LOG.error("Error when adding URI", e);
        }

        return experimentBuilder;
    }

    // Returns a new Experiment equal to the given one except for its uri.
    public Experiment addUri(Experiment experiment) {
        return addUri(new ExperimentBuilder(experiment)).create();
    }

    // Maps every listed jFed experiment state to an API status. In-progress states, including
    // EXPIRING, map to STARTING. TESTING and READY map to READY. FAILED maps to FAILED.
    // FUTURE_RESERVATION, DELETING, EXPIRED and EMPTY map to NONEXISTING. Any other value throws.
    private static Experiment.Status translateState(ExperimentState state) {
        switch (state) {
            case PENDING: return Experiment.Status.STARTING;
            case RESTORING: return Experiment.Status.STARTING;
            case CREATED: return Experiment.Status.STARTING;
            case ALLOCATING: return Experiment.Status.STARTING;
            case FUTURE_RESERVATION: return Experiment.Status.NONEXISTING;
            case PROVISIONING: return Experiment.Status.STARTING;
            case TESTING: return Experiment.Status.READY;
            case READY: return Experiment.Status.READY;
            case DELETING: return Experiment.Status.NONEXISTING;
            case EXPIRING: return Experiment.Status.STARTING;
            case EXPIRED: return Experiment.Status.NONEXISTING;
            case FAILED: return Experiment.Status.FAILED;
            case EMPTY: return Experiment.Status.NONEXISTING;
            default: throw new RuntimeException("Unsupported ExperimentState: " + state);
        }
    }

    private static Experiment.Status translateState(StatusDetails state) {
        // Switching on a null global status throws NullPointerException before any case is tested.
        switch (state.getGlobalStatus()) {
            case UNINITIALISED: return Experiment.Status.NONEXISTING;
            case READY: return Experiment.Status.READY;
            case UNALLOCATED: return Experiment.Status.NONEXISTING;
            case UNKNOWN: return Experiment.Status.STARTING;
            case CHANGING: return Experiment.Status.STARTING;
            case FAIL: return Experiment.Status.FAILED;
            default: throw new RuntimeException("Unsupported ExperimentState: " + state);
        }
    }

    // Copies project, slice name, URN, expiry and manifest from the client and derives a status.
    // The base status comes from the slice status, or NONEXISTING when there is none. The
    // experiment state then overrides it: PENDING, RESTORING, CREATED and PROVISIONING give
    // STARTING, and FAILED gives FAILED. For example, slice READY with state PROVISIONING gives
    // STARTING, while slice CHANGING with state READY stays STARTING. The full record is persisted
    // and cached before the response is stripped.
    private Experiment syncDBExperimentToClient(final JFedExperimenterApi jFedExperimenterApi, final Experiment dbExperiment, boolean full) {
        ExperimentBuilder updatedDbExperimentBuilder = new ExperimentBuilder(dbExperiment);

        updatedDbExperimentBuilder.setProject(jFedExperimenterApi.getProject()); // TODO useless? probably already set
        updatedDbExperimentBuilder.setSliceName(jFedExperimenterApi.getSliceName());// TODO useless? probably already set
        updatedDbExperimentBuilder.setSliceUrn(jFedExperimenterApi.getSliceUrn());// TODO useless? probably already set
        updatedDbExperimentBuilder.setExpire(jFedExperimenterApi.getExpire());
        updatedDbExperimentBuilder.setManifestRspec(jFedExperimenterApi.getManifestRspec());

        Experiment.Status sliceStatus;
        if (jFedExperimenterApi.getExperimentSliceStatus() != null) {
            sliceStatus = translateState(jFedExperimenterApi.getExperimentSliceStatus());
        } else {
            sliceStatus = Experiment.Status.NONEXISTING; // TODO NONEXISTING or FAILED?
        }
        Experiment.Status newStatus = sliceStatus;
        if (jFedExperimenterApi.getExperimentState() != null) {
            switch (jFedExperimenterApi.getExperimentState()) {
                case PENDING:
                    newStatus = Experiment.Status.STARTING;
                    break;
                case RESTORING:
                    newStatus = Experiment.Status.STARTING;
                    break;
                case CREATED:
                    newStatus = Experiment.Status.STARTING;
                    break;
                case ALLOCATING:
                    break;
                case FUTURE_RESERVATION:
                    break;
                case PROVISIONING:
                    newStatus = Experiment.Status.STARTING;
                    break;
                case TESTING:
                    break;
                case READY:
                    break;
                case DELETING:
                    break;
                case EXPIRING:
                    break;
                case EXPIRED:
                    break;
                case FAILED:
                    newStatus = Experiment.Status.FAILED;
                    break;
                case EMPTY:
                    break;
                default:
                    throw new RuntimeException("Unsupported ExperimentState: " + jFedExperimenterApi.getExperimentState());
            }
        }
        updatedDbExperimentBuilder.setStatus(newStatus);
        LOG.debug("Updating Experiment.status: sliceStatus=" + sliceStatus + " experimentStatus=" + jFedExperimenterApi.getExperimentState() + " combined=" + newStatus);
        // The raw global status and state names are stored in addition to the combined status, so
        // the values that produced it stay visible.
        if (jFedExperimenterApi.getExperimentSliceStatus() != null && jFedExperimenterApi.getExperimentSliceStatus().getGlobalStatus() != null) {
            updatedDbExperimentBuilder.setGlobalSliverStatus(jFedExperimenterApi.getExperimentSliceStatus().getGlobalStatus().name());
        }
        if (jFedExperimenterApi.getExperimentState() != null) {
            updatedDbExperimentBuilder.setJFedExperimentState(jFedExperimenterApi.getExperimentState().name());
        }

        Experiment dbExp = updatedDbExperimentBuilder.create();
        // DB and cache receive the complete record, including RSpec and credential. Stripping
        // further down affects only the returned copy.
        experimentDao.update(dbExp);
        experimentCache.put(dbExp.getId(), dbExp);

        if (!full) {
            updatedDbExperimentBuilder.setRequestRspec(null);
            updatedDbExperimentBuilder.setSpeaksForCredential(null);
        }
        return updatedDbExperimentBuilder.create();
    }

    // Refuses with 403 when the request has no authenticated user. Access is then granted for
    // SPEAK_FOR_OTHERS or ADMIN rights, for the owner, or for any user listed in sharedWith. For
    // example, with sharedWith containing B, caller B passes, while caller C without those rights
    // is logged and refused with 403.
    private void checkAuthorization(Experiment experiment, HttpServletRequest request) {
        assert experiment != null;
        assert experiment.getOwner() != null;

        GeniUrn authenticatedUser = JFedRestApiConfiguration.getAuthenticatedUser(request);
        if (authenticatedUser == null) {
            throw new WebApplicationException("The SSL connection did not correctly authenticate you as a trusted user. Did you use SSL client authentication?", Response.Status.FORBIDDEN);
        }

        if (configuration.hasAccess(JFedRestApiConfiguration.Access.SPEAK_FOR_OTHERS, request)) {
            return;
        }
        if (configuration.hasAccess(JFedRestApiConfiguration.Access.ADMIN, request)) {
            return;
        }
        if (authenticatedUser.equals(experiment.getOwner())) {
            return;
        }
        if (experiment.getSharedWith() != null && !experiment.getSharedWith().isEmpty()) {
            for (GeniUrn sharedWithUser : experiment.getSharedWith()) {
                if (authenticatedUser.equals(sharedWithUser)) {
                    return;
                }
            }
        }

        LOG.error("Experiment access denied for " + authenticatedUser + " to Experiment " + experiment.getId() + " of " + experiment.getOwner() + " shared with " + experiment.getSharedWith());
        throw new WebApplicationException("The user making this call has no rights to access this Experiment", Response.Status.FORBIDDEN);

    }
}
