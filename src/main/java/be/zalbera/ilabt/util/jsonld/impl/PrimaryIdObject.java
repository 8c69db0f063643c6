/*
 * Adds a primary ID to a URI-only object; the ID is written as "id" beside the "@id" URI and is
 * part of equality and hashing.
 */
package be.zalbera.ilabt.util.jsonld.impl;

import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithId;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.Objects;

/** JSON-LD object with its own primary ID ("id") and a URI ("@id") made from it. */
public abstract class PrimaryIdObject<I> extends UriOnlyObject implements JsonLdObjectWithId<I> {
    @JsonIgnore
    protected final I id;

    protected PrimaryIdObject(I id, URI uri, boolean serializeAsEmbeddedObject) {
        super(uri, serializeAsEmbeddedObject);
        this.id = id;
    }

    @Override
    @JsonProperty("id")
    public I getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        // The cast runs only after super.equals holds, which needs the exact same class, so it
        // cannot fail; two objects are equal when class, URI and ID all match.
        return super.equals(o) && Objects.equals(id, ((PrimaryIdObject<?>) o).id);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(id);
    }
}
