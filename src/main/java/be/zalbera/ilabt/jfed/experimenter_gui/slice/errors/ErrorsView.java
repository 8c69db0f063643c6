/*
 * Shows, as a list, the errors found in finished task executions, together with buttons to inspect
 * each one. When an execution finishes, its API call history is read through the call details
 * cache, and a message is built for each call whose GENI response code is unsuccessful. Status
 * tasks add their own errors, and the execution's exception is used only when no call gave an
 * error. All list changes are posted to the JavaFX thread, and any addition raises the
 * newItemsAvailable flag. Each cell shows the error text and a button that opens the call or task,
 * and it starts a background HEAD check of the call's spew log URL; a second button to open that
 * page appears only if the check returns the URL.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.errors;

import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.experiment.tasks.TaskExecutionFinishedListener;
import be.zalbera.ilabt.jfed.experimenter_gui.call_gui.TasksWindow;
import be.zalbera.ilabt.jfed.experimenter_gui.util.BrowserUtil;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.tasks.StatusTask;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsCache;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsRef;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.ErrorDetails;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.ui.javafx.util.BindingsUtil;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Service;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import javax.inject.Inject;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorsView extends ListView<ErrorDetails> implements TaskExecutionFinishedListener {
    private static final Logger LOG = LoggerFactory.getLogger(ErrorsView.class);
    /**
     * Response values in this set are left out of the message prefix built in
     * onTaskExecutionFinished.
     */
    private static final Set<String> IGNORABLE_GENI_RESPONSE_VALUES;
    static {
        IGNORABLE_GENI_RESPONSE_VALUES = new HashSet<>();
        IGNORABLE_GENI_RESPONSE_VALUES.add("");
        IGNORABLE_GENI_RESPONSE_VALUES.add("0");
    }

    /**
     * Formats each item's timestamp, read as epoch milliseconds, as local date and time to the
     * second.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Raised whenever items are added and never lowered in this class; code outside it clears the
     * flag through setNewItemsAvailable.
     */
    private final BooleanProperty newItemsAvailable = new SimpleBooleanProperty(false);

    private final TasksWindow tasksWindow;
    private final ApiCallDetailsCache apiCallDetailsCache;
    private final BrowserUtil browserUtil;

    @Inject
    public ErrorsView(TasksWindow tasksWindow, ApiCallDetailsCache apiCallDetailsCache, BrowserUtil browserUtil) {
        // Every sub-change of a change event is checked, so an event that only removes or reorders
        // items leaves the flag as it was.
        this.getItems().addListener((ListChangeListener<ErrorDetails>) change -> {
            while(change.next()) {
                if(change.wasAdded())
                    newItemsAvailable.set(true);
            }
        });

        this.setCellFactory(listView -> new ErrorDetailsListCell());

        this.setPrefHeight(100);

        this.tasksWindow = tasksWindow;
        this.apiCallDetailsCache = apiCallDetailsCache;
        this.browserUtil = browserUtil;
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
     * Called when an execution finishes. One error entry is added per failed call, then any status
     * errors, then the exception entry if no call gave an error; each addition is queued
     * separately on the FX thread.
     */
    @Override
    public void onTaskExecutionFinished(TaskExecution<?> taskExecution) {
        Task task = taskExecution.getTask();
        GeniUrn sliverUrn=null, componentUrn=null;

        boolean errorFoundInCall = false;

        for(ApiCallDetailsRef apiCallDetailsRef : taskExecution.getApiCallHistory()) {
            // Each history reference is resolved through the shared cache; the same lookup is done
            // again in the cell to find the spew log URL.
            SerializableApiCallDetails details = apiCallDetailsCache.getApiCallDetails(apiCallDetailsRef);
            // Calls with no recorded success flag, successful calls and failed calls without
            // response output are all skipped, and none of them sets errorFoundInCall.
            if(details.getGeniResponseCodeIsSuccess()==null)
                continue;
            if(details.getGeniResponseCodeIsSuccess())
                continue;
            if(details.getGeniResponseOutput()==null)
                continue;

            StringBuilder message = new StringBuilder();
            message.append(task.getName());
            message.append(": ");
            // Example: task "X", response value "2" and output "bad" give "X: 2 --- bad"; a null
            // value or one in the ignorable set gives just "X: bad".
            if(details.getXmlRpcGeniResponseValue()!=null && !IGNORABLE_GENI_RESPONSE_VALUES.contains(details.getXmlRpcGeniResponseValue())) {
                message.append(
                        details.getXmlRpcGeniResponseValue());
                message.append(" --- ");
            }
            message.append(
                    details.getGeniResponseOutput());

            // Posting through runLater keeps the list change on the JavaFX application thread,
            // whatever thread invokes this listener.
            Platform.runLater(() ->
                getItems().add(new ApiCallErrorDetails(
                        message.toString(),
                        sliverUrn,
                        componentUrn,
                        taskExecution,
                        apiCallDetailsRef))
            );
            errorFoundInCall = true;
        }

        // Status errors are added whether or not a call failed, so one execution can produce both
        // kinds of entry.
        if(task instanceof StatusTask) {
            StatusTask statusTask = (StatusTask) task;
            StatusDetails statusDetails = statusTask.getStatusDetails();
            if(!statusDetails.getAllErrors().isEmpty()) {
                Platform.runLater(() ->
                    this.getItems().addAll(statusDetails.getAllErrors())
                );
            }

        }

        // The exception is shown only as a fallback; its entry has no call reference, so the call
        // button opens the whole task execution.
        if(!errorFoundInCall && taskExecution.getException()!=null) {
            Platform.runLater(() ->
                    this.getItems().add(new ApiCallErrorDetails(
                            task.getName()
                                    + ": "
                                    + taskExecution.getException(),
                            taskExecution, null))
            );
        }

    }

    /**
     * Performs an HTTP HEAD on the set URL in the background. The service value is the URL when
     * the status is exactly 200, and null for any other status, a URI syntax error or an I/O
     * error; a null value keeps the web page button hidden.
     */
    private static final class ErrorUrlInspectionService extends Service<URL> {
        /**
         * Each cell owns one service, so each cell has its own HTTP client.
         */
        private final HttpClient httpClient = new DefaultHttpClient();
        private final ObjectProperty<URL> url = new SimpleObjectProperty<>();

        public void setUrl(URL url) {
            this.url.set(url);
        }


        @Override
        protected javafx.concurrent.Task<URL> createTask() {
            return new javafx.concurrent.Task<URL>() {
                @Override
                protected URL call() throws Exception {
                    // The URL is read when the task runs, so setUrl must be called before start.
                    URL errorUrl = url.get();

                    try {
                        final HttpHead errorHead = new HttpHead(errorUrl.toURI());
                        final HttpResponse resp = httpClient.execute(errorHead);
                        if(resp.getStatusLine().getStatusCode()==200) {
                            LOG.trace("Got status-code {} when retrieving ProtogeniSpewLogUrl '{}'. Showing go-to-webpage-button.", resp.getStatusLine().getStatusCode(), errorUrl);
                            return errorUrl;
                        } else {
                            LOG.info("Got status-code {} when retrieving ProtogeniSpewLogUrl '{}'. Not showing go-to-webpage-button.", resp.getStatusLine().getStatusCode(), errorUrl);
                            return null;
                        }
                    } catch (URISyntaxException | IOException e) {
                        LOG.error("Something went wrong while querying the ProtogeniSpewLogUrl", e);
                        return null;
                    }
                }
            };
        }

        public URL getUrl() {
            return url.get();
        }
    }

    /**
     * Renders one ErrorDetails. Its web page check is restarted each time the cell is given a new
     * item.
     */
    private class ErrorDetailsListCell extends ListCell<ErrorDetails> {

        private final ErrorUrlInspectionService errorUrlInspectionService;

        private final Label label;
        private final Button goToErrorWebpageButton;
        private final Button goToCallButton;
        private final HBox container;

            private ErrorDetailsListCell() {
                super();

                this.errorUrlInspectionService = new ErrorUrlInspectionService();

                this.label = new Label();
                label.setWrapText(true);

                this.goToErrorWebpageButton = new Button();
                    // Binding managed to visible means a hidden button takes no room in the HBox.
                    goToErrorWebpageButton.managedProperty().bind(goToErrorWebpageButton.visibleProperty());
                    goToErrorWebpageButton.setTooltip(new Tooltip("Go to authority error information page"));
                    goToErrorWebpageButton.setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.EYE));
                    goToErrorWebpageButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                    goToErrorWebpageButton.setOnAction(event -> {
                        assert errorUrlInspectionService.getValue() != null;
                        browserUtil.openUrlInBrowser(errorUrlInspectionService.getValue());
                    });
                    // The button shows only after the check has produced a URL, which is why the
                    // action handler can expect a non-null service value.
                    goToErrorWebpageButton.visibleProperty().bind(errorUrlInspectionService.valueProperty().isNotNull());
                    goToErrorWebpageButton.setMinWidth(35);

                this.goToCallButton = new Button();
                    goToCallButton.managedProperty().bind(goToCallButton.visibleProperty());
                    goToCallButton.setTooltip(new Tooltip("View call details"));
                    goToCallButton.setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.DASHBOARD));
                    goToCallButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                    // Visible only for ApiCallErrorDetails items, which makes the cast in the
                    // action handler hold; empty cells and other error types hide the button.
                    goToCallButton.visibleProperty().bind(BindingsUtil.instanceOfBinding(itemProperty(), ApiCallErrorDetails.class));
                    goToCallButton.setOnAction(event -> {
                        ApiCallErrorDetails apiCallErrorDetails = (ApiCallErrorDetails) getItem();
                        // Opens the single API call when there is a reference, otherwise the task
                        // execution.
                        if(apiCallErrorDetails.getApiCallDetailsRef()!=null) {
                            tasksWindow.showApiCall(apiCallErrorDetails.getApiCallDetailsRef());
                        } else {
                            tasksWindow.showTaskExecution(apiCallErrorDetails.getTaskExecution());
                        }
                    });
                    goToCallButton.setMinWidth(35);

                final Pane fillerPane = new Pane();
                this.container = new HBox(5);

                HBox.setHgrow(fillerPane, Priority.SOMETIMES);
                HBox.setHgrow(label, Priority.ALWAYS);
                HBox.setHgrow(goToErrorWebpageButton, Priority.NEVER);
                HBox.setHgrow(goToCallButton, Priority.NEVER);

                // Stops the label from pushing the buttons out of view. Example: container 400,
                // two buttons 35 wide, spacing 5 over 4 children, gives 400 - 35 - 35 - 20 - 5 =
                // 305.
                label.maxWidthProperty().bind(
                        container.widthProperty()
                                .subtract(goToErrorWebpageButton.widthProperty())
                                .subtract(goToCallButton.widthProperty())
                                .subtract(container.spacingProperty().multiply(Bindings.size(container.getChildren())))
                                .subtract(5)
                );

                container.getChildren().addAll(label, fillerPane, goToErrorWebpageButton, goToCallButton);
                setGraphic(container);

            }

        @Override
        protected void updateItem(ErrorDetails errorDetails, boolean empty) {
                super.updateItem(errorDetails, empty);

                // Cancel stops a check still running for the previous item, so it cannot show its
                // button on this one. Reset clears the value, which hides the web button again,
                // and returns the service to READY so start can be called.
                errorUrlInspectionService.cancel();
                errorUrlInspectionService.reset();

                if(errorDetails != null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(DATE_FORMAT.format(new Date(errorDetails.getTimestamp())));
                    sb.append(" ");
                    // Sliver and component names are optional prefixes, in square and curly
                    // brackets respectively.
                    if(errorDetails.getSliverUrn()!=null) {
                        sb.append("[");
                        sb.append(errorDetails.getSliverUrn().getEncodedResourceName());
                        sb.append("] ");
                    }
                    if(errorDetails.getComponentUrn()!=null) {
                        sb.append("{");
                        sb.append(errorDetails.getComponentUrn().getEncodedResourceName());
                        sb.append("} ");
                    }
                    sb.append(errorDetails.getError());
                    label.setText(sb.toString());

                    final URL errorUrl=null;
                    if(errorDetails instanceof ApiCallErrorDetails) {
                        ApiCallErrorDetails apiCallErrorDetails = (ApiCallErrorDetails) errorDetails;
                        if(apiCallErrorDetails.getApiCallDetailsRef()!=null) {
                            SerializableApiCallDetails apiCallDetails = apiCallDetailsCache.getApiCallDetails(apiCallErrorDetails.getApiCallDetailsRef());
                            // A check is started only for a non-blank URL from a call-backed
                            // entry; a malformed URL is logged and the web button stays hidden.
                            if(apiCallDetails.getProtogeniSpewLogUrl()!=null && !apiCallDetails.getProtogeniSpewLogUrl().trim().isEmpty()) {
                                try {
                                    errorUrlInspectionService.setUrl(new URL(apiCallDetails.getProtogeniSpewLogUrl()));
                                    errorUrlInspectionService.start();
                                } catch (MalformedURLException e) {
                                    LOG.error("Cannot parse ProtogeniSpewLogUrl '{}'", apiCallDetails.getProtogeniSpewLogUrl(), e);
                                }
                            }
                        }
                    }

                } else {
                    // Empty cells only clear the text; both buttons are already hidden because the
                    // service was reset and the item is null.
                    label.setText("");
                }
        }
    }
}
