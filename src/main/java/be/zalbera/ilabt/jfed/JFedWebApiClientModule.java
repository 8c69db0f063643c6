package be.zalbera.ilabt.jfed;

import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientDirect;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientPropertiesConfig;
import be.zalbera.ilabt.jfed.preferences.CorePreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * The programs install this module next to {@link BasicTestbedInfoModule} to get the testbed directory from
 * the federation monitor web API. That fetch needs no bindings of its own: {@link BasicTestbedInfoModule}
 * reads the web API URL from the preference {@code webapi.url} (see
 * {@link be.zalbera.ilabt.jfed.lowlevel.authority.JFedTestbedInfoSource}).
 * This module also gives the web API URL of that preference (named "noClientAuthWebApiUrl") and a
 * {@link FedmonWebApiClient} on it that does not authenticate.
 */
public class JFedWebApiClientModule extends AbstractModule {
    @Override
    protected void configure() {
    }

    @Provides
    @Singleton
    @Named("noClientAuthWebApiUrl")
    URL provideWebApiUrl(JFedPreferences preferences) throws MalformedURLException {
        String url = preferences.getString(CorePreferenceKey.PREF_JFED_WEBAPI_URL);
        if (url == null || url.trim().isEmpty())
            throw new MalformedURLException("The preference " + CorePreferenceKey.PREF_JFED_WEBAPI_URL + " (federation monitor web API URL) is not set");
        return new URL(url.trim());
    }

    @Provides
    @Singleton
    FedmonWebApiClient provideFedmonWebApiClient(@Named("noClientAuthWebApiUrl") URL webApiUrl, JFedTrustStore trustStore) {
        Properties properties = new Properties();
        properties.setProperty("webapi_client_url_read_base", webApiUrl.toExternalForm());
        properties.setProperty("webapi_client_url_write_base", webApiUrl.toExternalForm());
        return new FedmonWebApiClientDirect(new FedmonWebApiClientPropertiesConfig(properties, trustStore, null, null, null));
    }
}
