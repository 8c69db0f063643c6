package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.jobs.parts.ExperimentPartControllerManager;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.JobStateFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.AggregatesForSliceTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.GeniUrn;

/**
 * Picks up an existing slice: asks the slice authority at which aggregates it has resources, makes a part for
 * each, fetches their manifests and status, and moves the experiment on to RESTORED (or RENEW_EXISTING when a
 * new end time was asked), or FAILED.
 */
public class RestoreExperimentJob extends AbstractJob<Void> {
    private final JFedPreferences preferences;
    private final AuthorityFinder authorityFinder;
    private final JobStateFactory jobStateFactory;
    private final ExperimentPartControllerManager epcManager;

    public RestoreExperimentJob(Experiment experiment, JFedPreferences preferences, HighLevelTaskFactory hltf, TaskThread tt,
                                AuthorityFinder authorityFinder, JobStateFactory jobStateFactory, ExperimentPartControllerManager epcManager) {
        super("Restore " + experiment.getName(), experiment, hltf, tt);
        this.preferences = preferences;
        this.authorityFinder = authorityFinder;
        this.jobStateFactory = jobStateFactory;
        this.epcManager = epcManager;
    }

    @Override
    public Void execute() throws Exception {
        AggregatesForSliceTask aggregatesTask = hltf.getAggregatesForSlice(experiment.requireSlice());
        State aggregates = new SingleCallState<AggregatesForSliceTask>(aggregatesTask) {
        };
        setAndRunState(aggregates);
        if (aggregatesTask.getAggregates() != null) {
            for (GeniUrn am : aggregatesTask.getAggregates()) {
                Server server = authorityFinder.findByAnyUrn(am, AuthorityFinder.Purpose.CREATE_SLIVER);
                if (server != null && experiment.getPart(server) == null)
                    experiment.addExperimentPart(new SfaExperimentPart(experiment, server, server));
            }
        }
        ExperimentPartsJobSupport.populateParts(experiment, authorityFinder, epcManager);
        State restore = ExperimentPartsJobSupport.perPart("Restore resources", experiment, experiment.getPartsListCopy(), epcManager,
                (controller, part) -> controller.supportsRestore(part) ? controller.restore(this, part) : controller.update(this, part));
        setAndRunState(restore);
        // a recovered slice has no request of its own: its manifest stands in for it (ESpec, link test, ...)
        be.zalbera.ilabt.jfed.highlevel.model.Slice slice = experiment.requireSlice();
        if (slice.getRequestRspec() == null && slice.getManifestRspec() != null && slice.getManifestRspec().getRspecXmlString() != null)
            slice.setRequestRspec(new be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource(slice.getManifestRspec().getRspecXmlString(),
                    be.zalbera.ilabt.jfed.rspec.model.ModelRspecType.FX));
        // experiment states change on the JavaFX thread (the controller's reactions run there); the job ends after
        be.zalbera.ilabt.jfed.util.FXPlatformUtil.runAndWait(() -> {
            if (aggregates.getStatus() == be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus.FAILED)
                experiment.setExperimentState(ExperimentState.FAILED);
            else
                experiment.setExperimentState(experiment.getRequestedEndTime() != null ? ExperimentState.RENEW_EXISTING : ExperimentState.RESTORED);
            return null;
        });
        return null;
    }
}
