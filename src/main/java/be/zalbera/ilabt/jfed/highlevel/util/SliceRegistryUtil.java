/*
 * Builds and queues slice-authority tasks that register or unregister slivers, returning the
 * queued TaskExecution, or null when nothing is queued. Both directions first check that the
 * user-and-slice API wrapper supports registering aggregates for a slice. The actual work goes to
 * a SliceAuthorityTaskFactory taken from the provider, and the resulting task is added to the task
 * thread. Registration derives a single expiration instant from the slivers. Unregistration either
 * takes an explicit URN list or picks the slice's slivers whose top-level authority matches the
 * server.
 */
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

public class SliceRegistryUtil
{
    private static final Logger LOG = LoggerFactory.getLogger(SliceRegistryUtil.class);
    protected final UserAndSliceApiWrapper userAndSliceApiWrapper;
    /**
     * All tasks built here are queued on this task thread, which returns the execution handed back
     * to callers.
     */
    protected final TaskThread tt;
    /**
     * The factory is requested through get on every call instead of being held.
     */
    protected final Provider<SliceAuthorityTaskFactory> sliceAuthorityTaskFactoryProvider;


    @Inject
    public SliceRegistryUtil(UserAndSliceApiWrapper userAndSliceApiWrapper,
                             TaskThread tt,
                             Provider<SliceAuthorityTaskFactory> sliceAuthorityTaskFactoryProvider)
    {
        this.tt = tt;
        this.sliceAuthorityTaskFactoryProvider = sliceAuthorityTaskFactoryProvider;
        this.userAndSliceApiWrapper = userAndSliceApiWrapper;
    }

    /**
     * Registers the slivers in slice authority, using the given expiration date.
     *
     * @param endTime  The time to register the slivers with. May be overwritten to match the slivers their own end time.
     * @param extraTaskToDependOn A task to depend on
     */
    public TaskExecution registerSliversAtSATaskExecution(
            @Nonnull Collection<Sliver> slivers,
            @Nonnull Instant endTime,
            Task extraTaskToDependOn,
            ResultListener... extraResultListeners)
    {
        // A null return means no task was queued, so callers must handle null.
        if (!userAndSliceApiWrapper.isRegisterAggregatesForSliceSupported())
        {
            LOG.info("Ignoring sliver register request, as this is not supported by the SA");
            return null;
        }

        if (slivers.isEmpty())
        {
            LOG.warn("Received an empty list of slivers to register. Ignoring!");
            return null;
        }

        // The URNs are gathered before the loop, in the collection's iteration order, and are all
        // passed on together.
        Collection<GeniUrn> sliverUrns = slivers.stream().map(Sliver::getUrn).collect(Collectors.toList());
        assert sliverUrns != null;

        //check that all slivers have the same endtime:
        Instant sliverExpirationDate = null;
        Slice slice = null;
        Server auth = null;
        for (Sliver sliver : slivers)
        {
            // The first sliver with a known date sets the instant; later differing dates are only
            // logged, and the first one is kept.
            if (sliver.getExpirationDate()!=null)
            { //the sliver end time is not always known
                if (sliverExpirationDate == null)
                    sliverExpirationDate = sliver.getExpirationDate();
                else if (!Objects.equals(sliverExpirationDate, sliver.getExpirationDate()))
                    LOG.warn("The slivers should expire at same time, they were created with single call. sliverExpirationDate={} sliver.getExpirationDate()={} for {}",
                            sliverExpirationDate,
                            sliver.getExpirationDate(),
                            (sliver.getUrnString() + sliver.getExpirationDate())
                            );
            }
            // Assertions run only when enabled; otherwise no check is made and the last sliver's
            // slice is used.
            assert slice==null || slice.getUrn().equals(sliver.getSlice().getUrn()) : "All slivers provided to this call should be on the same slice";
            slice = sliver.getSlice();
            // As with the slice, the server of the last sliver is the one passed to the task.
            assert auth==null || auth.getDefaultComponentManagerUrn().equals(sliver.getServer().getDefaultComponentManagerUrn()) : "All slivers provided to this call should be on the same authority";
            auth = sliver.getServer();
            // This falls back to endTime as soon as a sliver leaves the value unset; with slivers
            // A (no date) then B (date T), the value becomes endTime at A, B is only compared
            // against it, and endTime is used instead of T.
            if (sliverExpirationDate == null) //is still null!
                sliverExpirationDate = endTime;
        }
        assert slice!=null;
        assert auth!=null;

        if (sliverExpirationDate == null)
        {
            LOG.error("Cannot register slivers, because no sliver has an expiration date!");
            return null;
        }

        // The dependency task and the extra listeners are handed unchanged to the factory.
        return tt.addTask(sliceAuthorityTaskFactoryProvider.get().registerSlivers(slice, auth, sliverUrns, sliverExpirationDate, extraTaskToDependOn, extraResultListeners));
    }

    public TaskExecution unregisterSliversAtSATaskExecution(
            @Nonnull Slice slice,
            @Nonnull Server auth,
            ResultListener... extraResultListeners)
    {
        // This delegates with no dependency task.
        return unregisterSliversAtSATaskExecution(slice, auth, null, extraResultListeners);
    }
    /**
     * @param extraTaskToDependOn A task to depend on
     */
    public TaskExecution unregisterSliversAtSATaskExecution(
            @Nonnull Slice slice,
            @Nonnull Server auth,
            @Nullable Task extraTaskToDependOn,
            ResultListener... extraResultListeners)
    {
        // The match is on the encoded top-level authority without sub-authority, so slivers under
        // a sub-authority of the same top-level authority are included.
        List<GeniUrn> sliversToUnregister = slice.getSliversStream()
                .filter(s -> Objects.equals(s.getUrn().getEncodedTopLevelAuthority_withoutSubAuth(),
                        auth.getDefaultComponentManagerAsGeniUrn().getEncodedTopLevelAuthority_withoutSubAuth()))
                .map(Sliver::getUrn)
                .collect(Collectors.toList());

        // Even when nothing matches, the list is passed on, and the empty-list check below then
        // returns null.
        return unregisterSliversAtSATaskExecution(slice, auth, sliversToUnregister, extraTaskToDependOn, extraResultListeners);
    }
    /**
     * @param sliversToUnregister The list of slivers to unregister
     * @param extraTaskToDependOn A task to depend on
     */
    public TaskExecution unregisterSliversAtSATaskExecution(
            @Nonnull Slice slice,
            @Nonnull Server auth,
            @Nonnull Collection<GeniUrn> sliversToUnregister,
            @Nullable Task extraTaskToDependOn,
            ResultListener... extraResultListeners)
    {
        // Same capability check as registration; when unsupported, nothing is queued and null is
        // returned.
        if (!userAndSliceApiWrapper.isRegisterAggregatesForSliceSupported())
        {
            LOG.info("Ignoring sliver unregister request, as this is not supported by the SA");
            return null;
        }

        if (sliversToUnregister.isEmpty())
        {
            LOG.warn("Could not find any slivers of authority {} in slice {} to unregister. Skipping!", auth.getDefaultComponentManagerUrn(), slice.getUrnString());
            return null;
        }

        // The returned execution is that of the unregister task now queued on the task thread.
        return tt.addTask(sliceAuthorityTaskFactoryProvider.get().unregisterSlivers(slice, auth, sliversToUnregister, extraTaskToDependOn, extraResultListeners));
    }

}
