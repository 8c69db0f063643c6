package be.zalbera.ilabt.jfed.experimenter_gui.util;

import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Run on a background thread: waits until every added task execution has completed (successfully or not), then
 * calls {@link #onTaskExecutionsFinished()} on the JavaFX thread. With no executions added it calls it at once.
 */
public abstract class WaitForTaskExecutionsTask implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(WaitForTaskExecutionsTask.class);
    private final List<TaskExecution<?>> taskExecutions = new CopyOnWriteArrayList<>();

    public void addTaskExecution(TaskExecution<?> taskExecution) {
        taskExecutions.add(taskExecution);
    }

    /** Called on the JavaFX thread once all executions completed. */
    public abstract void onTaskExecutionsFinished();

    @Override
    public void run() {
        try {
            for (TaskExecution<?> taskExecution : taskExecutions)
                taskExecution.waitUntilCompleted();
        } catch (InterruptedException e) {
            LOG.warn("Interrupted while waiting for {} task(s)", taskExecutions.size());
            Thread.currentThread().interrupt();
            return;
        }
        Platform.runLater(this::onTaskExecutionsFinished);
    }
}
