/*
 * Shows one experiment as a vertical split pane: one of three main views (canvas model, raw RSpec
 * or controller UI) sits on top, and a tabbed details area with progress and error tabs sits
 * below. The constructor registers this object as a listener on the experiment controller and the
 * experiment. It merges the request and manifest RSpecs into one source that all three main views
 * share, builds the panes, and then starts the controller. Experiment state changes open dialogs
 * on the JavaFX thread. Jobs submitted here run on a shared thread pool, each reported job state
 * becomes a progress item, and finished jobs may open a browser page or a failure dialog. The top
 * slot holds an empty Pane until one of the switchTo methods puts a real view there.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentChangeListener;
import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.experiment.ExperimentControllerListener;
import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.experiment.events.ExperimentEvent;
import be.zalbera.ilabt.jfed.experiment.events.ExperimentPartsEvent;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.experiment.util.NextExperimentExpiration;
import be.zalbera.ilabt.jfed.experimenter_gui.call_gui.TasksWindow;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.ControllerUI;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.errors.ErrorsView;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.errors.ErrorsViewTab;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.RenewExperimentEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.jobs.ExperimenterJobFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.progress.ProgressItem;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.progress.ProgressView;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.progress.ProgressViewTab;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.raw.RawSliceView;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.status.TaskStatusIndicator;
import be.zalbera.ilabt.jfed.experimenter_gui.util.BrowserUtil;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.jobs.AbstractJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.MultipleCallState;
import be.zalbera.ilabt.jfed.highlevel.jobs.OpenConsoleJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.SingleCallState;
import be.zalbera.ilabt.jfed.highlevel.jobs.SlicedState;
import be.zalbera.ilabt.jfed.highlevel.jobs.StartExperimentJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.State;
import be.zalbera.ilabt.jfed.highlevel.jobs.StateSlice;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecMerger;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableStringValue;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import javax.annotation.Nonnull;

import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the details tab host for the views it creates; the controller UI receives this object as
 * its host.
 */
