/*
 * Wraps one logged-in testbed user behind the experimenter API used by the REST layer. The
 * constructor reads a PEM key/cert file, builds a Guice injector from the core modules and takes
 * the shared services from it. Project and slice listing call the user/slice API wrapper directly.
 * Slice creation and recovery build an Experiment, start an ExperimentController for it and poll
 * its state for a bounded time. The instance holds one current experiment and controller;
 * createSliceAndSlivers or recoverSlice must run before refreshStatusIfNeeded, renewSlice or
 * deleteSlice, which dereference them. Once initLogging has run, every testbed call recorded by
 * the logger is forwarded to the registered debug-data collectors.
 */
package be.zalbera.ilabt.jfed.restapi.jfedclient;

import be.zalbera.ilabt.jfed.BasicTestbedInfoModule;
import be.zalbera.ilabt.jfed.CorePreferencesModule;
import be.zalbera.ilabt.jfed.JFedWebApiClientModule;
import be.zalbera.ilabt.jfed.KeyCertFileUserModule;
import be.zalbera.ilabt.jfed.PostLoginCoreModule;
import be.zalbera.ilabt.jfed.PreLoginCoreModule;
import be.zalbera.ilabt.jfed.espec.bundle.ESpecBundle;
import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.experiment.ExperimentControllerFactory;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.HighLevelModule;
import be.zalbera.ilabt.jfed.highlevel.SfaOnlyExperimentModule;
import be.zalbera.ilabt.jfed.highlevel.controller.JavaFXTaskThread;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecutionFinishedCallback;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskFinishedCallback;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.UserSpecHelper;
import be.zalbera.ilabt.jfed.highlevel.tasks.AggregatesForSliceTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.ProjectMemberSshKeysTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.SliceManifestForAuthorityTask;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.log.ApiCallDetails;
import be.zalbera.ilabt.jfed.log.ResultListener;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.SimpleGeniUserWithSpeaksFor;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidLoginException;
import be.zalbera.ilabt.jfed.restapi.debugdata.ClientApiCallDDBuilder;
import be.zalbera.ilabt.jfed.restapi.debugdata.ClientApiCallDDCollector;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.StringRspec;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;

import java.util.concurrent.CompletableFuture;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The getters for slice data read the current experiment field, so they return null until a create
 * or recover call has set it.
 */
public class JFedExperimenterApiImpl implements JFedExperimenterApi {
	private static final Logger LOG = LoggerFactory.getLogger(JFedExperimenterApiImpl.class);

	/**
	 * Bound to JavaFXLogger in the injector below, so the tasks log their testbed calls into this
	 * same logger, where initLogging attaches its listener.
	 */
	private final be.zalbera.ilabt.jfed.log.Logger logger;
	private final GeniUser user;
	private final TestbedInfoSource testbedInfoSource;
	private final AuthorityFinder authorityFinder;
	private final JFedTrustStore jFedTrustStore;
	private final JavaFXTaskThread javaFXTaskThread;
	private final TaskThread taskThread;
	private final SfaModel sfaModel;
	private final HighLevelTaskFactory hltf;
	/**
	 * Kept after construction so later calls can fetch services such as UserAndSliceApiWrapper and
	 * ExperimentControllerFactory from the same object graph as the fields.
	 */
	private final Injector injector;

	/**
	 * Replaced by each createSliceAndSlivers or recoverSlice call together with
	 * experimentController; null until the first of them.
	 */
	private Experiment experiment;
	private ExperimentController experimentController;

