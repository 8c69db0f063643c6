package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.api.AbstractGeniAggregateManager;
import be.zalbera.ilabt.jfed.lowlevel.stitching.StitchingDirector;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Class that directs an allocation
 */
interface AllocationDirector {

    public void reportGiveUp();

    /**
     * This is true once reportGiveUp() was called or the director gave up by itself.
     */
    boolean isGaveUp();
    
    /**
     * Check if there are any remaining actions left in the workflow,
     * such as deleting an already in-creation sliver, or allocating an unallocated sliver
     * @return false is no actions left, true if actions left and job not finished
     */
    public boolean areAnyActionsLeft();

    /**
     *
     * @return list of allocate actions
     */
    public List<StitchingDirector.StitchAction> getStitchActions();

    /**
     * This turns an aggregate manager's allocate reply into a verdict for the matching action.
     */
    public StitchingDirector.AllocateVerdict processAllocateResult(StitchingDirector.StitchAction action, AbstractGeniAggregateManager.AggregateManagerReply reply);

    public void processListResourcesResult(Server auth, @Nullable String advertisementRspec);

    public void processDeleteResult(Server auth);
    
    /**
     * This marks the part of this server as ready to be allocated again.
     */
    public StitchingDirector.AllocateVerdict reportReadyForRetry(Server auth);
}
