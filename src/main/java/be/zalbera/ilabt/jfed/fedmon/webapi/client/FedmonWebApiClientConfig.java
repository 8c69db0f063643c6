/*
 * Supplies what a Fedmon web API client needs to connect: a URI builder for an object class,
 * chosen by a read or write flag and optionally extended with an ID suffix, plus the trust store,
 * an optional user certificate chain and private key, and an optional logger.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.client;

import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObject;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.client.utils.URIBuilder;

public interface FedmonWebApiClientConfig {
    @Nonnull
    URIBuilder getUriBuilder(Class<? extends JsonLdObject> objectClass, boolean isRead);

    @Nonnull
    URIBuilder getUriBuilder(Class<? extends JsonLdObject> objectClass, String idSuffix, boolean isRead);

    @Nonnull
    JFedTrustStore getTrustStore();

    // null = no user auth
    @Nullable
    List<X509Certificate> getUserCertificateChain();

    // null = no user auth
    @Nullable
    PrivateKey getUserPrivateKey();

    @Nullable
    Logger getLogger();
}
