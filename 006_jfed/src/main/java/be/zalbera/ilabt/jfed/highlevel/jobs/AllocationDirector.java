package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.api.AbstractGeniAggregateManager;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.stitching.StitchingDirector;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * AllocationDirector is a internal interface between a job StitcherCaller and the Experiment and Allocation.
 * AllocationDirector informs StitcherCaller about the necessary actions to perform
 * and gets informed about the results of these actions
 */
interface AllocationDirector {

    /**
     * Report that the stitcher result status is 'GIVE_UP", so the entire operation has to be aborted.
     * (Or restarted, if a new allocation is required).
     * <p>
     * The Director will automatically have getStitchActions return an empty list if this is called
     */
    void reportGiveUp();

    /**
     * @return true if reportGiveUp has been called.
     */
    boolean isGaveUp();

    /**
     * @return If false, there are no more actions to perform and every experiment part is allocated.
     * If true, more actions are still pending.
     */
    boolean areAnyActionsLeft();

    /**
     * Get a sequence of stitching actions to perform based on the current state of the experiment, its parts and its allocation.
     *
     * @return a list of all pending stitch actions. This list can be modified (by callee) without affecting the state of this AllocationDirector.
     */
    @Nonnull
    List<StitchingDirector.StitchAction> getStitchActions();

    /**
     * Process the result message that resulted from executing the StitchAction of type ALLOCATE.
     *
     * @param stitchAction the stitchAction that was given to executeAction, and of which this is the result
     * @param reply        The AggregateManagerReply that resulted from executing the stitchAction, or null if an exception occurred.
     * @return The verdict the caller should continue with
     * @throws JFedException on error
     */
    @Nonnull
    StitchingDirector.AllocateVerdict processAllocateResult(@Nonnull StitchingDirector.StitchAction stitchAction, @Nullable AbstractGeniAggregateManager.AggregateManagerReply reply) throws JFedException;

    /**
     * Process the result message that resulted from executing the StitchAction of type LIST_RESOURCES.
     *
     * @param auth                 the Server to which the stitchAction that was given to executeAction, and of which this is the result, belonged.
     * @param advertisementRspec   the advertisement RSpec returned, or null if an exception occurred.
     */
    void processListResourcesResult(@Nonnull Server auth, @Nullable String advertisementRspec);

    /**
     * Process the result message that resulted from executing the StitchAction of type DELETE.
     *
     * @param auth      the Server to which the stitchAction that was given to executeAction, and of which this is the result, belonged.
     * @throws JFedException on error
     */
    void processDeleteResult(@Nonnull Server auth) throws JFedException;

    /**
     * Reports that the part of the experiment at the given server is ready for a new allocation attempt.
     *
     * @param sfaServer The server of the experiment part to retry.
     */
    void reportReadyForRetry(@Nonnull Server sfaServer);
}
