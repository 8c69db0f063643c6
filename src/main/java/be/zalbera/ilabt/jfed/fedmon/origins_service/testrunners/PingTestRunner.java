/*
 * Measures round-trip time to a testbed by running fping through the bash runner, optionally over
 * ssh to a configured proxy host, and grades the number the pipeline prints. getCommand builds the
 * fping pipeline unless an override command is configured. handleCommandOutput then parses the
 * single value left in the output and sets the status.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners;

import be.zalbera.ilabt.jfed.fedmon.origins_service.BasicOriginsService;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PingTestRunner extends BashTestRunner {
	private final static Logger LOG = LoggerFactory.getLogger(PingTestRunner.class);


	public PingTestRunner(Task task, TestInstance testInstance, Frequency testInstanceFrequency, TestInstanceStatistics testInstanceStatistics, TestDefinition testDefinition, BasicOriginsService originsService) {
		super(task, testInstance, testInstanceFrequency, testInstanceStatistics, testDefinition, originsService);
	}

	@Override
	protected String getCommand() {
		// An override_command replaces the built fping pipeline entirely, so timeout_ms and
		// use_proxy are then ignored. A missing or non-positive timeout becomes 5000 ms.
		String overrideCommand = testInstance.getStringParameterOrDefault("override_command", testDefinition);
		Boolean useProxy = testInstance.getBooleanParameterOrDefault("use_proxy", testDefinition);
		Integer timeoutMs = testInstance.getIntegerParameterOrDefault("timeout_ms", testDefinition);
		if (timeoutMs==null || timeoutMs<=0)
			timeoutMs = 5000;

		String rawCommand;
		if (overrideCommand == null) {
			if (useProxy != null && useProxy) {
				String proxyUsername = originsService.getConfig().getProxyUsername();
				String proxyHostname = originsService.getConfig().getProxyHostname();
				// With the proxy, fping runs on the remote host and only its output comes back.
				// mawk then keeps the third whitespace-separated field, which is expected to be
				// the measured time.
				rawCommand = "ssh " + proxyUsername + "@" + proxyHostname + " '(fping -q -t "+timeoutMs+" -C 1 <testbed.ping_host> 2>&1)' | mawk '{print $3}'";
			} else {
				rawCommand = "(fping -q -t "+timeoutMs+" -C 1 <testbed.ping_host> 2>&1) | mawk '{print $3}'";
			}
		} else {
			rawCommand = overrideCommand;
		}
		LOG.debug("Raw command: "+rawCommand + "\n");
		String parsedCommand = replaceVariables(rawCommand, false);
		LOG.debug("Processed command: "+parsedCommand + "\n");
		return parsedCommand;
	}

	@Override
	public ResultBuilder handleCommandOutput(ResultBuilder res, String commandOutput) {
		// A missing or non-positive warning_threshold_ms falls back to 1000 ms.
		Integer warningThresholdMs = testInstance.getIntegerParameterOrDefault("warning_threshold_ms", testDefinition);
		if( warningThresholdMs==null || warningThresholdMs<=0)
			warningThresholdMs = 1000;

		// the command output is expected to be the ping time in ms
		String pingValue = commandOutput;
		if(pingValue!=null) {
			// The raw text is recorded as a subresult before parsing, so it is kept even when it
			// is not a number.
			res.addSubResult("pingValue", pingValue);

			try {
				Double d = Double.parseDouble(pingValue.trim());

				// Later checks override earlier ones. With threshold 1000, "12.5" gives SUCCESS,
				// "1500" gives WARNING, "0" gives WARNING and "-3" stays FAILURE. Non-numeric text
				// such as "-" fails to parse and gives FAILURE.
				res.setSummary(Result.ResultStatus.FAILURE); // default
				if (d > 0)
					res.setSummary(Result.ResultStatus.SUCCESS);
				if (d > warningThresholdMs)
					res.setSummary(Result.ResultStatus.WARNING);

				if (d == 0)
					res.setSummary(Result.ResultStatus.WARNING);

			} catch (NumberFormatException e) {
				res.setSummary(Result.ResultStatus.FAILURE);
			}
		} else {
			res.setSummary(Result.ResultStatus.FAILURE);
		}

		return res;
	}


}
