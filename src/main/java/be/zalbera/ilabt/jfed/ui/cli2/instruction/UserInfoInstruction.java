/*
 * Holds the three USERINFO display switches on top of the shared instruction parts; unlike the
 * other flags in these instructions, each switch defaults to true, so an instruction with only an
 * action and a user shows the URN, the slices and the projects.
 */
package be.zalbera.ilabt.jfed.ui.cli2.instruction;


import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
/**
 * Instruction for Action.USERINFO: the user URN and authority, its slices and its projects.
 */
public class UserInfoInstruction extends Instruction {
    private final boolean showUserUrn;
    private final boolean listSlices;
    private final boolean listProjects;

    @JsonCreator
    public UserInfoInstruction(
            @JsonProperty("action") @Nonnull Action action,
            @JsonProperty("user") @Nullable User user,
            @JsonProperty("actionOutputs") @Nullable List<ActionOutput> actionOutputs,
            @JsonProperty("debugOutputs") @Nullable List<DebugOutput> debugOutputs,
            @JsonProperty("callOutputs") @Nullable List<CallOutput> callOutputs,
            @JsonProperty("proxy") @Nullable ProxySettings proxy,
            @JsonProperty("showUserUrn") @Nullable Boolean showUserUrn,
            @JsonProperty("listSlices") @Nullable Boolean listSlices,
            @JsonProperty("listProjects") @Nullable Boolean listProjects) {
        super(action, user, actionOutputs, debugOutputs, callOutputs, proxy);
        // A null Boolean counts as true: only an explicit false turns a part off, so
        // listProjects=false with the others absent shows the URN and slices only.
        this.showUserUrn = showUserUrn == null || showUserUrn;
        this.listSlices = listSlices == null || listSlices;
        this.listProjects = listProjects == null || listProjects;
    }

    @JsonProperty
    public boolean isShowUserUrn() {
        return showUserUrn;
    }

    @JsonProperty
    public boolean isListSlices() {
        return listSlices;
    }

    @JsonProperty
    public boolean isListProjects() {
        return listProjects;
    }

    @JsonIgnore
    @Nonnull
    @Override
    public Action getActionOfClass() {
        // Matched against the parsed action by the base constructor.
        return Action.USERINFO;
    }
}
