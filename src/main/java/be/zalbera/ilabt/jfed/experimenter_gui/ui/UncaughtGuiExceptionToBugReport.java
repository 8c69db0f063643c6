/*
 * Handles Throwables that escape a thread. It logs each one at once, then moves to the JavaFX
 * application thread to tell the user. For an OutOfMemoryError, it asks whether to continue, and
 * exits when there is no stage, when the reply is anything but YES, or when showing the dialog
 * fails. Any other Throwable gets an exception dialog with a send-report checkbox and an optional
 * description; when the user confirms, a bug report is built and submitted as a background task.
 * setStage gives the dialogs an owner window, and until it is called the out-of-memory path exits
 * without asking.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ui;

import be.zalbera.ilabt.jfed.bugreport.BugReport;
import be.zalbera.ilabt.jfed.experimenter_gui.bugreporting.BugReportComposer;
import be.zalbera.ilabt.jfed.experimenter_gui.bugreporting.BugReportToServerTask;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.progressbar.TaskService;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientConfig;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.util.IOUtils;

import com.google.common.base.Throwables;
import com.google.inject.name.Named;

import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Provider;

import org.controlsfx.dialog.ExceptionDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows a GUI popup for any uncaught Throwable. User can choose to send stacktrace as bugreport to jFed devs.
 */
public class UncaughtGuiExceptionToBugReport implements Thread.UncaughtExceptionHandler {
    private static final Logger LOG = LoggerFactory.getLogger(UncaughtGuiExceptionToBugReport.class);

    /**
     * Each provider is resolved only at the moment a report is sent, so a fresh composer, task
     * service and web API config are obtained for each report.
     */
    private final Provider<BugReportComposer> bugReportComposerProvider;
    private final Provider<FedmonWebApiClientConfig> fedmonWebApiClientConfigProvider;
    private final Provider<TaskService> taskServiceProvider;
    /**
     * Null until setStage is called; it decides whether the out-of-memory path can ask the user at
     * all, and which window owns the dialogs.
     */
    @Nullable
    private Stage stage;

    @Inject
    public UncaughtGuiExceptionToBugReport(Provider<BugReportComposer> bugReportComposerProvider,
                                           @Named("clientAuthWebApiConfig") Provider<FedmonWebApiClientConfig> fedmonWebApiClientConfigProvider,
                                           Provider<TaskService> taskServiceProvider) {
        this.bugReportComposerProvider = bugReportComposerProvider;
        this.fedmonWebApiClientConfigProvider = fedmonWebApiClientConfigProvider;
        this.taskServiceProvider = taskServiceProvider;
    }

    public void setStage(@Nullable Stage stage) {
        this.stage = stage;
    }