	/**
	 *
	 * @param userLoginPemKeyCertFile SSL client certificate: a PEM file that has a private key followed by one or more certificates. The first certificate is the one that matches the private key. Subsequent certificates are trusted parents of the first one. The first certificate contains also an authority URN SAN and an user URN SAN.
	 * @param pass the password of the key. An empty array is handled like null.
	 * @param speaksForCredentials list containing zero or one AnyCredential. This can be empty or null.
	 * @param speakingForUrn currently unused
	 * @throws IOException reading key and certs file or opening trust store failed.
	 * @throws be.zalbera.ilabt.jfed.lowlevel.SimpleGeniUserWithSpeaksFor.InvalidSpeaksForException The speaksfor file exist but is not valid.
	 * @throws InvalidLoginException the user login is invalid
	 */
	@SuppressWarnings("ParameterNumber")
	public JFedExperimenterApiImpl(final File userLoginPemKeyCertFile,
						   @Nullable final char[] pass,
						   final List<AnyCredential> speaksForCredentials,
						   @Nullable final GeniUrn speakingForUrn) throws IOException, SimpleGeniUserWithSpeaksFor.InvalidSpeaksForException, InvalidLoginException {
		// Only checked when assertions are enabled with -ea.
		assert userLoginPemKeyCertFile != null;
		final String pemFileContent = IOUtils.fileToString(userLoginPemKeyCertFile);
		// An empty password array is passed on as null, so null and an empty array give the same
		// login. The last, anonymous module binds the log.Logger interface to JavaFXLogger.
		this.injector = Guice.createInjector(new BasicTestbedInfoModule(), new JFedWebApiClientModule(), new KeyCertFileUserModule(pemFileContent, (pass==null || pass.length==0) ? null : pass, userLoginPemKeyCertFile, userLoginPemKeyCertFile, speaksForCredentials), new PreLoginCoreModule(), new PostLoginCoreModule(), new CorePreferencesModule(), new HighLevelModule(), new SfaOnlyExperimentModule(), new AbstractModule() {
			@Override
			protected void configure() {
				// one call logger: the tasks' testbed calls (JavaFXLogger) reach the listener of initLogging (log.Logger)
				bind(be.zalbera.ilabt.jfed.log.Logger.class).to(JavaFXLogger.class);
			}
		});
		this.testbedInfoSource = injector.getInstance(TestbedInfoSource.class);
		this.authorityFinder = injector.getInstance(AuthorityFinder.class);
		this.sfaModel = injector.getInstance(SfaModel.class);
		this.hltf = injector.getInstance(HighLevelTaskFactory.class);
		this.javaFXTaskThread = injector.getInstance(JavaFXTaskThread.class);
		this.taskThread = injector.getInstance(TaskThread.class);
		this.logger = injector.getInstance(be.zalbera.ilabt.jfed.log.Logger.class);
		this.jFedTrustStore = injector.getInstance(JFedTrustStore.class);

		// The user built from the PEM content by KeyCertFileUserModule; every later call acts as
		// this user.
		this.user = injector.getInstance(GeniUser.class);

		if (user == null) {
			LOG.error("ERROR: null user!");
			throw new RuntimeException("ERROR: null user!");
		}

		LOG.debug("You are logged in as user: " + this.user.getUserUrn());
		// The user must have a known authority with at least one service URL. If either check
		// fails, the whole JVM is ended with System.exit(1), not just this constructor.
		if (this.user.getUserAuthorityServer()!=null) {
			LOG.debug("             on authority: " + this.user.getUserAuthorityServer().getDefaultComponentManagerUrn());
			if (this.user.getUserAuthorityServer().getServices()==null || this.user.getUserAuthorityServer().getServices().isEmpty()) {
				LOG.error("ERROR: there are no URLs known for your user authority! (services=" + this.user.getUserAuthorityServer().getServices() + ")");
				System.exit(1);
				throw new RuntimeException("ERROR: there are no URLs known for your user authority! (services=" + this.user.getUserAuthorityServer().getServices() + ")");
			}
		} else {
			LOG.error("ERROR: the authority of your user was not found!");
			System.exit(1);
			throw new RuntimeException("");
		}

		UserAndSliceApiWrapper userAndSliceApiWrapper = injector.getInstance(UserAndSliceApiWrapper.class);

		AggregateManagerWrapperFactory aggregateManagerWrapperFactory = injector.getInstance(AggregateManagerWrapperFactory.class);


		// If speaks-for credentials are given, the wrapper from the injector must report
		// speaks-for mode, or construction fails with a RuntimeException.
		if (speaksForCredentials!=null && !speaksForCredentials.isEmpty() && !userAndSliceApiWrapper.isSpeaksFor()) {
			throw new RuntimeException("Internal bug: speaksFor not enabled for userAndSliceApiWrapper");
		}
	}


	@Override
	@Nonnull
	public be.zalbera.ilabt.jfed.log.Logger getLogger() {
		return logger;
	}

	@Override
	@Nonnull
	public GeniUser getUser() {
		return user;
	}

	@Override
	@Nonnull
	public TestbedInfoSource getTestbedInfoSource() {
		return testbedInfoSource;
	}

	@Override
	@Nonnull
	public AuthorityFinder getAuthorityFinder() {
		return authorityFinder;
	}

