package be.zalbera.ilabt.jfed.lowlevel.userloginmodel;

import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.user.GeniUserFactory;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Login with a PlanetLab login file: the user has no certificate yet, only an SSH private key registered at a
 * PlanetLab (SFA) registry. The file (text starting with "fed4fire") names the user and the registry, then holds
 * the key in PEM:
 * <pre>
 * fed4fire planetlab login
 * urn=urn:publicid:IDN+ple:example+user+alice
 * registry=https://registry.example:12345/
 * -----BEGIN RSA PRIVATE KEY-----
 * ...
 * </pre>
 * {@link #fetchCertificate()} asks the registry for the user's credential (SFA GetSelfCredential, over HTTPS
 * with a self-signed certificate for the key as client certificate) and takes the user certificate (the owner
 * GID) from it; with the key it then makes the user.
 */
public class PlanetlabUserLoginModel extends UserLoginModel {
    public static final String LOGIN_FILE_PREFIX = "fed4fire";

    /** The registry could not be asked, or did not give a certificate. */
    public static class CertificateFetchException extends Exception {
        public CertificateFetchException(String message) {
            super(message);
        }

        public CertificateFetchException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final GeniUserFactory geniUserFactory;
    private final JFedTrustStore trustStore;
    @Nullable private String keyPem;
    @Nullable private GeniUrn userUrn;
    @Nullable private URL registryUrl;
    @Nullable private File sshPrivateKeyFile;
    @Nullable private URL sshPrivateKeyUrl;
    @Nullable private X509Certificate certificate;

    public PlanetlabUserLoginModel(@Nonnull GeniUserFactory geniUserFactory, @Nonnull JFedTrustStore trustStore) {
        this.geniUserFactory = geniUserFactory;
        this.trustStore = trustStore;
    }

    public void setSshPrivateKeyFile(@Nonnull File file) throws InvalidLoginException {
        try {
            setSshPrivateKeyString(IOUtils.fileToString(file));
        } catch (IOException e) {
            throw new InvalidLoginException("Could not read \"" + file + "\": " + e.getMessage(), e);
        }
        sshPrivateKeyFile = file;
    }

