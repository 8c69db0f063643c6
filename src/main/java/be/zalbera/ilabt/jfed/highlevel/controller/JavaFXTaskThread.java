/*
 * Mirrors the TaskThread's listener events into JavaFX properties and a list. Each queued
 * execution raises a pending count and is appended to the list; each finished one lowers the count
 * and adds one to the calls count. busy is true exactly while pending is above zero. All updates
 * go through runOnFx, so they run on the JavaFX thread once the toolkit is up.
 */
package be.zalbera.ilabt.jfed.highlevel.controller;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * JavaFX view of the {@link TaskThread}: whether it is busy, how many calls it ran, and all task executions.
 * Updated on the JavaFX thread.
 */
@Singleton
public class JavaFXTaskThread {
    private final ReadOnlyBooleanWrapper busy = new ReadOnlyBooleanWrapper(false);
    private final ReadOnlyIntegerWrapper callsCount = new ReadOnlyIntegerWrapper(0);
    private final ObservableList<TaskExecution<?>> taskExecutions = FXCollections.observableArrayList();
    /**
     * Read and written only inside runOnFx actions, so only on the FX thread or under the class
     * lock.
     */
    private int pending = 0;

    @Inject
    public JavaFXTaskThread(TaskThread taskThread) {
        taskThread.addListener(new TaskThread.TaskThreadListener() {
            @Override
            public void onTaskExecutionQueued(TaskExecution<?> taskExecution) {
                runOnFx(() -> {
                    pending++;
                    busy.set(true);
                    taskExecutions.add(taskExecution);
                });
            }

            @Override
            public void onTaskExecutionFinished(TaskExecution<?> taskExecution) {
                runOnFx(() -> {
                    // Every execution, dependency runs included, gets one queued and one finished
                    // event, and the queued one is posted first. So one queued and one finished
                    // event bring pending from 1 back to 0, and busy becomes false.
                    pending--;
                    // Counts every finished execution, whatever its end state, including failed
                    // and cancelled ones.
                    callsCount.set(callsCount.get() + 1);
                    busy.set(pending > 0);
                });
            }
        });
    }

    /**
     * Platform.runLater throws IllegalStateException when the JavaFX toolkit is not started. In
     * that case the action runs at once on the calling thread, under a class-wide lock so two
     * callers don't update the fields together.
     */
    private static void runOnFx(Runnable r) {
        try {
            Platform.runLater(r);
        } catch (IllegalStateException toolkitNotStarted) {
            synchronized (JavaFXTaskThread.class) {
                r.run();
            }
        }
    }

    public ReadOnlyBooleanProperty busyProperty() {
        return busy.getReadOnlyProperty();
    }

    public boolean isBusy() {
        return busy.get();
    }

    public ReadOnlyIntegerProperty callsCountProperty() {
        return callsCount.getReadOnlyProperty();
    }

    public int getCallsCount() {
        return callsCount.get();
    }

    public ObservableList<TaskExecution<?>> getTaskExecutions() {
        return taskExecutions;
    }
}
