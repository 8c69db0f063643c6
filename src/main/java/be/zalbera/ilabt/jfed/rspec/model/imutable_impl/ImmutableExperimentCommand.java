/*
 * Holds a fixed ExperimentCommand value, either built from its five fields or copied from another
 * implementation. All fields are final and of immutable types, so the getters always return the
 * values set at construction, nulls included.
 */
package be.zalbera.ilabt.jfed.rspec.model.imutable_impl;

import be.zalbera.ilabt.jfed.rspec.model.ExperimentCommand;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ImmutableExperimentCommand implements ExperimentCommand{
    private final String tag;
    /**
     * Returned by getBarrierSegmentOrderNumber, despite the different field name.
     */
    private final Integer barrierSegmentID;
    private final String command;
    private final Integer startMillis;
    private final Integer durationMillis;

    /**
     * Argument order is tag, segment number, command, start, duration, which differs from the
     * interface's getter order. Swapping the two Integer arguments or the two String arguments
     * still compiles.
     */
    public ImmutableExperimentCommand(@Nullable String tag, @Nullable Integer barrierSegmentID, @Nullable String command, @Nullable Integer startMillis, @Nullable Integer durationMillis) {
        this.tag = tag;
        this.barrierSegmentID = barrierSegmentID;
        this.command = command;
        this.startMillis = startMillis;
        this.durationMillis = durationMillis;
    }

    /**
     * Copies each getter's value once; a null orig throws NullPointerException at the first call.
     */
    public ImmutableExperimentCommand(@Nonnull ExperimentCommand orig) {
        this.tag = orig.getTag();
        this.barrierSegmentID = orig.getBarrierSegmentOrderNumber();
        this.command = orig.getCommand();
        this.startMillis = orig.getStartMillis();
        this.durationMillis = orig.getDurationMillis();
    }

    @Override
    public @Nullable String getTag() {
        return tag;
    }

    @Override
    public @Nullable Integer getBarrierSegmentOrderNumber() {
        return barrierSegmentID;
    }

    @Override
    public @Nullable String getCommand() {
        return command;
    }

    @Override
    public @Nullable Integer getStartMillis() {
        return startMillis;
    }

    @Override
    public @Nullable Integer getDurationMillis() {
        return durationMillis;
    }
}
