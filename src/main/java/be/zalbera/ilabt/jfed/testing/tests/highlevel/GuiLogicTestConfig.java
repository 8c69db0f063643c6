/*
 * Holds the settings of a high level test that sets up one or more experiments, logs in to their
 * nodes and runs ansible playbooks on them, read from JSON through the @JsonCreator constructors
 * of the outer class and its nested classes. Those constructors give most missing properties a
 * default, so the getters marked @Nonnull never return null. isValid on the outer class calls the
 * checks of the nested parts: bad combinations throw IllegalArgumentException with a "Config
 * Error" message, while a part whose own check fails makes the result false.
 * generateNodeLoginTestStepConfig turns the node login part into a step config, taking keys from
 * the logged in user only when asked to.
 */
package be.zalbera.ilabt.jfed.testing.tests.highlevel;

import be.zalbera.ilabt.jfed.experiment.setup.ExperimentSetupConfig;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.testing.base.ApiTestConfig;
import be.zalbera.ilabt.jfed.testing.base.ApiTestConfigProperty;
import be.zalbera.ilabt.jfed.testing.shared.NodeLoginTestStepConfig;
import be.zalbera.ilabt.jfed.testing.shared.Proxy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Config of {@link GuiLogicTest}: one or more resources (each an experiment made from a request RSpec, obtained in
 * one of several ways as {@link ExperimentSetupConfig.RequestRSpec} says, or from an ESpec; with the slice, provision,
 * wait and cleanup options of {@link ESpecTestConfig}), the node login test, and ansible playbooks run on the nodes whose output is checked and
 * from which values are extracted. A property missing from the JSON keeps its default.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonIgnoreProperties({"@context"})
public class GuiLogicTestConfig implements ApiTestConfig {
    // A default Proxy when the JSON gives none; its own isValid is the first check of this config.
    @Nonnull
    private final Proxy amConnectionProxy;
    @Nonnull
    private final NodeLoginTest nodeLoginTest;
    // Never null, but may be empty when the JSON holds an empty array; isValid then throws.
    @Nonnull
    private final List<Resource> resources;
    @Nonnull
    private final List<AnsibleTest> ansibleTests;

    // Same as reading a JSON object with no properties: one default resource, no ansible tests,
    // and default proxy and node login settings.
    public GuiLogicTestConfig() {
        this(null, null, null, null);
    }

    // Jackson passes null for each property missing from the JSON; each null is replaced by its
    // default below.
    @JsonCreator
    public GuiLogicTestConfig(@Nullable @JsonProperty("amConnectionProxy") Proxy amConnectionProxy,
                              @Nullable @JsonProperty("nodeLoginTest") NodeLoginTest nodeLoginTest,
                              @Nullable @JsonProperty("resources") List<Resource> resources,
                              @Nullable @JsonProperty("ansibleTests") List<AnsibleTest> ansibleTests) {
        this.amConnectionProxy = amConnectionProxy == null ? new Proxy() : amConnectionProxy;
        // A missing nodeLoginTest gives a login test that is enabled, with a 120 s timeout.
        this.nodeLoginTest = nodeLoginTest == null ? new NodeLoginTest() : nodeLoginTest;
        // Only a missing list gets the single default Resource, whose request RSpec comes from
        // RequestRSpec.getDefault; an explicit empty list is kept as it is.
        this.resources = resources == null ? Collections.singletonList(new Resource()) : resources;
        // No ansible tests by default; an empty list adds nothing to the check in isValid.
        this.ansibleTests = ansibleTests == null ? Collections.emptyList() : ansibleTests;
    }

    /** @throws IllegalArgumentException with the config error */
    @JsonIgnore
    public boolean isValid() {
        // && stops early: when the proxy check fails, nodeLoginTest.isValid is not called and its
        // exceptions are not raised.
        boolean res = amConnectionProxy.isValid() && nodeLoginTest.isValid();
        // Unlike most checks in this method, which only turn the result false, an empty resource
        // list throws.
        if (resources.isEmpty())
            throw new IllegalArgumentException("Config Error: no resources");
        // Once res is false the later entries are not checked, so their exceptions are not raised;
        // a null entry makes the result false.
        for (Resource r : resources)
            res = res && r != null && r.isValid();
        for (AnsibleTest a : ansibleTests)
            res = res && a.isValid();
        return res;
    }

