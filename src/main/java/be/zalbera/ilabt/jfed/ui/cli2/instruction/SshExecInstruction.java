/*
 * Holds a command and an optional node client id for the SSHEXEC action on a slice. The JSON
 * creator passes the common and slice fields to InstructionWithSlice and stores the two values as
 * given.
 */
package be.zalbera.ilabt.jfed.ui.cli2.instruction;

import be.zalbera.ilabt.jfed.experiment.setup.ExperimentSetupConfig.Slice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SshExecInstruction extends InstructionWithSlice {


    @Nonnull
    private final String command;

    @Nullable
    private final String nodeClientId;

    @JsonCreator
    public SshExecInstruction(
            @JsonProperty("action") @Nonnull Action action,
            @JsonProperty("user") @Nullable User user,
            @JsonProperty("actionOutputs") @Nullable List<ActionOutput> actionOutputs,
            @JsonProperty("debugOutputs") @Nullable List<DebugOutput> debugOutputs,
            @JsonProperty("callOutputs") @Nullable List<CallOutput> callOutputs,
            @JsonProperty("proxy") @Nullable ProxySettings proxy,
            @JsonProperty("slice") Slice slice,
            @JsonProperty("command") @Nonnull String command,
            @JsonProperty("nodeClientId") @Nullable String nodeClientId,
            @JsonProperty("ignoreSliceRecoverTimeout") Boolean ignoreSliceRecoverTimeout) {
        super(action, user, actionOutputs, debugOutputs, callOutputs, proxy, slice, ignoreSliceRecoverTimeout);
        // Stored without conversion; nodeClientId may be null.
        this.command = command;
        this.nodeClientId = nodeClientId;
    }

    /**
     * Private sample instance that runs head /etc/issue on node0; only this class can call it.
     */
    @SuppressWarnings("SameParameterValue")
    private SshExecInstruction(boolean demo) {
        super(Action.SSHEXEC, demo, true);
        this.command = "head /etc/issue";
        this.nodeClientId = "node0";
    }

    @JsonProperty("command")
    @Nonnull
    public String getCommand() {
        return command;
    }

    @JsonProperty
    @Nullable
    public String getNodeClientId() {
        return nodeClientId;
    }

    @JsonIgnore
    @Override
    @Nonnull
    public Action getActionOfClass() {
        return Action.SSHEXEC;
    }

}
