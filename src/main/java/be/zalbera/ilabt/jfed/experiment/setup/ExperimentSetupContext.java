/*
 * Carries the mutable working state of one experiment setup run. It holds identifiers, the request
 * and manifest RSpecs with their sources, the ESpec bundle, controller handles and progress flags.
 * All fields are public and are read and written directly by whatever code drives the setup.
 */
package be.zalbera.ilabt.jfed.experiment.setup;

import be.zalbera.ilabt.jfed.espec.bundle.ESpecBundle;
import be.zalbera.ilabt.jfed.espec.model.ExperimentSpecification;
import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.List;

public class ExperimentSetupContext {

    public int maxNodeNameLength = 5; // Just a default, different from 0 until actually set.
    /**
     * The list is final, so it is filled in place and never replaced. Entries accumulate for the
     * lifetime of this context.
     */
    public final List<String> allRequestedNodeComponentIds = new ArrayList<>();

    public boolean notEnoughResourcesDetected = false;

    public GeniUrn sliceUrn;
    public String requestRspec;
    public List<Server> serversInRspec;
    public RequestRspecSource requestRspecSource;
    public String sliceName;
    public ESpecBundle eSpecBundle;
    public ExperimentSpecification eSpec;
    public String project;
    public Experiment experiment;
    public ExperimentController experimentController;

    public String manifestRspecString;
    public ManifestRspecSource manifestRspecSource;
    public boolean validManifest;

    /**
     * These three flags start false and only change when the code using the context sets them.
     */
    public boolean sawFailure = false;
    public boolean waitForExperimentIsOver = false;
    public boolean deleted = false;
}
