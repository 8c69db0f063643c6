/*
 * Builds a small certificate set for tests with Bouncy Castle when an instance is constructed. The
 * constructor makes fresh 2048-bit RSA key pairs and turns three of them into self-signed CA
 * certificates through authorityCert. It then signs a user certificate with the first authority's
 * private key. Every certificate goes through builder, which draws its serial from one counter
 * shared by all instances, and then through sign. Any crypto failure ends the constructor with an
 * IllegalStateException, so a constructed instance has all its fields set.
 */
package be.zalbera.ilabt.jfed.lowlevel.lib;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Singleton;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Certificates for tests against made-up authorities: a self-signed CA certificate for each of the test
 * authorities authority.example.com, authority2.example.com and authority3.example.com, and a user
 * (urn:publicid:IDN+authority.example.com+user+tester) with a key pair and a certificate signed by the first
 * authority. Made fresh (new keys) for each instance; one instance per injector.
 */
@Singleton
public class TestCertHelper {
    public static final String USER_URN = "urn:publicid:IDN+authority.example.com+user+tester";
    /**
     * Serials start at the class-load time in milliseconds and are incremented atomically, so
     * certificates from any instance or thread in one JVM get distinct serials.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    /** A key pair of the user, usable as SSH key. */
    public static class Keys {
        private final KeyPair keyPair;

        public Keys(KeyPair keyPair) {
            this.keyPair = keyPair;
        }

        public PrivateKey getSshPrivateKey() {
            return keyPair.getPrivate();
        }

        public PublicKey getSshPublicKey() {
            return keyPair.getPublic();
        }
    }

    /**
     * Kept with its private key because the user certificate is signed with it; for the second and
     * third authorities only the certificates are kept and their private keys are dropped.
     */
    public final KeyPair authority1Keys;
    public final X509Certificate authority1Cert;
    public final X509Certificate authority2Cert;
    public final X509Certificate authority3Cert;
    public final Keys userKeys;
    public final X509Certificate userCert;

    public TestCertHelper() {
        try {
            authority1Keys = newKeyPair();
            authority1Cert = authorityCert("authority.example.com", authority1Keys);
            authority2Cert = authorityCert("authority2.example.com", newKeyPair());
            authority3Cert = authorityCert("authority3.example.com", newKeyPair());
            userKeys = new Keys(newKeyPair());
            // Equal to the subject name of authority1Cert, which, together with signing by
            // authority1Keys, makes the user certificate chain to that authority.
            final X500Name issuer = new X500Name("CN=authority.example.com");
            final JcaX509v3CertificateBuilder b = builder(issuer, new X500Name("CN=tester"), userKeys.getSshPublicKey());
            // The user URN goes into the subject alternative name as a URI, marked non-critical.
            b.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, USER_URN)));
            userCert = sign(b, authority1Keys.getPrivate());
        } catch (GeneralSecurityException | org.bouncycastle.cert.CertIOException | org.bouncycastle.operator.OperatorCreationException e) {
            throw new IllegalStateException("Could not make the test certificates", e);
        }
    }

    private static KeyPair newKeyPair() throws GeneralSecurityException {
        final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        return gen.generateKeyPair();
    }

    private static X509Certificate authorityCert(String authority, KeyPair keys)
            throws GeneralSecurityException, org.bouncycastle.cert.CertIOException, org.bouncycastle.operator.OperatorCreationException {
        final X500Name name = new X500Name("CN=" + authority);
        final JcaX509v3CertificateBuilder b = builder(name, name, keys.getPublic());
        // Critical and with the CA flag set, so these self-signed certificates can act as issuers;
        // the user certificate gets no such extension.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        // The URN is built from the host name, e.g. authority2.example.com gives
        // urn:publicid:IDN+authority2.example.com+authority+sa.
        b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(
                new GeneralName(GeneralName.uniformResourceIdentifier, "urn:publicid:IDN+" + authority + "+authority+sa")));
        return sign(b, keys.getPrivate());
    }

    private static JcaX509v3CertificateBuilder builder(X500Name issuer, X500Name subject, PublicKey key) {
        // Validity starts one minute before now, so a certificate checked right away is valid even
        // if clocks differ slightly. It ends 365 days later: 365 * 24 * 3,600,000 ms is
        // 31,536,000,000, beyond the int range, hence the long literal.
        final long now = System.currentTimeMillis();
        return new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(SERIAL.incrementAndGet()),
                new Date(now - 60_000L), new Date(now + 365L * 24 * 3600_000L), subject, key);
    }

    private static X509Certificate sign(JcaX509v3CertificateBuilder b, PrivateKey key)
            throws GeneralSecurityException, org.bouncycastle.operator.OperatorCreationException {
        // Signs with SHA-256 over RSA, so the key must be an RSA private key, and converts the
        // Bouncy Castle holder into a JCA X509Certificate.
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)));
    }
}
