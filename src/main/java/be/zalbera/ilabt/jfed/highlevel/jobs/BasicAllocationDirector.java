/*
 * Tracks one allocation state per SFA experiment part and turns those states into allocate or
 * delete actions for a stitching workflow, giving up after the first failed allocation. Parts are
 * picked up lazily: areAnyActionsLeft and getStitchActions both first add every new eligible part
 * in state NONE. getStitchActions moves NONE parts to ALLOCATING so each is handed out once,
 * processAllocateResult then marks the part ALLOCATED or gives up, and processDeleteResult and
 * reportReadyForRetry put a part back to NONE so the next getStitchActions allocates it again.
 */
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

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple director class that allocates every non edge-vlan SFA experiment part
 * and gives up as soon as one allocation fails.
 */
class BasicAllocationDirector implements AllocationDirector {
    private static final Logger LOG = LoggerFactory.getLogger(BasicAllocationDirector.class);

    private final Experiment experiment;
    
    /**
     * Set by reportGiveUp or by a failed allocation and never cleared, so once true the director
     * hands out no more actions.
     */
    private boolean gaveUp=false;

    /**
     * Only holds SFA parts that are not edge vlans, since updateExperimentParts filters the rest
     * out.
     */
    private final HashMap<SfaExperimentPart, StitchingCallData.State> experimentPartStates = new HashMap<>();

    BasicAllocationDirector(Experiment experiment) {
        this.experiment=experiment;
    }
    
    @Override
    public void reportGiveUp() {
        this.gaveUp=true;
    }

    @Override
    public boolean isGaveUp(){
        return gaveUp;
    }
    
    @Override
    public boolean areAnyActionsLeft() {
        // After giving up this reports nothing left, even if some parts were never allocated.
        if (gaveUp)
            return false;

        updateExperimentParts();

        // all parts are allocated or in other states --> finished
        for (StitchingCallData.State state : experimentPartStates.values()) {
            // ALLOCATING and MUST_DELETE also count as work left, e.g. parts {ALLOCATED,
            // ALLOCATING} give true while a reply is pending. With no eligible parts the loop is
            // empty and the result is false.
            if (state != StitchingCallData.State.ALLOCATED)
                return true; // still actions left if all parts would not yet be ALLOCATED
        }
        return false;
    }

    @Override
    public synchronized List<StitchingDirector.StitchAction> getStitchActions() {
        if (gaveUp)
            return Collections.emptyList();

        updateExperimentParts();

        List<StitchingDirector.StitchAction> actions = new ArrayList<>();

        for (Map.Entry<SfaExperimentPart, StitchingCallData.State> entry : experimentPartStates.entrySet()) {
            // setValue on an entry is not a structural change, so it is allowed while iterating
            // the HashMap.
            if (entry.getValue() == StitchingCallData.State.NONE) {
                // TODO: choose server
                actions.add(new StitchingDirector.StitchAction(StitchingDirector.StichActionType.ALLOCATE, entry.getKey().getConnectSfaAuthority(), null, null, null));

                // Moving to ALLOCATING keeps the next call from returning a second allocate action
                // for the same part, and stops the check below from matching.
                entry.setValue(StitchingCallData.State.ALLOCATING);
            }
            // The state is left at MUST_DELETE, so a delete action comes back on every call until
            // processDeleteResult resets the part.
            if (entry.getValue() == StitchingCallData.State.MUST_DELETE) {
                // TODO: choose server
                actions.add(new StitchingDirector.StitchAction(StitchingDirector.StichActionType.DELETE, entry.getKey().getConnectSfaAuthority(), null, null, null));
            }
        }

        LOG.debug("Returning {} actions: {}", actions.size(), actions);
        return actions;
    }

    @Override
    public StitchingDirector.AllocateVerdict processAllocateResult(StitchingDirector.StitchAction stitchAction, AbstractGeniAggregateManager.AggregateManagerReply reply) {
        if (gaveUp)
            return StitchingDirector.AllocateVerdict.GIVEUP;

        // The part is found again through the action's server, so the state update lands on
        // whichever part the experiment maps that server to.
        SfaExperimentPart experimentPart = experiment.getPart(stitchAction.getServer());

        if (reply.getGeniResponseCode().isSuccess()) {
            // got reply
            experimentPartStates.put(experimentPart, StitchingCallData.State.ALLOCATED);
            return StitchingDirector.AllocateVerdict.OK;
        } else {
            // allocation failed: give up
            experimentPartStates.put(experimentPart, StitchingCallData.State.NONE);
            // From here on processAllocateResult answers GIVEUP and getStitchActions returns an
            // empty list.
            gaveUp=true;
            return StitchingDirector.AllocateVerdict.GIVEUP;
        }
    }
    
    @Override
    public void processListResourcesResult(Server auth, @Nullable String advertisementRspec) {
        //shouldn't happen...
        LOG.warn("Received list resources, but this is unexpected!");
    }

    @Override
    public void processDeleteResult(Server auth) {
        SfaExperimentPart experimentPart = experiment.getPart(auth);

        // Back to NONE, so unless the director has given up the next getStitchActions allocates
        // this part again.
        experimentPartStates.put(experimentPart, StitchingCallData.State.NONE);
    }

    @Override
    public StitchingDirector.AllocateVerdict reportReadyForRetry(Server auth) {
        SfaExperimentPart experimentPart = experiment.getPart(auth);

        // Like a finished delete, this makes the part eligible for a new allocate action.
        experimentPartStates.put(experimentPart, StitchingCallData.State.NONE);
        return null; // TODO: return GIVEUP?
    }

    /**
     * Only adds parts that are not yet keys, so states already reached are never overwritten, and
     * parts no longer in the experiment keep their entries.
     */
    private void updateExperimentParts() {
        for (ExperimentPart experimentPart : experiment.getParts()) {
            if (experimentPartStates.containsKey(experimentPart)) {
                continue;
            }

            if (!(experimentPart instanceof SfaExperimentPart)) {
                continue;
            }

            SfaExperimentPart sfaExperimentPart = (SfaExperimentPart) experimentPart;

            // Edge-vlan parts never get a state, so they neither get allocate actions nor keep
            // areAnyActionsLeft true.
            if (sfaExperimentPart.getConnectSfaAuthority().isEdgeVlan()) { // ignore edge vlans
                continue;
            }

            experimentPartStates.put(sfaExperimentPart, StitchingCallData.State.NONE);
        }
    }
}
