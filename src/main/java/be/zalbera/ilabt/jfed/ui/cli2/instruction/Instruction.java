/*
 * Defines the polymorphic base of all CLI 2 instructions: Jackson reads the "action" property,
 * picks the registered subclass by that name and calls its @JsonCreator constructor, which hands
 * the shared parts to this class. The base constructor checks the declared action against the
 * subclass's getActionOfClass and fills defaults for missing outputs, so the list getters never
 * return null. On writing, NON_NULL drops a missing user or proxy, and getActionOfClass is hidden
 * so only "action" names the type.
 */
package be.zalbera.ilabt.jfed.ui.cli2.instruction;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One CLI 2 instruction, as read from a YAML or JSON file. The "action" property picks the subclass.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "action", visible = true)
@JsonSubTypes({
        // Each name must equal an Action constant's name; with EXISTING_PROPERTY and visible=true
        // the "action" value both picks the subclass and still reaches the constructor as its
        // action argument, so LOGIN builds a SshInstruction and SSHLOGIN a SshShellInstruction.
        @JsonSubTypes.Type(value = UserInfoInstruction.class, name = "USERINFO"),
        @JsonSubTypes.Type(value = SliceInfoInstruction.class, name = "SLICEINFO"),
        @JsonSubTypes.Type(value = SliceActionInstruction.class, name = "SLICEACTION"),
        @JsonSubTypes.Type(value = RunInstruction.class, name = "RUN"),
        @JsonSubTypes.Type(value = CreateSliceInstruction.class, name = "CREATESLICE"),
        @JsonSubTypes.Type(value = ListResourcesInstruction.class, name = "LISTRESOURCES"),
        @JsonSubTypes.Type(value = ManifestInstruction.class, name = "MANIFEST"),
        @JsonSubTypes.Type(value = DeleteInstruction.class, name = "DELETE"),
        @JsonSubTypes.Type(value = PoaInstruction.class, name = "POA"),
        @JsonSubTypes.Type(value = RenewInstruction.class, name = "RENEW"),
        @JsonSubTypes.Type(value = SliceCredentialInstruction.class, name = "SLICECREDENTIAL"),
        @JsonSubTypes.Type(value = SshInstruction.class, name = "LOGIN"),
        @JsonSubTypes.Type(value = SshShellInstruction.class, name = "SSHLOGIN"),
        @JsonSubTypes.Type(value = SshExecInstruction.class, name = "SSHEXEC"),
        @JsonSubTypes.Type(value = SshFetchInstruction.class, name = "SSHFETCH"),
        @JsonSubTypes.Type(value = DecryptPemInstruction.class, name = "DECRYPTPEM")
})
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class Instruction {
    // Read from the "action" text by constant name; niceName is only a human description and is
    // not what the file contains.
    public enum Action {
        USERINFO("Show user info"),
        SLICEINFO("Show slice info"),
        SLICEACTION("Perform an action on a slice (link test, rerun ESpec, connectivity test)"),
        RUN("Run an experiment"),
        CREATESLICE("Create a slice"),
        LISTRESOURCES("List resources of a testbed"),
        MANIFEST("Get the manifest RSpec of a slice"),
        DELETE("Delete a slice's resources"),
        POA("Perform an operational action on slivers"),
        RENEW("Renew a slice"),
        SLICECREDENTIAL("Get the slice credential"),
        LOGIN("SSH login to a node (or show the SSH command)"),
        SSHLOGIN("SSH shell on a node (or show the SSH command)"),
        SSHEXEC("Execute a command on nodes over SSH"),
        SSHFETCH("Fetch a file from nodes over SSH"),
        DECRYPTPEM("Decrypt the user PEM file");

        @Nonnull
        private final String niceName;

        Action(@Nonnull String niceName) {
            this.niceName = niceName;
        }

        @Nonnull
        public String getNiceName() {
            return niceName;
        }
    }

    /** Use the jFed proxy for API calls and/or for SSH. */
    public static class ProxySettings {
        /**
         * Both flags are primitives, so a missing "api" or "ssh" key reads as false.
         */
        private final boolean api;
        private final boolean ssh;

        @JsonCreator
        public ProxySettings(@JsonProperty("api") boolean api, @JsonProperty("ssh") boolean ssh) {
            this.api = api;
            this.ssh = ssh;
        }

        @JsonProperty
        public boolean isApi() {
            return api;
        }

        @JsonProperty
        public boolean isSsh() {
            return ssh;
        }
    }

    @Nonnull
    private final Action action;
    @Nullable
    private final User user;
    @Nonnull
    private final List<ActionOutput> actionOutputs;
    @Nonnull
    private final List<DebugOutput> debugOutputs;
    @Nonnull
    private final List<CallOutput> callOutputs;
    @Nullable
    private final ProxySettings proxy;

    /**
     * Missing outputs default to text action output on stdout (as the wizard tells) and no debug or call outputs.
     */
    protected Instruction(@Nonnull Action action, @Nullable User user, @Nullable List<ActionOutput> actionOutputs,
                          @Nullable List<DebugOutput> debugOutputs, @Nullable List<CallOutput> callOutputs,
                          @Nullable ProxySettings proxy) {
        // getActionOfClass is virtual, so this compares against the concrete class's constant; for
        // example a DecryptPemInstruction built with USERINFO throws here before any field is set.
        if (action != getActionOfClass()) {
            throw new IllegalArgumentException("action " + action + " does not match " + getActionOfClass());
        }
        this.action = action;
        this.user = user;
        // An absent list yields one TXT output on STDOUT, but an explicit empty list is kept, so
        // that instruction prints no action output at all; the default lists are immutable, while
        // a caller's list is stored as given.
        this.actionOutputs = actionOutputs == null
                ? Collections.singletonList(new ActionOutput(ActionOutput.Format.TXT, OutputTarget.STDOUT, null)) : actionOutputs;
        this.debugOutputs = debugOutputs == null ? Collections.emptyList() : debugOutputs;
        this.callOutputs = callOutputs == null ? Collections.emptyList() : callOutputs;
        this.proxy = proxy;
    }

    /** Example instruction: a demo user PEM and the default outputs. */
    protected Instruction(@Nonnull Action action, boolean demo) {
        // With demo false every optional part is null and the defaults above apply; with demo true
        // the user reads login.pem and asks for its password interactively.
        this(action, demo ? new User(Collections.singletonList("login.pem"), User.PasswordMethod.INTERACTIVE, null, null) : null,
                null, null, null, null);
    }

    @JsonProperty
    @Nonnull
    public Action getAction() {
        return action;
    }

    @JsonProperty
    @Nullable
    public User getUser() {
        return user;
    }

    @JsonProperty
    @Nonnull
    public List<ActionOutput> getActionOutputs() {
        return actionOutputs;
    }

    @JsonProperty
    @Nonnull
    public List<DebugOutput> getDebugOutputs() {
        return debugOutputs;
    }

    @JsonProperty
    @Nonnull
    public List<CallOutput> getCallOutputs() {
        return callOutputs;
    }

    @JsonProperty
    @Nullable
    public ProxySettings getProxy() {
        return proxy;
    }

    // Each concrete subclass returns its own constant; the base constructor uses it to validate
    // the parsed action.
    @JsonIgnore
    @Nonnull
    public abstract Action getActionOfClass();
}
