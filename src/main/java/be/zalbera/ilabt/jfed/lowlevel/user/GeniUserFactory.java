package be.zalbera.ilabt.jfed.lowlevel.user;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.SimpleGeniUser;
import be.zalbera.ilabt.jfed.lowlevel.SimpleGeniUserWithSpeaksFor;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidLoginException;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidPasswordException;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * Logs in a user from PEM text holding a private key (encrypted or not) followed by the user's certificate
 * chain. The user URN comes from the certificate, the user authority from the testbed directory (when an
 * AuthorityFinder is given).
 */
public class GeniUserFactory {
    @Nullable
    private final AuthorityFinder authorityFinder;

    @Inject
    public GeniUserFactory(@Nullable AuthorityFinder authorityFinder) {
        this.authorityFinder = authorityFinder;
    }

    /** The URN in the certificate's subject alternative names, or null if it has none. */
    @Nullable
    public static GeniUrn findUserUrn(X509Certificate certificate) {
        final List<GeniUrn> urns = KeyUtil.findUrnsInCertAltNames(certificate, KeyUtil.AltNamesSource.SUBJECT_ALT_NAMES, true);
        return urns.isEmpty() ? null : urns.get(0);
    }

    /** The server of the authority of this user, or null if unknown. */
    @Nullable
    public Server findUserAuthorityServer(@Nullable GeniUrn userUrn) {
        if (authorityFinder == null || userUrn == null) return null;
        return authorityFinder.findByAnyUrn(userUrn, AuthorityFinder.Purpose.REQUEST_RSPEC);
    }

    @Nonnull
    public GeniUser createGeniUser(String pemKeyAndCert, @Nullable char[] password,
                                   @Nullable File privateKeyFile, @Nullable File certificateFile) throws InvalidLoginException {
        return createGeniUser(pemKeyAndCert, password, privateKeyFile, certificateFile, null);
    }

    /**
     * @param speaksForCredentials when it holds a credential, the user made speaks for the user that signed it
     * @throws InvalidPasswordException when the key is encrypted and the password is missing or wrong
     * @throws InvalidLoginException when the PEM holds no key, no certificate, a certificate that does not match
     *                               the key or holds no user URN, or an invalid speaks-for credential
     */
    @Nonnull
    public GeniUser createGeniUser(String pemKeyAndCert, @Nullable char[] password,
                                   @Nullable File privateKeyFile, @Nullable File certificateFile,
                                   @Nullable List<AnyCredential> speaksForCredentials) throws InvalidLoginException {
        if (pemKeyAndCert == null || !KeyUtil.hasAnyPrivateKey(pemKeyAndCert))
            throw new InvalidLoginException("No private key found in the PEM content");
        final boolean encrypted = KeyUtil.isPemPrivateKeyEncrypted(pemKeyAndCert);
        if (encrypted && (password == null || password.length == 0))
            throw new InvalidPasswordException("The private key is encrypted: a password is needed");
        final PrivateKey privateKey;
        try {
            privateKey = KeyUtil.pemToPrivateKey(pemKeyAndCert, encrypted ? password : null);
        } catch (KeyUtil.PEMDecodingException e) {
            if (encrypted) throw new InvalidPasswordException("Could not decrypt the private key: wrong password?", e);
            throw new InvalidLoginException("Could not read the private key: " + e.getMessage(), e);
        }
        if (privateKey == null) throw new InvalidLoginException("No private key found in the PEM content");
        final List<X509Certificate> chain = KeyUtil.pemToX509CertificateChain(pemKeyAndCert);
        if (chain.isEmpty()) throw new InvalidLoginException("No certificate found in the PEM content");
        if (!KeyUtil.matchingKeys(chain.get(0).getPublicKey(), privateKey))
            throw new InvalidLoginException("The first certificate does not belong to the private key");
        final GeniUrn userUrn = findUserUrn(chain.get(0));
        if (userUrn == null) throw new InvalidLoginException("The certificate holds no user URN");

        if (speaksForCredentials == null || speaksForCredentials.isEmpty())
            return new SimpleGeniUser(findUserAuthorityServer(userUrn), userUrn, privateKey, chain, privateKeyFile, certificateFile);
        try {
            final AnyCredential credential = speaksForCredentials.get(0);
            final GeniUrn spokenFor = SimpleGeniUserWithSpeaksFor.spokenForUrn(credential, chain.get(0));
            return new SimpleGeniUserWithSpeaksFor(findUserAuthorityServer(spokenFor), userUrn, privateKey, chain,
                    privateKeyFile, certificateFile, credential);
        } catch (SimpleGeniUserWithSpeaksFor.InvalidSpeaksForException e) {
            throw new InvalidLoginException("Invalid speaks-for credential: " + e.getMessage(), e);
        }
    }
}
