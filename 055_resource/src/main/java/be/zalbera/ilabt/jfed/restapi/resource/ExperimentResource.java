/*
 * Serves the REST endpoints that create, read, renew and delete experiments, each tied to a slice
 * reached through a JFedExperimenterApi client acting under a speaks-for credential. Every
 * endpoint first checks REST access, records the call's start and end as debug data, and puts the
 * experiment id into the logging context. Two caches share the work: experimentCache holds stored
 * Experiment records loaded through ExperimentDao, and jFedExperimenterApiCache holds one live
 * client per experiment, built on a miss from the cached record plus a slice recovery. After each
 * slice action syncDBExperimentToClient merges the client's state into the record and writes it to
 * the database and experimentCache. addUri then sets the link returned to the caller.
 */
package be.zalbera.ilabt.jfed.restapi.resource;

import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.CredentialException;
import be.zalbera.ilabt.jfed.lowlevel.SimpleGeniUserWithSpeaksFor;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;
import be.zalbera.ilabt.jfed.restapi.JFedRestApiConfiguration;
import be.zalbera.ilabt.jfed.restapi.dao.ExperimentDao;
import be.zalbera.ilabt.jfed.restapi.dao.SpeaksForCredentialDoa;
import be.zalbera.ilabt.jfed.restapi.debugdata.ClientApiCallDDCollector;
import be.zalbera.ilabt.jfed.restapi.debugdata.DebugDataManager;
import be.zalbera.ilabt.jfed.restapi.debugdata.ExperimentDDBuilder;
import be.zalbera.ilabt.jfed.restapi.debugdata.ServerResourceMethodDDBuilder;
import be.zalbera.ilabt.jfed.restapi.dropwizard.JFedRestApiSiftingAppenderFactory;
import be.zalbera.ilabt.jfed.restapi.jfedclient.JFedExperimenterApi;
import be.zalbera.ilabt.jfed.restapi.json.Experiment;
import be.zalbera.ilabt.jfed.restapi.json.ExperimentBuilder;
import be.zalbera.ilabt.jfed.restapi.json.SpeaksForCredential;
import be.zalbera.ilabt.jfed.util.GeniUrn;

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
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Jersey resource for the /experiment paths.
 * These expect/return JSON objects from/to clients.
 * A speaksfor-credential is needed to do stuff. It is either part of the create call, or stored on the server.
 * All endpoints require client authentication.
 */
@SwaggerDefinition(info = @Info(
  description = "This API allows you to allocate, provision and delete resources that"
    + " are available through the GENI AM API.",
  version = "v2.0"
  , title = "jFed REST API",
  license = @License(
    name = "MIT",
    url = "http://jfed.zalbera.be/about/#license"
  )), schemes = SwaggerDefinition.Scheme.HTTPS,
  tags = {
    @Tag(name = "experiment", description = "Operations to create, update and delete experiments"),
    @Tag(name = "speaksfor", description = "Register speaksfor credentials"),
    @Tag(name = "user", description = "Access user information")
  },
  externalDocs = @ExternalDocs(value = "About the jFed REST API",
    url = "http://jfed.zalbera.be/restapi/"))
@Path("/experiment")
@Produces(MediaType.APPLICATION_JSON)
@Api("experiment")
@Singleton
public class ExperimentResource {

  private static final Logger LOG = LoggerFactory.getLogger(ExperimentResource.class);

  @Context
  UriInfo uriInfo;


  private final JFedRestApiConfiguration configuration;
  private final ExperimentDao experimentDao;
  // Stores speaks-for credentials keyed by the server's own user and the user spoken for;
  // createExperiment writes to it when a credential arrives in the body and reads from it when
  // none does.
  private final SpeaksForCredentialDoa speaksForCredentialDoa;
  private final DebugDataManager debugDataManager;
  private final Map<String, JFedRestApiSiftingAppenderFactory> jFedRestApiAppenderFactoryByMDCKey;

  // Holds up to 100 stored experiments, each dropped 10 minutes after its last load or put. On a
  // miss the loader reads the database and rejects a record that is absent (404 through
  // NotFoundException) or that lacks a matching id, a slice URN or a speaks-for credential (500).
  // Entries stored with put skip these checks. Each database update in this class is followed by a
  // put, so reads through this cache see this instance's latest write.
  LoadingCache<Long, Experiment> experimentCache = CacheBuilder.newBuilder()
    .maximumSize(100)
    .expireAfterWrite(10, TimeUnit.MINUTES)
    .build(new CacheLoader<Long, Experiment>() {
      public Experiment load(Long experimentId) {
        assert (experimentId != null);
        LOG.debug("CACHE MISS: Fetching Experiment " + experimentId + " from DB");
        Experiment experiment = experimentDao.findById(experimentId);
        if (experiment == null) {
          throw new NotFoundException("No Experiment found with id " + experimentId);
        }
        // A DAO row whose id differs from the requested key is treated as a server fault rather
        // than served to the caller.
        if (!experimentId.equals(experiment.getId())) {
          throw new WebApplicationException("Experiment retrieved for id " + experimentId + " has mismatched id " + experiment.getId(), Response.Status.INTERNAL_SERVER_ERROR);
        }
        if (experiment.getSliceUrn() == null) {
          throw new WebApplicationException("No Slice in stored Experiment with id " + experimentId, Response.Status.INTERNAL_SERVER_ERROR);
        }
        if (experiment.getSpeaksForCredential() == null) {
          throw new WebApplicationException("No speaks_for credential in stored Experiment with id " + experimentId, Response.Status.INTERNAL_SERVER_ERROR);
        }
        return experiment;
      }
    });

