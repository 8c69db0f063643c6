/*
 * Handles the General ribbon tab's buttons, each of which either posts an event on the shared
 * Guava EventBus or opens a dialog. New RSpec posts an in-memory empty request as a stream. Open
 * RSpec, open from URL and tutorial post an event only when the user picked a file or typed a
 * non-blank text, which is trimmed first. The ESpec and recovery dialogs are fetched from their
 * providers on every click and block until they are closed, while preferences and bug reports go
 * through their factories. The experiments tab pane is only stored here for other code to fetch.
 */
package be.zalbera.ilabt.jfed.experimenter_gui;

import be.zalbera.ilabt.jfed.experimenter_gui.bugreporting.BugReportDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.OpenESpecDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.RecoverSliceDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.events.OpenRequestRspecFromFileEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.events.OpenRequestRspecFromInputStreamEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.events.OpenRequestRspecFromUrlEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.events.OpenTutorialFromUrlEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.preferences.PreferencesDialogFactory;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import com.google.common.eventbus.EventBus;

import javafx.fxml.FXML;
import javafx.scene.control.TabPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

/**
 * Controller of the main window's "General" ribbon tab (GeneralRibbonTab.fxml): new/open RSpec, open ESpec,
 * recover an experiment, tutorials, preferences and bug reports.
 */
public class GeneralRibbonTabController {
    /**
     * A request RSpec with no nodes, in the GENI RSpec version 3 namespace; onNewRspecAction opens
     * it as a new document.
     */
    private static final String EMPTY_REQUEST_RSPEC =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rspec type=\"request\" xmlns=\"http://www.geni.net/resources/rspec/3\" "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
            + "xsi:schemaLocation=\"http://www.geni.net/resources/rspec/3 http://www.geni.net/resources/rspec/3/request.xsd\"/>\n";

    private final EventBus eventBus;
    /**
     * get is called at each action rather than once, so every dialog and file chooser is owned by
     * the stage the provider returns at that moment.
     */
    private final Provider<Stage> parentStageProvider;
    /**
     * Dialogs are not held by this class: each click fetches one from its provider and shows it
     * modally with showAndWait.
     */
    private final Provider<RecoverSliceDialog> recoverSliceDialogProvider;
    private final Provider<OpenESpecDialog> openESpecDialogProvider;
    private final PreferencesDialogFactory preferencesDialogFactory;
    private final BugReportDialogFactory bugReportDialogFactory;
    /**
     * Null until registerExperimentsTabPane is called; getExperimentsTabPane returns whatever was
     * last stored.
     */
    private TabPane experimentsTabPane;

    @Inject
    public GeneralRibbonTabController(EventBus eventBus,
                                      @Named("parentStage") Provider<Stage> parentStageProvider,
                                      Provider<RecoverSliceDialog> recoverSliceDialogProvider,
                                      Provider<OpenESpecDialog> openESpecDialogProvider,
                                      PreferencesDialogFactory preferencesDialogFactory,
                                      BugReportDialogFactory bugReportDialogFactory) {
        this.eventBus = eventBus;
        this.parentStageProvider = parentStageProvider;
        this.recoverSliceDialogProvider = recoverSliceDialogProvider;
        this.openESpecDialogProvider = openESpecDialogProvider;
        this.preferencesDialogFactory = preferencesDialogFactory;
        this.bugReportDialogFactory = bugReportDialogFactory;
    }

    /** The main window's tab pane holding the experiment tabs. */
    public void registerExperimentsTabPane(TabPane tabPane) {
        this.experimentsTabPane = tabPane;
    }

    public TabPane getExperimentsTabPane() {
        return experimentsTabPane;
    }

    @FXML
    public void onNewRspecAction() {
        // The stream and the byte count come from the same UTF-8 array, so the length always
        // matches the content; "new.rspec" is the name the event carries.
        byte[] content = EMPTY_REQUEST_RSPEC.getBytes(StandardCharsets.UTF_8);
        eventBus.post(new OpenRequestRspecFromInputStreamEvent(new ByteArrayInputStream(content), content.length, "new.rspec"));
    }

    @FXML
    public void onOpenRspecAction() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Open request RSpec");
        // The RSpec filter matches .rspec and .xml files, and "All files" lets any other file be
        // picked.
        chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("RSpec files", "*.rspec", "*.xml"),
                new FileChooser.ExtensionFilter("All files", "*"));
        File file = chooser.showOpenDialog(parentStageProvider.get());
        // showOpenDialog returns null when the chooser is cancelled, so nothing is posted then.
        if (file != null) {
            eventBus.post(new OpenRequestRspecFromFileEvent(file));
        }
    }

    @FXML
    public void onOpenRspecUrlAction() {
        Optional<String> url = JFDialogs.create().owner(parentStageProvider.get()).title("Open RSpec from URL")
                .message("URL of the request RSpec:").showTextInput("");
        // Cancelled or blank input posts nothing; for example, a URL typed with surrounding spaces
        // is posted without them.
        url.filter(u -> !u.trim().isEmpty()).ifPresent(u -> eventBus.post(new OpenRequestRspecFromUrlEvent(u.trim())));
    }

    @FXML
    public void onOpenESpecAction() {
        openESpecDialogProvider.get().showAndWait();
    }

    @FXML
    public void onRecoverAction() {
        recoverSliceDialogProvider.get().showAndWait();
    }

    @FXML
    public void onTutorialAction() {
        Optional<String> url = JFDialogs.create().owner(parentStageProvider.get()).title("Open tutorial")
                .message("URL of the tutorial:").showTextInput("");
        // The same blank check and trimming as onOpenRspecUrlAction, but the event posted asks for
        // a tutorial.
        url.filter(u -> !u.trim().isEmpty()).ifPresent(u -> eventBus.post(new OpenTutorialFromUrlEvent(u.trim())));
    }

    @FXML
    public void onPreferencesAction() {
        preferencesDialogFactory.showDialog();
    }

    @FXML
    public void onBugReportAction() {
        bugReportDialogFactory.showDialog();
    }
}
