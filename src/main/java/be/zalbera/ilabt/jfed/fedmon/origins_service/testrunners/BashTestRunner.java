/*
 * Runs a test instance's configured shell command through bash -c and turns its exit code and
 * output into a test result. runTestCall builds the command with getCommand and createFullCommand,
 * starts the process with stderr merged into stdout, collects the output and waits for the process
 * to exit. It then stores the exit code in a field, calls initResult, and passes the result to the
 * handleCommandOutput hook. Subclasses change what runs by overriding getCommand and change how
 * the captured text is judged by overriding handleCommandOutput. The shell path is resolved once
 * per JVM and cached in a static field shared by all instances.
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

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BashTestRunner extends TestRunner {
	private final static Logger LOG = LoggerFactory.getLogger(BashTestRunner.class);


	public BashTestRunner(Task task, TestInstance testInstance, Frequency testInstanceFrequency, TestInstanceStatistics testInstanceStatistics, TestDefinition testDefinition, BasicOriginsService originsService) {
		super(task, testInstance, testInstanceFrequency, testInstanceStatistics, testDefinition, originsService);
	}

	/**
	 * Reads the "command" parameter, falling back to the test definition's value, and fills in
	 * placeholders through the inherited replaceVariables before the string is handed to the
	 * shell.
	 */
	protected String getCommand() {
		String rawCommand = testInstance.getStringParameterOrDefault("command", testDefinition);
		assert(rawCommand != null);
		LOG.debug("Raw command: "+rawCommand);
		String parsedCommand = replaceVariables(rawCommand, false);
		LOG.debug("Processed command: "+parsedCommand);
		return parsedCommand;
	}

	/**
	 * Exit code of the last finished command on this instance, read by initResult, so it must be
	 * set before initResult is called. It stays null, or keeps an earlier run's value, when
	 * starting the process throws.
	 */
	private Integer exitValue = null;

	@Override
	public TestCallCreatedObjects runTestCall(Logger LOG, PrintWriter outputStream) {
		System.out.println("Starting "+testInstance.getName()+" with id"+testInstance.getId()+" at "+new Date().getTime());
		String parsedCommand = getCommand();
		LOG.debug("Starting command at: "+new Date());
		LOG.debug("Command: "+parsedCommand);

		StringBuilder commandOutput = new StringBuilder();
		ResultBuilder result;
		ArrayList<String> commands = createFullCommand(parsedCommand);
		try {
			ProcessBuilder pb = new ProcessBuilder(commands);
			// Merging stderr into stdout means one stream carries all output, so error messages
			// also land in the captured text.
			pb.redirectErrorStream(true);
			Process p = pb.start();


			// Read output.
			BufferedReader br = new BufferedReader(
					new InputStreamReader(p.getInputStream()));

			//close input of the process
			p.getOutputStream().close();

			//collect output lines, skipping lines identical to the previous one
			{
				// Output is drained to EOF before waitFor, so a process that writes a lot cannot
				// block on a full pipe. Only consecutive repeats are dropped: the lines a, a, b, a
				// become "a\nb\na", with no trailing newline.
				String line = null;
				String previous = null;
				while ((line = br.readLine()) != null) {
					if (!line.equals(previous)) {
						if(previous!=null)
							commandOutput.append('\n');
						previous = line;
						commandOutput.append(line);
					}
				}
			}
			LOG.debug("Command output: " + commandOutput.toString());

			try {
				LOG.debug("Waiting for command to terminate at "+new Date());
				p.waitFor();
			} catch (InterruptedException e) {
				LOG.warn("Received InterruptedException. Will force command termination now. "+new Date());
				// The process is killed and waited for even through repeated interrupts, and the
				// interrupt flag is then restored so callers still see it.
				p.destroy();
				boolean terminated = false;
				while (!terminated) {
					try {
						p.waitFor();
						terminated = true;
					} catch (InterruptedException e2) {
						// keep waiting until the destroyed process has terminated
					}
				}
				Thread.currentThread().interrupt();
			}
			LOG.debug("Command exited at: "+new Date());

			exitValue = p.exitValue();
			LOG.debug("Exit code: "+exitValue);

			// initResult must run after exitValue is set, because the basic result is built from
			// that exit code; handleCommandOutput then refines it.
			result = initResult();
			result = handleCommandOutput(result, commandOutput.toString());

		} catch (IOException ex) {
			// When the shell cannot be started or its output cannot be read, the result is forced
			// to FAILURE and output handling is skipped.
			result = initResult();

			result.setSummary(Result.ResultStatus.FAILURE);
			LOG.error("IOEXception at: "+new Date(), ex);
		}

		return new TestCallCreatedObjects(result);
	}

	@Override
	protected ResultBuilder initResult() {
		return createBasicTestResult(exitValue);
	}

	private static String cachedBashLocation = null;

	/**
	 * Returns the first existing path in candidate order, because the loop skips the remaining
	 * candidates once one is set. For example, when only /bin/bash and /bin/sh exist, /bin/bash is
	 * chosen. When none exists, the bare name "bash" is left to the process launcher's PATH
	 * lookup.
	 */
	private static String bashLocation(){
		if( cachedBashLocation==null ) {
			List<String> candidates = Arrays.asList("/usr/bin/bash", "/bin/bash", "/usr/local/bin/bash", "/usr/bin/sh", "/bin/sh");

			// try the absolute paths first, in order
			for (String candidate : candidates) {
				if (cachedBashLocation != null)
					continue;

				if (new File(candidate).exists())
					cachedBashLocation = candidate;
			}

			// fallback: rely on the PATH to find bash
			if(cachedBashLocation==null){
				cachedBashLocation = "bash";
				LOG.warn("Could not determine bash location! Using fallback \"" + cachedBashLocation + "\"");
			}
			LOG.debug("Using bash location: \"" + cachedBashLocation + "\"");
		}

		return cachedBashLocation;
	}

	/**
	 * The whole parsed command is passed as a single -c argument, so the shell itself interprets
	 * the pipes, quotes and redirections in it.
	 */
	protected ArrayList<String> createFullCommand(String parsedCommand) {
		ArrayList<String> commands = new ArrayList<>();
		commands.add(bashLocation());
		commands.add("-c");
		commands.add(parsedCommand);
		return commands;
	}

	/**
	 * Hook for subclasses; here the result from initResult is returned unchanged, so the output
	 * only appears in the debug log.
	 */
	public ResultBuilder handleCommandOutput(ResultBuilder result, String commandOutput) {
		return result;
	}



}
