/*
 * Holds a user's private key and client certificate chain in memory, together with the user URN
 * and, optionally, the user's authority and the files the key and certificate came from. One
 * constructor takes ready-made objects; the other parses PEM text and may leave the URN null, in
 * which case deriveUserAndAuthFromPemContent must be called before the URN getters are used.
 * Equality and hash use only the URN and the certificate chain, not the key or the files.
 */
package be.zalbera.ilabt.jfed.lowlevel;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import java.io.File;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A user with a private key and client certificate chain in memory. Usually made by
 * {@link be.zalbera.ilabt.jfed.lowlevel.user.GeniUserFactory}.
 */
public class SimpleGeniUser implements GeniUser {
    /**
     * Not final because deriveUserAndAuthFromPemContent replaces it with the server found for the
     * user URN.
     */
    @Nullable
    private Server userAuthorityServer;
    @Nullable
    private SfaAuthority userAuthority;
    /**
     * Not final for the same reason; it stays null after the PEM constructor is given no URN,
     * until it is derived.
     */
    private GeniUrn userUrn;
    private final PrivateKey privateKey;
    private final List<X509Certificate> clientCertificateChain;
    @Nullable
    private final File privateKeyFile;
    @Nullable
    private final File certificateFile;

    public SimpleGeniUser(@Nullable Server userAuthorityServer, @Nonnull GeniUrn userUrn,
                          @Nonnull PrivateKey privateKey, @Nonnull List<X509Certificate> clientCertificateChain,
                          @Nullable File privateKeyFile, @Nullable File certificateFile) {
        // The chain must hold at least one certificate; an empty list fails with
        // IllegalArgumentException before any field is set.
        if (clientCertificateChain.isEmpty()) throw new IllegalArgumentException("No client certificate");
        this.userAuthorityServer = userAuthorityServer;
        this.userUrn = Objects.requireNonNull(userUrn);
        this.privateKey = Objects.requireNonNull(privateKey);
        // This is a read-only view of the caller's list, so changes the caller later makes to that
        // list still show through it.
        this.clientCertificateChain = Collections.unmodifiableList(clientCertificateChain);
        this.privateKeyFile = privateKeyFile;
        this.certificateFile = certificateFile;
    }

    /**
     * Reads the private key and certificates from PEM text. The user URN may be null: then call
     * {@link #deriveUserAndAuthFromPemContent(AuthorityFinder)} to take it from the certificate.
     *
     * @throws IllegalArgumentException if the PEM text holds no usable key or certificate, or the password is wrong
     */
    public SimpleGeniUser(@Nullable SfaAuthority userAuthority, @Nullable GeniUrn userUrn, String pemKeyAndCert,
                          @Nullable char[] password, @Nullable File certificateFile, @Nullable File privateKeyFile) {
        try {
            // A wrong password or a malformed key arrives as PEMDecodingException and is rethrown
            // as IllegalArgumentException; a null result is rejected on the next line as well.
            this.privateKey = KeyUtil.pemToPrivateKey(pemKeyAndCert, password);
        } catch (KeyUtil.PEMDecodingException e) {
            throw new IllegalArgumentException("Could not read private key: " + e.getMessage(), e);
        }
        if (privateKey == null) throw new IllegalArgumentException("No private key in PEM content");
        this.clientCertificateChain = Collections.unmodifiableList(KeyUtil.pemToX509CertificateChain(pemKeyAndCert));
        if (clientCertificateChain.isEmpty()) throw new IllegalArgumentException("No certificate in PEM content");
        this.userAuthority = userAuthority;
        // The server is taken from the given authority so that both getters agree; with no
        // authority, both stay null.
        this.userAuthorityServer = userAuthority == null ? null : userAuthority.getServer();
        this.userUrn = userUrn;
        this.privateKeyFile = privateKeyFile;
        this.certificateFile = certificateFile;
    }

    /**
     * Takes the user URN from the certificate's subject alternative names, and the user authority from
     * the testbed directory.
     */
    public void deriveUserAndAuthFromPemContent(@Nullable AuthorityFinder authorityFinder) {
        // Takes the first URN found in the certificate's subject alternative names; if there are
        // several, the rest are ignored.
        final List<GeniUrn> urns = KeyUtil.findUrnsInCertAltNames(getCertificate(), KeyUtil.AltNamesSource.SUBJECT_ALT_NAMES, true);
        if (urns.isEmpty()) throw new IllegalArgumentException("The certificate holds no user URN");
        this.userUrn = urns.get(0);
        if (authorityFinder != null) {
            // Looks the server up by the user URN and clears userAuthority, so getUserAuthority
            // falls back to the GeniUser default instead of keeping an authority given to the
            // constructor. With a null finder, both authority fields keep their earlier values.
            this.userAuthorityServer = authorityFinder.findByAnyUrn(userUrn, AuthorityFinder.Purpose.REQUEST_RSPEC);
            this.userAuthority = null;
        }
    }

    @Nonnull
    @Override
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    @Nonnull
    @Override
    public PublicKey getPublicKey() {
        return getCertificate().getPublicKey();
    }

    @Nonnull
    @Override
    public List<X509Certificate> getClientCertificateChain() {
        return clientCertificateChain;
    }

    @Nonnull
    @Override
    public GeniUrn getUserUrn() {
        return userUrn;
    }

    @Nonnull
    @Override
    public String getUserUrnString() {
        return userUrn.getValue();
    }

    @Nullable
    @Override
    public Server getUserAuthorityServer() {
        return userAuthorityServer;
    }

    @Nullable
    @Override
    public SfaAuthority getUserAuthority() {
        // An authority held directly wins; otherwise the interface's default implementation
        // supplies the result.
        return userAuthority != null ? userAuthority : GeniUser.super.getUserAuthority();
    }

    @Nullable
    @Override
    public File getPrivateKeyFile() {
        return privateKeyFile;
    }

    @Nullable
    @Override
    public File getCertificateFile() {
        return certificateFile;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SimpleGeniUser)) return false;
        SimpleGeniUser that = (SimpleGeniUser) o;
        // Two users with the same URN and the same certificates are equal even if their key files
        // differ.
        return Objects.equals(userUrn, that.userUrn) && clientCertificateChain.equals(that.clientCertificateChain);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userUrn, clientCertificateChain);
    }

    @Override
    public String toString() {
        return "SimpleGeniUser{" + userUrn + "}";
    }
}
