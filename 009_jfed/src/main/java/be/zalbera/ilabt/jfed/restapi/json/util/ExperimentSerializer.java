/*
 * Sets up the shared link serializer for Experiment objects with Long ids, using the same
 * registry, classes and names as ExperimentDeserializer so written links can be read back.
 */
package be.zalbera.ilabt.jfed.restapi.json.util;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.jfed.restapi.json.Experiment;
import be.zalbera.ilabt.jfed.restapi.json.ExperimentBuilder;

public class ExperimentSerializer extends JsonLdObjectLinkSerializer.LinkSerializer<Long, Experiment, ExperimentBuilder> {
    public ExperimentSerializer() {
        super(RestApiJsonLdObjects.getInstance(), Long.class, Experiment.class, ExperimentBuilder.class, "experiment", "Experiment");
    }
}
