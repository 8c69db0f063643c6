package be.zalbera.ilabt.jfed.lowlevel.api_wrapper;

import be.zalbera.ilabt.jfed.util.GeniUrn;

import javax.annotation.Nullable;

/**
 * An error a testbed reported for a sliver or component (geni_error in a status reply), with the
 * time it was seen (epoch seconds).
 */
public class ErrorDetails {
    private final String error;
    @Nullable
    private final GeniUrn sliverUrn;
    @Nullable
    private final GeniUrn componentUrn;
    private final long timestamp;

    public ErrorDetails(String error, @Nullable GeniUrn sliverUrn, @Nullable GeniUrn componentUrn, long timestamp) {
        this.error = error;
        this.sliverUrn = sliverUrn;
        this.componentUrn = componentUrn;
        this.timestamp = timestamp;
    }

    public String getError() {
        return error;
    }

    @Nullable
    public GeniUrn getSliverUrn() {
        return sliverUrn;
    }

    @Nullable
    public GeniUrn getComponentUrn() {
        return componentUrn;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "ErrorDetails{" + (sliverUrn != null ? sliverUrn : componentUrn) + ": " + error + "}";
    }
}
