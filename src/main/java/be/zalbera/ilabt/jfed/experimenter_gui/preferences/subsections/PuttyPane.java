/*
 * Keeps the PuTTY install directory preference. initialize copies the stored value into the text
 * field, the browse button replaces the field's text with a chosen directory, and save writes the
 * trimmed text back. The text field is the only state between these steps, so nothing is stored
 * until save runs.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.preferences.subsections;

import be.zalbera.ilabt.jfed.experimenter_gui.preferences.AbstractPreferencesSubPane;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.DirectoryChooser;

import javax.inject.Inject;

/**
 * Preference tab (Windows only) for the directory where PuTTY is installed.
 */
public class PuttyPane extends AbstractPreferencesSubPane {
    @FXML private TextField puttyDirectoryTextField;
    @FXML private BorderPane root; //Needs to match fx:id in PuttyPane.fxml
    private final JFedGuiPreferences jFedPreferences;

    @Inject
    PuttyPane(JFedGuiPreferences jFedPreferences) {
        super("PuTTY", false);
        this.jFedPreferences = jFedPreferences;
    }

    @Override
    public Node getRoot() {
        return root;
    }

    @FXML
    private void initialize() {
        // An unset preference shows as an empty field.
        puttyDirectoryTextField.setText(jFedPreferences.getString(GuiPreferenceKey.PREF_PUTTY_DIRECTORY, ""));
    }

    @FXML
    private void onBrowseButtonAction() {
        DirectoryChooser chooser = new DirectoryChooser();
        // The chooser starts in the typed directory only if that path is an existing directory.
        // Any other text leaves the chooser at its default start.
        File current = new File(puttyDirectoryTextField.getText());
        if (current.isDirectory())
            chooser.setInitialDirectory(current);
        // The dialog is owned by the pane's window, so the pane must already be in a scene. A null
        // result means the user cancelled, and the field is left unchanged.
        File dir = chooser.showDialog(root.getScene().getWindow());
        if (dir != null)
            puttyDirectoryTextField.setText(dir.getAbsolutePath());
    }

    @Override
    public boolean save() {
        // Trimmed, so spaces typed around the path are not stored. Always returns true, because
        // this pane has no input it rejects.
        jFedPreferences.setString(GuiPreferenceKey.PREF_PUTTY_DIRECTORY, puttyDirectoryTextField.getText().trim());
        return true;
    }
}
