/*
 * Generates an RSA key pair and a self-signed X.509 certificate. Its subject and issuer are both
 * CN=uuid, and its subject alternative names carry the user URN and urn:uuid:uuid. The constructor
 * does all key and certificate work. certificatePem and keyAndCertPem only encode the stored
 * values through pem.
 */
package be.zalbera.ilabt.jfed.lowlevel;

import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes a user key and a certificate naming a GENI URN and a UUID in its subject alternative names, as PEM.
 */
public final class TestPemUtil {
    /**
     * Both are set once in the constructor and exposed so tests can use the key or certificate
     * directly.
     */
    public final KeyPair keyPair;
    public final X509Certificate certificate;

    public TestPemUtil(String userUrn, String uuid) throws Exception {
        final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        keyPair = gen.generateKeyPair();
        // Serial taken from System.nanoTime; validity starts one minute before now so the
        // certificate is already valid when checked, and ends 24 hours (86 400 000 ms) ahead.
        final JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=" + uuid),
                BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 60_000L),
                new Date(System.currentTimeMillis() + 86_400_000L), new X500Name("CN=" + uuid), keyPair.getPublic());
        // Non-critical subject alternative name extension with two URI entries, in order: the user
        // URN, then the uuid prefixed by urn:uuid:.
        b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.uniformResourceIdentifier, userUrn),
                new GeneralName(GeneralName.uniformResourceIdentifier, "urn:uuid:" + uuid)}));
        // Signed with SHA256withRSA using the certificate's own private key, which with identical
        // subject and issuer makes it self-signed.
        certificate = new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    }

    public String certificatePem() throws Exception {
        return pem(certificate, null);
    }

    /** The private key (encrypted with the password if it is not null) followed by the certificate. */
    public String keyAndCertPem(char[] password) throws Exception {
        // Key block first, then the certificate block, as one string.
        return pem(keyPair, password) + certificatePem();
    }

    /**
     * A null password writes the object in plain form; otherwise it is encrypted with AES-128-CBC
     * using the Bouncy Castle provider. try-with-resources closes the writer, flushing it before
     * the string is read.
     */
    private static String pem(Object o, char[] password) throws Exception {
        final StringWriter sw = new StringWriter();
        try (JcaPEMWriter w = new JcaPEMWriter(sw)) {
            if (password == null) w.writeObject(o);
            else w.writeObject(o, new JcePEMEncryptorBuilder("AES-128-CBC").setProvider(new BouncyCastleProvider()).build(password));
        }
        return sw.toString();
    }
}
