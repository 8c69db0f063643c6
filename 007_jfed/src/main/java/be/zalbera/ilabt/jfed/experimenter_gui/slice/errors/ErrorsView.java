/*
 * Shows errors from finished tasks as a list, with one wrapped label per entry holding a timestamp
 * and optional sliver and component names. As a task-finished listener, it scans each execution's
 * API call history for failed GENI responses and adds status errors from the two status-polling
 * task types. When no call failed, it falls back to the execution's exception. Every addition is
 * posted with Platform.runLater, so the list only changes on the JavaFX thread. New entries raise
 * a flag that the owner can observe and reset, and clicking an API call error opens its execution
 * in the tasks window.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.errors;

import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.experimenter_gui.call_gui.TasksWindow;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.TaskExecutionFinishedListener;
import be.zalbera.ilabt.jfed.highlevel.controller.HighLevelController;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.stitcher.ParallelStitcher;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsCache;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsRef;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.ErrorDetails;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;

import javax.inject.Inject;

public class ErrorsView extends ListView<ErrorDetails> implements TaskExecutionFinishedListener {
    // GENI response values that carry no useful information and are left out of the error message
    private static final Set<String> IGNORABLE_GENI_RESPONSE_VALUES;
    static {
        IGNORABLE_GENI_RESPONSE_VALUES = new HashSet<>();
        IGNORABLE_GENI_RESPONSE_VALUES.add("");
        IGNORABLE_GENI_RESPONSE_VALUES.add("0");
    }
    /**
     * Formats each entry's millisecond timestamp to the second, in year-month-day order with a
     * 24-hour clock.
     */
    private final static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * The items listener sets this to true whenever entries are added. Only setNewItemsAvailable,
     * called from outside, clears it again.
     */
    private final BooleanProperty newItemsAvailable = new SimpleBooleanProperty(false);
    private final TasksWindow tasksWindow;
    private final ApiCallDetailsCache apiCallDetailsCache;

    @Inject
    public ErrorsView(TasksWindow tasksWindow, ApiCallDetailsCache apiCallDetailsCache) {
        // The flag is set for any change batch that contains an addition; removals alone leave it
        // unchanged.
        getItems().addListener((ListChangeListener<? super ErrorDetails>) change -> {
            while (change.next())
                if (change.wasAdded())
                    newItemsAvailable.set(true);
        });
        setCellFactory(listView -> new ErrorDetailsListCell());
        setPrefHeight(100);
        this.tasksWindow = tasksWindow;
        this.apiCallDetailsCache = apiCallDetailsCache;
    }

    public boolean getNewItemsAvailable() {
        return newItemsAvailable.get();
    }

    public BooleanProperty newItemsAvailableProperty() {
        return newItemsAvailable;
    }

    public void setNewItemsAvailable(boolean newItemsAvailable) {
        this.newItemsAvailable.set(newItemsAvailable);
    }

    /**
     * Called once per finished task execution. A single task can add several entries.
     */
    @Override
    public void onTaskExecutionFinished(Task task, TaskExecution taskExecution) {
        // These stay null, so entries built from failed calls carry no sliver or component name,
        // and their cells show neither bracketed part.
        final GeniUrn sliverUrn = null;
        final GeniUrn componentUrn = null;

        // Records whether any call produced an entry, so the exception fallback below does not
        // repeat an error that was already reported.
        boolean errorFoundInCall = false;
        for (ApiCallDetailsRef apiCallDetailsRef : taskExecution.getApiCallHistory()) {
            SerializableApiCallDetails details = apiCallDetailsCache.getApiCallDetails(apiCallDetailsRef);
            // A call counts as failed only when its success flag is known and false and it has
            // response output. Calls with no success flag are skipped.
            if (details.getGeniResponseCodeIsSuccess() != null && !details.getGeniResponseCodeIsSuccess() && details.getGeniResponseOutput() != null) {
                StringBuilder message = new StringBuilder();
                message.append(task.getName()).append(": ");
                // The raw response value is added as a prefix only when it is present and not in
                // the ignorable set. This gives "Name: VALUE --- output" instead of just "Name:
                // output".
                if (details.getXmlRpcGeniResponseValue() != null && !IGNORABLE_GENI_RESPONSE_VALUES.contains(details.getXmlRpcGeniResponseValue())) {
                    message.append(details.getXmlRpcGeniResponseValue());
                    message.append(" --- ");
                }
                message.append(details.getGeniResponseOutput());

                Platform.runLater(() -> getItems().add(new ApiCallErrorDetails(message.toString(), sliverUrn, componentUrn, taskExecution)));
                errorFoundInCall = true;
            }
        }

        // Status-polling tasks from the stitcher and from the high-level controller both expose
        // status details. Their errors are added as they are, without the task-name prefix.
        if (task instanceof ParallelStitcher.GetStatusUntilReadyOrFailTask) {
            ParallelStitcher.GetStatusUntilReadyOrFailTask getStatusUntilReadyOrFailTask = (ParallelStitcher.GetStatusUntilReadyOrFailTask) task;
            StatusDetails statusDetails = getStatusUntilReadyOrFailTask.getStatusDetails();
            if (!statusDetails.getAllErrors().isEmpty()) {
                Platform.runLater(() -> getItems().addAll(statusDetails.getAllErrors()));
            }
        }

        if (task instanceof HighLevelController.GetStatusUntilReadyOrFailTask) {
            HighLevelController.GetStatusUntilReadyOrFailTask getStatusUntilReadyOrFailTask = (HighLevelController.GetStatusUntilReadyOrFailTask) task;
            StatusDetails statusDetails = getStatusUntilReadyOrFailTask.getStatusDetails();
            if (!statusDetails.getAllErrors().isEmpty()) {
                Platform.runLater(() -> getItems().addAll(statusDetails.getAllErrors()));
            }
        }

        // Falls back to the execution's exception only when no failed call was found, producing
        // the task name, ": ", and then the exception's string form.
        if (!errorFoundInCall && taskExecution.getException() != null) {
            Platform.runLater(() -> getItems().add(new ApiCallErrorDetails(task.getName() + ": " + taskExecution.getException(), taskExecution)));
        }
    }

    private class ErrorDetailsListCell extends ListCell<ErrorDetails> implements EventHandler<MouseEvent> {
        private final Label label = new Label();
        private final Group group = new Group();

        private ErrorDetailsListCell() {
            // Binding the label widths to the list's width makes long messages wrap instead of
            // widening the cell. The 3-pixel subtraction keeps the preferred width just inside the
            // list.
            label.maxWidthProperty().bind(ErrorsView.this.widthProperty());
            label.prefWidthProperty().bind(ErrorsView.this.widthProperty().subtract(3));
            label.setWrapText(true);

            label.setOnMouseClicked(this);

            group.getChildren().add(label);

            setGraphic(group);
        }

        @Override
        protected void updateItem(ErrorDetails errorDetails, boolean empty) {
            super.updateItem(errorDetails, empty);

            // Cells are reused, so the empty branch must clear the text and cursor left over from
            // a previous entry.
            if (errorDetails != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(DATE_FORMAT.format(new Date(errorDetails.getTimestamp())));
                sb.append(" ");

                if (errorDetails.getSliverUrn() != null) {
                    sb.append("[");
                    sb.append(errorDetails.getSliverUrn().getResourceName());
                    sb.append("] ");
                }

                if (errorDetails.getComponentUrn() != null) {
                    sb.append("{");
                    sb.append(errorDetails.getComponentUrn().getResourceName());
                    sb.append("} ");
                }

                sb.append(errorDetails.getError());

                label.setText(sb.toString());

                // Only API call errors get a hand cursor, which matches the entries that respond
                // to clicks in handle.
                if (errorDetails instanceof ApiCallErrorDetails) {
                    setCursor(Cursor.HAND);
                } else {
                    setCursor(null);
                }
            } else {
                label.setText("");
                setCursor(null);
            }
        }

        @Override
        public void handle(MouseEvent mouseEvent) {
            // Clicks on status errors or empty cells do nothing, because only API call errors
            // carry an execution to show.
            if (getItem() instanceof ApiCallErrorDetails) {
                tasksWindow.showTaskExecution(((ApiCallErrorDetails)getItem()).getTaskExecution());
            }
        }
    }
}
