/*
 * Runs one monitoring test that calls the GENI ListResources operation on a single aggregate
 * manager server and turns the reply into a test result. runTestCall finds the target server and
 * passes the remote work to the static callListResources. That method builds a test user from a
 * PEM and a Guice injector, can set an SSH proxy, calls GetVersion to choose an advertisement
 * RSpec type, fetches user credentials and then calls ListResources. runTestCall then rates the
 * outcome as success, warning, failure or cancelled. For a GENI v3 advertisement it stores the
 * RSpec as a remote log, puts node counts in a "count" subresult and builds a server glimpse, all
 * of which go into the returned TestCallCreatedObjects with XML and HTML call reports.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners;

import be.zalbera.ilabt.jfed.fedmon.origins_service.BasicOriginsService;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Log;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LogBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Proxy;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.call_log_output.CallReport;
import be.zalbera.ilabt.jfed.call_log_output.CallReportFactory;
import be.zalbera.ilabt.jfed.call_log_output.CallReportWriter;
import be.zalbera.ilabt.jfed.CorePreferencesModule;
import be.zalbera.ilabt.jfed.DirectUserModule;
import be.zalbera.ilabt.jfed.PostLoginCoreModule;
import be.zalbera.ilabt.jfed.PreLoginCoreModule;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticAggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticUserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfo;
import be.zalbera.ilabt.jfed.lowlevel.connection.SfaConnectionPool;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfoFactory;
import be.zalbera.ilabt.jfed.lowlevel.stitching.VlanRange;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.user.GeniUserFactory;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidLoginException;
import be.zalbera.ilabt.jfed.BasicTestbedInfoModule;
import be.zalbera.ilabt.jfed.JFedWebApiClientModule;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.statistics.RSpecStatistics;
import be.zalbera.ilabt.jfed.rspec.statistics.RspecStatisticsMaker;
import javafx.util.Pair;
import be.zalbera.ilabt.jfed.util.Slf4jHelper;
import be.zalbera.ilabt.jfed.util.XmlRpcPrintUtil;
import be.zalbera.ilabt.jfed.util.XmlUtil;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test runner for ListResources. The two report collaborators below are used directly in
 * runTestCall, while testbedInfoSource and authorityFinder are also passed on to
 * callListResources.
 */
public class ListResourcesWrapper extends  TestRunner {
	/**
	 * Class-wide logger. Inside runTestCall a local variable with the same name hides it, so that
	 * method writes this.LOG to reach this one. callListResources uses it for messages that stay
	 * out of the call report.
	 */
	private final static Logger LOG = LoggerFactory.getLogger(ListResourcesWrapper.class);

	private final TestbedInfoSource testbedInfoSource;
	private final AuthorityFinder authorityFinder;
	private final CallReportFactory callReportFactory;
	private final CallReportWriter callReportWriter;

	public ListResourcesWrapper(Task task, TestInstance testInstance, Frequency testInstanceFrequency, TestInstanceStatistics testInstanceStatistics, TestDefinition testDefinition, BasicOriginsService originsService, TestbedInfoSource testbedInfoSource, AuthorityFinder authorityFinder, CallReportFactory callReportFactory, CallReportWriter callReportWriter) {
		super(task, testInstance, testInstanceFrequency, testInstanceStatistics, testDefinition, originsService);
		this.testbedInfoSource = testbedInfoSource;
		this.authorityFinder = authorityFinder;
		this.callReportFactory = callReportFactory;
		this.callReportWriter = callReportWriter;
	}

