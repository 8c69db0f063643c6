/*
 * Reuses the SshInstruction fields for the SSHLOGIN action and additionally binds
 * "ignoreSliceRecoverTimeout" from the file, forwarding it through the protected SshInstruction
 * constructor to InstructionWithSlice.
 */
package be.zalbera.ilabt.jfed.ui.cli2.instruction;

import be.zalbera.ilabt.jfed.experiment.setup.ExperimentSetupConfig;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Instruction for Action.SSHLOGIN: the same as LOGIN, with the slice recover timeout flag.
 */
public class SshShellInstruction extends SshInstruction {
    @JsonCreator
    public SshShellInstruction(
            @JsonProperty("action") @Nonnull Action action,
            @JsonProperty("user") @Nullable User user,
            @JsonProperty("actionOutputs") @Nullable List<ActionOutput> actionOutputs,
            @JsonProperty("debugOutputs") @Nullable List<DebugOutput> debugOutputs,
            @JsonProperty("callOutputs") @Nullable List<CallOutput> callOutputs,
            @JsonProperty("proxy") @Nullable ProxySettings proxy,
            @JsonProperty("slice") @Nullable ExperimentSetupConfig.Slice slice,
            @JsonProperty("showCommand") @Nullable Boolean showCommand,
            @JsonProperty("nodeClientId") @Nullable String nodeClientId,
            @JsonProperty("ignoreSliceRecoverTimeout") @Nullable Boolean ignoreSliceRecoverTimeout) {
        // Because getActionOfClass is overridden, the base check expects SSHLOGIN here; a null
        // flag still becomes false in InstructionWithSlice.
        super(action, user, actionOutputs, debugOutputs, callOutputs, proxy, slice, showCommand, nodeClientId, ignoreSliceRecoverTimeout);
    }

    @JsonIgnore
    @Nonnull
    @Override
    public Action getActionOfClass() {
        // Overriding this is what lets the shared SshInstruction constructors accept SSHLOGIN
        // instead of LOGIN.
        return Action.SSHLOGIN;
    }
}
