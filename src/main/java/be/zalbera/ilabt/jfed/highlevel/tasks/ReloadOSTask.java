/*
 * Builds an operational action task that sends geni_reload for the given slivers of a slice at one
 * server. All the work is left to OperationalActionTask.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.List;

import javax.annotation.Nonnull;

/** Reloads the disk image (operating system) of slivers: PerformOperationalAction geni_reload. */
public class ReloadOSTask extends OperationalActionTask {
    public ReloadOSTask(@Nonnull Slice slice, @Nonnull Server server, @Nonnull List<GeniUrn> sliverUrns,
                        @Nonnull AggregateManagerWrapperFactory amFactory, @Nonnull HighLevelTaskFactory hltf) {
        // Only for the task name: an empty sliver list is shown as the slice at the server, and
        // otherwise as the list's toString.
        super("Reload OS of " + (sliverUrns.isEmpty() ? "slice " + slice.getName() + " @ " + server.getName() : sliverUrns.toString()),
                slice, server, sliverUrns, "geni_reload", amFactory, hltf);
    }
}
