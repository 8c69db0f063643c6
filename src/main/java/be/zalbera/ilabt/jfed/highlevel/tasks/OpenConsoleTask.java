/*
 * Gets the web console URL of one sliver from the aggregate manager at the sliver's server, using
 * the credentials of the sliver's slice, and parses it into a java.net.URL. A null answer, or text
 * that is not a valid URL, fails the run with a JFedHighLevelException. Otherwise the URL is kept
 * for getUrl. Its only dependency is the credential task of the sliver's slice, and every request
 * is marked as needing a new run.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.JFedHighLevelException;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Asks the aggregate manager of a sliver for the URL of its web console (ConsoleURL). */
public class OpenConsoleTask extends Task {
    private final Sliver sliver;
    private final AggregateManagerWrapperFactory amFactory;
    private final HighLevelTaskFactory hltf;
    /**
     * Set only by a run that parsed the answer, so a failed run leaves the earlier URL in place.
     */
    private volatile URL url;

    public OpenConsoleTask(@Nonnull Sliver sliver, @Nonnull AggregateManagerWrapperFactory amFactory, @Nonnull HighLevelTaskFactory hltf) {
        super("Get console URL of " + sliver.getUrnString());
        this.sliver = sliver;
        this.amFactory = amFactory;
        this.hltf = hltf;
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException {
        // The server, slice URN and credentials all come from the sliver itself. The sliver URN
        // selects which console is asked for.
        String res = amFactory.getAggregateManagerWrapper(taskExecution, sliver.getServer())
                .getConsoleUrl(sliver.getSlice().getUrn(), sliver.getSlice().getCredentials(), sliver.getUrn());
        // A missing answer is a failure rather than a null URL, so getUrl stays null only before
        // the first successful run.
        if (res == null)
            throw new JFedHighLevelException("No console URL received for " + sliver.getUrnString());
        try {
            // The URL constructor checks only the form of the text, such as having a known
            // protocol. It does not contact the address.
            url = new URL(res);
        } catch (MalformedURLException e) {
            throw new JFedHighLevelException("Invalid console URL \"" + res + "\" received for " + sliver.getUrnString(), e);
        }
    }

    @Override
    public List<Task> initDependsOn() {
        // Uses the credential of the slice holding the sliver, the same slice whose credentials
        // doTask sends.
        return Collections.singletonList(hltf.getSliceCredential(sliver.getSlice()));
    }

    @Override
    public boolean newExecutionNeeded() {
        return true;
    }

    @Nonnull
    public Sliver getSliver() {
        return sliver;
    }

    /** The console URL found by the last run, null before. */
    @Nullable
    public URL getUrl() {
        return url;
    }
}
