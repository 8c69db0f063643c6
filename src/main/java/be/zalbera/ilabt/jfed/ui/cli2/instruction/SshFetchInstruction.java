/*
 * Holds what an SSHFETCH instruction asks for: the remote path to copy, the local target
 * directory, an optional single node and the flat and merge layout flags, on top of the slice from
 * InstructionWithSlice. The two paths are marked required, while the optional flags default to
 * false when absent.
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
 * Instruction for Action.SSHFETCH: copy remoteFile from the nodes (or the node nodeClientId) into
 * localTargetDir, in a subdir per node client id unless flat; merge concatenates all into one file.
 */
public class SshFetchInstruction extends InstructionWithSlice {
    @Nonnull
    private final String remoteFile;
    @Nonnull
    private final String localTargetDir;
    @Nullable
    private final String nodeClientId;
    private final boolean flat;
    private final boolean merge;

    /**
     * required=true makes Jackson refuse a file without remoteFile or localTargetDir; a missing
     * slice is refused later by the superclass constructor.
     */
    @JsonCreator
    public SshFetchInstruction(
            @JsonProperty("action") @Nonnull Action action,
            @JsonProperty("user") @Nullable User user,
            @JsonProperty("actionOutputs") @Nullable List<ActionOutput> actionOutputs,
            @JsonProperty("debugOutputs") @Nullable List<DebugOutput> debugOutputs,
            @JsonProperty("callOutputs") @Nullable List<CallOutput> callOutputs,
            @JsonProperty("proxy") @Nullable ProxySettings proxy,
            @JsonProperty("slice") @Nullable ExperimentSetupConfig.Slice slice,
            @JsonProperty(value = "remoteFile", required = true) @Nonnull String remoteFile,
            @JsonProperty(value = "localTargetDir", required = true) @Nonnull String localTargetDir,
            @JsonProperty("nodeClientId") @Nullable String nodeClientId,
            @JsonProperty("flat") @Nullable Boolean flat,
            @JsonProperty("merge") @Nullable Boolean merge,
            @JsonProperty("ignoreSliceRecoverTimeout") @Nullable Boolean ignoreSliceRecoverTimeout) {
        super(action, user, actionOutputs, debugOutputs, callOutputs, proxy, slice, ignoreSliceRecoverTimeout);
        this.remoteFile = remoteFile;
        this.localTargetDir = localTargetDir;
        this.nodeClientId = nodeClientId;
        // merge is resolved first because flat depends on it.
        this.merge = merge != null && merge;
        // merge forces flat: merge=true with flat=false still gives flat=true, as one concatenated
        // file has no per-node subdirs, while flat alone leaves merge false; isFlat then writes
        // the resolved value.
        this.flat = this.merge || (flat != null && flat);
    }

    @JsonProperty
    @Nonnull
    public String getRemoteFile() {
        return remoteFile;
    }

    @JsonProperty
    @Nonnull
    public String getLocalTargetDir() {
        return localTargetDir;
    }

    @JsonProperty
    @Nullable
    public String getNodeClientId() {
        return nodeClientId;
    }

    @JsonProperty
    public boolean isFlat() {
        return flat;
    }

    @JsonProperty
    public boolean isMerge() {
        return merge;
    }

    @JsonIgnore
    @Nonnull
    @Override
    public Action getActionOfClass() {
        return Action.SSHFETCH;
    }
}