  // Per-thread hand-off of the calling request's debug-data collector into the
  // jFedExperimenterApiCache loader, which receives nothing but the experiment id; each endpoint
  // sets it right before its lookup.
  private final ThreadLocal<ClientApiCallDDCollector> jFedExperimenterApiCacheClientApiCallDDCollection = new ThreadLocal<>();

  // Holds up to 100 live clients, each rebuilt 60 minutes after it was written. A miss costs a
  // slice recovery over the network, so createExperiment puts the client it already has. For
  // example, a GET 30 minutes after creation reuses that client, while one 70 minutes after
  // creation rebuilds it.
  private LoadingCache<Long, JFedExperimenterApi> jFedExperimenterApiCache = CacheBuilder.newBuilder()
    .maximumSize(100)
    .expireAfterWrite(60, TimeUnit.MINUTES)
    .build(new CacheLoader<Long, JFedExperimenterApi>() {
      public JFedExperimenterApi load(Long experimentId) throws Exception {
        LOG.debug("CACHE MISS: CREATING NEW JFedExperimenterApi for Experiment with id " + experimentId);

        Experiment experiment;
        try {
          // Reads through experimentCache, so the stored record passes that loader's checks before
          // a client is built from it.
          experiment = experimentCache.get(experimentId);
        } catch (ExecutionException e) {
          // Unwraps a failure of the inner load so that the original exception, not a nested
          // ExecutionException, becomes what this cache reports; a cause that is not an Exception,
          // or no cause at all, rethrows the ExecutionException itself.
          if (e.getCause() != null) {
            if (e.getCause() instanceof Exception) {
              throw (Exception) e.getCause();
            }
          }
          throw e;
        }
        if (experiment.getSpeakingFor() == null) {
          throw new WebApplicationException("No speaks_for credential in stored Experiment with id " + experimentId, Response.Status.INTERNAL_SERVER_ERROR);
        }
        if (experiment.getSpeaksForCredential() == null) {
          throw new WebApplicationException("No speaks_for_user in stored Experiment with id " + experimentId, Response.Status.INTERNAL_SERVER_ERROR);
        }

        // create s4cred
        AnyCredential speaksForCredential
          = AnyCredential.createAutoDetect("s4cred", experiment.getSpeaksForCredential());
        assert (speaksForCredential != null);

        JFedExperimenterApi jFedExperimenterApi;
        try {
          // The client logs in with the server's PEM file and acts for the stored speaking-for
          // user through the single stored credential; a missing PEM file becomes a 500 whose
          // reply leaves out the path, which only the server log records.
          jFedExperimenterApi = new JFedExperimenterApi(new File(configuration.getSfaUserLoginPemFilename()),
            null,
            Collections.singletonList(speaksForCredential),
            experiment.getSpeakingFor());
        } catch (IOException e) {
          LOG.error("Server config error: login PEM file not found: \"" + configuration.getSfaUserLoginPemFilename() + "\"", e);
          throw new WebApplicationException("Server config error: login PEM file not found.", Response.Status.INTERNAL_SERVER_ERROR);
        }
        // set ddcollector
        if (jFedExperimenterApiCacheClientApiCallDDCollection.get() != null) {
          // The collector is set only when the requesting thread supplied one; each endpoint also
          // sets its own collector after the lookup.
          jFedExperimenterApi.setClientApiCallDDCollector(jFedExperimenterApiCacheClientApiCallDDCollection.get());
        }
        // This only runs on a cache miss. The network calls it makes are recorded by the
        // collector the requesting thread set just before the lookup.
        jFedExperimenterApi.recoverSlice(experiment.getSliceUrn()); // this will cause network traffic
        return jFedExperimenterApi;
      }
    });


