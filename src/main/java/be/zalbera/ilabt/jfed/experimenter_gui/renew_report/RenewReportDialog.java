/*
 * Shows the result of renewing an experiment's slice by comparing the slice's and each sliver's
 * expiration against the requested renew time, then reporting success or failure with follow-up
 * actions. The factory first sets the requested instant, the experiment controller (which also
 * fixes the slice) and either a job status or a job failure, then calls calculateStatus.
 * calculateStatus fills the labels and table and picks the fail or success view. refresh and the
 * F10 accelerator rerun calculateStatus, retryRenew starts a new renew and opens a fresh dialog
 * from the factory when it completes, and sendBugreport asks the user for priority info and
 * submits a report built from the displayed values. Async completions are routed back to the
 * JavaFX thread through Platform::runLater.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.renew_report;

import be.zalbera.ilabt.jfed.bugreport.BugReport;
import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.experimenter_gui.bugreporting.BugReportComposer;
import be.zalbera.ilabt.jfed.experimenter_gui.bugreporting.BugReportToServerTask;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.SceneAwareController;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.progressbar.TaskService;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientConfig;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.util.TimeUtil;

import com.google.inject.name.Named;

import java.net.URL;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Provider;

import org.jetbrains.annotations.Contract;

/**
 * Controller of the renew report dialog.
 */
public class RenewReportDialog implements SceneAwareController, Initializable {
    /**
     * The factory is kept so retryRenew can open a new report dialog; the providers are asked for
     * a composer, task service and Fedmon config only when a bug report is actually sent.
     */
    private @Nonnull final RenewReportDialogFactory renewReportDialogFactory;
    private @Nonnull final Provider<BugReportComposer> bugReportComposerProvider;
    private @Nonnull final Provider<TaskService> taskServiceProvider;
    private @Nonnull final Provider<FedmonWebApiClientConfig> fedmonWebApiClientConfigProvider;

    private @FXML ProgressBar busyBar;
    private @FXML RowConstraints failInfoRow;
    private @FXML Label helpLabel;
    private @FXML Label summaryStatusLabel;
    private @FXML Label summaryTargetExpirationLabel;
    private @FXML Label summaryFirstExpirationLabel;
    private @FXML Label sliceExpirationLabel;
    private @FXML Label earliestSliverExpirationLabel;
    private @FXML TableColumn amColumn;
    private @FXML TableColumn sliverColumn;
    private @FXML TableColumn expirationColumn;
    private @FXML Button okButton;
    private @FXML Button bugreportButton;
    private @FXML Button retryButton;
    private @FXML Button refreshButton;
    private @FXML TableView<ExpirationDetail> expirationTable;
    /**
     * Backing list for the table, created in the constructor so it exists before initialize binds
     * it; calculateStatus replaces its contents and setBusy empties it.
     */
    private final ObservableList<ExpirationDetail> expirationDetails;

    private Scene scene;
    private Stage stage;


    //set by the factory before the status is calculated
    private Slice slice;
    /**
     * Each of the factory's showDialog overloads sets one of the job status or the job throwable;
     * calculateStatus checks the throwable first, so when it is set it decides the outcome.
     */
    private ExperimentTaskStatus jobSuccessExperimentTaskStatus;
    private ExperimentController experimentController;
    private Throwable jobFailureThrowable;
    /**
     * Target expiration the renew asked for; every expiration is judged against it with a 5 second
     * tolerance, and simulateFailForDebug moves it later.
     */
    private Instant requestedRenewInstant;

    // ========================================================================
    // JavaFX
    // ========================================================================

    @Inject
    public RenewReportDialog(@Nonnull RenewReportDialogFactory renewReportDialogFactory,
                             @Nonnull Provider<BugReportComposer> bugReportComposerProvider,
                             @Nonnull Provider<TaskService> taskServiceProvider,
                             @Nonnull @Named("clientAuthWebApiConfig") Provider<FedmonWebApiClientConfig> fedmonWebApiClientConfigProvider) {
        this.renewReportDialogFactory = renewReportDialogFactory;
        this.bugReportComposerProvider = bugReportComposerProvider;
        this.taskServiceProvider = taskServiceProvider;
        this.fedmonWebApiClientConfigProvider = fedmonWebApiClientConfigProvider;
        expirationDetails = FXCollections.observableArrayList();
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        expirationTable.setItems(expirationDetails);

        // bind column width:
        ReadOnlyDoubleProperty dividableWidth = expirationTable.widthProperty();
        // Column widths follow the table width as 25%, 37.5% and 37.5%, adding up to the full
        // width; for example an 800px wide table gives columns of 200, 300 and 300.
        amColumn.prefWidthProperty().bind(dividableWidth.multiply(0.25));
        sliverColumn.prefWidthProperty().bind(dividableWidth.multiply(0.375));
        expirationColumn.prefWidthProperty().bind(dividableWidth.multiply(0.375));
    }

