/*
 * Shows one experiment as a vertical split pane. The top slot holds one of three main views
 * (model, raw or timeline), and the bottom slot holds a scrollable tab pane of details. The
 * constructor registers the view with the event bus, the experiment controller and the experiment,
 * builds all child views, and only then starts the controller. Background jobs go through
 * submitJob onto a shared thread pool. Each job state becomes a progress item, and finished jobs
 * can open follow-up dialogs. Work triggered from listeners or the job thread reaches the UI
 * through Platform.runLater.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentChangeListener;
import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.experiment.ExperimentControllerListener;
import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.experiment.events.ExperimentPartsEvent;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.experiment.util.ExperimentUtils;
import be.zalbera.ilabt.jfed.experiment.util.NextExperimentExpiration;
import be.zalbera.ilabt.jfed.experimenter_gui.call_gui.TasksWindow;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ansible.AnsibleOutputTab;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.errors.ErrorDialogs;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.errors.ErrorsView;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.errors.ErrorsViewTab;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.RenewExperimentEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.jobs.ExperimenterJobFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.progress.ProgressItem;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.progress.ProgressView;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.progress.ProgressViewTab;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.raw.RawSliceView;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.scp.SCPTab;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.scp.SCPTask;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineView;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.status.TaskStatusIndicator;
import be.zalbera.ilabt.jfed.experimenter_gui.util.BrowserUtil;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.jobs.AbstractJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.AllocateExperimentJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.MultipleCallState;
import be.zalbera.ilabt.jfed.highlevel.jobs.OpenConsoleJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.RenewJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.SingleCallState;
import be.zalbera.ilabt.jfed.highlevel.jobs.SlicedState;
import be.zalbera.ilabt.jfed.highlevel.jobs.State;
import be.zalbera.ilabt.jfed.highlevel.jobs.StateSlice;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.ExecuteAnsibleServicesState;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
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
import javax.inject.Provider;

import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExperimentViewController extends SplitPane implements ExperimentChangeListener, ExperimentControllerListener, DetailsTabHost {
	
	private final static Logger LOG = LoggerFactory.getLogger(ExperimentViewController.class);

	// Main job executor for running short (not long running like experiment runs) background jobs for this view
	private final static ListeningExecutorService jobExecutorService = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("ViewJobExecutor-%d").build()));

	private final TasksWindow tasksWindow;
	@Nonnull private final JFedGuiPreferences jFedPreferences;
	@Nonnull private final JFedGuiConfig jFedGuiConfig;
	private final EventBus eventBus;
	private final ProgressItemCustomDetailsViews progressItemCustomViews;
	private final BrowserUtil browserUtil;
	private final ExperimenterJobFactory experimenterJobFactory;
	
	/**
	 * These are the three candidate main views. setMainView puts one of them in item 0 and hides
	 * the one it replaces.
	 */
	private final ModelSliceView modelSliceView;
	private final RawSliceView rawSliceView;
	private final TimelineView timelineView;
	/**
	 * Starts with the progress and errors tabs. Ansible output tabs, the SCP tab and tabs added by
	 * a DetailsTabHost caller are appended later.
	 */
	private final TabPane detailsTabPane;
	private final ProgressView progressView;
	private final ErrorsView errorsView;
	private final ErrorDialogs errorDialogs;
	
	/**
	 * Exposed to callers through statusProperty().
	 */
	private final ExperimentStatusProperty experimentStatusProperty;
	private final ExpirationNotifier expirationNotifier;
	
	@Nonnull private final ExperimentController experimentController;
	@Nonnull private final Experiment experiment;
	/**
	 * The same instance is handed to both the model view and the raw view, so both work on one
	 * merged request/manifest source.
	 */
	private final ManifestRspecSource canvasRspecSource;

	/**
	 * The order matters here. The experiment is read from the controller before it is wrapped in
	 * ExperimentStatusProperty. Listeners are attached before any state can change. The child
	 * views are built before a placeholder Pane fills item 0. experimentController.start() runs
	 * last, once the whole view exists.
	 */
	public ExperimentViewController(
			@Nonnull ExperimentController experimentController,
			ExperimentViewsFactory experimentViewsFactory,
			Provider<ErrorsView> errorsViewProvider,
			ErrorDialogs errorDialogs,
			TasksWindow tasksWindow,
			@Nonnull JFedGuiPreferences jFedPreferences,
			@Nonnull JFedGuiConfig jFedGuiConfig,
			EventBus eventBus,
			ProgressItemCustomDetailsViews progressItemCustomViews,
			BrowserUtil browserUtil,
			ExperimenterJobFactory experimenterJobFactory
	) {
		// Get a reference to the experiment in preparation
		this.experimentController = experimentController;
		this.progressItemCustomViews = progressItemCustomViews;
		this.browserUtil = browserUtil;
		this.experimenterJobFactory = experimenterJobFactory;
		// The field is cached once here, while getExperiment() asks the controller again on each
		// call.
		this.experiment = experimentController.getExperiment();
		this.experimentStatusProperty = new ExperimentStatusProperty(experiment);
		this.expirationNotifier = new ExpirationNotifier(this, jFedPreferences, eventBus);

		this.eventBus = eventBus;
		this.errorDialogs = errorDialogs;
		this.tasksWindow = tasksWindow;
		this.jFedPreferences = jFedPreferences;
		this.jFedGuiConfig = jFedGuiConfig;
		// Needed so that the @Subscribe method handleSCPTasks receives SCPTask posts.
		eventBus.register(this);
		
		experimentController.addListener(this);
		experiment.addExperimentChangeListener(this);
		// Only STOPPED part events are routed here. They feed the QoE check in
		// onExperimentPartsStoppedHandler.
		experimentController.addEventHandler(ExperimentPartsEvent.STOPPED,
				this::onExperimentPartsStoppedHandler);

		// Create a Rspec source where we can add our new Rspec to
		canvasRspecSource = ExperimentUtils.mergeNewRequestRspecWithExistingManifestRspec(experiment.getNewRequestRspecSource(), experiment.getSlice());

		// Field initializers run before the constructor body, so sceneInvalidationListener is
		// already set here. The weak wrapper relies on that field to hold the strong reference for
		// as long as this view lives.
		sceneProperty().addListener(new WeakInvalidationListener(sceneInvalidationListener));

		this.detailsTabPane = new TabPane();
		// ALL_TABS lets the user close every tab, including the progress and errors tabs.
		detailsTabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
		this.progressView = new ProgressView();
		// The same errorsView instance is later attached as a task-execution listener to each
		// submitted AbstractJob.
		this.errorsView = errorsViewProvider.get();
		detailsTabPane.getTabs().addAll(
				new ProgressViewTab( progressView ),
				new ErrorsViewTab(errorsView)
		);

		// Create the visual layout
		this.modelSliceView = experimentViewsFactory.createModelSliceView(experimentController, canvasRspecSource);
		this.rawSliceView = experimentViewsFactory.createRawSliceView(experiment, canvasRspecSource);
		this.timelineView = experimentViewsFactory.createControllerUi(experiment, this);

		ScrollPane detailsScrollPane = new ScrollPane();
		detailsScrollPane.setPrefHeight(100);
		detailsScrollPane.setContent(detailsTabPane);
		detailsScrollPane.setFitToHeight(true);
		detailsScrollPane.setFitToWidth(true);
		
		setOrientation(Orientation.VERTICAL);
		// The empty Pane is a placeholder, so index 0 always exists for setMainView to replace.
		// Until a switch method runs, isCanvasVisible, isControllerVisible and isRawRspecVisible
		// all return false.
		getItems().addAll(
				new Pane(),
				detailsScrollPane
		);
		// A divider at 0.7 gives the main view the top 70% of the height and the details tabs the
		// rest.
		setDividerPosition( 0, 0.7 );
		
		// Start experimentcontroller -> recover
		experimentController.start();
	}
	
	/**
	 * Keeps the controller's parent window in step with the scene this view is shown in. The
	 * controller receives null when the view leaves its scene.
	 */
	private final InvalidationListener sceneInvalidationListener = new InvalidationListener() {
		@Override
		public void invalidated(Observable observable) {
			if (getScene()!=null)
				experimentController.setParentWindow(getScene().getWindow());
			else
				experimentController.setParentWindow(null);
		}
	};

	// Submits a QoE job for the stopped SFA parts, if QoE reporting is enabled
	private void onExperimentPartsStoppedHandler(ExperimentPartsEvent event) {
		// Keeps only the SFA parts. For example, an event with one SFA part and one other part
		// yields a one-element list.
		List<SfaExperimentPart> sfaParts = event.getParts().stream().filter(part -> part instanceof SfaExperimentPart).map(SfaExperimentPart.class::cast).collect(Collectors.toList());
		// No job is submitted when no stopped part is an SFA part, or when QoE reporting is turned
		// off in the config.
		if (!sfaParts.isEmpty() && jFedGuiConfig.isQOEReportingEnabled()) {
			submitJob(experimenterJobFactory.createQoeJob(experimentController.getExperiment(), sfaParts));
		}
	}

	// Job methods

	private <V> ListenableFuture<V> submitJob(Job<V> job) {
		// Error listeners are attached before the job is handed to a thread, so task executions
		// that finish early still reach errorsView and errorDialogs.
		onJobSubmitted(job);

		// The listener is added before submission, so no state change is missed. Each invalidation
		// passes the job's current state to onJobStateChanged.
		job.stateProperty().addListener((InvalidationListener) observable -> onJobStateChanged(job, job.getState()));

		// Submit the job to a thread and return to caller immediately
		return jobExecutorService.submit( () -> {
			try {
				// onJobFinished runs on the pool thread and only after call() returns normally.
				// That is why it sends its dialogs through Platform.runLater.
				V result = job.call();
				onJobFinished(job);
				return result;
			} catch (Exception ex) {
				LOG.error("Error while executing job '{}': {}", job.getName(), ex.getMessage(), ex);
				// Rethrowing after logging makes the returned future complete exceptionally
				// instead of holding a null result.
				throw ex;
			}
		});
	}

	/**
	 * Each handled state opens its dialog later on the FX thread, because this callback may arrive
	 * on another thread. Any other state is ignored.
	 */
	public void onExperimentStateChange(ExperimentState newExperimentState) {

		if (newExperimentState == ExperimentState.CREATED) {
			Platform.runLater(this::checkAndWarnForExpiringResources);
		} else if (newExperimentState == ExperimentState.PROVISIONING) {
			Platform.runLater(this::showSliversInitializationDialog);
		} else if (newExperimentState == ExperimentState.FAILING) {
			Platform.runLater(this::showFailedDialog);
		}
	}
	
	public void onExperimentPartAdded(ExperimentPart experimentPart) {
	}

	private void checkAndWarnForExpiringResources() {
		// The warning applies only when the preference is on and the experiment has no new request
		// rspec, which is the case the log lines call a recovering experiment.
		if (jFedPreferences.isRecoverExpirationWarningEnabled() && experiment.getNewRequestRspecSource()==null) {
			// show alert if there is expiring resources
			NextExperimentExpiration nextExperimentExpiration = new NextExperimentExpiration(experiment);
			if (nextExperimentExpiration.getFirstExpirationTime()!=null) {
				// This becomes negative when the first expiration has already passed. A negative
				// value is below any non-negative threshold, so the warning is still shown.
				Duration durationToNextExpiration = Duration.between(Instant.now(), nextExperimentExpiration.getFirstExpirationTime());
				// toMinutes truncates. With a threshold of 30, a remaining time of 29m59s gives
				// 29, which is below 30, so the dialog shows and its message adds 1 to say "less
				// then 30 minutes".
				if (durationToNextExpiration.toMinutes() < jFedPreferences.getRecoverExpirationWarningTime()) {
					LOG.debug("Showing warning dialog about imminent expiration of recovering experiment {}", experiment.getName());

					ButtonType renewNewButtonType = new ButtonType("Renew now", ButtonBar.ButtonData.OK_DONE);
					ButtonType ignoreButtonType = new ButtonType("Ignore", ButtonBar.ButtonData.CANCEL_CLOSE);

					Alert alert = new Alert(Alert.AlertType.WARNING,
							String.format(
									"The experiment %s is expiring in less then %d minutes.\nDo you want to renew your experiment now?",
									experiment.getName(),
									durationToNextExpiration.toMinutes() + 1
							),
							renewNewButtonType, ignoreButtonType
					);
					alert.setHeaderText("Experiment is expiring soon");
					// Only the Renew button posts the RenewExperimentEvent. Ignore or closing the
					// alert does nothing.
					alert.showAndWait()
							.filter(buttonType -> buttonType == renewNewButtonType)
							.ifPresent(buttonType ->
									eventBus.post(new RenewExperimentEvent(getScene().getWindow(), getExperimentController()))
							);
				} else {
					LOG.debug("Recovering experiment {} expires in {}, while treshold is on {} minutes. Not showing warning dialog.",
							experiment.getName(),
							durationToNextExpiration.toMinutes(),
							jFedPreferences.getRecoverExpirationWarningTime()
					);
				}
			}
		}
	}

	private void showFailedDialog() {
		LOG.debug("Showing failed dialog");
		final DialogPane dialogPane = new DialogPane();
		dialogPane.setHeaderText("Experiment failed");
		
		String contentText = "One or more resources in your experiment failed.\n\n"
				+ "It is advised to delete all requested resources from your experiment now.\n\n"
				+ "Do you want do delete all your resources?";

		dialogPane.setContentText(contentText);
		dialogPane.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.PLAY, Color.GREEN));
		dialogPane.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
		final Dialog<ButtonType> dialog = new Dialog<>();
		dialog.setTitle("Experiment run is initializing");
		dialog.setDialogPane(dialogPane);
		// Closing the dialog without a choice counts as YES, so the controller is stopped in that
		// case too.
		ButtonType returnValue = dialog.showAndWait().orElse(ButtonType.YES);
		if (returnValue ==ButtonType.YES) {
			experimentController.stop();
		}

		//TODO: make persistent between load experiment
		experiment.setExperimentState(ExperimentState.FAILED);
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
		// The assert is checked only when assertions are enabled. Otherwise select is called
		// regardless.
		assert detailsTabPane.getTabs().contains(tab);
		detailsTabPane.getSelectionModel().select(tab);
	}

	/**
	 * Index 0 is the main slot, and setMainView keeps it filled.
	 */
	private Node getMainView() {
		return getItems().get(0);
	}

	/**
	 * These switch methods always return true.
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
		setMainView(timelineView);
		return true;
	}
	
	/**
	 * The divider positions are read before the swap and reapplied after it, so the user's split
	 * survives replacing item 0. The replaced node is hidden only when it differs from the new
	 * one, so switching to the current view leaves it visible.
	 */
	private void setMainView(@Nonnull Node node) {
		Node oldNode = getItems().isEmpty() ? null : getItems().get(0);
		double oldDividerPostions[] = getDividerPositions();

		getItems().set(0, node);
		node.setVisible(true);

		if (oldNode != null && oldNode != node)
			oldNode.setVisible(false);

		setDividerPositions(oldDividerPostions);
	}

	public TimelineView getTimelineView() {
		return timelineView;
	}

	public boolean isCanvasVisible() {
		return getMainView() == modelSliceView;
	}

	public boolean isControllerVisible() {
		return getMainView() == timelineView;
	}

	public boolean isRawRspecVisible() {
		return getMainView() == rawSliceView;
	}

	/**
	 * The preference defaults to true, so the dialog appears until the user mutes it.
	 */
	public void showSliversInitializationDialog() {
		if (jFedPreferences.getBoolean(GuiPreferenceKey.PREF_SHOW_SLICE_INITIALIZATION_DIALOG, true)) {
			LOG.debug("Showing slivers initialization dialog");
			VBox pane = new VBox();
			pane.setPrefWidth(400);
			pane.setMinHeight(300);
			pane.setSpacing(5);
			Label textLabel = new Label("It will take some time to start and initialize all nodes. You will be able to login by double-clicking or right-clicking on the node when it becomes green. Typically it takes about 3 minutes. Planetlab nodes take about 10-15 minutes before you can login through ssh (after they become green).\n\nIf SSH-login does not work when the node is green, try again after some time.");
			textLabel.setMinHeight(200);
			textLabel.setWrapText(true);
			pane.getChildren().add(textLabel);
			CheckBox checkBox = new CheckBox("Do not show this dialog again");
			pane.getChildren().add(checkBox);
			final DialogPane dialogPane = new DialogPane();
			dialogPane.setHeaderText("Your experiment run is initializing...");
			dialogPane.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.PLAY, Color.GREEN));
			dialogPane.setContent(pane);
			dialogPane.getButtonTypes().setAll(ButtonType.OK);
			final Dialog<ButtonType> dialog = new Dialog<>();
			dialog.setTitle("Experiment run is initializing");
			dialog.setDialogPane(dialogPane);
			dialog.showAndWait();

			// The stored value is the inverse of the checkbox. Closing with it unchecked keeps the
			// dialog enabled for next time.
			jFedPreferences.setBoolean(GuiPreferenceKey.PREF_SHOW_SLICE_INITIALIZATION_DIALOG, !checkBox.isSelected());
		} else {
			LOG.debug("Skipping slivers initializing dialog because user muted it before");
		}
	}
	
	public ExperimentController getExperimentController() {
		return experimentController;
	}

	/**
	 * Only AbstractJob accepts task-execution listeners. Any other job type gets a warning and no
	 * error reporting.
	 */
	public void onJobSubmitted(Job<?> job) {
		if (job instanceof AbstractJob) {
			AbstractJob abstractJob = (AbstractJob) job;
			abstractJob.addTaskExecutionFinishedListener(errorsView);
			abstractJob.addTaskExecutionFinishedListener(errorDialogs);
		} else {
			LOG.warn("Unexpected job type: {}. Cannot listen for taskExecutions", job.getClass().getName());
		}
	}

	/**
	 * A SlicedState is not shown itself. Instead a listener goes on each of its slices and
	 * re-enters this method with the slice's state, so nested sliced states are unpacked the same
	 * way. WaitForNextAllocateActionState is skipped. Every other state gets a progress item on
	 * the FX thread.
	 */
	public void onJobStateChanged(Job<?> job, State state) {
		LOG.debug("Received new State {} from job {} in ExperimentViewController of {}", state.getName(), job.getName(), experiment.getName());

		if (state instanceof SlicedState) {
			SlicedState<? extends StateSlice> slicedState = (SlicedState) state;
			for (StateSlice statefulThread : slicedState.getSlices()) {
				// Slices are expected to start without a state. The listener then catches their
				// first state change.
				assert statefulThread.getState() == null : "Unexpected: Thread is already active!";
				statefulThread.stateProperty().addListener((InvalidationListener) observable -> onJobStateChanged(job, statefulThread.getState()));
			}
		} else if (!(state instanceof AllocateExperimentJob.AllocatePartStateSlice.WaitForNextAllocateActionState)) {
			//TODO wait for next states should be historical, not "the next on to come, now!!!"
			//as in, they should appear in histry when the task is finished.. Now they appear immediately and when
			//they are over, they disappear again, leaving empty execution steps in the history

			//"regular" case (non-sliced state)
			Platform.runLater(() -> progressView.registerProgressViewItem(new StateProgressItem(state)));
		}
		
		// This check is separate from the one above, so an Ansible service state gets both a
		// progress item and its own output tab with the galaxy and playbook streams.
		if ( state instanceof ExecuteAnsibleServicesState.ExecuteAnsibleServiceStateSlice.ExecuteAnsibleServiceState ) {
			ExecuteAnsibleServicesState.ExecuteAnsibleServiceStateSlice.ExecuteAnsibleServiceState s = (ExecuteAnsibleServicesState.ExecuteAnsibleServiceStateSlice.ExecuteAnsibleServiceState) state;
			
			Platform.runLater(() -> {
				detailsTabPane.getTabs().add(new AnsibleOutputTab(
						s.getNode(),
						s.getAnsibleService(),
						s.getGalaxyInputStream(),
						s.getGalaxyErrorStream(),
						s.getPlaybookInputStream(),
						s.getPlaybookErrorStream()
				));
			});
		}
	}

	/**
	 * Mirrors one job State in the progress view. The status indicator is bound through
	 * StatusBinding, and the status text is bound to the state's message.
	 */
	private final class StateProgressItem extends ProgressItem {
		private final State state;

		private StateProgressItem(State state) {
			super();
			this.state = state;
			setText(state.getName());
			progressProperty().bind(new StatusBinding(state.statusProperty()));
			statusProperty().bind(state.messageProperty());

			// The details action is chosen in order. A registered custom view wins. Otherwise a
			// single-call state opens its task execution if it has one, and a multiple-call state
			// opens the first non-null execution. Any other state gets no details action.
			CustomStateDetailsView customDetailsView = progressItemCustomViews.getCustomDetailsView(state);
			if (customDetailsView != null) {
				setOnDetailsView(event1 -> {
					customDetailsView.showCustomDetailsView(state);
				});
			} else {
				if (state instanceof SingleCallState) {
					SingleCallState singleCallState = (SingleCallState) state;
					setOnDetailsView(event1 -> {
						if (singleCallState.getTaskExecution() != null) {
							tasksWindow.showTaskExecution(singleCallState.getTaskExecution());
						}
					});
				} else if (state instanceof MultipleCallState) {
					MultipleCallState<? extends Task> multipleCallState = (MultipleCallState<? extends Task>) state;
					setOnDetailsView(event -> {
						// Shows the first available taskExecution
						multipleCallState.getTaskExecutions().values().stream().filter(Objects::nonNull).findFirst().ifPresent(tasksWindow::showTaskExecution);
					});
				}
			}
		}
	}

	/**
	 * Maps each ExperimentTaskStatus one-to-one onto the indicator's Status. bind() makes the
	 * binding recompute whenever the source status changes.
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
			}
			// This is reached only by an enum constant not listed in the switch.
			throw new IllegalArgumentException("Unknown state");
		}
	}

	/**
	 * The three checks are independent ifs, and each is tested against the same finished job. This
	 * runs on the pool thread, so dialogs go through Platform.runLater, while the console URL is
	 * opened directly.
	 */
	public void onJobFinished( Job<?> job ) {
		if (job instanceof OpenConsoleJob) {
			OpenConsoleJob openConsoleJob = (OpenConsoleJob) job;
			if (openConsoleJob.getResult() != null)
				browserUtil.openUrlInBrowser(openConsoleJob.getResult());
		}

		if (job instanceof AllocateExperimentJob) {
			AllocateExperimentJob allocateExperimentJob = (AllocateExperimentJob) job;
			if (allocateExperimentJob.getFailedResources() != null) {
				Platform.runLater(() -> showReservationFailedDialog(allocateExperimentJob.getFailedResources()));
			}
		}
		if (job instanceof RenewJob) {
			RenewJob renewJob = (RenewJob) job;
			// A slice renewal failure takes precedence. If both the slice and some parts failed,
			// only the slice dialog is shown.
			if (renewJob.isRenewSliceFailed()) {
				Platform.runLater(() -> showRenewSliceFailedDialog(experiment));
			} else if (!renewJob.getFailedParts().isEmpty()) {
				Platform.runLater(() -> showRenewSliversFailedDialog(renewJob.getExperiment(), renewJob.getFailedParts()));
			}
		}
	}

	/**
	 * Lists each failed part by its toString, one tab-indented line per part.
	 */
	private void showRenewSliversFailedDialog(Experiment experiment, List<ExperimentPart> failedParts) {
		LOG.debug("Showing renew failed dialog");

		StringBuilder content = new StringBuilder();
		content.append("One or more resources in the experiment '").append(experiment.getName()).append("' could not be renewed on:\n");
		failedParts.forEach(failedPart -> {
			content.append("\t- ").append(failedPart.toString()).append("\n");
		});
		content.append("\nWe strongly advise you to submit a bugreport, so that the testbed administrators can look into this issue.");

		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setTitle("Renew failed");
		alert.setHeaderText("Renew failed");
		alert.setContentText(content.toString());
		alert.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.CLOCK_ALT, Color.ORANGERED));
		alert.showAndWait();
	}

	private void showRenewSliceFailedDialog(Experiment experiment) {
		LOG.debug("Showing renew slice failed dialog");
		String content = "The experiment container (slice) of '" + experiment.getName()
				+ "' could not be renewed.\n\nWe strongly advise you to submit a bugreport, so that the testbed administrators can look into this issue.";

		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setTitle("Renew failed");
		alert.setHeaderText("Renew failed");
		alert.setContentText(content);
		alert.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.CLOCK_ALT, Color.ORANGERED));
		alert.showAndWait();
	}

	/**
	 * Lists each unreserved resource URN on its own line. As in showFailedDialog, closing the
	 * dialog counts as YES and stops the controller. Unlike that method, it does not set the
	 * FAILED state.
	 */
	private void showReservationFailedDialog(Collection<GeniUrn> failedResources) {
		LOG.debug("Showing reservation failed dialog");

		StringBuilder content = new StringBuilder();
		content.append("The following resources could not be reserved:\n");
		failedResources.forEach(geniUrn -> {
			content.append("\t- ").append(geniUrn.toString()).append("\n");
		});
		content.append("\nIt is advised to delete all requested resources from your experiment now.\n\nDo you want do delete all your resources?");

		final DialogPane dialogPane = new DialogPane();
		dialogPane.setHeaderText("Reservation failed");
		dialogPane.setContentText(content.toString());
		dialogPane.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.CALENDAR, Color.ORANGERED));
		dialogPane.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
		final Dialog<ButtonType> dialog = new Dialog<>();
		dialog.setTitle("Experiment run is initializing");
		dialog.setDialogPane(dialogPane);
		ButtonType returnValue = dialog.showAndWait().orElse(ButtonType.YES);
		if (returnValue ==ButtonType.YES) {
			experimentController.stop();
		}
	}

	// Getters

	@Nonnull
	public Experiment getExperiment() {
		// Returns the controller's current experiment rather than the field cached in the
		// constructor.
		return experimentController.getExperiment();
	}

	public ObservableStringValue statusProperty() {
		return experimentStatusProperty;
	}
	
	public ModelSliceView getModelSliceView() {
		return modelSliceView;
	}

	@Nonnull
	public JFedGuiPreferences getjFedPreferences() {
		return jFedPreferences;
	}

	// ui

	private SCPTab scpTab = null;

	/**
	 * Every registered view receives every SCPTask posted on the bus, so the identity check drops
	 * tasks that belong to other experiments.
	 */
	@Subscribe
	public void handleSCPTasks(SCPTask scpTask) {
		if (scpTask.getExperiment() != experiment) {
			return; // not for us
		}

		// The SCP tab is created and selected only for the first task. Later tasks are added to
		// the same tab without changing the selection.
		if (scpTab == null) {
			scpTab = new SCPTab();
			detailsTabPane.getTabs().add(scpTab);
			detailsTabPane.getSelectionModel().select(scpTab);
		}
		scpTab.registerSCPTask(scpTask);

		// Each task gets its own failure handler, which shows the exception in a dialog owned by
		// the window this view is in.
		scpTask.setOnFailed(event -> {
			JFDialogs.create().owner(getScene().getWindow()).title("File transfer failed")
					.masthead("Your file transfer encountered an error")
					.message(event.getSource().getException().getMessage())
					.showException(event.getSource().getException());
		});
	}
}
