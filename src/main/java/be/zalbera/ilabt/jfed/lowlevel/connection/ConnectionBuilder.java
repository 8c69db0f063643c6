package be.zalbera.ilabt.jfed.lowlevel.connection;

import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;

import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.annotation.Nullable;

/** Builds an {@link HttpConnection} step by step: URL, protocol, authentication, proxy. */
public interface ConnectionBuilder {
    void setUrl(URL url);

    void useHttp();

    /** HTTPS, trusting the certificates of trustStore and what handleUntrustedCallback accepts. */
    void useHttps(@Nullable JFedTrustStore trustStore, @Nullable HandleUntrustedCallback handleUntrustedCallback);

    void useNoAuthentication();

    void useSslClientAuthentication(List<X509Certificate> clientCertificateChain, PrivateKey privateKey);

    void useBasicAuthentication(String username, char[] password);

    /** Trust every server certificate (only for testing or when the user explicitly asks). */
    void setHackAllowAllServerCertificates(boolean allowAll);

    /** @param proxyApiCalls also use the proxy for API calls when it is an SSH proxy */
    void setProxy(@Nullable JFedConnection.ProxyInfo proxyInfo, boolean proxyApiCalls);

    void setDebugInfo(@Nullable JFedConnection.DebugInfo debugInfo);

    HttpConnection buildHttpConnection() throws JFedException;
}
