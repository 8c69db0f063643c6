/*
 * Instruction for the SLICECREDENTIAL action, bound by Jackson and passed up to
 * InstructionWithSlice. Unlike CreateSliceInstruction, it forwards the parsed
 * ignoreSliceRecoverTimeout. That value is a Boolean, so it is null when the key is absent. The
 * creator receives slice before proxy but hands them to the superclass as proxy then slice, so
 * changing either order must keep them matched.
 */
package be.zalbera.ilabt.jfed.ui.cli2.instruction;

import be.zalbera.ilabt.jfed.experiment.setup.ExperimentSetupConfig.Slice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CredentialInstruction extends InstructionWithSlice {
    @JsonCreator
    public CredentialInstruction(
            @JsonProperty("action") @Nonnull
            Action action,
            @JsonProperty("user") @Nullable
            User user,
            @JsonProperty("actionOutputs") @Nullable
            List<ActionOutput> actionOutputs,
            @JsonProperty("debugOutputs") @Nullable
            List<DebugOutput> debugOutputs,
            @JsonProperty("callOutputs") @Nullable
            List<CallOutput> callOutputs,
            @JsonProperty("slice") Slice slice,
            @JsonProperty("proxy") @Nullable
            ProxySettings proxy,
            @JsonProperty("ignoreSliceRecoverTimeout") Boolean ignoreSliceRecoverTimeout
    ) {
        super(action, user, actionOutputs, debugOutputs, callOutputs, proxy, slice, ignoreSliceRecoverTimeout);
    }

    /**
     * Demo instance with the action fixed to SLICECREDENTIAL and true as the last superclass
     * argument.
     */
    private CredentialInstruction(boolean demo) {
        super(Action.SLICECREDENTIAL, demo, true);
    }

    @JsonIgnore
    @Nonnull
    @Override
    public Action getActionOfClass() {
        return Action.SLICECREDENTIAL;
    }
}
