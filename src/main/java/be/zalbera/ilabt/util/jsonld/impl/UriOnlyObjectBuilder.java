package be.zalbera.ilabt.util.jsonld.impl;

import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUriBuilder;

import java.net.URI;

/** Base of builders of {@link UriOnlyObject}s. */
public abstract class UriOnlyObjectBuilder<T extends UriOnlyObject, B extends UriOnlyObjectBuilder<T, B>>
        extends BasicLdObjectBuilder<T> implements JsonLdObjectWithUriBuilder<T> {
    protected URI uri;
    private boolean serializeAsEmbeddedObject = true;

    protected UriOnlyObjectBuilder() { }

    protected UriOnlyObjectBuilder(T orig) {
        super(orig);
        this.uri = orig.getUri();
        this.serializeAsEmbeddedObject = orig.getSerializeAsEmbeddedObject();
    }

    @SuppressWarnings("unchecked")
    @Override
    public B setUri(URI uri) {
        this.uri = uri;
        return (B) this;
    }

    @Override
    public URI getUri() {
        return uri;
    }

    /** Whether a full (non-minimized) create marks the object to be embedded in links to it. */
    protected boolean mustSerializeAsEmbeddedObjectForNonMinimizedCreate() {
        return serializeAsEmbeddedObject;
    }
}
