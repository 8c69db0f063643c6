/*
 * Singleton that builds a new GtsService on each call, wrapping a fresh GtsRest made from the
 * given Logger and the injected preferences.
 */
package be.zalbera.jfed.gts_highlevel;

import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.api.GtsRest;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GtsServiceFactory {

    private final JFedPreferences jFedPreferences;

    @Inject
    public GtsServiceFactory(JFedPreferences jFedPreferences) {
        this.jFedPreferences = jFedPreferences;
    }

    /**
     * Each call creates a separate GtsRest, so each service carries the logger passed in.
     */
    public GtsService createGtsService (Logger logger) {
        return new GtsServiceImpl(new GtsRest(logger, jFedPreferences));
    }
}
