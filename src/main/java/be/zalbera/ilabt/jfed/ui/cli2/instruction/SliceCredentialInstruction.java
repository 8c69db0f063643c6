/*
 * Instruction that carries only the common settings and a slice, with no fields of its own. The
 * JSON creator hands everything to InstructionWithSlice, and the public boolean constructor builds
 * a default or demo instance through the same superclass.
 */
package be.zalbera.ilabt.jfed.ui.cli2.instruction;

import be.zalbera.ilabt.jfed.experiment.setup.ExperimentSetupConfig.Slice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SliceCredentialInstruction extends InstructionWithSlice {


    @JsonCreator
    public SliceCredentialInstruction(
            @JsonProperty("action") @Nonnull Action action,
            @JsonProperty("user") @Nullable User user,
            @JsonProperty("actionOutputs") @Nullable List<ActionOutput> actionOutputs,
            @JsonProperty("debugOutputs") @Nullable List<DebugOutput> debugOutputs,
            @JsonProperty("callOutputs") @Nullable List<CallOutput> callOutputs,
            @JsonProperty("proxy") @Nullable ProxySettings proxy,
            @JsonProperty("slice") @Nullable Slice slice,
            @JsonProperty("ignoreSliceRecoverTimeout") Boolean ignoreSliceRecoverTimeout) {
        super(action, user, actionOutputs, debugOutputs, callOutputs, proxy, slice, ignoreSliceRecoverTimeout);
    }

    @SuppressWarnings("SameParameterValue")
    public SliceCredentialInstruction(boolean demo) {
        super(Action.SLICECREDENTIAL, demo, true);
    }

    @JsonIgnore
    @Override
    @Nonnull
    public Action getActionOfClass() {
        return Action.SLICECREDENTIAL;
    }
}
