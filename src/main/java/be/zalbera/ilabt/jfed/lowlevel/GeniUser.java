package be.zalbera.ilabt.jfed.lowlevel;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.io.File;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A logged in user: the private key, the client certificate chain that goes with it, the user URN and the
 * server of the authority that issued the certificate.
 */
public interface GeniUser {
    @Nonnull
    PrivateKey getPrivateKey();

    @Nonnull
    PublicKey getPublicKey();

    /** The user certificate first, then the certificates that issued it. */
    @Nonnull
    List<X509Certificate> getClientCertificateChain();

    @Nonnull
    default X509Certificate getCertificate() {
        return getClientCertificateChain().get(0);
    }

    @Nonnull
    GeniUrn getUserUrn();

    @Nonnull
    String getUserUrnString();

    /** The server of the user's authority, or null when it is not in the testbed directory. */
    @Nullable
    Server getUserAuthorityServer();

    @Nullable
    default Integer getUserAuthorityServerId() {
        final Server server = getUserAuthorityServer();
        return server == null ? null : server.getId();
    }

    /** The user's authority in the older authority model, or null when unknown. */
    @Nullable
    default SfaAuthority getUserAuthority() {
        final Server server = getUserAuthorityServer();
        return server == null ? null : new SfaAuthority(server);
    }

    @Nullable
    default File getPrivateKeyFile() {
        return null;
    }

    @Nullable
    default File getCertificateFile() {
        return null;
    }
}
