package be.zalbera.ilabt.jfed.fedmon.origins_service;

import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientPropertiesConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.TestInstanceFilter;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import java.io.FileInputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;

/**
 * Built once from the command line plus a properties file, and every field is final. Construction
 * ends the JVM with exit code -2 if the properties file cannot be loaded. It throws if --pem is
 * given but cannot be read.
 */
public class OriginsServiceConfig {

	private final TestInstanceFilter testInstanceFilter;
	private final boolean debug;
	private final boolean debugTiming;
	private final int threadCount;
	private final Integer maxRunCount;
	private final boolean exitWhenIdle;
	private final boolean exitWhenNoInitialTasks;
	private final String userLoginPemFilename;
	private final Long maxRunTime;
	private final TimeUnit maxRunTimeUnit;
	private final Long maxScheduleNewTime;
	private final TimeUnit maxScheduleNewTimeUnit;
	private final String configFileName;
	private final FedmonWebApiClientConfig webApiClientConfig;
	private final Properties originsServiceProperties;
	private final String proxyUsername;
	private final String proxyHostname;

	public OriginsServiceConfig(OriginsServiceCommandLine originsServiceCommandLine, String[] args) {
		this(originsServiceCommandLine.parse(args));
	}

	public OriginsServiceConfig(CommandLine line) {
		// Options that are absent pass null. The other null slots and Optional.of(false) are never
		// set from the command line.
		this.testInstanceFilter = new TestInstanceFilter(
				line.getOptionValue("version-name", null),
				line.getOptionValue("test-instance-name", null),
				line.getOptionValue("test-definition-name", null),
				line.getOptionValue("test-instance-id", null),
				null,
				null,
				line.getOptionValue("testbed", null),
				null,
				Optional.of(false)
		);
		this.debug = line.hasOption("debug");
		this.debugTiming = line.hasOption("debug-timing");
		this.exitWhenNoInitialTasks = line.hasOption("exit-when-no-initial-tasks");
		this.exitWhenIdle = line.hasOption("exit-when-idle");
		this.userLoginPemFilename = line.getOptionValue("pem", null);
		// The default is availableProcessors * 2 + 1, so 4 cores give 9 threads. A non-numeric
		// value throws NumberFormatException.
		this.threadCount = Integer.parseInt(line.getOptionValue("threads", Runtime.getRuntime().availableProcessors() * 2 + 1 + ""));
		String maxRunHelper = line.getOptionValue("max-runs", null);
		// Null when --max-runs is absent. Any other value must parse as an int.
		this.maxRunCount = maxRunHelper == null ? null : Integer.parseInt(maxRunHelper);
		this.configFileName = line.getOptionValue("configfile", "~/.jFed/config");
		// The default is 7200 s (2 hours). The unit is always seconds, set on the next line.
		maxRunTime = line.hasOption("max-run-time-s") ? Long.parseLong(line.getOptionValue("max-run-time-s")) : 7200;
		maxRunTimeUnit = TimeUnit.SECONDS;
		// The default is 3600 s (1 hour), also always in seconds.
		maxScheduleNewTime = line.hasOption("max-schedule-time-s") ? Long.parseLong(line.getOptionValue("max-schedule-time-s")) : 3600;
		maxScheduleNewTimeUnit = TimeUnit.SECONDS;

		originsServiceProperties = new Properties();
		try {
			// Any failure here, whether the file is missing or unreadable, exits the process
			// instead of continuing with empty properties.
			originsServiceProperties.load(new FileInputStream(configFileName));
		} catch (Exception e) {
			System.out.println("Config file not found: \"" + configFileName + "\"");
			System.exit(-2);
		}

		JFedTrustStore jFedTrustStore = new JFedTrustStore();

		List<X509Certificate> userCertificate;
		PrivateKey userPrivateKey;

		// Without --pem, a null certificate chain and a null key go to the web API client config.
		if (userLoginPemFilename == null) {
			userCertificate = null;
			userPrivateKey = null;
		} else {
			try {
				String pemContent = IOUtils.fileToString(userLoginPemFilename);
				userCertificate = KeyUtil.pemToX509CertificateChain(pemContent);
				// The same PEM text must hold both the certificate chain and the private key. The
				// key is read with a null password.
				userPrivateKey = KeyUtil.pemToPrivateKey(pemContent, null);
			} catch (Exception e) {
				userCertificate = null;
				userPrivateKey = null;
				throw new RuntimeException("Error reading user PEM file", e);
			}
		}

		webApiClientConfig = new FedmonWebApiClientPropertiesConfig(originsServiceProperties, jFedTrustStore, userCertificate, userPrivateKey);

		// These defaults apply only when the properties file lacks the keys.
		proxyUsername = originsServiceProperties.getProperty("proxyUsername", "proxyuser");
		proxyHostname = originsServiceProperties.getProperty("proxyHostname", "bastion.example");
	}

	public TestInstanceFilter getTestInstanceFilter() {
		return testInstanceFilter;
	}

	public boolean isDebug() {
		return debug;
	}

	public boolean isDebugTiming() {
		return debugTiming;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public Integer getMaxRunCount() {
		return maxRunCount;
	}

	public boolean isExitWhenIdle() {
		return exitWhenIdle;
	}

	public boolean isExitWhenNoInitialTasks() {
		return exitWhenNoInitialTasks;
	}

	public FedmonWebApiClientConfig getWebApiClientConfig() {
		return webApiClientConfig;
	}

	public Long getMaxRunTime() {
		return maxRunTime;
	}

	public TimeUnit getMaxRunTimeUnit() {
		return maxRunTimeUnit;
	}

	public Long getMaxScheduleNewTime() {
		return maxScheduleNewTime;
	}

	public TimeUnit getMaxScheduleNewTimeUnit() {
		return maxScheduleNewTimeUnit;
	}

	/**
	 * Returns null when the key is absent from the properties file.
	 */
	public String getProperty(String key) {
		return originsServiceProperties.getProperty(key);
	}

	public String getProperty(String key, String defaultVal) {
		return originsServiceProperties.getProperty(key, defaultVal);
	}

	public String getProxyUsername() {
		return proxyUsername;
	}

	public String getProxyHostname() {
		return proxyHostname;
	}
}
