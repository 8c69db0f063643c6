/*
 * Instruction for running a whole experiment. It holds an ExperimentSetupConfig plus settings for
 * sharing, SSH key sources and deletion on failure, on top of the shared instruction fields in
 * Instruction. Each nested settings class follows one pattern: a Jackson creator takes nullable
 * values and fills every null from a freshly built default instance. RunInstruction itself takes
 * its defaults from its private constructor with demo false, which gives an empty
 * ExperimentSetupConfig and default ShareWith, SshKeySource and DeleteOn. With demo true, that
 * constructor fills in a complete example experiment instead.
 */
package be.zalbera.ilabt.jfed.ui.cli2.instruction;

import be.zalbera.ilabt.jfed.experiment.setup.ExperimentSetupConfig;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Instruction for instructing the jfed CLI 2 to run an experiment
 */
public class RunInstruction extends Instruction {
    /**
     * Never null after construction: it holds either the JSON value or a default new
     * ExperimentSetupConfig().
     */
    @Nonnull
    private final ExperimentSetupConfig experiment;
    @Nonnull
    private final ShareWith shareWith;
    @Nonnull
    private final SshKeySource sshKeys;
    @Nonnull
    private final DeleteOn deleteOn;

    @JsonCreator
    public RunInstruction(
            @JsonProperty("action") @Nonnull Action action,
            @JsonProperty("user") @Nullable User user,
            @JsonProperty("actionOutputs") @Nullable List<ActionOutput> actionOutputs,
            @JsonProperty("debugOutputs") @Nullable List<DebugOutput> debugOutputs,
            @JsonProperty("callOutputs") @Nullable List<CallOutput> callOutputs,
            @JsonProperty("proxy") @Nullable ProxySettings proxy,

            @JsonProperty("experiment") @Nullable ExperimentSetupConfig experiment,
            @JsonProperty("shareWith") @Nullable ShareWith shareWith,
            @JsonProperty("sshKeys") @Nullable SshKeySource sshKeys,
            @JsonProperty("deleteOn") @Nullable DeleteOn deleteOn) {
        super(action,user,actionOutputs,debugOutputs,callOutputs,proxy);
        // Each null argument runs the whole private constructor again, including building its
        // example slice objects, and then reads one field. For example, JSON with only
        // "experiment" gets default ShareWith, SshKeySource and DeleteOn.
        this.experiment = experiment == null ? new RunInstruction(false).experiment : experiment;
        this.shareWith = shareWith == null ? new RunInstruction(false).shareWith : shareWith;
        this.sshKeys = sshKeys == null ? new RunInstruction(false).sshKeys : sshKeys;
        this.deleteOn = deleteOn == null ? new RunInstruction(false).deleteOn : deleteOn;
    }