    public void setSshPrivateKeyUrl(@Nonnull URL url) throws InvalidLoginException {
        try (InputStream in = url.openStream()) {
            setSshPrivateKeyString(IOUtils.streamToString(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new InvalidLoginException("Could not read \"" + url + "\": " + e.getMessage(), e);
        }
        sshPrivateKeyUrl = url;
    }

    /** @throws InvalidLoginException when the text is no PlanetLab login file, or lacks the user URN or the key */
    public void setSshPrivateKeyString(@Nonnull String loginFile) throws InvalidLoginException {
        if (!loginFile.startsWith(LOGIN_FILE_PREFIX))
            throw new InvalidLoginException("Not a PlanetLab login file (it does not start with \"" + LOGIN_FILE_PREFIX + "\")");
        GeniUrn urn = null;
        URL registry = null;
        for (String line : loginFile.split("\\r?\\n")) {
            final String l = line.trim();
            if (l.startsWith("urn=")) {
                urn = GeniUrn.parse(l.substring(4).trim());
                if (urn == null)
                    throw new InvalidLoginException("Invalid user URN \"" + l.substring(4).trim() + "\" in the PlanetLab login file");
            } else if (l.startsWith("registry=")) {
                try {
                    registry = new URL(l.substring(9).trim());
                } catch (IOException e) {
                    throw new InvalidLoginException("Invalid registry URL \"" + l.substring(9).trim() + "\" in the PlanetLab login file", e);
                }
            }
        }
        if (urn == null)
            throw new InvalidLoginException("The PlanetLab login file names no user (urn=...)");
        if (!KeyUtil.hasAnyPrivateKey(loginFile))
            throw new InvalidLoginException("The PlanetLab login file holds no private key");
        clear();
        keyPem = loginFile.substring(loginFile.indexOf("-----BEGIN"));
        userUrn = urn;
        registryUrl = registry;
    }

    @Nullable public File getSshPrivateKeyFile() { return sshPrivateKeyFile; }
    @Nullable public URL getSshPrivateKeyUrl() { return sshPrivateKeyUrl; }

    @Override
    @Nullable
    public GeniUrn getUserUrn() {
        return userUrn;
    }

    /** True when the key, the user and the registry are known, so the certificate can be fetched. */
    public boolean isReadyToFetchCertificate() {
        return keyPem != null && userUrn != null && registryUrl != null;
    }

    /**
     * Asks the registry for the user certificate. An encrypted key can only be read with its password, so then
     * {@link #unlock(String)} fetches it.
     */
    public void fetchCertificate() throws CertificateFetchException {
        if (!isReadyToFetchCertificate())
            throw new CertificateFetchException("Not ready to fetch the certificate: user, registry or key missing");
        if (!KeyUtil.isPemPrivateKeyEncrypted(keyPem))
            fetchCertificate(null);
    }

    private void fetchCertificate(@Nullable char[] password) throws CertificateFetchException {
        try {
            final PrivateKey key = KeyUtil.pemToPrivateKey(keyPem, password);
            final X509Certificate selfSigned = selfSignedCertificate(key, userUrn);
            final String credential = getSelfCredential(key, selfSigned);
            final Document doc = parseXml(credential);
            final NodeList gids = doc.getElementsByTagName("owner_gid");
            if (gids.getLength() == 0)
                throw new CertificateFetchException("The registry's credential holds no owner_gid");
            final byte[] der = Base64.getMimeDecoder().decode(gids.item(0).getTextContent()
                    .replaceAll("-----(BEGIN|END) CERTIFICATE-----", "").trim());
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
            setUnlockedGeniUser(null);
        } catch (KeyUtil.PEMDecodingException | GeneralSecurityException | IOException | RuntimeException e) {
            throw new CertificateFetchException("Could not fetch the user certificate from " + registryUrl + ": " + e.getMessage(), e);
        }
    }

    @Override
    public boolean isPasswordRequired() {
        return keyPem != null && KeyUtil.isPemPrivateKeyEncrypted(keyPem) && getUnlockedGeniUser() == null;
    }

    @Override
    public boolean unlock(@Nullable String password) {
        if (keyPem == null)
            return false;
        try {
            if (certificate == null && isReadyToFetchCertificate())
                fetchCertificate(password == null ? null : password.toCharArray());
            if (certificate == null)
                return false;
            setUnlockedGeniUser(geniUserFactory.createGeniUser(keyPem + "\n" + KeyUtil.x509certificateToPem(certificate),
                    password == null ? null : password.toCharArray(), sshPrivateKeyFile, null));
            return true;
        } catch (InvalidLoginException | CertificateFetchException e) {
            return false;
        }
    }

    @Override
    public GeniUser getGeniUser() throws InvalidLoginException {
        if (getUnlockedGeniUser() != null)
            return getUnlockedGeniUser();
        if (keyPem == null)
            throw new InvalidLoginException("No PlanetLab login file given");
        if (certificate == null)
            throw new InvalidLoginException("The user certificate was not fetched from the registry yet");
        if (!unlock(null))
            throw new InvalidPasswordException("The private key is encrypted: unlock it with its password first");
        return getUnlockedGeniUser();
    }

    @Override
    public void clear() {
        keyPem = null;
        userUrn = null;
        registryUrl = null;
        sshPrivateKeyFile = null;
        sshPrivateKeyUrl = null;
        certificate = null;
        setUnlockedGeniUser(null);
    }

    private static X509Certificate selfSignedCertificate(PrivateKey key, GeniUrn urn) throws GeneralSecurityException {
        try {
            final PublicKey publicKey = publicKeyOf(key);
            final X500Name subject = new X500Name("CN=" + urn.getResourceName());
            final long now = System.currentTimeMillis();
            final JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now),
                    new Date(now - 60_000L), new Date(now + 24 * 3600_000L), subject, publicKey);
            return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)));
        } catch (org.bouncycastle.operator.OperatorCreationException e) {
            throw new GeneralSecurityException("Could not make a self-signed certificate: " + e.getMessage(), e);
        }
    }

    private static PublicKey publicKeyOf(PrivateKey key) throws GeneralSecurityException {
        if (!(key instanceof RSAPrivateCrtKey))
            throw new GeneralSecurityException("Only RSA keys are supported for PlanetLab login");
        final RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) key;
        return java.security.KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
    }

    /** XML-RPC call GetSelfCredential(certificate, urn, "user") at the registry; returns the credential XML. */
    private String getSelfCredential(PrivateKey key, X509Certificate selfSigned) throws GeneralSecurityException, IOException, CertificateFetchException {
        final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setKeyEntry("user", key, new char[0], new X509Certificate[]{selfSigned});
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore.getKeyStore());
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        final String body = "<?xml version=\"1.0\"?><methodCall><methodName>GetSelfCredential</methodName><params>"
                + param(KeyUtil.x509certificateToPem(selfSigned)) + param(userUrn.getValue()) + param("user")
                + "</params></methodCall>";
        final HttpsURLConnection conn = (HttpsURLConnection) registryUrl.openConnection();
        conn.setSSLSocketFactory(ssl.getSocketFactory());
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "text/xml");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        final String reply;
        try (InputStream in = conn.getInputStream()) {
            reply = IOUtils.streamToString(in, StandardCharsets.UTF_8);
        }
        final Document doc = parseXml(reply);
        if (doc.getElementsByTagName("fault").getLength() > 0)
            throw new CertificateFetchException("The registry refused GetSelfCredential: " + doc.getDocumentElement().getTextContent().trim());
        final NodeList values = doc.getElementsByTagName("value");
        if (values.getLength() == 0)
            throw new CertificateFetchException("Empty reply from the registry");
        return values.item(0).getTextContent().trim();
    }

    private static String param(String value) {
        return "<param><value><string>" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                + "</string></value></param>";
    }

    private static Document parseXml(String xml) throws IOException {
        try {
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
            throw new IOException("Invalid XML: " + e.getMessage(), e);
        }
    }
}
