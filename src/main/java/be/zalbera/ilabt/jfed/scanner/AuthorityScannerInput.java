/*
 * Bundles what a scan of one authority starts from: known URNs and URLs, trusted and user
 * certificates, the user's private key, an expected AuthorityType, and whether the user belongs to
 * that authority. When that flag is set, the constructor adds identifiers found in the alternative
 * names of every user certificate to urns and urls.
 */
package be.zalbera.ilabt.jfed.scanner;

import java.security.PrivateKey;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AuthorityScannerInput {
    /**
     * This is the caller's list itself, and findInAltNames appends to it, so it must be mutable
     * whenever userIsOfScannedAuthority is true.
     */
    final List<String> urns;
    final Set<String> urls;
    final Set<X509Certificate> trustedCerts;
    final List<X509Certificate> userCerts;
    final PrivateKey userPrivateKey;

    final AuthorityType type;

    final boolean userIsOfScannedAuthority;

    public AuthorityScannerInput(List<String> urns, List<String> urls, List<X509Certificate> trustedCerts, List<X509Certificate> userCerts, PrivateKey userPrivateKey, AuthorityType type, boolean userIsOfScannedAuthority) {
        this.urns = urns;
        // urls and trustedCerts are copied into sets, so duplicates collapse and later additions
        // never reach the caller's lists.
        this.urls = new HashSet<>(urls);
        this.trustedCerts = new HashSet<>(trustedCerts);
        this.userCerts = userCerts;
        this.userPrivateKey = userPrivateKey;
        this.type = type;
        this.userIsOfScannedAuthority = userIsOfScannedAuthority;

        if (userIsOfScannedAuthority) {
            // only collect URNs and URLs from the user certificates when the user belongs to the scanned authority
            userCerts.forEach(this::findInUserCerts);
        }
    }

    public void findInAltNames(Collection<List<?>> altNames) {
        if ((altNames != null) && (!altNames.isEmpty())) {
            for (List<?> altName : altNames) {
                Integer nameType = (Integer) altName.get(0);
                if (nameType == 6) {
                    // AKA NameType.uniformResourceIdentifier
                    String urn = (String) altName.get(1);
                    urns.add(urn);
                } else {
                    // Non-string values, such as the byte arrays Java returns for some name types,
                    // become empty and match nothing. Note that a type-6 value starting with http
                    // still goes to urns, not urls.
                    String v = altName.get(1) instanceof String ? (String) altName.get(1) : "";
                    if (v.startsWith("http")) {
                        urls.add(v);
                    }
                    if (v.startsWith("urn:")) {
                        urns.add(v);
                    }
                }
            }
        }
    }

    /**
     * A parse failure on the subject names also skips the issuer names of that certificate.
     */
    public void findInUserCerts(X509Certificate cert) {
        try {
            findInAltNames(cert.getSubjectAlternativeNames());
            findInAltNames(cert.getIssuerAlternativeNames());
        } catch (CertificateParsingException e) {
        }
    }
}
