/*
 * Builds the origins service configuration from command-line options and a properties file. The
 * constructor reads the flags, resolves and loads the config file, optionally reads a PEM file
 * holding the user's certificate chain and private key, and then builds the web API client config
 * from the properties and those credentials. Later calls only return stored values or look up
 * properties in the loaded file.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service;

import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientPropertiesConfig;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicOriginsServiceConfig implements BasicOriginsServiceConfigIface {
    private final static Logger LOG = LoggerFactory.getLogger(BasicOriginsServiceConfig.class);

    protected final boolean debug;
    protected final boolean debugTiming;
    protected final String userLoginPemFilename;
    protected final FedmonWebApiClientConfig webApiClientConfig;
    protected final String proxyUsername;
    protected final String proxyHostname;
    private final String configFileName;
    private final Properties originsServiceProperties;


    public BasicOriginsServiceConfig(CommandLine line) {
        userLoginPemFilename = line.getOptionValue("pem", null);
        debugTiming = line.hasOption("debug-timing");
        debug = line.hasOption("debug");

        // When the option is absent the default "~/.jFed/config" is used; substring(1) keeps the
        // slash, so it becomes user.home followed by "/.jFed/config".
        String configFileOption = line.getOptionValue("configfile", "~/.jFed/config");
        // FileInputStream does not expand "~" to the home directory
        if (configFileOption.startsWith("~/")) {
            configFileOption = System.getProperty("user.home") + configFileOption.substring(1);
        }
        configFileName = configFileOption;
        originsServiceProperties = new Properties();
        try (java.io.FileInputStream configIn = new java.io.FileInputStream(configFileName)) {
            originsServiceProperties.load(configIn);
        } catch (Exception e) {
            System.out.println("Config file not found: \"" + configFileName + "\"");
            System.exit(-2);
        }

        final JFedTrustStore jFedTrustStore = new JFedTrustStore();

        List<X509Certificate> userCertificate;
        PrivateKey userPrivateKey;
        // Without a "pem" option the certificate chain and private key stay null and are passed on
        // as null.
        if (userLoginPemFilename == null) {
            userCertificate = null;
            userPrivateKey = null;
        } else {
            try {
                // The same PEM text is parsed twice, once for the certificate chain and once for
                // the private key, with null as the second argument.
                String pemContent = IOUtils.fileToString(userLoginPemFilename);
                userCertificate = KeyUtil.pemToX509CertificateChain(pemContent);
                userPrivateKey = KeyUtil.pemToPrivateKey(pemContent, null);
            } catch (Exception e) {
                userCertificate = null;
                userPrivateKey = null;
                // A read or parse error aborts construction, with the original exception kept as
                // the cause.
                throw new RuntimeException("Error reading user PEM file", e);
            }
        }

        be.zalbera.ilabt.jfed.log.Logger logger = null;
        webApiClientConfig = new FedmonWebApiClientPropertiesConfig(originsServiceProperties, jFedTrustStore, userCertificate, userPrivateKey, logger);
        LOG.debug("webApiClientConfig=" + webApiClientConfig);

        // These defaults apply only when the property is missing from the file.
        proxyUsername = originsServiceProperties.getProperty("proxyUsername", "fedmon");
        proxyHostname = originsServiceProperties.getProperty("proxyHostname", "bastion.example");


    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isDebugTiming() {
        return debugTiming;
    }

    public FedmonWebApiClientConfig getWebApiClientConfig() {
        return webApiClientConfig;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public String getProxyHostname() {
        return proxyHostname;
    }

    /**
     * Returns null when the key is not in the loaded properties.
     */
    public String getProperty(String key) {
        return originsServiceProperties.getProperty(key);
    }

    public String getProperty(String key, String defaultVal) {
        return originsServiceProperties.getProperty(key, defaultVal);
    }

}
