/*
 * Adds a list of users to a slice at the slice authority, or removes them, and updates the slice's
 * local user list after the call. When sharing with registerSshKeys set, it also fetches each
 * user's SSH keys and stores them in the model. The slice credential task must run first.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Adds users to (or removes them from) a slice at the slice authority; optionally also fetches their SSH keys, so
 * they can be put on the slivers.
 */
public class ShareSliceTask extends Task {
    private final Slice slice;
    private final List<GeniUrn> users;
    private final boolean share;
    private final boolean registerSshKeys;
    private final UserAndSliceApiWrapper wrapper;
    private final SfaModel sfaModel;
    private final JavaFXLogger logger;
    private final HighLevelTaskFactory hltf;

    public ShareSliceTask(@Nonnull Slice slice, @Nonnull Collection<GeniUrn> users, boolean share, boolean registerSshKeys,
                          UserAndSliceApiWrapper wrapper, SfaModel sfaModel, JavaFXLogger logger, HighLevelTaskFactory hltf) {
        super((share ? "Share slice " : "Unshare slice ") + slice.getName());
        this.slice = slice;
        // Copied into a new list, so later changes to the caller's collection do not change who is
        // shared with.
        this.users = new ArrayList<>(users);
        this.share = share;
        this.registerSshKeys = registerSshKeys;
        this.wrapper = wrapper;
        this.sfaModel = sfaModel;
        this.logger = logger;
        this.hltf = hltf;
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException {
        Logger log = JavaFXLogger.wrap(logger, taskExecution);
        if (share) {
            // Every user is added with the role string MEMBER; if this call throws, the local user
            // list is left unchanged.
            wrapper.shareSlice(log, slice.getUrn(), slice.getCredentials(), users, "MEMBER");
            // Only users not yet in the list are added, so sharing with a user twice leaves one
            // entry.
            for (GeniUrn u : users)
                if (!slice.getUsers().contains(u))
                    slice.getUsers().add(u);
            // Keys are fetched one user at a time after the share; an exception for one user skips
            // the rest and fails the task, though the share has already been made.
            if (registerSshKeys)
                for (GeniUrn u : users)
                    sfaModel.setUserSshKeys(u, wrapper.getUserSshKeys(log, u));
        } else {
            wrapper.unshareSlice(log, slice.getUrn(), slice.getCredentials(), users);
            // removeAll drops every occurrence of each given user and ignores users that are not
            // in the list.
            slice.getUsers().removeAll(users);
        }
    }

    @Override
    public List<Task> initDependsOn() {
        // The slice credential task runs first, since every call passes slice.getCredentials().
        return Collections.singletonList(hltf.getSliceCredential(slice));
    }
}
