/*
 * Runs a health check of this origin and reports it as a Result. If the maintenance_now_file
 * exists, the method returns FAILURE marked as maintenance and runs no checks. Otherwise it
 * resolves DNS names, pings hosts, reads the last results of required test instances and queries
 * prod results counted as expired, starting from SUCCESS and lowering the status to WARNING or
 * FAILURE. The final status then creates or deletes an optional fail file and can set the admin
 * key disable_prod_tests. Log lines pass through a multiplex logger into a call report, which is
 * written as HTML and XML whose paths and URLs become subresults.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners;

import be.zalbera.ilabt.jfed.call_log_output.CallReport;
import be.zalbera.ilabt.jfed.call_log_output.CallReportFactory;
import be.zalbera.ilabt.jfed.call_log_output.CallReportWriter;
import be.zalbera.ilabt.jfed.fedmon.origins_service.OriginsService;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.TestInstanceFilter;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result.ResultStatus;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityListModel;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.Slf4jHelper;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Address;

/**
 * Checks that this Origin can connect to the test subjects (hosts/running instances)
 *   and run a ping to them.
 */
public class SelfTest extends TestRunner {
	/**
	 * Class-wide logger; runTestCall declares a local LOG that shadows it, so the places that also
	 * need this one call SelfTest.LOG explicitly.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(ListResourcesWrapper.class);
	
	private final AuthorityListModel authorityListModel;
	private final AuthorityFinder authorityFinder;
	/**
	 * Creates the per-run CallReport whose current state collects every log line of the check.
	 */
	private final CallReportFactory callReportFactory;
	/**
	 * Serialises the finished call report to the XML log file at the end of runTestCall.
	 */
	private final CallReportWriter callReportWriter;
	
	public SelfTest(Task task, TestInstance test, TestDefinition testDefinition, OriginsService originsService, AuthorityListModel authorityListModel, AuthorityFinder authorityFinder, CallReportFactory callReportFactory, CallReportWriter callReportWriter) {
		super(task, test, testDefinition, originsService);
		this.authorityListModel = authorityListModel;
		this.authorityFinder = authorityFinder;
		this.callReportFactory = callReportFactory;
		this.callReportWriter = callReportWriter;
	}
	
