package be.zalbera.ilabt.util.jsonld.iface;

import java.net.URI;

/** Builder of a JSON-LD object that has a URI. */
public interface JsonLdObjectWithUriBuilder<T extends JsonLdObjectWithUri> extends JsonLdObjectBuilder<T> {
    JsonLdObjectWithUriBuilder<T> setUri(URI uri);

    URI getUri();
}
