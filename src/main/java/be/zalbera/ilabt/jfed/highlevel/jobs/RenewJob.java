package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.jobs.parts.ExperimentPartControllerManager;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Renews an experiment until a new expiration time: first the slice (at the slice authority, when it would expire
 * earlier), then the resources of the given parts (all parts that support it when none are given; an empty
 * collection renews only the slice). The result is the worst outcome of the steps.
 */
public class RenewJob extends AbstractJob<ExperimentTaskStatus> {
    private final Instant newExpirationTime;
    private final Collection<ExperimentPart> partsToRenew;
    private final ExperimentPartControllerManager epcManager;
    private volatile boolean renewSliceFailed = false;
    private final List<ExperimentPart> failedParts = new CopyOnWriteArrayList<>();

    public RenewJob(Experiment experiment, Instant newExpirationTime, HighLevelTaskFactory hltf, TaskThread tt, ExperimentPartControllerManager epcManager) {
        this(experiment, newExpirationTime, null, hltf, tt, epcManager);
    }

    public RenewJob(Experiment experiment, Instant newExpirationTime, Collection<ExperimentPart> partsToRenew, HighLevelTaskFactory hltf,
                    TaskThread tt, ExperimentPartControllerManager epcManager) {
        super("Renew " + experiment.getName() + " until " + newExpirationTime, experiment, hltf, tt);
        this.newExpirationTime = newExpirationTime;
        this.partsToRenew = partsToRenew;
        this.epcManager = epcManager;
    }

    @Override
    public ExperimentTaskStatus execute() throws Exception {
        Slice slice = experiment.requireSlice();
        ExperimentTaskStatus res = ExperimentTaskStatus.SUCCESS;
        if (slice.getExpirationDate() == null || slice.getExpirationDate().isBefore(newExpirationTime)) {
            Task renewSlice = hltf.renewSlice(slice, newExpirationTime, false);
            State renewSliceState = new SingleCallState<Task>("Renew slice", renewSlice) {
            };
            setAndRunState(renewSliceState);
            res = renewSliceState.getStatus();
            if (res == ExperimentTaskStatus.FAILED) {
                renewSliceFailed = true;
                return res;
            }
        }
        Collection<ExperimentPart> parts = new ArrayList<>();
        for (ExperimentPart p : partsToRenew != null ? partsToRenew : experiment.getPartsListCopy())
            if (epcManager.getController(p) != null && epcManager.getController(p).supportsRenew(p))
                parts.add(p);
        ExperimentPartsSlicedState<ExperimentPartStateSlice> renewParts = ExperimentPartsJobSupport.perPart("Renew resources", experiment, parts, epcManager,
                (controller, part) -> controller.renew(this, part, newExpirationTime));
        setAndRunState(renewParts);
        for (ExperimentPartStateSlice<?> s : renewParts.getSlices())
            if (s.getState() == null || s.getState().getStatus() == ExperimentTaskStatus.FAILED)
                failedParts.add(s.getExperimentPart());
        return ExperimentTaskStatus.worstOf(res, renewParts.getStatus());
    }

    /** True when the job ended because the slice itself could not be renewed at the slice authority. */
    public boolean isRenewSliceFailed() {
        return renewSliceFailed;
    }

    /** The parts whose resources could not be renewed (empty until the job ran, or when all succeeded). */
    public List<ExperimentPart> getFailedParts() {
        return failedParts;
    }
}