	@Override
	@Nonnull
	public JFedTrustStore getJFedTrustStore() {
		return jFedTrustStore;
	}

	/**
	 * CopyOnWriteArrayList lets the result listener iterate on a task thread while REST threads
	 * add or remove collectors, without ConcurrentModificationException.
	 */
	private final List<ClientApiCallDDCollector> clientApiCallDDCollectorList = new CopyOnWriteArrayList<>();

	@Override
	public boolean removeClientApiCallDDCollector(@Nonnull ClientApiCallDDCollector clientApiCallDDCollector) {
		return clientApiCallDDCollectorList.remove(clientApiCallDDCollector);
	}

	@Override
	public void addClientApiCallDDCollector(@Nonnull ClientApiCallDDCollector clientApiCallDDCollector) {
		clientApiCallDDCollectorList.add(clientApiCallDDCollector);
	}

	/**
	 * Replaces all registered collectors with this single one.
	 */
	@Override
	public void setClientApiCallDDCollector(@Nonnull ClientApiCallDDCollector clientApiCallDDCollector) {
		clientApiCallDDCollectorList.clear();
		clientApiCallDDCollectorList.add(clientApiCallDDCollector);
	}


	/**
	 * Non-null once initLogging has registered it; used as the guard against registering a second
	 * listener.
	 */
	private ResultListener activeResultListener;

	/**
	 * Called at the start of createSliceAndSlivers and recoverSlice, before any testbed call they
	 * trigger, so those calls reach the collectors. The listener is added to the logger only once;
	 * later calls return early.
	 */
	private void initLogging() {
		LOG.debug("initLogging()");
		//don't add result listener twice
		if (activeResultListener != null) return; //already done

		activeResultListener = new ResultListener() {
			@Override
			public void onResult(ApiCallDetails apiCallDetails) {
				// Skips building debug data when no collector is registered.
				if (clientApiCallDDCollectorList.isEmpty()) return;

				// One builder per API call, shared by all collectors.
				ClientApiCallDDBuilder clientApiCallDD = new ClientApiCallDDBuilder(apiCallDetails);

				for (ClientApiCallDDCollector clientApiCallDDCollector : clientApiCallDDCollectorList) {
					clientApiCallDDCollector.addClientApiCall(clientApiCallDD);
				}
			}
		};
		logger.addResultListener(activeResultListener);
	}

	/**
	 * Makes sure user credentials are fetched (only when the cached list is null or empty), then
	 * asks for the user's sub-authority names. Each name becomes a project URN made of the user's
	 * top-level authority without its sub-authority, the type "project" and that name. The order
	 * of names is kept.
	 */
	@Override
	public List<GeniUrn> getProjectsForUser(@Nonnull GeniUrn user) {
		assert user!=null;
		UserAndSliceApiWrapper userAndSliceApiWrapper = injector.getInstance(UserAndSliceApiWrapper.class);
		List<String> subAuthNames;
		try {
			//TODO: why do I need to fetch the user credentials first?
			List check = userAndSliceApiWrapper.getCachedUserCredentialsForAM();
			if (check == null || check.isEmpty()) {
				userAndSliceApiWrapper.getUserCredentials(logger, user);
			}
			subAuthNames = userAndSliceApiWrapper.getSubAuthorityNames(logger, user);
		} catch (JFedException e) {
			LOG.error("Failed to fetch projects", e);
			throw new WebApplicationException("Failed to fetch projects", Response.Status.INTERNAL_SERVER_ERROR);
		}
		List<GeniUrn> res = new ArrayList<>();
		for (String subAuthName : subAuthNames) {
			GeniUrn projectUrn = GeniUrn.createGeniUrnFromDecodedParts(user.getTopLevelAuthority_withoutSubAuth(), "project", subAuthName);
			res.add(projectUrn);
		}
		return res;
	}

