/*
 * Builds a JSON-LD object, either complete through create or reduced by a given minimization.
 */
package be.zalbera.ilabt.util.jsonld.iface;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

/** Builder of a JSON-LD object. */
public interface JsonLdObjectBuilder<T extends JsonLdObject> {
    T create();

    T createMinimized(JsonLdObjectsMetaData.Minimization minimization);
}
