/*
 * Implements the client configuration on top of a Properties object. The read and write base URLs
 * come from the properties webapi_client_url_read_base and webapi_client_url_write_base, while the
 * trust store, user credentials and logger are kept exactly as passed to the constructor.
 * getUriBuilder joins the chosen base URL, the object's URL name from JsonLdObjectsMetaData and an
 * optional ID suffix into a new URIBuilder on each call. Nothing is cached, so each call reads the
 * properties again.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.client;

import be.zalbera.ilabt.jfed.util.JFedTrustStore;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObject;

import java.net.URISyntaxException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FedmonWebApiClientPropertiesConfig implements FedmonWebApiClientConfig {
    private static final Logger LOG = LoggerFactory.getLogger(FedmonWebApiClientPropertiesConfig.class);
    /**
     * Read again on every getBaseUrl call, so later changes to this Properties object show up in
     * builders made afterwards.
     */
    private final Properties properties;
    private final JFedTrustStore jFedTrustStore;
    /**
     * toString reports a user only when both this chain and the private key are non-null.
     */
    private final List<X509Certificate> userCertificate;
    private final PrivateKey userPrivateKey;
    private final be.zalbera.ilabt.jfed.log.Logger logger;

    public FedmonWebApiClientPropertiesConfig(
            @Nonnull Properties properties,
            @Nonnull  JFedTrustStore jFedTrustStore,
            @Nullable List<X509Certificate> userCertificate,
            @Nullable PrivateKey userPrivateKey,
            @Nullable be.zalbera.ilabt.jfed.log.Logger logger) {
        this.properties = properties;
        this.jFedTrustStore = jFedTrustStore;
        this.userCertificate = userCertificate;
        this.userPrivateKey = userPrivateKey;
        this.logger = logger;
    }

    public String getProperty(String key) {
        return this.properties.getProperty(key);
    }

    /**
     * Picks the read or write base URL property. When that property is missing, a localhost
     * default is used and a warning is logged, on every call and not just the first.
     */
    private String getBaseUrl(boolean read) {
        String baseUrl;

        if (read) {
            baseUrl = properties.getProperty("webapi_client_url_read_base");
            if (baseUrl == null) {
                baseUrl = "https://localhost/";
                LOG.warn("webapi_client_url_read_base config option not set. Falling back to default: " + baseUrl);
            }
        } else {
            baseUrl = properties.getProperty("webapi_client_url_write_base");
            if (baseUrl == null) {
                baseUrl = "https://localhost/";
                LOG.warn("webapi_client_url_write_base config option not set. Falling back to default: " + baseUrl);
            }
        }

        return baseUrl;
    }

    @Nonnull
    @Override
    public URIBuilder getUriBuilder(Class<? extends JsonLdObject> objectClass, boolean isRead) {
        // An empty suffix yields a path that ends with a slash after the object name.
        return getUriBuilder(objectClass, "", isRead);
    }

    @Nonnull
    @Override
    public URIBuilder getUriBuilder(Class<? extends JsonLdObject> objectClass, String idSuffix, boolean isRead) {
        // A null suffix is treated like an empty one, so no literal null text ends up in the path.
        if (idSuffix == null) {
            idSuffix = "";
        }

        String urlObjectName = JsonLdObjectsMetaData.getUrlObjectName(objectClass);
        // This check runs only when assertions are enabled.
        assert urlObjectName != null;

        String baseUrl = getBaseUrl(isRead);
        URIBuilder builder = null;
        try {
            builder = new URIBuilder(baseUrl);
            // Normalises the base path so it starts and ends with exactly one slash. For a base
            // path of /api it builds //api/, which replaceAll collapses to /api/; with object name
            // result and suffix 42 the full path becomes /api/result/42. The scheme, host and port
            // of the base URL stay in the builder, because only the path is replaced.
            String basePath = ("/" + builder.getPath() + "/").replaceAll("/+", "/");
            String fullPath = basePath + urlObjectName + "/" + idSuffix;
            builder.setPath(fullPath);
            return builder;
        } catch (URISyntaxException e) {
            // A malformed base URL is turned into an unchecked exception, so callers never see
            // URISyntaxException as a checked exception.
            throw new RuntimeException("Invalid URL in configuration: \"" + baseUrl + "\"", e);
        }
    }

    @Nonnull
    @Override
    public JFedTrustStore getTrustStore() {
        return jFedTrustStore;
    }

    @Nullable
    @Override
    public List<X509Certificate> getUserCertificateChain() {
        return userCertificate;
    }

    @Nullable
    @Override
    public PrivateKey getUserPrivateKey() {
        return userPrivateKey;
    }

    @Nullable
    @Override
    public be.zalbera.ilabt.jfed.log.Logger getLogger() {
        return logger;
    }

    /**
     * Calls getBaseUrl twice, so a missing URL property also logs its fallback warning from here.
     * Only whether credentials are set is printed, never the credentials themselves.
     */
    @Override
    public String toString() {
        return "FedmonWebApiClientPropertiesConfig{" +
                "user=" + (userCertificate != null && userPrivateKey != null ? "set" : "none") +
                " readUrl=\"" + getBaseUrl(true) + "\"" +
                " writeUrl=\"" + getBaseUrl(false) + "\"" +
                '}';
    }
}
