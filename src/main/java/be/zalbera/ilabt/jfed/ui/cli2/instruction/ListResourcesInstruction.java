/*
 * Holds the settings for one listResources call as a Jackson-bound value object. The shared
 * instruction fields go to the Instruction superclass, and this class adds an available flag and a
 * testbed id, both kept exactly as given with null allowed. Its action is fixed to LISTRESOURCES
 * by getActionOfClass.
 */
package be.zalbera.ilabt.jfed.ui.cli2.instruction;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Instruction for instructing the jfed CLI 2 to run a single listResources call
 */
public class ListResourcesInstruction extends Instruction {
    /**
     * Boxed, so an absent "available" key stays null instead of turning into false; unlike the
     * other instructions, no default is filled in.
     */
    private final Boolean available;
    private final String testbedId;

    @SuppressWarnings("ConstructorWithTooManyParameters")
    @JsonCreator
    public ListResourcesInstruction(
            @JsonProperty("action") @Nonnull Action action,
            @JsonProperty("user") @Nullable User user,
            @JsonProperty("actionOutputs") @Nullable List<ActionOutput> actionOutputs,
            @JsonProperty("debugOutputs") @Nullable List<DebugOutput> debugOutputs,
            @JsonProperty("callOutputs") @Nullable List<CallOutput> callOutputs,
            @JsonProperty("proxy") @Nullable ProxySettings proxy,
            @JsonProperty("available") @Nullable Boolean available,
            @JsonProperty("testbedId") @Nullable String testbedId) {
        super(action,user,actionOutputs,debugOutputs,callOutputs,proxy);
        this.available = available;
        this.testbedId = testbedId;
    }

    /**
     * Whether the demo flag is set or not, this sets available to false and testbedId to the
     * literal "testbedId".
     */
    private ListResourcesInstruction(boolean demo) {
        super(Action.LISTRESOURCES,demo);
        this.available = false;
        this.testbedId = "testbedId";
    }

    @JsonProperty
    @SuppressWarnings("WeakerAccess")
    public Boolean getAvailable() {
        return available;
    }

    @JsonProperty
    @SuppressWarnings("WeakerAccess")
    public String getTestbedId() {
        return testbedId;
    }

    @JsonIgnore
    @Nonnull
    @Override
    public Action getActionOfClass() {
        return Action.LISTRESOURCES;
    }
}