    @JsonProperty
    @Nonnull
    public Proxy getAmConnectionProxy() {
        return amConnectionProxy;
    }

    @JsonProperty
    @Nonnull
    public NodeLoginTest getNodeLoginTest() {
        return nodeLoginTest;
    }

    @JsonProperty
    @Nonnull
    public List<Resource> getResources() {
        return resources;
    }

    @JsonProperty
    @Nonnull
    public List<AnsibleTest> getAnsibleTests() {
        return ansibleTests;
    }

    /** The node login step config for these settings (the user's keys, or a random pair). */
    public NodeLoginTestStepConfig generateNodeLoginTestStepConfig(@Nonnull GeniUserProvider geniUserProvider) {
        PublicKey publicKey = null;
        PrivateKey privateKey = null;
        // RANDOM with null keys unless the test user's keys are asked for.
        NodeLoginTestStepConfig.SSHKeySource source = NodeLoginTestStepConfig.SSHKeySource.RANDOM;
        // Only the TEST_USER source is looked at here; any other source leaves RANDOM.
        if (nodeLoginTest.getSshKeys().getSource() == ESpecTestConfig.SSHKeySource.TEST_USER) {
            // Fails with IllegalStateException rather than the config error type, as this depends
            // on the login state, not on the JSON.
            if (!geniUserProvider.isUserLoggedIn())
                throw new IllegalStateException("sshKeys.source TEST_USER needs a logged in user");
            GeniUser user = geniUserProvider.getLoggedInGeniUser();
            source = NodeLoginTestStepConfig.SSHKeySource.PROVIDED;
            publicKey = user.getPublicKey();
            privateKey = user.getPrivateKey();
        }
        // The timeout is handed over in milliseconds: the default 120 s becomes 120000 ms.
        return new NodeLoginTestStepConfig(source, publicKey, privateKey, false, nodeLoginTest.getProxy(),
                nodeLoginTest.getLoginTimeoutSec() * 1000L, nodeLoginTest.getUsername(), null);
    }

    // Settings for logging in to the nodes: enabled by default, a default proxy and SSH key
    // settings, a 120 s timeout and an optional username.
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonIgnoreProperties({"@context"})
    public static class NodeLoginTest {
        private final boolean enabled;
        @Nonnull
        private final Proxy proxy;
        @Nonnull
        private final ESpecTestConfig.SSHKeys sshKeys;
        private final long loginTimeoutSec;
        @Nullable
        private final String username;

        public NodeLoginTest() {
            this(null, null, null, null, null);
        }

        @JsonCreator
        public NodeLoginTest(@Nullable @JsonProperty("enabled") Boolean enabled,
                             @Nullable @JsonProperty("proxy") Proxy proxy,
                             @Nullable @JsonProperty("sshKeys") ESpecTestConfig.SSHKeys sshKeys,
                             @Nullable @JsonProperty("loginTimeoutSec") Long loginTimeoutSec,
                             @Nullable @JsonProperty("username") String username) {
            // A missing enabled means true; only an explicit false turns the login test off.
            this.enabled = enabled == null || enabled;
            this.proxy = proxy == null ? new Proxy() : proxy;
            this.sshKeys = sshKeys == null ? new ESpecTestConfig.SSHKeys() : sshKeys;
            // 120 s by default; zero or a negative value is rejected by isValid.
            this.loginTimeoutSec = loginTimeoutSec == null ? 120 : loginTimeoutSec;
            this.username = username;
        }

        @JsonIgnore
        public boolean isValid() {
            // enabled is not looked at here, so a disabled login test with a bad timeout still
            // fails the config.
            if (loginTimeoutSec <= 0)
                throw new IllegalArgumentException("Config Error: nodeLoginTest.loginTimeoutSec must be > 0");
            return proxy.isValid() && sshKeys.isValid();
        }

        @JsonProperty
        public boolean isEnabled() {
            return enabled;
        }

        @JsonProperty
        @Nonnull
        public Proxy getProxy() {
            return proxy;
        }

