/*
 * Builds the GTS connection by asking the injected JFedConnectionProvider for a connection to the
 * configured base URL. The connection is authenticated as the currently logged-in GENI user and
 * checked against the jFed trust store. If the provider invokes the static callback for an
 * untrusted server certificate, the callback logs a warning and answers false. getConnection
 * relies on a user being logged in. hasValidConfig only reports whether a base URL was injected.
 */
package be.zalbera.jfed.gts_highlevel.controller;

import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.connection.HandleUntrustedCallback;
import be.zalbera.ilabt.jfed.lowlevel.connection.HttpConnection;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnectionProvider;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;

import java.net.URL;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GtsConnectionProviderImpl implements GtsConnectionProvider {
    private static final Logger LOG = LoggerFactory.getLogger(GtsConnectionProviderImpl.class);

    private final URL baseUrl;
    private final JFedTrustStore jFedTrustStore;
    private final GeniUserProvider geniUserProvider;
    private final JFedConnectionProvider connectionProvider;

    // Rejects server certificates that are not in the trust store, logging a warning
    private static final HandleUntrustedCallback HANDLE_UNTRUSTED_CALLBACK = certificateInfo -> {
        LOG.warn("Untrusted connection refused: server certificate is not trusted");
        return false;
    };

    @Inject
    public GtsConnectionProviderImpl(URL gtsBaseUrl, JFedTrustStore jFedTrustStore, GeniUserProvider geniUserProvider, JFedConnectionProvider connectionProvider) {
        this.baseUrl = gtsBaseUrl;
        this.jFedTrustStore = jFedTrustStore;
        this.geniUserProvider = geniUserProvider;
        this.connectionProvider = connectionProvider;
    }

    /**
     * The assertion below runs only when assertions are enabled; otherwise a missing login reaches
     * getLoggedInGeniUser unchecked.
     */
    @Override public HttpConnection getConnection() throws JFedException {
        // If the user is not logged in, we can't do much.
        assert geniUserProvider.isUserLoggedIn();

        JFedConnection res = null;

        // The ApiInfo.Api argument identifies the GTS API at version 1; the last argument is
        // passed as null.
        res = connectionProvider.getConnectionByUrl(jFedTrustStore, geniUserProvider.getLoggedInGeniUser(), baseUrl, HANDLE_UNTRUSTED_CALLBACK, new ApiInfo.Api(ApiInfo.ApiName.GTS_API, 1), null);

        // A null result is only logged, not thrown, so null reaches the caller and callers must
        // check for it.
        if(res == null)
            LOG.error("No GTS connection can be created for auth");

        // The cast assumes the provider returned an HttpConnection; any other JFedConnection
        // subtype would throw ClassCastException here.
        return (HttpConnection) res;
    }

    /**
     * True whenever a base URL was injected; it does not check that the URL is reachable or
     * correct.
     */
    public boolean hasValidConfig() {
        return baseUrl != null;
    }
}
