/*
 * Models the run instruction that Jackson reads from and writes to JSON. It holds an experiment
 * setup plus nested settings for sharing, SSH key sources, deletion on failure and manifest and
 * ansible output, along with ESpec log outputs. The public JSON creator fills every absent
 * property from a default instance built by the private boolean constructor, so each getter marked
 * non-null has a value even for sparse input. The nested classes follow the same pattern: a
 * no-argument default paired with a creator that falls back to it field by field. getActionOfClass
 * and getSlice are kept out of JSON and derive their results from a constant or the stored
 * experiment.
 */
package be.zalbera.ilabt.jfed.ui.cli2.instruction;

import be.zalbera.ilabt.jfed.experiment.setup.ExperimentSetupConfig;
import be.zalbera.ilabt.jfed.experiment.setup.config.ProvidedContentRequestRSpec;
import be.zalbera.ilabt.jfed.experiment.setup.config.Provision;
import be.zalbera.ilabt.jfed.experiment.setup.config.RequestRSpec;
import be.zalbera.ilabt.jfed.experiment.setup.config.Slice;
import be.zalbera.ilabt.jfed.experiment.setup.config.WaitForReady;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Every field is final and set once in a constructor, and the JSON creator replaces any null with
 * a default.
 */
public class RunInstruction extends Instruction implements EspecLoggingInstruction {

    @Nonnull
    private final ExperimentSetupConfig experiment;
    @Nonnull
    private final ShareWith shareWith;
    @Nonnull
    private final SshKeySource sshKeys;
    @Nonnull
    private final DeleteOn deleteOn;
    @Nonnull
    private final ExperimentOutput output;
    /**
     * Exposed through the EspecLoggingInstruction override; when absent from JSON it becomes a
     * one-element list holding a default ESpecExecuteLogOutput.
     */
    @Nonnull
    private final List<ESpecExecuteLogOutput> eSpecExecuteLogOutputs;



    /**
     * Flags for which sources contribute SSH keys, plus extra usernames and keys; the default
     * turns all four flags on and uses empty immutable lists.
     */
    public static class SshKeySource {

        private final boolean userCert;
        private final boolean userKeys;
        private final boolean shareWith;
        private final boolean rspec;
        @Nonnull
        private final List<String> extraUsernames;
        @Nonnull
        private final List<String> extraKeys;

        public SshKeySource() {
            this.userCert = true;
            this.userKeys = true;
            this.shareWith = true;
            this.rspec = true;
            this.extraUsernames = Collections.emptyList();
            this.extraKeys = Collections.emptyList();
        }

        /**
         * Each null property takes its value from a fresh default instance, so {"rspec": false}
         * yields userCert, userKeys and shareWith true, rspec false and two empty lists. Lists
         * that are supplied are stored as given, so the caller shares them.
         */
        @JsonCreator
        public SshKeySource(@JsonProperty("userCert") @Nullable Boolean userCert,
                     @JsonProperty("userKeys") @Nullable Boolean userKeys,
                     @JsonProperty("shareWith") @Nullable Boolean shareWith,
                     @JsonProperty("rspec") @Nullable Boolean rspec,
                     @JsonProperty("extraUsernames") @Nullable List<String> extraUsernames,
                     @JsonProperty("extraKeys") @Nullable List<String> extraKeys) {
            this.userCert = (userCert == null ? new SshKeySource().userCert : userCert);
            this.userKeys = (userKeys == null ? new SshKeySource().userKeys : userKeys);
            this.shareWith = (shareWith == null ? new SshKeySource().shareWith : shareWith);
            this.rspec = (rspec == null ? new SshKeySource().rspec : rspec);
            this.extraUsernames = (extraUsernames == null ? new SshKeySource().extraUsernames : extraUsernames);
            this.extraKeys = (extraKeys == null ? new SshKeySource().extraKeys : extraKeys);
        }

        @JsonProperty
        public boolean isUserCert() {
            return userCert;
        }

        @JsonProperty
        public boolean isUserKeys() {
            return userKeys;
        }

        @JsonProperty
        public boolean isShareWith() {
            return shareWith;
        }

        @JsonProperty
        public boolean isRspec() {
            return rspec;
        }

        @Nonnull
        @JsonProperty
        public List<String> getExtraUsernames() {
            return extraUsernames;
        }

        @Nonnull
        @JsonProperty
        public List<String> getExtraKeys() {
            return extraKeys;
        }
    }

    /**
     * Users to share with and whether project members are included; the no-argument default shares
     * with nobody.
     */
    public static class ShareWith {

        @Nonnull
        private final List<String> users;
        private final boolean projectMembers;

        /**
         * Because projectMembers is a primitive, Jackson reads a missing value as false. The users
         * list is passed through unchecked, or is empty when absent.
         */
        @JsonCreator
        public ShareWith(@JsonProperty("users") @Nonnull  List<String> users,
                      @JsonProperty("projectMembers") boolean projectMembers) {
            this.users = users == null ? Collections.<String>emptyList() : users;
            this.projectMembers = projectMembers;
        }

        public ShareWith() {
            this.users = Collections.emptyList();
            this.projectMembers = false;
        }

