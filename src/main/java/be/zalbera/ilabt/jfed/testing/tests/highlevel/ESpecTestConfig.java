/*
 * Holds the settings for a test driven by an eSpec and binds them to and from JSON with Jackson.
 * The outer config has one nested section each for the AM connection, SSH keys, slice, eSpec
 * source, provision, waitForReady and cleanup. Each section's no-arg constructor fixes its
 * defaults, and its @JsonCreator constructor puts those defaults in place of any property that is
 * absent or null, so every @Nonnull field is set after parsing. isValid walks the sections and
 * throws IllegalArgumentException for settings that cannot work together.
 * generateNodeLoginTestStepConfig turns the SSH key choice into a config for the node login step.
 */
package be.zalbera.ilabt.jfed.testing.tests.highlevel;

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
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonIgnoreProperties({"@context"})
public class ESpecTestConfig implements ApiTestConfig {
    private final static Logger LOG = LoggerFactory.getLogger(ESpecTestConfig.class);

    // Built by Dropwizard's helper and shared by all instances; stringValue is its only user here.
    private final static ObjectMapper MAPPER = Jackson.newObjectMapper();

    /*
     * How do you connect to the AM?
     * (You can leave the fields empty if not needed)
     */
    @Nonnull
    private final Proxy amConnectionProxy;

    /*
     * Which AM version (2 / 3 / auto)?
     */
    @Nonnull
    private final String amVersion;

    /*
     * what public and private SSH keys to offer to readyToLogin?
     */
    @Nonnull
    private final SSHKeys sshKeys;

    /*
     * Config for the slice that will be used
     */
    @Nonnull
    private final Slice slice;

    /*
     * how to get the eSpec
     */
    @Nonnull
    private final ESpec eSpec;

    /*
     * Options for the "provision" step
     */
    @Nonnull
    private final Provision provision;

    /*
     * Options for the "waitForReady" step
     */
    @Nonnull
    private final WaitForReady waitForReady;

    /*
     * Options for the "cleanup" step
     */
    @Nonnull
    private final Cleanup cleanup;

    // This constructor is the single source of the outer defaults: a default Proxy, AM version
    // "auto", and a default instance of each nested section. The @JsonCreator constructor reads
    // its fallbacks from here or from the sections' own no-arg constructors.
    public ESpecTestConfig() {
        this.amConnectionProxy = new Proxy();
        this.amVersion = "auto";
        this.sshKeys = new SSHKeys();
        this.slice = new Slice();
        this.eSpec = new ESpec();
        this.provision = new Provision();
        this.waitForReady = new WaitForReady();
        this.cleanup = new Cleanup();
    }

    // Jackson calls this for each parsed config. A property that is missing or explicitly null
    // gets the default. For example, {"amVersion":"3"} yields version "3", RANDOM SSH keys, and
    // default slice, eSpec, provision, waitForReady and cleanup sections. Values are kept as given
    // and are not checked here; call isValid afterwards.
    @JsonCreator
    public ESpecTestConfig(@Nullable @JsonProperty("amConnectionProxy") Proxy amConnectionProxy,
                           @Nullable @JsonProperty("amVersion") String amVersion,
                           @Nullable @JsonProperty("sshKeys") SSHKeys sshKeys,
                           @Nullable @JsonProperty("slice") Slice slice,
                           @Nullable @JsonProperty("eSpec") ESpec eSpec,
                           @Nullable @JsonProperty("provision") Provision provision,
                           @Nullable @JsonProperty("waitForReady") WaitForReady waitForReady,
                           @Nullable @JsonProperty("cleanup") Cleanup cleanup) {
        // Builds a whole default config only to read one default, so the defaults stay defined in
        // one place. The section fields below get the same result by calling the section's no-arg
        // constructor directly.
        this.amConnectionProxy = (amConnectionProxy==null)?(new ESpecTestConfig().getAmConnectionProxy()):(amConnectionProxy);
        this.amVersion = (amVersion==null)?(new ESpecTestConfig().getAmVersion()):(amVersion);
        this.sshKeys = (sshKeys==null)?(new ESpecTestConfig().getSshKeys()):(sshKeys);
        this.slice = (slice==null)?(new Slice()):(slice);
        this.eSpec = (eSpec==null)?(new ESpec()):(eSpec);
        this.provision = (provision==null)?(new Provision()):(provision);
        this.waitForReady = (waitForReady==null)?(new WaitForReady()):(waitForReady);
        this.cleanup = (cleanup==null)?(new Cleanup()):(cleanup);
    }

