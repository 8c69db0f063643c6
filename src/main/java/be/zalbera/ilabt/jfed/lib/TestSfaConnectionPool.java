/*
 * Connection pool for tests that keeps SfaConnectionPool's behavior but makes startAutoExpire do
 * nothing. It is a singleton, so all injections share one pool.
 */
package be.zalbera.ilabt.jfed.lib;

import be.zalbera.ilabt.jfed.lowlevel.connection.ConnectionBuilderFactory;
import be.zalbera.ilabt.jfed.lowlevel.connection.SfaConnectionPool;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.JFedPasswordManager;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TestSfaConnectionPool extends SfaConnectionPool {

    @Inject
    public TestSfaConnectionPool(JFedTrustStore baseTrustStore, JFedPreferences jFedPreferences, ConnectionBuilderFactory connectionBuilderFactory, JFedPasswordManager passwordManager) {
        // Passes the injected trust store, preferences, builder factory and password manager
        // straight to the base pool.
        super(baseTrustStore, jFedPreferences, connectionBuilderFactory, passwordManager);
    }

    /**
     * A no-op, so the base class's auto-expire step never runs.
     */
    @Override
    protected void startAutoExpire() {
        // do not expire, do nothing
    }
}
