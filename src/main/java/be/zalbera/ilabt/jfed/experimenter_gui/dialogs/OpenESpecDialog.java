/*
 * Wraps OpenESpecController in a modal dialog with a Start and a Cancel button. The constructor
 * loads the form through FXML injection and ties the Start button's disabled state to the form's
 * validity. It also routes both the Start click and Enter in the form's text fields through one
 * handler. That handler hides the dialog, posts an OpenESpecEvent on the event bus and remembers
 * the chosen spec string. setExperimentController() must be called before the user confirms, if
 * the event is to carry a controller.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.experimenter_gui.events.OpenESpecEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ui.UIUtils;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.ui.javafx.GuiceFXMLUtil;

import com.google.common.eventbus.EventBus;

import java.net.MalformedURLException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.paint.Color;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog where selecting the ESpec to open is possible
 */
public class OpenESpecDialog extends Dialog<ButtonType> {
    private static final Logger LOG = LoggerFactory.getLogger(OpenESpecDialog.class);
    @Nonnull
    private final OpenESpecController controller;
    @Nonnull
    private final JFedPreferences jFedPreferences;
    @Nonnull
    private final AuthorityFinder authorityFinder;
    @Nonnull
    private final GeniUserProvider geniUserProvider;

    @Nonnull
    private final EventBus eventBus;

    /**
     * Passed as-is into each OpenESpecEvent. It stays null unless setExperimentController() was
     * called.
     */
    @Nullable
    private ExperimentController experimentController;


    @Inject
    public OpenESpecDialog(
            @Nonnull GuiceFXMLUtil guiceFXMLUtil,
            @Nonnull JFedPreferences jFedPreferences,
            @Nonnull AuthorityFinder authorityFinder,
            @Nonnull GeniUserProvider geniUserProvider,
            @Nonnull EventBus eventBus) {
        this.jFedPreferences = jFedPreferences;
        this.authorityFinder = authorityFinder;
        this.geniUserProvider = geniUserProvider;
        this.eventBus = eventBus;
        final GuiceFXMLUtil.Result<?, OpenESpecController> result = guiceFXMLUtil.createFromFXML(OpenESpecController.class);
        controller = result.getController();

        setTitle("Start Experiment using ESpec");
        setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.FLASK, Color.CHOCOLATE));
        setHeaderText("Choose an ESpec");
        getDialogPane().setContent(UIUtils.wrapWithDecorationPane(result.getRoot()));
        setResizable(true);

        ButtonType openESpecAction = new ButtonType("Start ESpec", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().setAll(openESpecAction, ButtonType.CANCEL);
        Button openESpecButton = (Button) getDialogPane().lookupButton(openESpecAction);
        // The disabled state follows the form live, so the button is enabled only while the
        // selected source passes its check.
        openESpecButton.disableProperty().bind(controller.validProperty().not());
        // Consuming the event stops the dialog's default button handling from closing the dialog
        // or setting a result, so openESpec() hides it itself. The isValid() check is needed
        // because Enter in a text field reaches this handler even when the button is disabled.
        EventHandler<ActionEvent> openESpecEventHandler = event -> {
            if (controller.isValid()) {
                openESpec();
            }
            event.consume();
        };
        // Added as a filter so it runs before the button's own action handling.
        openESpecButton.addEventFilter(ActionEvent.ACTION, openESpecEventHandler);
        controller.setOnAction(openESpecEventHandler);
    }

    /**
     * Hides the dialog before posting, so bus subscribers run with the dialog already hidden. The
     * string is saved to preferences only after the event is built and posted. When the event
     * constructor throws MalformedURLException, nothing is posted or saved and the dialog stays
     * hidden.
     */
    private void openESpec() {
        this.hide();

        try {
            final OpenESpecEvent openESpecEvent = new OpenESpecEvent(experimentController, controller.getESpecSourceString());
            LOG.info("User pressed \"Open Espec\" button: {}", openESpecEvent);
            eventBus.post(openESpecEvent);
            jFedPreferences.setString(GuiPreferenceKey.PREF_LAST_OPENED_ESPEC, controller.getESpecSourceString());
        } catch (MalformedURLException e) {
            LOG.error("User pressed \"Open Espec\" button, but caused MalformedURLException.", e);
        }
    }

    public void setExperimentController(ExperimentController experimentController) {
        this.experimentController = experimentController;
    }
}
