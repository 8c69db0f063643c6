package be.zalbera.ilabt.jfed.lowlevel;

import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A signed credential as used by GENI APIs: an SFA privilege credential or an ABAC credential (speaks-for).
 * Keeps the XML as received, and the fields read from it.
 */
public abstract class AnyCredential {
    private final String name;
    private final String credentialXml;
    protected final Element credentialElement;
    private final String expires;
    private final Date expiresDate;
    protected final List<X509Certificate> signerCertificates;

    protected AnyCredential(String name, String credentialXml, Document doc) throws CredentialException {
        this.name = name;
        this.credentialXml = credentialXml;
        final NodeList creds = doc.getElementsByTagName("credential");
        if (creds.getLength() == 0) throw new CredentialException("No <credential> element in credential \"" + name + "\"");
        this.credentialElement = (Element) creds.item(0);
        this.expires = childText(credentialElement, "expires");
        this.expiresDate = parseDate(expires);
        this.signerCertificates = new ArrayList<>();
        final NodeList certs = doc.getElementsByTagNameNS("*", "X509Certificate");
        try {
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < certs.getLength(); i++) {
                final byte[] der = Base64.getMimeDecoder().decode(certs.item(i).getTextContent().trim());
                signerCertificates.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der)));
            }
        } catch (CertificateException | IllegalArgumentException e) {
            throw new CredentialException("Invalid signer certificate in credential \"" + name + "\"", e);
        }
    }

    /**
     * Parses a credential and returns an {@link AbacCredential} or an {@link SfaCredential}, depending on its type.
     */
    @Nonnull
    public static AnyCredential createAutoDetect(String name, String credentialXml) throws CredentialException {
        if (credentialXml == null || credentialXml.trim().isEmpty())
            throw new CredentialException("Empty credential \"" + name + "\"");
        final Document doc = parseXml(name, credentialXml);
        final NodeList creds = doc.getElementsByTagName("credential");
        final String type = creds.getLength() == 0 ? null : childText((Element) creds.item(0), "type");
        if (type != null && type.trim().equalsIgnoreCase("abac"))
            return new AbacCredential(name, credentialXml, doc);
        return new SfaCredential(name, credentialXml, doc);
    }

    private static Document parseXml(String name, String xml) throws CredentialException {
        try {
            final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            final DocumentBuilder b = f.newDocumentBuilder();
            return b.parse(new InputSource(new StringReader(xml.trim())));
        } catch (Exception e) {
            throw new CredentialException("Credential \"" + name + "\" is not valid XML: " + e.getMessage(), e);
        }
    }

    @Nullable
    protected static String childText(Element parent, String tag) {
        final NodeList l = parent.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
    }

    @Nullable
    private static Date parseDate(@Nullable String s) {
        if (s == null || s.isEmpty()) return null;
        try {
            String v = s.trim().replace(' ', 'T');
            if (!v.matches(".*([zZ]|[+-]\\d\\d:?\\d\\d)$")) v = v + "Z";
            return Date.from(OffsetDateTime.parse(v.replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).toInstant());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** A name for this credential, telling where it came from. */
    public String getName() {
        return name;
    }

    public String getCredentialXml() {
        return credentialXml;
    }

    /** The credential type as sent in GENI API credential structs ("geni_sfa" or "geni_abac"). */
    public abstract String getType();

    /** The credential version as sent in GENI API credential structs. */
    public abstract String getVersion();

    /** The expiry time as written in the credential. */
    @Nullable
    public String getExpires() {
        return expires;
    }

    @Nullable
    public Date getExpiresDate() {
        return expiresDate;
    }

    /** The certificates found in the credential's signatures. */
    public List<X509Certificate> getSignerCertificates() throws CredentialException {
        return signerCertificates;
    }

    public abstract boolean isSpeaksFor();

    /** For a speaks-for credential: the user that is spoken for, else null. */
    @Nullable
    public abstract GeniUrn getSpokenForUrn();

    /** The GENI URN in the subject alternative names of a certificate, or null. */
    @Nullable
    protected static GeniUrn urnOf(X509Certificate cert) {
        try {
            final Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
            if (altNames != null)
                for (List<?> altName : altNames)
                    if (((Integer) altName.get(0)) == 6 && ((String) altName.get(1)).startsWith(GeniUrn.PREFIX))
                        return GeniUrn.parse((String) altName.get(1));
        } catch (CertificateException e) {
            return null;
        }
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + name + ", expires=" + expires + "}";
    }
}
