/*
 * Jackson-bound instruction for a single manifest call on a slice. Every field, the slice
 * included, is passed straight to InstructionWithSlice, and this class only pins its action to
 * MANIFEST.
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
 * Instruction for instructing the jfed CLI 2 to run a single manifest call
 */
public class ManifestInstruction extends InstructionWithSlice {

    @JsonCreator
    public ManifestInstruction(
            @JsonProperty("action") @Nonnull Action action,
            @JsonProperty("user") @Nullable User user,
            @JsonProperty("actionOutputs") @Nullable List<ActionOutput> actionOutputs,
            @JsonProperty("debugOutputs") @Nullable List<DebugOutput> debugOutputs,
            @JsonProperty("callOutputs") @Nullable List<CallOutput> callOutputs,
            @JsonProperty("proxy") @Nullable ProxySettings proxy,
            @JsonProperty("slice") ExperimentSetupConfig.Slice slice) {
        super(action,user,actionOutputs,debugOutputs,callOutputs,proxy,slice);
    }

    /**
     * Builds an instance without JSON by passing MANIFEST, the demo flag and true to the
     * superclass; no slice is given here.
     */
    private ManifestInstruction(boolean demo) {
        super(Action.MANIFEST,demo,true);
    }

    @JsonIgnore
    @Nonnull
    @Override
    public Action getActionOfClass() {
        return Action.MANIFEST;
    }
}
