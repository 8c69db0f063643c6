/*
 * Read-only view of one command: an optional tag, command text, start and duration in
 * milliseconds, and a barrier segment order number.
 */
package be.zalbera.ilabt.jfed.rspec.model;

import javax.annotation.Nullable;

public interface ExperimentCommand {
    public @Nullable Integer getBarrierSegmentOrderNumber();
    public @Nullable String getTag();
    public @Nullable String getCommand();
    public @Nullable Integer getStartMillis();
    public @Nullable Integer getDurationMillis();
}
