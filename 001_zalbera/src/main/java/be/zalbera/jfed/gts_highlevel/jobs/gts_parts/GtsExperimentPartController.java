/*
 * Plugs GTS into the experiment job framework by turning each lifecycle request into a step
 * object. populateExperimentParts makes one part per GEANT testbed entry in the request.
 * initializeContainer creates the GTS project and hands it to those parts, start, update and stop
 * act on single parts, and destroyContainer removes the project. Editing SSH keys, restoring and
 * renewing are reported as unsupported, and their action methods throw. The injected model and
 * task factory are handed to the steps that need them.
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
    public GtsExperimentPartController(final GtsModel model, final GtsTaskFactory gtsTaskFactory) {
        this.model = model;
        this.gtsTaskFactory = gtsTaskFactory;
    }

    /**
     * Each supports method in this class returns false for every part, and its matching action
     * method throws UnsupportedOperationException.
     */
    @Override
    public boolean supportsEditSshKeys(final GtsExperimentPart experimentPart) {
        return false;
    }

    @Override
    public ExperimentPartStateSlice<GtsExperimentPart> editSshKeys(Job<?> job, GtsExperimentPart experimentPart, Collection<UserSpec> userSpecs) {
        throw new UnsupportedOperationException("GTS has not support for editing SSH keys");
    }

    @Override
    public boolean supportsRestore(final GtsExperimentPart experimentPart) {
        return false;
    }

    @Override
    public ExperimentPartStateSlice<GtsExperimentPart> restore(Job<?> job, GtsExperimentPart experimentPart) {
        throw new UnsupportedOperationException("GTS has no support for restoring");
    }

    @Override
    public boolean supportsRenew(GtsExperimentPart experimentPart) {
        return false;
    }

    @Override
    public ExperimentPartStateSlice<GtsExperimentPart> renew(Job<?> job, GtsExperimentPart experimentPart, Instant newExpirationTime) {
        throw new UnsupportedOperationException("Currently no GTS support for renewing resources");
    }

    @Override
    @Nullable
    public StateSlice initializeContainer(Job<?> job) {
        // The slice logs in first when the model has no credentials, then attaches a new container
        // to every GTS part already in the experiment, so populateExperimentParts must have run
        // before this slice runs.
        return new InitializeGtsProjectStateSlice(job, model, gtsTaskFactory);
    }

    @Override
    @Nullable
    public StateSlice destroyContainer(Job<?> job, GtsExperimentPartsContainer container) {
        // The slice's constructor throws IllegalStateException when the container no longer holds
        // a project, so that failure surfaces here rather than later, when the job runs.
        return new DestroyGtsProjectStateSlice(job, container, gtsTaskFactory);
    }

    @Override
    @Nullable
    public Class<GtsExperimentPartsContainer> getContainerClass() {
        return GtsExperimentPartsContainer.class;
    }

    @Override
    public void populateExperimentParts(Experiment experiment) {
        // Without a request source, or without an FX model of it, no parts are added and the
        // experiment is left unchanged.
        if (experiment.getNewRequestRspecSource() == null) {
            return;
        }

        final FXModelRspec modelRspec = (FXModelRspec)experiment.getNewRequestRspecSource().getModelRspec(ModelRspecType.FX);
        if (modelRspec == null) {
            return;
        }

        // No check against existing parts is made, so each call appends a fresh part for every
        // GEANT testbed type in the model.
        for (FXGeantTestbedType geantTestbedType : modelRspec.getGeantTestbedTypes()) {
            experiment.getParts().add(new GtsExperimentPart(experiment, geantTestbedType, model));
        }
    }

    @Override
    public ExperimentPartStateSlice<GtsExperimentPart> start(Job<?> job, GtsExperimentPart experimentPart) {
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
