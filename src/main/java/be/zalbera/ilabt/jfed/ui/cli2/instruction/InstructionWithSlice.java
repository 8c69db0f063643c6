/*
 * Adds a mandatory slice and the ignoreSliceRecoverTimeout flag to the base instruction;
 * subclasses pass their parsed "slice" here and the parsing constructors reject a missing one,
 * while the example constructor fills in an empty slice instead.
 */
package be.zalbera.ilabt.jfed.ui.cli2.instruction;

import be.zalbera.ilabt.jfed.experiment.setup.ExperimentSetupConfig;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An instruction about one slice, named in its "slice" part.
 */
public abstract class InstructionWithSlice extends Instruction {
    @Nonnull
    private final ExperimentSetupConfig.Slice slice;
    private final boolean ignoreSliceRecoverTimeout;

    protected InstructionWithSlice(@Nonnull Action action, @Nullable User user, @Nullable List<ActionOutput> actionOutputs,
                                   @Nullable List<DebugOutput> debugOutputs, @Nullable List<CallOutput> callOutputs,
                                   @Nullable ProxySettings proxy, @Nullable ExperimentSetupConfig.Slice slice,
                                   @Nullable Boolean ignoreSliceRecoverTimeout) {
        super(action, user, actionOutputs, debugOutputs, callOutputs, proxy);
        // The base checks run first, so a wrong action is reported before a missing slice.
        if (slice == null) {
            throw new IllegalArgumentException("Action " + action + " requires a \"slice\"");
        }
        this.slice = slice;
        // A null Boolean counts as false, so the flag is only set when the file says true.
        this.ignoreSliceRecoverTimeout = ignoreSliceRecoverTimeout != null && ignoreSliceRecoverTimeout;
    }

    protected InstructionWithSlice(@Nonnull Action action, @Nullable User user, @Nullable List<ActionOutput> actionOutputs,
                                   @Nullable List<DebugOutput> debugOutputs, @Nullable List<CallOutput> callOutputs,
                                   @Nullable ProxySettings proxy, @Nullable ExperimentSetupConfig.Slice slice) {
        // Subclasses that do not read the flag from their file use this one and always get false.
        this(action, user, actionOutputs, debugOutputs, callOutputs, proxy, slice, false);
    }

    /**
     * For example instructions: no slice check is needed because a default Slice is built, and the
     * flag is taken as given.
     */
    protected InstructionWithSlice(@Nonnull Action action, boolean demo, boolean ignoreSliceRecoverTimeout) {
        super(action, demo);
        this.slice = new ExperimentSetupConfig.Slice();
        this.ignoreSliceRecoverTimeout = ignoreSliceRecoverTimeout;
    }

    @JsonProperty
    @Nonnull
    public ExperimentSetupConfig.Slice getSlice() {
        return slice;
    }

    @JsonProperty
    public boolean getIgnoreSliceRecoverTimeout() {
        return ignoreSliceRecoverTimeout;
    }
}
