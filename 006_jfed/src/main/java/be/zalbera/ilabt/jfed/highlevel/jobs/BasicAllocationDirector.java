package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.api.AbstractGeniAggregateManager;
import be.zalbera.ilabt.jfed.lowlevel.stitching.StitchingCallData;
import be.zalbera.ilabt.jfed.lowlevel.stitching.StitchingDirector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AllocationDirector that allocates every SFA experiment part (except EdgeVlan parts)
 * and gives up as soon as one allocation fails.
 */
class BasicAllocationDirector implements AllocationDirector {

    private static final Logger LOG = LoggerFactory.getLogger(BasicAllocationDirector.class);

    private final Experiment experiment;
    private boolean gaveUp = false;
    /**
     * Entries are only added or updated, never removed. Parts enter as NONE when first seen by
     * updateExperimentParts.
     */
    private final HashMap<SfaExperimentPart, StitchingCallData.State> experimentPartStates = new HashMap<>();

    BasicAllocationDirector(Experiment experiment) {
        this.experiment = experiment;
    }

    /**
     * report that the stitcher result status is 'GIVE_UP", so the entire operation has to be aborted.
     * (Or restarted, if a new allocation is required).
     *
     * The Director will automatically have getStitchActions return an empty list if this is called
     */
    @Override
    public void reportGiveUp() {
        gaveUp = true;
    }

    @Override
    public boolean isGaveUp() {
        return gaveUp;
    }

    /**
     *
     * @return If false, there are no more actions to perform and every experiment part is allocated.
     *         If true, more actions are still pending.
     */
    @Override
    public boolean areAnyActionsLeft() {
        // After giving up this reports no actions left, even if parts are unallocated, so the
        // caller's loop ends.
        if (gaveUp)
            return false;
        // Parts added to the experiment since the last call are picked up here and counted as
        // pending.
        updateExperimentParts();
        for (StitchingCallData.State state: experimentPartStates.values()) {
            // ALLOCATING, NONE and MUST_DELETE all count as pending. With no tracked parts, the
            // result is false.
            if (state != StitchingCallData.State.ALLOCATED)
                return true;
        }
        return false;
    }

    /**
     * Get a sequence of stitching actions to perform based on the current state of the experiment, its parts and its allocation.
     * @return a list of all pending stitch actions. This list can be modified (by callee) without affecting the state of this AllocationDirector.
     */
    @Nonnull
    @Override
    public synchronized List<StitchingDirector.StitchAction> getStitchActions() {
        if (gaveUp)
            return Collections.emptyList();

        updateExperimentParts();

        List<StitchingDirector.StitchAction> actions = new ArrayList<>();

        for (Map.Entry<SfaExperimentPart, StitchingCallData.State> entry: experimentPartStates.entrySet()) {
            if (entry.getValue() == StitchingCallData.State.NONE) {
                actions.add(new StitchingDirector.StitchAction(
                        StitchingDirector.StichActionType.ALLOCATE,
                        entry.getKey().getConnectSfaAuthority(),
                        null,
                        null,
                        null));
                // Marks the part in flight, so a later call does not emit a second ALLOCATE for it
                // before its result is processed.
                entry.setValue(StitchingCallData.State.ALLOCATING);
            }
            // MUST_DELETE is left unchanged here, so DELETE is emitted again on every call until
            // processDeleteResult resets the part.
            if (entry.getValue() == StitchingCallData.State.MUST_DELETE) {
                actions.add(new StitchingDirector.StitchAction(
                        StitchingDirector.StichActionType.DELETE,
                        entry.getKey().getConnectSfaAuthority(),
                        null,
                        null,
                        null));
            }
        }

        LOG.debug("Returning {} actions: {}", actions.size(), actions);

        return actions;
    }

