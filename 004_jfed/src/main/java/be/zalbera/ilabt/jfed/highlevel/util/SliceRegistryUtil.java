package be.zalbera.ilabt.jfed.highlevel.util;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.highlevel.tasks.SliceAuthorityTaskFactory;
import be.zalbera.ilabt.jfed.log.ResultListener;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers and unregisters slivers at the SA.
 */
public class SliceRegistryUtil {
    private static final Logger LOG = LoggerFactory.getLogger(SliceRegistryUtil.class);

    protected final UserAndSliceApiWrapper userAndSliceApiWrapper;
    protected final TaskThread tt;
    protected final Provider<SliceAuthorityTaskFactory> sliceAuthorityTaskFactoryProvider;

    @Inject
    public SliceRegistryUtil(
            UserAndSliceApiWrapper userAndSliceApiWrapper,
            TaskThread tt,
            Provider<SliceAuthorityTaskFactory> sliceAuthorityTaskFactoryProvider) {
        this.tt = tt;
        this.sliceAuthorityTaskFactoryProvider = sliceAuthorityTaskFactoryProvider;
        this.userAndSliceApiWrapper = userAndSliceApiWrapper;
    }

    /**
     * create new TaskExecution to register slivers at SA
     *
     * @param slivers                  to register
     * @param extraTaskToDependOn      extra task
     * @param extraResultListeners     to add to executions created by the factory
     * @return TaskExecution added to the task thread that does the registering, or null if nothing is registered
     */
    public TaskExecution registerSliversAtSATaskExecution(@Nonnull Collection<Sliver> slivers,
                                                          Task extraTaskToDependOn,
                                                          ResultListener... extraResultListeners) {
        // When the SA does not support registering aggregates, nothing is queued and callers get
        // null.
        if (!userAndSliceApiWrapper.isRegisterAggregatesForSliceSupported()) {
            LOG.info("Ignoring sliver register request, as this is not supported by the SA");
            return null;
        }
        // Must come before the loop, which needs at least one sliver to set slice and auth.
        if (slivers.isEmpty()) {
            LOG.warn("Received an empty list of slivers to register. Ignoring!");
            return null;
        }

        // Slivers without a URN are left out of the registration. They still supply slice,
        // authority and expiration in the loop below.
        Collection<GeniUrn> sliverUrns = slivers.stream()
                .filter(sliver -> sliver.getUrn() != null)
                .map(Sliver::getUrn)
                .collect(Collectors.toList());

        // The first non-null expiration wins; later differing values are only logged. This stays
        // null if no sliver has an expiration.
        Instant sliverExpirationDate = null;
        Slice slice = null;
        Server auth = null;
        for(Sliver sliver:slivers) {
            if (sliver.getExpirationDate() != null) {
                if (sliverExpirationDate == null) {
                    sliverExpirationDate = sliver.getExpirationDate();
                } else if (!Objects.equals(sliverExpirationDate, sliver.getExpirationDate())) {
                    LOG.warn("The slivers should expire at same time, they were created with single call. " +
                                    "sliverExpirationDate={} sliver.getExpirationDate()={} for {}",
                            sliverExpirationDate,
                            sliver.getExpirationDate(),
                            sliver.getUrnString() + sliver.getExpirationDate());
                }
            }

            // These checks only run with assertions enabled. Otherwise the last sliver's slice and
            // server are used without complaint. Slices are compared by URN, servers by default
            // component manager URN.
            assert slice==null || slice.getUrn().equals(sliver.getSlice().getUrn()) : "All slivers provided to this call should be on the same slice";
            slice = sliver.getSlice();

            assert auth==null || auth.getDefaultComponentManagerUrn().equals(sliver.getServer().getDefaultComponentManagerUrn()) : "All slivers provided to this call should be on the same authority";
            auth = sliver.getServer();
        }
        assert slice != null;
        assert auth != null;

        // A fresh factory is taken from the provider on every call. The returned execution is the
        // one added to the task thread.
        return tt.addTask(sliceAuthorityTaskFactoryProvider.get()
                .registerSlivers(
                        slice,
                        auth,
                        sliverUrns,
                        sliverExpirationDate,
                        extraTaskToDependOn,
                        extraResultListeners));
    }

