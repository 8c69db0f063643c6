/*
 * Shows a dialog for copying a file or directory to or from one node, and on OK posts an SCPEvent
 * on the event bus instead of copying anything itself. An upload/download toggle group drives the
 * whole form: both field labels, which browse button is visible and both field validators read the
 * selected toggle. A ValidationSupport keeps OK disabled until both fields pass. A toggle listener
 * reruns validation after each switch. The posted event carries the experiment, the node, an
 * upload flag and the two field texts exactly as typed.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.actions;

import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.SCPEvent;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import com.google.common.eventbus.EventBus;

import impl.org.controlsfx.skin.DecorationPane;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.geometry.HPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.validation.ValidationMessage;
import org.controlsfx.validation.ValidationResult;
import org.controlsfx.validation.ValidationSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SCPAction extends ExperimentAction {
    private static final Logger LOG = LoggerFactory.getLogger(SCPAction.class);

    private final FXRspecNode node;
    private final EventBus eventBus;

    public SCPAction(Window parentWindow, ExperimentController experimentController, FXRspecNode node, EventBus eventBus) {
        super(parentWindow, experimentController);
        this.node = node;
        this.eventBus = eventBus;
    }

    @Override
    public void run() {
        // Builds and shows JavaFX dialogs, so it must run on the FX application thread.
        assert Platform.isFxApplicationThread();

        Dialog<ButtonType> dialog = new Dialog<>();
        // Owning the dialog by the parent window ties it to that window instead of leaving it
        // free-floating.
        dialog.initOwner(parentWindow);
        dialog.setTitle("Upload file to " + node.getClientId());
        dialog.setHeaderText("Upload file to " + node.getClientId());
        dialog.setGraphic(GlyphUtils.createDialogGlyph(
                FontAwesome.Glyph.UPLOAD, Color.BROWN));

        GridPane  dialogContent = new GridPane();
        dialogContent.setHgap(5);
        dialogContent.setVgap(10);

        // Grid layout: column 0 holds labels, column 1 inputs and column 2 browse buttons. Row 0
        // is the direction, row 1 the source and row 2 the destination.
        dialogContent.add(new Label("Action:"), 0, 0);

        ToggleGroup typeToggleGroup = new ToggleGroup();
        HBox typeHBox = new HBox(5);
        RadioButton uploadRadioButton = new RadioButton("Upload");
        RadioButton downloadRadioButton = new RadioButton("Download");
        typeToggleGroup.getToggles().addAll(uploadRadioButton, downloadRadioButton);
        // Upload is preselected, so the labels, visible buttons and validators all start in upload
        // mode.
        typeToggleGroup.selectToggle(uploadRadioButton);
        typeHBox.getChildren().addAll(uploadRadioButton, downloadRadioButton);
        dialogContent.add(typeHBox, 1, 0);

        Label fromLabel = new Label();
        // Row 1 is always the source: a local path when uploading, a remote path when downloading.
        fromLabel.textProperty().bind(Bindings.createStringBinding(() ->
                (typeToggleGroup.getSelectedToggle() == uploadRadioButton) ? "Location:" : "Remote location:",
                typeToggleGroup.selectedToggleProperty()));
        dialogContent.add(fromLabel, 0, 1);
        TextField fromTextField = new TextField();
        fromTextField.setPrefWidth(300);
        dialogContent.add(fromTextField, 1, 1);
        MenuButton localBrowseButton = new MenuButton("Browse ...");
        // Local browsing is shown only for upload, because when downloading this row holds a
        // remote path. It offers both a file and a directory, since either may be uploaded.
        localBrowseButton.visibleProperty().bind(typeToggleGroup.selectedToggleProperty().isEqualTo(uploadRadioButton));
        dialogContent.add(localBrowseButton, 2, 1);
        MenuItem localFileMenuItem = new MenuItem("File");
        localFileMenuItem.setOnAction(event -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Select file to upload");
            // The chooser gets no owner window. Cancelling returns null and leaves the field as it
            // was.
            File chosenFile = fileChooser.showOpenDialog(null);
            if(chosenFile != null){
                fromTextField.setText(chosenFile.getAbsolutePath());
            }
        });
        MenuItem localDirMenuItem = new MenuItem("Directory");
        localDirMenuItem.setOnAction(event -> {
            DirectoryChooser dirChooser = new DirectoryChooser();
            dirChooser.setTitle("Select directory to upload");
            File chosenFile = dirChooser.showDialog(null);
            if(chosenFile != null){
                fromTextField.setText(chosenFile.getAbsolutePath());
            }
        });
        localBrowseButton.getItems().addAll(localFileMenuItem, localDirMenuItem);

        Label toLabel = new Label();
        // Row 2 is always the destination: a remote path when uploading, a local folder when
        // downloading.
        toLabel.textProperty().bind(Bindings.createStringBinding(() ->
                        (typeToggleGroup.getSelectedToggle() == uploadRadioButton) ? "Remote location:" : "Download folder:",
                typeToggleGroup.selectedToggleProperty()));
        dialogContent.add(toLabel, 0, 2);
        TextField toTextField = new TextField();
        dialogContent.add(toTextField, 1, 2);
        Button toBrowseButton = new Button("Browse ...");
        // Only a directory chooser is offered, matching the destination validator, which requires
        // an existing directory in download mode.
        toBrowseButton.visibleProperty().bind(typeToggleGroup.selectedToggleProperty().isEqualTo(downloadRadioButton));
        toBrowseButton.setOnAction(event -> {
            DirectoryChooser dirChooser = new DirectoryChooser();
            dirChooser.setTitle("Select directory to download to");
            File chosenFile = dirChooser.showDialog(null);
            if(chosenFile != null){
                toTextField.setText(chosenFile.getAbsolutePath());
            }
        });
        dialogContent.add(toBrowseButton, 2, 2);

        // Wrapping the grid in a ControlsFX DecorationPane gives the validation decorations a
        // layer to draw their error markers on.
        DecorationPane decorationPane = new DecorationPane();
        decorationPane.getChildren().add(dialogContent);
        dialog.getDialogPane().setContent(decorationPane);

        ValidationSupport validationSupport = new ValidationSupport();
        // The true flag marks the source as required. On upload it must exist locally, as a file
        // or a directory. On download it must be non-empty and parse with Paths.get, which checks
        // only the local platform's path syntax, not the remote host's.
        validationSupport.registerValidator(fromTextField, true,
                (Control control, String text) -> {
                    ValidationResult result = new ValidationResult();
                    if(typeToggleGroup.getSelectedToggle() == uploadRadioButton){
                        File localFile = new File(text);
                        result.addErrorIf(control, "Not a valid file", !localFile.exists());
                    }else{
                        //TODO check valid remote path
                        result.addErrorIf(control, "A remote path is required", text.isEmpty());
                        try {
                            //try converting remote path to java Path, that should generate exception if it's an actual invalid path
                            Paths.get(text);
                        }catch(InvalidPathException ex){
                            result.add(ValidationMessage.error(control, "Not a valid remote path"));
                        }
                    }
                    return result;
                });
        // Mirror of the source check: on download the destination must exist and be a directory,
        // so a missing path reports both errors. On upload it gets the same remote-path check as
        // the source.
        validationSupport.registerValidator(toTextField, true,
                (Control control, String text) -> {
                    ValidationResult result = new ValidationResult();
                    if(typeToggleGroup.getSelectedToggle() == downloadRadioButton){
                        File localFile = new File(text);
                        result.addErrorIf(control, "Not a valid directory", !localFile.exists());
                        result.addErrorIf(control, "Not a directory", !localFile.isDirectory());
                    }else{
                        //TODO check valid remote path
                        result.addErrorIf(control, "A remote path is required", text.isEmpty());
                        try {
                            //try converting remote path to java Path, that should generate exception if it's an actual invalid path
                            Paths.get(text);
                        }catch(InvalidPathException ex){
                            result.add(ValidationMessage.error(control, "Not a valid remote path"));
                        }
                    }
                    return result;
                });
        // This validator always returns an empty result, so the radio button never makes the form
        // invalid.
        validationSupport.registerValidator(uploadRadioButton,
                (Control control, Boolean value) -> {
                    return new ValidationResult();
                });
        // The field validators depend on the direction, so rerun them when it changes.
        typeToggleGroup.selectedToggleProperty().addListener((obs, oldToggle, newToggle) -> validationSupport.revalidate());

        // Only the label column gets constraints: a preferred width of 100 and right alignment, so
        // labels sit flush against their fields.
        ColumnConstraints firstColumnConstraints = new ColumnConstraints();
        firstColumnConstraints.setPrefWidth(100);
        firstColumnConstraints.setHalignment(HPos.RIGHT);
        dialogContent.getColumnConstraints().add(firstColumnConstraints);

        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        Node okButton = dialog.getDialogPane().lookupButton(ButtonType.OK);
        // OK stays disabled while any registered validator reports an error, so the event below is
        // posted only with fields that passed validation.
        okButton.disableProperty().bind(validationSupport.invalidProperty());

        // Only OK posts the event; Cancel or closing the dialog does nothing. The flag is true for
        // upload, and the texts are read after the dialog closes, without trimming.
        dialog.showAndWait()
                .filter(buttonType -> buttonType == ButtonType.OK)
                .ifPresent(buttonType -> eventBus.post(new SCPEvent(experiment, node,
                        typeToggleGroup.getSelectedToggle() == uploadRadioButton,
                        fromTextField.getText(), toTextField.getText())));
    }
}
