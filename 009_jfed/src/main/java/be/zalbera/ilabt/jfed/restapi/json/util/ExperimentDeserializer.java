/*
 * Sets up the shared link deserializer for Experiment objects identified by Long ids, using the
 * RestApiJsonLdObjects registry and the "experiment"/"Experiment" names; all reading logic lives
 * in the superclass.
 */
package be.zalbera.ilabt.jfed.restapi.json.util;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JsonLdObjectLinkDeserializer;
import be.zalbera.ilabt.jfed.restapi.json.Experiment;
import be.zalbera.ilabt.jfed.restapi.json.ExperimentBuilder;

public class ExperimentDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<Long, Experiment, ExperimentBuilder> {
    public ExperimentDeserializer() {
        super(RestApiJsonLdObjects.getInstance(), Long.class, Experiment.class, ExperimentBuilder.class, "experiment", "Experiment");
    }
}
