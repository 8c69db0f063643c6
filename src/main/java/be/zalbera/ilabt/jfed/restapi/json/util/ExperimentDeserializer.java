/*
 * Deserializes a JSON-LD link to an Experiment into an object with a Long id, using Experiment and
 * ExperimentBuilder with the names "experiment" and "Experiment". The metadata for Experiment's
 * package is loaded lazily and then shared as one static instance.
 */
package be.zalbera.ilabt.jfed.restapi.json.util;

import be.zalbera.ilabt.jfed.restapi.json.Experiment;
import be.zalbera.ilabt.jfed.restapi.json.ExperimentBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkDeserializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

public class ExperimentDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<Long, Experiment, ExperimentBuilder> {

    private static JsonLdObjectsMetaData instance = null;

    /**
     * The first call builds the metadata from Experiment's package name, and later calls return
     * that cached instance.
     */
    private static JsonLdObjectsMetaData getJsonLdObjectsMetaData() {
        if (instance == null) {
            instance = JsonLdObjectsMetaData.getInstance(Experiment.class.getPackage().getName());
        }
        return instance;
    }


    public ExperimentDeserializer() {
        super(getJsonLdObjectsMetaData(),
                Long.class, Experiment.class, ExperimentBuilder.class,
                "experiment", "Experiment");
    }
}
