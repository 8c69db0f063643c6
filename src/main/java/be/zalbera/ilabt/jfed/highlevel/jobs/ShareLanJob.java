/*
 * Shares or unshares one LAN link of the experiment's slice under a shared name, once for each
 * component manager listed on the link. For each manager URN it looks up the server used for
 * sliver creation. It then builds the matching share or unshare task from the task factory and
 * runs it as its own state, one manager after another. A URN with no known server ends the job
 * with UnknownAuthorityException.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecLink;
import be.zalbera.ilabt.jfed.util.GeniUrn;

/**
 * Shares a LAN of the experiment under a name (so other slices can connect to it), or stops sharing it, at every
 * aggregate manager of the link.
 */
public class ShareLanJob extends AbstractJob<Void> {
    private final FXRspecLink link;
    private final String sharedLanName;
    private final boolean share;
    private final AuthorityFinder authorityFinder;

    public ShareLanJob(Experiment experiment, FXRspecLink link, String sharedLanName, boolean share,
                       HighLevelTaskFactory hltf, TaskThread tt, AuthorityFinder authorityFinder) {
        // The job name reads, for example, "Share LAN lan0 as mylan" for share=true and a link
        // with client id lan0.
        super((share ? "Share LAN " : "Unshare LAN ") + link.getClientId() + " as " + sharedLanName, experiment, hltf, tt);
        this.link = link;
        this.sharedLanName = sharedLanName;
        this.share = share;
        this.authorityFinder = authorityFinder;
    }

    @Override
    public Void execute() throws Exception {
        for (GeniUrn cm : link.getComponentManagerUrns()) {
            // Lookup uses the CREATE_SLIVER purpose. A null result stops the loop with
            // UnknownAuthorityException, so managers after it in the list are not contacted.
            Server server = authorityFinder.findByUrn(cm, AuthorityFinder.Purpose.CREATE_SLIVER);
            if (server == null)
                throw new UnknownAuthorityException(cm);
            Task task = share
                    ? hltf.getShareLanTask(experiment.requireSlice(), server, link.getClientId(), sharedLanName)
                    : hltf.getUnshareLanTask(experiment.requireSlice(), server, link.getClientId(), sharedLanName);
            // The empty braces create an anonymous subclass, which is needed because
            // SingleCallState is abstract. Its status is SUCCESS only when the task execution ends
            // in SUCCESS.
            State state = new SingleCallState<Task>(task) {
            };
            // Each manager gets its own state, and that state runs before the next URN is looked
            // up.
            setAndRunState(state);
        }
        return null;
    }
}