    @Override
    public void registerScene(Scene scene) {
        this.scene = scene;
        // getWindow is null while the scene is not yet in a window, so stage can stay null; every
        // close path in this class checks for that.
        this.stage = (Stage) scene.getWindow();

        // F10 runs simulateFailForDebug, which shifts the target so the status can be recomputed
        // as a failure.
        scene.getAccelerators().put(
                new KeyCodeCombination(KeyCode.F10),
                this::simulateFailForDebug
        );
    }

    /**
     * Row of the expiration table: authority name, sliver URN, formatted expiration and whether
     * that expiration meets the requested time. The Instant constructor formats through
     * toHumanTime, so a null expiration shows as unknown.
     */
    public class ExpirationDetail {
        private final String am;
        private final String sliver;
        private final String expiration;
        private final boolean ok;

        public ExpirationDetail(String am, String sliver, Instant expiration, boolean ok) {
            this(am, sliver, toHumanTime(expiration), ok);
        }

        public ExpirationDetail(String am, String sliver, String expiration, boolean ok) {
            this.am = am;
            this.sliver = sliver;
            this.expiration = expiration;
            this.ok = ok;
        }

        public String getAm() {
            return am;
        }

        public String getSliver() {
            return sliver;
        }

        public String getExpiration() {
            return expiration;
        }

        public boolean isOk() {
            return ok;
        }
    }


    public void closeDialog() {
        if (stage != null)
            stage.close();
    }

    /**
     * Starts a new renew to the same requested instant and closes this dialog at once without
     * waiting; when the renew finishes, the callback runs on the JavaFX thread via
     * Platform::runLater and opens a new report dialog, using the throwable overload on failure
     * and the status overload otherwise.
     */
    public void retryRenew() {
        experimentController.renew(requestedRenewInstant)
                .whenCompleteAsync(new BiConsumer<ExperimentTaskStatus, Throwable>() {
                    @Override
                    public void accept(ExperimentTaskStatus experimentTaskStatus, Throwable throwable) {
                        if (throwable != null)
                            renewReportDialogFactory.showDialog(requestedRenewInstant, experimentController, throwable);
                        else
                            renewReportDialogFactory.showDialog(requestedRenewInstant, experimentController, experimentTaskStatus);
                    }
                }, Platform::runLater);

        if (stage != null)
            stage.close();
    }