	@Override
	@Nonnull
	public TestRunner.TestCallCreatedObjects runTestCall(@Nonnull Logger testLog, @Nullable PrintWriter consoleOutput) throws InterruptedException {
		// Collects the subresults "rspecUrl" and "count", which are added to the result builder
		// only at the end, after the status is known.
		Map<String, Object> subresults = new HashMap<>();

		// The report state serves three roles: a slf4j logger in the multiplexer, a result
		// listener on the jFed logger, and the source of the XML and HTML reports built later.
		CallReport callReport = callReportFactory.createCallReport("ListResources Call Details", "ListResources");
		CallReport.State reportState = callReport.getCurState();

		// slf4j logger that will forward everything to testLog and reportState
		Logger LOG = Slf4jHelper.createMultiplexLogger(new Logger[]{testLog, reportState});

		LOG.debug("Starting ListResources at " + new Date());

		// Stays null when callListResources throws, so the status check below treats that case as
		// FAILURE.
		@Nullable ListResourcesResult listResourcesResult = null;
		// Each jFed call made with this logger reports its result to reportState, so GetVersion,
		// credential and ListResources calls appear in the call report.
		be.zalbera.ilabt.jfed.log.Logger logger = new be.zalbera.ilabt.jfed.log.Logger();
		logger.addResultListener(reportState);

		// A missing server id parameter and an unknown id both leave server null. Either way the
		// test returns a bare FAILURE result with no subresults or logs, before any remote call.
		Integer serverId = testInstance.getServerIdParameter();
		Server server = serverId == null ? null : testbedInfoSource.getServerById(serverId);
		if (server == null) {
			ListResourcesWrapper.LOG.error("error: server \"" + serverId + "\" not found.");
			ResultBuilder testResult = initResult();
			testResult.setSummary(Result.ResultStatus.FAILURE);
			return new TestCallCreatedObjects(testResult);
		}


		server.getDefaultComponentManagerUrn();

		// The parameter may come from the test instance or from the default in the test
		// definition. When neither gives a value, null is read as false.
		Boolean useUserProxyOpt = testInstance.getBooleanParameterOrDefault("use-user-proxy", testDefinition);
		boolean useUserProxy;
		if (useUserProxyOpt != null)
			useUserProxy = useUserProxyOpt;
		else
			useUserProxy = false; // default == don't use

		// Non-null alias of the server checked above; this is the server that both the log line
		// and the ListResources call use.
		@Nonnull final Server targetServer = server;
		assert targetServer != null;

		LOG.debug("Will connect to server id=" + targetServer.getId() + " name=" + targetServer.getName() + " (allowedCertificateAlias=" + targetServer.getAllowedCertificateAlias() + ")");

		// Decides two things: the available flag passed to callListResources (its negation), and
		// whether the raw and vm counts below carry totals as well as available numbers.
		boolean requestAndCountAll = true;
		boolean callFailed;
		// call ListResources
		{
			// callFailed becomes true for every caught Exception and for AssertionError.
			// InterruptedException and other Throwables are rethrown, so the rest of this method
			// never runs for them.
			try {
				if (requestAndCountAll)
					listResourcesResult = callListResources(testInstance, testDefinition,  originsService.getConfig().getProperty("webapi_client_url_read_base"), originsService.getFedmonWebApiClient(), testbedInfoSource, authorityFinder, LOG, targetServer, logger, false, useUserProxy); // false = all resources
				else
					listResourcesResult = callListResources(testInstance, testDefinition,  originsService.getConfig().getProperty("webapi_client_url_read_base"), originsService.getFedmonWebApiClient(), testbedInfoSource, authorityFinder, LOG, targetServer, logger, true, useUserProxy); // true = available only
				callFailed = false;
			} catch (JFedException e) {
				callFailed = true;
				LOG.error("Caught JFedException", e);
			} catch (IOException e) {
				callFailed = true;
				LOG.error("Caught IOException", e);
			} catch (InterruptedException e) {
				// need to rethrow, do not want to catch this exception
				throw e;
			} catch (AssertionError e) {
				callFailed = true;
				LOG.error("Caught unexpected \"" + e.getClass().getName() + "\":", e);
				this.LOG.error("Caught unexpected \"" + e.getClass().getName() + "\"", e);
			} catch (Exception e) {
				callFailed = true;
				LOG.error("Caught unexpected \"" + e.getClass().getName() + "\":", e);
				this.LOG.error("Caught unexpected \"" + e.getClass().getName() + "\"", e);
			} catch (Throwable t) {
				LOG.error("Caught unexpected \"" + t.getClass().getName() + "\". This is bad, must abort task.", t);
				this.LOG.error("Caught unexpected \"" + t.getClass().getName() + "\". This is bad, must abort task.", t);
				throw t;
			}
		}

		Log createdRspecLog = null;
		ServerGlimpseBuilder glimpse = null;
		// parse and check ListResources
		Result.ResultStatus status;
		// There are three outcomes. A non-cancelled result is inspected further, a cancelled one
		// (credential problems in callListResources) becomes CANCELLED, and anything else,
		// including every caught exception, becomes FAILURE.
		if (listResourcesResult != null && !listResourcesResult.cancelled && !callFailed) {
			// Starts at SUCCESS. Count errors can lower it to WARNING, and a negative count or a
			// failed analysis lowers it to FAILURE.
			status = Result.ResultStatus.SUCCESS; // will be overwritten by failure if needed
			String rspec = listResourcesResult.rspec;
			TypeAndVersion advRspecTypeAndVersion = listResourcesResult.version;

			// TypeAndVersion.equals ignores case, so a version chosen as "GENI" "3" also matches
			// here. version is never null in a non-cancelled result, so this call cannot hit a
			// null.
			if (rspec != null && advRspecTypeAndVersion.equals(geni3)) {
				LOG.debug("Found Advertisement RSpec in ListResources reply. size=" + rspec.length());
				// Only RSpecs under 200000 characters are pretty-printed; a 250000-character reply
				// is stored and counted exactly as received. If formatting fails, the original
				// text is kept.
				if (rspec.length() < 200000) {
					try {
						rspec = XmlUtil.formatXmlFromString(rspec);
					} catch (Exception e) {
						LOG.error("Failed to convert RSpec to pretty format. This will be ignored.", e);
					}
				}
				else
					LOG.info("Advertisement RSpec is large. Will not pretty print it.");

				// Send RSpec in a log on the remote server
				try {
					// Creates a non-live XML log named rspec.xml on the web API. Only when the
					// server returns it with a content URI is the RSpec appended and that URI
					// recorded as rspecUrl. A failure here is logged and leaves the status
					// unchanged.
					createdRspecLog = fedmonWebApiClient.create(new LogBuilder().setLive(false).setName("rspec.xml").setMediaType(Log.LogMediaType.XML).create());
					if (createdRspecLog != null && createdRspecLog.getContent() != null) {
						fedmonWebApiClient.appendStringContent(createdRspecLog, rspec);
						subresults.put("rspecUrl", createdRspecLog.getContent().toASCIIString());
					}
					else
						LOG.error("Something went wrong creating a Log for the rspec at the server");
				} catch (Exception e) {
					String errorDescription = "Caught unexpected Exception \"" + e.getClass().getName() + "\" while trying to store received Advertisement RSpec (of size " + rspec.length() + " bytes) on server. => will not cause this test to fail, but RSpec might not be in logs.";
					LOG.error(errorDescription, e);
					this.LOG.error(errorDescription, e);
				}

				{
					try {
						// make analyses the stored text (possibly pretty-printed) with the
						// available-only flag and the current time. It returns both the statistics
						// and a glimpse builder, and the glimpse is linked to the stored log's URI
						// when there is one.
						RspecStatisticsMaker statMaker = new RspecStatisticsMaker();
						Pair<RSpecStatistics, ServerGlimpseBuilder> stats = statMaker.make(rspec, !requestAndCountAll, server, new Timestamp(System.currentTimeMillis()));
						RSpecStatistics rSpecStatistics = stats.getKey();
						glimpse = stats.getValue();
						if (createdRspecLog != null && createdRspecLog.getContent() != null)
							glimpse.setRspec(createdRspecLog.getContent());

						// Count errors only lower the status to WARNING; the negative-count check
						// below can still turn it into FAILURE.
						if (rSpecStatistics.isCountErrors()) {
							status = Result.ResultStatus.WARNING;
						}

						// A TreeMap keeps the count keys sorted (ipv4, openflow, raw, summary, vm)
						// in the stored subresult.
						final Map<String, Object> countSubresult = new TreeMap<>();
						subresults.put("count", countSubresult);
						LOG.debug("\nCounted " + rSpecStatistics.getCount() + " nodes in Advertisement RSpec");

						// Each entry is a small map built by countMap. The summary always carries
						// both numbers, while raw and vm carry totals only when all resources were
						// requested.
						countSubresult.put("summary", countMap(rSpecStatistics.getCount(), rSpecStatistics.getCountTotal()));
						if (requestAndCountAll) {
							countSubresult.put("raw", countMap(rSpecStatistics.getCountRaw(), rSpecStatistics.getCountRawTotal()));
							countSubresult.put("vm", countMap(rSpecStatistics.getCountVm(), rSpecStatistics.getCountVmTotal()));
						} else {
							countSubresult.put("raw", countMap(rSpecStatistics.getCountRaw(), null));
							countSubresult.put("vm", countMap(rSpecStatistics.getCountVm(), null));
						}
						// ipv4 and openflow entries appear only if either number is non-negative,
						// and a negative total is left out. For example, available 5 with total -1
						// gives {"available":5}, and available -1 with total 10 gives both keys.
						if (rSpecStatistics.getCountIpv4() >= 0 || rSpecStatistics.getCountIpv4Total() >= 0)
							countSubresult.put("ipv4", countMap(rSpecStatistics.getCountIpv4(), rSpecStatistics.getCountIpv4Total() >= 0 ? rSpecStatistics.getCountIpv4Total() : null));
						if (rSpecStatistics.getCountOpenflow() >= 0 || rSpecStatistics.getCountOpenflowTotal() >= 0)
							countSubresult.put("openflow", countMap(rSpecStatistics.getCountOpenflow(), rSpecStatistics.getCountOpenflowTotal() >= 0 ? rSpecStatistics.getCountOpenflowTotal() : null));


						// A negative node count means the RSpec could not be counted and forces
						// FAILURE, even over a WARNING. The special case that follows can only
						// restore SUCCESS when the count is exactly -1 for the one server id it
						// checks. getServerIdParameter() is non-null here because the server
						// lookup succeeded.
						if (rSpecStatistics.getCount() < 0
								|| status == null)
							status = Result.ResultStatus.FAILURE;

						// special cases to circumenvent rspec counting that is (sometimes) broken
						if (rSpecStatistics.getCount() == -1 && testInstance.getServerIdParameter().equals(325)) {
							// HACK HACK HACK: special case for bristol openflow not working
							status = Result.ResultStatus.SUCCESS;
							// Logged to both the class logger and the test/report logger, so the
							// forced status shows in server logs and in the call report.
							this.LOG.warn("HARDCODED SPECIAL CASE: Forcing test to SUCCESS for bristol_openflow if count == -1");
							LOG.debug("HARDCODED SPECIAL CASE: Forcing test to SUCCESS for bristol_openflow if count == -1");
						}

						LOG.debug("Interpretted node count as " + status);
					} catch (Throwable e) {
						// Any Throwable during analysis gives FAILURE. If make had already
						// returned, glimpse stays set and is still attached to the result below.
						status = Result.ResultStatus.FAILURE;
						LOG.error("Caught unexpected \"" + e.getClass().getName() + "\":", e);
						this.LOG.error("Caught unexpected \"" + e.getClass().getName() + "\"", e);
					}
				}

				LOG.debug("Finished ListResources at " + new Date());
			} else if (advRspecTypeAndVersion.equals(geni3)) {
				// A GENI v3 type was chosen but the server sent no RSpec text, so the summary
				// records available -1 and the test fails.
				final Map<String, Object> countSubresult = new TreeMap<>();
				subresults.put("count", countSubresult);
				countSubresult.put("summary", countMap(-1, null));

				status = Result.ResultStatus.FAILURE;
				LOG.debug("\n\nDid not find Advertisement RSpec in ListResources reply: ListResources " + status);
			} else {
				// For other advertisement types no counting is attempted. The summary still shows
				// -1, but the call counts as SUCCESS.
				final Map<String, Object> countSubresult = new TreeMap<>();
				subresults.put("count", countSubresult);
				countSubresult.put("summary", countMap(-1, null));

				status = Result.ResultStatus.SUCCESS;
				LOG.debug("\n\nType of Advertisement RSpec in ListResources reply is not supported (" + advRspecTypeAndVersion + ") -> treating ListResources call as " + status);
			}
		} else if (listResourcesResult != null && listResourcesResult.cancelled && !callFailed) {
			// Cancelled results come only from callListResources when credentials cannot be
			// fetched or are unusable.
			status = Result.ResultStatus.CANCELLED;
		} else {
			status = Result.ResultStatus.FAILURE;
		}
		// glimpse.create() builds an object only for this log text; the builder itself is what
		// gets attached to the result further down.
		if (glimpse != null) {
			this.LOG.debug("Will update ServerGlimpse. new glimpse:\n" + glimpse.create().toString());
			LOG.debug("Will update ServerGlimpse. new glimpse:\n" + glimpse.create().toString());
		} else {
			this.LOG.debug("no glimpse to update");
			LOG.debug("no glimpse to update");
		}

		// Each report is serialized inside its own Throwable catch. A broken report only drops its
		// log entry and never changes the status computed above.
		String htmlReportContent = null;
		try {
			htmlReportContent = callReport.toHtmlString(false);
		} catch (Throwable e) {
			LOG.error("Error writing HTML report", e);
		}
		String xmlReportContent = null;
		try {
			xmlReportContent = callReportWriter.writeCallReportToString(callReport, false);
		} catch (Throwable e) {
			LOG.error("Error writing XML report", e);
		}

		// Subresults and status are put on a fresh basic result here, so that every path above has
		// its subresults and status set before this point.
		ResultBuilder testResult = initResult();
		testResult.addResults(subresults);
		testResult.setSummary(status);

		TestCallCreatedObjects res = new TestCallCreatedObjects(testResult);

		// The key names are the result fields that will hold the URLs of the uploaded XML and HTML
		// call logs.
		if (xmlReportContent != null)
			res.addLog("callXmlLogUrl", "call_log.xml", xmlReportContent, Log.LogMediaType.XML, null);
		if (htmlReportContent != null)
			res.addLog("callHtmlLogUrl", "call_log.html", htmlReportContent, Log.LogMediaType.HTML, null);

		// The RSpec log was already created on the server during this call, so it is passed on as
		// an existing log rather than new content.
		if (createdRspecLog != null) {
			res.addCreatedLog(createdRspecLog);
		}

		// The glimpse is attached now, but its advertisement result can only be set once the
		// stored result has an id, so a callback fills it in then. finalGlimpse is an effectively
		// final copy for the lambda, because glimpse is reassigned earlier.
		if (glimpse != null) {
			res.addServerGlimpse(glimpse);
			ServerGlimpseBuilder finalGlimpse = glimpse;
			res.addOnResultIdKnownCallback(result ->
							finalGlimpse.setAdvertisementResult(result)
			);
		}

		return res;
	}

