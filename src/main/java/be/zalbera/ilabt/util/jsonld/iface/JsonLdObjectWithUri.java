package be.zalbera.ilabt.util.jsonld.iface;

import java.net.URI;

/** JSON-LD object that has its own URI ("@id"). */
public interface JsonLdObjectWithUri extends JsonLdObject {
    URI getUri();
}
