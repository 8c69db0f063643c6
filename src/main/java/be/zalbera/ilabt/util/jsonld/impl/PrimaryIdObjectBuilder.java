/*
 * Holds a changeable ID beside the URI fields of the URI-only builder; a copy takes the original's
 * ID, URI and embedding flag.
 */
package be.zalbera.ilabt.util.jsonld.impl;

import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithIdBuilder;

/** Base of builders of {@link PrimaryIdObject}s. */
public abstract class PrimaryIdObjectBuilder<I, T extends PrimaryIdObject<I>, B extends PrimaryIdObjectBuilder<I, T, B>>
        extends UriOnlyObjectBuilder<T, B> implements JsonLdObjectWithIdBuilder<I, T> {
    protected I id;

    protected PrimaryIdObjectBuilder() { }

    protected PrimaryIdObjectBuilder(T orig) {
        super(orig);
        this.id = orig.getId();
    }

    @SuppressWarnings("unchecked")
    @Override
    public B setId(I id) {
        this.id = id;
        // Returning the self type B lets calls chain on the concrete builder; the cast holds as
        // long as each subclass passes itself as B.
        return (B) this;
    }

    @Override
    public I getId() {
        return id;
    }
}