	private String friendlyName(RspecNode node) {
		if (node.getComponentName() != null) {
			return node.getComponentName();
		} else {
			if (node.getComponentId() != null) {
				return node.getComponentId().getResourceName();
			} else {
				return null;
			}
		}
	}

	/**
	 * Builds the shared basic result with a null argument; used both for the early
	 * server-not-found failure and for the final result.
	 */
	@Override
	@Nonnull
	protected ResultBuilder initResult() {
		return createBasicTestResult(null);
	}

	/**
	 * Carries what callListResources returns. A normal result has cancelled false but rspec may
	 * still be null, while a cancelled result has null rspec and version, so check cancelled
	 * before reading version.
	 */
	public static class ListResourcesResult {
		public final String rspec;
		public final TypeAndVersion version;

		/**
		 * Indicates that there was NO Advertisement RSpec received from the AM because the test is cancelled.
		 */
		public final boolean cancelled;

		public ListResourcesResult(final String rspec, final TypeAndVersion version) {
			this.rspec = rspec;
			this.version = version;
			cancelled = false;
		}

		public ListResourcesResult() { // create cancelled result
			rspec = null;
			version = null;
			cancelled = true;
		}
	}

	/**
	 * The advertisement type this runner prefers and counts nodes for. It is passed as the
	 * preferred value to getBestSupportedAdvertismentVersion and compared case-insensitively in
	 * runTestCall.
	 */
	public final static TypeAndVersion geni3 = new TypeAndVersion("geni", "3");