    // The section checks are joined with short-circuit &&, so once one returns false the later
    // section checks are skipped. The amVersion check and the provision/waitForReady rule sit
    // outside that chain and run even when res is already false. Most section checks throw rather
    // than return false, so the first bad section usually surfaces as an IllegalArgumentException.
    @JsonIgnore
    public boolean isValid() {
        boolean res = true;

        res = res && this.getAmConnectionProxy().isValid();

        res = res && this.getSshKeys().isValid();

        // The match is exact and case-sensitive: "2", "3" and "auto" pass, while "Auto" or " 3"
        // throw below.
        boolean amVersionValid = (
                   this.getAmVersion().equals("2")
                   || this.getAmVersion().equals("3")
                   || this.getAmVersion().equals("auto"));
        if (!amVersionValid)
            throw new IllegalArgumentException("Config Error: Unsupported amVersion: \""+this.getAmVersion()+"\"");

        res = res && this.getSlice().isValid();

        res = res && this.getESpec().isValid();

        res = res && this.getProvision().isValid();

        res = res && this.getWaitForReady().isValid();

        res = res && this.getCleanup().isValid();

        // A cross-section rule: waitForReady may only stay enabled while provision is enabled. The
        // defaults pass because both are enabled. Setting {"provision":{"enabled":false}} alone
        // throws here until waitForReady is disabled as well.
        if ((!this.getProvision().isEnabled()) && (this.getWaitForReady().isEnabled()))
            throw new IllegalArgumentException("Config Error: if the Provision step is disabled, waitForReady should be disabled too.");

        return res;
    }


    @JsonProperty
    @Nonnull
    public Proxy getAmConnectionProxy() {
        return amConnectionProxy;
    }

    @JsonProperty
    @Nonnull
    public String getAmVersion() {
        return amVersion;
    }

    @JsonProperty
    @Nonnull
    public SSHKeys getSshKeys() {
        return sshKeys;
    }

    @JsonProperty
    @Nonnull
    public Slice getSlice() { return slice; }

    @JsonProperty("eSpec")
    @Nonnull
    public ESpec getESpec() {
        return eSpec;
    }

    @JsonProperty
    @Nonnull
    public Provision getProvision() {
        return provision;
    }

    @JsonProperty
    @Nonnull
    public WaitForReady getWaitForReady() {
        return waitForReady;
    }

    @JsonProperty
    @Nonnull
    public Cleanup getCleanup() {
        return cleanup;
    }

    // Every field is non-null once a constructor has run, so each one is compared with a direct
    // equals call and no null guard. Nested sections compare by value through their own equals.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ESpecTestConfig)) return false;

        ESpecTestConfig that = (ESpecTestConfig) o;

