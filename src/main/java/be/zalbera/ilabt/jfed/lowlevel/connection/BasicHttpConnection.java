package be.zalbera.ilabt.jfed.lowlevel.connection;

import be.zalbera.ilabt.jfed.lowlevel.JFedException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.impl.client.HttpClientBuilder;

/**
 * The {@link HttpConnection} a {@link ConnectionBuilder} makes. Besides the connection's own
 * client, it hands out client builders with the same TLS and proxy set-up (for embedded browsers).
 */
public class BasicHttpConnection extends HttpConnection {
    @Nullable
    private final String userAgent;

    public BasicHttpConnection(@Nonnull ConnectionConfig connectionConfig, @Nullable String userAgent) throws JFedException {
        super(connectionConfig, userAgent);
        this.userAgent = userAgent;
    }

    /** A new HttpClient builder set up like this connection's client. */
    public HttpClientBuilder getClientBuilder() {
        try {
            HttpClientBuilder builder = newClientBuilder(getConnectionConfig());
            if (userAgent != null)
                builder.setUserAgent(userAgent);
            return builder;
        } catch (Exception e) {
            throw new IllegalStateException("Could not set up HTTP client for " + getConnectionConfig().getServerUrlString(), e);
        }
    }
}
