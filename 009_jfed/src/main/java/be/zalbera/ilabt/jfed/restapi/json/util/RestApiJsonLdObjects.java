/*
 * Keeps one lazily created registry of the REST API object classes Experiment, SpeaksForCredential
 * and User, handed to the JsonLdObjects superclass. Both isSingleton overloads return false, so no
 * object or builder is treated as a singleton.
 */
package be.zalbera.ilabt.jfed.restapi.json.util;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JsonLdObjects;
import be.zalbera.ilabt.jfed.restapi.json.Experiment;
import be.zalbera.ilabt.jfed.restapi.json.SpeaksForCredential;
import be.zalbera.ilabt.jfed.restapi.json.User;

import java.util.Arrays;
import java.util.List;

public class RestApiJsonLdObjects extends JsonLdObjects {
    /**
     * The superclass constructor receives this list, so a new REST API object type must be added
     * here to be known to the registry.
     */
    public static List<Class<? extends JsonLdObjects.BasicLdObject>> allrestApiObjectClasses =  Arrays.asList(
            Experiment.class,
            SpeaksForCredential.class,
            User.class
            );

    private static RestApiJsonLdObjects instance = null;

    public static RestApiJsonLdObjects getInstance() {
        if (instance == null) {
            instance = new RestApiJsonLdObjects();
        }
        return instance;
    }

    private RestApiJsonLdObjects() {
        super(allrestApiObjectClasses);

        // This check runs only when the JVM has assertions enabled; it confirms that Experiment
        // can be handled as an LdObjectWithId.
        assert LdObjectWithId.class.isAssignableFrom(Experiment.class);
    }


    @Override
    public boolean isSingleton(LdObjectWithId fedmonObject) {
        return false;
    }

    @Override
    public boolean isSingleton(LdObjectWithIdBuilder builder) {
        return false;
    }
}
