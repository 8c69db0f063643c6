package be.zalbera.ilabt.jfed.lowlevel.connection;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;

import com.google.inject.ImplementedBy;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Hands out connections to servers: an {@link SfaConnection} for XML-RPC APIs (AM, SA, MA...),
 * an {@link HttpConnection} for REST APIs. Connections are authenticated with the user's client
 * certificate.
 */
@ImplementedBy(SfaConnectionPool.class)
public interface JFedConnectionProvider {
    /** A connection to the URL the server lists for api, trusting the server's certificates. */
    @Nonnull
    JFedConnection getConnectionByAuthority(@Nullable GeniUser user, @Nonnull Server server, @Nonnull ApiInfo.Api api) throws JFedException;

    /** A connection to url, trusting trustStore (and what handleUntrustedCallback accepts). */
    @Nonnull
    JFedConnection getConnectionByUrl(@Nullable JFedTrustStore trustStore, @Nullable GeniUser user, @Nonnull URL url,
                                      @Nullable HandleUntrustedCallback handleUntrustedCallback, @Nonnull ApiInfo.Api api,
                                      @Nullable JFedConnection.ProxyInfo proxyInfo) throws JFedException;
}
