package be.zalbera.ilabt.jfed;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.JFedTestbedInfoSource;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import javax.inject.Singleton;

/**
 * Provides the testbed directory, loaded as the preferences say (see {@link JFedTestbedInfoSource}), and
 * adds the certificates of its servers to the trust store.
 */
public class BasicTestbedInfoModule extends AbstractModule {
    @Override
    protected void configure() {
    }

    @Provides
    @Singleton
    TestbedInfoSource provideTestbedInfoSource(JFedPreferences jFedPreferences, JFedTrustStore jFedTrustStore) {
        final TestbedInfoSource res = new JFedTestbedInfoSource(jFedPreferences).get();
        trustServers(res, jFedTrustStore);
        return res;
    }

    /** Adds the certificate chains and allowed certificate host aliases of all servers to the trust store. */
    public static void trustServers(TestbedInfoSource testbedInfoSource, JFedTrustStore jFedTrustStore) {
        for (Server server : testbedInfoSource.getServers()) {
            if (server.hasCertificateChain()) jFedTrustStore.addTrustedPemCertificateIfNotAdded(server.getCertificateChain());
            if (server.hasAllowedCertificateAlias()) jFedTrustStore.addAllowedServerCertificateHostnameAlias(server.getAllowedCertificateAlias());
        }
    }
}