    /**
     * Asks how urgent the renew is in a confirmation dialog; showing it is deferred with
     * Platform.runLater, so this dialog's stage is closed first. The report text is read from this
     * controller's labels and table rows, which keep their content after the stage closes.
     */
    public void sendBugreport() {
        Alert userInfoDialog = new Alert(Alert.AlertType.CONFIRMATION);
        if (stage != null)
            userInfoDialog.initOwner(stage);
        userInfoDialog.setHeaderText("Extra Info");
        userInfoDialog.setResizable(true);

        VBox contentPane = new VBox(10);
        contentPane.setPrefWidth(600);

        Label headerLabel = new Label("How important/urgent is this Renew?");
        Font defaultFont = Font.getDefault();
        headerLabel.setFont(Font.font(defaultFont.getFamily(), FontWeight.BOLD, defaultFont.getSize()));
        Label infoLabel = new Label("Could you please provide info to help us set a priority for this bug report?");
        infoLabel.setWrapText(true);
        TextArea descriptionTextArea = new TextArea();
        descriptionTextArea.setPromptText("add extra info here");
        descriptionTextArea.setStyle("-fx-margin: 0 0 0 30px");
        descriptionTextArea.setPrefRowCount(3);

        contentPane.getChildren().addAll(
                headerLabel,
                infoLabel,
                descriptionTextArea
        );

        userInfoDialog.getDialogPane().setContent(contentPane);
        Platform.runLater(() -> {
            // A report is only composed and submitted when showAndWait returns the OK button.
            if (userInfoDialog.showAndWait().filter(ButtonType.OK::equals).isPresent()) {
                String userInfo = descriptionTextArea.getText();

                BugReportComposer bugReportComposer = bugReportComposerProvider.get();
                bugReportComposer.setFirstRunConnectivityTests(false);

                // The subject is built from the slice URN's top-level authority and resource name,
                // in the form: Renew Failed for <authority> slice "<name>".
                String subject = "Renew Failed for "
                        + slice.getUrn().getEncodedTopLevelAuthority_withoutSubAuth()
                        + " slice \""
                        + slice.getUrn().getEncodedResourceName()
                        + "\"";
                bugReportComposer.setPostOnPublicList(false);
                bugReportComposer.setReportType(BugReport.ReportType.BUG);
                bugReportComposer.setReportTarget(BugReport.ReportTarget.OTHER);
                bugReportComposer.setSubject(subject);
                // The description lists the displayed summary, slice and earliest sliver times,
                // then one line per table row in table order.
                String description = "";
                description += "Slice URN: " + slice.getUrnString() + "\n";
                description += "Renew Summary: " + summaryStatusLabel.getText() + "\n";
                description += "Requested expiration time: " + summaryTargetExpirationLabel.getText() + "\n";
                description += "Actual expiration time: " + summaryFirstExpirationLabel.getText() + "\n";
                description += "\n";
                description += "Slice expiration time: " + sliceExpirationLabel.getText() + "\n";
                description += "Earliest Sliver expiration time: " + earliestSliverExpirationLabel.getText() + "\n";
                description += "\n";
                description += "Sliver expiration overview:\n";
                for (ExpirationDetail expirationDetail : expirationDetails) {
                    description += "   - " + expirationDetail.getSliver() + " expires at " + expirationDetail.getExpiration() + "\n";
                }
                // User text is appended only when it has non-blank content; null or
                // whitespace-only input is dropped.
                if ((userInfo != null) && (!userInfo.trim().isEmpty())) {
                    description += "\n\nExtra info from user:\n" + userInfo + "\n";
                }
                bugReportComposer.setDescription(description.toString());

                // Sending is handed to the TaskService as a BugReportToServerTask that uses the
                // client-auth Fedmon web API config.
                taskServiceProvider.get().submitTask(
                        new BugReportToServerTask(bugReportComposer,
                                                  fedmonWebApiClientConfigProvider.get()));
            }
        });

        if (stage != null)
            stage.close();
    }

    /**
     * Blanks the view, asks the controller for an update and then recomputes the status on the
     * JavaFX thread; the update's throwable is ignored and calculateStatus runs either way.
     */
    public void refresh() {
        setBusy();
        experimentController.requestUpdate().whenCompleteAsync((aVoid, throwable) -> calculateStatus(), Platform::runLater);
    }

    /**
     * Failure view: shows the text in error style, reveals retry, bug report, OK, refresh and
     * help, hides the busy bar and opens the fail-info row to a minimum height of 60 and a
     * preferred height of 100.
     */
    public void setFailStatus(String text) {
        summaryStatusLabel.setText(text);
        setLabelStyle(summaryStatusLabel, false);

        bugreportButton.setVisible(true);
        retryButton.setVisible(true);
        okButton.setVisible(true);
        refreshButton.setVisible(true);
        helpLabel.setVisible(true);
        busyBar.setVisible(false);
        failInfoRow.setMinHeight(60);
        failInfoRow.setPrefHeight(100);
    }

    /**
     * Success view: hides retry, bug report and help, keeps OK and refresh, and collapses the
     * fail-info row to zero height so it takes no space.
     */
    public void setSuccessStatus() {
        summaryStatusLabel.setText("Successfully Renewed Experiment");
        setLabelStyle(summaryStatusLabel, true);

        bugreportButton.setVisible(false);
        retryButton.setVisible(false);
        helpLabel.setVisible(false);
        okButton.setVisible(true);
        refreshButton.setVisible(true);
        busyBar.setVisible(false);
        failInfoRow.setMinHeight(0);
        failInfoRow.setPrefHeight(0);
    }

