/*
 * Main window controller of the experimenter GUI: it holds the tab pane with experiment views and
 * editors, and keeps the ribbon bar and the status labels matched to the selected tab. It
 * subscribes to event-bus events (start experiment, recover slice or experiment, open RSpec,
 * tutorial or ESpec) and turns them into JavaFX tasks. Those tasks run on a cached thread pool,
 * with progress shown by the progress indicator, while high-level calls are queued on the task
 * thread. The map from slice URN to experiment view controller is the shared state: a put opens
 * and selects a tab, and a removal closes the matching tab. The constructor registers on the bus
 * and queues getVersion; initialize, run after FXML injection, wires the listeners and queues the
 * startup calls.
 */
package be.zalbera.ilabt.jfed.experimenter_gui;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.util.ExperimentRestoreInformation;
import be.zalbera.ilabt.jfed.experimenter_gui.call_gui.TasksWindow;
import be.zalbera.ilabt.jfed.experimenter_gui.connectivity_tester.ConnectivityTesterDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ExperimentEditorEventHandler;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ExperimentEditorTab;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ribbon_tabs.EditorRibbonTab;
import be.zalbera.ilabt.jfed.experimenter_gui.events.OpenESpecEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.events.OpenRequestRspecFromFileEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.events.OpenRequestRspecFromInputStreamEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.events.OpenRequestRspecFromUrlEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.events.OpenTutorialFromUrlEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.events.RecoverExperimentEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.events.RecoverSliceEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.events.StartExperimentEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.GtsChildTypeEditorTab;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.GtsEditorEventHandler;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.GtsTopTypeEditorTab;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.ribbon_tabs.GtsTopTypeEditorRibbonTab;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentEventHandler;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewControllerFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewControllerTab;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.SliceRibbonTabs;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs.SliceRibbonTab;
import be.zalbera.ilabt.jfed.experimenter_gui.tabs.AskOnCloseRequest;
import be.zalbera.ilabt.jfed.experimenter_gui.tabs.RibbonEnabled;
import be.zalbera.ilabt.jfed.experimenter_gui.tabs.StatusEnabled;
import be.zalbera.ilabt.jfed.experimenter_gui.tasks.OpenRequestRspecTask;
import be.zalbera.ilabt.jfed.experimenter_gui.tasks.OpenTutorialTask;
import be.zalbera.ilabt.jfed.experimenter_gui.tasks.RecoverSliceTask;
import be.zalbera.ilabt.jfed.experimenter_gui.tasks.TasksFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ExperimentEditorTabHost;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.GtsEditorTabHost;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.StatusUpdateListener;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.progressbar.TaskService;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.progressbar.TasksProgressIndicator;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonBar;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.status.TaskStatusIndicator;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.JavaFXTaskThread;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.UserSpecHelper;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.ListSlicesTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.ProjectMemberSshKeysTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.UserAuthorityGetVersionTask;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.preferences.CorePreferenceKey;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.controlsfx.glyphfont.Glyph;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice makes a single instance. The status, task-submission and tab-host interfaces let other
 * components drive the main window through this one object.
 */
