package be.zalbera.ilabt.util.jsonld.iface;

/**
 * A JSON-LD object (its classes are described by {@link be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData}).
 */
public interface JsonLdObject {
    /** The JSON-LD "@type": the simple class name. */
    String getClassName();
}