  // Refuses to build the resource when the login PEM path is not configured, because every client
  // construction reads that file; the check runs after the fields are assigned and fails with a
  // 500 WebApplicationException.
  public ExperimentResource(JFedRestApiConfiguration configuration, ExperimentDao experimentDao, SpeaksForCredentialDoa speaksForCredentialDoa, DebugDataManager dDdebugDataManager, Map<String, JFedRestApiSiftingAppenderFactory> jFedRestApiAppenderFactoryByMDCKey) {
    this.configuration = configuration;
    this.experimentDao = experimentDao;
    this.speaksForCredentialDoa = speaksForCredentialDoa;
    this.debugDataManager = dDdebugDataManager;
    this.jFedRestApiAppenderFactoryByMDCKey = jFedRestApiAppenderFactoryByMDCKey;
    if (configuration.getSfaUserLoginPemFilename() == null) {
      LOG.error("Server config error: sfaUserLoginPemFilename option missing");
      throw new WebApplicationException("Server config error: sfaUserLoginPemFilename option missing", Response.Status.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Creates an experiment and returns it.
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation("Create an experiment")
  @ApiResponses(value = {
    @ApiResponse(code = 403, message = "You do not properly authenticate"),
    @ApiResponse(code = 400, message = "No speaksfor credential is available to perform your request")
  })
  @Timed
  public Experiment createExperiment(@Context HttpServletRequest request, @NotNull Experiment experiment, @QueryParam("full") @ApiParam(hidden = true) Boolean full) {
    // Access checks come before any debug data is recorded; a connection that does not identify a
    // user is refused with 403 before the body is validated.
    configuration.assureAccessAllowed(JFedRestApiConfiguration.Access.REST_API, request);
    GeniUrn authenticatedUser = JFedRestApiConfiguration.getAuthenticatedUser(request);
    if (authenticatedUser == null) {
      LOG.debug("FORBIDDING ACCESS: not authenticated");
      throw new WebApplicationException("The SSL connection did not correctly authenticate you as a trusted user. Did you use SSL client authentication?", Response.Status.FORBIDDEN);
    }

    // Tell the ddmanager a new call was started. This will be inserted in DB immediately,
    //  and will be filled with further debugdata and at the end (finally) of this method also with end timestamp
    ServerResourceMethodDDBuilder serverResourceMethodDD = new ServerResourceMethodDDBuilder();
    serverResourceMethodDD.setMethod("POST");
    serverResourceMethodDD.setStart(new Timestamp(System.currentTimeMillis()));
    debugDataManager.registerCallStart(serverResourceMethodDD);

    if (experiment == null) {
      throw new WebApplicationException("Must provide Experiment object", Response.Status.BAD_REQUEST);
    }
    if (experiment.getRequestRspec() == null) {
      throw new WebApplicationException("Must provide Experiment object with requestRspec", Response.Status.BAD_REQUEST);
    }

    // first check if the speaksfor credential is acceptable
    GeniUrn experimentOwner = authenticatedUser;
    // An owner in the body lets the caller create for someone else; modifyAuthenticatedUser may
    // replace the authenticated identity for the rest of this method, and its result is what the
    // ADMIN check below sees.
    if (experiment.getOwner() != null) {
      experimentOwner = experiment.getOwner();
      authenticatedUser = configuration.modifyAuthenticatedUser(request, authenticatedUser, experimentOwner);
    }
    // Example: authenticated as user A with owner B needs ADMIN access for A, else 403; with no
    // owner in the body both are the same user and the check passes.
    if (!experimentOwner.equals(authenticatedUser)) {
      if (!configuration.hasAccess(JFedRestApiConfiguration.Access.ADMIN, authenticatedUser)) {
        LOG.debug("FORBIDDING ACCESS: You are authenticated as user " + authenticatedUser + ". You cannot create an Experiment owned by user " + experimentOwner);
        throw new WebApplicationException("You are authenticated as user " + authenticatedUser + ". You cannot create an Experiment owned by user " + experimentOwner,
          Response.Status.FORBIDDEN);
      }
    }

    //  check/use speaksfor cred
    String speaksForCredXmlString = experiment.getSpeaksForCredential();
    GeniUrn serviceUser = configuration.getUser().getUserUrn();
    // The credential comes from one of two sources. One sent in the body is parsed, checked and
    // upserted under (server user, spoken-for user) so that later calls may omit it. Without one,
    // a credential previously registered for (server user, owner) is used.
    if (speaksForCredXmlString != null) {
      AnyCredential anyCredential;
      try {
        // A body credential that cannot be parsed gives 400, and nothing is stored.
        anyCredential = AnyCredential.createAutoDetect("credential received in create experiment call from " + authenticatedUser, speaksForCredXmlString);
      } catch (CredentialException e) {
        LOG.error("Error parsing credential", e);
        throw new WebApplicationException("Error parsing credential", Response.Status.BAD_REQUEST);
      }

      // checkSpeaksForCredential yields the user the credential speaks for; when that user is not
      // the owner, only a caller with ADMIN access may go on.
      GeniUrn spokenForUser = SpeaksForCredentialResource.checkSpeaksForCredential(anyCredential, request, configuration);

      if (!experimentOwner.equals(spokenForUser)) { // spoken for not same as auth, try admin cred
        if (!configuration.hasAccess(JFedRestApiConfiguration.Access.ADMIN, request)) {
          LOG.debug("FORBIDDING ACCESS: You are authenticated as user " + authenticatedUser + " and are creating "
            + "an experiment as " + experimentOwner + ". You cannot use a speaksFor credential for " + spokenForUser);
          throw new WebApplicationException("You are authenticated as user " + authenticatedUser + " and are creating "
            + "an experiment as " + experimentOwner + ". You cannot use a speaksFor credential for " + spokenForUser,
            Response.Status.FORBIDDEN);
        }
      }

      // store cred
      speaksForCredentialDoa.upsert(serviceUser, spokenForUser, anyCredential.getExpiresDate(), speaksForCredXmlString);
    } else {
      // The registered credential is copied into the experiment so the inserted record carries it;
      // the experimentCache loader rejects any reloaded record without one.
      SpeaksForCredential res = speaksForCredentialDoa.find(serviceUser, experimentOwner);
      if (res == null) {
        LOG.debug("BAD_REQUEST: no speaksfor know or in this request.");
        throw new WebApplicationException("Must provide Experiment object with speaksForCredential if no speaksfor credential has been registered", Response.Status.BAD_REQUEST);
      }
      LOG.debug("No speaksfor credential was provided, but there was one in the DB. It will be used.");
      speaksForCredXmlString = res.getCredentialXml();
      assert (speaksForCredXmlString != null);
      experiment = new ExperimentBuilder(experiment).setSpeaksForCredential(speaksForCredXmlString).create();
    }

    Instant expire;
    // Without a requested expiry the slice is asked to live two hours from now: a request at 10:00
    // asks for 12:00.
    if (experiment.getExpire() != null) {
      expire = experiment.getExpire().toInstant();
    } else {
      expire = ZonedDateTime.now()
        .plusDays(0)
        .plusHours(2)
        .plusMinutes(0)
        .plusSeconds(0)
        .toInstant();
    }

    AnyCredential s4cred;
    try {
      assert (speaksForCredXmlString != null);
      // Both paths end with a single XML string. Parsing and checking it here also covers the copy
      // taken from the database, which the branch above did not check.
      s4cred = AnyCredential.createAutoDetect("s4cred", speaksForCredXmlString);
    } catch (CredentialException e) {
      LOG.error("Experiment.speaksForCredential is not a valid credential", e);
      throw new WebApplicationException("Experiment.speaksForCredential is not a valid credential: " + e.getMessage(), Response.Status.BAD_REQUEST);
    }

    GeniUrn spokenForUser = SpeaksForCredentialResource.checkSpeaksForCredential(s4cred, request, configuration);

    assert (authenticatedUser != null);
    assert (experimentOwner != null);
    assert (spokenForUser.equals(experimentOwner));
    LOG.debug("Caller is authorized");


    //
    //  Start actual experiment
    //
    ExperimentBuilder expBuilder = new ExperimentBuilder(experiment);
    expBuilder.setOwner(experimentOwner);
    // The insert returns the new row id; the builder receives it only after the insert, so each
    // later put and update addresses that row.
    Long newExperimentId = experimentDao.insert(expBuilder.create());
    expBuilder.setId(newExperimentId);

    // From here on, log lines on this thread carry the experiment id through SLF4J's mapped
    // diagnostic context.
    MDC.put("experimentId", newExperimentId + "");
    ExperimentDDBuilder experimentDD = new ExperimentDDBuilder(expBuilder.create());
    experimentDD.addServerResourceMethodDD(serverResourceMethodDD);
    // experimentDD is created before the try so that its finally block can close and save it on
    // every outcome.
    debugDataManager.addExperiment(experimentDD);

    // puts experiment in Cache
    try {
      // Cached with a plain put, bypassing the loader, which would reject this record because it
      // has no slice URN yet.
      experimentCache.put(newExperimentId, expBuilder.create());

      JFedExperimenterApi jFedExperimenterApi;
      try {
        // The client is built directly rather than through jFedExperimenterApiCache, since there
        // is no slice to recover yet; a speaks-for credential the client rejects gives 400.
        jFedExperimenterApi = new JFedExperimenterApi(new File(configuration.getSfaUserLoginPemFilename()),
          null,
          Collections.singletonList(s4cred),
          spokenForUser);
      } catch (IOException e) {
        LOG.error("Server config error: login PEM file not found: \"" + configuration.getSfaUserLoginPemFilename() + "\"", e);
        throw new WebApplicationException("Server config error: login PEM file not found.", Response.Status.INTERNAL_SERVER_ERROR);
      } catch (SimpleGeniUserWithSpeaksFor.InvalidSpeaksForException e) {
        LOG.error("Speaksfor credential invalid", e);
        throw new WebApplicationException("Invalid speaksfor credential: " + e.getMessage(), e, Response.Status.BAD_REQUEST);
      }
      // Each network call the client makes during creation is recorded in this call's debug data.
      jFedExperimenterApi.setClientApiCallDDCollector(serverResourceMethodDD);


      String newSliceName;
      // A slice name from the body is used as given; otherwise a name is generated with randChars.
      if (experiment.getSliceName() != null) {
        newSliceName = experiment.getSliceName();
      } else {
        newSliceName = "";

        // remove vowels, take max of 4 chars
        if (newSliceName.length() > 4) {
          newSliceName = newSliceName.replaceAll("[aeuoiAEUOI]", "").substring(0, 4);
        }
        // fill up to 7 chars with random chars
        newSliceName = newSliceName + randChars(7 - newSliceName.length());
      }

      // The cache gets the creation time, STARTING status, speaking-for user and slice name before
      // the long slice creation below starts.
      expBuilder.setCreated(new Timestamp(System.currentTimeMillis()));
      expBuilder.setStatus(Experiment.Status.STARTING);
      expBuilder.setSpeakingFor(spokenForUser);
      expBuilder.setSliceName(newSliceName);
      experimentCache.put(newExperimentId, expBuilder.create());

      assert (experiment.getProject() != null);
      // Do big API calls
      jFedExperimenterApi.createSliceAndSlivers(newSliceName // slicename
        , experiment.getProject()
        , experiment.getRequestRspec()
        , expire
      );

      assert (jFedExperimenterApi.getExperimentController() != null);
      assert (jFedExperimenterApi.getExperiment() != null);
      assert (jFedExperimenterApi.getExperimentSlice() != null);
      assert (jFedExperimenterApi.getSliceUrn() != null);
      // These values are read back from the client after creation, so the stored record holds the
      // slice URN, manifest RSpec and expiry the client reports, not the requested ones.
      expBuilder.setProject(jFedExperimenterApi.getProject());
      expBuilder.setSliceName(jFedExperimenterApi.getSliceName());
      expBuilder.setSliceUrn(jFedExperimenterApi.getSliceUrn());
      expBuilder.setExpire(jFedExperimenterApi.getExpire());
      expBuilder.setManifestRspec(jFedExperimenterApi.getManifestRspec());

      // The database and cache get the full record, including request RSpec and credential, before
      // anything is stripped from the reply.
      Experiment dbRes = expBuilder.create();
      // update DB and cache entry
      experimentDao.update(dbRes);
      experimentCache.put(newExperimentId, dbRes);

      // Caching the live client spares the next GET, PUT or DELETE on this experiment a slice
      // recovery.
      jFedExperimenterApiCache.put(newExperimentId, jFedExperimenterApi);

      // Unless full=true is passed, the reply leaves out the request RSpec and speaks-for
      // credential; a missing parameter counts as false.
      if (full == null || full == false) {
        expBuilder.setRequestRspec(null);
        expBuilder.setSpeaksForCredential(null);
      }

      addUri(expBuilder);
      Experiment res = expBuilder.create();

      return res;
    } catch (WebApplicationException e) {
      LOG.error("Exception handling " + getClass().getSimpleName() + " call", e);
      throw e;
    } catch (Throwable t) {
      LOG.error("Exception handling " + getClass().getSimpleName() + " call", t);
      throw new RuntimeException("Exception creating experiment", t);
    } finally {
      // debugdata handling
      serverResourceMethodDD.setStop(new Timestamp(System.currentTimeMillis()));
      // Runs on success and on any failure inside the try: it stamps the stop time and saves this
      // call's debug data with the experiment's.
      debugDataManager.registerCallEnd(serverResourceMethodDD, experimentDD);
      debugDataManager.save(experimentDD);
    }
  }

  // 62 symbols: lowercase letters, uppercase letters and digits.
  private static String randCharSet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
  // One generator shared by every call to randChars.
  private static Random rand = new Random();

  // Builds a string of len symbols, each drawn uniformly from randCharSet; a len of 0 or less
  // gives an empty string. randChars(7) has 62^7, about 3.5 trillion, possible results.
  private static final String randChars(int len) {
    String res = "";
    for (int i = 0; i < len; i++) {
      int r = rand.nextInt(randCharSet.length());
      res += randCharSet.charAt(r);
    }
    return res;
  }

  // RuntimeException causes, such as the loader's NotFoundException, are returned unchanged so
  // they keep their HTTP status. Checked causes become 500 with the cause's message. The cache
  // wraps an unchecked exception of its loader in an UncheckedExecutionException.
  private RuntimeException getRethrowableExecutionExceptionCause(Exception e, String failedActionDescription) {
    if (e.getCause() != null) {
      if (e.getCause() instanceof RuntimeException) {
        return (RuntimeException) (e.getCause());
      }
      LOG.error(failedActionDescription, e.getCause());
      return new WebApplicationException(failedActionDescription + ": " + e.getCause().getMessage(), e.getCause(), Response.Status.INTERNAL_SERVER_ERROR);
    }
    return new WebApplicationException(failedActionDescription + ": " + e.getMessage(), e, Response.Status.INTERNAL_SERVER_ERROR);
  }

  // Returns an experiment with a refreshed status. An unknown id gives 404 from the
  // experimentCache loader. A caller without rights to the experiment gives 403, and a checked
  // failure while rebuilding the client gives 500. After refreshStatusIfNeeded the merged state is
  // written back to the database and cache, then the reply is built.
  @GET
  @Path("{id}")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Get the current status of an experiment",
    notes = "This action requests and returns the current status of all resources in the experiment"
  )
  @Timed
  public Experiment getExperimentStatus(@NotNull @PathParam("id") Long id, @Context HttpServletRequest request, @QueryParam("full") @ApiParam(hidden = true) Boolean full) {
    configuration.assureAccessAllowed(JFedRestApiConfiguration.Access.REST_API, request);
    assert (id != null);

    // Tell the ddmanager a new call was started. This will be inserted in DB immediately,
    //  and will be filled with further debugdata and at the end (finally) of this method also with end timestamp
    ServerResourceMethodDDBuilder serverResourceMethodDD = new ServerResourceMethodDDBuilder();
    serverResourceMethodDD.setMethod("GET");
    serverResourceMethodDD.setStart(new Timestamp(System.currentTimeMillis()));
    debugDataManager.registerCallStart(serverResourceMethodDD);

    Experiment experiment;
    try {
      // Both wrapper types are caught: the cache raises ExecutionException for checked loader
      // failures and UncheckedExecutionException for unchecked ones such as NotFoundException.
      experiment = experimentCache.get(id);
    } catch (ExecutionException | UncheckedExecutionException e) {
      throw getRethrowableExecutionExceptionCause(e, "Error getting Experiment with ID " + id);
    }
    assert (experiment != null);
    assert (experiment.getSliceUrn() != null);
    assert (experiment.getId() == id);

    // The experiment's debug data is fetched, refreshed from the current record and given this
    // call's entry, so each endpoint call on the experiment is filed under it.
    ExperimentDDBuilder experimentDD = debugDataManager.getExperiment(experiment);
    experimentDD.setFromExperiment(experiment);
    experimentDD.addServerResourceMethodDD(serverResourceMethodDD);

    MDC.put("experimentId", experiment.getId() + "");
    try {
      // Authorization runs after the lookup, so an unknown id gives 404 even to a caller who would
      // be refused access.
      checkAuthorization(experiment, request);

      JFedExperimenterApi jFedExperimenterApi;
      try {
        jFedExperimenterApiCacheClientApiCallDDCollection.set(serverResourceMethodDD); // make sure logging of network calls is for this resource method call
        jFedExperimenterApi = jFedExperimenterApiCache.get(experiment.getId());
      } catch (ExecutionException e) {
        // Only checked failures of the loader land here; the reply names the slice URN but does
        // not include the cause.
        throw new WebApplicationException("Failed to recover slice " + experiment.getSliceUrn(), Response.Status.INTERNAL_SERVER_ERROR);
      }
      // A cached client skips the loader, so the collector is pointed at this call's debug data
      // again; the same client instance serves every request for this experiment.
      jFedExperimenterApi.setClientApiCallDDCollector(serverResourceMethodDD);

      // check/refresh status in jfed lower-level api
      jFedExperimenterApi.refreshStatusIfNeeded();

      // A missing full parameter counts as false.
      Experiment res = syncDBExperimentToClient(jFedExperimenterApi, experiment, (full == null) ? false : full);
      return addUri(res);
    } catch (Throwable t) {
      LOG.error("Exception handling " + getClass().getSimpleName() + " call", t);
      throw t;
    } finally {
      serverResourceMethodDD.setStop(new Timestamp(System.currentTimeMillis()));
      debugDataManager.registerCallEnd(serverResourceMethodDD, experimentDD);
      debugDataManager.save(experimentDD);
    }
  }

  // Deletes the experiment's slice through its client, then returns the merged state. Lookup,
  // authorization, debug data and error handling follow the same steps as getExperimentStatus. The
  // sync after deleteSlice updates the stored record rather than removing it.
  @DELETE
  @Path("{id}")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Delete an experiment",
    notes = "This action will destroy all the resources currently provisioned in the experiment."
  )
  @Timed
  public Experiment deleteExperiment(@NotNull @PathParam("id") Long id, @Context HttpServletRequest request, @QueryParam("full") @ApiParam(hidden = true) Boolean full) {
    configuration.assureAccessAllowed(JFedRestApiConfiguration.Access.REST_API, request);
    assert (id != null);

    // Tell the ddmanager a new call was started. This will be inserted in DB immediately,
    //  and will be filled with further debugdata and at the end (finally) of this method also with end timestamp
    ServerResourceMethodDDBuilder serverResourceMethodDD = new ServerResourceMethodDDBuilder();
    serverResourceMethodDD.setMethod("DELETE");
    serverResourceMethodDD.setStart(new Timestamp(System.currentTimeMillis()));
    debugDataManager.registerCallStart(serverResourceMethodDD);

    Experiment experiment;
    try {
      experiment = experimentCache.get(id);
    } catch (ExecutionException | UncheckedExecutionException e) {
      throw getRethrowableExecutionExceptionCause(e, "Error getting Experiment with ID " + id);
    }
    assert (experiment != null);
    assert (experiment.getSliceUrn() != null);
    assert (experiment.getId() == id);

    ExperimentDDBuilder experimentDD = debugDataManager.getExperiment(experiment);
    experimentDD.setFromExperiment(experiment);
    experimentDD.addServerResourceMethodDD(serverResourceMethodDD);

    MDC.put("experimentId", experiment.getId() + "");
    try {
      checkAuthorization(experiment, request);

      JFedExperimenterApi jFedExperimenterApi;
      try {
        jFedExperimenterApiCacheClientApiCallDDCollection.set(serverResourceMethodDD); // make sure logging of network calls is for this resource method call
        jFedExperimenterApi = jFedExperimenterApiCache.get(experiment.getId());
      } catch (ExecutionException e) {
        throw new WebApplicationException("Failed to recover slice " + experiment.getSliceUrn(), Response.Status.INTERNAL_SERVER_ERROR);
      }
      jFedExperimenterApi.setClientApiCallDDCollector(serverResourceMethodDD);

      jFedExperimenterApi.deleteSlice();

      Experiment res = syncDBExperimentToClient(jFedExperimenterApi, experiment, (full == null) ? false : full);
      return addUri(res);
    } catch (Throwable t) {
      LOG.error("Exception handling " + getClass().getSimpleName() + " call", t);
      throw t;
    } finally {
      serverResourceMethodDD.setStop(new Timestamp(System.currentTimeMillis()));
      debugDataManager.registerCallEnd(serverResourceMethodDD, experimentDD);
      debugDataManager.save(experimentDD);
    }
  }


  /**
   * Try to renew/extend the experiment.
   * Only the expire date may be changed, and only to a later date.
   */
  @PUT
  @Path("{id}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Change the expiration date of an experiment",
    notes = "When an experiment expires, all resources are released. To prevent this from "
      + "happening, you can move the expiration date to a time farther in the future."
  )
  @ApiResponses(value = {
    @ApiResponse(code = 400, message = "An invalid experiment id was submitted, or one or more immutable fields of the experiment-object were changed")
  })
  @Timed
  public Experiment renewExperiment(@NotNull @PathParam("id") Long id, @Context HttpServletRequest request, @QueryParam("full") @ApiParam(hidden = true) Boolean full, Experiment updatedExperiment) {
    configuration.assureAccessAllowed(JFedRestApiConfiguration.Access.REST_API, request);
    assert (id != null);

    // Tell the ddmanager a new call was started. This will be inserted in DB immediately,
    //  and will be filled with further debugdata and at the end (finally) of this method also with end timestamp
    ServerResourceMethodDDBuilder serverResourceMethodDD = new ServerResourceMethodDDBuilder();
    serverResourceMethodDD.setMethod("PUT");
    serverResourceMethodDD.setStart(new Timestamp(System.currentTimeMillis()));
    debugDataManager.registerCallStart(serverResourceMethodDD);

    // The body must carry an id equal to the path id; both checks run before the stored experiment
    // is loaded.
    if (updatedExperiment.getId() == null) {
      throw new WebApplicationException("Provided experiment must have ID. (path ID=" + id + ")", Response.Status.BAD_REQUEST);
    }
    if (!updatedExperiment.getId().equals(id)) {
      throw new WebApplicationException("Provided experiment does not have correct ID. "
        + "path ID=" + id + " experiment ID=" + updatedExperiment.getId(), Response.Status.BAD_REQUEST);
    }

    // get cached experiment
    Experiment experiment;
    try {
      experiment = experimentCache.get(id);
    } catch (ExecutionException | UncheckedExecutionException e) {
      throw getRethrowableExecutionExceptionCause(e, "Error getting Experiment with ID " + id);
    }
    assert (experiment != null);
    assert (experiment.getSliceUrn() != null);
    assert (experiment.getId() == id);

    ExperimentDDBuilder experimentDD = debugDataManager.getExperiment(experiment);
    experimentDD.setFromExperiment(experiment);
    experimentDD.addServerResourceMethodDD(serverResourceMethodDD);

    MDC.put("experimentId", experiment.getId() + "");
    try {
      checkAuthorization(experiment, request);

      // check if we are only modifying expire, because that is the only thing we allow to change
      // check all non-modifiable fields
      if (updatedExperiment.getAm() != null && !updatedExperiment.getAm().equals(experiment.getAm())) {
        throw new WebApplicationException("Cannot change am of experiment (can only change expire date).", Response.Status.BAD_REQUEST);
      }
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

      // The new expiry must be strictly later than the stored one: with 12:00 stored, 12:00 gives
      // 400 as nothing to do, 11:00 gives 400 as a decrease, and 14:00 goes on to renewSlice.
      Timestamp newExpire = updatedExperiment.getExpire();
      assert (experiment.getExpire() != null);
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
      } else {
        LOG.error("BUG: experiment.getExpire() == null. Will ignore and try to update expire date.");
      }

      LOG.debug("all checks OK: allowed to Renew slice and slivers");

      JFedExperimenterApi jFedExperimenterApi;
      try {
        jFedExperimenterApiCacheClientApiCallDDCollection.set(serverResourceMethodDD); // make sure logging of network calls is for this resource method call
        jFedExperimenterApi = jFedExperimenterApiCache.get(experiment.getId());
      } catch (ExecutionException e) {
        throw new WebApplicationException("Failed to recover slice " + experiment.getSliceUrn(), Response.Status.INTERNAL_SERVER_ERROR);
      }
      jFedExperimenterApi.setClientApiCallDDCollector(serverResourceMethodDD);

      // renew to newExpire
      jFedExperimenterApi.renewSlice(newExpire);

      // The reply and the stored record take the expiry the client reports after the renewal, not
      // the requested value.
      Experiment res = syncDBExperimentToClient(jFedExperimenterApi, experiment, (full == null) ? false : full);
      return addUri(res);
    } catch (Throwable t) {
      LOG.error("Exception handling " + getClass().getSimpleName() + " call", t);
      throw t;
    } finally {
      serverResourceMethodDD.setStop(new Timestamp(System.currentTimeMillis()));
      debugDataManager.registerCallEnd(serverResourceMethodDD, experimentDD);
      debugDataManager.save(experimentDD);
    }
  }


