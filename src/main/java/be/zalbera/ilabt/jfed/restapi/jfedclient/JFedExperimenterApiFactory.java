/*
 * Builds a JFedExperimenterApi for one credential acting on behalf of the given user URN; creation
 * can fail on an invalid speaks-for relation, a failed login or an I/O error.
 */
package be.zalbera.ilabt.jfed.restapi.jfedclient;

import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.SimpleGeniUserWithSpeaksFor;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidLoginException;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.io.IOException;

public interface JFedExperimenterApiFactory {
    JFedExperimenterApi create(
            AnyCredential anyCredential,
            GeniUrn speakingFor
    ) throws SimpleGeniUserWithSpeaksFor.InvalidSpeaksForException, InvalidLoginException, IOException;
}
