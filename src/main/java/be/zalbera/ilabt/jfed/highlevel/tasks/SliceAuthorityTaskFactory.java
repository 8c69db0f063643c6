/*
 * Builds tasks that register or unregister a set of sliver URNs for a slice at the slice
 * authority. Both public methods create the same inner task type, and the expiration date chooses
 * the call: a date means register, null means unregister. Each task depends on the
 * slice-credential task from the high-level task factory and, optionally, on one caller-given
 * task. When it runs, it adds the caller's result listeners to a logger wrapped for that execution
 * and then calls the API wrapper. The wrapper and the task factory come through providers, and
 * get() is only called while a task runs or builds its dependencies.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.log.ResultListener;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Makes the tasks that tell the slice authority which slivers a slice has (sliver registration), for slice
 * authorities that keep that list.
 */
public class SliceAuthorityTaskFactory {
    /**
     * get() is called inside doTask, so each run asks the provider for the wrapper at execution
     * time rather than at construction.
     */
    private final Provider<UserAndSliceApiWrapper> wrapperProvider;
    /**
     * Resolved in initDependsOn, so the slice-credential task is looked up when dependencies are
     * built, not when this factory is created.
     */
    private final Provider<HighLevelTaskFactory> hltfProvider;
    private final JavaFXLogger logger;

    @Inject
    public SliceAuthorityTaskFactory(Provider<UserAndSliceApiWrapper> wrapperProvider, Provider<HighLevelTaskFactory> hltfProvider, JavaFXLogger logger) {
        this.wrapperProvider = wrapperProvider;
        this.hltfProvider = hltfProvider;
        this.logger = logger;
    }

    /**
     * The expiration date is what makes the task a registration. It is kept as an Instant and
     * converted to java.util.Date only when the call is made.
     */
    public Task registerSlivers(@Nonnull Slice slice, @Nonnull Server auth, @Nonnull Collection<GeniUrn> sliverUrns, @Nonnull Instant expirationDate,
                                @Nullable Task extraTaskToDependOn, ResultListener... extraResultListeners) {
        return new SliverRegistrationTask("Register slivers of " + slice.getName() + " @ " + auth.getName() + " at the slice authority",
                slice, auth, sliverUrns, expirationDate, extraTaskToDependOn, extraResultListeners);
    }

    /**
     * Passes null as the expiration date, which sends doTask down the unregistration branch.
     */
    public Task unregisterSlivers(@Nonnull Slice slice, @Nonnull Server auth, @Nonnull Collection<GeniUrn> sliverUrns,
                                  @Nullable Task extraTaskToDependOn, ResultListener... extraResultListeners) {
        return new SliverRegistrationTask("Unregister slivers of " + slice.getName() + " @ " + auth.getName() + " at the slice authority",
                slice, auth, sliverUrns, null, extraTaskToDependOn, extraResultListeners);
    }

    /** Registers (with an expiration date) or unregisters (without) slivers of one aggregate. */
    private class SliverRegistrationTask extends Task {
        private final Slice slice;
        private final Server auth;
        private final List<GeniUrn> sliverUrns;
        private final Instant expirationDate;
        private final Task extraTaskToDependOn;
        private final ResultListener[] extraResultListeners;

        SliverRegistrationTask(String name, Slice slice, Server auth, Collection<GeniUrn> sliverUrns, @Nullable Instant expirationDate,
                               @Nullable Task extraTaskToDependOn, ResultListener[] extraResultListeners) {
            super(name);
            this.slice = slice;
            this.auth = auth;
            // Copies the collection, so later changes by the caller do not change which slivers
            // this task sends.
            this.sliverUrns = new ArrayList<>(sliverUrns);
            this.expirationDate = expirationDate;
            this.extraTaskToDependOn = extraTaskToDependOn;
            // Kept as given. The listeners are added to the execution's logger at the start of
            // every run.
            this.extraResultListeners = extraResultListeners;
        }

        @Override
        protected void doTask(TaskExecution taskExecution) throws JFedException {
            // The wrapped logger ties the API calls of this run to this task execution, and the
            // extra listeners are attached to it before any call.
            Logger log = JavaFXLogger.wrap(logger, taskExecution);
            for (ResultListener l : extraResultListeners)
                log.addResultListener(l);
            // Registration sends the slice URN, the credentials, the server's default component
            // manager URN, the sliver URNs and the date. Unregistration sends only the credentials
            // and the sliver URNs.
            if (expirationDate != null)
                wrapperProvider.get().registerSlivers(log, slice.getUrn(), slice.getCredentials(), auth.getDefaultComponentManagerAsGeniUrn(), sliverUrns, Date.from(expirationDate));
            else
                wrapperProvider.get().unregisterSlivers(log, slice.getCredentials(), sliverUrns);
        }

        @Override
        public List<Task> initDependsOn() {
            List<Task> res = new ArrayList<>();
            // The slice-credential task always comes first, because both branches of doTask pass
            // slice.getCredentials().
            res.add(hltfProvider.get().getSliceCredential(slice));
            // With no extra task the list has a single entry. With one, it has two.
            if (extraTaskToDependOn != null)
                res.add(extraTaskToDependOn);
            return res;
        }
    }
}
