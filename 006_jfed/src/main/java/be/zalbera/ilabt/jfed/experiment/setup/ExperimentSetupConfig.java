/*
 * Holds the top-level settings for setting up an experiment: slice, request RSpec, ESpec,
 * provisioning, wait-for-ready and two flags. Jackson builds it through the annotated constructor,
 * and any section missing from the JSON is filled from a default instance made by the no-arg
 * constructor. After that, isValid checks each section. A failing section makes it return false,
 * while a conflict between sections throws IllegalArgumentException. The getters feed both the
 * later setup steps and serialization back to JSON, and equals and hashCode compare every field.
 */
package be.zalbera.ilabt.jfed.experiment.setup;

import be.zalbera.ilabt.jfed.experiment.setup.config.ESpec;
import be.zalbera.ilabt.jfed.experiment.setup.config.Provision;
import be.zalbera.ilabt.jfed.experiment.setup.config.RequestRSpec;
import be.zalbera.ilabt.jfed.experiment.setup.config.Slice;
import be.zalbera.ilabt.jfed.experiment.setup.config.WaitForReady;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public class ExperimentSetupConfig {
    private static final Logger LOG = LoggerFactory.getLogger(ExperimentSetupConfig.class);

    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    @Nonnull protected final Slice slice;
    @Nullable
    protected final RequestRSpec requestRSpec;
    @Nullable
    protected final ESpec eSpec;
    @Nonnull protected final Provision provision;
    @Nonnull protected final WaitForReady waitForReady;
    /**
     * When true, both an RSpec and an ESpec must be given, and isValid enforces that pairing in
     * both directions.
     */
    protected final boolean overrideESpecRSpec;
    protected final boolean runLinkTest;


    /**
     * Defines the default of every field, and the JSON constructor takes its fallbacks from a
     * fresh instance of this, so a default changed here changes both paths. eSpec is the only
     * field left null.
     */
    public ExperimentSetupConfig() {
        this.slice = new Slice();
        this.requestRSpec = RequestRSpec.getDefault();
        this.eSpec = null;
        this.provision = new Provision();
        this.waitForReady = new WaitForReady();
        this.overrideESpecRSpec = false;
        this.runLinkTest = false;
    }

    @JsonCreator
    public ExperimentSetupConfig(@Nullable @JsonProperty(value = "slice") Slice slice,
                                 @Nullable @JsonProperty(value = "requestRSpec") RequestRSpec requestRSpec,
                                 @Nullable @JsonProperty(value = "eSpec") ESpec eSpec,
                                 @Nullable @JsonProperty(value = "provision") Provision provision,
                                 @Nullable @JsonProperty(value = "waitForReady") WaitForReady waitForReady,
                                 @Nullable @JsonProperty(value = "overrideESpecRSpec") Boolean overrideESpecRSpec,
                                 @Nullable @JsonProperty(value = "runLinkTest") Boolean runLinkTest) {

        // Each null argument creates a whole default ExperimentSetupConfig just to read one field
        // from it, so the values match the no-arg constructor exactly.
        this.slice = (slice== null)?(new ExperimentSetupConfig().getSlice()):slice;
        // If an eSpec config is specified, but no explicit requestRspec section is specified as well,
        // the default requestRSpec is NOT applied, as both together would conflict
        this.requestRSpec = (requestRSpec == null)?((eSpec == null)?(new ExperimentSetupConfig().getRequestRSpec()):null):requestRSpec;
        // eSpec has no default: when it is absent from the JSON it stays null.
        this.eSpec = (eSpec == null)?(null):eSpec;
        this.provision = (provision== null)?(new ExperimentSetupConfig().getProvision()):provision;
        this.waitForReady = (waitForReady== null)?(new ExperimentSetupConfig().getWaitForReady()):waitForReady;
        this.overrideESpecRSpec = (overrideESpecRSpec== null)?(new ExperimentSetupConfig().getOverrideESpecRSpec()):overrideESpecRSpec;
        this.runLinkTest = (runLinkTest== null)?(new ExperimentSetupConfig().getRunLinkTest()):runLinkTest;
    }

    /**
     * The && chain short-circuits, so once a section fails, the later isValid calls are skipped
     * and false is returned. The two throwing checks below still run either way. The spec
     * combinations work out as follows: neither spec with the override off returns false; neither
     * spec with the override on throws; only one spec is fine without the override; both specs
     * need the override.
     */
    @JsonIgnore
    public boolean isValid() {
        boolean res;
        res = this.getSlice().isValid();

        final RequestRSpec requestRspec = getRequestRSpec();
        final ESpec espec = getESpec();

        // A missing request RSpec passes this line, and the presence rule is checked separately
        // below.
        res = res && ((requestRspec == null) || requestRspec.isValid());
        res = res && ((espec == null) || espec.isValid());
        res = res && ((espec != null) || (requestRspec != null)); // one of the 2 specs must be present! (can both exist if overrideESpecRSpec==true)
        res = res && this.getProvision().isValid();
        res = res && this.getWaitForReady().isValid();

        // Disabled provisioning with waitForReady enabled throws, even when res is already false.
        if (!this.getProvision().isEnabled()) {
            if (this.getWaitForReady().isEnabled()) {
                throw new IllegalArgumentException("Config Error: if the Provision step is disabled, waitForReady should be disabled too.");
            }
        }

        // This mirrors the comment on the presence check: the override flag and "both specs
        // present" must agree.
        if (getOverrideESpecRSpec()) {
            if ((espec == null) || (requestRspec == null)) {
                throw new IllegalArgumentException("Config Error: overrideESpecRSpec=true requires specifying both an RSpec and an ESpec");
            }
        } else {
            if ((espec != null) && (requestRspec != null)) {
                throw new IllegalArgumentException("Config Error: Specifying both an RSpec and an ESpec requires overrideESpecRSpec=true");
            }
        }


        return res;
    }

    @JsonProperty
    @Nonnull
    public Slice getSlice() {
        return slice;
    }

    @JsonProperty
    @Nullable
    public RequestRSpec getRequestRSpec() {
        return requestRSpec;
    }

    /**
     * The explicit name keeps the JSON key "eSpec", the same key the creator reads. Jackson's
     * default naming for getESpec would lowercase the leading capitals.
     */
    @JsonProperty(value = "eSpec")
    @Nullable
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

    @JsonProperty(value = "overrideESpecRSpec")
    public boolean getOverrideESpecRSpec() {
        return overrideESpecRSpec;
    }

    @JsonProperty(value = "runLinkTest")
    public boolean getRunLinkTest() {
        return runLinkTest;
    }


    /**
     * The comparison uses the same seven fields as hashCode, so equal configs hash equally.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ExperimentSetupConfig)) return false;
        ExperimentSetupConfig that = (ExperimentSetupConfig) o;
        return overrideESpecRSpec == that.overrideESpecRSpec &&
                runLinkTest == that.runLinkTest &&
                Objects.equals(slice, that.slice) &&
                Objects.equals(requestRSpec, that.requestRSpec) &&
                Objects.equals(eSpec, that.eSpec) &&
                Objects.equals(provision, that.provision) &&
                Objects.equals(waitForReady, that.waitForReady);
    }

    @Override
    public int hashCode() {
        return Objects.hash(slice, requestRSpec, eSpec, provision, waitForReady, overrideESpecRSpec, runLinkTest);
    }
}
