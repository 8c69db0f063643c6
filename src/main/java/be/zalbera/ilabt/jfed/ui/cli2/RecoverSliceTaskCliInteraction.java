package be.zalbera.ilabt.jfed.ui.cli2;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.tasks.RecoverSliceTask;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The answers of the CLI to the questions a slice recovery asks: the CLI never asks the user, it
 * recovers from all known authorities and reports what it does in the debug log.
 */
public class RecoverSliceTaskCliInteraction implements RecoverSliceTask.RecoverSliceTaskInteraction {
    private static final Logger LOG = LoggerFactory.getLogger(RecoverSliceTaskCliInteraction.class);
    @Nonnull
    private final Context context;

    public RecoverSliceTaskCliInteraction(@Nonnull Context context) {
        this.context = context;
    }

    @Nonnull
    @Override
    public List<Server> chooseAuthoritiesToSearch(@Nonnull GeniUrn sliceUrn, @Nonnull List<Server> candidates) {
        LOG.debug("The slice authority does not list the aggregates of {}: searching all {} known aggregate managers", sliceUrn, candidates.size());
        return candidates;
    }

    @Override
    public void onProgress(@Nonnull String message) {
        LOG.debug("Recover slice: {}", message);
    }
}
