package be.zalbera.ilabt.jfed.lowlevel.stitching;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Where the allocation of a stitched (multi-authority) request stands at one authority.
 */
public class StitchingCallData {
    /** The allocation state at one authority. */
    public enum State {
        /** Nothing allocated (yet, or again after a delete): an allocate is to be done. */
        NONE,
        /** An allocate was asked and its result is not known yet. */
        ALLOCATING,
        /** Allocated. */
        ALLOCATED,
        /** The slivers there must be deleted (for example to retry with other VLANs). */
        MUST_DELETE
    }

    @Nonnull private final Server server;
    @Nonnull private State state = State.NONE;

    public StitchingCallData(@Nonnull Server server) {
        this.server = Objects.requireNonNull(server);
    }

    @Nonnull
    public Server getServer() {
        return server;
    }

    @Nonnull
    public synchronized State getState() {
        return state;
    }

    public synchronized void setState(@Nonnull State state) {
        this.state = Objects.requireNonNull(state);
    }

    @Override
    public String toString() {
        return "StitchingCallData{" + server.getDefaultComponentManagerUrn() + ": " + state + "}";
    }
}
