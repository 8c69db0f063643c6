/*
 * Lists the eleven states a slice can be in, including pending, ready, expired and failed.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

public enum SliceState {
    PENDING,
    RESTORING,
    CREATED,
    RESERVING,
    FUTURE_RESERVATION,
    PROVISIONING,
    TESTING,
    READY,
    EXPIRING,
    EXPIRED,
    FAILED
}
