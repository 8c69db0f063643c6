package be.zalbera.ilabt.jfed.scanner;

import java.security.cert.X509Certificate;
import java.util.List;

/** Asks whoever runs a scan whether the certificates and host name alias a server presents may be trusted. */
public abstract class ScanFeedback {
    public abstract boolean trustNonSelfSignedCert(List<X509Certificate> certificateList);

    public abstract boolean trustSelfSignedCert(List<X509Certificate> certificateList);

    public abstract boolean trustAlias(String urlHost, String certSubject);
}
