package be.zalbera.ilabt.jfed.experimenter_gui;

import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientDirect;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientPropertiesConfig;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsCache;
import be.zalbera.ilabt.jfed.log_cache.DiskApiCallDetailsCache;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.preferences.CorePreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * The experimenter GUI's API call log (one logger for all calls, kept on disk) and federation monitor web API access: its URL from the preference
 * {@code webapi.url}, a client without and the settings of one with the logged-in user's certificate. The login
 * screens already need it, so {@link Launch} installs it, and {@link ExperimenterServicesModule} does too for
 * programs that build the GUI's injector from {@link ExperimenterModule}; all instances are equal, so Guice installs
 * it once.
 */
public class ExperimenterWebApiModule extends AbstractModule {
    static final String DEFAULT_WEBAPI_URL = "http://localhost:8080/";

    @Override
    protected void configure() {
        // the API call logs are kept on disk (user data folder) for the call log views and bug reports
        bind(ApiCallDetailsCache.class).to(DiskApiCallDetailsCache.class).in(Singleton.class);
        // one call log: the tasks' calls (JavaFXLogger) reach the call list, its disk cache and the bug reports (log.Logger)
        bind(be.zalbera.ilabt.jfed.log.Logger.class).to(JavaFXLogger.class);
    }

    @Provides
    @Singleton
    @Named("noClientAuthWebApiUrl")
    URL provideWebApiUrl(JFedPreferences preferences) throws MalformedURLException {
        String url = preferences.getString(CorePreferenceKey.PREF_JFED_WEBAPI_URL);
        return new URL(url == null || url.trim().isEmpty() ? DEFAULT_WEBAPI_URL : url.trim());
    }

    /** The federation monitor web API client (not authenticated) the GUI reads its config and testbed details with. */
    @Provides
    @Singleton
    FedmonWebApiClient provideFedmonWebApiClient(@Named("noClientAuthWebApiUrl") URL webApiUrl, JFedTrustStore trustStore) {
        return new FedmonWebApiClientDirect(new FedmonWebApiClientPropertiesConfig(urls(webApiUrl), trustStore, null, null, null));
    }

    /** The federation monitor web API client settings that authenticate as the logged-in user (bug reports). */
    @Provides
    @Named("clientAuthWebApiConfig")
    FedmonWebApiClientConfig provideClientAuthWebApiConfig(@Named("noClientAuthWebApiUrl") URL webApiUrl,
                                                           JFedTrustStore trustStore, GeniUserProvider userProvider) {
        GeniUser user = userProvider.getLoggedInGeniUser();
        return new FedmonWebApiClientPropertiesConfig(urls(webApiUrl), trustStore,
                user == null ? null : user.getClientCertificateChain(), user == null ? null : user.getPrivateKey(), null);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    private static Properties urls(URL webApiUrl) {
        Properties properties = new Properties();
        properties.setProperty("webapi_client_url_read_base", webApiUrl.toExternalForm());
        properties.setProperty("webapi_client_url_write_base", webApiUrl.toExternalForm());
        return properties;
    }
}