        @JsonProperty
        @Nonnull
        public ESpecTestConfig.SSHKeys getSshKeys() {
            return sshKeys;
        }

        @JsonProperty
        public long getLoginTimeoutSec() {
            return loginTimeoutSec;
        }

        @JsonProperty
        @Nullable
        @ApiTestConfigProperty(description = "Login name on the nodes (default: the user's name)")
        public String getUsername() {
            return username;
        }
    }

    /** One experiment of the test: its request RSpec or ESpec, and the options of its steps. */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonIgnoreProperties({"@context"})
    public static class Resource {
        @Nonnull
        private final ESpecTestConfig.Slice slice;
        @Nullable
        private final ExperimentSetupConfig.RequestRSpec requestRSpec;
        // Only one of eSpec and requestRSpec needs to be set; when both are absent the constructor
        // fills in requestRSpec.
        @Nullable
        private final ESpecTestConfig.ESpec eSpec;
        private final boolean overrideESpecRSpec;
        @Nonnull
        private final ESpecTestConfig.Provision provision;
        @Nonnull
        private final ESpecTestConfig.WaitForReady waitForReady;
        @Nonnull
        private final ESpecTestConfig.Cleanup cleanup;

        public Resource() {
            this(null, null, null, null, null, null, null);
        }

        @JsonCreator
        public Resource(@Nullable @JsonProperty("slice") ESpecTestConfig.Slice slice,
                        @Nullable @JsonProperty("requestRSpec") ExperimentSetupConfig.RequestRSpec requestRSpec,
                        @Nullable @JsonProperty("eSpec") ESpecTestConfig.ESpec eSpec,
                        @Nullable @JsonProperty("overrideESpecRSpec") Boolean overrideESpecRSpec,
                        @Nullable @JsonProperty("provision") ESpecTestConfig.Provision provision,
                        @Nullable @JsonProperty("waitForReady") ESpecTestConfig.WaitForReady waitForReady,
                        @Nullable @JsonProperty("cleanup") ESpecTestConfig.Cleanup cleanup) {
            this.slice = slice == null ? new ESpecTestConfig.Slice() : slice;
            // The default request RSpec is used only when neither a requestRSpec nor an eSpec is
            // given; with an eSpec alone requestRSpec stays null, and with both, both are kept.
            this.requestRSpec = requestRSpec == null && eSpec == null ? ExperimentSetupConfig.RequestRSpec.getDefault() : requestRSpec;
            this.eSpec = eSpec;
            // A missing value means false.
            this.overrideESpecRSpec = overrideESpecRSpec != null && overrideESpecRSpec;
            this.provision = provision == null ? new ESpecTestConfig.Provision() : provision;
            this.waitForReady = waitForReady == null ? new ESpecTestConfig.WaitForReady() : waitForReady;
            this.cleanup = cleanup == null ? new ESpecTestConfig.Cleanup() : cleanup;
        }

        @JsonIgnore
        public boolean isValid() {
            // Because the constructor leaves requestRSpec null when only an eSpec is given,
            // setting overrideESpecRSpec needs an explicit requestRSpec as well.
            if (overrideESpecRSpec && (eSpec == null || requestRSpec == null))
                throw new IllegalArgumentException("Config Error: overrideESpecRSpec needs both eSpec and requestRSpec");
            // Provision off with waitForReady on is rejected; the reverse combination is allowed.
            if (!provision.isEnabled() && waitForReady.isEnabled())
                throw new IllegalArgumentException("Config Error: if the Provision step is disabled, waitForReady should be disabled too.");
            // A null requestRSpec or eSpec counts as valid; each part that is present must pass
            // its own check.
            return slice.isValid() && (requestRSpec == null || requestRSpec.isValid()) && (eSpec == null || eSpec.isValid())
                    && provision.isValid() && waitForReady.isValid() && cleanup.isValid();
        }

        @JsonProperty
        @Nonnull
        public ESpecTestConfig.Slice getSlice() {
            return slice;
        }

        @JsonProperty
        @Nullable
        public ExperimentSetupConfig.RequestRSpec getRequestRSpec() {
            return requestRSpec;
        }

