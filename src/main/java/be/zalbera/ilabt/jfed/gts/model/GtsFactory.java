/*
 * Puts the creation of every model kind (hosts, ofx nodes, external networks, links, ports and
 * types) behind one interface.
 */
package be.zalbera.ilabt.jfed.gts.model;

public interface GtsFactory {
    GtsHost createGtsHost();

    GtsOfx createGtsOfx();

    GtsExternalNetwork createGtsExternalNetwork();

    GtsLink createGtsLink();

    GtsPort createGtsPort();

    GtsType createGtsType();
}
