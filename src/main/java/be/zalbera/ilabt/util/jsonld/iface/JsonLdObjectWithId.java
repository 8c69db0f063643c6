package be.zalbera.ilabt.util.jsonld.iface;

/** JSON-LD object that has an ID of type I. */
public interface JsonLdObjectWithId<I> extends JsonLdObject {
    I getId();
}
