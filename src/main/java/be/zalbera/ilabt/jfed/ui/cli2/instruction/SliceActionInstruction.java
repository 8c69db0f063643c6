/*
 * Instruction for one action on an existing slice: a required SliceAction chosen by name, plus an
 * optional ESpec, with the slice and shared fields held in InstructionWithSlice. SliceAction
 * parsing works like PoaInstruction.PoaAction: canonical aliases are matched after trimming,
 * lowercasing and dropping spaces, underscores and hyphens. Unlike PoaAction, it does not strip a
 * leading "geni".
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
 * Instruction for instructing the jfed CLI 2 to run a single action on an existing slice
 */
public class SliceActionInstruction extends InstructionWithSlice {
    @Nonnull
    private final SliceAction sliceAction;
    @Nullable
    private final ExperimentSetupConfig.ESpec espec;
    @JsonCreator
    public SliceActionInstruction(
            @JsonProperty("action") @Nonnull Action action,
            @JsonProperty("user") @Nullable User user,
            @JsonProperty("actionOutputs") @Nullable List<ActionOutput> actionOutputs,
            @JsonProperty("debugOutputs") @Nullable List<DebugOutput> debugOutputs,
            @JsonProperty("callOutputs") @Nullable List<CallOutput> callOutputs,
            @JsonProperty("proxy") @Nullable ProxySettings proxy,
            @JsonProperty("slice") @Nullable ExperimentSetupConfig.Slice slice,
                                @JsonProperty("sliceAction") @Nonnull SliceAction sliceAction,
                                @JsonProperty("espec") @Nullable ExperimentSetupConfig.ESpec espec) {
        super(action,user,actionOutputs,debugOutputs,callOutputs,proxy,slice);
        // The annotation does not enforce non-null, so a missing "sliceAction" key is rejected
        // here with IllegalArgumentException.
        if (sliceAction == null) {
            throw new IllegalArgumentException("sliceAction is required");
        }
        this.sliceAction = sliceAction;
        this.espec = espec;
    }

    private SliceActionInstruction(boolean demo) {
        super(Action.SLICEACTION,demo,true);
        // Both branches choose RerunESpec. The demo flag only decides whether espec is an example
        // PROVIDE_DIR ESpec for "/tmp/my-espec/" or null.
        this.sliceAction = demo ? SliceAction.RerunESpec : SliceAction.RerunESpec;
        this.espec = demo ? new ExperimentSetupConfig.ESpec(
                ExperimentSetupConfig.ESpecSource.PROVIDE_DIR,
                "/tmp/my-espec/",
                null
        ) : null;
    }

    @JsonProperty
    @Nonnull
    public SliceAction getSliceAction() {
        return sliceAction;
    }

    @JsonProperty("espec")
    @Nullable
    public ExperimentSetupConfig.ESpec getEspec() {
        return espec;
    }

    @JsonIgnore
    @Nonnull
    @Override
    public Action getActionOfClass() {
        return Action.SLICEACTION;
    }

    public enum SliceAction {
        LinkTest,
        ConnectivityTest("runConnectivityTest"),
        RerunESpec("espec", "runEspec");

        private final Set<String> names;

        /**
         * LinkTest has no aliases, so its set is just "linktest". RerunESpec accepts "espec",
         * "runespec" and "rerunespec".
         */
        SliceAction(@Nullable String... names) {
            this.names = names == null ? Collections.singleton(canonized(name())) : Stream.concat(Arrays.stream(names), Stream.of(name()))
                    .map(SliceAction::canonized)
                    .collect(Collectors.toSet());
        }

        public static String canonized(String name) {
            // Example: " Run_ESpec " is trimmed and lowercased to "run_espec", then loses the
            // underscore to become "runespec", which matches RerunESpec. A "geni" prefix is kept
            // here.
            return name.trim().toLowerCase().replaceAll("[ _-]", "");
        }

        public boolean matches(@Nonnull String name) {
            return names.contains(canonized(name));
        }

        @JsonCreator
        public static SliceAction parse(@Nonnull String name) {
            // Throws IllegalArgumentException with the given name when no constant's alias set
            // holds its canonical form.
            return Arrays.stream(values()).filter(m -> (m.matches(name))).findAny().orElseThrow(() -> new IllegalArgumentException("SliceAction not known: " + name));
        }
    }
}
