package be.zalbera.ilabt.jfed.lowlevel;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A tool that speaks for a user: it connects with its own key and certificate (the speaker), but acts as the
 * user that signed the speaks-for credential. {@link #getUserUrn()} is the user spoken for,
 * {@link #getSpeakerUrn()} the tool. The credential must be a valid ABAC speaks-for credential naming the
 * speaker's key as tail.
 */
public class SimpleGeniUserWithSpeaksFor extends SimpleGeniUser {
    /** The speaks-for credential is missing, not a speaks-for credential, expired, or for another speaker. */
    public static class InvalidSpeaksForException extends Exception {
        public InvalidSpeaksForException(String message) {
            super(message);
        }
    }

    private final GeniUrn speakerUrn;
    private final AnyCredential speaksForCredential;

    public SimpleGeniUserWithSpeaksFor(@Nullable Server spokenForUserAuthorityServer, @Nonnull GeniUrn speakerUrn,
                                       @Nonnull PrivateKey privateKey, @Nonnull List<X509Certificate> clientCertificateChain,
                                       @Nullable File privateKeyFile, @Nullable File certificateFile,
                                       @Nonnull AnyCredential speaksForCredential) throws InvalidSpeaksForException {
        super(spokenForUserAuthorityServer, spokenForUrn(speaksForCredential, clientCertificateChain.get(0)),
                privateKey, clientCertificateChain, privateKeyFile, certificateFile);
        this.speakerUrn = speakerUrn;
        this.speaksForCredential = speaksForCredential;
    }

    /** Checks the credential and returns the URN of the user it speaks for. */
    @Nonnull
    public static GeniUrn spokenForUrn(@Nullable AnyCredential credential, X509Certificate speakerCertificate) throws InvalidSpeaksForException {
        if (credential == null) throw new InvalidSpeaksForException("No speaks-for credential");
        if (!(credential instanceof AbacCredential) || !credential.isSpeaksFor())
            throw new InvalidSpeaksForException("Credential \"" + credential.getName() + "\" is not an ABAC speaks-for credential");
        if (credential.getExpiresDate() != null && credential.getExpiresDate().before(new Date()))
            throw new InvalidSpeaksForException("Speaks-for credential expired at " + credential.getExpires());
        if (!AbacCredential.generateKeyId(speakerCertificate).equalsIgnoreCase(((AbacCredential) credential).getTailKeyId()))
            throw new InvalidSpeaksForException("Speaks-for credential does not allow this certificate to speak for the user");
        final GeniUrn res = credential.getSpokenForUrn();
        if (res == null) throw new InvalidSpeaksForException("Cannot find the user spoken for in the speaks-for credential");
        return res;
    }

    @Nonnull
    public GeniUrn getSpeakerUrn() {
        return speakerUrn;
    }

    @Nonnull
    public AnyCredential getSpeaksForCredential() {
        return speaksForCredential;
    }
}