        @Nonnull
        @JsonProperty
        public List<String> getUsers() {
            return users;
        }

        @JsonProperty
        public boolean isProjectMembers() {
            return projectMembers;
        }
    }

    /**
     * Per-stage switches for deletion after a failure; in the default only failCreate is true.
     */
    public static class DeleteOn {
        private final boolean failCreate;
        private final boolean failBecomeReady;
        private final boolean failConnectivityTest;
        private final boolean failLinkTest;
        private final boolean failESpec;

        /**
         * A missing or null property falls back to the no-argument default, so an empty object
         * gives failCreate true and the other four false; failCreate is only turned off by an
         * explicit false.
         */
        @JsonCreator
        public DeleteOn(@JsonProperty("failCreate") @Nullable Boolean failCreate,
                  @JsonProperty("failBecomeReady") @Nullable Boolean failBecomeReady,
                  @JsonProperty("failConnectivityTest") @Nullable Boolean failConnectivityTest,
                  @JsonProperty("failLinkTest") @Nullable Boolean failLinkTest,
                  @JsonProperty("failESpec") @Nullable Boolean failESpec
                          ) {
            this.failCreate =  (failCreate == null ? new RunInstruction.DeleteOn().failCreate : failCreate);
            this.failBecomeReady =  (failBecomeReady == null ? new RunInstruction.DeleteOn().failBecomeReady : failBecomeReady);
            this.failConnectivityTest =  (failConnectivityTest == null ? new RunInstruction.DeleteOn().failConnectivityTest : failConnectivityTest);
            this.failLinkTest =  (failLinkTest == null ? new RunInstruction.DeleteOn().failLinkTest : failLinkTest);
            this.failESpec =  (failESpec == null ? new RunInstruction.DeleteOn().failESpec : failESpec);
        }

        public DeleteOn() {
            this.failCreate = true;
            this.failBecomeReady = false;
            this.failConnectivityTest = false;
            this.failLinkTest = false;
            this.failESpec = false;
        }

        @JsonProperty
        public boolean isFailCreate() {
            return failCreate;
        }

        @JsonProperty
        public boolean isFailBecomeReady() {
            return failBecomeReady;
        }

        @JsonProperty
        public boolean isFailConnectivityTest() {
            return failConnectivityTest;
        }

        @JsonProperty
        public boolean isFailLinkTest() {
            return failLinkTest;
        }

        @JsonProperty
        public boolean isFailESpec() {
            return failESpec;
        }
    }

    /**
     * Manifest target and location and the ansible directory; any of the three may be null, as in
     * the demo instance.
     */
    public static class ExperimentOutput {
        @Nullable
        private final OutputTarget manifestTarget;
        @Nullable
        private final String manifestLocation;
        private final String ansibleDir;

        public ExperimentOutput(@JsonProperty("manifestTarget") @Nullable OutputTarget manifestTarget,
                                @JsonAlias("manifestFile") @JsonProperty("manifestLocation") @Nullable String manifestLocation,
                                @JsonProperty("ansibleDir") @Nullable String ansibleDir) {
            this.manifestLocation = manifestLocation;
            // Target resolution: an explicit target wins, otherwise a location alone implies FILE,
            // so {"manifestFile": "m.rspec"} (via the alias) gives location m.rspec and target
            // FILE; with neither value the target stays null.
            this.manifestTarget = manifestTarget != null ?
                    manifestTarget :
                    (manifestLocation != null ?
                            OutputTarget.FILE :
                            null);
            this.ansibleDir = ansibleDir;

            // Tests the target as passed, not the resolved one, so only an explicit target without
            // a location throws; a FILE derived from a location always has that location.
            if (manifestTarget != null && manifestLocation == null)
                throw new IllegalArgumentException("manifestLocation may not be bull when manifestTarget==" + manifestTarget);
        }

        /**
         * With demo true all three values stay null; with demo false the manifest goes to
         * manifest.rspec as a FILE target and the ansible directory is under /tmp.
         */
        public ExperimentOutput(boolean demo) {
            if (demo) {
                this.manifestLocation = null;
                this.manifestTarget = null;
                this.ansibleDir = null;
            } else {
                this.manifestLocation = "manifest.rspec";
                this.manifestTarget = OutputTarget.FILE;
                this.ansibleDir = "/tmp/ansible_files/";
            }
        }
        /**
         * The default RunInstruction uses this constructor, so an absent output property in JSON
         * gets the non-demo file defaults.
         */
        public ExperimentOutput() {
            this(false);
        }

        @Nullable
        @JsonProperty
        public OutputTarget getManifestTarget() {
            return manifestTarget;
        }

        @Nullable
        @JsonProperty
        public String getManifestLocation() {
            return manifestLocation;
        }

        @JsonProperty
        public String getAnsibleDir() {
            return ansibleDir;
        }

    }

