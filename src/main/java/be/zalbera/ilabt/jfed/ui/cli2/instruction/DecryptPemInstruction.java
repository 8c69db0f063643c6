/*
 * Carries only the shared instruction parts for a PEM decryption request; Jackson builds it
 * through the annotated constructor once the "action" property has picked this subclass, and the
 * base constructor checks that action against getActionOfClass.
 */
package be.zalbera.ilabt.jfed.ui.cli2.instruction;


import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
/**
 * Instruction for Action.DECRYPTPEM: write the user's key and certificate without password.
 */
public class DecryptPemInstruction extends Instruction {
    @JsonCreator
    public DecryptPemInstruction(
            @JsonProperty("action") @Nonnull Action action,
            @JsonProperty("user") @Nullable User user,
            @JsonProperty("actionOutputs") @Nullable List<ActionOutput> actionOutputs,
            @JsonProperty("debugOutputs") @Nullable List<DebugOutput> debugOutputs,
            @JsonProperty("callOutputs") @Nullable List<CallOutput> callOutputs,
            @JsonProperty("proxy") @Nullable ProxySettings proxy) {
        super(action, user, actionOutputs, debugOutputs, callOutputs, proxy);
    }

    @JsonIgnore
    @Nonnull
    @Override
    public Action getActionOfClass() {
        // The base constructor calls this before any field of this class is set, so it must return
        // a constant; a file whose action is not DECRYPTPEM fails with IllegalArgumentException.
        return Action.DECRYPTPEM;
    }
}