public class ExperimentViewController extends SplitPane implements ExperimentChangeListener, ExperimentControllerListener, DetailsTabHost {
    private static final Logger LOG = LoggerFactory.getLogger(ExperimentViewController.class);
    /**
     * One cached pool serves all instances, so it grows with concurrent jobs and reuses idle
     * threads, named ViewJobExecutor-0, ViewJobExecutor-1 and so on. The listening decorator makes
     * submit return a ListenableFuture.
     */
    private static final ListeningExecutorService jobExecutorService = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(new ThreadFactoryBuilder()
            .setNameFormat("ViewJobExecutor-%d")
            .build()));

    private final TasksWindow tasksWindow;
    private final JFedGuiPreferences jFedPreferences;
    private final EventBus eventBus;
    private final ProgressItemCustomDetailsViews progressItemCustomViews;
    private final BrowserUtil browserUtil;
    private final ExperimenterJobFactory experimenterJobFactory;

    private final ModelSliceView modelSliceView;
    private final RawSliceView rawSliceView;
    private final ControllerUI controllerUi;
    private final TabPane detailsTabPane;

    private final ProgressView progressView;
    private final ErrorsView errorsView;

    private final ExperimentStatusProperty experimentStatusProperty;

    private final ExpirationNotifier expirationNotifier;

    private final ExperimentController experimentController;
    private final Experiment experiment;
    /**
     * Built once in the constructor and handed to the model, raw and controller views, so all
     * three work on the same merged RSpec source.
     */
    private final ManifestRspecSource canvasRspecSource;

    /**
     * Keeps the controller's parent window in step with the window holding this pane, and clears
     * it to null when the pane leaves its scene.
     */
    private final InvalidationListener sceneInvalidationListener = new InvalidationListener() {
        @Override
        public void invalidated(Observable observable) {
            if (getScene() != null) {
                experimentController.setParentWindow(getScene().getWindow());
            } else {
                experimentController.setParentWindow(null);
            }
        }
    };

    /**
     * The controller is started only on the last line, after every listener, handler, tab and view
     * is in place.
     */
    public <T extends ExperimentEvent> ExperimentViewController(ExperimentController experimentController, ExperimentViewsFactory experimentViewsFactory,
                                                                TasksWindow tasksWindow, JFedGuiPreferences jFedPreferences,
                                                                EventBus eventBus, ProgressItemCustomDetailsViews progressItemCustomViews,
                                                                BrowserUtil browserUtil, ExperimenterJobFactory experimenterJobFactory) {
        super();
        this.experimentController = experimentController;
        this.progressItemCustomViews = progressItemCustomViews;
        this.browserUtil = browserUtil;
        this.experimenterJobFactory = experimenterJobFactory;
        // Cached once here, while getExperiment() below asks the controller again on each call.
        experiment = experimentController.getExperiment();

        experimentStatusProperty = new ExperimentStatusProperty(experiment);

        // The notifier receives this controller before the constructor has finished building the
        // views.
        expirationNotifier = new ExpirationNotifier(this, jFedPreferences, eventBus);

        this.eventBus = eventBus;

        this.tasksWindow = tasksWindow;
        this.jFedPreferences = jFedPreferences;

        experimentController.addListener(this);
        experiment.addExperimentChangeListener(this);

        // When parts stop, onExperimentPartsStoppedHandler may queue a QoE job for them.
        experimentController.addEventHandler(ExperimentPartsEvent.STOPPED, this::onExperimentPartsStoppedHandler);

        // A new request RSpec takes precedence over the slice's stored request; see the merge
        // method for the rules.
        canvasRspecSource = mergeNewRequestRspecWithExistingManifestRspec(experiment.getNewRequestRspecSource(), experiment.getSlice());

        // The field keeps the listener reachable while it is only registered weakly
        sceneProperty().addListener(new WeakInvalidationListener(sceneInvalidationListener));

        detailsTabPane = new TabPane();
        // ALL_TABS lets the user close the progress and errors tabs as well, which is why
        // containsDetailsTab exists for callers that want to re-add a tab.
        detailsTabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);

        progressView = new ProgressView();
        errorsView = experimentViewsFactory.createErrorsView();

        detailsTabPane.getTabs().addAll(
                new ProgressViewTab(progressView),
                new ErrorsViewTab(errorsView)
        );

        modelSliceView = experimentViewsFactory.createModelSliceView(experimentController, canvasRspecSource);
        rawSliceView = experimentViewsFactory.createRawSliceView(experiment, canvasRspecSource);
        controllerUi = experimentViewsFactory.createControllerUi(experiment, canvasRspecSource, this);

        final ScrollPane detailsScrollPane = new ScrollPane();
        detailsScrollPane.setPrefHeight(100);
        detailsScrollPane.setContent(detailsTabPane);
        detailsScrollPane.setFitToHeight(true);
        detailsScrollPane.setFitToWidth(true);

        this.setOrientation(Orientation.VERTICAL);
        // Index 0 is a placeholder that setMainView replaces, and index 1 is the details area. A
        // divider at 0.7 gives the main view 70% of the height.
        this.getItems().addAll(new Pane(), detailsScrollPane);
        this.setDividerPosition(0, 0.7);

        experimentController.start();
    }

    /**
     * Keeps only the SFA parts of the event. For example, an event with three parts, two of them
     * SFA, yields one QoE job for those two parts, and an event with no SFA parts starts no job.
     */
    private void onExperimentPartsStoppedHandler(ExperimentPartsEvent event) {
        final List<SfaExperimentPart> sfaParts = event.getParts().stream()
                .filter(part -> part instanceof SfaExperimentPart)
                .map(SfaExperimentPart.class::cast)
                .collect(Collectors.toList());
        if (!sfaParts.isEmpty()) {
            submitJob(experimenterJobFactory.createQoeJob(experimentController.getExperiment(), sfaParts));
        }
    }

    /**
     * onJobSubmitted runs first, so the errors view is listening before the job can produce task
     * executions. The invalidation listener reads getState(), which revalidates the property, so
     * every later state change fires again. call() runs on the pool thread, and onJobFinished runs
     * on that same thread only when call() returns normally. An exception is logged and rethrown,
     * which leaves the returned future failed.
     */
    private <V> ListenableFuture<V> submitJob(Job<V> job) {
        onJobSubmitted(job);
        job.stateProperty().addListener((InvalidationListener) observable -> onJobStateChanged(job, job.getState()));

        return jobExecutorService.submit(() -> {
            try {
                final V result = job.call();
                onJobFinished(job);
                return result;
            } catch (Exception ex) {
                LOG.error("Error while executing job '{}': {}", job.getName(), ex.getMessage(), ex);
                throw ex;
            }
        });
    }

    /**
     * This callback may arrive off the JavaFX thread, so each dialog is posted with
     * Platform.runLater. States other than CREATED, PROVISIONING and FAILED are ignored.
     */
    @Override
    public void onExperimentStateChange(ExperimentState newExperimentState) {
        if (newExperimentState == ExperimentState.CREATED) {
            Platform.runLater(this::checkAndWarnForExpiringResources);
        } else if (newExperimentState == ExperimentState.PROVISIONING) {
            Platform.runLater(this::showSliversInitializationDialog);
        } else if (newExperimentState == ExperimentState.FAILED) {
            Platform.runLater(this::showFailedDialog);
        }
    }

    @Override
    public void onExperimentPartAdded(ExperimentPart experimentPart) {

    }

    /**
     * Runs only when the warning preference is on and the experiment has no new request RSpec, and
     * it stays silent when no expiration time is known. The threshold is in minutes, and toMinutes
     * truncates. With 4m50s left and a threshold of 5, 4 < 5 and the text says "less then 5
     * minutes" (4 + 1). With 5m10s left, 5 is not below 5, so only a debug line is logged. A time
     * already passed gives a negative duration, which is always below the threshold.
     */
    private void checkAndWarnForExpiringResources() {
        if (jFedPreferences.isRecoverExpirationWarningEnabled() && experiment.getNewRequestRspecSource() == null) {
            final NextExperimentExpiration nextExperimentExpiration = new NextExperimentExpiration(experiment);
            if (nextExperimentExpiration.getFirstExpirationTime() != null) {
                Duration durationToNextExpiration = Duration.between(Instant.now(), nextExperimentExpiration.getFirstExpirationTime());
                if (durationToNextExpiration.toMinutes() < jFedPreferences.getRecoverExpirationWarningTime()) {
                    LOG.debug("Showing warning dialog about imminent expiration of recovering experiment {}", experiment.getName());
                    ButtonType renewNewButtonType = new ButtonType("Renew now", ButtonBar.ButtonData.OK_DONE);
                    ButtonType ignoreButtonType = new ButtonType("Ignore", ButtonBar.ButtonData.CANCEL_CLOSE);
                    Alert alert = new Alert(Alert.AlertType.WARNING,
                            String.format("The experiment %s is expiring in less then %d minutes.\nDo you want to renew your experiment now?", experiment.getName(), durationToNextExpiration.toMinutes() + 1),
                            renewNewButtonType, ignoreButtonType
                    );
                    alert.setHeaderText("Experiment is expiring soon");
                    alert.showAndWait()
                            .filter(buttonType -> buttonType == renewNewButtonType)
                            .ifPresent(buttonType -> eventBus.post(new RenewExperimentEvent(getScene().getWindow(), getExperimentController())));
                } else {
                    LOG.debug("Recovering experiment {} expires in {}, while treshold is on {} minutes. Not showing warning dialog.",
                            experiment.getName(), durationToNextExpiration.toMinutes(), jFedPreferences.getRecoverExpirationWarningTime());
                }
            }
        }
    }

    /**
     * The graphic and the title are the same ones the initialization dialog uses.
     */
    private void showFailedDialog() {
        LOG.debug("Showing failed dialog");
        DialogPane dialogPane = new DialogPane();
        dialogPane.setHeaderText("Experiment failed");
        dialogPane.setContentText("One or more resources in your experiment failed.\n\nIt is advised to delete all requested resources from your experiment now.\n\n"
                        + "Do you want do delete all your resources?");
        dialogPane.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.PLAY, Color.GREEN));
        dialogPane.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Experiment run is initializing");
        dialog.setDialogPane(dialogPane);
        // An empty result is treated like YES, so a dialog closed without an answer also stops the
        // experiment.
        if (dialog.showAndWait().orElse(ButtonType.YES) == ButtonType.YES) {
            experimentController.stop();
        }
    }

    /**
     * The request comes from the new request source if present, otherwise from the slice; when
     * both are null, no request is set. Because nodes found only in the request are added, a fresh
     * experiment with no slivers still shows its requested nodes. Each sliver's manifest is
     * registered under its authority URN, and the merged result uses the FX model type.
     */
    private static ManifestRspecSource mergeNewRequestRspecWithExistingManifestRspec(RequestRspecSource newRequestRspecSource, Slice slice) {
        final ManifestRspecMerger manifestRspecMerger = new ManifestRspecMerger(ModelRspecType.FX);
        if (newRequestRspecSource != null) {
            manifestRspecMerger.setRequest(newRequestRspecSource);
        } else if (slice != null) {
            manifestRspecMerger.setRequest(slice.getRequestRspec());
        }
        manifestRspecMerger.setAddNodesOnlyFoundInRequest(true); // if no manifest RSpec exists yet, still show the requested nodes
        if (slice != null) {
            for (Sliver sliver : slice.getSlivers()) {
                manifestRspecMerger.setManifest(sliver.getAuthority().getUrn(), sliver.getManifestRspec());
            }
        }
        return manifestRspecMerger.getMergedManifest();
    }

    @Override
    public void addDetailsTab(Tab tab) {
        detailsTabPane.getTabs().add(tab);
    }

    @Override
    public void removeDetailsTab(Tab tab) {
        detailsTabPane.getTabs().remove(tab);
    }

    @Override
    public boolean containsDetailsTab(Tab tab) {
        return detailsTabPane.getTabs().contains(tab);
    }

    @Override
    public void selectDetailsTab(Tab tab) {
        // The assert is checked only when assertions are enabled; otherwise a tab that is not in
        // the pane is passed straight to the selection model.
        assert detailsTabPane.getTabs().contains(tab);

        detailsTabPane.getSelectionModel().select(tab);
    }

    /**
     * Until a switchTo method runs, this returns the placeholder Pane, so all three is...Visible
     * checks report false.
     */
    private Node getMainView() {
        return getItems().get(0);
    }

    /**
     * Each switch method always returns true.
     */
    public boolean switchToModelView() {
        setMainView(modelSliceView);
        return true;
    }

    public boolean switchToRawView() {
        setMainView(rawSliceView);
        return true;
    }

    public boolean switchToExperimentController() {
        setMainView(controllerUi);
        return true;
    }

    /**
     * Divider positions are saved and put back because replacing item 0 can move the divider. The
     * old node is hidden after the new one is shown, and the two may be the same node when
     * switching to the current view. In that case it stays visible.
     */
    private void setMainView(@Nonnull Node node) {
        Node oldNode = getItems().isEmpty() ? null : getItems().get(0);
        double[] oldDividerPostions = getDividerPositions();
        getItems().set(0, node);
        node.setVisible(true);
        if (oldNode != null && oldNode != node) {
            oldNode.setVisible(false);
        }
        setDividerPositions(oldDividerPostions);
    }

    public ControllerUI getControllerUi() {
        return controllerUi;
    }

    /**
     * These checks compare by identity, so only the exact view instance at index 0 counts.
     */
    public boolean isCanvasVisible() {
        return getMainView() == modelSliceView;
    }

    public boolean isControllerVisible() {
        return getMainView() == controllerUi;
    }

    public boolean isRawRspecVisible() {
        return getMainView() == rawSliceView;
    }

    /**
     * The preference defaults to true when it is unset. After the dialog closes, the preference is
     * written as the opposite of the checkbox, so checking it mutes later runs and leaving it
     * unchecked keeps showing the dialog.
     */
    @SuppressWarnings("WeakerAccess")
    public void showSliversInitializationDialog() {
        if (jFedPreferences.getBoolean(GuiPreferenceKey.PREF_SHOW_SLICE_INITIALIZATION_DIALOG, true)) {
            LOG.debug("Showing slivers initialization dialog");
            VBox pane = new VBox();
            pane.setPrefWidth(360);
            pane.setPrefHeight(250);
            pane.setSpacing(5);
            Label textLabel = new Label("It will take some time to start and initialize all nodes. You will be able to login by double-clicking or right-clicking on the node when it becomes green. Typically it takes about 3 minutes. Planetlab nodes take about 10-15 minutes before you can login through ssh (after they become green).\n\nIf SSH-login does not work when the node is green, try again after some time.");
            textLabel.setPrefHeight(180);
            textLabel.setWrapText(true);
            pane.getChildren().add(textLabel);
            CheckBox checkBox = new CheckBox("Do not show this dialog again");
            pane.getChildren().add(checkBox);
            DialogPane dialogPane = new DialogPane();
            dialogPane.setHeaderText("Your experiment run is initializing...");
            dialogPane.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.PLAY, Color.GREEN));
            dialogPane.setContent(pane);
            dialogPane.getButtonTypes().setAll(ButtonType.OK);
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("Experiment run is initializing");
            dialog.setDialogPane(dialogPane);
            dialog.showAndWait();
            jFedPreferences.setBoolean(GuiPreferenceKey.PREF_SHOW_SLICE_INITIALIZATION_DIALOG, !checkBox.isSelected());
        } else {
            LOG.debug("Skipping slivers initializing dialog because user muted it before");
        }
    }

    public ExperimentController getExperimentController() {
        return experimentController;
    }

    /**
     * Only AbstractJob accepts the task-execution listener; for other job types the errors view
     * receives nothing from that job, and a warning is logged.
     */
    @Override
    public void onJobSubmitted(Job<?> job) {
        if (job instanceof AbstractJob) {
            AbstractJob abstractJob = (AbstractJob) job;
            abstractJob.addTaskExecutionFinishedListener(errorsView);
        } else {
            LOG.warn("Unexpected job type: {}. Cannot listen for taskExecutions", job.getClass().getName());
        }
    }

    /**
     * A non-static inner class, so its details handlers can reach progressItemCustomViews and
     * tasksWindow. For the details action, a custom view wins; otherwise a single-call state opens
     * its task execution if it has one, and a multiple-call state opens the first non-null
     * execution in the map's value order. Any other state gets no details action.
     */
    private final class StateProgressItem extends ProgressItem {
        private final State state;

        private StateProgressItem(final State state) {
            this.state = state;

            setText(state.getName());

            // Progress follows the state's status through the mapping below, and the status text
            // follows the state's message.
            progressProperty().bind(new StatusBinding(state.statusProperty()));
            statusProperty().bind(state.messageProperty());

            final CustomStateDetailsView customDetailsView = progressItemCustomViews.getCustomDetailsView(state);
            if (customDetailsView != null) {
                setOnDetailsView(event -> customDetailsView.showCustomDetailsView(state));
            } else if (state instanceof SingleCallState) {
                final SingleCallState singleCallState = (SingleCallState) state;
                setOnDetailsView(event -> {
                    if (singleCallState.getTaskExecution() != null) {
                        tasksWindow.showTaskExecution(singleCallState.getTaskExecution());
                    }
                });
            } else if (state instanceof MultipleCallState) {
                final MultipleCallState<? extends Task> multipleCallState = (MultipleCallState) state;
                setOnDetailsView(event -> multipleCallState.getTaskExecutions().values().stream()
                                .filter(te -> te != null)
                                .findFirst()
                                .ifPresent(tasksWindow::showTaskExecution)
                );
            }
        }
    }

    /**
     * Maps each ExperimentTaskStatus one to one onto the indicator status. bind() marks the
     * binding invalid whenever the source changes, and computeValue reads the source again. A null
     * status makes the switch throw NullPointerException, and an unlisted constant falls to the
     * default branch and throws IllegalArgumentException.
     */
    private static class StatusBinding extends ObjectBinding<TaskStatusIndicator.Status> {
        private final ObservableObjectValue<ExperimentTaskStatus> statusProperty;

        private StatusBinding(ObservableObjectValue<ExperimentTaskStatus> statusProperty) {
            bind(statusProperty);
            this.statusProperty = statusProperty;
        }

        @Override
        protected TaskStatusIndicator.Status computeValue() {
            switch (statusProperty.get()) {
                case INACTIVE:
                    return TaskStatusIndicator.Status.INACTIVE;
                case BUSY:
                    return TaskStatusIndicator.Status.BUSY;
                case SUCCESS:
                    return TaskStatusIndicator.Status.SUCCESS;
                case FAILED:
                    return TaskStatusIndicator.Status.FAILED;
                case WARNING:
                    return TaskStatusIndicator.Status.WARNING;
                default:
                    throw new IllegalArgumentException("Unknown state");
            }
        }
    }

    /**
     * Called from job and slice state listeners, possibly on a worker thread, which is why the
     * progress view is only touched through runLater. Each reported state adds a new progress item
     * rather than updating an existing one.
     */
    @Override
    public void onJobStateChanged(Job<?> job, State state) {
        LOG.debug("Received new State {} from job {} in ExperimentViewController of {}", state.getName(), job.getName(), experiment.getName());
        if (state instanceof SlicedState) {
            // Listen to the underlying threads
            final SlicedState<? extends StateSlice> slicedState = (SlicedState) state;
            // Each slice gets a listener that feeds its states back into this method under the
            // same job, so nested slices are followed recursively. The assert expects every slice
            // to be idle when its parent state first appears.
            for (StateSlice statefulThread : slicedState.getSlices()) {
                assert statefulThread.getState() == null : "Unexpected: Thread is already active!";
                statefulThread.stateProperty().addListener((InvalidationListener) observable -> onJobStateChanged(job, statefulThread.getState()));
            }
        } else if (state instanceof StartExperimentJob.AllocatePartStateSlice.WaitForNextAllocateActionState) {
            // Do not show: appearing and disappearing status causes flashing:   busy -> unknown -> busy here
        } else {
            Platform.runLater(() -> progressView.registerProgressViewItem(new StateProgressItem(state)));
        }
    }

    /**
     * The two checks are independent: a console job opens its non-null result URL in the browser,
     * and a start job that reports failed resources shows the reservation dialog.
     */
    @Override
    public void onJobFinished(Job<?> job) {
        if (job instanceof OpenConsoleJob) {
            final OpenConsoleJob openConsoleJob = (OpenConsoleJob) job;
            if (openConsoleJob.getResult() != null) {
                browserUtil.openUrlInBrowser(openConsoleJob.getResult());
            }
        }

        if (job instanceof StartExperimentJob) {
            final StartExperimentJob startExperimentJob = (StartExperimentJob) job;
            if (startExperimentJob.getFailedResources() != null) {
                showReservationFailedDialog(startExperimentJob.getFailedResources());
            }
        }
    }

    /**
     * Lists one tab-indented line per failed URN; for two URNs the text holds two "- urn" lines
     * between the header line and the advice. As in the failed dialog, an empty result counts as
     * YES and stops the experiment.
     */
    private void showReservationFailedDialog(Collection<GeniUrn> failedResources) {
        LOG.debug("Showing reservation failed dialog");
        StringBuilder content = new StringBuilder();
        content.append("The following resources could not be reserved:\n");
        failedResources.forEach(geniUrn -> content.append("\t- ").append(geniUrn.toString()).append("\n"));
        content.append("\nIt is advised to delete all requested resources from your experiment now.\n\nDo you want do delete all your resources?");
        DialogPane dialogPane = new DialogPane();
        dialogPane.setHeaderText("Reservation failed");
        dialogPane.setContentText(content.toString());
        dialogPane.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.CALENDAR, Color.ORANGERED));
        dialogPane.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Experiment run is initializing");
        dialog.setDialogPane(dialogPane);
        if (dialog.showAndWait().orElse(ButtonType.YES) == ButtonType.YES) {
            experimentController.stop();
        }
    }

    /**
     * Asks the controller each time instead of returning the cached experiment field.
     */
    public Experiment getExperiment() {
        return experimentController.getExperiment();
    }

    /**
     * Returns the status property built from the experiment in the constructor.
     */
    public ObservableStringValue statusProperty() {
        return experimentStatusProperty;
    }

    public ModelSliceView getModelSliceView() {
        return modelSliceView;
    }

    public JFedGuiPreferences getjFedPreferences() {
        return jFedPreferences;
    }

}