  public ExperimentBuilder addUri(ExperimentBuilder experimentBuilder) {
    String base;

    base = (configuration != null && configuration.getBaseUrl() != null && !configuration.getBaseUrl().trim().isEmpty()) ? configuration.getBaseUrl() : null;
    if (base != null && !base.endsWith("/")) {
      base = base + "/";
    }

    URI uri = null;
    try {
      uri = new URI((base != null ? base : "") + "experiment" + "/" + experimentBuilder.getId());
      experimentBuilder.setUri(uri);
    } catch (URISyntaxException e) {
      LOG.error("Error when adding URI", e);
    }
    return experimentBuilder;
  }

  // Copies the experiment into a builder, sets its uri and builds a new Experiment from it.
  public Experiment addUri(Experiment experiment) {
    return addUri(new ExperimentBuilder(experiment)).create();
  }


  // Maps the client's experiment state onto STARTING, READY, FAILED or NONEXISTING: setup phases
  // and EXPIRING become STARTING, TESTING and READY become READY, FAILED stays FAILED, and
  // FUTURE_RESERVATION, DELETING, EXPIRED and EMPTY become NONEXISTING. A constant not listed
  // reaches the exception after the switch.
  private static Experiment.Status translateState(ExperimentState state) {
    switch (state) {
      case PENDING:
        return Experiment.Status.STARTING;
      case RESTORING:
        return Experiment.Status.STARTING;
      case CREATED:
        return Experiment.Status.STARTING;
      case RESERVING:
        return Experiment.Status.STARTING;
      case FUTURE_RESERVATION:
        return Experiment.Status.NONEXISTING;
      case PROVISIONING:
        return Experiment.Status.STARTING;

      case TESTING:
        return Experiment.Status.READY;
      case READY:
        return Experiment.Status.READY;

      case DELETING:
        return Experiment.Status.NONEXISTING;
      case EXPIRING:
        return Experiment.Status.STARTING;
      case EXPIRED:
        return Experiment.Status.NONEXISTING;
      case FAILED:
        return Experiment.Status.FAILED;
      case EMPTY:
        return Experiment.Status.NONEXISTING;
    }
    throw new RuntimeException("Unsupported ExperimentState: " + state);
  }

