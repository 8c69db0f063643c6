/*
 * Guice module that supplies two GtsConnectionProvider bindings, told apart by the
 * GtsLoginConnectionProvider and GtsReservationManagerConnectionProvider qualifiers. Both read the
 * GTS endpoint from JFedPreferences, fall back to PRODUCTION_GTS when it is unset, and build a
 * GtsConnectionProviderImpl from the injected trust store, user provider and connection provider.
 * The reservation manager variant differs only in appending /rm to the base URL. An endpoint that
 * cannot be parsed as a URL fails when the binding is resolved, not when the module is installed.
 */
package be.zalbera.jfed.gts_highlevel;

import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnectionProvider;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;
import be.zalbera.jfed.gts_highlevel.controller.GtsConnectionProvider;
import be.zalbera.jfed.gts_highlevel.controller.GtsConnectionProviderImpl;
import be.zalbera.jfed.gts_highlevel.controller.GtsLoginConnectionProvider;
import be.zalbera.jfed.gts_highlevel.controller.GtsReservationManagerConnectionProvider;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import java.net.MalformedURLException;
import java.net.URL;

public class GtsModule extends AbstractModule {
    public static final String LAB2_GTS = "http://203.0.113.166:8191";
    public static final String LAB1_GTS = "http://203.0.113.164:8171";
    /**
     * Default base URL for both providers when no endpoint preference is stored.
     */
    public static final String PRODUCTION_GTS = "http://gts.geant.net:8171";

    @Provides
    @GtsLoginConnectionProvider
    GtsConnectionProvider provideLoginConnectionProvider(JFedTrustStore jFedTrustStore,
                                                         GeniUserProvider geniUserProvider,
                                                         JFedConnectionProvider connectionProvider,
                                                         JFedPreferences jFedPreferences) {

        // hasKey is checked first so that an unset key yields the default. The method has no scope
        // annotation, so Guice runs it on each injection and uses the endpoint stored at that
        // moment.
        String loginBaseUrl = jFedPreferences.hasKey(GtsPreferenceKey.PREF_GTS_ENDPOINT) ? jFedPreferences.getString(GtsPreferenceKey.PREF_GTS_ENDPOINT) : PRODUCTION_GTS;
        try {
            return new GtsConnectionProviderImpl(new URL(loginBaseUrl), jFedTrustStore, geniUserProvider, connectionProvider);
        } catch (MalformedURLException e) {
            // The checked MalformedURLException is wrapped in an unchecked one, with the cause
            // kept, so Guice reports it as a provisioning failure.
            throw new RuntimeException("Could not parse loginBaseUrl", e);
        }
    }

    @Provides
    @GtsReservationManagerConnectionProvider
    GtsConnectionProvider provideReservationManagerConnectionProvider (JFedTrustStore jFedTrustStore,
                                                                       GeniUserProvider geniUserProvider,
                                                                       JFedConnectionProvider connectionProvider,
                                                                       JFedPreferences jFedPreferences) {

        String reservationManagerBaseUrl = jFedPreferences.hasKey(GtsPreferenceKey.PREF_GTS_ENDPOINT) ? jFedPreferences.getString(GtsPreferenceKey.PREF_GTS_ENDPOINT) : PRODUCTION_GTS;
        // Plain string concatenation: with no preference set, the result is PRODUCTION_GTS
        // followed by /rm.
        reservationManagerBaseUrl += "/rm";

        try {
            return new GtsConnectionProviderImpl(new URL (reservationManagerBaseUrl), jFedTrustStore, geniUserProvider, connectionProvider);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Could not parse reservationManagerBaseUrl", e);
        }
    }

    @Override
    protected void configure() {

    }
}
