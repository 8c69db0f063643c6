/*
 * Wraps an SFA credential document that the AnyCredential base constructor reads, and copies its
 * type, owner URN and target URN children into fields at construction. create goes through the
 * base class auto-detection and rejects any credential that is not classified as SFA. A
 * "speaksfor" type, with case ignored, marks a speaks-for credential, whose target URN is then the
 * user spoken for.
 */
package be.zalbera.ilabt.jfed.lowlevel;

import be.zalbera.ilabt.jfed.util.GeniUrn;

import javax.annotation.Nullable;

import org.w3c.dom.Document;

/**
 * An SFA (GENI) credential: grants privileges of the owner on a target (user or slice).
 */
public class SfaCredential extends AnyCredential {
    private final String credentialType;
    private final String ownerUrn;
    private final String targetUrn;

    SfaCredential(String name, String credentialXml, Document doc) throws CredentialException {
        super(name, credentialXml, doc);
        this.credentialType = childText(credentialElement, "type");
        this.ownerUrn = childText(credentialElement, "owner_urn");
        this.targetUrn = childText(credentialElement, "target_urn");
    }

    public static SfaCredential create(String name, String credentialXml) throws CredentialException {
        final AnyCredential c = createAutoDetect(name, credentialXml);
        // createAutoDetect picks the subclass, and this check turns any other kind into a
        // CredentialException that names the credential.
        if (!(c instanceof SfaCredential)) throw new CredentialException("Credential \"" + name + "\" is not an SFA credential");
        return (SfaCredential) c;
    }

    @Override
    public String getType() {
        return "geni_sfa";
    }

    @Override
    public String getVersion() {
        return "3";
    }

    /** The type inside the credential, normally "privilege". */
    public String getCredentialType() {
        return credentialType;
    }

    public String getOwnerUrn() {
        return ownerUrn;
    }

    public String getTargetUrn() {
        return targetUrn;
    }

    @Override
    public boolean isSpeaksFor() {
        return "speaksfor".equalsIgnoreCase(credentialType);
    }

    @Nullable
    @Override
    public GeniUrn getSpokenForUrn() {
        // The target is parsed as a URN only for speaks-for credentials; any other credential type
        // yields null.
        return isSpeaksFor() ? GeniUrn.parse(targetUrn) : null;
    }
}