    /**
     * Resets every summary label to ? with no styling, empties the table and hides all buttons
     * while the busy bar shows, so nothing can be clicked until setFailStatus or setSuccessStatus
     * runs.
     */
    public void setBusy() {
        summaryStatusLabel.setText("?");
        summaryTargetExpirationLabel.setText("?");
        summaryFirstExpirationLabel.setText("?");
        sliceExpirationLabel.setText("?");
        earliestSliverExpirationLabel.setText("?");
        setNoLabelStyle(summaryStatusLabel);
        setNoLabelStyle(summaryTargetExpirationLabel);
        setNoLabelStyle(summaryFirstExpirationLabel);
        setNoLabelStyle(sliceExpirationLabel);
        setNoLabelStyle(earliestSliverExpirationLabel);
        expirationDetails.clear();

        helpLabel.setVisible(false);
        bugreportButton.setVisible(false);
        retryButton.setVisible(false);
        okButton.setVisible(false);
        refreshButton.setVisible(false);
        busyBar.setVisible(true);
    }

    /**
     * Debug hook bound to F10: each press moves the target 600 seconds later and recomputes, so an
     * expiration that met the old target by less than about ten minutes now shows as short. The
     * shifts add up across presses.
     */
    public void simulateFailForDebug() {
        requestedRenewInstant = requestedRenewInstant.plusSeconds(600);
        calculateStatus();
    }


    // ========================================================================
    // local logic
    // ========================================================================

    private static final DateTimeFormatter dataTimeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd  HH:mm:ss zzz").withZone(ZoneId.systemDefault());
    /**
     * Formats the instant in the system default zone as year/month/day, time and zone name,
     * followed in parentheses by TimeUtil.calcIn's text for the same instant; null gives unknown.
     */
    private static String toHumanTime(@Nullable Instant instant) {
        if (instant == null)
            return "unknown";
        return dataTimeFormatter.format(instant) + "  (" + TimeUtil.calcIn(instant) + ")";
    }

    /**
     * True when the expiration falls short of the target by more than 5 seconds, or is null, so an
     * unknown expiration counts as a failure. Example with target 12:00:00: actual 11:59:56 plus
     * 5s is 12:00:01, not before the target, so false (ok); actual 11:59:54 plus 5s is 11:59:59,
     * before the target, so true.
     */
    @Contract("null -> true")
    private boolean isBeforeRequestedExpireTime(@Nullable Instant actualExpirationTime) {
        if (actualExpirationTime == null)
            return true;
        if (requestedRenewInstant == null)
            throw new IllegalStateException("requestedRenewInstant is null");

        long actualMillis = actualExpirationTime.toEpochMilli();
        long targetMillis = requestedRenewInstant.toEpochMilli();

        // allow a tolerance of 5s

        return actualMillis + 5000 < targetMillis;
    }

    private void setLabelStyle(@Nonnull Label target, boolean ok) {
        if (ok) {
            // The opposite classes are removed first so a label does not carry ok and error
            // classes at the same time.
            target.getStyleClass().removeAll("label-text-error", "label-error");
            target.getStyleClass().addAll("label-ok", "label-text-ok");
        } else {
            target.getStyleClass().removeAll("label-ok", "label-text-ok");
            target.getStyleClass().addAll("label-text-error", "label-error");
        }
    }

    private void setNoLabelStyle(@Nonnull Label target) {
        target.getStyleClass().removeAll("label-text-error", "label-error", "label-ok", "label-text-ok");
    }

    /**
     * Shows the formatted time and styles it ok only when it reaches the target; null shows
     * unknown in error style.
     */
    private void setExpirationLabel(@Nonnull Label target, @Nullable Instant expireTime) {
        target.setText(toHumanTime(expireTime));
        setLabelStyle(target, !isBeforeRequestedExpireTime(expireTime));
    }