    @Override
    public void uncaughtException(Thread t, Throwable uncaughtThrowable) {
        // Logged on the failing thread before anything else, so the error is recorded even if the
        // dialog path later fails.
        LOG.error("UNCAUGHT ERROR IN THREAD {}", t.getName(), uncaughtThrowable);

        // Dialogs must be created on the JavaFX thread, so all handling is posted there, whichever
        // thread failed.
        Platform.runLater(() -> {
            if (uncaughtThrowable instanceof OutOfMemoryError) {
                if (stage != null) {
                    try {
                        Optional<ButtonType> reply = JFDialogs.create().owner(stage)
                                .message("jFed has run out of memory. This will cause bugs and instabilities.\n" +
                                        "It is advised to close jFed now and restart it.\n" +
                                        "\n" +
                                        "You can choose to continue. You might still be able to save your work.\n" +
                                        "\n" +
                                        "Continue running jFed?")
                                .masthead("Out of Memory!")
                                .buttonTypes(ButtonType.YES, ButtonType.NO, ButtonType.CANCEL)
                                .showWarning();
                        // Only an explicit YES keeps running; NO, CANCEL or an empty reply from
                        // closing the dialog all exit with status -1.
                        if (reply.isPresent() && Objects.equals(reply.get(), ButtonType.YES)) {
                            LOG.warn("User chose to continue after out of memory.");
                        } else {
                            LOG.warn("User chose to exit after out of memory.");
                            System.exit(-1);
                        }
                    } catch (Throwable throwable) {
                        // Showing the dialog may itself fail while out of memory.
                        System.err.println("jFed encountered an exception trying to handle OutOfMemoryError dialog. Will exit.");
                        LOG.error("jFed encountered an exception trying to handle OutOfMemoryError dialog. Will exit.", throwable);
                        System.exit(-1);
                    }
                } else {
                    // Without an owner stage the user is not asked, and the application exits
                    // right away.
                    System.err.println("jFed ran out of memory and will exit.");
                    LOG.warn("jFed ran out of memory and will exit.", uncaughtThrowable);
                    System.exit(-1);
                }
            } else {
                try {
                    // The exception dialog's default content is replaced below by a custom pane.
                    ExceptionDialog exceptionDialog = new ExceptionDialog(uncaughtThrowable);
                    if (stage != null) {
                        exceptionDialog.initOwner(stage);
                    }

                    exceptionDialog.setHeaderText("Unexpected error");
                    VBox contentPane = new VBox(10.0);
                    contentPane.setPrefWidth(600.0);

                    Label sorryLabel = new Label("We're sorry");
                    sorryLabel.setFont(Font.font(Font.getDefault().getFamily(), FontWeight.BOLD, Font.getDefault().getSize()));

                    Label infoLabel = new Label("jFed detected an unexpected error, which can likely cause bugs and instabilities. If you experience these, we recommend restarting jFed.");
                    infoLabel.setWrapText(true);

                    CheckBox sendBugreportCheckbox = new CheckBox("Tell jFed developers about this error, so they can fix it");
                    sendBugreportCheckbox.setWrapText(true);
                    // Selected by default, so the report is sent unless the user clears the box.
                    sendBugreportCheckbox.setSelected(true);

                    TextArea descriptionTextArea = new TextArea();
                    descriptionTextArea.setPromptText("Optional: add extra info");
                    descriptionTextArea.setStyle("-fx-margin: 0 0 0 30px");
                    descriptionTextArea.setPrefRowCount(3);

                    contentPane.getChildren().addAll(sorryLabel, infoLabel, sendBugreportCheckbox, descriptionTextArea);

                    exceptionDialog.getDialogPane().setContent(contentPane);

                    // The dialog is shown in a later JavaFX pass, after this runnable has
                    // returned, so the try/catch around this block does not cover showAndWait or
                    // the report submission.
                    Platform.runLater(() -> {
                        // A report is considered only when the dialog returns a result and the
                        // checkbox is still selected.
                        if (exceptionDialog.showAndWait().isPresent()) {
                            if (sendBugreportCheckbox.isSelected()) {
                                BugReportComposer bugReportComposer = bugReportComposerProvider.get();
                                // Connectivity tests are turned off, and the report is kept off
                                // the public list with a fixed type, target and subject.
                                bugReportComposer.setFirstRunConnectivityTests(false);

                                // The subject is a short description derived from the throwable,
                                // not the full trace.
                                final String subject = IOUtils.exceptionToShortDescription(uncaughtThrowable);
                                bugReportComposer.setPostOnPublicList(false);
                                bugReportComposer.setReportType(BugReport.ReportType.UNCAUGHT_EXCEPTION);
                                bugReportComposer.setReportTarget(BugReport.ReportTarget.JFED);
                                bugReportComposer.setSubject(subject);

                                StringBuilder description = new StringBuilder();

                                // The user text is trimmed, so whitespace-only input counts as
                                // empty. For example, "clicked save" gives "clicked save", a
                                // separator line and then "Exception:" with the trace, while blank
                                // input makes the description start directly with "Exception:".
                                description.append(descriptionTextArea.getText().trim());

                                if (description.length() > 0) {
                                    description.append("\n---\n\n");
                                }

                                // The stack trace follows the "Exception:" label directly, and the
                                // name of the thread that failed is added last.
                                description.append("Exception:").append(Throwables.getStackTraceAsString(uncaughtThrowable))
                                        .append("\nThread: ").append(t.getName());

                                bugReportComposer.setDescription(description.toString());
                                // The upload runs as a task through the task service rather than
                                // here on the JavaFX thread.
                                taskServiceProvider.get().submitTask(new BugReportToServerTask(bugReportComposer, fedmonWebApiClientConfigProvider.get()));
                            }
                        }
                    });

                } catch (Throwable throwable) {
                    // A failure while building the error dialog is only logged, and the
                    // application keeps running.
                    System.err.println("jFed encountered an exception trying to handle Error dialog.");
                    LOG.error("jFed encountered an exception trying to handle Error dialog.", throwable);
                }
            }
        });
    }
}