    /**
     * Process the result message that resulted from executing the StitchAction of type ALLOCATE.
     *
     * @param stitchAction the stitchAction that was given to executeAction, and of which this is the result
     * @param reply The AggregateManagerReply that resulted from executing the stitchAction, or null if an exception occurred.
     * @return The verdict the caller should continue with
     */
    @Nonnull
    @Override
    public StitchingDirector.AllocateVerdict processAllocateResult(@Nonnull StitchingDirector.StitchAction stitchAction, @Nullable AbstractGeniAggregateManager.AggregateManagerReply reply) {
        // gaveUp is set before the check below, so a missing reply always ends the operation.
        if (reply == null) {
            // something went wrong
            // we can't easily tell from here what happened, so just abort entire operation
            gaveUp = true;
            return StitchingDirector.AllocateVerdict.GIVEUP;
        }

        // Once given up, even successful replies are not recorded, and their parts stay
        // ALLOCATING.
        if (gaveUp) {
            // a parallel AM has already given up.
            return StitchingDirector.AllocateVerdict.GIVEUP;
        }

        SfaExperimentPart experimentPart = experiment.getPart(stitchAction.getServer());

        // Any non-success code resets that part to NONE and gives up the whole operation; this
        // director never retries a part by itself.
        if (reply.getGeniResponseCode().isSuccess()) {
            experimentPartStates.put(experimentPart, StitchingCallData.State.ALLOCATED);
            return StitchingDirector.AllocateVerdict.OK;
        } else {
            // an experiment part was reported to be not available.
            experimentPartStates.put(experimentPart, StitchingCallData.State.NONE);

            gaveUp = true;
            return StitchingDirector.AllocateVerdict.GIVEUP;
        }
    }


    /**
     * Process the result message that resulted from executing the StitchAction of type LIST_RESOURCES.
     *
     * @param auth the Server to which the stitchAction that was given to executeAction, and of which this is the result, belonged.
     * @param advertisementRspec the advertisment RSpec returned, or null if an exception occurred.
     */
    @Override
    public void processListResourcesResult(@Nonnull Server auth, @Nullable String advertisementRspec) {
        // this director never requests LIST_RESOURCES
        LOG.warn("Received list resources, but this is unexpected!");
    }

    /**
     * Process the result message that resulted from executing the StitchAction of type DELETE.
     *
     * @param auth the Server to which the stitchAction that was given to executeAction, and of which this is the result, belonged.
     */
    @Override
    public void processDeleteResult(@Nonnull Server auth) {
        // remember as deleted
        SfaExperimentPart experimentPart = experiment.getPart(auth);
        // Reset to NONE so the next getStitchActions emits an ALLOCATE for this part, unless the
        // director has given up.
        experimentPartStates.put(experimentPart, StitchingCallData.State.NONE);
    }

    /**
     * Marks the part of the experiment at the given server as not allocated,
     * so that an ALLOCATE is given for it on the next getStitchActions() call.
     *
     * @param sfaServer The server of the experiment part to retry.
     */
    @Override
    public void reportReadyForRetry(@Nonnull Server sfaServer) {
        SfaExperimentPart experimentPart = experiment.getPart(sfaServer);
        // gaveUp is not cleared, so after a give-up this retry yields no actions.
        experimentPartStates.put(experimentPart, StitchingCallData.State.NONE);
    }

    private void updateExperimentParts() {
        for (ExperimentPart experimentPart: experiment.getPartsListCopy()) {
            if (experimentPartStates.containsKey(experimentPart))
                continue; // don't need to do anything
            if (!(experimentPart instanceof SfaExperimentPart))
                continue; // this is no Sfa experiment part
            SfaExperimentPart sfaExperimentPart = (SfaExperimentPart)experimentPart;
            // EdgeVlan parts are never tracked, so they are neither allocated nor counted as
            // pending.
            if (sfaExperimentPart.getConnectSfaAuthority().isEdgeVlan())
                continue; // this is a fake EdgeVlan part

            // new part, still to be allocated
            experimentPartStates.put(sfaExperimentPart, StitchingCallData.State.NONE);
        }
    }

}