    /**
     * create new TaskExecution to unregister the slivers of the given authority at SA
     *
     * @param slice                to unregister slivers from
     * @param auth                 to unregister slivers from
     * @param extraResultListeners to add to executions created by the factory
     * @return TaskExecution added to the TaskThread, or null if nothing is unregistered
     */
    public TaskExecution unregisterSliversAtSATaskExecution(@Nonnull Slice slice,
                                                            @Nonnull Server auth,
                                                            ResultListener... extraResultListeners) {
        // The cast picks the overload taking a Task. A bare null would be ambiguous with the
        // overload taking a Collection.
        return unregisterSliversAtSATaskExecution(slice, auth, (Task) null, extraResultListeners);
    }

        /**
         * create new TaskExecution to unregister the slivers of the given authority at SA
         *
         * @param slice                to unregister slivers from
         * @param auth                 to unregister slivers from
         * @param extraTaskToDependOn  extra task
         * @param extraResultListeners to add to executions created by the factory
         * @return TaskExecution added to the TaskThread, or null if nothing is unregistered
         */
    public TaskExecution unregisterSliversAtSATaskExecution(@Nonnull Slice slice,
                                                            @Nonnull Server auth,
                                                            @Nullable Task extraTaskToDependOn,
                                                            ResultListener... extraResultListeners) {
        // Matches on the top-level authority without sub-authority. A sliver under a sub-authority
        // of the same top-level authority is therefore included. Slivers without a URN are
        // skipped.
        List<GeniUrn> sliversToUnregister = slice.getSlivers().stream()
                .filter(s -> s.getUrn() != null)
                .filter(s -> Objects.equals(
                        s.getUrn().getEncodedTopLevelAuthority_withoutSubAuth(),
                        auth.getDefaultComponentManagerAsGeniUrn().getEncodedTopLevelAuthority_withoutSubAuth()))
                .map(Sliver::getUrn)
                .collect(Collectors.toList());

        return unregisterSliversAtSATaskExecution(slice, auth, sliversToUnregister, extraTaskToDependOn, extraResultListeners);
    }

    /**
     * create new TaskExecution to unregister given slivers at SA
     * Override this to implement it in a different way
     *
     * @param slice                to unregister slivers from
     * @param auth                 to unregister slivers from
     * @param sliversToUnregister  slivers
     * @param extraResultListeners to add to executions created by the factory
     * @return TaskExecution added to the TaskThread, or null if nothing is unregistered
     */
    public TaskExecution unregisterSliversAtSATaskExecution(@Nonnull Slice slice,
                                                            @Nonnull Server auth,
                                                            @Nonnull Collection<GeniUrn> sliversToUnregister,
                                                            @Nullable Task extraTaskToDependOn,
                                                            ResultListener... extraResultListeners) {
        // Support is checked before emptiness, so an unsupported SA logs this message even when
        // there is nothing to unregister.
        if (!userAndSliceApiWrapper.isRegisterAggregatesForSliceSupported()) {
            LOG.info("Ignoring sliver unregister request, as this is not supported by the SA");
            return null;
        }
        // An empty list queues nothing and returns null, just like an unsupported SA.
        if (sliversToUnregister.isEmpty()) {
            LOG.warn("Could not find any slivers of authority {} in slice {} to unregister. Skipping!",
                    auth.getDefaultComponentManagerUrn(),
                    slice.getUrnString());
            //nothing to do!
            return null;
        }

        // extraTaskToDependOn may be null, and is passed to the factory as is.
        return tt.addTask(sliceAuthorityTaskFactoryProvider.get()
                .unregisterSlivers(
                        slice,
                        auth,
                        sliversToUnregister,
                        extraTaskToDependOn,
                        extraResultListeners));
    }
}