    /**
     * Called by the JSON creator with demo false to obtain default field values.
     */
    private RunInstruction(boolean demo) {
        super(Action.RUN,demo);

        // These example objects are built on every call, demo or not, but they only feed the
        // experiment when demo is true. Their values are passed by position, so each value's
        // meaning is fixed by the ExperimentSetupConfig constructor signatures.
        ExperimentSetupConfig.Slice demoSlice = new ExperimentSetupConfig.Slice(
                "myExp1",
                false,
                false,
                120L,
                true,
                ExperimentSetupConfig.ProjectSource.PROVIDED,
                true,
                "myProject"
        );
        ExperimentSetupConfig.WaitForReady demoWaitForReady = new ExperimentSetupConfig.WaitForReady(
                30L,
                null,
                true
        );

        ExperimentSetupConfig.Provision demoProvision = new ExperimentSetupConfig.Provision(
                null,
                true
        );

        // With demo false, the experiment is a plain new ExperimentSetupConfig(). With demo true,
        // it combines the example slice, a request RSpec provided as inline content, and the
        // example provision and wait-for-ready parts, with null in two slots.
        this.experiment = demo ? new ExperimentSetupConfig(
                demoSlice,
                     new ExperimentSetupConfig.ProvidedContentRequestRSpec(
                             ExperimentSetupConfig.RequestRSpecSource.PROVIDE_CONTENT,
                             "<rspec type=\"request\">\n" +
                                     "   <node>\n" +
                                     "      <!--my_rspec-->\n" +
                                     "   </node>\n" +
                                     "</rspec>\n",
                             false,
                             "urn:publicid:IDN+example.com+authority+am",
                             false,
                             false),

                     null,
                demoProvision,
                demoWaitForReady,
                null,

                true
        ) : new ExperimentSetupConfig();

        // These three are defaults whatever the demo flag is.
        this.shareWith = new ShareWith();
        this.sshKeys = new SshKeySource();
        this.deleteOn = new DeleteOn();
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

    @JsonIgnore
    @Nonnull
    public ExperimentSetupConfig.Slice getSlice() {
        return experiment.getSlice();
    }

    /**
     * Reports RUN whatever action was parsed; not serialized.
     */
    @JsonIgnore
    @Nonnull
    @Override
    public Action getActionOfClass() {
        return Action.RUN;
    }

    /**
     * Flags and lists that select SSH key sources. By default all four flags are true and both
     * lists are empty.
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

        @JsonCreator
        public SshKeySource(@JsonProperty("userCert") @Nullable Boolean userCert,
                            @JsonProperty("userKeys") @Nullable Boolean userKeys,
                            @JsonProperty("shareWith") @Nullable Boolean shareWith,
                            @JsonProperty("rspec") @Nullable Boolean rspec,
                            @JsonProperty("extraUsernames") @Nullable List<String> extraUsernames,
                            @JsonProperty("extraKeys") @Nullable List<String> extraKeys) {
            // Example: JSON {"rspec": false} gives userCert, userKeys and shareWith true, rspec
            // false, and two empty lists. Lists that are given are stored by reference, not
            // copied.
            this.userCert = userCert == null ? new SshKeySource().userCert : userCert;
            this.userKeys = userKeys == null ? new SshKeySource().userKeys : userKeys;
            this.shareWith = shareWith == null ? new SshKeySource().shareWith : shareWith;
            this.rspec = rspec == null ? new SshKeySource().rspec : rspec;
            this.extraUsernames = extraUsernames == null ? new SshKeySource().extraUsernames : extraUsernames;
            this.extraKeys = extraKeys == null ? new SshKeySource().extraKeys : extraKeys;
        }
        /* default/demo constructor */
        public SshKeySource() {
            this.userCert = true;
            this.userKeys = true;
            this.shareWith = true;
            this.rspec = true;
            // Collections.emptyList() is immutable, so callers cannot add to the default lists.
            this.extraUsernames = Collections.emptyList();
            this.extraKeys = Collections.emptyList();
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

        @JsonProperty
        @Nonnull
        public List<String> getExtraUsernames() {
            return extraUsernames;
        }

        @JsonProperty
        @Nonnull
        public List<String> getExtraKeys() {
            return extraKeys;
        }
    }

    /**
     * Usernames to share with plus a projectMembers flag; the defaults are no users and false.
     */
    public static class ShareWith {
        @Nonnull
        private final List<String> users;
        private final boolean projectMembers;

        /**
         * projectMembers is primitive; when absent, Jackson fills in false by default. users is
         * stored as given, or as an empty list when absent.
         */
        @JsonCreator
        public ShareWith(@JsonProperty("users") @Nonnull List<String> users,
                         @JsonProperty("projectMembers") boolean projectMembers) {
            // The null check covers a missing "users" key despite @Nonnull; the empty list put in
            // its place is immutable.
            this.users = users == null ? Collections.<String>emptyList() : users;
            this.projectMembers = projectMembers;
        }
        public ShareWith() {
            users = Collections.emptyList();
            projectMembers = false;
        }

        @JsonProperty
        @Nonnull
        public List<String> getUsers() {
            return users;
        }

        @JsonProperty
        public boolean isProjectMembers() {
            return projectMembers;
        }
    }

    /**
     * Five flags named after failure stages; only failCreate defaults to true.
     */
    public static class DeleteOn {
        private final boolean failCreate;
        private final boolean failBecomeReady;
        private final boolean failConnectivityTest;
        private final boolean failLinkTest;
        private final boolean failESpec;

        @JsonCreator
        public DeleteOn(@JsonProperty("failCreate") @Nullable Boolean failCreate,
                        @JsonProperty("failBecomeReady") @Nullable Boolean failBecomeReady,
                        @JsonProperty("failConnectivityTest") @Nullable Boolean failConnectivityTest,
                        @JsonProperty("failLinkTest") @Nullable Boolean failLinkTest,
                        @JsonProperty("failESpec") @Nullable Boolean failESpec) {
            // Each null falls back to the no-arg defaults, so {"failLinkTest": true} gives
            // failCreate true, failLinkTest true and the other three false.
            this.failCreate = failCreate == null ? new DeleteOn().failCreate : failCreate;
            this.failBecomeReady = failBecomeReady == null ? new DeleteOn().failBecomeReady : failBecomeReady;
            this.failConnectivityTest = failConnectivityTest == null ? new DeleteOn().failConnectivityTest : failConnectivityTest;
            this.failLinkTest = failLinkTest == null ? new DeleteOn().failLinkTest : failLinkTest;
            this.failESpec = failESpec == null ? new DeleteOn().failESpec : failESpec;
        }
        /* default/demo constructor */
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
}
