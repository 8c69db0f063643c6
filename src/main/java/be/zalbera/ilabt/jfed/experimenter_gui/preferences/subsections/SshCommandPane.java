/*
 * Edits the SSH command and SSH proxy command templates, the automatic-command flag and the
 * ssh-agent flag. initialize disables both text areas while automatic mode is ticked and loads
 * every value from the preferences. check requires the placeholders only when automatic mode is
 * off, and save then writes the typed commands. In automatic mode save writes only the two flags
 * and calls fillinBlanks on the preferences.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.preferences.subsections;

import be.zalbera.ilabt.jfed.experimenter_gui.preferences.AbstractPreferencesSubPane;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preference tab for the SSH commands.
 */
public class SshCommandPane extends AbstractPreferencesSubPane {
    private final static Logger LOG = LoggerFactory.getLogger(SshCommandPane.class);
    @FXML
    protected CheckBox autoCheckBox;
    @FXML
    private TextArea sshCommandTextArea;
    @FXML
    private TextArea sshProxyCommandTextArea;
    @FXML
    private CheckBox sshagentCheckBox;
    @FXML
    private BorderPane root; //Needs to match fx:id in SshCommandPane.fxml
    private final JFedGuiPreferences jFedPreferences;

    @Override
    public Node getRoot() {
        return root;
    }


    @Inject
    SshCommandPane(JFedGuiPreferences jFedPreferences) {
        super("SSH Commands", false);
        this.jFedPreferences = jFedPreferences;
    }

    @FXML
    private void initialize() {
        //disable SSH command text area if the auto option is selected
        sshCommandTextArea.disableProperty().bind(autoCheckBox.selectedProperty());
        sshProxyCommandTextArea.disableProperty().bind(autoCheckBox.selectedProperty());

        setFromPreferences();
    }

    private void setFromPreferences() {
        sshagentCheckBox.setSelected(jFedPreferences.getBoolean(GuiPreferenceKey.PREF_SSHAGENT_USE));

        setCommandsFromPreferences();

        // Automatic mode defaults to on when no value is stored. The command texts are loaded in
        // either mode, so they stay visible, though disabled, while automatic mode is on.
        boolean auto = jFedPreferences.getBoolean(GuiPreferenceKey.PREF_COMMAND_SSH_AUTO, true);
        autoCheckBox.setSelected(auto);
    }

    private void setCommandsFromPreferences() {
        sshCommandTextArea.setText(jFedPreferences.getString(GuiPreferenceKey.PREF_COMMAND_SSH));
        sshProxyCommandTextArea.setText(jFedPreferences.getString(GuiPreferenceKey.PREF_COMMAND_SSH_PROXY));
    }


    /**
     * Returns true when t contains every given substring, and also when none are given. Matching
     * is plain substring search, so "$i" is found even if it appears only inside "$ix".
     */
    private static boolean containsAll(String t, String ... mustContain) {
        for(String c : mustContain) {
            if (!t.contains(c)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean check() {
        if(autoCheckBox.isSelected()) {
            //automatic mode
            return true;
        }
        //else check if placeholders present
        if (!containsAll(sshCommandTextArea.getText(), "$i", "$h", "$p", "$u")) {
            JFDialogs.create().owner(root).message("Your SSH command must contain the placeholders: $i $u $h $p").showError();
            return false;
        }

        // The proxy command needs the four lower-case placeholders plus the four upper-case ones,
        // eight in all.
        if (!containsAll(sshProxyCommandTextArea.getText(), "$i", "$h", "$p", "$u", "$I", "$H", "$P", "$U")) {
            JFDialogs.create().owner(root).message("Your SSH command must contain the placeholders: $i $u $h $p $I $U $H $P").showError();
            return false;
        }

        return true;
    }

    @Override
    public boolean save() {
        // Both flags are stored before the branch, so they are saved in either mode.
        jFedPreferences.setBoolean(GuiPreferenceKey.PREF_COMMAND_SSH_AUTO, autoCheckBox.isSelected());
        jFedPreferences.setBoolean(GuiPreferenceKey.PREF_SSHAGENT_USE, sshagentCheckBox.isSelected());

        if(!autoCheckBox.isSelected()) {
            //not automatic => save actual commands
            jFedPreferences.setString(GuiPreferenceKey.PREF_COMMAND_SSH, sshCommandTextArea.getText());
            jFedPreferences.setString(GuiPreferenceKey.PREF_COMMAND_SSH_PROXY, sshProxyCommandTextArea.getText());
        } else {
            //auto command, so no custom commands are saved
            jFedPreferences.fillinBlanks();
        }

        return true;
    }
}
