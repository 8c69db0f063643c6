/*
 * Refreshes the list of slices in two rounds and reports progress through the task message. It
 * first runs a list-slices task and polls it until done. Then, for each slice in the model that
 * still has no expiration date, it submits a get-aggregates task and waits on a latch until all of
 * them have reported back.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.ListSlicesTask;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

/**
 * Will fetch basic slice info from sfa authority, then do extra calls to get the rest.
 * Posts progress messages.
 */
public class FetchAllSlicesInfoTask extends Task<Void>{
    private final SfaModel sfaModel;
    private final HighLevelTaskFactory hltf;

    public FetchAllSlicesInfoTask(SfaModel sfaModel, HighLevelTaskFactory hltf) {
        this.sfaModel = sfaModel;
        this.hltf = hltf;
    }

    @Override
    protected Void call() throws Exception {
        updateMessage("Fetching all existing experiments");

        final ListSlicesTask refreshSlicesTask = hltf.listSlices();
        final TaskExecution refreshTaskExecution = hltf.submitTask(refreshSlicesTask);
        // wait for the refresh to happen
        while(refreshTaskExecution.isCompleted() == false) {
            Thread.sleep(100);
        }

        // The count in the message comes from the list-slices task's own result.
        updateMessage(String.format("Received %d experiments", refreshSlicesTask.getSlices().size()));

        // start a task to get the extra info
        final List<be.zalbera.ilabt.jfed.highlevel.controller.Task> extraTasks = sfaModel.getSlices().stream().filter(slice -> slice.getExpirationDate() == null).map(hltf::getAggregatesForSlice).collect(Collectors.toList());
        // With no extra tasks the latch is never created, and the task ends right after the
        // listing.
        if (!extraTasks.isEmpty()) {
            updateMessage(String.format("Received %d experiments. Requesting extra info.", refreshSlicesTask.getSlices().size()));

            // The latch count equals the number of submitted tasks, and await returns once that
            // many countdowns have happened.
            CountDownLatch latch = new CountDownLatch(extraTasks.size());

            for (be.zalbera.ilabt.jfed.highlevel.controller.Task extraTask : extraTasks) {
                hltf.submitTask(extraTask, (task, execution, state) -> {
                    // Counting down before building the message makes the figure the number still
                    // outstanding: with three tasks, the first callback reports 2 left.
                    latch.countDown();
                    updateMessage(String.format("Received %d experiments. Requesting extra info (%d left).", refreshSlicesTask.getSlices().size(), latch.getCount()));
                });
            }

            latch.await();
        }

        return null;
    }
}
