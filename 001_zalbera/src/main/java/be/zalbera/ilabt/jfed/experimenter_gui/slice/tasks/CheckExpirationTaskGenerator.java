package be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.NextExperimentExpiration;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.SliceState;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.status.TaskStatusIndicator;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves an experiment in state EXPIRING to EXPIRED or READY, after refreshing sliver status and
 * expiration dates from the authorities.
 */
public class CheckExpirationTaskGenerator extends ExperimentTaskGenerator{
    private static final Logger LOG = LoggerFactory.getLogger(CheckExpirationTaskGenerator.class);

    private final ExperimentTasksFactory experimentTasksFactory;

    public CheckExpirationTaskGenerator(ExperimentController experimentController, ExperimentTasksFactory experimentTasksFactory) {
        super(experimentController);
        this.experimentTasksFactory = experimentTasksFactory;
    }

    @Override
    public TaskStatusIndicator.Status generateExperimentTasks() {
        // The slice expiration date must be set, because the check below compares it with the
        // current time.
        assert experiment.getSlice().getExpirationDate() != null;

        //contact all CMs to see if things have been renewed, and set resources to expired, if needed.
        //-> reuse contents of UpdateExperimentTask
        boolean resourcesHaveBeenExpiredOrRenewed = checkIfRenewedOrResourcesExpired();

        // This is built after the refresh so that the first expiration time uses the dates the
        // check tasks just updated.
        NextExperimentExpiration nextExperimentExpiration = new NextExperimentExpiration(experiment.getSlice());

        // Only EXPIRING changes state; any other state is only logged, and the method still
        // returns SUCCESS.
        if (experiment.getSliceState() == SliceState.EXPIRING) {
            // The experiment is EXPIRED only if the earliest expiration is strictly before now; a
            // time equal to now still gives READY.
            if (nextExperimentExpiration.getFirstExpirationTime().isBefore(Instant.now())) {
                experiment.setSliceState(SliceState.EXPIRED);
            } else {
                experiment.setSliceState(SliceState.READY);
            }
        } else {
            LOG.warn("Expected experiment to be in state EXPIRING, but it is in state {}", experiment.getSliceState());
        }

        return TaskStatusIndicator.Status.SUCCESS;
    }

    /**
     * Check if resources have been renewed or set to unallocated.
     *
     * This method uses {@link UpdateExperimentTask} which updates status and results in setting resources to unallocated.
     * It then (after this task is done) checks the status of these resources and sets expiration dates accordingly.
     *
     * @return true if no sliver was found that passed its expiration date while not being unallocated or failed
     */
    private boolean checkIfRenewedOrResourcesExpired() {
        // This stays null when the slice expiration is not after now, meaning the slice has
        // already expired; null selects the whole-slice branch below.
        List<Sliver> sliversExpiringNowAndBeforeSlice = null;
        assert experiment.getSlice() != null;
        assert experiment.getSlice().getExpirationDate() != null;

        // Keeps only slivers with a date that is already past and earlier than the slice's own
        // expiration.
        if (experiment.getSlice().getExpirationDate().isAfter(Instant.now()))
            sliversExpiringNowAndBeforeSlice = experiment.getSlice().getSlivers().stream()
                    .filter(s -> s.getExpirationDate() != null && s.getExpirationDate().isBefore(Instant.now()) && s.getExpirationDate().isBefore(experiment.getSlice().getExpirationDate()))
                    .collect(Collectors.toList());

        // The count of 1 blocks this thread until the update task's finished callback fires. An
        // interrupt ends the wait early, and the code then continues with whatever state exists.
        CountDownLatch updateLatch = new CountDownLatch(1);
        UpdateExperimentTask updateExperimentTask = experimentTasksFactory.createUpdateExperimentTask(experiment);
        updateExperimentTask.addTaskFinishedCallback(it -> updateLatch.countDown());
        experimentController.submitExperimentTask(updateExperimentTask);
        try {
            updateLatch.await(); //wait until task is done
        } catch (InterruptedException e) {
            //do nothing
        }

        //now we contact all AMs again to check status and set expiration dates:
        List<SfaAuthority> authoritiesToContact = experiment.getSlice().getSlivers().stream()
                .filter(sliver -> sliver.getExpirationDate() == null || sliver.getExpirationDate().isBefore(Instant.now()))
                .map(Sliver::getAuthority)
                .distinct()
                .filter(SfaAuthority::isReal)
                .collect(Collectors.toList());

        // Only real authorities are contacted, and each only once, if it holds a sliver with no
        // date or a past date. With no such authority the count is 0 and await returns at once.
        CountDownLatch authoritiesContactedLatch = new CountDownLatch(authoritiesToContact.size());
        for (SfaAuthority authority : authoritiesToContact) {
            CheckExpirationTask checkExpirationTask = experimentTasksFactory.createCheckExpirationTask(experiment, authority);
            checkExpirationTask.addTaskFinishedCallback(it -> authoritiesContactedLatch.countDown());
            experimentController.submitExperimentTask(checkExpirationTask);
        }
        try {
            authoritiesContactedLatch.await(); //wait until task is done
        } catch (InterruptedException e) {
            //do nothing
        }

        //now that the status and expiration dates have been updated, check whether or not things have renewed or expired:
        if (sliversExpiringNowAndBeforeSlice == null) {
            //slice had already expired before the check: if its expiration date is now in the future, it was renewed
            if (experiment.getSlice().getExpirationDate().isAfter(Instant.now()))
                return true;

            //all resources that expired have been unallocated => treat as if slice exp date renewed
            boolean allResourcesExpired = true;
            // Any sliver that is neither UNALLOCATED nor FAIL makes the result false; a slice with
            // no slivers gives true.
            for (Sliver sliver : experiment.getSlice().getSlivers()) {
                if (sliver.getStatus().getGlobalStatus() != StatusDetails.SliverStatus.UNALLOCATED && sliver.getStatus().getGlobalStatus() != StatusDetails.SliverStatus.FAIL)
                    allResourcesExpired = false; //some resource is not unallocated, and is still started
            }

            return allResourcesExpired;
        }

        // Only the slivers that were past due before the refresh are checked.
        for (Sliver sliver : sliversExpiringNowAndBeforeSlice) {
            assert sliver.getExpirationDate() != null;
            // The date is read again after the refresh; if it now lies in the future, the sliver
            // was renewed and is skipped.
            if (sliver.getExpirationDate().isBefore(Instant.now())) {
                //Sliver expiration date moved to future: renewed. Sliver is unallocated: no longer in slice.
                if (sliver.getStatus().getGlobalStatus() != StatusDetails.SliverStatus.UNALLOCATED && sliver.getStatus().getGlobalStatus() != StatusDetails.SliverStatus.FAIL)
                    return false; //sliver is not unallocated, and is still started, yet has passed its expiration date => has not been renewed!
            }
        }
        // An empty list also ends here and returns true.
        return true; //made it through without finding proof it has not been renewed
    }
}
