/*
 * Read-only view of a barrier segment: an optional tag and an optional order number.
 */
package be.zalbera.ilabt.jfed.rspec.model;

import javax.annotation.Nullable;

public interface ExperimentBarrierSegment {
    public @Nullable String getTag();
    public @Nullable Integer getOrderNumber();
}
