package be.zalbera.ilabt.util.jsonld.iface;

/** Builder of a JSON-LD object that has an ID. */
public interface JsonLdObjectWithIdBuilder<I, T extends JsonLdObjectWithId<I>> extends JsonLdObjectBuilder<T> {
    JsonLdObjectWithIdBuilder<I, T> setId(I id);

    I getId();
}
