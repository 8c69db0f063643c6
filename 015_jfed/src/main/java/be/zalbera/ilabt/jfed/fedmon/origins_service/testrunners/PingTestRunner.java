/*
 * Builds and interprets a shell ping test for a testbed host. getCommand uses the override_command
 * parameter if it is set; otherwise it builds an fping pipeline, optionally run over ssh when
 * use_proxy is true, and substitutes its placeholders. handleCommandOutput then parses the single
 * number the command prints and turns it into a SUCCESS, WARNING or FAILURE summary.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners;

import be.zalbera.ilabt.jfed.fedmon.origins_service.OriginsService;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PingTestRunner extends BashTestRunner {
    private static final Logger LOG = LoggerFactory.getLogger(PingTestRunner.class);

    public PingTestRunner(Task task, TestInstance testInstance, TestDefinition testDefinition, OriginsService originsService) {
        super(task, testInstance, testDefinition, originsService);
    }

    @Override
    protected String getCommand() {
        final String overrideCommand = testInstance.getParameterOrDefault("override_command", testDefinition);
        final Boolean useProxy = testInstance.getBooleanParameterOrDefault("use_proxy", testDefinition);
        // A missing, zero or negative timeout falls back to 5000 ms.
        Integer timeoutMs = testInstance.getIntegerParameterOrDefault("timeout_ms", testDefinition);
        if (timeoutMs == null || timeoutMs <= 0)
            timeoutMs = 5000;

        final String rawCommand;
        if (overrideCommand == null) {
            // Stderr is merged into the pipe so that mawk sees fping's result line; the third
            // whitespace-separated field is kept as the output.
            if (useProxy != null && useProxy)
                rawCommand = "ssh probe@jumphost.example '(fping -q -t " + timeoutMs + " -C 1 <testbed.ping_host> 2>&1)' | mawk '{print $3}'";
            else
                rawCommand = "(fping -q -t " + timeoutMs + " -C 1 <testbed.ping_host> 2>&1) | mawk '{print $3}'";
        } else
            rawCommand = overrideCommand;
        LOG.debug("Raw command: " + rawCommand + "\n");
        // Placeholders such as <testbed.ping_host> are filled in here, and this also applies to
        // override commands.
        final String parsedCommand = replaceVariables(rawCommand, false);
        LOG.debug("Processed command: " + parsedCommand + "\n");
        return parsedCommand;
    }

    @Override
    public Result handleCommandOutput(Result res, String commandOutput) {
        Integer warningThresholdMs = testInstance.getIntegerParameterOrDefault("warning_threshold_ms", testDefinition);
        // Like the timeout, a missing or non-positive threshold becomes 1000 ms.
        if (warningThresholdMs == null || warningThresholdMs <= 0)
            warningThresholdMs = 1000;

        final String pingValue = commandOutput;
        if (pingValue != null) {
            // The raw output is recorded even when it cannot be parsed.
            res.addSubResult("pingValue", pingValue);
            try {
                Double d = Double.parseDouble(pingValue.trim());

                // Later checks overwrite the summary, so the last matching rule wins. With
                // threshold 1000, "12.3" gives SUCCESS, "1500" gives WARNING, "0" gives WARNING
                // and "-3" stays FAILURE.
                res.setSummary(Result.ResultStatus.FAILURE);

                if (d > 0) {
                    res.setSummary(Result.ResultStatus.SUCCESS);
                }
                if (d > warningThresholdMs) {
                    res.setSummary(Result.ResultStatus.WARNING);
                }
                if (d == 0) {
                    res.setSummary(Result.ResultStatus.WARNING);
                }
            } catch (NumberFormatException e) {
                res.setSummary(Result.ResultStatus.FAILURE);
            }
        } else
            res.setSummary(Result.ResultStatus.FAILURE);
        return res;
    }
}
