/*
 * Generates a self-signed 2048-bit RSA CA on construction, then signs a fresh key pair into each
 * leaf certificate it issues. Every certificate is valid from one day before issue to 365 days
 * after. Serials count up from the construction-time clock. PEM helpers export the results.
 */
package stubs.testbed;

// Part of the testbed stand-in (see TestbedStandIn): a throw-away certificate authority that signs
// the stand-in's server certificate and the user certificates (with the user URN in the subject
// alternative names, as GENI authorities issue them).

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class TestCa {
    private static final long DAY_MS = 24L * 3600 * 1000;
    private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());
    private final KeyPair caKeys;
    private final X509Certificate caCert;

    /** A certificate and its private key. */
    public static class Issued {
        public final X509Certificate certificate;
        public final PrivateKey privateKey;

        Issued(X509Certificate certificate, PrivateKey privateKey) {
            this.certificate = certificate;
            this.privateKey = privateKey;
        }

        /** Private key (PKCS#8) followed by the certificate and the CA certificate, PEM encoded. */
        public String toPem(X509Certificate caCert) throws Exception {
            return pem("PRIVATE KEY", privateKey.getEncoded()) + pem("CERTIFICATE", certificate.getEncoded()) + pem("CERTIFICATE", caCert.getEncoded());
        }
    }

    public TestCa(String name) throws Exception {
        caKeys = newKeyPair();
        X500Name subject = new X500Name("CN=" + name);
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(serial.incrementAndGet()),
                new Date(System.currentTimeMillis() - DAY_MS), new Date(System.currentTimeMillis() + 365 * DAY_MS), subject, caKeys.getPublic());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        caCert = new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    public X509Certificate getCaCert() {
        return caCert;
    }

    public String getCaPem() throws Exception {
        return pem("CERTIFICATE", caCert.getEncoded());
    }

    /** A certificate for commonName, with the given URN (may be null) and DNS names / IP addresses as alt names. */
    public Issued issue(String commonName, String urn, String... hostnames) throws Exception {
        KeyPair keys = newKeyPair();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(caCert.getSubjectX500Principal().getName()),
                BigInteger.valueOf(serial.incrementAndGet()), new Date(System.currentTimeMillis() - DAY_MS),
                new Date(System.currentTimeMillis() + 365 * DAY_MS), new X500Name("CN=" + commonName), keys.getPublic());
        GeneralName[] names = new GeneralName[hostnames.length + (urn == null ? 0 : 1)];
        int i = 0;
        if (urn != null)
            names[i++] = new GeneralName(GeneralName.uniformResourceIdentifier, urn);
        for (String h : hostnames)
            names[i++] = new GeneralName(h.matches("[0-9.]+") ? GeneralName.iPAddress : GeneralName.dNSName, h);
        if (names.length > 0)
            b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
        return new Issued(cert, keys.getPrivate());
    }

    static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der) + "\n-----END " + type + "-----\n";
    }
}
