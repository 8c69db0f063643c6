/*
 * Describes an action run on an existing slice: a link test, a connectivity test or an ESpec
 * rerun, chosen by a SliceAction that is parsed leniently from JSON text. The creator hands the
 * common and slice fields to InstructionWithSlice, requires sliceAction, keeps espec as given
 * (possibly null), and fills missing log outputs from a default instance built by the private
 * boolean constructor.
 */
package be.zalbera.ilabt.jfed.ui.cli2.instruction;

import be.zalbera.ilabt.jfed.experiment.setup.ExperimentSetupConfig.Slice;
import be.zalbera.ilabt.jfed.experiment.setup.config.ESpec;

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

public class SliceActionInstruction extends InstructionWithSlice implements EspecLoggingInstruction {

    /**
     * Each constant accepts its own name plus any aliases, all compared in canonized form.
     */
    public enum SliceAction {
        LinkTest,
        ConnectivityTest("runConnectivityTest"),
        RerunESpec("espec", "runEspec");

        private final Set<String> names;

        /**
         * Builds the accepted-name set from the aliases plus the constant name. RerunESpec gets
         * {espec, runespec, rerunespec}; LinkTest passes no aliases, so it receives an empty
         * varargs array and ends up with only {linktest}.
         */
        SliceAction(@Nullable String ...names) {
            this.names = names==null
                                ? Collections.singleton(canonized(name()))
                                : Stream.concat(Arrays.stream(names), Stream.of(name()))
                                        .map(SliceAction::canonized)
                                        .collect(Collectors.toSet());
        }

        /**
         * Trims, lowercases and removes spaces, underscores and hyphens, so " Run_Espec " becomes
         * runespec.
         */
        public static String canonized(String name) {
            return name.trim()
                    .toLowerCase()
                    .replaceAll("[ _-]", "");
        }

        public boolean matches(@Nonnull String s) {
            return names.contains(canonized(s));
        }

        /**
         * Jackson uses this for sliceAction. The three name sets are disjoint, so at most one
         * constant matches, and unknown text such as "ping" throws IllegalArgumentException.
         */
        @JsonCreator
        public static SliceAction parse(@Nonnull String s) {
            return Arrays.stream(SliceAction.values())
                    .filter(m -> m.matches(s))
                    .findAny()
                    .orElseThrow(()-> new IllegalArgumentException("SliceAction not known: " + s));
        }
    }

    @Nonnull
    private final SliceAction sliceAction;

    @Nonnull
    private final List<ESpecExecuteLogOutput> eSpecExecuteLogOutputs;

    @Nullable
    private final ESpec espec;

    @JsonCreator
    public SliceActionInstruction(
                                  @JsonProperty("action") @Nonnull Action action,
                                  @JsonProperty("user") @Nullable User user,
                                  @JsonProperty("actionOutputs") @Nullable List<ActionOutput> actionOutputs,
                                  @JsonProperty("debugOutputs") @Nullable List<DebugOutput> debugOutputs,
                                  @JsonProperty("callOutputs") @Nullable List<CallOutput> callOutputs,
                                  @JsonProperty("eSpecExecuteLogOutputs") @Nullable  List<ESpecExecuteLogOutput> eSpecExecuteLogOutputs,
                                  @JsonProperty("proxy") @Nullable ProxySettings proxy,
                                  @JsonProperty("slice") @Nullable Slice slice,
                                  @JsonProperty("sliceAction") @Nonnull SliceAction sliceAction,
                                  @JsonProperty("espec") @Nullable ESpec espec,
                                  @JsonProperty("ignoreSliceRecoverTimeout") Boolean ignoreSliceRecoverTimeout) {
        super(action, user, actionOutputs, debugOutputs, callOutputs, proxy, slice, ignoreSliceRecoverTimeout);
        // Jackson passes null for an absent property, so this check makes sliceAction mandatory.
        if (sliceAction==null)
            throw new IllegalArgumentException("sliceAction is required");
        this.sliceAction = sliceAction;
        this.espec = espec;
        // A missing list comes from a fresh default instance, giving one default
        // ESpecExecuteLogOutput.
        this.eSpecExecuteLogOutputs = eSpecExecuteLogOutputs == null ? new SliceActionInstruction(false).eSpecExecuteLogOutputs : eSpecExecuteLogOutputs;
    }

    /**
     * Both branches choose RerunESpec. Demo also sets an ESpec read from a directory and an upload
     * log target, while the default leaves espec null.
     */
    @SuppressWarnings("SameParameterValue")
    private SliceActionInstruction(boolean demo) {
        super(Action.SLICEACTION, demo, true);

        if (demo) {
            this.sliceAction = SliceAction.RerunESpec;
            this.espec = new ESpec(ESpec.ESpecSource.PROVIDE_DIR, "/tmp/my-espec/", null);
            this.eSpecExecuteLogOutputs = Collections.singletonList(new ESpecExecuteLogOutput(OutputTarget.SOLIDLAB_UPLOAD, "https://localhost/api/v1/testenv/42/artifact"));
        } else {
            this.sliceAction = SliceAction.RerunESpec;
            this.espec = null;
            this.eSpecExecuteLogOutputs = Collections.singletonList(new ESpecExecuteLogOutput());
        }

    }

    @JsonProperty
    @Nonnull
    public SliceAction getSliceAction() {
        return sliceAction;
    }

    @Nullable
    @JsonProperty("espec")
    public ESpec getEspec() {
        return espec;
    }

    @JsonProperty
    @Nonnull
    @Override
    public List<ESpecExecuteLogOutput> getESpecExecuteLogOutputs() {
        return eSpecExecuteLogOutputs;
    }

    @JsonIgnore
    @Override
    @Nonnull
    public Action getActionOfClass() {
        return Action.SLICEACTION;
    }

}
