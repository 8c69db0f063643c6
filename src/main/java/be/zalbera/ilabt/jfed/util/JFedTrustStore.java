package be.zalbera.ilabt.jfed.util;

import be.zalbera.ilabt.jfed.lowlevel.testbed_info.ServerTrustInfo;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Singleton;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The server certificates to trust for HTTPS connections (an in-memory KeyStore), plus host names that are
 * accepted for a trusted certificate even when its subject names another host. Injected, it is one per program.
 */
@Singleton
public class JFedTrustStore {
    private final KeyStore keyStore;
    private final Set<String> allowedHostnameAliases = new LinkedHashSet<>();

    /** An empty trust store. */
    public JFedTrustStore() {
        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
        } catch (Exception e) {
            throw new IllegalStateException("Could not create an empty KeyStore", e);
        }
    }

    /** A copy of the given trust store (later changes to either do not affect the other). */
    public JFedTrustStore(@Nullable JFedTrustStore base) {
        this();
        if (base != null) {
            for (X509Certificate c : base.getCertificates())
                addTrustedCertificate(c);
            allowedHostnameAliases.addAll(base.getAllowedServerCertificateHostnameAliases());
        }
    }

    @Nonnull
    public synchronized KeyStore getKeyStore() {
        return keyStore;
    }

    public synchronized int size() {
        try {
            return keyStore.size();
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized boolean contains(X509Certificate cert) {
        try {
            return keyStore.getCertificateAlias(cert) != null;
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds the certificate unless it is already trusted. @return true if it was added */
    public synchronized boolean addTrustedCertificate(X509Certificate cert) {
        if (contains(cert))
            return false;
        try {
            String alias = "trusted-" + keyStore.size();
            while (keyStore.containsAlias(alias))
                alias = alias + "x";
            keyStore.setCertificateEntry(alias, cert);
            return true;
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Trusts every certificate in the PEM text that is not trusted yet. @return the number of certificates added */
    public synchronized int addTrustedPemCertificateIfNotAdded(String pem) {
        int added = 0;
        for (X509Certificate c : KeyUtil.pemToX509CertificateChain(pem))
            if (addTrustedCertificate(c))
                added++;
        return added;
    }

    @Nonnull
    public synchronized List<X509Certificate> getCertificates() {
        List<X509Certificate> res = new ArrayList<>();
        try {
            for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
                Certificate c = keyStore.getCertificate(aliases.nextElement());
                if (c instanceof X509Certificate)
                    res.add((X509Certificate) c);
            }
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
        return res;
    }

    /** Trusts the certificates of each authority and accepts its allowed certificate host name alias. */
    public synchronized void addAuthorityCerts(@Nullable List<ServerTrustInfo> authorities) {
        if (authorities == null)
            return;
        for (ServerTrustInfo info : authorities) {
            if (info.getCertificateChainPem() != null)
                addTrustedPemCertificateIfNotAdded(info.getCertificateChainPem());
            if (info.getAllowedCertificateAlias() != null)
                addAllowedServerCertificateHostnameAlias(info.getAllowedCertificateAlias());
        }
    }

    /** Accepts a trusted server certificate made out to this host name, whatever host is connected to. */
    public synchronized void addAllowedServerCertificateHostnameAlias(String hostname) {
        allowedHostnameAliases.add(hostname.toLowerCase(Locale.ROOT));
    }

    @Nonnull
    public synchronized Set<String> getAllowedServerCertificateHostnameAliases() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(allowedHostnameAliases));
    }

    public synchronized boolean isAllowedServerCertificateHostnameAlias(@Nullable String hostname) {
        return hostname != null && allowedHostnameAliases.contains(hostname.toLowerCase(Locale.ROOT));
    }
}
