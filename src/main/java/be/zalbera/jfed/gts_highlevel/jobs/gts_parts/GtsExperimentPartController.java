/*
 * Connects GTS to the experiment job framework as a non-SFA part controller. It creates one
 * GtsExperimentPart per GEANT testbed type in an experiment's new request RSpec, and returns state
 * slices that create or delete the GTS project behind the shared container and that start, update
 * or stop a single part. Every slice is given the injected task factory, and the container setup
 * and start slices also get the GTS model. SSH key editing, restore and renew are reported as
 * unsupported and their methods throw UnsupportedOperationException, so callers must check the
 * matching supports method first.
 */
package be.zalbera.jfed.gts_highlevel.jobs.gts_parts;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.highlevel.jobs.ExperimentPartStateSlice;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.StateSlice;
import be.zalbera.ilabt.jfed.highlevel.jobs.parts.NonSfaExperimentPartController;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXGeantTestbedType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.util.ProgressHandler;
import be.zalbera.jfed.gts_highlevel.controller.GtsModel;
import be.zalbera.jfed.gts_highlevel.tasks.GtsTaskFactory;

import java.time.Instant;
import java.util.Collection;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GtsExperimentPartController implements NonSfaExperimentPartController<GtsExperimentPart, GtsExperimentPartsContainer> {
    private static final Logger LOG = LoggerFactory.getLogger(GtsExperimentPartController.class);

    private final GtsModel model;
    private final GtsTaskFactory gtsTaskFactory;

    @Inject
    public GtsExperimentPartController(GtsModel model, GtsTaskFactory gtsTaskFactory) {
        this.model = model;
        this.gtsTaskFactory = gtsTaskFactory;
    }

    @Override
    public boolean supportsEditSshKeys(GtsExperimentPart experimentPart) {
        // False for every part, which tells callers not to call editSshKeys.
        return false;
    }

    @Override
    public ExperimentPartStateSlice<GtsExperimentPart> editSshKeys(Job<?> job, GtsExperimentPart experimentPart, Collection<UserSpec> userSpecs) {
        throw new UnsupportedOperationException("GTS has not support for editing SSH keys");
    }

    @Override
    public boolean supportsRestore(GtsExperimentPart experimentPart) {
        // False for every part; restore throws whenever it is called.
        return false;
    }

    @Override
    public ExperimentPartStateSlice<GtsExperimentPart> restore(Job<?> job, GtsExperimentPart experimentPart) {
        throw new UnsupportedOperationException("GTS has no support for restoring");
    }

    @Override
    public boolean supportsRenew(GtsExperimentPart experimentPart) {
        // False for every part; renew throws whatever expiration time is given.
        return false;
    }

    @Override
    public ExperimentPartStateSlice<GtsExperimentPart> renew(Job<?> job, GtsExperimentPart experimentPart, Instant newExpirationTime) {
        throw new UnsupportedOperationException("Currently no GTS support for renewing resources");
    }

    @Override
    @Nullable
    public StateSlice initializeContainer(Job<?> job) {
        // A new slice on each call; when run it logs in if needed, creates the project and
        // attaches a container for it to the experiment's GTS parts.
        return new InitializeGtsProjectStateSlice(job, model, gtsTaskFactory);
    }

    @Override
    @Nullable
    public StateSlice destroyContainer(Job<?> job, GtsExperimentPartsContainer container) {
        // The destroy slice requires a container flagged for deletion on termination that still
        // holds a project, or its constructor fails.
        return new DestroyGtsProjectStateSlice(job, container, gtsTaskFactory);
    }

    @Override
    @Nullable
    public Class<GtsExperimentPartsContainer> getContainerClass() {
        return GtsExperimentPartsContainer.class;
    }


    @Override
    public void populateExperimentParts(Experiment experiment) {
        // Without a new request RSpec there is nothing to read, so the experiment's parts are left
        // unchanged.
        if (experiment.getNewRequestRspecSource() == null) {
            return;
        }
        // Asks for the JavaFX model with no progress handlers; the cast relies on the FX type
        // yielding an FXModelRspec, and a null model also leaves the parts unchanged.
        FXModelRspec modelRspec = (FXModelRspec) experiment.getNewRequestRspecSource().getModelRspec(ModelRspecType.FX, new ProgressHandler[0]);
        if (modelRspec == null) {
            return;
        }
        // One part per GEANT testbed type; parts added by an earlier call are not checked for, so
        // each call appends new part objects.
        for (FXGeantTestbedType geantTestbedType : modelRspec.getGeantTestbedTypes()) {
            experiment.getParts().add(new GtsExperimentPart(experiment, geantTestbedType, model));
        }
    }

    @Override
    public ExperimentPartStateSlice<GtsExperimentPart> start(Job<?> job, GtsExperimentPart experimentPart) {
        // Start, update and stop each return a new slice bound to one part; only start also
        // receives the model.
        return new StartGtsExperimentPartStateSlice(job, experimentPart, model, gtsTaskFactory);
    }

    @Override
    public ExperimentPartStateSlice<GtsExperimentPart> update(Job<?> job, GtsExperimentPart experimentPart) {
        return new UpdateGtsExperimentPartStateSlice(job, experimentPart, gtsTaskFactory);
    }

    @Override
    public ExperimentPartStateSlice<GtsExperimentPart> stop(Job<?> job, GtsExperimentPart experimentPart) {
        return new StopGtsExperimentPartStateSlice(job, experimentPart, gtsTaskFactory);
    }

}
