package be.zalbera.ilabt.util.jsonld.impl;

import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUri;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.Objects;

/** JSON-LD object identified by its URI ("@id") only. */
public abstract class UriOnlyObject extends BasicLdObject implements JsonLdObjectWithUri {
    @JsonIgnore
    protected final URI uri;
    @JsonIgnore
    private final boolean serializeAsEmbeddedObject;

    protected UriOnlyObject(URI uri, boolean serializeAsEmbeddedObject) {
        this.uri = uri;
        this.serializeAsEmbeddedObject = serializeAsEmbeddedObject;
    }

    @Override
    @JsonProperty("@id")
    public URI getUri() {
        return uri;
    }

    /** true if a link to this object is written as the embedded object instead of its URI. */
    @JsonIgnore
    public boolean getSerializeAsEmbeddedObject() {
        return serializeAsEmbeddedObject;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(uri, ((UriOnlyObject) o).uri);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(uri);
    }
}