  // Maps the slice's global sliver status: READY to READY, FAIL to FAILED, UNKNOWN and CHANGING to
  // STARTING, and UNINITIALISED and UNALLOCATED to NONEXISTING; syncDBExperimentToClient uses the
  // result as its base status.
  private static Experiment.Status translateState(StatusDetails state) {
    switch (state.getGlobalStatus()) {
      case UNINITIALISED:
        return Experiment.Status.NONEXISTING;
      case READY:
        return Experiment.Status.READY;
      case UNALLOCATED:
        return Experiment.Status.NONEXISTING;
      case UNKNOWN:
        return Experiment.Status.STARTING;
      case CHANGING:
        return Experiment.Status.STARTING;
      case FAIL:
        return Experiment.Status.FAILED;
    }
    throw new RuntimeException("Unsupported ExperimentState: " + state);
  }

  /**
   * @param jFedExperimenterApi
   * @param dbExperiment
   * @param full if false, the request rspec and speaksfor credential are left out of the result
   * @return the new experiment (from db) with all synced values from status object added
   */
  private Experiment syncDBExperimentToClient(JFedExperimenterApi jFedExperimenterApi, Experiment dbExperiment, boolean full) {
    // Copies the client's project, slice name, slice URN, expiry and manifest over the stored
    // record, then derives the status. The database and experimentCache receive the full result;
    // when full is false, only the returned copy has the request RSpec and credential removed.
    ExperimentBuilder updatedDbExperimentBuilder = new ExperimentBuilder(dbExperiment);
    // always update these fields:
    updatedDbExperimentBuilder.setProject(jFedExperimenterApi.getProject());
    updatedDbExperimentBuilder.setSliceName(jFedExperimenterApi.getSliceName());
    updatedDbExperimentBuilder.setSliceUrn(jFedExperimenterApi.getSliceUrn());
    updatedDbExperimentBuilder.setExpire(jFedExperimenterApi.getExpire());
    updatedDbExperimentBuilder.setManifestRspec(jFedExperimenterApi.getManifestRspec());

    // depending on slivers/experiment:
    Experiment.Status sliceStatus;
    // With no slice status yet, the base status is NONEXISTING.
    if (jFedExperimenterApi.getExperimentSliceStatus() != null) {
      sliceStatus = translateState(jFedExperimenterApi.getExperimentSliceStatus());
    } else {
      sliceStatus = Experiment.Status.NONEXISTING;
    }
    Experiment.Status newStatus = sliceStatus;

    // The experiment state overrides the base status in a few cases: PENDING, RESTORING, CREATED
    // and PROVISIONING force STARTING, and FAILED forces FAILED. Example: slice READY with state
    // PROVISIONING gives STARTING; slice FAIL with state READY gives FAILED; a null state keeps
    // the base status.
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
        case RESERVING:
        case FUTURE_RESERVATION:
        case TESTING:
        case READY:
        case DELETING:
        case EXPIRING:
        case EXPIRED:
        case EMPTY:
          break; // slice status is used for these
        case PROVISIONING:
          newStatus = Experiment.Status.STARTING;
          break;
        case FAILED:
          newStatus = Experiment.Status.FAILED;
          break;
        // Reached for any state constant not named above.
        default:
          throw new RuntimeException("Unsupported ExperimentState: " + jFedExperimenterApi.getExperimentState());
      }
    }

    updatedDbExperimentBuilder.setStatus(newStatus);
    LOG.debug("Updating Experiment.status: sliceStatus=" + sliceStatus + " "
      + "experimentStatus=" + jFedExperimenterApi.getExperimentState() + " "
      + "combined=" + newStatus
    );

    // The raw sliver status and experiment state names are stored only when present, so a missing
    // value leaves the earlier stored name in place.
    if (jFedExperimenterApi.getExperimentSliceStatus() != null && jFedExperimenterApi.getExperimentSliceStatus().getGlobalStatus() != null) {
      updatedDbExperimentBuilder.setGlobalSliverStatus(jFedExperimenterApi.getExperimentSliceStatus().getGlobalStatus().name());
    }
    if (jFedExperimenterApi.getExperimentState() != null) {
      updatedDbExperimentBuilder.setJFedExperimentState(jFedExperimenterApi.getExperimentState().name());
    }

    // dbExp is built before stripping, so the database and cache keep the request RSpec and the
    // credential that a later client rebuild needs.
    Experiment dbExp = updatedDbExperimentBuilder.create();
    // update in DB and cache
    experimentDao.update(dbExp);
    experimentCache.put(dbExp.getId(), dbExp);

    if (!full) {
      updatedDbExperimentBuilder.setRequestRspec(null);
      updatedDbExperimentBuilder.setSpeaksForCredential(null);
    }

    Experiment res = updatedDbExperimentBuilder.create();
    return res;
  }


  // Lets the call through for a caller with SPEAK_FOR_OTHERS or ADMIN access, for the owner, or
  // for a user listed in sharedWith, checked in that order. Anyone else is logged and refused with
  // 403, as is a connection that does not identify a user. Example: user B calling on an
  // experiment owned by A and shared with B and C passes at the sharedWith loop.
  private void checkAuthorization(Experiment experiment, HttpServletRequest request) {
    assert (experiment != null);
    assert (experiment.getOwner() != null);

    // figure out as which user we are authenticated
    GeniUrn authenticatedUser = JFedRestApiConfiguration.getAuthenticatedUser(request);
    if (authenticatedUser == null) {
      // you were not properly authenticated
      throw new WebApplicationException("The SSL connection did not correctly authenticate you as a trusted user. Did you use SSL client authentication?", Response.Status.FORBIDDEN);
    }

    // are you authenticated with admincred or speak-for-others cred?
    if (configuration.hasAccess(JFedRestApiConfiguration.Access.SPEAK_FOR_OTHERS, request)) {
      // no need to check more in this case
      return;
    }
    if (configuration.hasAccess(JFedRestApiConfiguration.Access.ADMIN, request)) {
      // no need to check more in this case
      return;
    }

    // user is owner
    if (authenticatedUser.equals(experiment.getOwner())) {
      return;
    }

    // user is in sharedWith
    if (experiment.getSharedWith() != null && !experiment.getSharedWith().isEmpty()) {
      for (GeniUrn sharedWithUser : experiment.getSharedWith()) {
        if (authenticatedUser.equals(sharedWithUser)) {
          return;
        }
      }
    }

    LOG.error("Experiment access denied for " + authenticatedUser
      + " to Experiment " + experiment.getId()
      + " of " + experiment.getOwner()
      + " shared with " + experiment.getSharedWith());
    throw new WebApplicationException("The user making this call has no rights to access this Experiment", Response.Status.FORBIDDEN);
  }
}
