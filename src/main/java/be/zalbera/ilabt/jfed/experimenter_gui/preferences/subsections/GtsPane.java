/*
 * Shows the stored GTS endpoint in a text field, accepts it only if it is empty or a syntactically
 * valid URL, and then either stores it or clears the key.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.preferences.subsections;

import be.zalbera.ilabt.jfed.experimenter_gui.preferences.AbstractPreferencesSubPane;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.jfed.gts_highlevel.GtsPreferenceKey;

import java.net.MalformedURLException;
import java.net.URL;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import javax.inject.Inject;

/**
 * Preference tab for GTS: the endpoint URL (empty = the production service). Used at the next start.
 */
public class GtsPane extends AbstractPreferencesSubPane {
    @FXML private TextField gtsEndpointTextField;
    @FXML private BorderPane root; //Needs to match fx:id in GtsPane.fxml
    private final JFedGuiPreferences jFedPreferences;

    @Inject
    GtsPane(JFedGuiPreferences jFedPreferences) {
        super("GTS", true);
        this.jFedPreferences = jFedPreferences;
    }

    @Override
    public Node getRoot() {
        return root;
    }

    @FXML
    private void initialize() {
        // With no stored endpoint the field is left as the FXML loaded it.
        if (jFedPreferences.hasKey(GtsPreferenceKey.PREF_GTS_ENDPOINT))
            gtsEndpointTextField.setText(jFedPreferences.getString(GtsPreferenceKey.PREF_GTS_ENDPOINT));
    }

    @Override
    public boolean check() {
        String url = gtsEndpointTextField.getText().trim();
        // An empty field is valid: save then removes the key instead of storing an empty string.
        if (url.isEmpty())
            return true;
        try {
            // Parsed only to validate: a value with no scheme, such as "gts/api", throws and is
            // refused.
            new URL(url);
            return true;
        } catch (MalformedURLException e) {
            new Alert(Alert.AlertType.ERROR, "The GTS endpoint is not a valid URL: " + url).showAndWait();
            return false;
        }
    }

    @Override
    public boolean save() {
        // Trimmed the same way as in check, so the stored text is exactly what was validated.
        String url = gtsEndpointTextField.getText().trim();
        if (url.isEmpty())
            jFedPreferences.clear(GtsPreferenceKey.PREF_GTS_ENDPOINT);
        else
            jFedPreferences.setString(GtsPreferenceKey.PREF_GTS_ENDPOINT, url);
        return true;
    }
}
