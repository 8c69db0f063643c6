/*
 * Asks the slice authority for the URNs of the logged in user's slices, using the user credential
 * from its single dependency. doTask keeps a copy of the reply, or an empty list when the reply is
 * null. It then reports each URN to the SfaModel through logExistSlice, in reply order. getSlices
 * returns the list from the latest successful run.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Lists the slices of the logged in user at the slice authority and adds them to the model. */
public class ListSlicesTask extends Task {
    private final UserAndSliceApiWrapper wrapper;
    private final GeniUserProvider geniUserProvider;
    private final SfaModel sfaModel;
    private final JavaFXLogger logger;
    private final HighLevelTaskFactory hltf;
    /**
     * Empty rather than null before the first run. Each run replaces it.
     */
    private volatile List<GeniUrn> slices = Collections.emptyList();

    public ListSlicesTask(UserAndSliceApiWrapper wrapper, GeniUserProvider geniUserProvider, SfaModel sfaModel, JavaFXLogger logger, HighLevelTaskFactory hltf) {
        super("List Slices");
        this.wrapper = wrapper;
        this.geniUserProvider = geniUserProvider;
        this.sfaModel = sfaModel;
        this.logger = logger;
        this.hltf = hltf;
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException {
        List<GeniUrn> res = wrapper.getSlicesForUser(JavaFXLogger.wrap(logger, taskExecution), geniUserProvider.getLoggedInGeniUser().getUserUrn());
        // A null reply becomes an empty list, so neither getSlices callers nor the loop below need
        // a null check. The copy keeps the wrapper's list out of this task.
        slices = res == null ? Collections.emptyList() : new ArrayList<>(res);
        // The loop reads the field just assigned, so the model receives exactly the URNs that
        // getSlices returns.
        slices.forEach(sfaModel::logExistSlice);
    }

    @Override
    public List<Task> initDependsOn() {
        return Collections.singletonList(hltf.getUserCredential());
    }

    /** The URNs of the user's slices, as found by the last run. */
    public List<GeniUrn> getSlices() {
        return slices;
    }
}
