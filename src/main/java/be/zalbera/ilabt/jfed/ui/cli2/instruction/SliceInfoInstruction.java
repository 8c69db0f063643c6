/*
 * Instruction that selects which parts of slice information to show: status, meta info, users and
 * credentials. The JSON creator passes the common and slice fields to InstructionWithSlice and
 * fills each absent flag from a default instance built by the public boolean constructor.
 */
package be.zalbera.ilabt.jfed.ui.cli2.instruction;

import be.zalbera.ilabt.jfed.experiment.setup.ExperimentSetupConfig.Slice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SliceInfoInstruction extends InstructionWithSlice {

    private final boolean showStatus;
    private final boolean showMetaInfo;
    private final boolean showUsers;
    private final boolean showCredentials;

    /**
     * Each null flag is read from a new SliceInfoInstruction(false). So JSON that sets none of the
     * flags gives status, meta info and users true and credentials false, while
     * {"showCredentials": true} changes only that one flag.
     */
    @JsonCreator
    public SliceInfoInstruction(
            @JsonProperty("action") @Nonnull Action action,
            @JsonProperty("user") @Nullable User user,
            @JsonProperty("actionOutputs") @Nullable List<ActionOutput> actionOutputs,
            @JsonProperty("debugOutputs") @Nullable List<DebugOutput> debugOutputs,
            @JsonProperty("callOutputs") @Nullable List<CallOutput> callOutputs,
            @JsonProperty("proxy") @Nullable ProxySettings proxy,
            @JsonProperty("slice") @Nullable Slice slice,
            @JsonProperty("showStatus") @Nullable Boolean showStatus,
            @JsonProperty("showMetaInfo") @Nullable Boolean showMetaInfo,
            @JsonProperty("showUsers") @Nullable Boolean showUsers,
            @JsonProperty("showCredentials") @Nullable Boolean showCredentials,
            @JsonProperty("ignoreSliceRecoverTimeout") Boolean ignoreSliceRecoverTimeout) {
        super(action, user, actionOutputs, debugOutputs, callOutputs, proxy, slice, ignoreSliceRecoverTimeout);
        this.showStatus = (showStatus==null ? new SliceInfoInstruction(false).showStatus : showStatus);
        this.showMetaInfo = (showMetaInfo==null ? new SliceInfoInstruction(false).showMetaInfo : showMetaInfo);
        this.showUsers = (showUsers==null ? new SliceInfoInstruction(false).showUsers : showUsers);
        this.showCredentials = (showCredentials==null ? new SliceInfoInstruction(false).showCredentials : showCredentials);
    }

    /**
     * The four flags are the same for demo and default; demo only affects what the superclass
     * receives.
     */
    @SuppressWarnings("SameParameterValue")
    public SliceInfoInstruction(boolean demo) {
        super(Action.SLICEINFO, demo, true);
        this.showStatus = true;
        this.showMetaInfo = true;
        this.showUsers = true;
        this.showCredentials = false;
    }

    @JsonProperty
    public boolean isShowStatus() {
        return showStatus;
    }

    @JsonProperty
    public boolean isShowMetaInfo() {
        return showMetaInfo;
    }

    @JsonProperty
    public boolean isShowUsers() {
        return showUsers;
    }

    @JsonProperty
    public boolean isShowCredentials() {
        return showCredentials;
    }

    @JsonIgnore
    @Override
    @Nonnull
    public Action getActionOfClass() {
        return Action.SLICEINFO;
    }
}
