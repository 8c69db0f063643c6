/*
 * Hands out one SshConnectionPool per experiment, creating it on first request with the currently
 * logged-in GENI user and the shared proxy helpers, and returning the cached pool on later calls.
 */
package be.zalbera.ilabt.jfed.experiment;

import be.zalbera.ilabt.jfed.util.ProxyServiceUtil;
import be.zalbera.ilabt.jfed.highlevel.util.ProxySocketFactoryProvider;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.preferences.ProxyPreferencesManager;

import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SshConnectionPoolFactory {
    /**
     * Keyed weakly by experiment; a pool keeps the user it was created with for all later
     * requests.
     */
    private final Map<Experiment, SshConnectionPool> connectionPoolMap = new WeakHashMap<>();
    private final GeniUserProvider geniUserProvider;
    private final ProxySocketFactoryProvider proxySocketFactoryProvider;
    private final ProxyPreferencesManager proxyPreferencesManager;
    private final ProxyServiceUtil proxyServiceUtil;

    @Inject
    SshConnectionPoolFactory(GeniUserProvider geniUserProvider, ProxySocketFactoryProvider proxySocketFactoryProvider, ProxyPreferencesManager proxyPreferencesManager, ProxyServiceUtil proxyServiceUtil) {
        this.geniUserProvider = geniUserProvider;
        this.proxySocketFactoryProvider = proxySocketFactoryProvider;
        this.proxyPreferencesManager = proxyPreferencesManager;
        this.proxyServiceUtil = proxyServiceUtil;
    }

    public SshConnectionPool getSshConnectionPool(Experiment experiment) {
        // computeIfAbsent calls the constructor only for an experiment not yet in the map.
        return connectionPoolMap.computeIfAbsent(experiment,
                exp -> new SshConnectionPool(exp,
                        geniUserProvider.getLoggedInGeniUser(),
                        proxySocketFactoryProvider,
                        proxyPreferencesManager,
                        proxyServiceUtil));
    }
}
