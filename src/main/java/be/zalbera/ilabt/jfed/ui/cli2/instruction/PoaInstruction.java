/*
 * Instruction for one POA call on a slice. It carries the requested PoaAction and an optional
 * sliver URN on top of the slice fields held by InstructionWithSlice. PoaAction is read from JSON
 * through its parse factory, which matches a loosely written name against each constant's
 * canonical aliases. So the JSON may say "reload", "GENI_Reload-OS" or "ConsoleUrl".
 */
package be.zalbera.ilabt.jfed.ui.cli2.instruction;

import be.zalbera.ilabt.jfed.experiment.setup.ExperimentSetupConfig;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Instruction for instructing the jfed CLI 2 to run a single POA call
 */
public class PoaInstruction extends InstructionWithSlice {
    @Nonnull
    private final PoaAction poaAction;
    @Nullable
    private final String sliverUrn;

    @JsonCreator
    public PoaInstruction(
            @JsonProperty("action") @Nonnull Action action,
            @JsonProperty("user") @Nullable User user,
            @JsonProperty("actionOutputs") @Nullable List<ActionOutput> actionOutputs,
            @JsonProperty("debugOutputs") @Nullable List<DebugOutput> debugOutputs,
            @JsonProperty("callOutputs") @Nullable List<CallOutput> callOutputs,
            @JsonProperty("proxy") @Nullable ProxySettings proxy,
            @JsonProperty("slice") @Nullable ExperimentSetupConfig.Slice slice,
            @JsonProperty("poaAction") @Nonnull PoaAction poaAction,
            @JsonProperty("sliverUrn") @Nullable String sliverUrn) {
        super(action,user,actionOutputs,debugOutputs,callOutputs,proxy,slice);
        // The @Nonnull annotation does not stop a null, so a missing "poaAction" key is rejected
        // here with IllegalArgumentException.
        if (poaAction == null) {
            throw new IllegalArgumentException("poaAction is required");
        }
        this.poaAction = poaAction;
        this.sliverUrn = sliverUrn;
    }

    private PoaInstruction(boolean demo) {
        super(Action.POA,demo,true);
        // Both branches pick ConsoleUrl; the demo flag only decides whether sliverUrn is an
        // example URN or null.
        this.poaAction = demo ? PoaAction.ConsoleUrl : PoaAction.ConsoleUrl;
        this.sliverUrn = demo ? "urn:publicid:IDN+example.com+sliver+s15" : null;
    }

    @JsonProperty
    @Nonnull
    public PoaAction getPoaAction() {
        return poaAction;
    }

    @JsonProperty
    @Nullable
    public String getSliverUrn() {
        return sliverUrn;
    }

    @JsonIgnore
    @Nonnull
    @Override
    public Action getActionOfClass() {
        return Action.POA;
    }

    public enum PoaAction {
        Restart,
        ReloadOs("reload"),
        ConsoleUrl("console");

        private final Set<String> names;

        /**
         * For Restart, which has no aliases, the varargs array is empty rather than null, so its
         * set is just "restart". Aliases and the constant name are canonized together; for
         * example, ConsoleUrl gets {"console", "consoleurl"}.
         */
        PoaAction(@Nullable String... names) {
            this.names = names == null ? Collections.singleton(canonized(name())) : Stream.concat(Arrays.stream(names), Stream.of(name()))
                    .map(PoaAction::canonized)
                    .collect(Collectors.toSet());
        }

        public static String canonized(String name) {
            // Order matters: "geni" is stripped from the front before separators are removed. So
            // "GENI_Reload-OS" becomes "geni_reload-os", then "_reload-os", then "reloados", which
            // matches ReloadOs.
            return name.trim().toLowerCase().replaceAll("^geni", "").replaceAll("[ _-]", "");
        }

        public boolean matches(@Nonnull String name) {
            return names.contains(canonized(name));
        }

        @JsonCreator
        public static PoaAction parse(@Nonnull String name) {
            // Scans values() with findAny; a name that no constant's alias set contains throws
            // IllegalArgumentException naming the input.
            return Arrays.stream(values()).filter(m -> (m.matches(name))).findAny().orElseThrow(() -> new IllegalArgumentException("PoaAction not known: " + name));
        }
    }
}
