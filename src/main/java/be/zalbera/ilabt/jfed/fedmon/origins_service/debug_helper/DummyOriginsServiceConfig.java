/*
 * Builds a fixed configuration for running one test instance by hand. The scheduling getters
 * return constants for one thread and one run. The proxy settings, raw properties and web API
 * client settings come from a properties file in the user's home directory and from an optional
 * PEM file. All file reading happens once, in the constructor; the getters only return what it
 * stored.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.debug_helper;

import be.zalbera.ilabt.jfed.fedmon.origins_service.OriginsServiceConfigIface;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientPropertiesConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.TestInstanceFilter;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration for debugging one test instance: one thread, one run, debug output, the properties of the usual
 * configuration file {@value #CONFIG_FILE} (web API URLs, proxy, ...) when it exists, and the user certificate of the
 * given PEM file (without password) for the web API when that file exists.
 */
public class DummyOriginsServiceConfig implements OriginsServiceConfigIface {
    private static final Logger LOG = LoggerFactory.getLogger(DummyOriginsServiceConfig.class);
    public static final String CONFIG_FILE = "~/.jFed/config";

    private final TestInstanceFilter testInstanceFilter;
    private final Properties properties = new Properties();
    private final FedmonWebApiClientConfig webApiClientConfig;

    public DummyOriginsServiceConfig(int testInstanceId, String pemFilename) {
        // The id goes into the filter as its decimal text, so 42 becomes "42"; the other criteria
        // are passed as null.
        this.testInstanceFilter = new TestInstanceFilter(null, null, null, "" + testInstanceId, null, null, null, null, Optional.of(false));
        // Cutting the leading "~/" off the constant makes the path relative to the user.home
        // system property.
        final File configFile = new File(System.getProperty("user.home"), CONFIG_FILE.substring(2));
        // A missing file only logs a warning and leaves the properties empty, so every lookup
        // falls back to its default. A file that exists but cannot be read stops construction with
        // a RuntimeException.
        if (configFile.exists()) {
            try (FileInputStream in = new FileInputStream(configFile)) {
                properties.load(in);
            } catch (IOException e) {
                throw new RuntimeException("Could not read " + configFile, e);
            }
        } else {
            LOG.warn("No configuration file " + configFile + ": using the default web API URLs");
        }
        List<X509Certificate> certificates = null;
        PrivateKey privateKey = null;
        // A null or nonexistent PEM file name leaves the certificate chain and key null. Otherwise
        // both are taken from the same PEM text, with the key read using a null password, and any
        // parse failure stops construction.
        if (pemFilename != null && new File(pemFilename).exists()) {
            try {
                final String pem = IOUtils.fileToString(pemFilename);
                certificates = KeyUtil.pemToX509CertificateChain(pem);
                privateKey = KeyUtil.pemToPrivateKey(pem, null);
            } catch (Exception e) {
                throw new RuntimeException("Error reading user PEM file " + pemFilename, e);
            }
        } else {
            LOG.warn("No user PEM file " + pemFilename + ": the web API is contacted without client certificate");
        }
        // The loaded properties, which are empty when there is no file, feed the web API client
        // settings together with a new trust store.
        this.webApiClientConfig = new FedmonWebApiClientPropertiesConfig(properties, new JFedTrustStore(), certificates, privateKey, null);
    }

    @Override public TestInstanceFilter getTestInstanceFilter() { return testInstanceFilter; }
    @Override public int getThreadCount() { return 1; }
    @Override public Integer getMaxRunCount() { return 1; }
    /**
     * Both limits are in seconds: 7200 is two hours of total run time and 3600 is one hour for
     * scheduling new runs.
     */
    @Override public Long getMaxRunTime() { return 7200L; }
    @Override public TimeUnit getMaxRunTimeUnit() { return TimeUnit.SECONDS; }
    @Override public Long getMaxScheduleNewTime() { return 3600L; }
    @Override public TimeUnit getMaxScheduleNewTimeUnit() { return TimeUnit.SECONDS; }
    @Override public boolean isExitWhenIdle() { return true; }
    @Override public boolean isExitWhenNoInitialTasks() { return true; }
    @Override public boolean isDebug() { return true; }
    @Override public boolean isDebugTiming() { return false; }
    @Override public FedmonWebApiClientConfig getWebApiClientConfig() { return webApiClientConfig; }
    /**
     * The proxy settings come from the properties file and use fixed defaults when a key is
     * absent.
     */
    @Override public String getProxyUsername() { return properties.getProperty("proxyUsername", "fedmon"); }
    @Override public String getProxyHostname() { return properties.getProperty("proxyHostname", "bastion.example"); }
    @Override public String getProperty(String key) { return properties.getProperty(key); }
    @Override public String getProperty(String key, String defaultVal) { return properties.getProperty(key, defaultVal); }
}
