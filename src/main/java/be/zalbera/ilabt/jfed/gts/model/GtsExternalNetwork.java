/*
 * A marker node kind that GtsDslWriter writes as an ExternalDomain closure.
 */
package be.zalbera.ilabt.jfed.gts.model;

public interface GtsExternalNetwork extends GtsNode {

}