    /**
     * Needs the factory's setters to have run: a missing controller, instant or slice throws
     * IllegalStateException and leaves the busy view showing. All expiration labels and rows are
     * filled before the outcome is chosen, so the details stay visible even when the job itself
     * failed.
     */
    public void calculateStatus() {
        setBusy();

        if (experimentController == null)
            throw new IllegalStateException("experimentController was not set");
        if (requestedRenewInstant == null)
            throw new IllegalStateException("requestedRenewInstant was not set");
        if (slice == null)
            throw new IllegalStateException("slice was not set");

        summaryTargetExpirationLabel.setText(toHumanTime(requestedRenewInstant));

        setExpirationLabel(sliceExpirationLabel, slice.getExpirationDate());

        // allOk starts from the slice's own expiration check and is cleared by any sliver that has
        // no expiration date.
        boolean allOk = !isBeforeRequestedExpireTime(slice.getExpirationDate());

        Instant earliestSliverExpiration = null;
        List<ExpirationDetail> newExpirationDetails = new ArrayList<>();
        // Iterates a copy of the sliver list; each row's ok flag is judged on that sliver's own
        // expiration.
        for (Sliver sliver : slice.getSliversCopy()) {
            newExpirationDetails.add(
                    new ExpirationDetail(
                            sliver.getServer().getName(),
                            sliver.getUrnString(),
                            sliver.getExpirationDate(),
                            !isBeforeRequestedExpireTime(sliver.getExpirationDate())
                    )
            );

            // Slivers without an expiration date are left out of the earliest-expiration minimum
            // but make the overall result fail.
            if (sliver.getExpirationDate() != null) {
                if (earliestSliverExpiration == null)
                    earliestSliverExpiration = sliver.getExpirationDate();
                else if (earliestSliverExpiration.isAfter(sliver.getExpirationDate()))
                    earliestSliverExpiration = sliver.getExpirationDate();
                allOk = allOk && (!isBeforeRequestedExpireTime(slice.getExpirationDate()));
            } else {
                allOk = false;
            }
        }
        setExpirationLabel(earliestSliverExpirationLabel, earliestSliverExpiration);

        // Earlier of the slice expiration and the earliest sliver expiration, using whichever
        // exists when one is null; slice 14:00 and sliver 13:00 give 13:00, while both null gives
        // null and an unknown, error-styled label.
        Instant earliestSliverOrSliceExpiration
                = earliestSliverExpiration == null ? slice.getExpirationDate()
                : (slice.getExpirationDate() == null ? earliestSliverExpiration
                : (slice.getExpirationDate().isBefore(earliestSliverExpiration) ? slice.getExpirationDate() : earliestSliverExpiration));
        setExpirationLabel(summaryFirstExpirationLabel, earliestSliverOrSliceExpiration);
        // When no sliver has an expiration date, earliestSliverExpiration is null, which counts as
        // short, so allOk becomes false.
        allOk = allOk && (!isBeforeRequestedExpireTime(earliestSliverExpiration));

        // setAll swaps in all new rows in a single list change.
        expirationDetails.setAll(newExpirationDetails);


        // Outcome priority: a job throwable, then a missing status, then a non-SUCCESS status each
        // force the fail view with their own text; only a SUCCESS job reaches the expiration-based
        // verdict.
        if (jobFailureThrowable != null) {
            allOk = false;
            setFailStatus("Job Failed - Status Unknown");
            return;
        }

        if (jobSuccessExperimentTaskStatus == null) {
            allOk = false;
            setFailStatus("Job Status Unknown");
            return;
        }

        if (jobSuccessExperimentTaskStatus != ExperimentTaskStatus.SUCCESS) {
            allOk = false;
            setFailStatus("Job was not successfull: " + jobSuccessExperimentTaskStatus);
            return;
        }

        if (allOk)
            setSuccessStatus();
        else
            setFailStatus("Renew failed.");
    }

    // ========================================================================
    // Setters
    // ========================================================================

    public void setJobSuccessExperimentTaskStatus(@Nullable ExperimentTaskStatus jobSuccessExperimentTaskStatus) {
        this.jobSuccessExperimentTaskStatus = jobSuccessExperimentTaskStatus;
    }

    /**
     * The slice is taken from the controller's experiment here, so this setter is the only place
     * the slice field is set.
     */
    public void setExperimentController(@Nonnull ExperimentController experimentController) {
        this.experimentController = experimentController;
        this.slice = experimentController.getExperiment().getSlice();
    }

    public void setJobFailureThrowable(@Nonnull Throwable jobFailureThrowable) {
        this.jobFailureThrowable = jobFailureThrowable;
    }

    public void setRequestedRenewInstant(@Nonnull Instant requestedRenewInstant) {
        this.requestedRenewInstant = requestedRenewInstant;
    }

}
