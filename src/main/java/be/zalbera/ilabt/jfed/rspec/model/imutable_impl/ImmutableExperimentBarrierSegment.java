/*
 * Holds a fixed ExperimentBarrierSegment value, either built from its two fields or copied from
 * another implementation. The fields are final and String and Integer are immutable, so an
 * instance never changes after construction.
 */
package be.zalbera.ilabt.jfed.rspec.model.imutable_impl;

import be.zalbera.ilabt.jfed.rspec.model.ExperimentBarrierSegment;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ImmutableExperimentBarrierSegment implements ExperimentBarrierSegment{
    private final String tag;
    private final Integer orderNumber;

    public ImmutableExperimentBarrierSegment(@Nullable String tag, @Nullable Integer orderNumber) {
        this.tag = tag;
        this.orderNumber = orderNumber;
    }

    /**
     * Takes a snapshot by calling each getter of orig once, so later changes seen through orig do
     * not show here. A null orig throws NullPointerException at the first getter call.
     */
    public ImmutableExperimentBarrierSegment(@Nonnull ExperimentBarrierSegment orig) {
        this.tag = orig.getTag();
        this.orderNumber = orig.getOrderNumber();
    }

    @Override
    public @Nullable String getTag() {
        return tag;
    }

    @Override
    public @Nullable Integer getOrderNumber() {
        return orderNumber;
    }
}
