/*
 * Creates a new JFedExperimenterApiImpl on each call, wiring in the login PEM file named by the
 * injected REST API configuration together with the caller's speaks-for credential and the URN it
 * speaks for.
 */
package be.zalbera.ilabt.jfed.restapi.jfedclient;

import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.SimpleGeniUserWithSpeaksFor;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidLoginException;
import be.zalbera.ilabt.jfed.restapi.JFedRestApiConfiguration;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import javax.inject.Inject;

public class JFedExperimenterApiFactoryImpl implements JFedExperimenterApiFactory {
    private final JFedRestApiConfiguration conf;

    @Inject
    public JFedExperimenterApiFactoryImpl(
            JFedRestApiConfiguration conf
    ) {
        this.conf = conf;
    }

    @Override
    public JFedExperimenterApi create(
            AnyCredential speaksForCredential,
            GeniUrn speakingFor
    ) throws SimpleGeniUserWithSpeaksFor.InvalidSpeaksForException, InvalidLoginException, IOException {
        // The second constructor argument is always null here, and the single credential is
        // wrapped in a one-element immutable list; the PEM path is read from the configuration on
        // every call.
        return new JFedExperimenterApiImpl(
                new File(conf.getSfaUserLoginPemFilename()),
                null,
                Collections.singletonList(speaksForCredential),
                speakingFor
        );
    }
}