@Singleton
public class ExperimenterGUI implements
        StatusUpdateListener,
        TaskService,
        ExperimentEditorTabHost,
        GtsEditorTabHost {
    private static final Logger LOG = LoggerFactory.getLogger(ExperimenterGUI.class);

    /**
     * Runs every JavaFX task passed to submitTask. Threads are created as needed and idle ones are
     * reused, named ExperimenterGUI-0, ExperimenterGUI-1 and so on.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setNameFormat("ExperimenterGUI-%d").build());
    /**
     * Queued in the constructor when not yet known. CreateExperimentTask polls isKnown on this
     * same object, and reads from it whether the authority supports sliver registration.
     */
    private final UserAuthorityGetVersionTask getVersionTask;

    /**
     * Keyed by slice URN and mirrored into tabs by the listener set in initialize. A put on an
     * existing key replaces the value, which the listener sees as a removal plus an addition: the
     * old tab closes and a new one opens.
     */
    private final ObservableMap<GeniUrn, ExperimentViewController> experimentViewControllers = FXCollections.observableHashMap();

    private final Provider<ConnectivityTesterDialog> connectivityTesterDialogProvider;
    private final TaskThread taskThread;
    private final JavaFXTaskThread javaFXTaskThread;
    private final HighLevelTaskFactory hltf;
    private final GeniUserProvider geniUserProvider;
    private final SfaModel sfaModel;

    private final TasksFactory tasksFactory;
    private final Provider<TasksWindow> tasksWindowProvider;
    private final JFedGuiPreferences jFedPreferences;
    private final SliceRibbonTabs sliceRibbonTabs;
    private final TriggeredMessageHandler triggeredMessageHandler;
    private final ExperimentViewControllerFactory experimentViewControllerFactory;

    private final EventBus eventBus;
    private final ExperimentEventHandler experimentEventHandler;
    private final ExperimentEditorEventHandler experimentEditorEventHandler;
    private final GtsEditorEventHandler gtsEditorEventHandler;

    /**
     * The top of this pane is replaced by fixRibbonBar, so the ribbon bar shown there changes
     * object over time.
     */
    @FXML
    private BorderPane root;

    /**
     * Not final: fixRibbonBar points it at a new bar after each tab switch, so a reference kept
     * from earlier may be a detached bar.
     */
    @FXML
    private RibbonBar ribbonBar;

    /**
     * Shown only while the tab pane holds no tabs, through a list listener set in initialize.
     */
    @FXML
    private VBox noTabsOpenBox;

    @FXML
    private TabPane tabPane;

    /**
     * Bound to the status property of the selected tab when that tab is StatusEnabled; otherwise
     * it holds an empty string.
     */
    @FXML
    private Label leftStatus;

    /**
     * Written by setSecondaryStatus, which the StatusUpdateListener method setStatus delegates to.
     */
    @FXML
    private Label rightStatus;

    /**
     * This label, the icon and the Pageant label below are set only by
     * updateConnectivityStatusLabel, from the proxy and SSH agent preferences.
     */
    @FXML
    private Label connectivityLabel;

    @FXML
    private Glyph connectivityLabelIcon;

    @FXML
    private Label pageantLabel;

    /**
     * Shows BUSY while the JavaFX task thread is busy and SUCCESS once it goes idle; a click opens
     * the tasks window.
     */
    @FXML
    private TaskStatusIndicator callsStatusIndicator;

    /**
     * Follows the progress of every task passed through submitTask.
     */
    @FXML
    private TasksProgressIndicator tasksProgressIndicator;

    /**
     * Nested FXML controller. It is handed the experiments tab pane in initialize.
     */
    @FXML
    private GeneralRibbonTabController generalRibbonTabController;

    /**
     * Fractions of the CreateExperimentTask progress bar. Fetching member info fills 0 to 0.7, and
     * waiting for getVersion pins it at 0.85. For example, 4 of 10 members fetched gives 0.7 * 4 /
     * 10 = 0.28.
     */
    private static final double FETCH_USERSPEC_PROGRESS = 0.7;
    private static final double FETCH_GETVERSION_PROGRESS = 0.85;

    /**
     * Guice constructor, do not call explicitly
     */
    @Inject
    public ExperimenterGUI(
            Provider<ConnectivityTesterDialog> connectivityTesterDialogProvider,
            TaskThread taskThread,
            SfaModel sfaModel,
            HighLevelTaskFactory hltf,
            JavaFXTaskThread javaFXTaskThread,
            TasksFactory tasksFactory,
            GeniUserProvider geniUserProvider,
            Provider<TasksWindow> tasksWindowProvider,
            JFedGuiPreferences jFedPreferences,
            SliceRibbonTabs sliceRibbonTabs,
            EventBus eventBus,
            ExperimentEventHandler experimentEventHandler,
            ExperimentEditorEventHandler experimentEditorEventHandler,
            GtsEditorEventHandler gtsEditorEventHandler,
            TriggeredMessageHandler triggeredMessageHandler,
            ExperimentViewControllerFactory experimentViewControllerFactory) {
        this.connectivityTesterDialogProvider = connectivityTesterDialogProvider;
        this.taskThread = taskThread;
        this.sfaModel = sfaModel;
        this.hltf = hltf;
        this.javaFXTaskThread = javaFXTaskThread;
        this.tasksFactory = tasksFactory;
        this.geniUserProvider = geniUserProvider;
        this.tasksWindowProvider = tasksWindowProvider;
        this.jFedPreferences = jFedPreferences;
        this.sliceRibbonTabs = sliceRibbonTabs;
        this.eventBus = eventBus;
        this.experimentEventHandler = experimentEventHandler;
        this.experimentEditorEventHandler = experimentEditorEventHandler;
        this.gtsEditorEventHandler = gtsEditorEventHandler;
        this.triggeredMessageHandler = triggeredMessageHandler;
        this.experimentViewControllerFactory = experimentViewControllerFactory;

        // After this call the @Subscribe methods receive bus events, including submitTask, so any
        // javafx Task posted on the bus is run here.
        this.eventBus.register(this);

        // getVersion is requested once at construction so the wait in CreateExperimentTask can
        // end. If the result is already cached, nothing is queued.
        getVersionTask = this.hltf.getUserAuthorityGetVersionTask();
        if (!getVersionTask.isKnown()) {
            LOG.debug("CreateSliceDialog: getVersion not known. Requesting.");
            this.taskThread.addTask(getVersionTask);
        }
    }

    @FXML
    private void initialize() {
        // Lets the general ribbon tab work on the tabs of this pane.
        generalRibbonTabController.registerExperimentsTabPane(tabPane);

        // bind viewControllers to tabs
        experimentViewControllers.addListener((MapChangeListener<GeniUrn, ExperimentViewController>)
                change -> {
                    // The tab is found by identity of its controller. If no tab holds the removed
                    // controller, the tab list is left unchanged.
                    if (change.wasRemoved()) {
                        final ExperimentViewController removedSliceController = change.getValueRemoved();
                        ExperimentViewControllerTab experimentViewControllerTab = null;
                        for (Tab tab : tabPane.getTabs()) {
                            if (tab instanceof ExperimentViewControllerTab) {
                                if (((ExperimentViewControllerTab) tab).getExperimentViewController() == removedSliceController) {
                                    experimentViewControllerTab = (ExperimentViewControllerTab) tab;
                                    break;
                                }
                            }
                        }
                        if (experimentViewControllerTab != null) {
                            tabPane.getTabs().remove(experimentViewControllerTab);
                        }
                    }
                    // The new tab is appended and selected, which fires the selection listener
                    // below and so installs its ribbon tabs and status binding.
                    if (change.wasAdded()) {
                        ExperimentViewControllerTab experimentViewControllerTab = new ExperimentViewControllerTab(change.getValueAdded(), experimentViewControllers, sliceRibbonTabs);
                        tabPane.getTabs().add(experimentViewControllerTab);
                        tabPane.getSelectionModel().select(experimentViewControllerTab);
                    }
                });

        // Runs on every list change, so the placeholder is visible exactly when the count drops to
        // zero.
        tabPane.getTabs().addListener((ListChangeListener<? super Tab>)
                (change) -> noTabsOpenBox.setVisible(tabPane.getTabs().size() == 0));

        // c.next() must be called to reach each batch of added tabs. A tab that implements
        // AskOnCloseRequest gets a close handler that consumes the event when the tab refuses,
        // which keeps the tab open. setOnCloseRequest replaces any handler the tab already had.
        tabPane.getTabs().addListener((ListChangeListener<? super Tab>) c -> {
            while (c.next()) {
                c.getAddedSubList()
                        .stream()
                        .filter(tab -> tab instanceof AskOnCloseRequest)
                        .forEach(tab -> tab.setOnCloseRequest(event -> {
                            if (!((AskOnCloseRequest) tab).onTabCloseRequest()) event.consume();
                        }));
            }
        });
        // Moves the status binding and the ribbon tabs from the previously selected tab to the new
        // one.
        tabPane.getSelectionModel().selectedItemProperty().addListener((observable, oldTab, newTab) -> {
            // Unbinding first matters: when a StatusEnabled tab gives way to a plain tab, the else
            // branch calls setText, and JavaFX refuses to set a property that is still bound.
            if (oldTab != null && oldTab instanceof StatusEnabled) {
                leftStatus.textProperty().unbind();
            }
            if (newTab != null && newTab instanceof StatusEnabled) {
                leftStatus.textProperty().bind(((StatusEnabled) newTab).statusProperty());
            } else {
                leftStatus.setText("");
            }
            // Removes the old tab's ribbon tabs so that only the selected tab's ribbon tabs stay
            // beside the general ones.
            if (oldTab != null && oldTab instanceof RibbonEnabled) {
                ribbonBar.getTabs().removeAll(((RibbonEnabled) oldTab).getRibbonTabs());
            }
            if (newTab != null && newTab instanceof RibbonEnabled) {
                // Before the ribbon tabs are shown, each matching ribbon tab is pointed at the
                // editor or controller of the new tab, so ribbon actions work on the selected tab.
                if (newTab instanceof ExperimentEditorTab) {
                    ((ExperimentEditorTab) newTab).getRibbonTabs().stream()
                            .filter(rt -> rt instanceof EditorRibbonTab)
                            .forEach(rt -> ((EditorRibbonTab) rt).setActiveExperimentEditor(((ExperimentEditorTab) newTab).getExperimentEditor()));
                }
                if (newTab instanceof GtsTopTypeEditorTab) {
                    ((GtsTopTypeEditorTab) newTab).getRibbonTabs().stream()
                            .filter(rt -> rt instanceof GtsTopTypeEditorRibbonTab)
                            .forEach(rt -> ((GtsTopTypeEditorRibbonTab) rt).setActiveGtsEditor(((GtsTopTypeEditorTab) newTab).getGtsTopTypeEditor()));

                }
                if (newTab instanceof ExperimentViewControllerTab) {
                    ((ExperimentViewControllerTab) newTab).getRibbonTabs().stream()
                            .filter(rt -> rt instanceof SliceRibbonTab)
                            .forEach(rt -> ((SliceRibbonTab) rt).setActiveExperimentViewController(((ExperimentViewControllerTab) newTab).getExperimentViewController()));
                }
                // The first existing ribbon tab is selected before the new tab's ribbon tabs are
                // added. The tab's own initial ribbon tab is then selected at 302.
                ribbonBar.getSelectionModel().selectFirst();
                ribbonBar.getTabs().addAll(((RibbonEnabled) newTab).getRibbonTabs());

                Tab tabToActivate = ((RibbonEnabled) newTab).getInitialTabToActivate();
                ribbonBar.getSelectionModel().select(tabToActivate);
            } else {
                // Tabs without a ribbon fall back to the first ribbon tab.
                ribbonBar.getSelectionModel().select(0);
            }

            // The bar is rebuilt with the same tabs and selection after every switch.
            fixRibbonBar();
        });

        // Only changes are handled, so the indicator keeps its own default until the task thread
        // first changes its busy state.
        javaFXTaskThread.busyProperty().addListener((observable, oldValue, newValue) -> callsStatusIndicator.setStatus(newValue ? TaskStatusIndicator.Status.BUSY : TaskStatusIndicator.Status.SUCCESS));
        callsStatusIndicator.setOnMouseClicked(mouseEvent -> onOpenCallOverviewAction());


        // A list-slices call is queued at startup. Its callback checks the execution state and
        // shows an error dialog only on FAILED.
        ListSlicesTask listSlicesTask = hltf.listSlices();
        listSlicesTask.addCallback((task, taskExecution, state) -> {
            if (taskExecution.getState() == TaskExecution.TaskState.FAILED) {
                // The dialog is built through Platform.runLater so that it runs on the JavaFX
                // application thread, whichever thread calls back.
                Platform.runLater(() -> JFDialogs.create()
                        .masthead("Information call failed")
                        .message("jFed could not successfully execute a basic information call to your slice authority. Other calls will fail most likely too.\n\n" +
                                "This probably indicates an authentication problem. Has your certificate been revoked? " +
                                "Certain actions (like changing your password at your authority) will invalidate all issued certificates" +
                                ".\n\nReview the call log for more information.")
                        .showError());
            }
        });
        taskThread.addTask(listSlicesTask);

        // special behavior for emulab authorities:
        if (Objects.equals(geniUserProvider.getLoggedInGeniUser()
                .getUserAuthorityServer()
                .getDefaultComponentManagerUrn(), "urn:publicid:IDN+emulab.net+authority+cm")) {
            // Only when the user authority's default component manager URN equals this exact
            // string is the registry task queued. Objects.equals makes a null URN simply skip it.
            Task t = this.hltf.emulabRegistry(geniUserProvider.getLoggedInGeniUser().getUserAuthorityServer());
            taskThread.addTask(t);
        }

        // The FXML fields are set by now, so the label gets its first state here.
        updateConnectivityStatusLabel();
    }

    /**
     * Returns null while the root is not yet in a scene, and dialogs are then shown without an
     * owner.
     */
    private Window getDialogOwnerWindow() {
        if (getRoot().getScene() != null) {
            return getRoot().getScene().getWindow();
        }
        return null;
    }

    /**
     * Refreshes the slice list and tries to recover the given slice.
     *
     * @param sliceUrnParam the encoded slice urn
     */
    private void fetchAndRecoverSlice(String sliceUrnParam) {
        // parse given slice urn
        final GeniUrn sliceUrn = GeniUrn.parse(sliceUrnParam);

        // Input is checked in three steps before any call is made, and each failure shows a dialog
        // and returns: the URN must parse, its type must be "slice", and its authority must match
        // the user's. For example, a URN of type "node" fails the second step.
        if (sliceUrn == null) {
            LOG.error("Could not parse '{}' into a valid slice", sliceUrnParam);
            JFDialogs.create()
                    .owner(getDialogOwnerWindow())
                    .message(String.format("jFed was unable to recover experiment '%s' because the URN cannot be parsed properly. Please verify your input.",
                            sliceUrnParam))
                    .masthead("Experiment recovery failed")
                    .showError();
            return;
        } else if (!Objects.equals("slice", sliceUrn.getEncodedResourceType())) {
            LOG.error("The given URN '{}' does not have the resource type 'slice'!", sliceUrn.toString());
            JFDialogs.create()
                    .owner(getDialogOwnerWindow())
                    .message(String.format("jFed was unable to recover experiment '%s' because the URN has an incorrect resource type: only the resource type 'slice' is supported! Please verify your input.",
                            sliceUrnParam))
                    .masthead("Experiment recovery failed")
                    .showError();
            return;
        }

        // quick check user authority mismatch:
        if (!Objects.equals(
                sliceUrn.getEncodedTopLevelAuthority_withoutSubAuth(),
                geniUserProvider.getLoggedInGeniUser()
                        .getUserAuthorityServer()
                        .getDefaultComponentManagerAsGeniUrn()
                        .getEncodedTopLevelAuthority_withoutSubAuth())
        ) {
            // Both sides are compared through getEncodedTopLevelAuthority_withoutSubAuth: the
            // slice URN and the default component manager URN of the logged-in user's authority.
            LOG.error("Invalid slice {} to recover: authority doesn't match user authority", sliceUrn.toString());
            JFDialogs.create()
                    .owner(getDialogOwnerWindow())
                    .message(String.format("You can only open experiments that were shared on your own authority '%s'",
                            geniUserProvider.getLoggedInGeniUser().getUserAuthorityServer().getName()))
                    .masthead("Error while recovering shared experiment")
                    .title("Error while recovering shared experiment")
                    .showError();
            return;
        }

        // create a task that fetches the necessary info
        final javafx.concurrent.Task<Slice> fetchAndRecoverSliceTask = new javafx.concurrent.Task<Slice>() {
            @Override
            protected Slice call() throws Exception {
                // A negative work-done value makes JavaFX show the progress as indeterminate.
                updateProgress(-1, 0);
                updateMessage("Fetching available slices");

                // refresh slices before continuing
                ListSlicesTask refreshSlicesTask = hltf.listSlices();
                // Polls every 100 ms until the list call completes, because getSlice reads the
                // SfaModel that the list call refreshes. Cancelling the task interrupts the sleep
                // and ends call.
                TaskExecution taskExecution = taskThread.addTask(refreshSlicesTask);
                while (!taskExecution.isCompleted()) {
                    // wait till the slice list request is finished
                    Thread.sleep(100);
                }

                // fetch the slice
                return sfaModel.getSlice(sliceUrn);
            }

            @Override
            protected void succeeded() {
                // succeeded runs on the JavaFX thread, so the alert can be shown and awaited here.
                Slice slice = getValue();

                // slice not found, ask to continue
                if (slice == null) {
                    LOG.warn("Could not retrieve '{}' as one of the slices of the current user!", sliceUrn);

                    // With the slice not in the model, the user chooses. OK or closing the dialog
                    // stops here, and "Try anyway" goes on to create a recover task with the null
                    // slice.
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.initOwner(getDialogOwnerWindow());
                    alert.setTitle("Slice recovery error");
                    alert.setHeaderText("Could not retrieve slice");
                    alert.setContentText(String.format("jFed was unable to recover slice '%s'. Please check if the slice exists, hasn't expired, and if you have access to this slice.", sliceUrn));

                    ButtonType tryAnywayButtonType = new ButtonType("Try anyway", ButtonBar.ButtonData.OTHER);
                    alert.getButtonTypes().setAll(ButtonType.OK, tryAnywayButtonType);

                    Optional<ButtonType> result = alert.showAndWait();
                    if (!result.isPresent() || result.get() != tryAnywayButtonType) {
                        // result is ok to cancel
                        return;
                    }
                }

                // start recover slice task
                RecoverSliceTask recoverSliceTask = tasksFactory.createRecoverSliceTask(slice);
                // The recover task goes through the same pool and progress indicator as every
                // other submitted task.
                ExperimenterGUI.this.submitTask(recoverSliceTask);
            }
        };

        submitTask(fetchAndRecoverSliceTask);
    }

    public void setSecondaryStatus(String status) {
        rightStatus.setText(status);
    }

    @FXML
    private void onOpenCallOverviewAction() {
        tasksWindowProvider.get().showTasks();
    }

    @FXML
    public void onOpenConnectivityTestAction() {
        connectivityTesterDialogProvider.get().showDialog();
    }

    /**
     * Reads both proxy preferences, treating a missing value as "NEVER", and maps them to a text
     * and a color. For example, jFed "ALWAYS" with SSH "NEVER" gives "Proxy enabled for jFed only"
     * in dark orange. Every combination not matched explicitly, including unknown values, falls to
     * the SSH-only text.
     */
    public void updateConnectivityStatusLabel() {
        if (this.connectivityLabel == null) {
            // FXML fields are not injected yet: nothing to update
            return;
        }
        assert connectivityLabelIcon != null;
        assert pageantLabel != null;

        String jFedProxy = jFedPreferences.getString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_JFED);
        String sshProxy = jFedPreferences.getString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_SSH);
        if (jFedProxy == null) { jFedProxy = "NEVER"; }
        if (sshProxy == null) { sshProxy = "NEVER"; }

        String statusText;
        Color color;
        if (Objects.equals(jFedProxy, "NEVER") && Objects.equals(sshProxy, "NEVER")) {
            statusText = "Direct connection";
            color = Color.LAWNGREEN;
        } else if (Objects.equals(jFedProxy, "ALWAYS") && Objects.equals(sshProxy, "ALWAYS")) {
            statusText = "Proxy fully enabled";
            color = Color.AQUA;
        } else if (Objects.equals(jFedProxy, "ALWAYS") && Objects.equals(sshProxy, "NEVER")) {
            statusText = "Proxy enabled for jFed only";
            color = Color.DARKORANGE;
        } else {
            statusText = "Proxy enabled for SSH-sessions only";
            color = Color.YELLOW;
        }

        connectivityLabel.setText(statusText);
        connectivityLabelIcon.setColor(color);
        // The Pageant label is visible only when the SSH agent preference is true; a missing
        // preference counts as false.
        pageantLabel.setVisible(jFedPreferences.getBoolean(GuiPreferenceKey.PREF_SSHAGENT_USE, false));
    }

    /**
     * Also a bus subscriber, so a javafx Task posted on the event bus lands here. Progress is
     * followed before submission so the indicator tracks the task from its start.
     */
    @Subscribe
    @Override
    public void submitTask(javafx.concurrent.Task<?> task) {
        tasksProgressIndicator.followTaskProgress(task);
        executorService.submit(task);
    }

    /**
     * The tabs and the selected tab are captured before the old bar is cleared, because clearing
     * resets its selection. The old bar is emptied before the same Tab objects go into the new
     * one, so no tab sits in two bars at once. The field is then reassigned so the next switch
     * works on the new bar.
     */
    private void fixRibbonBar() {
        // Replace the ribbon bar by a new one holding the same tabs and selection.

        List<Tab> tabs = new ArrayList<>(ribbonBar.getTabs());
        Tab activeTab = ribbonBar.getSelectionModel().getSelectedItem();
        ribbonBar.getTabs().clear();

        RibbonBar newRibbonBar = new RibbonBar();
        newRibbonBar.getTabs().addAll(tabs);
        newRibbonBar.getSelectionModel().select(activeTab);
        root.setTop(newRibbonBar);
        ribbonBar = newRibbonBar;
    }

    public BorderPane getRoot() {
        return root;
    }

    @Override
    public void setStatus(String status) {
        setSecondaryStatus(status);
    }

    @Override
    public void addExperimentEditorTab(ExperimentEditorTab experimentEditorTab) {
        // Adding does not select the tab. The list listeners from initialize still install a close
        // handler for AskOnCloseRequest tabs and hide the empty placeholder.
        tabPane.getTabs().add(experimentEditorTab);
    }

    @Override
    public void showExperimentEditorTab(ExperimentEditorTab experimentEditorTab) {
        // Selecting fires the selection listener, which swaps in this editor's ribbon tabs and
        // points them at its editor.
        tabPane.getSelectionModel().select(experimentEditorTab);
    }

    @Override
    public List<ExperimentEditorTab> getExperimentEditorTabs() {
        // Returns a new list of the matching tabs in tab order; changing it does not change the
        // tab pane. The two GTS getters below work the same way.
        return tabPane.getTabs().stream()
                .filter(tab -> tab instanceof ExperimentEditorTab)
                .map((tab) -> (ExperimentEditorTab) tab)
                .collect(Collectors.toList());
    }

    @Override
    public void addGtsTopTypeEditorTab(GtsTopTypeEditorTab gtsTopTypeEditorTab) {
        tabPane.getTabs().add(gtsTopTypeEditorTab);
    }

    @Override
    public void showGtsTopTypeEditorTab(GtsTopTypeEditorTab gtsTopTypeEditorTab) {
        tabPane.getSelectionModel().select(gtsTopTypeEditorTab);
    }

    @Override
    public List<GtsTopTypeEditorTab> getGtsTopTypeEditorTabs() {
        return tabPane.getTabs().stream()
                .filter(tab -> tab instanceof GtsTopTypeEditorTab)
                .map((tab) -> (GtsTopTypeEditorTab) tab)
                .collect(Collectors.toList());
    }

    @Override
    public void addGtsChildTypeEditorTab(GtsChildTypeEditorTab tab) {
        tabPane.getTabs().add(tab);
    }

    @Override
    public void showGtsChildTypeEditorTab(GtsChildTypeEditorTab tab) {
        tabPane.getSelectionModel().select(tab);
    }

    @Override
    public List<GtsChildTypeEditorTab> getGtsChildTypeEditorTabs() {
        return tabPane.getTabs().stream()
                .filter(tab -> tab instanceof GtsChildTypeEditorTab)
                .map((tab) -> (GtsChildTypeEditorTab) tab)
                .collect(Collectors.toList());
    }

    /**
     * Returns the live list, so changes to it fire the same listeners as tabs added through the
     * host methods.
     */
    public ObservableList<Tab> getTabs() {
        return tabPane.getTabs();
    }

    @Subscribe
    public void startExperiment(StartExperimentEvent event) {
        // The task builds or resets the experiment off the JavaFX thread; its succeeded then opens
        // the view tab.
        submitTask(new CreateExperimentTask(event));
    }

    @Subscribe
    public void fetchAndRecoverSlice(RecoverSliceEvent event) {
        fetchAndRecoverSlice(event.getSliceUrn());
    }

    @Subscribe
    public void recoverExperiment(RecoverExperimentEvent event) {
        assert event.getExperiment().getSlice() != null;
        // The assert is checked only with assertions enabled. The put opens a new tab, or replaces
        // the tab of an experiment already open for the same slice URN.
        experimentViewControllers.put(event.getExperiment().getSlice().getUrn(), experimentViewControllerFactory.createExperimentViewController(event.getExperiment()));
    }

    @Subscribe
    public void openRequestRspec(OpenRequestRspecFromUrlEvent event) {
        // When creating the task throws IOException, the failure is logged and a modal error alert
        // waits until dismissed; no task is submitted.
        try {
            OpenRequestRspecTask openRequestRspecTask = tasksFactory
                    .createOpenRequestRspecTask(getDialogOwnerWindow(), event.getUrlString());
            submitTask(openRequestRspecTask);
        } catch (IOException e) {
            LOG.error("Could not open request rspec '{}'", event.getUrlString(), e);
            new Alert(Alert.AlertType.ERROR, "The RSpec '" + event.getUrlString() + "' could not be opened.").showAndWait();
        }
    }

    @Subscribe
    public void openRequestRspec(OpenRequestRspecFromFileEvent event) {
        // Only FileNotFoundException is caught here, and it is shown in an alert without being
        // logged.
        try {
            OpenRequestRspecTask readFileTask = tasksFactory
                    .createOpenRequestRspecTask(getDialogOwnerWindow(), event.getFile());
            submitTask(readFileTask);
        } catch (FileNotFoundException e) {
            new Alert(Alert.AlertType.ERROR, "The RSpec-file '" + event.getFile().getAbsolutePath() + "' could not be opened.").showAndWait();
        }
    }

    @Subscribe
    public void openRequestRspec(OpenRequestRspecFromInputStreamEvent event) {
        // No checked exception is thrown here. The stream, its length and its file name come from
        // the event, and the last argument is passed as null.
        OpenRequestRspecTask readFileTask = tasksFactory
                .createOpenRequestRspecTask(getDialogOwnerWindow(),
                        event.getInputStream(), event.getLength(), event.getFileName(), null);
        submitTask(readFileTask);
    }

    @Subscribe
    public void openTutorial(OpenTutorialFromUrlEvent event) {
        // Same pattern as the URL RSpec handler: failure to build the task is logged and shown,
        // and success submits it.
        try {
            OpenTutorialTask openTutorialTask = tasksFactory
                    .createOpenTutorialTask(getDialogOwnerWindow(), event.getUrlString());
            submitTask(openTutorialTask);
        } catch (IOException ex) {
            LOG.error("Could not open tutorial '{}'", event.getUrlString(), ex);
            new Alert(Alert.AlertType.ERROR, "The tutorial '" + event.getUrlString() + "' could not be opened.").showAndWait();
        }
    }

    @Subscribe
    public void openESpec(OpenESpecEvent event) {
        submitTask(tasksFactory.createOpenESpecTask(event));
    }

    /**
     * Tabs are asked in tab order, each selected first so the user sees which one asks. The first
     * refusal returns false and leaves later tabs unasked; tabs that are not AskOnCloseRequest are
     * skipped. The loop runs over a copy so it stays valid if the tab list changes while a tab is
     * asked.
     */
    public boolean onStageCloseRequest() {
        List<Tab> tabsCopy = new ArrayList<>(tabPane.getTabs());
        for (Tab tab : tabsCopy) {
            if (tab instanceof AskOnCloseRequest) {
                tabPane.getSelectionModel().select(tab);
                if (!((AskOnCloseRequest) tab).onTabCloseRequest()) {
                    return false;
                }
            }
        }
        return true;
    }

    public TriggeredMessageHandler getTriggeredMessageHandler() {
        return triggeredMessageHandler;
    }

    /**
     * Inner non-static task that reads the outer GUI's services. The private constructor limits
     * creation to this class, as done in startExperiment. call sets sliceUrn on the worker thread,
     * and succeeded reads it on the JavaFX thread.
     */
    public class CreateExperimentTask extends javafx.concurrent.Task<Experiment> {
        private final StartExperimentEvent event;
        private GeniUrn sliceUrn;

        private CreateExperimentTask(StartExperimentEvent event) {
            this.event = event;
            updateTitle("Starting experiment '" + event.getSliceName() + "'");
        }

        /**
         * Gathers project members' SSH keys when asked, builds the slice URN, then either makes a
         * new Experiment for an unknown slice or resets the known slice and wraps it. Returning
         * null means the user declined, and succeeded then opens nothing.
         */
        @Override
        protected Experiment call() throws Exception {
            List<UserSpec> userSpecs = null;
            // Keys are fetched only when asked for and a sub-authority is given; otherwise
            // userSpecs stays null and is passed to the Experiment as is.
            if (event.isIncludeSshKeys() && event.getSubAuthName() != null) {
                ProjectMemberSshKeysTask task = hltf.getProjectMembersSSHKeys(event.getSubAuthName());
                LOG.debug("CreateExperimentTask.call: ProjectMemberSshKeysTask.newExecutionNeeded()="+task.newExecutionNeeded());
                // When the key task needs no new execution, its cached results are used without
                // waiting.
                if (task.newExecutionNeeded()) {
                    LOG.info("Requesting project member info before continuing");
                    updateMessage("Requesting project members info");
                    TaskExecution<ProjectMemberSshKeysTask> taskExecution = taskThread.addTask(task);
                    while (!taskExecution.isCompleted()) {
                        // A total of -1 means the member count is not known yet, so the message
                        // and progress are updated only once it is. The double constant is
                        // multiplied first, so the division is never integer division.
                        if (task.getTotalMembersCount() != -1) {
                            updateMessage(String.format("Requesting project members info (%d/%d)",
                                    task.getMemberInfoRequested(),
                                    task.getTotalMembersCount()));
                            updateProgress(FETCH_USERSPEC_PROGRESS * task.getMemberInfoRequested() / task.getTotalMembersCount(),
                                    1);
                        }
                        Thread.sleep(250);
                    }
                }
                LOG.debug("CreateExperimentTask.call: ProjectMemberSshKeysTask.getTotalMembersCount()=" +task.getTotalMembersCount()
                + " ProjectMemberSshKeysTask.getTotalKeyCount()="+task.getTotalKeyCount());

                // Reads the user specs from SfaModel, where the key task left the member info.
                userSpecs = UserSpecHelper.getProjectMemberUserSpecs(event.getSubAuthName(), sfaModel);
                LOG.debug("CreateExperimentTask.call: userSpecs.size()={}", userSpecs.size());
            }

            updateMessage("Processing");
            LOG.debug("Starting experiment {} in sub-auth {} (expiration {})",
                    event.getSliceName(),
                    event.getSubAuthName(),
                    ZonedDateTime.ofInstant(event.getExpirationTime(), ZoneId.systemDefault())
            );

            Server userAuthorityServer = geniUserProvider
                    .getLoggedInGeniUser()
                    .getUserAuthorityServer();
            assert userAuthorityServer != null;
            // The slice authority is the user authority's top-level authority, with ":" and the
            // sub-authority appended when one is given. For example, "example.org" with
            // sub-authority "proj" gives authority "example.org:proj" for the slice URN with type
            // "slice".
            String topLevelAuthority = userAuthorityServer
                    .getDefaultComponentManagerAsGeniUrn()
                    .getEncodedTopLevelAuthority();
            if (event.getSubAuthName() != null) {
                topLevelAuthority += ":" + event.getSubAuthName();
            }
            sliceUrn = GeniUrn.createGeniUrnFromEncodedParts(
                    topLevelAuthority,
                    "slice",
                    event.getSliceName());

            // first check if we already have this slice
            Slice slice = sfaModel.getSlice(sliceUrn);
            if (slice == null) {
                // the slice does not exist YET!
                // This is where we check if we have slice recovery information, and
                // ask to overwrite

                // Wait until we know the version of our authority, in case we need to request something
                while (!getVersionTask.isKnown()) {
                    // Progress stays at 0.85 while polling every 100 ms. The getVersion call
                    // queued by the outer constructor is what makes isKnown true. An interrupt
                    // from cancelling is rethrown, which ends the task.
                    updateMessage("Retrieving slice authority information");
                    updateProgress(FETCH_GETVERSION_PROGRESS, 1);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // the task was cancelled: stop waiting
                        throw e;
                    }
                }

                // In case the slice can't be registered on the authority,
                // we warn the user if their recovery information might be overwritten
                if (!getVersionTask.isSupportSliverRegistration() && ExperimentRestoreInformation.exists(sliceUrn)) {
                    // Reached only when the authority cannot register slivers and a recovery file
                    // exists for this URN. The user is warned only if the stored expiration is set
                    // and still in the future; expired or missing ones are overwritten silently.
                    ExperimentRestoreInformation sri = new ExperimentRestoreInformation(sliceUrn);
                    if (sri.getExpirationTime() != null && sri.getExpirationTime().isAfter(Instant.now())) {
                        // The alert must be built on the JavaFX thread, so it runs there through
                        // runLater while get() blocks this worker thread until the user answers.
                        // Only OK continues; Cancel or closing returns null.
                        FutureTask<Boolean> warnForRecoveryFileOverwriteTask = new FutureTask<>(
                                () -> {
                                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                                    alert.setContentText(String.format("There currently exists a recovery file for slice %s. By re-using this slice, this backup will be overwritten. Are you sure you want to continue?", event.getSliceName()));
                                    alert.setHeaderText("Slice Recovery Data");
                                    alert.setTitle("Slice Recovery Data");
                                    return alert.showAndWait()
                                            .filter(r -> r == ButtonType.OK)
                                            .isPresent();
                                });
                        Platform.runLater(warnForRecoveryFileOverwriteTask);
                        boolean wantsToContinue = warnForRecoveryFileOverwriteTask.get();
                        if (!wantsToContinue) return null;
                    }
                }
                // An experiment started from an ESpec keeps it, so its software is set up once the nodes are ready.
                if (event.getESpecBundle() != null) {
                    // Carries the ESpec bundle instead of the request RSpec source.
                    return new Experiment(
                            event.getSliceName(),
                            event.getSubAuthName(),
                            event.getESpecBundle(),
                            event.getStartTime(),
                            event.getExpirationTime(),
                            userSpecs,
                            event.isRequestSla());
                }
                // Created from the request RSpec source of the event.
                return new Experiment(
                        event.getSliceName(),
                        event.getSubAuthName(),
                        event.getRequestRspecSource(),
                        event.getStartTime(),
                        event.getExpirationTime(),
                        userSpecs,
                        event.isRequestSla());
            } else {
                // the slice already exists:
                // this requires a resetSlice instead of a createExperiment
                slice = sfaModel.resetSlice(sliceUrn);

                // Built around the reset slice, with null for its sixth argument. Unlike the
                // new-slice branch, no getVersion wait and no recovery-file warning happen here.
                Experiment experiment = new Experiment(
                        slice,
                        event.getRequestRspecSource(),
                        event.getStartTime(),
                        event.getExpirationTime(),
                        userSpecs,
                        null,
                        event.isRequestSla());
                // Here the ESpec is applied after construction, and its files are fetched on this
                // worker thread before the experiment is returned.
                if (event.getESpecBundle() != null) {
                    experiment.resetExperimentSpecification(event.getESpecBundle().getExperimentSpecification(), event.getESpecBundle(), null, null);
                    experiment.getExperimentSpecificationFileManager().fetchAll();
                }
                return experiment;
            }
        }

        @Override
        protected void succeeded() {
            // Runs on the JavaFX thread. The put opens the view tab, or replaces the tab already
            // open for the same slice URN.
            Experiment experiment = getValue();
            if (experiment != null) {
                ExperimentViewController experimentViewController = experimentViewControllerFactory.createExperimentViewController(experiment);
                experimentViewControllers.put(sliceUrn, experimentViewController);
            } else {
                LOG.debug("No experiment to visualize");
            }
        }

        /**
         * Submits a task to the ExperimenterGUI's taskThread and returns its TaskExecution
         * once the task is completed.
         *
         * @param task           the task
         * @param <T>            the task type
         * @return TaskExecution object upon completion of the task
         */
        public <T extends Task> TaskExecution<T> submitTaskAndWait(T task) throws InterruptedException {
            CountDownLatch latch = new CountDownLatch(1);
            // The completion callback is given in the addTask call itself, so it is set before the
            // task can finish, and the latch releases exactly once. await blocks this thread, and
            // an interrupt there is thrown to the caller.
            TaskExecution<T> taskExecution = ExperimenterGUI.this.taskThread.addTask(task, (t, te, state) -> latch.countDown());
            latch.await();
            return taskExecution;
        }
    }
}
