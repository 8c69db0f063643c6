package be.zalbera.ilabt.jfed.experimenter_gui.config;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.tasks.GetAdvertisementTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.AdvertisementRspecSource;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.concurrent.Task;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the advertisement RSpecs of the testbeds (ListResources, all or only available resources) when the
 * editor needs them, at most one fetch per server and kind at a time, and hands them to the {@link JFedGuiConfig}
 * (which derives component ids, hardware types and disk images from them).
 */
public class AdvertisementFetchManager {
    private static final Logger LOG = LoggerFactory.getLogger(AdvertisementFetchManager.class);

    private final JFedGuiConfig config;
    private final HighLevelTaskFactory highLevelTaskFactory;
    private final TaskThread taskThread;
    private final Map<Integer, Resources> allResources = new HashMap<>();
    private final Map<Integer, Resources> availableResources = new HashMap<>();

    @Inject
    public AdvertisementFetchManager(JFedGuiConfig config, HighLevelTaskFactory highLevelTaskFactory, TaskThread taskThread) {
        this.config = config;
        this.highLevelTaskFactory = highLevelTaskFactory;
        this.taskThread = taskThread;
    }

    /** The advertisement of all resources of the server (ListResources with available=false). */
    @Nonnull
    public synchronized Resources getAllResources(@Nonnull Server server) {
        return allResources.computeIfAbsent(server.getId(), id -> new Resources(server, false));
    }

    /** The advertisement of the resources of the server that are free now (ListResources with available=true). */
    @Nonnull
    public synchronized Resources getAvailableResources(@Nonnull Server server) {
        return availableResources.computeIfAbsent(server.getId(), id -> new Resources(server, true));
    }

    /**
     * Makes sure the federation monitor's summary of the testbeds (node counts, health, hardware types) is known,
     * fetching it if it is missing or old.
     */
    public void callFedmonIfNeeded(@Nonnull Server server) {
        LOG.debug("Federation monitor info needed for {}", server.getId());
        config.refreshServerGlimpsesIfNeeded();
    }

    /** One advertisement (all or available) of one server, and the fetch of it that runs, if any. */
    public class Resources {
        private final Server server;
        private final boolean available;
        private final ReadOnlyObjectWrapper<RefreshAdvertisementTask> currentRefreshAdvertisementTask = new ReadOnlyObjectWrapper<>();

        Resources(Server server, boolean available) {
            this.server = server;
            this.available = available;
        }

        public Server getServer() {
            return server;
        }

        public boolean isAvailable() {
            return available;
        }

        /** The last fetched advertisement, null if none was fetched yet. */
        @Nullable
        public AdvertisementRspecSource getAdvertisementRspecSource() {
            return config.getAdvertisement(server, available).get();
        }

        /** @return true once an advertisement is known, so the server's component ids can be offered */
        public boolean isComponentIdsAvailable() {
            return getAdvertisementRspecSource() != null;
        }

        @Nullable
        public RefreshAdvertisementTask getCurrentRefreshAdvertisementTask() {
            return currentRefreshAdvertisementTask.get();
        }

        /** The running fetch; null when none runs. Only changes on the JavaFX thread. */
        public ReadOnlyObjectProperty<RefreshAdvertisementTask> currentRefreshAdvertisementTaskProperty() {
            return currentRefreshAdvertisementTask.getReadOnlyProperty();
        }

        /**
         * Starts fetching the advertisement (on a background thread), unless a fetch already runs: then that one
         * is returned. Call on the JavaFX thread.
         */
        public RefreshAdvertisementTask refreshAdvertisement() {
            RefreshAdvertisementTask running = currentRefreshAdvertisementTask.get();
            if (running != null)
                return running;
            RefreshAdvertisementTask task = new RefreshAdvertisementTask();
            currentRefreshAdvertisementTask.set(task);
            Thread thread = new Thread(task, "Fetch advertisement of " + server.getName());
            thread.setDaemon(true);
            thread.start();
            return task;
        }

        /** Fetches the advertisement through the task thread and stores it in the GUI config. */
        public class RefreshAdvertisementTask extends Task<AdvertisementRspecSource> {
            RefreshAdvertisementTask() {
                updateTitle("Fetch " + (available ? "available" : "all") + " resources of " + server.getName());
            }

            @Override
            protected AdvertisementRspecSource call() throws Exception {
                updateProgress(-1, 1);
                GetAdvertisementTask fetch = available
                        ? highLevelTaskFactory.getAvailableAdvertisement(server)
                        : highLevelTaskFactory.getAllAdvertisement(server);
                TaskExecution<GetAdvertisementTask> execution = taskThread.addTask(fetch);
                execution.waitUntilCompleted();
                if (execution.getState() != TaskExecution.TaskState.SUCCESS) {
                    Throwable cause = execution.getException();
                    throw new Exception("Could not fetch the advertisement of " + server.getName()
                            + (cause == null ? "" : ": " + cause.getMessage()), cause);
                }
                AdvertisementRspecSource source = new AdvertisementRspecSource(fetch.getAdvertisementRspecString(), ModelRspecType.FX);
                ModelRspec modelRspec = source.getModelRspec(ModelRspecType.FX);
                updateProgress(1, 1);
                return new AdvertisementRspecSource(modelRspec);
            }

            @Override
            protected void succeeded() {
                config.setAdvertisementRspec(server.getId(), available, getValue().getModelRspec(ModelRspecType.FX), new Date());
                currentRefreshAdvertisementTask.set(null);
            }

            @Override
            protected void failed() {
                LOG.warn("Fetching the advertisement of {} failed", server.getName(), getException());
                currentRefreshAdvertisementTask.set(null);
            }

            @Override
            protected void cancelled() {
                currentRefreshAdvertisementTask.set(null);
            }
        }
    }
}
