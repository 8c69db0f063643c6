package be.zalbera.ilabt.jfed.lowlevel;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

/**
 * A GENI identifier certificate: an X.509 certificate whose subject alternative names hold the subject URN
 * ({@code urn:publicid:IDN+...}) and UUID ({@code urn:uuid:...}). Accepts PEM with or without the armor lines.
 */
public class Gid {
    private static final String URN_PREFIX = "urn:publicid:IDN+";
    private static final String UUID_PREFIX = "urn:uuid:";

    private final X509Certificate certificate;
    private String subjectUrn;
    private String subjectUuid;

    public Gid(String pem) {
        String body = pem.replaceAll("-----(BEGIN|END) [A-Z0-9 ]+-----", "").replaceAll("\\s", "");
        try {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(body)));
        } catch (CertificateException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Not a valid certificate: " + e.getMessage(), e);
        }
        try {
            final Collection<List<?>> altNames = certificate.getSubjectAlternativeNames();
            if (altNames != null) {
                for (List<?> altName : altNames) {
                    // type 6 is a URI
                    if (((Integer) altName.get(0)) != 6) continue;
                    final String value = (String) altName.get(1);
                    if (subjectUrn == null && value.startsWith(URN_PREFIX)) subjectUrn = value;
                    if (subjectUuid == null && value.toLowerCase().startsWith(UUID_PREFIX))
                        subjectUuid = value.substring(UUID_PREFIX.length()).toLowerCase();
                }
            }
        } catch (CertificateParsingException e) {
            throw new IllegalArgumentException("Certificate has invalid alternative names: " + e.getMessage(), e);
        }
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /** The subject URN, or null if the certificate holds none. */
    public String getSubjectUrn() {
        return subjectUrn;
    }

    /** The subject UUID in lowercase 8-4-4-4-12 form, or null if the certificate holds none. */
    public String getSubjectUuid() {
        return subjectUuid;
    }
}