	/**
	 * Same credential pre-fetch as getProjectsForUser, then returns the wrapper's slice URN list
	 * as is; a JFedException becomes an HTTP 500.
	 */
	@Override
	public List<GeniUrn> getSlicesForUser(@Nonnull GeniUrn user) {
		UserAndSliceApiWrapper userAndSliceApiWrapper = injector.getInstance(UserAndSliceApiWrapper.class);
		try {
			//TODO: why do I need to fetch the user credentials first?
			List check = userAndSliceApiWrapper.getCachedUserCredentialsForAM();
			if (check == null || check.isEmpty()) {
				userAndSliceApiWrapper.getUserCredentials(logger, user);
			}
			return userAndSliceApiWrapper.getSlicesForUser(logger, user);
		} catch (JFedException e) {
			LOG.error("Failed to fetch slices", e);
			throw new WebApplicationException("Failed to fetch slices", Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Creates a slice with the given RSpec in the given project and with the given name.
	 * Waits a limited time for the slice creation, and may return before it is finished.
	 *
	 * @param sliceName Name of the slice.
	 * @param rspec The Rspec to use as initial XML Request RSpec
	 * @param expire The desired slice expiration date. When null, the slice expires 2 hours from now.
	 * @param project The project in which the slice should be created.
	 */
	@Override
	public void createSliceAndSlivers(@Nonnull String sliceName, @Nonnull String project, @Nonnull String rspec, @Nullable Instant expire) {
		// Delegates with a null bundle, so the rspec path below is taken.
		createSliceAndSlivers(sliceName, project, rspec, null, expire);
	}

	@Override
	public void createSliceAndSlivers(@Nonnull String sliceName, @Nonnull String project, @Nonnull ESpecBundle experimentSpecificationBundle, @Nullable Instant expire) {
		// Delegates with a null rspec, so the bundle path below is taken.
		createSliceAndSlivers(sliceName, project, null, experimentSpecificationBundle, expire);
	}

	/**
	 * Builds a new Experiment from either the rspec or the bundle, with the rspec taking
	 * precedence if both are set. It then starts a controller for it and waits at most about 9
	 * seconds for the state to leave PENDING/RESTORING. It returns normally unless the state is
	 * FAILED, so the caller may get a slice that is still being created.
	 */
	@SuppressWarnings("checkstyle:CyclomaticComplexity")
	protected void createSliceAndSlivers(@Nonnull String sliceName, @Nonnull String project, @Nullable String rspec, @Nullable ESpecBundle experimentSpecificationBundle, @Nullable Instant expire) {

		// No requested start time is passed to the Experiment.
		Instant requestedStartTime = null;
		Instant requestedEndTime;
		if (expire == null) {
			// Default lifetime is 2 hours: a call at 10:00 with a null expire asks for an end time
			// of 12:00 in the server's time zone.
			requestedEndTime = ZonedDateTime.now().plusDays(0).plusHours(2).plusMinutes(0).plusSeconds(0).toInstant();
		} else {
			requestedEndTime = expire;
		}
		// Both flags are fixed to false, so the project-member SSH key branch below is not taken
		// and userSpecs stays null.
		final boolean includeProjectMemberSshKeys = false; //TODO: make variable
		final boolean requestSla = false; //TODO: make variable


		assert sliceName != null;
		assert requestedEndTime != null;

		// Must run before the controller starts, or the first testbed calls would not reach the
		// collectors.
		initLogging();

		List<UserSpec> userSpecs = null;
		// When enabled, runs the project member task if needed and polls it every 100 ms with no
		// time limit, then builds user specs for all project members from the SfaModel.
		if (includeProjectMemberSshKeys) {
			if (project!=null) {
				ProjectMemberSshKeysTask task = hltf.getProjectMembersSSHKeys(project);
				if (task.newExecutionNeeded()) {
					LOG.info("Requesting project member info before continuing");
					TaskExecution<ProjectMemberSshKeysTask> taskExecution = taskThread.addTask(task);
					try {
						while (!taskExecution.isCompleted()) {
							// A total of -1 means the member count is not known yet, so progress
							// is only logged once it is.
							if (task.getTotalMembersCount() != -1) {
								LOG.info(String.format("Requesting project members info (%d/%d)", task.getMemberInfoRequested(), task.getTotalMembersCount()));
							}
							Thread.sleep(100);
						}
					} catch (InterruptedException e) {
						// Setting the interrupt flag again means the first sleep in the creation
						// wait below throws at once, if that wait runs, and the method returns
						// early.
						LOG.warn("Interrupted while requesting project member info");
						//TODO: this is ugly, not sure if this is the correct usage...
						Thread.currentThread().interrupt();
					}
				}
				userSpecs = UserSpecHelper.getProjectMemberUserSpecs(project, sfaModel);
			}
		}

		// The rspec is wrapped as a BASIC-model request rspec; the bundle is only looked at when
		// rspec is null.
		if (rspec!=null) {
			RequestRspecSource newRequestRspecSource = new RequestRspecSource(rspec, ModelRspecType.BASIC);
			assert newRequestRspecSource != null;
			this.experiment = new Experiment(sliceName, project, newRequestRspecSource, requestedStartTime, requestedEndTime, userSpecs, requestSla);
		} else {
			// Rejects calls where neither source is given.
			if (experimentSpecificationBundle==null) throw new IllegalArgumentException("Either rspec or experimentSpecificationBundle should differ from null");
			this.experiment = new Experiment(sliceName, project, experimentSpecificationBundle, requestedStartTime, requestedEndTime, userSpecs, requestSla);
		}

		// The new controller overwrites the field that refreshStatusIfNeeded, renewSlice and
		// deleteSlice use.
		ExperimentControllerFactory experimentControllerFactory = injector.getInstance(ExperimentControllerFactory.class);
		this.experimentController = experimentControllerFactory.createExperimentController(experiment);

		//--- Create slice and all underlying stuff
		this.experimentController.start();

		// == WAIT until Slice creation is Done/Failed
		{
			//TODO: can be improved using eventmanager. This is buzzy waiting...

			final long maxWaitTimeMs = 9000; //9 second max wait
			// Elapsed time is checked after each 250 ms sleep, so the wait ends between 9.0 and
			// 9.25 seconds at most, or sooner once the state leaves PENDING and RESTORING.
			final long startTime = System.currentTimeMillis();

			//this will wait until slice creation is done or failed
			while (this.experiment.getExperimentState() == ExperimentState.PENDING || this.experiment.getExperimentState() == ExperimentState.RESTORING) {
				try {
					Thread.sleep(250);
					long curTime = System.currentTimeMillis();
					long diff = curTime - startTime;
					if (diff >= maxWaitTimeMs) {
						LOG.warn("Waiting for slice creation took longer than " + (maxWaitTimeMs / 1000.0) + " seconds: aborting wait and returning partial result to user.");
						break;
					}
				} catch (InterruptedException e) {
					LOG.warn("Sleep interrupted. Will return partial result to user.");
					// An interrupt returns at once and skips the FAILED check below.
					return;
				}
			}
		}

		// Only FAILED becomes an HTTP 500; a state still PENDING after the timeout returns
		// normally.
		if (this.experiment.getExperimentState() == ExperimentState.FAILED) throw new WebApplicationException("Failed to create slice", Response.Status.INTERNAL_SERVER_ERROR);

		assert experimentController != null: "experimentController == null";
		assert experiment != null: "experiment == null";
	}

	/**
	 * Set both before and after the update wait, so the 5 second rate limit counts from when the
	 * last refresh finished waiting.
	 */
	private Date previousRefreshTime = null;
	/**
	 * Requires a current experiment and controller. Order: rate-limit check, then skip if the
	 * state is changing on its own, otherwise request an update and wait up to 5 seconds for it.
	 */
	@Override
	public void refreshStatusIfNeeded() {
		//only refresh:
		{
			//only if not called too often
			if (previousRefreshTime != null) {
				//add 5 extra seconds to previous refresh time
				Date earliestNewRefreshDate = new Date(previousRefreshTime.getTime() + 5000);
				//if that earliest new refresh date is in the future, don't refresh
				if (earliestNewRefreshDate.after(new Date())) {
					// Example: if the last refresh finished at 12:00:00 and a call comes at
					// 12:00:03, the earliest new time of 12:00:05 is still ahead, so the client
					// gets 503 with Retry-After 5.
					LOG.debug("refreshStatusIfNeeded() called to soon. Will reply with SERVICE UNAVAILABLE with Retry-After: 5");
					throw new ServiceUnavailableException("Cannot refresh status so soon after previous refresh. Wait a few seconds before retrying.", 5L);
				}
			}

			//only if the experiment does not "know" the correct status already
			// (The ExperimentController will update the status when it is changed)
			switch (this.experiment.getExperimentState()) {
				// In these states the controller updates the status itself, so the call returns
				// without a request and without touching previousRefreshTime.
				case PENDING: //experiment is in volatile state, will automatically be updated again soon.
				case RESTORING:
				case PROVISIONING:
				case TESTING:
				case DELETING: {
					LOG.debug("refreshStatusIfNeeded() when experiment.getExperimentState()=" + this.experiment.getExperimentState() + " -> will not refresh now, that will be done automatically.");
					return;
				}
				// Any other state falls through to an explicit update request.
				default: {
					//proceed to refresh
					break;
				}
			}
		}

		LOG.debug("refreshStatusIfNeeded() will request refresh of status and wait for it up to 5 seconds");

		// Stamped before the request so that a second call during the wait below is already
		// rejected by the rate limit.
		previousRefreshTime = new Date();

		//we will refresh the status, we have to wait (in stead of returning directly after call to experimentController.requestUpdate)
		// -> else, we may get an unchanged... value from the experiment...
		{
			//TODO: should I actually get the .get() from the future, or is waiting enough?
			final CompletableFuture<Void> future = this.experimentController.requestUpdate();

			// Polls every 100 ms for up to 5 seconds. The future's value is not read, so a failed
			// update looks the same as a finished one here.
			final long maxWaitTimeMs = 5000; //5 second max wait
			final long startTime = System.currentTimeMillis();

			//this will wait until the status update is done
			while (!future.isDone() && !future.isCancelled()) {
				try {
					Thread.sleep(100);
					long curTime = System.currentTimeMillis();
					long diff = curTime - startTime;
					if (diff >= maxWaitTimeMs) {
						LOG.warn("Waiting for status update took longer than 5 seconds: aborting wait and returning current status to user.");
						break;
					}
				} catch (InterruptedException e) {
					LOG.warn("Sleep interrupted. Will return current status to user.");
					// On interrupt the first time stamp stays and the second is skipped.
					return;
				}
			}
		}

		// Stamps again after the wait, so the next allowed refresh is 5 seconds after this point.
		previousRefreshTime = new Date();
	}

	/**
	 * Registers the slice URN in the SfaModel and finds its aggregates. It then fetches the slice
	 * manifest from each known aggregate and turns it into the request rspec. Last, it wraps the
	 * slice in a new Experiment, starts its controller and waits up to about 9 seconds, as
	 * createSliceAndSlivers does.
	 */
	@Override
	public void recoverSlice(@Nonnull GeniUrn sliceUrn) {
		initLogging();

		Slice recoverSlice = this.sfaModel.logExistSlice(sliceUrn);

		AggregatesForSliceTask getAggregatesForSliceTask = hltf.getAggregatesForSlice(recoverSlice);

		// The aggregate lookup is polled every 100 ms with no time limit; an interrupt returns
		// without building an experiment.
		TaskExecution taskExecution = hltf.submitTask(getAggregatesForSliceTask);

		while (!taskExecution.isCompleted()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				LOG.warn("Sleep interrupted. Will abort slice recovery");
				return;
			}
		}

		// Any end state other than SUCCESS aborts the recovery.
		if (taskExecution.getState() != TaskExecution.TaskState.SUCCESS) {
			throw new RuntimeException("Error recovering slice");
		}

		boolean usableSliverInfo = true;
		Set<Server> involvedAuthorities = null;

		List<GeniUrn> aggregateUrns = getAggregatesForSliceTask.getAggregates();
		if (aggregateUrns != null) {
			// Each aggregate URN is matched exactly against the testbed info. Example: aggregates
			// [A, B] with only A known gives involvedAuthorities {A} and unknownAuthorities [B],
			// which throws below. An empty aggregate list gives an empty set and disables the
			// manifest step.
			involvedAuthorities = aggregateUrns.stream().map(urn -> this.testbedInfoSource.getByUrnExact(urn)).filter(o->o!=null).collect(Collectors.toSet());
			List<GeniUrn> unknownAuthorities = aggregateUrns.stream().filter(urn -> this.testbedInfoSource.getByUrnExact(urn) == null).collect(Collectors.toList());
			LOG.info("Recover: got SLIVER_INFO: involvedAuthorities=" + involvedAuthorities);

			if (involvedAuthorities.isEmpty()) {
				usableSliverInfo = false;
			}
			if (!unknownAuthorities.isEmpty()) {
				LOG.warn("Found unknown authorities while recovering {}: {}", recoverSlice.getName(), unknownAuthorities);
				throw new RuntimeException("Found unknown authorities while recovering " + recoverSlice.getName() + ": " + unknownAuthorities);
			}
		} else {
			// With no aggregate list, no manifests are fetched, but an Experiment is still built
			// from the slice below.
			usableSliverInfo = false;
		}

		//recovering with manifest, need to recover with manifest from all involved authorities

		if (!usableSliverInfo) {
			LOG.warn("Could not recover slice {} using SLIVER_INFO", recoverSlice.getName());
		} else {
			Set<Server> initialInvolvedAuthorities = new HashSet<>(involvedAuthorities);

			AtomicInteger finishedTaskExecutionsCount = new AtomicInteger(0);
			// Fixed at the number of authorities queued below; AtomicInteger because the callbacks
			// run on the task thread while this thread reads the count.
			AtomicInteger totalInvolvedAuthorities = new AtomicInteger(initialInvolvedAuthorities.size());
			Set<Server> involvedAuthoritiesUpdateLocked = new HashSet<>(initialInvolvedAuthorities);
			// Collects only the authorities whose manifest lists at least one node.
			Set<Server> allActiveAuthorities = new HashSet<>();

			// Counts every finished execution, whatever its state, so a failed manifest fetch
			// still lets the wait below end.
			TaskExecutionFinishedCallback incrementFinishedCounterCallback = (Task task, TaskExecution finishedExecution, TaskExecution.TaskState state) -> {
				final int finishedCount = finishedTaskExecutionsCount.incrementAndGet();
				LOG.debug("Manifest #{} received of slice  '{}'", finishedCount, recoverSlice.getUrn());
			};

			for (Server authority : initialInvolvedAuthorities) {
				SliceManifestForAuthorityTask recoverSliverManifest = this.hltf.getSliceManifest(recoverSlice, authority);

				// Captures this loop's authority and task. The authority is added only on SUCCESS
				// with a non-null manifest that has at least one node.
				TaskFinishedCallback checkActiveCallback = new TaskExecutionFinishedCallback() {
					@Override
					public void onTaskExecutionFinished(Task task, TaskExecution taskExecution, TaskExecution.TaskState state) {
						StringRspec stringRspec = recoverSliverManifest.getManifestStringRspec();
						if (state == TaskExecution.TaskState.SUCCESS && stringRspec != null ) {
							List<BasicStringRspec.BasicNodeInfo> basicNodeInfos = stringRspec.getBasicNodeInfo();
							if (basicNodeInfos != null && !basicNodeInfos.isEmpty()) {
								allActiveAuthorities.add(authority);
							}
						}
					}
				};

				recoverSliverManifest.addCallback(checkActiveCallback);

				// Queued with the counting callback, so the manifests are fetched while this
				// thread waits below.
				this.taskThread.addTask(recoverSliverManifest, incrementFinishedCounterCallback);

				LOG.debug("Requesting manifest of slice  '{}' on '{}'", recoverSlice.getUrn(), authority.getName());
			}

			// Waits with no time limit until every queued task has finished. With 3 authorities it
			// returns when the third callback has run; an interrupt returns without building an
			// experiment.
			while (finishedTaskExecutionsCount.get() < totalInvolvedAuthorities.get()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					LOG.warn("Got interupted, so will abort recover");
					return;
				}
			}
			// Uses the manifest held by the slice after the tasks. Its XML becomes a BASIC request
			// rspec, and the active authorities are added to the slice's connect authorities.
			// Without a manifest the slice is left as it was.
			if (recoverSlice.getManifestRspec() != null && recoverSlice.getManifestRspec().getStringRspec() != null) {
				recoverSlice.setRequestRspec(new RequestRspecSource(recoverSlice.getManifestRspec().getStringRspec(), ModelRspecType.BASIC));
				recoverSlice.getConnectAuthorities().addAll(allActiveAuthorities);

				LOG.debug("Recover success: Manifest is not null, and there are " + allActiveAuthorities.size() + " involved authorities");
			} else { // manifest is null, recovering slice failed
				LOG.info("Recovering slice failed: no manifest found on involved testbeds.");
			}
		}

		//Slice and experiment creation
		this.experiment = new Experiment(recoverSlice, null);

		//create and start ExperimentController
		ExperimentControllerFactory experimentControllerFactory = injector.getInstance(ExperimentControllerFactory.class);
		// The new controller replaces the field used by refresh, renew and delete, as in
		// createSliceAndSlivers.
		this.experimentController = experimentControllerFactory.createExperimentController(experiment);
		this.experimentController.start();

		// == WAIT until Slice recovery is Done/Failed
		{
			//TODO: can be improved using eventmanager. This is buzzy waiting...

			final long maxWaitTimeMs = 9000; //9 second max wait
			// Same bounded wait as slice creation, but with 100 ms polls, so it ends between 9.0
			// and 9.1 seconds at most.
			final long startTime = System.currentTimeMillis();

			//this will wait until the status thread finished
			while (this.experiment.getExperimentState() == ExperimentState.PENDING || this.experiment.getExperimentState() == ExperimentState.RESTORING) {
				try {
					Thread.sleep(100);
					long curTime = System.currentTimeMillis();
					long diff = curTime - startTime;
					if (diff >= maxWaitTimeMs) {
						LOG.warn("Waiting for slice recovery took to long: aborting wait");
						break;
					}
				} catch (InterruptedException e) {
					LOG.warn("Sleep interrupted. Will abort slice creation");
					return;
				}
			}
		}

		// Only FAILED becomes an HTTP 500; a recovery still pending after the wait returns
		// normally.
		if (this.experiment.getExperimentState() == ExperimentState.FAILED) throw new WebApplicationException("Failed to create slice", Response.Status.INTERNAL_SERVER_ERROR);

		assert experimentController != null;
		assert experiment != null;
		assert experiment.getSlice() != null;
		assert experimentController != null;
		assert experiment != null;
	}

	@Override
	public void renewSlice(@Nonnull Timestamp newExpire) {
		// Converts the timestamp to an Instant through epoch milliseconds and returns without
		// waiting for the renewal; needs a controller from an earlier create or recover.
		this.experimentController.renew(Instant.ofEpochMilli(newExpire.getTime()));
	}

	@Override
	public void deleteSlice() {
		// Asks the controller to stop, then waits until the state is no longer DELETING or 5
		// seconds have passed. The do-while sleeps 100 ms before the first state check, and a
		// delete still running at the timeout returns normally.
		this.experimentController.stop();

		//Wait for experiment finish: wait till state is another state than "deleting"
		{
			//TODO: can be improved using eventmanager. This is buzzy waiting...

			final long maxWaitTimeMs = 5000; //5 second max wait
			final long startTime = System.currentTimeMillis();

			//this will wait until slice delete is done or failed
			do {
				try {
					Thread.sleep(100);
					long curTime = System.currentTimeMillis();
					long diff = curTime - startTime;
					if (diff >= maxWaitTimeMs) {
						LOG.warn("Waiting for delete took to long: aborting wait and returning current result.");
						break;
					}
				} catch (InterruptedException e) {
					LOG.warn("Sleep interrupted. Will return current result");
					return;
				}
			} while (this.experiment.getExperimentState() == ExperimentState.DELETING);
		}
	}

	@Override
	@Nullable
	public String getProject() {
		// The project is the experiment's sub-authority name.
		if (this.experiment == null) return null;
		return this.experiment.getSubAuthName();
	}

	@Override
	@Nullable
	public String getSliceName() {
		if (this.experiment == null) return null;
		return this.experiment.getName();
	}

	@Override
	@Nullable
	public GeniUrn getSliceUrn() {
		if (this.experiment == null) return null;
		// Assumes every experiment has a slice.
		return this.experiment.getSlice().getUrn();
	}

	@Override
	@Nullable
	public Timestamp getExpire() {
		if (this.experiment == null) return null;
		// Null until the slice has an expiration date; otherwise converted through epoch
		// milliseconds.
		if (this.experiment.getSlice().getExpirationDate() == null) return null;
		return new Timestamp(this.experiment.getSlice().getExpirationDate().toEpochMilli());
	}

	@Override
	public String getManifestRspec() {
		// Null both when there is no experiment and when the slice has no manifest yet.
		if (this.experiment == null) return null;
		ManifestRspecSource mrs = this.experiment.getSlice().getManifestRspec();
		if (mrs == null) return null;
		return mrs.getRspecXmlString();
	}

	@Override
	public Slice getExperimentSlice() {
		if (this.experiment == null) return null;
		return this.experiment.getSlice();
	}

	@Override
	public StatusDetails getExperimentSliceStatus() {
		if (this.experiment == null) return null;
		return this.experiment.getSlice().getStatus();
	}

	@Override
	public Experiment getExperiment() {
		// Returns the field as is, null before any create or recover call.
		return experiment;
	}

	@Override
	public ExperimentState getExperimentState() {
		if (this.experiment == null) return null;
		return this.experiment.getExperimentState();
	}

	@Override
	public ExperimentController getExperimentController() {
		// Null before any create or recover call; replaced together with the experiment.
		return experimentController;
	}

}
