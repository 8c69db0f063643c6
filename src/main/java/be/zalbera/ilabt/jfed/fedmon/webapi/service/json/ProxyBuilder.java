/*
 * Builds Proxy objects from mutable fields, set through chaining setters or copied from an
 * existing Proxy. create hands these fields, with the id and uri kept by the superclass, to
 * Proxy's package-access constructor. createMinimized makes a reduced copy in which the
 * Minimization decides which values survive and nulls the rest. The static minimize helpers apply
 * this to one Proxy or to a collection, using a fresh copy builder for each element.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builder for Proxy
 */
@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Proxy.class)
public class ProxyBuilder extends PrimaryIdObjectBuilder<Integer, Proxy, ProxyBuilder> {
    private String name;
    private String type;
    private String hostname;
    private String portRange;
    private String hostKey;
    private String usernamePattern;

    public ProxyBuilder() {
    }

    /**
     * Copies the six string fields through the getters; everything else is left to the superclass
     * constructor given orig.
     */
    public ProxyBuilder(Proxy orig) {
        super(orig);
        name = orig.getName();
        type = orig.getType();
        hostname = orig.getHostname();
        portRange = orig.getPortRange();
        hostKey = orig.getHostKey();
        usernamePattern = orig.getUsernamePattern();
    }

    /**
     * Each setter returns this so calls can be chained before create.
     */
    public ProxyBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public ProxyBuilder setType(String type) {
        this.type = type;
        return this;
    }

    public ProxyBuilder setHostname(String hostname) {
        this.hostname = hostname;
        return this;
    }

    public ProxyBuilder setPortRange(String portRange) {
        this.portRange = portRange;
        return this;
    }

    public ProxyBuilder setHostKey(String hostKey) {
        this.hostKey = hostKey;
        return this;
    }

    public ProxyBuilder setUsernamePattern(String usernamePattern) {
        this.usernamePattern = usernamePattern;
        return this;
    }

    @Override
    public Proxy create() {
        return new Proxy(id, name, type, hostname, portRange, hostKey, usernamePattern,
                uri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    @Override
    public Proxy createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        // FULL goes straight to create, so the embedded flag then comes from
        // mustSerializeAsEmbeddedObjectForNonMinimizedCreate rather than from
        // minimization.serializeAsEmbeddedObject().
        if (minimization==JsonLdObjectsMetaData.Minimization.FULL) {
            return create();
        }
        // id and uri are kept or dropped together under includeId, and the six strings together
        // under includeOtherProperties. Nulled values then vanish from the JSON because of Proxy's
        // NON_NULL setting.
        return new Proxy(
                (minimization.includeId()) ? id : null,
                (minimization.includeOtherProperties()) ? name : null,
                (minimization.includeOtherProperties()) ? type : null,
                (minimization.includeOtherProperties()) ? hostname : null,
                (minimization.includeOtherProperties()) ? portRange : null,
                (minimization.includeOtherProperties()) ? hostKey : null,
                (minimization.includeOtherProperties()) ? usernamePattern : null,
                (minimization.includeId()) ? uri : null,
                minimization.serializeAsEmbeddedObject()
        );
    }

    public static List<Proxy> minimize(JsonLdObjectsMetaData.Minimization minimization,
                                       Collection<Proxy> in) {
        // A null collection gives null, not an empty list; an empty collection gives an empty
        // list.
        if (in == null) {
            return null;
        }
        List<Proxy> res = new ArrayList<>();
        for (Proxy tb : in) {
            // Elements are added in the collection's iteration order, and each one is a new
            // minimized Proxy, never the input object.
            res.add(new ProxyBuilder(tb).createMinimized(minimization));
        }
        return res;
    }

    public static Proxy minimize(JsonLdObjectsMetaData.Minimization minimization, Proxy in) {
        // A null proxy passes through as null instead of failing in the copy constructor.
        if (in == null) {
            return null;
        }
        return new ProxyBuilder(in).createMinimized(minimization);
    }

    /**
     * These getters expose the builder's current values before create is called.
     */
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getHostname() {
        return hostname;
    }

    public String getPortRange() {
        return portRange;
    }

    public String getHostKey() {
        return hostKey;
    }

    public String getUsernamePattern() {
        return usernamePattern;
    }
}
