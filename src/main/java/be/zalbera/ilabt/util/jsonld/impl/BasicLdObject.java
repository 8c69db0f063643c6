package be.zalbera.ilabt.util.jsonld.impl;

import be.zalbera.ilabt.util.jsonld.iface.JsonLdObject;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base of all JSON-LD objects: writes "@type" (the simple class name) and checks it when reading.
 */
public abstract class BasicLdObject implements JsonLdObject {
    protected BasicLdObject() { }

    @JsonProperty("@type")
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @JsonProperty("@type")
    private void setClassName(String type) {
        if (type != null && !type.equals(getClassName()))
            throw new IllegalArgumentException("@type must be " + getClassName() + " (not \"" + type + "\")");
    }
}