    /**
     * Jackson entry point. The common properties go to Instruction. Each null
     * RunInstruction-specific property is replaced by the matching field of a new
     * RunInstruction(false), which builds a whole default instance for each missing field. For
     * example, JSON with only action and experiment gets the default ShareWith, SshKeySource,
     * DeleteOn and ExperimentOutput and the one-element default log list.
     */
    @JsonCreator
    public RunInstruction(@JsonProperty("action") @Nonnull Action action,
                          @JsonProperty("user") @Nullable User user,
                          @JsonProperty("actionOutputs") @Nullable List<ActionOutput> actionOutputs,
                          @JsonProperty("debugOutputs") @Nullable List<DebugOutput> debugOutputs,
                          @JsonProperty("callOutputs") @Nullable List<CallOutput> callOutputs,
                          @JsonProperty("eSpecExecuteLogOutputs") @Nullable List<ESpecExecuteLogOutput> eSpecExecuteLogOutputs,
                          @JsonProperty("proxy") @Nullable ProxySettings proxy,
                          @JsonProperty("experiment") @Nullable ExperimentSetupConfig experiment,
                          @JsonProperty("shareWith") @Nullable ShareWith shareWith,
                          @JsonProperty("sshKeys") @Nullable SshKeySource sshKeys,
                          @JsonProperty("deleteOn") @Nullable DeleteOn deleteOn,
                          @JsonProperty("output")  @Nullable ExperimentOutput output) {
        super(action, user, actionOutputs, debugOutputs, callOutputs, proxy);
        this.experiment = (experiment==null ? new RunInstruction(false).experiment : experiment); //use experiment from default instruction
        this.shareWith = (shareWith==null ? new RunInstruction(false).shareWith : shareWith); //use shareWith from default instruction
        this.sshKeys = (sshKeys==null ? new RunInstruction(false).sshKeys : sshKeys); //use sshKeys from default instruction
        this.deleteOn = (deleteOn==null ? new RunInstruction(false).deleteOn : deleteOn); //use deleteOn from default instruction
        this.output = (output==null ? new RunInstruction(false).output : output); //use output from default instruction
        this.eSpecExecuteLogOutputs = (eSpecExecuteLogOutputs==null ? new RunInstruction(false).eSpecExecuteLogOutputs : eSpecExecuteLogOutputs);
    }



    /**
     * The JSON creator calls this with false for each missing field; true gives a sample. The
     * slice, waitForReady and provision locals feed only the demo experiment, which also inlines a
     * small request RSpec. The non-demo experiment comes from ExperimentSetupConfig's no-argument
     * constructor.
     */
    @SuppressWarnings("SameParameterValue")
    private RunInstruction(boolean demo) {
        //note: this constructor is also used to generate default instruction
        super(Action.RUN, demo);
        Slice slice = new Slice("myExp1", false, false, 120L, null, true, Slice.ProjectSource.PROVIDED, true,"myProject");
        WaitForReady waitForReady = new WaitForReady(30L,  null, true);
        Provision provision = new Provision(null, true, null);

        this.experiment = demo ?
                new ExperimentSetupConfig(slice,
                        new ProvidedContentRequestRSpec(RequestRSpec.RequestRSpecSource.PROVIDE_CONTENT, "<rspec type=\"request\">\n   <node>\n      <!--my_rspec-->\n   </node>\n</rspec>\n", false, "urn:publicid:IDN+example.com+authority+am", false, false),
                        null,
                        provision,
                        waitForReady,
                        null,
                        true
                ) :
                new ExperimentSetupConfig();
        // The nested settings use their defaults whatever demo is.
        this.shareWith = new ShareWith();
        this.sshKeys = new SshKeySource();
        this.deleteOn = new DeleteOn();
        this.output = new ExperimentOutput();

        // Both branches give an immutable single-element list; demo points it at an upload target,
        // while the default uses the no-argument ESpecExecuteLogOutput.
        this.eSpecExecuteLogOutputs = demo ?
                Collections.singletonList(new ESpecExecuteLogOutput(OutputTarget.SOLIDLAB_UPLOAD, "https://localhost/api/v1/result/42")) :
                Collections.singletonList(new ESpecExecuteLogOutput());

    }

    @JsonProperty
    @Nonnull
    public ExperimentSetupConfig getExperiment() {
        return experiment;
    }

    @JsonProperty
    @Nonnull
    public ShareWith getShareWith() {
        return shareWith;
    }

    @JsonProperty
    @Nonnull
    public SshKeySource getSshKeys() {
        return sshKeys;
    }

    @JsonProperty
    @Nonnull
    public DeleteOn getDeleteOn() {
        return deleteOn;
    }

    @JsonProperty
    @Nonnull
    public ExperimentOutput getOutput() {
        return output;
    }

    @Override
    @JsonProperty
    @Nonnull
    public List<ESpecExecuteLogOutput> getESpecExecuteLogOutputs() {
        return eSpecExecuteLogOutputs;
    }

    /**
     * Delegates to the stored experiment; kept out of JSON, since the slice is reached through
     * experiment.
     */
    @JsonIgnore
    @Nonnull
    public Slice getSlice() {
        return experiment.getSlice();
    }

    /**
     * Always RUN, whatever action was passed to the creator, and kept out of JSON.
     */
    @JsonIgnore
    @Override
    @Nonnull
    public Action getActionOfClass() {
        return Action.RUN;
    }

}