        if (!amConnectionProxy.equals(that.amConnectionProxy)) return false;
        if (!amVersion.equals(that.amVersion)) return false;
        if (!sshKeys.equals(that.sshKeys)) return false;
        if (!slice.equals(that.slice)) return false;
        if (!eSpec.equals(that.eSpec)) return false;
        if (!provision.equals(that.provision)) return false;
        if (!waitForReady.equals(that.waitForReady)) return false;
        return cleanup.equals(that.cleanup);

    }

    @Override
    public int hashCode() {
        // Folds the same eight fields that equals compares, in the same order, with the usual 31
        // multiplier, so equal configs always hash equally.
        int result = amConnectionProxy.hashCode();
        result = 31 * result + amVersion.hashCode();
        result = 31 * result + sshKeys.hashCode();
        result = 31 * result + slice.hashCode();
        result = 31 * result + eSpec.hashCode();
        result = 31 * result + provision.hashCode();
        result = 31 * result + waitForReady.hashCode();
        result = 31 * result + cleanup.hashCode();
        return result;
    }

    // @JsonIgnore keeps this method out of the JSON, as it does for isValid. Without it, Jackson
    // could treat isValid as a "valid" property and call it, and any validation exception would
    // then escape while serializing. The checked JsonProcessingException is wrapped in an
    // unchecked RuntimeException.
    @Nonnull
    @JsonIgnore
    public String stringValue() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to covert "+this.getClass().getName()+" to String", e);
        }
    }

    @Override
    public String toString() {
        // Logging or concatenating a config prints its NON_DEFAULT JSON, and a serialization
        // failure surfaces as a RuntimeException from toString.
        return stringValue();
    }

    // generateNodeLoginTestStepConfig maps TEST_USER to the login step's PROVIDED source, filled
    // with the logged-in user's key pair. RANDOM maps to the step's RANDOM source with no keys.
    public enum SSHKeySource {
        TEST_USER,
        RANDOM
    }

    // Defaults to RANDOM. No source is rejected, so isValid is always true.
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonIgnoreProperties({"@context"})
    public static class SSHKeys {

        /*
         * where do we get our public and private key from?
         */
        @Nonnull
        private final SSHKeySource source;

        public SSHKeys() {
            this.source = SSHKeySource.RANDOM;
        }

        @JsonCreator
        public SSHKeys(@Nullable @JsonProperty("source") SSHKeySource source) {
            // An absent or null "source" falls back to RANDOM, read from a fresh default instance.
            this.source = (source==null)?(new SSHKeys().getSource()):(source);
        }

        @JsonIgnore
        public boolean isValid() {
            return true;
        }

        @JsonProperty
        @Nonnull
        public SSHKeySource getSource() {
            return source;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SSHKeys)) return false;

            SSHKeys sshKeys = (SSHKeys) o;

            // Enum constants are singletons, so identity comparison is exact here.
            return source == sshKeys.source;

        }

        @Override
        public int hashCode() {
            return source.hashCode();
        }
    }

    /**
     * Further context for eSpec sources for file services.
     * The context indicated in this object are used for what is specified in the esped/rspecJsonld object
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonIgnoreProperties({"@context"})
    public static class ESpecLogStorageDetails {

        /*
         * Where should the log files be stored?
         */
        @Nullable
        private final String path;

        /*
         * On which client would the log file be stored?
         */
        @Nullable
        private final String nodeClientId;

        /*
         * Should the logs be stored on the FileBlob?
         */
        private final boolean storeInFile;

        /*
         * Should the logs be put in the test log?
         */
        private final boolean storeInLog;

        // Unlike the other sections, this class has no default substitution and no isValid. Both
        // strings stay null unless given, and both flags start false.
        public ESpecLogStorageDetails() {
            this.path = null;
            this.nodeClientId = null;
            this.storeInFile = false;
            this.storeInLog = false;
        }

        // The two flags are primitive creator parameters, so Jackson passes false when they are
        // absent. This matches the no-arg defaults. The strings are kept exactly as given, null
        // included.
        @JsonCreator
        public ESpecLogStorageDetails(@Nullable @JsonProperty("path") String path,
                                      @Nullable @JsonProperty("nodeClientId") String nodeClientId,
                                      @JsonProperty("storeInFile") boolean storeInFile,
                                      @JsonProperty("storeInLog") boolean storeInLog) {
            this.path = path;
            this.nodeClientId = nodeClientId;
            this.storeInFile = storeInFile;
            this.storeInLog = storeInLog;
        }

        @JsonProperty
        @Nullable
        public String getPath() {
            return path;
        }

        @JsonProperty
        @Nullable
        public String getNodeClientId() {
            return nodeClientId;
        }

        @JsonProperty
        public boolean isStoreInFile() {
            return storeInFile;
        }

        @JsonProperty
        public boolean isStoreInLog() {
            return storeInLog;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ESpecLogStorageDetails)) return false;
            ESpecLogStorageDetails that = (ESpecLogStorageDetails) o;
            // Objects.equals lets either string be null on both sides without throwing.
            return storeInFile == that.storeInFile && storeInLog == that.storeInLog && Objects.equals(path, that.path) && Objects.equals(nodeClientId, that.nodeClientId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(path, nodeClientId, storeInFile, storeInLog);
        }
    }

    // The comments on each constant name the kind of location that ESpec.providedContentSource is
    // expected to hold for that source.
    public enum ESpecSource {
        /*
         * Json-specified url, where an archive with templates and eSpec.json-specified parameters can be downloaded
         */
        PROVIDE_ARCHIVE_URL,

        /*
         * Path to archive with templates and templateData.json
         */
        PROVIDE_ARCHIVE_FILE,

        /*
         * Path of dir with templates and templateData.json
         */
        PROVIDE_DIR,

        /*
         * Path of git repo directory with templates and templateData.json
         */
        PROVIDE_GIT_REPO_DIR,

        /**
         * eSpecTemplate is already in test (will thus always be the same, if the test is loaded inline)
         */
        DIRECT
        ;
    }

    // source is the only field with a default, PROVIDE_DIR. isValid requires providedContentSource
    // for every source, so a default ESpec throws from isValid. A usable config must always name a
    // content source.
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonIgnoreProperties({"@context"})
    public static class ESpec {

        /*
         * do we create an eSpec? And where do we get it?
         */
        @Nonnull
        private final ESpecSource source;

        /*
         * This can be for example a file or dir location.
         */
        @Nullable
        private final String providedContentSource;

        // Kept exactly as given, possibly null. Nothing in this class checks its entries.
        @Nullable
        private final List<ESpecLogStorageDetails> logStorage;

        public ESpec() {
            this.source = ESpecSource.PROVIDE_DIR;
            this.providedContentSource = null;
            this.logStorage = null;
        }

        @JsonCreator
        public ESpec(@Nullable @JsonProperty("source") ESpecSource  source,
                    @Nullable @JsonProperty("providedContentSource") String providedContentSource,
                     @Nullable @JsonProperty("logStorage") List<ESpecLogStorageDetails> logStorage) {
            // Only source falls back to the default. providedContentSource and logStorage stay
            // null when absent.
            this.source = (source==null)?(new ESpec().getSource()):(source);
            this.providedContentSource = providedContentSource;
            this.logStorage = logStorage;
        }

        @JsonIgnore
        public boolean isValid() {
            // All five current ESpecSource constants share one rule, a non-null
            // providedContentSource. For example, {"source":"DIRECT"} with no
            // providedContentSource throws. The default branch throws for any constant not listed
            // here. source is never null after construction, so the switch does not throw on null.
            switch (source) {
                case PROVIDE_ARCHIVE_FILE:
                case PROVIDE_ARCHIVE_URL:
                case PROVIDE_GIT_REPO_DIR:
                case DIRECT:
                case PROVIDE_DIR:
                    if (providedContentSource == null)
                        throw new IllegalArgumentException("Config Error: rspec.providedContentSource may not be null if espec.source == " + source);
                    return true;
                default:
                    throw new IllegalArgumentException("Config Error: unsupported espec.source == " + source);
            }

        }

        @JsonProperty
        @Nonnull
        public ESpecSource getSource() {
            return source;
        }

        @JsonProperty
        @Nullable
        public String getProvidedContentSource() {
            return providedContentSource;
        }

        @JsonProperty
        @Nullable
        public List<ESpecLogStorageDetails> getLogStorage() {
            return logStorage;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ESpec)) return false;
            ESpec eSpec = (ESpec) o;
            // List equality is element by element, in order, through
            // ESpecLogStorageDetails.equals. Objects.equals covers the null list and the null
            // content source.
            return source == eSpec.source && Objects.equals(providedContentSource, eSpec.providedContentSource) && Objects.equals(logStorage, eSpec.logStorage);
        }

        @Override
        public int hashCode() {
            return Objects.hash(source, providedContentSource, logStorage);
        }
    }

    // Slice.isValid checks projectSource together with failIfNoProject and project. PROVIDED is
    // the only value that makes use of the project name.
    public enum ProjectSource {
        /**
         * Create slice without a project (jfed will assign it to the default project, maybe)
         */
        NONE,

        /**
         * Let jFed automatically take care of the project
         */
        AUTO,

        /**
         * Use specified project name.
         */
        PROVIDED
    }

    // Defaults: no slice name, fail if the slice already exists, 60 for expireTimeMin, renew when
    // needed, AUTO project source, no failure when there is no project, and no project name.
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonIgnoreProperties({"@context"})
    public static class Slice {

        /*
         * Name of the slice to use.
         */
        @Nullable
        private final String sliceName;

        /**
         * Should the test initially fail if the slice already exists?
         */
        private final boolean failOnExistingSlice;

        /**
         * Should the test initially fail if the slice does not exist?
         */
        private final boolean failOnNonExistingSlice;

        /*
         * Slice expire time, in minutes.
         */
        private final long expireTimeMin;

        /*
         * If during the test, the slice fails because of a slice expire time close to end,
         * should the test try a cleanup and then create the slice with a valid expire time?
         */
        private final boolean renewExistingSliceIfNeeded;

        // Decides whether the project field matters. Slice.isValid checks it together with
        // failIfNoProject.
        @Nonnull
        private final ProjectSource projectSource;

        /*
         * Fail if there is no project?
         */
        private final boolean failIfNoProject;

        /*
         * Only used if projectSource == PROVIDED
         * Which project?
         */
        @Nullable
        private final String project;

        // Every JSON fallback in the constructor below comes from this instance. The defaults also
        // pass isValid: expireTimeMin is positive, only one of the two fail flags is true, and the
        // project source is AUTO.
        public Slice() {
            this.sliceName = null;
            this.failOnExistingSlice = true;
            this.failOnNonExistingSlice = false;
            this.expireTimeMin = 60;
            this.renewExistingSliceIfNeeded = true;
            this.projectSource = ProjectSource.AUTO;
            this.failIfNoProject = false;
            this.project = null;
        }


        // Boxed parameters let an absent property (null) be told apart from an explicit false or
        // 0, so only absent ones get defaults. For example, {"failOnNonExistingSlice":true} alone
        // keeps failOnExistingSlice at its default true. isValid then throws, so the JSON must
        // also set failOnExistingSlice to false.
        @JsonCreator
        public Slice(@Nullable @JsonProperty("sliceName") String sliceName,
                                      @Nullable @JsonProperty("failOnExistingSlice") Boolean failOnExistingSlice,
                                      @Nullable @JsonProperty("failOnNonExistingSlice") Boolean failOnNonExistingSlice,
                                      @Nullable @JsonProperty("expireTimeMin") Long expireTimeMin,
                                      @Nullable @JsonProperty("renewExistingSliceIfNeeded") Boolean renewExistingSliceIfNeeded,
                                      @Nullable @JsonProperty("projectSource") ProjectSource projectSource,
                                      @Nullable @JsonProperty("failIfNoProject") Boolean failIfNoProject,
                                      @Nullable @JsonProperty("project") String project

        ) {
            this.sliceName = (sliceName == null) ? (new Slice().getSliceName()) : (sliceName);

            this.failOnExistingSlice = (failOnExistingSlice == null) ? (new Slice().getFailOnExistingSlice()) : (failOnExistingSlice);
            this.failOnNonExistingSlice = (failOnNonExistingSlice == null) ? (new Slice().getFailOnNonExistingSlice()) : (failOnNonExistingSlice);

            this.expireTimeMin = (expireTimeMin == null) ? (new Slice().getExpireTimeMin()) : (expireTimeMin);
            this.renewExistingSliceIfNeeded = (renewExistingSliceIfNeeded == null) ? (new Slice().getRenewExistingSliceIfNeeded()) : (renewExistingSliceIfNeeded);
            this.projectSource = (projectSource == null) ? (new Slice().getProjectSource()) : (projectSource);
            // Auto-unboxing turns the Boolean into the primitive field. It is safe here because
            // the null case has just been replaced by the default.
            this.failIfNoProject = (failIfNoProject == null) ? new Slice().getFailIfNoProject() : failIfNoProject;
            this.project = (project == null) ? (new Slice().getProject()) : (project);
        }

        // Never returns false: each broken rule throws IllegalArgumentException, and the checks
        // run in the order below, so only the first failure is reported.
        @JsonIgnore
        public boolean isValid() {
            // Zero counts as invalid along with negatives: expireTimeMin 0 throws, while 1 passes.
            if (this.expireTimeMin <= 0)
                throw new IllegalArgumentException("Config Error: slice.expireTimeMin <="
                        + " makes no sense: " + expireTimeMin);

            // All three conditions must hold together. PROVIDED with a null project passes if
            // failIfNoProject is false.
            if (projectSource == ProjectSource.PROVIDED && (project == null) && failIfNoProject)
                throw new IllegalArgumentException("Config Error: Combination of"
                        + " failIfNoProject=true and project==null and projectSource == ProjectSource.PROVIDED"
                        + " will always fail");

            // NONE never yields a project, so asking to fail without one is rejected whatever
            // project holds.
            if (projectSource == ProjectSource.NONE && failIfNoProject)
                throw new IllegalArgumentException("Config Error: Combination of"
                        + " failIfNoProject=true and projectSource == ProjectSource.NONE"
                        + " will always fail");

            // The two fail flags are mutually exclusive. Both false is allowed.
            if (failOnExistingSlice && failOnNonExistingSlice)
                throw new IllegalArgumentException("Config Error: failOnExistingSlice"
                        + " and failOnNonExistingSlice should not both be true");

            return true;
        }

        @Nullable
        public String getSliceName() {
            return sliceName;
        }

        public boolean getFailOnExistingSlice() {
            return failOnExistingSlice;
        }

        public boolean getFailOnNonExistingSlice() {
            return failOnNonExistingSlice;
        }

        public long getExpireTimeMin() {
            return expireTimeMin;
        }

        public boolean getRenewExistingSliceIfNeeded() {
            return renewExistingSliceIfNeeded;
        }

        @Nonnull
        public ProjectSource getProjectSource() {
            return projectSource;
        }

        public boolean getFailIfNoProject() {
            return failIfNoProject;
        }

        @Nullable
        public String getProject() {
            return project;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Slice)) return false;

            Slice slice = (Slice) o;

            if (failOnExistingSlice != slice.failOnExistingSlice) return false;
            if (failOnNonExistingSlice != slice.failOnNonExistingSlice) return false;
            if (expireTimeMin != slice.expireTimeMin) return false;
            if (renewExistingSliceIfNeeded != slice.renewExistingSliceIfNeeded)
                return false;
            if (failIfNoProject != slice.failIfNoProject) return false;
            // Null-safe string compare: two null names are equal, and null against non-null is
            // not.
            if (sliceName != null ? !sliceName.equals(slice.sliceName) : slice.sliceName != null)
                return false;
            if (projectSource != slice.projectSource) return false;
            return project != null ? project.equals(slice.project) : slice.project == null;
        }

        @Override
        public int hashCode() {
            int result = sliceName != null ? sliceName.hashCode() : 0;
            result = 31 * result + (failOnExistingSlice ? 1 : 0);
            result = 31 * result + (failOnNonExistingSlice ? 1 : 0);
            // Folds the 64-bit value into 32 bits by XOR-ing its high half onto its low half, the
            // same result Long.hashCode gives.
            result = 31 * result + (int) (expireTimeMin ^ (expireTimeMin >>> 32));
            result = 31 * result + (renewExistingSliceIfNeeded ? 1 : 0);
            result = 31 * result + projectSource.hashCode();
            result = 31 * result + (failIfNoProject ? 1 : 0);
            result = 31 * result + (project != null ? project.hashCode() : 0);
            return result;
        }
    }

    // Both settings default the same way: the end-time option off and the step enabled. isValid
    // accepts every combination. Provision's enabled flag still matters to the outer isValid,
    // which forbids disabling it while waitForReady stays enabled.
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonIgnoreProperties({"@context"})
    public static class Provision {

        private final boolean useGeniEndTimeOptionForCreateSliver;

        private final boolean enabled;

        public Provision() {
            this.useGeniEndTimeOptionForCreateSliver = false;
            this.enabled = true;
        }


        @JsonCreator
        public Provision(@Nullable @JsonProperty("useGeniEndTimeOptionForCreateSliver") Boolean useGeniEndTimeOptionForCreateSliver,
                         @Nullable @JsonProperty("enabled") Boolean enabled
        ) {
            // Absent or null JSON properties fall back to the no-arg defaults, false and true.
            this.useGeniEndTimeOptionForCreateSliver = (useGeniEndTimeOptionForCreateSliver == null) ? (new Provision().getUseGeniEndTimeOptionForCreateSliver()) : (useGeniEndTimeOptionForCreateSliver);
            this.enabled = (enabled == null) ? (new Provision().isEnabled()) : (enabled);
        }

        @JsonIgnore
        public boolean isValid() {
            return true;
        }

        @JsonProperty
        public boolean getUseGeniEndTimeOptionForCreateSliver() {
            return useGeniEndTimeOptionForCreateSliver;
        }

        @JsonProperty
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Provision)) return false;

            Provision provision = (Provision) o;

            if (useGeniEndTimeOptionForCreateSliver != provision.useGeniEndTimeOptionForCreateSliver)
                return false;
            return enabled == provision.enabled;

        }

        @Override
        public int hashCode() {
            int result = (useGeniEndTimeOptionForCreateSliver ? 1 : 0);
            result = 31 * result + (enabled ? 1 : 0);
            return result;
        }
    }

    // Defaults: 20 for maxTimeMin, the final manifest check on, nodes required in the manifest, 0
    // for extraWaitTimeSeconds, and the step enabled.
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonIgnoreProperties({"@context"})
    public static class WaitForReady {

        private final long maxTimeMin;

        private final boolean skipFinalManifestCheck;

        private final boolean requireNodesInManifest;

        private final long extraWaitTimeSeconds;

        private final boolean enabled;

        public WaitForReady() {
            this.maxTimeMin = 20;
            this.skipFinalManifestCheck = false;
            this.requireNodesInManifest = true;
            this.extraWaitTimeSeconds = 0;
            this.enabled = true;
        }


        // As in the other sections, each absent or null property falls back to the value of a
        // fresh no-arg instance.
        @JsonCreator
        public WaitForReady(@Nullable @JsonProperty("maxTimeMin") Long maxTimeMin,
                            @Nullable @JsonProperty("skipFinalManifestCheck") Boolean skipFinalManifestCheck,
                            @Nullable @JsonProperty("requireNodesInManifest") Boolean requireNodesInManifest,
                            @Nullable @JsonProperty("extraWaitTimeSeconds") Long extraWaitTimeSeconds,
                            @Nullable @JsonProperty("enabled") Boolean enabled

        ) {
            this.maxTimeMin = (maxTimeMin == null) ? (new WaitForReady().getMaxTimeMin()) : (maxTimeMin);
            this.skipFinalManifestCheck = (skipFinalManifestCheck == null) ? (new WaitForReady().getSkipFinalManifestCheck()) : (skipFinalManifestCheck);
            this.requireNodesInManifest = (requireNodesInManifest == null) ? (new WaitForReady().getRequireNodesInManifest()) : (requireNodesInManifest);
            this.extraWaitTimeSeconds = (extraWaitTimeSeconds == null) ? (new WaitForReady().getExtraWaitTimeSeconds()) : (extraWaitTimeSeconds);
            this.enabled = (enabled == null) ? (new WaitForReady().isEnabled()) : (enabled);
        }

        @JsonIgnore
        public boolean isValid() {
            // A disabled step is accepted with any values, including a negative maxTimeMin.
            if (!this.enabled)
                return true;

            // Zero passes and only negatives throw. extraWaitTimeSeconds is not checked at all.
            if (maxTimeMin < 0)
                throw new IllegalArgumentException("Config Error: waitForReady.maxTimeMin < 0 makes no sense");

            return true;
        }

        // The only getter in this file carrying an ApiTestConfigProperty description. Jackson
        // still names the property skipFinalManifestCheck from the getter.
        @JsonProperty
        @ApiTestConfigProperty(description = "Skip the detailed manifest test in the \"checkManifest\" step? If skipped, very basic testing of the manifest is still done.")
        public boolean getSkipFinalManifestCheck() {
            return skipFinalManifestCheck;
        }

        @JsonProperty
        public long getMaxTimeMin() {
            return maxTimeMin;
        }

        @JsonProperty
        public boolean getRequireNodesInManifest() {
            return requireNodesInManifest;
        }

        @JsonProperty
        public long getExtraWaitTimeSeconds() {
            return extraWaitTimeSeconds;
        }

        @JsonProperty
        public boolean isEnabled() {
            return enabled;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof WaitForReady)) return false;

            WaitForReady that = (WaitForReady) o;

            if (maxTimeMin != that.maxTimeMin) return false;
            if (skipFinalManifestCheck != that.skipFinalManifestCheck) return false;
            if (requireNodesInManifest != that.requireNodesInManifest) return false;
            if (extraWaitTimeSeconds != that.extraWaitTimeSeconds) return false;
            return enabled == that.enabled;

        }

        @Override
        public int hashCode() {
            int result = (int) (maxTimeMin ^ (maxTimeMin >>> 32));
            result = 31 * result + (skipFinalManifestCheck ? 1 : 0);
            result = 31 * result + (requireNodesInManifest ? 1 : 0);
            result = 31 * result + (int) (extraWaitTimeSeconds ^ (extraWaitTimeSeconds >>> 32));
            result = 31 * result + (enabled ? 1 : 0);
            return result;
        }
    }

    // Defaults: enabled, errors not ignored, and 5 for maxWaitTimeMinutes. Validation is skipped
    // entirely while disabled.
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonIgnoreProperties({"@context"})
    public static class Cleanup {

        private final boolean enabled;

        private final boolean ignoreErrors;

        private final long maxWaitTimeMinutes;

        public Cleanup() {
            this.enabled =  true;
            this.ignoreErrors = false;
            this.maxWaitTimeMinutes = 5;
        }

        @JsonCreator
        public Cleanup(@Nullable @JsonProperty("enabled") Boolean enabled,
                       @Nullable @JsonProperty("ignoreErrors") Boolean ignoreErrors,
                       @Nullable @JsonProperty("maxWaitTimeMinutes") Long maxWaitTimeMinutes
        ) {
            // Absent or null properties take the no-arg defaults. A given value is kept as is,
            // even a negative wait, until isValid runs.
            this.enabled = (enabled==null)?(new Cleanup().isEnabled()):(enabled);
            this.ignoreErrors = (ignoreErrors==null)?(new Cleanup().getIgnoreErrors()):(ignoreErrors);
            this.maxWaitTimeMinutes = (maxWaitTimeMinutes==null)?(new Cleanup().getMaxWaitTimeMinutes()):(maxWaitTimeMinutes);
        }

        @JsonIgnore
        public boolean isValid() {
            if (!this.enabled)
                return true;

            // Zero is accepted, negatives throw, and only while cleanup is enabled.
            if (maxWaitTimeMinutes < 0)
                throw new IllegalArgumentException("Config Error: cleanup.maxWaitTimeMinutes < 0 makes no sense");

            return true;
        }

        @JsonProperty
        public boolean isEnabled() {
            return enabled;
        }

        @JsonProperty
        public boolean getIgnoreErrors() {
            return ignoreErrors;
        }

        @JsonProperty
        public long getMaxWaitTimeMinutes() {
            return maxWaitTimeMinutes;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Cleanup)) return false;

            Cleanup cleanup = (Cleanup) o;

            if (enabled != cleanup.enabled) return false;
            if (ignoreErrors != cleanup.ignoreErrors) return false;
            return maxWaitTimeMinutes == cleanup.maxWaitTimeMinutes;

        }

        @Override
        public int hashCode() {
            int result = (enabled ? 1 : 0);
            result = 31 * result + (ignoreErrors ? 1 : 0);
            result = 31 * result + (int) (maxWaitTimeMinutes ^ (maxWaitTimeMinutes >>> 32));
            return result;
        }
    }

    /*================================================
     * Helper functions to generate substeps configs
     *================================================*/

    /**
     * makes a correct nodeLoginTestStepConfig that reflects the settings in this ESpecTestConfig.
     *
     * @param geniUserProvider notnull: is needed to extract ssh key for readyToLogin step
     * @return a readyToLogin step config
     */
    public NodeLoginTestStepConfig generateNodeLoginTestStepConfig(@Nonnull GeniUserProvider geniUserProvider) {
        // Maps this config's SSH key choice onto the login step's own enum and key pair. Both keys
        // stay null for RANDOM and come from the logged-in user for TEST_USER. None of the other
        // sections, including this config's AM connection proxy, feed into the result.
        final NodeLoginTestStepConfig.SSHKeySource sshKeySource;
        final PublicKey publicKey;
        final PrivateKey privateKey;
        switch (this.getSshKeys().getSource()) {
            case RANDOM:
                sshKeySource = NodeLoginTestStepConfig.SSHKeySource.RANDOM;
                publicKey = null;
                privateKey = null;
                break;
            case TEST_USER:
                sshKeySource = NodeLoginTestStepConfig.SSHKeySource.PROVIDED;
                // Precondition for TEST_USER: a user must already be logged in. These asserts run
                // only when the JVM has assertions enabled. Without them, a missing user throws a
                // NullPointerException at getPublicKey below.
                assert(geniUserProvider.isUserLoggedIn());
                GeniUser user = geniUserProvider.getLoggedInGeniUser();
                assert (user!=null);
                publicKey = user.getPublicKey();
                privateKey = user.getPrivateKey();
                break;
            default:
                // Reached only by an SSHKeySource constant not handled above. Both current
                // constants are handled.
                throw new IllegalArgumentException("Unsupported ssh keys source: "+this.getSshKeys().getSource());
        }

        // Apart from the key source and keys, every argument is fixed. The proxy is a fresh
        // default Proxy rather than amConnectionProxy, and 2*60*1000 evaluates to 120000.
        return new NodeLoginTestStepConfig(sshKeySource,
                publicKey, privateKey,
                false, new Proxy(), 2*60*1000,
                null, null);
    }
}
