package be.zalbera.ilabt.jfed.lowlevel.user;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidLoginException;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A way to log in: PEM text with a private key and certificate, from a file, a URL or given directly.
 * What the certificate says (user, authority, expiry) is known before logging in; logging in may need the
 * password of the key.
 */
public abstract class UserLoginInfo {
    private final GeniUserFactory geniUserFactory;
    private final String certificateContent;
    @Nullable
    private final X509Certificate certificate;
    @Nullable
    private final GeniUrn userUrn;
    @Nullable
    private final Server userAuthorityServer;

    protected UserLoginInfo(@Nonnull GeniUserFactory geniUserFactory, @Nonnull String certificateContent) {
        this.geniUserFactory = geniUserFactory;
        this.certificateContent = certificateContent;
        final List<X509Certificate> chain = KeyUtil.pemToX509CertificateChain(certificateContent);
        this.certificate = chain.isEmpty() ? null : chain.get(0);
        this.userUrn = certificate == null ? null : GeniUserFactory.findUserUrn(certificate);
        this.userAuthorityServer = geniUserFactory.findUserAuthorityServer(userUrn);
    }

    /** The PEM text: private key and certificate chain. */
    @Nonnull
    public String getCertificateContent() {
        return certificateContent;
    }

    @Nullable
    public GeniUrn getUserUrn() {
        return userUrn;
    }

    @Nullable
    public Server getUserAuthorityServer() {
        return userAuthorityServer;
    }

    /** When the user certificate expires, or null if there is none. */
    @Nullable
    public Date getExpirationDate() {
        return certificate == null ? null : certificate.getNotAfter();
    }

    /** True if the private key is not encrypted, so no password is needed to log in. */
    public boolean isUnlocked() {
        return !KeyUtil.isPemPrivateKeyEncrypted(certificateContent);
    }

    /** True if there is a private key and a certificate naming a user. */
    public boolean isValid() {
        return KeyUtil.hasAnyPrivateKey(certificateContent) && userUrn != null;
    }

    @Nullable
    protected File getKeyCertFile() {
        return null;
    }

    /**
     * @param password the password of the private key; ignored when it is not encrypted
     */
    @Nonnull
    public GeniUser login(@Nullable char[] password) throws InvalidLoginException {
        return geniUserFactory.createGeniUser(certificateContent, isUnlocked() ? null : password, getKeyCertFile(), getKeyCertFile());
    }
}
