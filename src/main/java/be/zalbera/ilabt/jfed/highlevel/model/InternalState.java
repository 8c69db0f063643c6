package be.zalbera.ilabt.jfed.highlevel.model;

/**
 * State of one part of an experiment (the slivers at one authority, or a non-SFA resource).
 */
public enum InternalState {
    UNALLOCATED, RESERVING, RESERVED, ALLOCATING, ALLOCATED, PROVISIONING, PROVISIONED, WAIT_FOR_READY, READY,
    CHANGING, DELETING, DELETED, FAILED, UNKNOWN
}