	/**
	 * Static, so it receives every collaborator explicitly. It runs in a fixed order: user,
	 * injector, optional proxy, GetVersion, credentials, ListResources. Exceptions propagate to
	 * runTestCall's handlers, except credential problems, which return a cancelled result.
	 */
	public static ListResourcesResult callListResources(@Nonnull TestInstance testInstance, @Nonnull TestDefinition testDefinition,
																						@Nonnull String webApiCLientUrlReadBase,
																						@Nonnull FedmonWebApiClient webApiClient,
																						@Nonnull TestbedInfoSource testbedInfoSource,
																						@Nonnull AuthorityFinder authorityFinder,
																						@Nonnull Logger reportState,
																						@Nonnull Server targetServer,
																						@Nonnull be.zalbera.ilabt.jfed.log.Logger logger,
																						boolean available,
																						boolean useUserProxy) throws JFedException, IOException, InterruptedException, FedmonWebApiClient.FedmonWebApiClientException {
		/*
		 * FIRST Make user
		 */

		String keyCertContent = getTestUserPem(webApiClient, testInstance);
		// null passphrase, matching the comment's rule that the test user's PEM is not encrypted.
		char[] keyPass = null; // test user certificate can't be encrypted


		final GeniUser user;
		// The asserts run only when assertions are enabled. An InvalidLoginException is wrapped in
		// a RuntimeException, which runTestCall catches as a generic Exception and records as
		// FAILURE.
		try {
			GeniUserFactory geniUserFactory = new GeniUserFactory(authorityFinder);
			user = geniUserFactory.createGeniUser(keyCertContent, keyPass, null, null);
			assert user != null;
			assert user.getUserUrn() != null;
			assert user.getUserAuthorityServer() != null;
		} catch (InvalidLoginException e) {
			throw new RuntimeException(e); // should not happen
		}


		/*
		 * Creating a jFed Injector
		 */

		reportState.debug("Will make ListResource read Testbed and Server info from \"" + webApiCLientUrlReadBase + "\"");

		// A fresh injector is built on every call. The preferences module points testbed and
		// server lookups at the given read base URL, and DirectUserModule binds the user just
		// created.
		com.google.inject.Module preferencesModule = new CorePreferencesModule(webApiCLientUrlReadBase);
		com.google.inject.Module webApiClientModule = new JFedWebApiClientModule();

		Injector injector = Guice.createInjector(
						new BasicTestbedInfoModule(),
						new DirectUserModule(user),
						new PreLoginCoreModule(),
						new PostLoginCoreModule(),
						preferencesModule,
						webApiClientModule
		);

		// Both wrappers share the jFed logger from runTestCall so their calls reach the call
		// report; the aggregate manager wrapper is bound to targetServer.
		final AutomaticAggregateManagerWrapper wrapper = injector.getInstance(AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory.class).create(logger, targetServer);

		final AutomaticUserAndSliceApiWrapper credWrapper = injector.getInstance(AutomaticUserAndSliceApiWrapper.AutomaticUserAndSliceApiWrapperFactory.class).create(logger);

		// The proxy is used only if requested and the user's authority server has a testbed with
		// at least one proxy; only the first proxy is used. It is set as the default on this
		// injector's connection pool before GetVersion, the first remote call here.
		if (useUserProxy) {
			Server userAuth = user.getUserAuthorityServer();
			if (userAuth != null && userAuth.getTestbed() != null) {
				if (userAuth.getTestbed().getProxies().isEmpty()) {
					reportState.warn("This logged in user's authority does not have a proxy that jFed can use.");
				} else {
					Proxy authProxyInfo = userAuth.getTestbed().getProxies().get(0);

					// The proxy's port range string is parsed as a VlanRange and its first value
					// is taken as the SSH port.
					VlanRange portRange = new VlanRange(authProxyInfo.getPortRange());
					Integer port = portRange.getFirst();

					SshKeyInfo userSshKeyInfo = SshKeyInfoFactory.createGeniUserSshKeyInfo(user);

					JFedConnection.ProxyInfo proxyInfo = new JFedConnection.SshProxyInfo(authProxyInfo.getHostname(), port,
									authProxyInfo.transformUsername(user.getUserUrn().getEncodedResourceName()), // transform username
									userSshKeyInfo, authProxyInfo.getHostKey());
					reportState.info("Using proxy for SA and AM connections: " + proxyInfo);
					injector.getInstance(SfaConnectionPool.class).setDefaultProxy(proxyInfo);
				}
			}
		}





		/*
		 * GetVersion
		 */

		reportState.debug("Will call GetVersion on server with id=" + wrapper.getAmServer().getId() + " name=" + wrapper.getAmServer().getName() + " urn=" + wrapper.getAmServer().getDefaultComponentManagerUrn() + " (allowedCertificateAlias=" + wrapper.getAmServer().getAllowedCertificateAlias() + " knownCert=" + wrapper.getAmServer().getCertificateChain()+ ")");
		// Raw XML-RPC reply map. Any unexpected shape simply makes the version choice below fall
		// back to geni3.
		final Map getVersionRes = wrapper.getVersion();
		// pick the advertisement RSpec version to request from the server
		final TypeAndVersion advRspecTypeAndVersion = getBestSupportedAdvertismentVersion(getVersionRes, geni3);
		assert advRspecTypeAndVersion != null;
		reportState.debug("  GetVersion geni_ad_rspec_versions parsing -> best matching advertisement RSpec type is: " + advRspecTypeAndVersion + ". It will be used in the ListResources call.");

		/*
		 * User Credential
		 */

		reportState.debug("Will get User Credential form user authority");
		final List<AnyCredential> cred;
		// Only a JFedException from the credential fetch turns into a cancelled result; other
		// exceptions still propagate and end as FAILURE in runTestCall.
		try {
			cred = credWrapper.getUserCredentialsWithRetry(logger, user.getUserUrn());
			reportState.debug("  Got " + cred.size() + " credential(s) from user authority");
		} catch (JFedException e) {
			LOG.error("Error while fetching credential. Will CANCEL this result.", e);
			reportState.error("Error while fetching credential. Will CANCEL this result.", e);
			return new ListResourcesResult(); // cancelled
		}

		// Credentials that arrived but are missing or expire too soon also cancel the test instead
		// of failing it.
		if (!AutomaticUserAndSliceApiWrapper.hasUsableCredentials(cred)) {
			LOG.info("The credentials received from the MA are not usable (missing or too early expire date). Will have to CANCEL this test.");
			reportState.debug("  The credentials received from the MA are not usable (missing or too early expire date). Will have to CANCEL this test.");
			return new ListResourcesResult(); // cancelled
		}

		/*
		 * ListResources
		 */
		reportState.debug("Will call ListResources on server with id=" + wrapper.getAmServer().getId() + " name=" + wrapper.getAmServer().getName() + " urn=" + wrapper.getAmServer().getDefaultComponentManagerUrn() + " (allowedCertificateAlias=" + wrapper.getAmServer().getAllowedCertificateAlias() + ")");

		// call ListResources
		final String rspec = wrapper.listResources(cred, available, advRspecTypeAndVersion.getType(), advRspecTypeAndVersion.getVersion());
		// rspec may be null if the server returned none. The version recorded is the one actually
		// requested, which runTestCall compares against geni3.
		return new ListResourcesResult(rspec, advRspecTypeAndVersion);
	}

