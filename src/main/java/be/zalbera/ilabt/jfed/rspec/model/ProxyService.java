/*
 * Pairs a proxy with the node it serves, both as strings, compared by value.
 */
package be.zalbera.ilabt.jfed.rspec.model;

import java.util.Objects;

/** A proxy (jump host) service of a manifest node. */
public class ProxyService {
    private final String proxy;
    private final String forNode;

    public ProxyService(String proxy, String forNode) {
        this.proxy = proxy;
        this.forNode = forNode;
    }

    public String getProxy() { return proxy; }
    public String getFor() { return forNode; }

    @Override
    public boolean equals(Object o) {
        // Both fields must match, with null matching null; the instanceof test also lets a
        // subclass instance compare equal.
        return o instanceof ProxyService && Objects.equals(proxy, ((ProxyService) o).proxy) && Objects.equals(forNode, ((ProxyService) o).forNode);
    }

    @Override
    public int hashCode() { return Objects.hash(proxy, forNode); }
}