        @JsonProperty("eSpec")
        @Nullable
        public ESpecTestConfig.ESpec getESpec() {
            return eSpec;
        }

        @JsonProperty
        @ApiTestConfigProperty(description = "With both an eSpec and a requestRSpec: use the requestRSpec instead of the ESpec's RSpec")
        public boolean getOverrideESpecRSpec() {
            return overrideESpecRSpec;
        }

        @JsonProperty
        @Nonnull
        public ESpecTestConfig.Provision getProvision() {
            return provision;
        }

        @JsonProperty
        @Nonnull
        public ESpecTestConfig.WaitForReady getWaitForReady() {
            return waitForReady;
        }

        @JsonProperty
        @Nonnull
        public ESpecTestConfig.Cleanup getCleanup() {
            return cleanup;
        }
    }

    // How an extracted value is read; TEXT when an ExtractSpec gives no type.
    public enum ExtractDataType {
        TEXT,
        JSON
    }

    /** A value to take from the ansible output: by regex (group 1), or between the delimiters. */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonIgnoreProperties({"@context"})
    public static class ExtractSpec {
        @Nonnull
        private final String name;
        @Nonnull
        private final String delim;
        @Nullable
        private final String startDelim;
        @Nullable
        private final String endDelim;
        @Nullable
        private final String regex;
        @Nonnull
        private final ExtractDataType type;

        // There is no no-argument constructor, so each ExtractSpec comes from JSON or from this
        // call; a null or blank name throws at once, while the JSON is read, not in a later
        // isValid.
        @JsonCreator
        public ExtractSpec(@Nonnull @JsonProperty("name") String name,
                           @Nullable @JsonProperty("delim") String delim,
                           @Nullable @JsonProperty("startDelim") String startDelim,
                           @Nullable @JsonProperty("endDelim") String endDelim,
                           @Nullable @JsonProperty("regex") String regex,
                           @Nullable @JsonProperty("type") ExtractDataType type) {
            if (name == null || name.trim().isEmpty())
                throw new IllegalArgumentException("Config Error: an extract needs a name");
            this.name = name;
            // A null or blank delim falls back to "@@@", which both fallback delimiters below
            // build on.
            this.delim = delim == null || delim.trim().isEmpty() ? "@@@" : delim;
            this.startDelim = startDelim;
            this.endDelim = endDelim;
            this.regex = regex;
            this.type = type == null ? ExtractDataType.TEXT : type;
        }

        @JsonProperty
        @Nonnull
        public String getName() {
            return name;
        }

        @JsonProperty
        @Nonnull
        public String getDelim() {
            return delim;
        }

        /** The start delimiter: startDelim, else delim + name + delim. */
        @JsonIgnore
        @Nonnull
        public String getStartDelimOrFallback() {
            // Example: name "ip" with the default delim gives "@@@ip@@@"; a blank startDelim
            // counts as absent.
            return startDelim != null && !startDelim.trim().isEmpty() ? startDelim : delim + name + delim;
        }

        /** The end delimiter: endDelim, else delim + "end" + name + delim. */
        @JsonIgnore
        @Nonnull
        public String getEndDelimOrFallback() {
            // Example: name "ip" with the default delim gives "@@@endip@@@", so start and end
            // markers always differ when both fall back.
            return endDelim != null && !endDelim.trim().isEmpty() ? endDelim : delim + "end" + name + delim;
        }

        @JsonProperty
        @Nullable
        public String getStartDelim() {
            return startDelim;
        }

        @JsonProperty
        @Nullable
        public String getEndDelim() {
            return endDelim;
        }

        @JsonProperty
        @Nullable
        public String getRegex() {
            return regex;
        }

        @JsonProperty
        @Nonnull
        public ExtractDataType getType() {
            return type;
        }
    }

