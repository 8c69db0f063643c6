/*
 * Offers the same five log level names for the program's root logger and for the terminal output,
 * shows the stored levels, and saves the chosen names as strings under the core preference keys.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.preferences.subsections;

import be.zalbera.ilabt.jfed.experimenter_gui.preferences.AbstractPreferencesSubPane;
import be.zalbera.ilabt.jfed.preferences.CorePreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.BorderPane;

import javax.inject.Inject;

/**
 * Preference tab for the log levels: of the whole program (applied on save) and of the external terminal output.
 */
public class LogLevelPane extends AbstractPreferencesSubPane {
    /**
     * Ordered from least to most verbose; this one array fills both choice boxes.
     */
    private static final String[] LEVELS = {"ERROR", "WARN", "INFO", "DEBUG", "TRACE"};
    @FXML private ChoiceBox<String> rootLevelChoiceBox;
    @FXML private ChoiceBox<String> terminalLevelChoiceBox;
    @FXML private BorderPane root; //Needs to match fx:id in LogLevelPane.fxml
    private final JFedGuiPreferences jFedPreferences;

    @Inject
    LogLevelPane(JFedGuiPreferences jFedPreferences) {
        // An advanced section, listed only when advanced settings are shown.
        super("Logging", true);
        this.jFedPreferences = jFedPreferences;
    }

    @Override
    public Node getRoot() {
        return root;
    }

    @FXML
    private void initialize() {
        rootLevelChoiceBox.getItems().setAll(LEVELS);
        terminalLevelChoiceBox.getItems().setAll(LEVELS);
        // Defaults apply when no level is stored: INFO for the root logger, DEBUG for the
        // terminal.
        rootLevelChoiceBox.setValue(jFedPreferences.getString(CorePreferenceKey.PREF_LOGGING_ROOT_LEVEL, "INFO"));
        terminalLevelChoiceBox.setValue(jFedPreferences.getString(CorePreferenceKey.PREF_LOGGING_EXTTERM_LEVEL, "DEBUG"));
    }

    @Override
    public boolean save() {
        // Stores the selected names as plain strings; nothing here checks them against LEVELS.
        jFedPreferences.setString(CorePreferenceKey.PREF_LOGGING_ROOT_LEVEL, rootLevelChoiceBox.getValue());
        jFedPreferences.setString(CorePreferenceKey.PREF_LOGGING_EXTTERM_LEVEL, terminalLevelChoiceBox.getValue());
        return true;
    }
}
