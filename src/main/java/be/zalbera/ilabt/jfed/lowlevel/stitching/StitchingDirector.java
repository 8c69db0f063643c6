package be.zalbera.ilabt.jfed.lowlevel.stitching;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The vocabulary of directing the allocation of a request over several authorities (stitching): the actions an
 * allocation director asks its caller to do at one authority, and its verdict on an allocate result.
 * (The director that computes them from a stitching path computation is not here; the allocation directors of
 * the jobs use these types.)
 */
public final class StitchingDirector {
    private StitchingDirector() {
    }

    /** What to do at an authority. */
    public enum StichActionType {
        /** Allocate (create slivers) with the action's request RSpec (null: the authority's part of the slice's request). */
        ALLOCATE,
        /** Delete the slivers of the slice there. */
        DELETE,
        /** Fetch the advertisement RSpec (available VLANs) and report it. */
        LISTRESOURCES
    }

    /** The director's judgement of an allocate result. */
    public enum AllocateVerdict {
        /** Allocated: go on. */
        OK,
        /** Failed but can be retried: the caller should wait a while and report that it is ready for a retry. */
        CALLER_DELAYED_RETRY,
        /** Failed for good: the whole allocation is aborted. */
        GIVEUP
    }

    /** One action at one authority. */
    public static class StitchAction {
        @Nonnull private final StichActionType type;
        @Nonnull private final Server server;
        @Nullable private final String requestRspec;
        @Nullable private final StitchingCallData callData;
        @Nullable private final String reason;

        /**
         * @param requestRspec for ALLOCATE: the request RSpec to send (null: the caller's own request for that authority)
         * @param callData     the director's state for that authority, if it keeps one
         * @param reason       why the action is asked, for logging
         */
        public StitchAction(@Nonnull StichActionType type, @Nonnull Server server, @Nullable String requestRspec,
                            @Nullable StitchingCallData callData, @Nullable String reason) {
            this.type = Objects.requireNonNull(type);
            this.server = Objects.requireNonNull(server);
            this.requestRspec = requestRspec;
            this.callData = callData;
            this.reason = reason;
        }

        @Nonnull public StichActionType getType() { return type; }
        @Nonnull public Server getServer() { return server; }
        @Nullable public String getRequestRspec() { return requestRspec; }
        @Nullable public StitchingCallData getCallData() { return callData; }
        @Nullable public String getReason() { return reason; }

        @Override
        public String toString() {
            return "StitchAction{" + type + " @ " + server.getDefaultComponentManagerUrn() + (reason == null ? "" : " (" + reason + ")") + "}";
        }
    }
}