    /**
     * An ansible playbook run on the nodes: from a URL (a playbook, an archive holding it, or "git &lt;repo&gt;") or
     * given as content; its output is checked with the regexes (failure, then warning, then success) and values are
     * extracted from it.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonIgnoreProperties({"@context"})
    public static class AnsibleTest {
        // A missing value means enabled; a disabled test skips every check in isValid.
        private final boolean enabled;
        @Nullable
        private final String playbookUrl;
        @Nullable
        private final String playbookFileNameInArchive;
        @Nullable
        private final String playbookContent;
        // Seconds; 600 by default, and it must be above zero when the test is enabled.
        private final long timeoutInSec;
        @Nullable
        private final String successRegex;
        @Nullable
        private final String warningRegex;
        @Nullable
        private final String failureRegex;
        @Nonnull
        private final Proxy proxy;
        @Nonnull
        private final List<ExtractSpec> extract;
        private final boolean debug;

        @JsonCreator
        public AnsibleTest(@Nullable @JsonProperty("enabled") Boolean enabled,
                           @Nullable @JsonProperty("playbookUrl") String playbookUrl,
                           @Nullable @JsonProperty("playbookFileNameInArchive") String playbookFileNameInArchive,
                           @Nullable @JsonProperty("playbookContent") String playbookContent,
                           @Nullable @JsonProperty("timeoutInSec") Long timeoutInSec,
                           @Nullable @JsonProperty("successRegex") String successRegex,
                           @Nullable @JsonProperty("warningRegex") String warningRegex,
                           @Nullable @JsonProperty("failureRegex") String failureRegex,
                           @Nullable @JsonProperty("proxy") Proxy proxy,
                           @Nullable @JsonProperty("extract") List<ExtractSpec> extract,
                           @Nullable @JsonProperty("debug") Boolean debug) {
            this.enabled = enabled == null || enabled;
            this.playbookUrl = playbookUrl;
            this.playbookFileNameInArchive = playbookFileNameInArchive;
            this.playbookContent = playbookContent;
            // Defaults: 600 s timeout, a default Proxy, no extracts and debug off; the playbook
            // sources and regexes stay null when absent.
            this.timeoutInSec = timeoutInSec == null ? 600 : timeoutInSec;
            this.successRegex = successRegex;
            this.warningRegex = warningRegex;
            this.failureRegex = failureRegex;
            this.proxy = proxy == null ? new Proxy() : proxy;
            this.extract = extract == null ? Collections.emptyList() : extract;
            this.debug = debug != null && debug;
        }

        @JsonIgnore
        public boolean isValid() {
            // A disabled test is valid whatever else it holds, even with no playbook or a zero
            // timeout.
            if (!enabled)
                return true;
            // Either source is enough; both may be set, and playbookFileNameInArchive is not
            // checked.
            if (playbookUrl == null && playbookContent == null)
                throw new IllegalArgumentException("Config Error: an ansible test needs playbookUrl or playbookContent");
            // Only successRegex is required; warningRegex and failureRegex may stay null.
            if (successRegex == null)
                throw new IllegalArgumentException("Config Error: an ansible test needs a successRegex");
            if (timeoutInSec <= 0)
                throw new IllegalArgumentException("Config Error: ansible timeoutInSec must be > 0");
            // The extract specs are not checked here; their names were checked when they were
            // built.
            return proxy.isValid();
        }

        @JsonProperty
        public boolean isEnabled() {
            return enabled;
        }

        @JsonProperty
        @Nullable
        public String getPlaybookUrl() {
            return playbookUrl;
        }

        @JsonProperty
        @Nullable
        public String getPlaybookFileNameInArchive() {
            return playbookFileNameInArchive;
        }

        @JsonProperty
        @Nullable
        public String getPlaybookContent() {
            return playbookContent;
        }

        @JsonProperty
        public long getTimeoutInSec() {
            return timeoutInSec;
        }

        @JsonProperty
        @Nullable
        public String getSuccessRegex() {
            return successRegex;
        }

        @JsonProperty
        @Nullable
        public String getWarningRegex() {
            return warningRegex;
        }

        @JsonProperty
        @Nullable
        public String getFailureRegex() {
            return failureRegex;
        }

        @JsonProperty
        @Nonnull
        public Proxy getProxy() {
            return proxy;
        }

        @JsonProperty
        @Nonnull
        public List<ExtractSpec> getExtract() {
            return extract;
        }

        @JsonProperty
        public boolean getDebug() {
            return debug;
        }
    }
}
