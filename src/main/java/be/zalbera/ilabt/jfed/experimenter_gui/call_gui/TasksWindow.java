/*
 * Shows, in one lazily built window, the tasks the TaskThread queues, the API call refs of the
 * selected task, and the full request and reply of the selected call. Queue and finish events from
 * the TaskThread listener update the executions list through Platform.runLater, and that list
 * backs the task table directly. Selection drives the lower panes: picking a task fills the call
 * list, and picking a call looks its details up in the ApiCallDetailsCache by ref. The public show
 * methods build the window on first use, so taskTable, callList and callText are null until one of
 * them runs.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.call_gui;

import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsCache;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsRef;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The call overview: every task run through the task thread (state, start), the API calls of the selected task,
 * and the request and reply of the selected call.
 */
@Singleton
public class TasksWindow {
    private final ApiCallDetailsCache apiCallDetailsCache;
    /**
     * Filled from construction on, even while the window has never been built, so the table
     * already holds earlier tasks when it is created over this list.
     */
    private final ObservableList<TaskExecution<?>> executions = FXCollections.observableArrayList();
    private Stage stage;
    private TableView<TaskExecution<?>> taskTable;
    private ListView<ApiCallDetailsRef> callList;
    private TextArea callText;

    @Inject
    TasksWindow(TaskThread taskThread, ApiCallDetailsCache apiCallDetailsCache) {
        this.apiCallDetailsCache = apiCallDetailsCache;
        taskThread.addListener(new TaskThread.TaskThreadListener() {
            @Override
            public void onTaskExecutionQueued(TaskExecution<?> taskExecution) {
                // The change is posted to the JavaFX application thread, since this list backs a
                // TableView once the window exists.
                Platform.runLater(() -> executions.add(taskExecution));
            }

            @Override
            public void onTaskExecutionFinished(TaskExecution<?> taskExecution) {
                Platform.runLater(() -> {
                    // indexOf compares with equals; a finished task not found in the list is left
                    // out rather than appended.
                    int i = executions.indexOf(taskExecution);
                    if (i >= 0)
                        executions.set(i, taskExecution); // shows the new state
                    // taskTable is null until the window is first built; once it exists, callList
                    // and callText exist too, so showCalls can refresh the calls of the selected
                    // task that just finished.
                    if (taskTable != null && taskTable.getSelectionModel().getSelectedItem() == taskExecution)
                        showCalls(taskExecution);
                });
            }
        });
    }

    /**
     * Builds the whole window on the first call only; every later call returns the same stage, so
     * the listeners below are added once.
     */
    private Stage getStage() {
        if (stage == null) {
            taskTable = new TableView<>(executions);
            TableColumn<TaskExecution<?>, String> name = new TableColumn<>("Task");
            name.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().getName()));
            name.setPrefWidth(350);
            TableColumn<TaskExecution<?>, String> state = new TableColumn<>("State");
            // String.valueOf turns a null state into the text "null" instead of throwing.
            state.setCellValueFactory(c -> new ReadOnlyStringWrapper(String.valueOf(c.getValue().getState())));
            TableColumn<TaskExecution<?>, Object> start = new TableColumn<>("Started");
            start.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().getRunStart()));
            start.setPrefWidth(200);
            taskTable.getColumns().addAll(name, state, start);
            // Selecting a task, or clearing the selection so the new value is null, refills the
            // call list through showCalls.
            taskTable.getSelectionModel().selectedItemProperty().addListener((obs, o, n) -> showCalls(n));

            callList = new ListView<>();
            callList.getSelectionModel().selectedItemProperty().addListener((obs, o, n) -> showCall(n));
            callText = new TextArea();
            callText.setEditable(false);

            SplitPane calls = new SplitPane(callList, callText);
            // The call list takes 30% of the lower pane's width and the text area the rest.
            calls.setDividerPositions(0.3);
            SplitPane root = new SplitPane(taskTable, calls);
            root.setOrientation(Orientation.VERTICAL);
            stage = new Stage();
            stage.setTitle("Tasks and API calls");
            stage.setScene(new Scene(root, 900, 650));
        }
        return stage;
    }

    private void showCalls(TaskExecution<?> execution) {
        // A null execution empties the list. Otherwise the list is reset to the task's call
        // history at this moment, not bound to it, so later calls appear only when the task is
        // selected again or finishes.
        callList.getItems().setAll(execution == null ? FXCollections.emptyObservableList() : execution.getApiCallHistory());
        // The text pane is reset on every task change: it shows the task's exception, or becomes
        // empty, until a call is picked.
        String error = execution != null && execution.getException() != null ? "Error: " + execution.getException() : "";
        callText.setText(error);
    }

    private void showCall(ApiCallDetailsRef ref) {
        if (ref == null)
            return;
        SerializableApiCallDetails details = apiCallDetailsCache.getApiCallDetails(ref);
        // The cache may return null for a ref; the pane then says so instead of printing null
        // fields.
        if (details == null) {
            callText.setText("The details of call " + ref.getId() + " are no longer available.");
            return;
        }
        callText.setText("API: " + details.getApiName() + "  call: " + details.getJavaMethodName()
                + "\nAuthority: " + details.getAuthorityName() + " (" + details.getAuthorityUrn() + ")"
                + "\nServer: " + details.getCallServerUrl()
                + "\n\n--- Request ---\n" + details.getHttpRequestStatusLine() + "\n" + details.getHttpRequestHeaders()
                + "\n" + details.getHttpRequest()
                + "\n\n--- Reply ---\n" + details.getHttpResponseStatusLine() + "\n" + details.getHttpResponseHeaders()
                + "\n" + details.getHttpResponse());
    }

    /** Shows the window with all tasks. */
    public void showTasks() {
        getStage().show();
        // stage was set by getStage above, so toFront works even on the first call.
        stage.toFront();
    }

    /** Shows the window with this task (and its calls) selected. */
    public void showTaskExecution(TaskExecution<?> taskExecution) {
        showTasks();
        // A task missing from the list, compared with equals, is added so it can be selected.
        if (!executions.contains(taskExecution))
            executions.add(taskExecution);
        // Selecting fires the table's listener, which fills the call list for this task.
        taskTable.getSelectionModel().select(taskExecution);
        taskTable.scrollTo(taskExecution);
    }

    /** Shows the window with the task that made this call selected, and the call's request and reply. */
    public void showApiCall(ApiCallDetailsRef apiCallDetailsRef) {
        showTasks();
        // The first task whose call history contains the ref is selected; through the table
        // listener this loads that task's calls into callList before the call itself is selected.
        for (TaskExecution<?> execution : executions) {
            if (execution.getApiCallHistory().contains(apiCallDetailsRef)) {
                taskTable.getSelectionModel().select(execution);
                taskTable.scrollTo(execution);
                break;
            }
        }
        callList.getSelectionModel().select(apiCallDetailsRef);
        // Called directly as well, so the details appear even when no task holds the ref and the
        // list selection finds nothing; when the ref is found, the list listener may already have
        // shown the same details.
        showCall(apiCallDetailsRef);
    }
}
