package be.zalbera.ilabt.jfed.lowlevel.connection;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Asked when a server presents a certificate chain that the trust store does not trust: return
 * true to trust it for this connection anyway.
 */
@FunctionalInterface
public interface HandleUntrustedCallback {
    boolean trustServerCertificate(List<X509Certificate> serverCertificateChain);
}
