/*
 * Singleton that builds LoginController instances: it keeps the GTS login connection provider and
 * a service factory, and each call pairs a newly created GtsService, made with the given logger,
 * with that one shared provider.
 */
package be.zalbera.jfed.gts_highlevel.controller;

import be.zalbera.ilabt.jfed.util.JavaFXLogger;
import be.zalbera.jfed.gts_highlevel.GtsServiceFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LoginControllerFactory {
    private final GtsConnectionProvider gtsConnectionProvider;
    private final GtsServiceFactory gtsServiceFactory;

    @Inject
    public LoginControllerFactory(@GtsLoginConnectionProvider GtsConnectionProvider gtsConnectionProvider, GtsServiceFactory gtsServiceFactory) {
        this.gtsServiceFactory = gtsServiceFactory;
        this.gtsConnectionProvider = gtsConnectionProvider;
    }


    public LoginController createLoginController(JavaFXLogger logger) {
        // Each controller gets its own service, but all of them share the same provider instance.
        return new LoginController(gtsServiceFactory.createGtsService(logger), gtsConnectionProvider);
    }
}
