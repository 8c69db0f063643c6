/*
 * Lets the user pick a slice to recover: it loads the slice table view through FXML, adds Refresh,
 * Recover and Cancel buttons, and submits a recovery task for the selected slice. Refresh and
 * Recover act through event filters that consume the action, so Refresh leaves the dialog open and
 * Recover closes it explicitly with hide. A double-click in the table triggers the same recovery
 * as the Recover button.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import be.zalbera.ilabt.jfed.experimenter_gui.tasks.RecoverSliceTask;
import be.zalbera.ilabt.jfed.experimenter_gui.tasks.TasksFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.progressbar.TaskService;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.ui.javafx.GuiceFXMLUtil;

import java.time.format.DateTimeFormatter;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecoverSliceDialog extends Dialog<ButtonType> {

    private final static Logger LOG = LoggerFactory.getLogger(RecoverSliceDialog.class);

    private final static DateTimeFormatter EXPIRATION_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private final static String ALL_PROJECTS = "All projects";

    private final TasksFactory tasksFactory;
    private final EventHandler<MouseEvent> mouseEventEventHandler = mouseEvent -> {
        if (mouseEvent.getClickCount() == 2) {
            recoverExperiment();
        }
    };

    private final TaskService taskService;
    private final RecoverSliceController controller;

    /**
     * The owner is taken from the provider during construction, so a parent stage must be
     * available when the dialog is built.
     */
    @Inject
    RecoverSliceDialog(GuiceFXMLUtil guiceFXMLUtil, TasksFactory tasksFactory,
                       TaskService taskService,
                       @Named("parentStage") Provider<Stage> parentStageProvider) {

        this.tasksFactory = tasksFactory;
        this.taskService = taskService;

        // The controller is created together with the view, so its table and selection exist
        // before the buttons below bind to them; double-clicks in the table are routed to
        // recovery.
        GuiceFXMLUtil.Result<?, RecoverSliceController> result = guiceFXMLUtil.createFromFXML(RecoverSliceController.class);
        controller = result.getController();
        controller.setOnDoubleClickEvent(mouseEvent -> recoverExperiment());

        initOwner(parentStageProvider.get());
        setTitle("Recover an existing experiment");
        setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.AMBULANCE, Color.GREEN));
        setHeaderText("Select the experiment to recover");

        getDialogPane().setContent(result.getRoot());

        ButtonType refreshButtonType = new ButtonType("Refresh & Fetch exp. dates", ButtonBar.ButtonData.OTHER);
        ButtonType recoverButtonType = new ButtonType("Recover Experiment", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().setAll(refreshButtonType, recoverButtonType, ButtonType.CANCEL);
        Button refreshButton = (Button) getDialogPane().lookupButton(refreshButtonType);
        refreshButton.setGraphic(GlyphUtils.createSmallGlyph(FontAwesome.Glyph.REFRESH, Color.GREEN).useGradientEffect());
        // Consuming the action in a filter stops the dialog pane from handling it, so the dialog
        // stays open while the refresh task runs.
        refreshButton.addEventFilter(ActionEvent.ACTION, event -> {
            controller.refreshSlicesList();
            event.consume();
        });

        //make sure recover button is only enabled when a slice is selected.
        Node recoverButton = getDialogPane().lookupButton(recoverButtonType);
        // Disabled while no slice is selected, so pressing the button always finds a selection.
        recoverButton.disableProperty().bind(controller.selectedSliceProperty().isNull());
        // Consumed so the dialog sets no result; recoverExperiment hides the dialog itself.
        recoverButton.addEventFilter(ActionEvent.ACTION, event -> {
            recoverExperiment();
            event.consume();
        });

    }

    /**
     * Submits a recovery task for the current selection and closes the dialog at once, without
     * waiting for the task; the assert is checked only when assertions are enabled.
     */
    public void recoverExperiment() {
        assert controller.getSelectedSlice() != null;
        Slice recoverSlice = controller.getSelectedSlice();
        final RecoverSliceTask recoverSliceTask = tasksFactory.createRecoverSliceTask(recoverSlice);
        taskService.submitTask(recoverSliceTask);
        hide();
    }
}
