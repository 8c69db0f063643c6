package be.zalbera.ilabt.util.jsonld.impl;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObject;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectBuilder;

/** Base of builders of {@link BasicLdObject}s. */
public abstract class BasicLdObjectBuilder<T extends JsonLdObject> implements JsonLdObjectBuilder<T> {
    protected BasicLdObjectBuilder() { }

    protected BasicLdObjectBuilder(T orig) {
        if (orig == null)
            throw new IllegalArgumentException("Can't copy null");
    }

    /** Objects without ID or links have nothing to leave out: the same as {@link #create()}. */
    @Override
    public T createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        return create();
    }
}