	/**
	 * Adds an entry only for a non-null argument, so countMap(-1, null) gives {"available":-1} and
	 * countMap(3, 10) gives both "available" and "total".
	 */
	private static Map<String, Integer> countMap(Integer available, Integer total) {
		final Map<String, Integer> res = new HashMap<>();
		if (available != null)
			res.put("available", available);
		if (total != null)
			res.put("total", total);
		return res;
	}

	/**
	 * Value object for an RSpec type and version. Both fields compare case-insensitively, and
	 * hashCode lowercases them so that equal objects hash alike; for example "GENI" "3" equals
	 * geni3.
	 */
	public static class TypeAndVersion {
		private final String type;
		private final String version;

		public TypeAndVersion(String type, String version) {
			this.type = type;
			this.version = version;
		}

		public String getType() {
			return type;
		}

		public String getVersion() {
			return version;
		}

		@Override
		public String toString() {
			// Quotes both parts, so geni3 prints as "geni" "3" in log messages.
			return "\"" + type + "\" \"" + version + "\"";
		}

		@Override
		public boolean equals(final Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			TypeAndVersion that = (TypeAndVersion) o;

			if (type != null ? !type.equalsIgnoreCase(that.type) : that.type != null) return false;
			if (version != null ? !version.equalsIgnoreCase(that.version) : that.version != null) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = type != null ? type.toLowerCase().hashCode() : 0;
			result = 31 * result + (version != null ? version.toLowerCase().hashCode() : 0);
			return result;
		}
	}

