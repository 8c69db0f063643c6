/*
 * Fetches a slice's members and their roles from the slice authority, using the slice credential
 * that its one dependency provides. doTask keeps an insertion-ordered copy of the reply. It then
 * replaces the slice's user list with the member URNs in that order, so the slice model and
 * getMembers agree after a successful run.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/** Lists the members of a slice (and their roles) at the slice authority; the slice's users are set to them. */
public class ListSliceMembersTask extends Task {
    private final Slice slice;
    private final UserAndSliceApiWrapper wrapper;
    private final JavaFXLogger logger;
    private final HighLevelTaskFactory hltf;
    /**
     * Starts as an empty map so getMembers never returns null. Each run replaces the whole map
     * rather than changing it in place.
     */
    private volatile Map<GeniUrn, String> members = Collections.emptyMap();

    public ListSliceMembersTask(@Nonnull Slice slice, UserAndSliceApiWrapper wrapper, JavaFXLogger logger, HighLevelTaskFactory hltf) {
        super("List members of slice " + slice.getName());
        this.slice = slice;
        this.wrapper = wrapper;
        this.logger = logger;
        this.hltf = hltf;
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException {
        // The LinkedHashMap copy keeps the iteration order of the wrapper's map and detaches the
        // result from it. If the call throws, neither the field nor the slice changes.
        members = new LinkedHashMap<>(wrapper.getSliceMembers(JavaFXLogger.wrap(logger, taskExecution), slice.getUrn(), slice.getCredentials()));
        // setAll replaces the list instead of adding to it, so users who are no longer members
        // drop out of the slice.
        slice.getUsers().setAll(members.keySet());
    }

    @Override
    public List<Task> initDependsOn() {
        return Collections.singletonList(hltf.getSliceCredential(slice));
    }

    /** Member URN to role (LEAD, MEMBER...), as found by the last run. */
    @Nonnull
    public Map<GeniUrn, String> getMembers() {
        return members;
    }
}
