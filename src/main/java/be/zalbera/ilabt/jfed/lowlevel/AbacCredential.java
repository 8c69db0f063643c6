package be.zalbera.ilabt.jfed.lowlevel;

import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.annotation.Nullable;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An ABAC credential: one statement "head.role &lt;- tail". A speaks-for credential has role
 * "speaks_for_&lt;head keyid&gt;": the tail (a tool) may speak for the head (the user).
 * Principals are named by key id: the SHA-1 of the public key, in hex.
 */
public class AbacCredential extends AnyCredential {
    private final String headKeyId;
    private final String role;
    private final String tailKeyId;
    private final String headMnemonic;

    AbacCredential(String name, String credentialXml, Document doc) throws CredentialException {
        super(name, credentialXml, doc);
        final NodeList heads = credentialElement.getElementsByTagName("head");
        final NodeList tails = credentialElement.getElementsByTagName("tail");
        if (heads.getLength() == 0 || tails.getLength() == 0)
            throw new CredentialException("ABAC credential \"" + name + "\" has no head or tail");
        final Element head = (Element) heads.item(0);
        final Element tail = (Element) tails.item(0);
        this.headKeyId = childText(head, "keyid");
        this.headMnemonic = childText(head, "mnemonic");
        this.role = childText(head, "role");
        this.tailKeyId = childText(tail, "keyid");
        if (headKeyId == null || tailKeyId == null)
            throw new CredentialException("ABAC credential \"" + name + "\" lacks a principal keyid");
    }

    /** The ABAC key id of a certificate: SHA-1 of its public key (the key bits of the SubjectPublicKeyInfo), lowercase hex. */
    public static String generateKeyId(X509Certificate certificate) {
        try {
            final byte[] keyBits = SubjectPublicKeyInfo.getInstance(certificate.getPublicKey().getEncoded()).getPublicKeyData().getBytes();
            final StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(keyBits)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getType() {
        return "geni_abac";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    public String getHeadKeyId() {
        return headKeyId;
    }

    public String getRole() {
        return role;
    }

    public String getTailKeyId() {
        return tailKeyId;
    }

    @Override
    public boolean isSpeaksFor() {
        return role != null && role.equalsIgnoreCase("speaks_for_" + headKeyId);
    }

    /**
     * The user spoken for: the URN in the signer certificate whose key id is the head's, else the head's
     * mnemonic when it is a URN.
     */
    @Nullable
    @Override
    public GeniUrn getSpokenForUrn() {
        if (!isSpeaksFor()) return null;
        for (X509Certificate cert : signerCertificates)
            if (headKeyId.equalsIgnoreCase(generateKeyId(cert))) {
                final GeniUrn urn = urnOf(cert);
                if (urn != null) return urn;
            }
        return GeniUrn.parse(headMnemonic);
    }
}
