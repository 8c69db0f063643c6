package be.zalbera.ilabt.jfed.experimenter_gui.preferences.subsections;

import be.zalbera.ilabt.jfed.experimenter_gui.preferences.AbstractPreferencesSubPane;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;

import javax.inject.Inject;

/**
 * Preference tab (advanced) for the login through the GENI portal: shows whether a portal login cookie is stored
 * and lets the user forget it, so the next portal login asks again. The cookie is removed on save.
 */
public class LoginPane extends AbstractPreferencesSubPane {
    @FXML private Label geniCookieLabel;
    @FXML private Button forgetGeniCookieButton;
    @FXML private BorderPane root; //Needs to match fx:id in LoginPane.fxml
    private final JFedGuiPreferences jFedPreferences;
    private boolean forgetGeniCookie = false;

    @Inject
    LoginPane(JFedGuiPreferences jFedPreferences) {
        super("Login", true);
        this.jFedPreferences = jFedPreferences;
    }

    @Override
    public Node getRoot() {
        return root;
    }

    @FXML
    private void initialize() {
        String cookie = jFedPreferences.getString(GuiPreferenceKey.PREF_GENI_LOGIN_COOKIE, "");
        boolean stored = cookie != null && !cookie.trim().isEmpty();
        geniCookieLabel.setText(stored ? "A GENI portal login is remembered." : "No GENI portal login is remembered.");
        forgetGeniCookieButton.setDisable(!stored);
    }

    @FXML
    private void onForgetGeniCookieAction() {
        forgetGeniCookie = true;
        geniCookieLabel.setText("The GENI portal login will be forgotten when you save.");
        forgetGeniCookieButton.setDisable(true);
    }

    @Override
    public boolean save() {
        if (forgetGeniCookie)
            jFedPreferences.setString(GuiPreferenceKey.PREF_GENI_LOGIN_COOKIE, "");
        return true;
    }
}
