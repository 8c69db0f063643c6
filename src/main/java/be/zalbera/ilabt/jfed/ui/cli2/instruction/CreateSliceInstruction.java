/*
 * Instruction for the CREATESLICE action. Its Jackson creator passes the parsed action, user,
 * output lists, proxy and slice up to InstructionWithSlice. In the final position, where
 * CredentialInstruction and DeleteInstruction pass the parsed ignoreSliceRecoverTimeout, this
 * class always passes false, so that setting is not read from the input. The private demo
 * constructor and getActionOfClass fix the action to CREATESLICE.
 */
package be.zalbera.ilabt.jfed.ui.cli2.instruction;

import be.zalbera.ilabt.jfed.experiment.setup.ExperimentSetupConfig.Slice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CreateSliceInstruction extends InstructionWithSlice {
    @JsonCreator
    public CreateSliceInstruction(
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
            @JsonProperty("proxy") @Nullable
            ProxySettings proxy,
            @JsonProperty("slice") Slice slice
    ) {
        super(action, user, actionOutputs, debugOutputs, callOutputs, proxy, slice, false);
    }

    /**
     * Passes false as the last argument, where the demo constructors of CredentialInstruction and
     * DeleteInstruction pass true.
     */
    private CreateSliceInstruction(boolean demo) {
        super(Action.CREATESLICE, demo, false);
    }

    @JsonIgnore
    @Nonnull
    @Override
    public Action getActionOfClass() {
        return Action.CREATESLICE;
    }
}