	/**
	 * Errors in the checks and in report writing are caught and logged rather than propagated, so
	 * the caller gets a Result carrying the status instead of an exception.
	 */
	@Override
	public Result runTestCall(Logger logger, PrintStream outputStream) {
		Map<String, String> subresults = new HashMap<>();
		
		// Retrieve call logging objects
		CallReport callReport = callReportFactory.createCallReport("SelfTest Details", "SelfTest");
		// This state receives both the multiplexed log lines and, through the jFed logger set up
		// below, result events, so both end up in the written reports.
		CallReport.State reportState = callReport.getCurState();
		
		// Setup logger for logging to the normal output and to the call report state.
		Logger LOG = Slf4jHelper.createMultiplexLogger(logger, reportState);
		
		LOG.debug("Starting SelfTest at " + new Date());
		
		// Maintenance is decided only by whether the file named in maintenance_now_file exists;
		// its whole content becomes the reason. A missing property, or a read error (logged as a
		// warning), leaves the normal checks to run.
		boolean isInMaintenance = false;
		String maintenanceReason = "";
		String maintenancePlanningFilename = originsService.getConfig().getProperty("maintenance_planning_file");
		String maintenanceNowFilename = originsService.getConfig().getProperty("maintenance_now_file");
		if (maintenanceNowFilename!=null) {
			try {
				File maintenanceNowFile = new File(maintenanceNowFilename);
				if (maintenanceNowFile.exists()) {
					maintenanceReason = IOUtils.fileToString(maintenanceNowFile);
					isInMaintenance = true;
				}
			} catch (Exception e) {
				LOG.warn("Error reading maintenance_now_file at \"" +  maintenanceNowFilename + "\"", e);
			}
		}
		
		
		// In maintenance no network checks run and no report files are written; the result carries
		// maintenance=true and the reason, with summary FAILURE, and the reason is added to the
		// custom e-mail content.
		if (isInMaintenance) {
			LOG.info("Maintenance has been detected. Will set self test to FAILED, and mark is as maintenance.");
			LOG.info("Maintenance reason: " + maintenanceReason);
			Result testResult = initResult();
			for (Map.Entry<String, String> e: subresults.entrySet())
				testResult.addSubResult(e.getKey(), e.getValue());
			testResult.addSubResult("maintenance", "true");
			testResult.addSubResult("maintenanceMessage", maintenanceReason);
			testResult.setSummary(Result.ResultStatus.FAILURE);
			
			addCustomEmailContent("MAINTENANCE has been set.\n\n");
			addCustomEmailContent("Maintenance Reason:\n" + maintenanceReason);
			
			return testResult;
		}
		
		// status starts at SUCCESS and only moves down: each failing check sets FAILURE, and the
		// expired-results check sets WARNING only when FAILURE is not already set.
		ResultStatus status;
		try {
			// jFed's own logger, whose result events are fed into the call report state.
			be.zalbera.ilabt.jfed.log.Logger jfedLogger = new be.zalbera.ilabt.jfed.log.Logger();
			jfedLogger.addResultListener(reportState);


			// Each parameter is trimmed at once; if one came back null, the resulting exception
			// would be handled by the Throwable catch at the end of this block and give FAILURE.
			String resolveTargets = testInstance.getParameter("resolve_targets").trim();
			String pingTargets = testInstance.getParameter("ping_targets").trim();
			String requiredTestInstanceIds = testInstance.getParameter("required_test_id").trim();
			String failFilename = testInstance.getParameter("fail_file").trim();
			
			// Falls back to the definition's default; if neither gives a value, prod tests are not
			// managed.
			Boolean manageProdTests = testInstance.getBooleanParameterOrDefault("manage_prod_tests", testDefinition);
			if (manageProdTests==null)
				manageProdTests = false;
			
			status = ResultStatus.SUCCESS;
			
			// Comma-separated list with each entry trimmed, e.g. "hostA, hostB" gives two lookups.
			// A failed lookup sets FAILURE, but the remaining targets are still checked and
			// logged.
			if (resolveTargets!=null && (!resolveTargets.isEmpty())) {
				for (String resolveTarget: resolveTargets.split(",")) {
					resolveTarget=resolveTarget.trim();
					boolean resolveSuccess;
					String resolvedIp;
					try {
						// Resolves with dnsjava's Address rather than the JVM lookup used for
						// pinging below.
						InetAddress addr = Address.getByName(resolveTarget);
						resolvedIp = addr==null ? null : addr.getHostAddress();
						resolveSuccess = addr!=null;
					} catch (UnknownHostException e) {
						resolvedIp = null;
						resolveSuccess = false;
						LOG.warn("Host  '" + resolveTarget + "' failed to resolve", e);
					}
					
					if (resolveSuccess) {
						LOG.info("Host  '" + resolveTarget + "' resolved to IP: " + resolvedIp);
					} else {
						LOG.error("Host  '" + resolveTarget + "' failed to resolve");
						status = ResultStatus.FAILURE;
					}

				}
			}
			
			// Each target counts as failed when isReachable returns false within 2000 ms or throws
			// an IOException, which includes a name that does not resolve.
			if (pingTargets!=null && (!pingTargets.isEmpty())) {
				for (String pingTarget: pingTargets.split(",")) {
					pingTarget=pingTarget.trim();
					boolean pingResult;
					try {
						InetAddress target = InetAddress.getByName(pingTarget);
						pingResult = target.isReachable(2000);
					} catch (IOException e) {
						pingResult = false;
						LOG.warn("Host '" + pingTarget + "' ping encountered exception", e);
					}
					LOG.info("Host  '" + pingTarget + "' ping result: " + pingResult);
					if (!pingResult) {
						status = ResultStatus.FAILURE;
					}

				}
			}
			
			// All listed instances are fetched in one call and mapped by test instance id;
			// Collectors.toMap throws on two results with the same id, which ends in FAILURE
			// through the outer catch.
			if (requiredTestInstanceIds!=null && (!requiredTestInstanceIds.isEmpty())) {
				List<String> ids = Arrays.asList(requiredTestInstanceIds.split(","));
				List<Result> lastResults = fedmonWebApiClient.getLastResults(
						new TestInstanceFilter(TestInstanceFilter.stringsToIntegers(ids)), false, Optional.empty(), null);
				Map<Integer, Result> testResultsByInstanceId = lastResults.stream().collect(Collectors.toMap(Result::getTestInstanceId, Function.identity()));
				LOG.debug("Queried web service for " + ids.size() + " results. Received " + lastResults.size() + " test results. Mapped to " + testResultsByInstanceId.size() + " results: " + testResultsByInstanceId.keySet());

				// A missing result only logs a warning and leaves status unchanged. Any summary
				// other than FAILURE, WARNING included, counts as ok. An entry that is not a
				// number makes parseLong throw.
				for (String testInstanceId: requiredTestInstanceIds.split(",")) {
					long id = Long.parseLong(testInstanceId.trim());
					// map keys are Integer, so look up with an int key
					Result tr = testResultsByInstanceId.get((int) id);
					if (tr==null) {
						LOG.warn("No result for test " + testInstanceId + "");
					} else {
						boolean testSuccess = !tr.getSummary().equals(Result.ResultStatus.FAILURE);
						if (testSuccess) {
							LOG.info("Test " + testInstanceId + " test is ok: " + tr.getSummary());
						} else {
							LOG.error("Test " + testInstanceId + " test is NOT OK: " + tr.getSummary() + " expired=" + hasExpired(tr) + ")");
							status = ResultStatus.FAILURE;
						}
					}

				}
			}
			
			boolean checkExpired = true;
			if (checkExpired) {
				// Every result this query returns is treated as an expired prod test. One result
				// is logged with its id and definition; several are logged as a list of ids.
				List<Result> expiredResults = fedmonWebApiClient.getLastResults(
						new TestInstanceFilter(
								Arrays.asList("prod"),
								null,
								Arrays.asList("getVersion2,getVersion3,listResources,ping"),
								null, null, null, null,null, Optional.of(Boolean.FALSE)
						), false, Optional.empty(), null);


				boolean testSuccess = expiredResults.isEmpty();
				if (testSuccess) {
					LOG.info("There are no expired tests.");
				} else {
					if (expiredResults.size()==1) {
						LOG.error("There is one expired test: result id=" + expiredResults.get(0).getId() + " td=" + expiredResults.get(0).getTestDefinitionName() );
					} else {
						String ids = "";
						for (Result tr: expiredResults) {
							ids+=" " + tr.getId();
						}
						LOG.warn("There are " + expiredResults.size() + " expired tests (considering this a self test at least a WARNING): result_id's =" + ids);
					}
					if (status!= ResultStatus.FAILURE)
						status = ResultStatus.WARNING;
				}
			}
			
			// The fail file mirrors the status reached so far: on FAILURE it is (re)written with a
			// timestamp, otherwise an existing one is deleted.
			if (failFilename!=null) {
				try {
					File failFile = new File(failFilename);
					LOG.info("Checking failFile \"" + failFilename + "\": exists=" + failFile.exists() + " status=" + status);
					if (status.equals(ResultStatus.FAILURE)) {
						LOG.info("Creating failFile \"" + failFilename + "\"");
						// The PrintWriter constructor throws FileNotFoundException or
						// UnsupportedEncodingException, both IOExceptions, so these failures are
						// caught below and only logged.
						PrintWriter rspecPw = new PrintWriter(failFilename, "UTF-8");
						rspecPw.write("failed at " + new Date());
						rspecPw.close();
					} else {
						if (failFile.exists()) {
							LOG.info("Removing failFile \"" + failFilename + "\"");
							failFile.delete();
						}
					}
				} catch (IOException e) {
					LOG.warn("Error while handling failFile \"" + failFilename + "\"", e);
					SelfTest.LOG.warn("Error while handling failFile \"" + failFilename + "\"", e);
				}
			}
			
			// Only FAILURE sets disable_prod_tests to true; WARNING and SUCCESS write false, so
			// every run with management on sets the key again.
			if (manageProdTests) {
				boolean stop = status.equals(ResultStatus.FAILURE);
				LOG.info("Setting admin config option \"disable_prod_tests\" to " + stop);
				fedmonWebApiClient.changeAdminKeyValue("disable_prod_tests", stop);
			}
		} catch (Throwable e) {
			status = ResultStatus.FAILURE;
			LOG.error("Caught unexpected \"" + e.getClass().getName() + "\":", e);
			SelfTest.LOG.error("Caught unexpected \"" + e.getClass().getName() + "\"", e);
		}
		
		
		LOG.debug("Finished Self Test at " + new Date() + "");
		
		// The name is joined by plain concatenation, so the directory string must end with a
		// separator for the file to land inside it.
		String reportOutputXmlFileName = getTestOutputDir() + "selftest_log.xml";
		String reportOutputHtmlFileName = getTestOutputDir() + "selftest_log.html";
		
		String reportOutputXmlUrl = getTestOutputAbsUrlPath() + "selftest_log.xml";
		String reportOutputHtmlUrl = getTestOutputAbsUrlPath() + "selftest_log.html";
		
		File reportOutputXmlFile = new File(reportOutputXmlFileName);
		File reportOutputHtmlFile = new File(reportOutputHtmlFileName);
		
		// Write HTML report
		try {
			// The two writes are wrapped separately, so a failing HTML write still lets the XML
			// write and the Result go ahead.
			callReport.toHtmlFile(reportOutputHtmlFile, false);
		} catch (Throwable e) {
			LOG.error("Error writing HTML report to \"" +  reportOutputHtmlFileName + "\"", e);
		}
		
		// Write XML report
		try {
			callReportWriter.writeCallReport(callReport, reportOutputXmlFile, false);
		} catch (Throwable e) {
			LOG.error("Error writing XML report to \"" +  reportOutputXmlFileName + "\"", e);
		}
		
		// Prepare result
		Result testResult = initResult();
		for (Map.Entry<String, String> e: subresults.entrySet())
			testResult.addSubResult(e.getKey(), e.getValue());
		testResult.addSubResult("xmlLogFile", reportOutputXmlFileName);
		testResult.addSubResult("xmlLogUrl", reportOutputXmlUrl);
		testResult.addSubResult("htmlLogFile", reportOutputHtmlFileName);
		testResult.addSubResult("htmlLogUrl", reportOutputHtmlUrl);
		testResult.setSummary(status);
		
		return testResult;
	}

	/**
	 * True only when the result has an expiry date that is strictly before the current time; a
	 * null result or null expiry gives false.
	 */
	public static boolean hasExpired(Result tr) {
		if (tr==null)
			return false;
		if (tr.getExpire()==null)
			return false;
		return tr.getExpire().before(new Date());
	}
	
	/**
	 * A basic result built with no extra argument, shared by the maintenance path and the normal
	 * path.
	 */
	@Override
	protected Result initResult() {
		return createBasicTestResult(null);
	}
	
	
}
