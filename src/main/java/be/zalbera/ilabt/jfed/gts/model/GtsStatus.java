/*
 * Lifecycle states reported for types, nodes and links.
 */
package be.zalbera.ilabt.jfed.gts.model;

public enum GtsStatus {
    RESERVED,
    ACTIVATING,
    ACTIVE,
    DEACTIVATING,
    RELEASING
}
