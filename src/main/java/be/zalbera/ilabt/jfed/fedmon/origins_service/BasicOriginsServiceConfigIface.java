package be.zalbera.ilabt.jfed.fedmon.origins_service;

import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientConfig;

/** The settings every origins service (and the test runners it runs) reads: debug flags, proxy, web API and raw properties. */
public interface BasicOriginsServiceConfigIface {
    boolean isDebug();

    boolean isDebugTiming();

    FedmonWebApiClientConfig getWebApiClientConfig();

    String getProxyUsername();

    String getProxyHostname();

    /** @return null when the key is absent from the configuration file */
    String getProperty(String key);

    String getProperty(String key, String defaultVal);
}
