package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.jobs.parts.ExperimentPartControllerManager;
import be.zalbera.ilabt.jfed.highlevel.jobs.report.StitchingJobReport;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.AllocateSliversOnAuthorityState;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.CreateUserSpecListState;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.JobStateFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.AllocateSliverTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.stitching.StitchingDirector;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Makes the parts of the experiment from its request (one per aggregate manager) and allocates the resources at
 * all of them in parallel. Each SFA part waits for the allocation director to hand it an action (allocate, or
 * delete before a retry); the director gives up on the first failed allocation. True when every allocation
 * succeeded.
 */
public class AllocateExperimentJob extends AbstractJob<Boolean> {
    @Nullable
    private final Server scsServer;
    private final JobStateFactory jobStateFactory;
    private final AuthorityFinder authorityFinder;
    private final ExperimentPartControllerManager epcManager;
    private final StitchingJobReport stitchingJobReport;
    private final List<AllocateSliverTask> allocateTasks = new CopyOnWriteArrayList<>();

    /** Guards the director and the actions it handed out that no part has taken yet. */
    private final Object directorLock = new Object();
    private AllocationDirector director;
    private final Map<Server, StitchingDirector.StitchAction> pendingActions = new HashMap<>();

    public AllocateExperimentJob(Experiment experiment, @Nullable Server scsServer, HighLevelTaskFactory hltf, TaskThread tt,
                                 JobStateFactory jobStateFactory, AuthorityFinder authorityFinder, ExperimentPartControllerManager epcManager) {
        super("Allocate resources for " + experiment.getName(), experiment, hltf, tt);
        this.scsServer = scsServer;
        this.jobStateFactory = jobStateFactory;
        this.authorityFinder = authorityFinder;
        this.epcManager = epcManager;
        this.stitchingJobReport = new StitchingJobReport(this);
    }

    /** The stitching computation service the request may need (null: none known). */
    @Nullable
    public Server getScsServer() {
        return scsServer;
    }

    /** The report of this job's states and calls (and stitching hops), filled while it runs. */
    @Nonnull
    public StitchingJobReport getStitchingJobReport() {
        return stitchingJobReport;
    }

    /** The resources (component URNs) the testbeds said they could not reserve; null when none were named. */
    @Nullable
    public Collection<GeniUrn> getFailedResources() {
        Set<GeniUrn> res = new LinkedHashSet<>();
        for (AllocateSliverTask task : allocateTasks)
            res.addAll(task.getFailedResources());
        return res.isEmpty() ? null : res;
    }

    @Override
    public Boolean execute() throws Exception {
        ExperimentPartsJobSupport.populateParts(experiment, authorityFinder, epcManager);
        CreateUserSpecListState userSpecState = jobStateFactory.createCreateUserSpecListState(experiment);
        setAndRunState(userSpecState);
        synchronized (directorLock) {
            director = new BasicAllocationDirector(experiment);
            pendingActions.clear();
        }
        SlicedState<?> containers = ExperimentPartsJobSupport.allSlices("Initialize containers",
                ExperimentPartsJobSupport.initializeContainers(this, experiment, epcManager));
        setAndRunState(containers);
        if (containers.getStatus() != ExperimentTaskStatus.SUCCESS)
            return false;
        SlicedState<?> allocate = ExperimentPartsJobSupport.perPart("Allocate resources", experiment, experiment.getPartsListCopy(), epcManager,
                (controller, part) -> part instanceof SfaExperimentPart
                        ? new AllocatePartStateSlice((SfaExperimentPart) part, userSpecState.getUserSpecs())
                        : controller.start(this, part));
        setAndRunState(allocate);
        return allocate.getStatus() == ExperimentTaskStatus.SUCCESS;
    }

    /** The next action the director has for the part's authority; null when none will come. */
    @Nullable
    private StitchingDirector.StitchAction nextAction(@Nonnull SfaExperimentPart part, boolean partDone) throws InterruptedException {
        synchronized (directorLock) {
            while (true) {
                for (StitchingDirector.StitchAction a : director.getStitchActions())
                    pendingActions.put(a.getServer(), a);
                StitchingDirector.StitchAction mine = pendingActions.remove(part.getConnectSfaAuthority());
                if (mine != null)
                    return mine;
                if (partDone || director.isGaveUp() || !director.areAnyActionsLeft())
                    return null;
                directorLock.wait();
            }
        }
    }

    private void reportAllocateResult(@Nonnull StitchingDirector.StitchAction action, @Nonnull AllocateSliversOnAuthorityState state) {
        synchronized (directorLock) {
            if (state.getTask().getRawReply() != null)
                director.processAllocateResult(action, state.getTask().getRawReply());
            else if (state.getStatus() != ExperimentTaskStatus.SUCCESS)
                director.reportGiveUp();
            directorLock.notifyAll();
        }
    }

    private void reportDeleteResult(@Nonnull Server server) {
        synchronized (directorLock) {
            director.processDeleteResult(server);
            directorLock.notifyAll();
        }
    }

    /** The branch of one SFA part: wait for the director's next action for the part, carry it out, repeat. */
    public class AllocatePartStateSlice extends ExperimentPartStateSlice<SfaExperimentPart> {
        private final List<UserSpec> userSpecs;

        AllocatePartStateSlice(@Nonnull SfaExperimentPart experimentPart, @Nonnull List<UserSpec> userSpecs) {
            super(AllocateExperimentJob.this, experimentPart);
            this.userSpecs = userSpecs;
        }

        /** Waits until the allocation director hands an action to this part, or says none will come. */
        public class WaitForNextAllocateActionState extends State {
            private final boolean partDone;
            @Nullable
            private StitchingDirector.StitchAction action;

            WaitForNextAllocateActionState(boolean partDone) {
                super("Wait for next allocate action at " + experimentPart.getName());
                this.partDone = partDone;
            }

            @Override
            protected ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException {
                action = nextAction(experimentPart, partDone);
                return ExperimentTaskStatus.SUCCESS;
            }

            /** The action to carry out, null when there is none. */
            @Nullable
            public StitchingDirector.StitchAction getAction() {
                return action;
            }
        }

        @Override
        public ExperimentTaskStatus statefulRun() throws JFedException, InterruptedException {
            ExperimentTaskStatus res = null;
            while (true) {
                WaitForNextAllocateActionState wait = new WaitForNextAllocateActionState(res != null);
                setAndRunState(wait);
                StitchingDirector.StitchAction action = wait.getAction();
                if (action == null) {
                    if (res != null)
                        return res;
                    // never got an action: nothing to allocate here (e.g. an edge VLAN), unless the director gave up
                    synchronized (directorLock) {
                        return director.isGaveUp() ? ExperimentTaskStatus.FAILED : ExperimentTaskStatus.SUCCESS;
                    }
                }
                if (action.getType() == StitchingDirector.StichActionType.DELETE) {
                    State delete = new SingleCallState<>("Delete resources at " + experimentPart.getName(),
                            hltf.deleteSliversAtAuthority(experiment.requireSlice(), action.getServer())) {
                    };
                    setAndRunState(delete);
                    reportDeleteResult(action.getServer());
                    continue;
                }
                AllocateSliversOnAuthorityState allocate = jobStateFactory.createAllocateSliversOnAuthorityState(AllocateExperimentJob.this, experimentPart, userSpecs);
                allocateTasks.add(allocate.getTask());
                try {
                    setAndRunState(allocate);
                } finally {
                    res = allocate.getStatus();
                    reportAllocateResult(action, allocate);
                }
            }
        }
    }
}
