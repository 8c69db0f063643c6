/*
 * Once the slice credential is available, asks the slice authority for the slice's members and
 * adds any missing ones to the slice's user list. It then fetches each member's SSH keys, one call
 * per member, and stores them per member in the model. It also builds one UserSpec per member. The
 * list is published in a volatile field only after the loop has finished, so a run that throws
 * leaves the previous value in place.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fetches the members of a slice (slice authority) and the public SSH keys of each (member authority), stores
 * them in the model (slice users, user keys) and keeps them as user specs for new slivers.
 */
public class SliceMembersSshKeysTask extends Task {
    private final Slice slice;
    private final UserAndSliceApiWrapper wrapper;
    private final SfaModel sfaModel;
    private final JavaFXLogger logger;
    private final HighLevelTaskFactory hltf;
    /**
     * Always replaced as a whole at the end of doTask, never changed in place, so a reader sees
     * either the old list or the complete new one.
     */
    private volatile List<UserSpec> userSpecs;

    public SliceMembersSshKeysTask(@Nonnull Slice slice, @Nonnull UserAndSliceApiWrapper wrapper, @Nonnull SfaModel sfaModel,
                                   @Nonnull JavaFXLogger logger, @Nonnull HighLevelTaskFactory hltf) {
        super("Get SSH keys of members of slice " + slice.getName());
        this.slice = slice;
        this.wrapper = wrapper;
        this.sfaModel = sfaModel;
        this.logger = logger;
        this.hltf = hltf;
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException {
        Logger log = JavaFXLogger.wrap(logger, taskExecution);
        List<UserSpec> res = new ArrayList<>();
        // Only the map's keys, the member URNs, are used. Whatever the values hold is ignored
        // here.
        Collection<GeniUrn> members = wrapper.getSliceMembers(log, slice.getUrn(), slice.getCredentials()).keySet();
        for (GeniUrn member : members) {
            // The contains check keeps the slice's user list free of duplicates when the task runs
            // again.
            if (!slice.getUsers().contains(member))
                slice.getUsers().add(member);
            // One call per member. An exception here ends the run before userSpecs is replaced,
            // though members and keys handled earlier stay in the slice and model.
            List<String> keys = wrapper.getUserSshKeys(log, member);
            sfaModel.setUserSshKeys(member, keys);
            res.add(new UserSpec(member.toString(), keys));
        }
        // Reached only when every member's keys were fetched, so the list has exactly one entry
        // per returned member.
        userSpecs = res;
    }

    @Override
    public List<Task> initDependsOn() {
        return Collections.singletonList(hltf.getSliceCredential(slice));
    }

    /** One user spec per slice member (with its keys), null before a successful run. */
    @Nullable
    public List<UserSpec> getUserSpecs() {
        return userSpecs;
    }
}
