package be.zalbera.ilabt.util.jsonld.impl;

/** JSON-LD object whose URI is derived from the ID of another object. */
public abstract class ForeignIdObject extends UriOnlyObject {
    protected ForeignIdObject(java.net.URI uri, boolean serializeAsEmbeddedObject) {
        super(uri, serializeAsEmbeddedObject);
    }
}
