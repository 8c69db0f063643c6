/*
 * Mutable, chainable builder that turns a set of proxy fields into an immutable Proxy, either
 * complete or with some fields blanked. It is filled either through the setters, each of which
 * returns the same builder, or by the copy constructor from an existing Proxy. The static minimize
 * helpers use that copy constructor and then call createMinimized, for a single value or a whole
 * collection. create can be called repeatedly, and each call makes a new Proxy from the builder's
 * current fields.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@JsonLdObjects.JsonLdObjectBuilderInfo(objectClass = Proxy.class)
public class ProxyBuilder implements JsonLdObjects.LdObjectWithIdBuilder<Integer, Proxy> {
    private Integer id;
    private String name;
    private String type;
    private String hostname;
    private String portRange;
    private String hostKey;

    private URI uri;

    public ProxyBuilder() {}

    /**
     * Copies all seven fields from p. p must not be null, since each getter is called on it.
     */
    public ProxyBuilder(Proxy p) {
        id = p.getId();
        name = p.getName();
        type = p.getType();
        hostname = p.getHostname();
        portRange = p.getPortRange();
        hostKey = p.getHostKey();
        uri = p.getUri();
    }

    @Override
    public ProxyBuilder setId(Integer id) {
        this.id = id;
        return this;
    }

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

    @Override
    public ProxyBuilder setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    @Override
    public Proxy create() {
        return new Proxy(id, name, type, hostname, portRange, hostKey, uri);
    }

    @Override
    public Proxy createMinimized(JsonLdObjects.Minimization minimization) {
        // FULL returns the complete object directly, without consulting includeId or
        // includeOtherProperties.
        if (minimization == JsonLdObjects.Minimization.FULL)
            return create();

        // id and uri both follow includeId, and the five strings follow includeOtherProperties.
        // For example, with includeId true and includeOtherProperties false, a proxy with id 7
        // keeps only 7 and its uri, so its JSON holds just id, @id and @type.
        return new Proxy(
                minimization.includeId() ? id : null,
                minimization.includeOtherProperties() ? name : null,
                minimization.includeOtherProperties() ? type : null,
                minimization.includeOtherProperties() ? hostname : null,
                minimization.includeOtherProperties() ? portRange : null,
                minimization.includeOtherProperties() ? hostKey : null,
                minimization.includeId() ? uri : null
        );
    }

    /**
     * A null collection returns null and an empty one returns an empty list. Otherwise a new
     * ArrayList is filled in the input's iteration order, and every element must be non-null for
     * the copy constructor.
     */
    public static List<Proxy> minimize(JsonLdObjects.Minimization minimization, Collection<Proxy> in) {
        if (in == null)
            return null;
        List<Proxy> res = new ArrayList<>();
        for (Proxy tb : in) {
            res.add(new ProxyBuilder(tb).createMinimized(minimization));
        }
        return res;
    }

    /**
     * Single-value form of the same step, returning null for null input.
     */
    public static Proxy minimize(JsonLdObjects.Minimization minimization, Proxy in) {
        if (in == null)
            return null;
        return new ProxyBuilder(in).createMinimized(minimization);
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public URI getUri() {
        return uri;
    }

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
}
