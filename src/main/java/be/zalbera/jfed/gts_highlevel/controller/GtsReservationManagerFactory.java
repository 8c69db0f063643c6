/*
 * Guice singleton that holds the service factory, connection provider and model, and creates a
 * GtsReservationManager for each set of credentials and logger.
 */
package be.zalbera.jfed.gts_highlevel.controller;

import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.jfed.gts_highlevel.GtsServiceFactory;
import be.zalbera.jfed.gts_highlevel.model.GtsCredentials;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GtsReservationManagerFactory {
    private final GtsServiceFactory gtsServiceFactory;
    private final GtsConnectionProvider gtsConnectionProvider;
    private final GtsModel gtsModel;

    @Inject
    GtsReservationManagerFactory(GtsServiceFactory gtsServiceFactory,
                                 @GtsReservationManagerConnectionProvider GtsConnectionProvider gtsConnectionProvider,
                                 GtsModel gtsModel) {
        this.gtsServiceFactory = gtsServiceFactory;
        this.gtsConnectionProvider = gtsConnectionProvider;
        this.gtsModel = gtsModel;
    }

    /**
     * Each call returns a new manager, but all of them share this factory's connection provider
     * and GtsModel.
     */
    public GtsReservationManager createGtsReservationManager(GtsCredentials gtsCredentials, Logger logger){
        return new GtsReservationManager(gtsCredentials, logger, this.gtsServiceFactory, this.gtsConnectionProvider, this.gtsModel);
    }
}
