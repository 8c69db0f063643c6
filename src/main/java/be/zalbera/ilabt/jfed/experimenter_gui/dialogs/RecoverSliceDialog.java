/*
 * A modal-style dialog that embeds the slice table built from FXML by RecoverSliceController and
 * lets the user pick a slice to recover. Three buttons are added: refresh, recover and cancel. The
 * refresh and recover buttons consume their action events in filters, so the dialog does not close
 * on its own for them. A double click in the table, or the recover button (which is enabled only
 * while a slice is selected), calls recoverExperiment. recoverExperiment submits a recovery task
 * for the selected slice and only then hides the dialog.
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

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog showing a list of slices.
 * It allows filtering on project, name, and can then be used to select a slice
 * to recover it
 */
public class RecoverSliceDialog extends Dialog<ButtonType> {
    private final static Logger LOG = LoggerFactory.getLogger(RecoverSliceDialog.class);

    private static final DateTimeFormatter EXPIRATION_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private static final String ALL_PROJECTS = "All projects";

    // -------------------------------
    // -- provided dependencies --
    // -------------------------------

    @Nonnull
    private final TasksFactory tasksFactory;

    private final EventHandler<MouseEvent> mouseEventEventHandler = mouseEvent -> {
        if (mouseEvent.getClickCount() == 2) {
            recoverExperiment();
        }
    };

    @Nonnull
    private final TaskService taskService;

    @Nonnull
    private final RecoverSliceController controller;

    // ---------------------------
    // -- construction          --
    // --------------------------

    @Inject
        /*package*/ RecoverSliceDialog(@Nonnull GuiceFXMLUtil guiceFXMLUtil,
                                       @Nonnull TasksFactory tasksFactory,
                                       @Nonnull TaskService taskService,
                                       @Nonnull @Named("parentStage") Provider<Stage> parentStageProvider) {
        super();

        // get dependencies
        this.tasksFactory = tasksFactory;
        this.taskService = taskService;

        // create content
        final GuiceFXMLUtil.Result<?, RecoverSliceController> result = guiceFXMLUtil.createFromFXML(RecoverSliceController.class);
        // The controller's initialize has already run during the FXML load, so the table is set up
        // before the double-click consumer is attached.
        this.controller = result.getController();
        this.controller.setOnDoubleClickEvent(mouseEvent -> {
            recoverExperiment();
        });

        // get context
        initOwner(parentStageProvider.get());

        // setup dialog style
        setTitle("Recover an existing experiment");
        setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.AMBULANCE, Color.GREEN));
        setHeaderText("Select the experiment to recover");

        getDialogPane().setContent(result.getRoot());

        final ButtonType refreshButtonType = new ButtonType("Refresh & Fetch exp. dates", ButtonBar.ButtonData.OTHER);
        final ButtonType recoverButtonType = new ButtonType("Recover Experiment", ButtonBar.ButtonData.OK_DONE);
        // setAll replaces any default buttons, so exactly these three appear. Only CANCEL closes
        // the dialog through the normal button handling.
        getDialogPane().getButtonTypes().setAll(refreshButtonType, recoverButtonType, ButtonType.CANCEL);


        // Fill refresh button with a Glyph
        final Button refreshButton = (Button) getDialogPane().lookupButton(refreshButtonType);
        refreshButton.setGraphic(GlyphUtils.createSmallGlyph(FontAwesome.Glyph.REFRESH, Color.GREEN).useGradientEffect());
        // The event is consumed in a filter, before the dialog's own button handling sees it. The
        // dialog stays open while the refresh task runs and updates the table.
        refreshButton.addEventFilter(ActionEvent.ACTION, event -> {
            controller.refreshSlicesList();
            event.consume();
        });

        // disable button if nothing is selected
        final Node recoverButton = getDialogPane().lookupButton(recoverButtonType);
        // Keeps recoverExperiment from running through this button without a selection. Double
        // clicks bypass this and rely on the null check there.
        recoverButton.disableProperty().bind(controller.selectedSliceProperty().isNull());

        recoverButton.addEventFilter(ActionEvent.ACTION, event -> {
            // don't close the dialog automatically.
            // Instead: run the recover task and then hide the dialog afterwards.
            recoverExperiment();
            // Consuming the event stops the dialog's default close with OK_DONE. recoverExperiment
            // hides the dialog itself after it submits the task.
            event.consume();
        });
    }

    /**
     * The task is only submitted here; hide is called right after submission, so the dialog closes
     * while the recovery runs through the task service. With no selection nothing is submitted,
     * the dialog stays open, and an error is logged.
     */
    public void recoverExperiment() {
        assert (controller.getSelectedSlice() != null);

        final Slice recoverSlice = controller.getSelectedSlice();

        if (recoverSlice != null) {
            final RecoverSliceTask recoverSliceTask = tasksFactory.createRecoverSliceTask(recoverSlice);

            taskService.submitTask(recoverSliceTask);
            hide();
        } else {
            LOG.error("Bug: No slice to recover selected");
        }

    }
}