	/**
	 * Will use Map return by GENI API GetVersion to return the best supported "ad_rspec_version".
	 * If either that is not possible -> will return 'preferred'
	 */
	@Nonnull
	private static TypeAndVersion getBestSupportedAdvertismentVersion(@Nullable final Map getVersionReply, @Nonnull TypeAndVersion preferred) {
		// Expects reply["value"] to be a Hashtable whose "geni_ad_rspec_versions" entry is a
		// non-empty Vector. Any missing or wrongly typed level returns preferred.
		LOG.debug("getBestSupportedAdvertismentVersion getVersionReply");
		TypeAndVersion fallback = preferred;
		if (getVersionReply == null) {
			LOG.debug("   RET getVersionReply == null");
			return fallback;
		}
		final Object valueO = getVersionReply.get("value");
		if (valueO == null) {
			LOG.debug("   RET valueO == null" + "   -> " + XmlRpcPrintUtil.xmlRpcObjectToString(getVersionReply));
			return fallback;
		}
		if (!(valueO instanceof Hashtable)) {
			LOG.debug("   RET  ! (valueO instanceof Hashtable)" + " -> " + XmlRpcPrintUtil.xmlRpcObjectToString(getVersionReply));
			return fallback;
		}
		Hashtable valueHt = (Hashtable) valueO;

		final Object adRspecVersions = valueHt.get("geni_ad_rspec_versions");
		if (adRspecVersions == null) {
			LOG.debug("   RET adRspecVersions == null" + "   -> " + XmlRpcPrintUtil.xmlRpcObjectToString(getVersionReply));
			return fallback;
		}
		if (!(adRspecVersions instanceof Vector)) {
			LOG.debug("   RET  ! (adRspecVersions instanceof Vector)" + " -> " + XmlRpcPrintUtil.xmlRpcObjectToString(getVersionReply));
			return fallback;
		}
		Vector adRspecVersionsV = (Vector) adRspecVersions;
		LOG.debug("    -> " + adRspecVersionsV.size() + " advertised");
		if (adRspecVersionsV.size() == 0)
			return fallback;

		// Entries that are Hashtables with non-null type and version are candidates. The first one
		// equal to preferred returns preferred at once; otherwise the last candidate wins. For
		// example, [{X,1},{Y,2}] returns Y 2.
		TypeAndVersion valid = null;
		for (final Object o : adRspecVersionsV) {
			if (o == null)
				continue;
			if (!(o instanceof Hashtable))
				continue;
			Hashtable e = (Hashtable) o;
			// String concatenation turns a null field into the text "null", so validity is decided
			// by the raw e.get checks below, not by these strings.
			final String type = "" + e.get("type");
			String namespace = "" + e.get("namespace");
			String version = "" + e.get("version");
			LOG.debug("     -> type=" + type + " version=" + version);

			if ((e.get("type") != null) && (e.get("version") != null)) {
				LOG.debug("     -> found valid");
				valid = new TypeAndVersion(type, version);
				if (valid.equals(preferred)) {
					LOG.debug("     -> returning matched preferred");
					return preferred;
				}
			} else {
				LOG.debug("     -> found invalid");
			}
		}
		// No candidate matched preferred, so the last valid entry seen is returned; if none was
		// valid, preferred is the fallback.
		if (valid != null) {
			LOG.debug("   -> returning valid");
			return valid;
		}
		LOG.debug("   -> returning fallback");
		return fallback;
	}

}
