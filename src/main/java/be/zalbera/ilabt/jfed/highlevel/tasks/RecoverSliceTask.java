package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.JFedHighLevelException;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recovers an existing slice (for instance one made in an earlier session): gets its credential, finds the
 * aggregate managers that hold its slivers (as the slice authority registered them, or else the ones the
 * interaction chooses), fetches manifest and status from each, and makes an {@link Experiment} of it. Run it
 * (on any thread but the task thread, which runs the calls) and read the slice with {@link #get()}.
 */
public class RecoverSliceTask extends FutureTask<Slice> {
    private static final Logger LOG = LoggerFactory.getLogger(RecoverSliceTask.class);

    /** The questions a recovery asks its user (GUI dialog or command line). */
    public interface RecoverSliceTaskInteraction {
        /**
         * The slice authority did not say where the slice has slivers: which aggregate managers to search?
         * @param candidates all known aggregate managers
         */
        @Nonnull
        List<Server> chooseAuthoritiesToSearch(@Nonnull GeniUrn sliceUrn, @Nonnull List<Server> candidates);

        /** Told what the recovery is doing. */
        void onProgress(@Nonnull String message);
    }

    private final Recovery recovery;

    public RecoverSliceTask(@Nonnull GeniUrn sliceUrn, @Nonnull RecoverSliceTaskInteraction interaction, @Nonnull HighLevelTaskFactory hltf,
                            @Nonnull TaskThread taskThread, @Nonnull SfaModel sfaModel, @Nonnull TestbedInfoSource testbedInfoSource) {
        this(new Recovery(sliceUrn, interaction, hltf, taskThread, sfaModel, testbedInfoSource));
    }

    private RecoverSliceTask(Recovery recovery) {
        super(recovery);
        this.recovery = recovery;
    }

    @Nonnull
    public GeniUrn getSliceUrn() {
        return recovery.sliceUrn;
    }

    /** The experiment made of the recovered slice, null until the recovery succeeded. */
    @Nullable
    public Experiment getExperiment() {
        return recovery.experiment;
    }

    private static class Recovery implements Callable<Slice> {
        private final GeniUrn sliceUrn;
        private final RecoverSliceTaskInteraction interaction;
        private final HighLevelTaskFactory hltf;
        private final TaskThread taskThread;
        private final SfaModel sfaModel;
        private final TestbedInfoSource testbedInfoSource;
        private volatile Experiment experiment;

        Recovery(GeniUrn sliceUrn, RecoverSliceTaskInteraction interaction, HighLevelTaskFactory hltf, TaskThread taskThread,
                 SfaModel sfaModel, TestbedInfoSource testbedInfoSource) {
            this.sliceUrn = sliceUrn;
            this.interaction = interaction;
            this.hltf = hltf;
            this.taskThread = taskThread;
            this.sfaModel = sfaModel;
            this.testbedInfoSource = testbedInfoSource;
        }

        private TaskExecution<?> run(Task task) throws InterruptedException {
            TaskExecution<?> execution = taskThread.addTask(task);
            execution.waitUntilCompleted();
            return execution;
        }

        @Override
        public Slice call() throws Exception {
            Slice slice = sfaModel.logExistSlice(sliceUrn);
            interaction.onProgress("Getting the credential of slice " + sliceUrn);
            TaskExecution<?> cred = run(hltf.getSliceCredential(slice));
            if (cred.getState() != TaskExecution.TaskState.SUCCESS)
                throw new JFedHighLevelException("Could not get the credential of slice " + sliceUrn, cred.getException());

            List<Server> servers = new ArrayList<>();
            AggregatesForSliceTask aggregatesTask = hltf.getAggregatesForSlice(slice);
            if (run(aggregatesTask).getState() == TaskExecution.TaskState.SUCCESS && aggregatesTask.getAggregates() != null)
                for (GeniUrn am : aggregatesTask.getAggregates()) {
                    Server server = testbedInfoSource.getFromAnyUrnExact(am);
                    if (server != null && !servers.contains(server))
                        servers.add(server);
                }
            if (servers.isEmpty()) {
                List<Server> candidates = new ArrayList<>();
                for (Server s : testbedInfoSource.getServers())
                    if (ApiInfo.hasService(s, ApiInfo.ApiName.GENI_AM))
                        candidates.add(s);
                servers = interaction.chooseAuthoritiesToSearch(sliceUrn, candidates);
            }

            for (Server server : servers) {
                interaction.onProgress("Looking for slivers of " + slice.getName() + " at " + server.getName());
                ListSliceResourcesTask resources = hltf.listSliceResources(slice, server);
                TaskExecution<?> execution = run(resources);
                if (execution.getState() == TaskExecution.TaskState.SUCCESS && resources.getManifest() != null) {
                    slice.getConnectAuthorities().add(server);
                } else {
                    LOG.debug("No slivers of {} found at {}: {}", sliceUrn, server.getName(), execution.getException() == null ? "no manifest" : execution.getException().getMessage());
                }
            }
            interaction.onProgress("Slice " + slice.getName() + " has slivers at " + slice.getConnectAuthorities().size() + " aggregate manager(s)");
            experiment = new Experiment(slice, null);
            return slice;
        }
    }
}
