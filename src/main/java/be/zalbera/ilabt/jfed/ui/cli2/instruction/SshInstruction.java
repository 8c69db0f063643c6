/*
 * Carries a LOGIN request: whether to only show the SSH command and which node to use, on top of
 * the slice from InstructionWithSlice. The public @JsonCreator does not read
 * ignoreSliceRecoverTimeout and passes false, while the protected constructor takes the flag so
 * SshShellInstruction can reuse these fields under its own action.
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
 * Instruction for Action.LOGIN: SSH login to a node of the slice, or only show the SSH command.
 * Without nodeClientId, the first node with login info is used.
 */
public class SshInstruction extends InstructionWithSlice {
    private final boolean showCommand;
    @Nullable
    private final String nodeClientId;

    @JsonCreator
    public SshInstruction(
            @JsonProperty("action") @Nonnull Action action,
            @JsonProperty("user") @Nullable User user,
            @JsonProperty("actionOutputs") @Nullable List<ActionOutput> actionOutputs,
            @JsonProperty("debugOutputs") @Nullable List<DebugOutput> debugOutputs,
            @JsonProperty("callOutputs") @Nullable List<CallOutput> callOutputs,
            @JsonProperty("proxy") @Nullable ProxySettings proxy,
            @JsonProperty("slice") @Nullable ExperimentSetupConfig.Slice slice,
            @JsonProperty("showCommand") @Nullable Boolean showCommand,
            @JsonProperty("nodeClientId") @Nullable String nodeClientId) {
        // A LOGIN instruction cannot set the recover timeout flag; no "ignoreSliceRecoverTimeout"
        // parameter is bound here.
        this(action, user, actionOutputs, debugOutputs, callOutputs, proxy, slice, showCommand, nodeClientId, false);
    }

    /**
     * The base action check uses the concrete class's getActionOfClass, so a subclass passing its
     * own action, such as SSHLOGIN, is accepted.
     */
    protected SshInstruction(Action action, User user, List<ActionOutput> actionOutputs, List<DebugOutput> debugOutputs,
                             List<CallOutput> callOutputs, ProxySettings proxy, ExperimentSetupConfig.Slice slice,
                             Boolean showCommand, String nodeClientId, Boolean ignoreSliceRecoverTimeout) {
        super(action, user, actionOutputs, debugOutputs, callOutputs, proxy, slice, ignoreSliceRecoverTimeout);
        // Absent or null showCommand means a real login rather than printing the command.
        this.showCommand = showCommand != null && showCommand;
        this.nodeClientId = nodeClientId;
    }

    @JsonProperty
    public boolean isShowCommand() {
        return showCommand;
    }

    @JsonProperty
    @Nullable
    public String getNodeClientId() {
        return nodeClientId;
    }

    @JsonIgnore
    @Nonnull
    @Override
    public Action getActionOfClass() {
        return Action.LOGIN;
    }
}
