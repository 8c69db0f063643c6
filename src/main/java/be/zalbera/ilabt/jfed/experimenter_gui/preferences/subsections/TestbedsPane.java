/*
 * Lets the user edit, in the preferences window, where testbed information comes from and two
 * ExoGENI options, stored as preference strings. initialize() reads the stored strings into radio
 * buttons and text fields. The focus listeners and the browse button call the two test methods,
 * which load the chosen file or URL and set each field's status. check() allows saving only when
 * the selected source's field has status OK, and save() runs check() before writing the selected
 * options back.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.preferences.subsections;

import be.zalbera.ilabt.jfed.experimenter_gui.preferences.AbstractPreferencesSubPane;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ui.TextFieldWithStatus;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.lowlevel.authority.JFedTestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.StoredTestbedInfo;
import be.zalbera.ilabt.jfed.preferences.CorePreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestbedsPane extends AbstractPreferencesSubPane {
    private final static Logger LOG = LoggerFactory.getLogger(TestbedsPane.class);

    @FXML
    private TextFieldWithStatus testbedsXmlUrlTextField;
    @FXML
    private HBox testbedsXmlUrlTextBox;
    @FXML
    private HBox testbedsXmlLocalFileBox;
    @FXML
    private TextFieldWithStatus testbedsXmlLocalFileTextField;
    @FXML
    private Button testbedsXmlLocalFileBrowseButton;

    @FXML
    private RadioButton defaultTestbedsXml;
    @FXML
    private RadioButton onlineTestbedXml;
    @FXML
    private RadioButton localTestbedXml;
    @FXML
    private RadioButton builtinTestbedXml;

    // ExoGENI specific options
    @FXML
    private RadioButton autoForceExoSM;
    @FXML
    private RadioButton yesForceExoSM;
    @FXML
    private RadioButton noForceExoSM;
    @FXML
    private RadioButton bothRecoverExoGeni;
    @FXML
    private RadioButton singleRecoverExoGeni;

    @FXML
    private BorderPane root;

    @FXML
    private Label extraTestbedsLabel;

    /**
     * Source of the values shown by initialize() and target of every write in save().
     */
    private final JFedGuiPreferences jFedPreferences;

    @Override
    public Node getRoot() {
        return root;
    }

    @Inject
    TestbedsPane(final JFedGuiPreferences jFedPreferences) {
        // The title string is what the preferences window shows for this sub-pane.
        super("Testbed Info Source", true);

        this.jFedPreferences = jFedPreferences;
    }

    @FXML
    private void initialize() {
        // Binding managed to visible makes a hidden box take no layout space, so only the input
        // box of the selected source (local or online) is laid out.
        testbedsXmlLocalFileBox.managedProperty().bind(testbedsXmlLocalFileBox.visibleProperty());
        testbedsXmlLocalFileBox.visibleProperty().bind(localTestbedXml.selectedProperty());
        testbedsXmlUrlTextBox.managedProperty().bind(testbedsXmlUrlTextBox.visibleProperty());
        testbedsXmlUrlTextBox.visibleProperty().bind(onlineTestbedXml.selectedProperty());

        // Both fields start as ERROR, so check() rejects the local or online choice until a test
        // has actually loaded valid content into that field.
        testbedsXmlUrlTextField.setStatus(TextFieldWithStatus.Status.ERROR);
        testbedsXmlLocalFileTextField.setStatus(TextFieldWithStatus.Status.ERROR);

        // Gaining focus clears the status to NONE, which check() also rejects. Losing focus
        // re-runs the file test, so the status always reflects the text last left in the field.
        testbedsXmlLocalFileTextField.focusedProperty().addListener((ChangeListener<Boolean>) (observableValue, oldValue, newValue) -> {
            if (newValue) // is focused
                testbedsXmlLocalFileTextField.setStatus(TextFieldWithStatus.Status.NONE);
            else
                testTestbedsXmlLocalFile();
        });
        testbedsXmlUrlTextField.focusedProperty().addListener((ChangeListener<Boolean>) (observableValue, oldValue, newValue) -> {
            if (newValue) // is focused
                testbedsXmlUrlTextField.setStatus(TextFieldWithStatus.Status.NONE);
            else
                testTestbedsXmlUrl();
        });

        // check for testbedsXmlSource preference
        String testbedsSourcePref = jFedPreferences.getString(CorePreferenceKey.PREF_TESTBEDS_JSON_SOURCE);
        // "AUTO" and "DEFAULT" both select the default button, matched case-insensitively, but
        // save() always writes "AUTO". The "file:" prefix is case-sensitive, and any other value
        // is treated as a URL.
        if (testbedsSourcePref.equalsIgnoreCase("AUTO") || testbedsSourcePref.equalsIgnoreCase("DEFAULT"))
            defaultTestbedsXml.setSelected(true);
        else if (testbedsSourcePref.equalsIgnoreCase("BUILTIN"))
            builtinTestbedXml.setSelected(true);
        else if (testbedsSourcePref.startsWith("file:")) {
            localTestbedXml.setSelected(true);
            // The prefix is stripped, so "file:/data/testbeds.json" shows "/data/testbeds.json".
            // The file is tested right away so the field has a real status before the user edits
            // anything.
            testbedsXmlLocalFileTextField.setText(testbedsSourcePref.substring("file:".length()));
            testTestbedsXmlLocalFile();
        } else {
            onlineTestbedXml.setSelected(true);
            testbedsXmlUrlTextField.setText(testbedsSourcePref);
            testTestbedsXmlUrl();
        }

        // ----------- ExoGENI specific options ---------------
        String forceExoPref = jFedPreferences.getString(CorePreferenceKey.PREF_TESTBEDSPECIFIC_EXOGENI_FORCE_EXOSM);
        // The parse result selects the yes or no button below. A null result, as expected for
        // "AUTO", leaves both unselected.
        Boolean foreExoPrefBool = TextUtil.stringToBoolean(forceExoPref);
        if (forceExoPref.equalsIgnoreCase("AUTO")) {
            autoForceExoSM.setSelected(true);
        } else {
            // Any value other than "AUTO" must parse as a boolean. This is only enforced when
            // assertions are enabled; otherwise an unparseable value leaves no button selected.
            assert (foreExoPrefBool != null) : "Invalid value for PREF_TESTBEDSPECIFIC_EXOGENI_FORCE_EXOSM: \"" + forceExoPref + "\"";
        }
        if (foreExoPrefBool != null && foreExoPrefBool)
            yesForceExoSM.setSelected(true);
        if (foreExoPrefBool != null && !foreExoPrefBool)
            noForceExoSM.setSelected(true);

        String recoverExoPref = jFedPreferences.getString(CorePreferenceKey.PREF_TESTBEDSPECIFIC_EXOGENI_RECOVER_METHOD);
        assert (recoverExoPref.equals("BOTH") || recoverExoPref.equals("SINGLE")) : "invalid preference value: \"" + recoverExoPref + "\"";
        // Any value other than "BOTH" selects single, so the assertion above is the only check
        // that the value is valid.
        if (Objects.equals(recoverExoPref, "BOTH"))
            bothRecoverExoGeni.setSelected(true);
        else
            singleRecoverExoGeni.setSelected(true);

        updateExtraTestbedsLabels();
    }


    /**
     * Builds the label text from the extra and overwrite file lists. For extra files /a and /b and
     * no overwrite files, the text is the header followed by "\n  -  /a\n   - /b". Overwrite files
     * are prefixed with "(*)", and the closing note is added only when there is at least one.
     */
    private void updateExtraTestbedsLabels() {
        List<File> extraFiles = JFedTestbedInfoSource.getExtraTestbedFiles();
        List<File> overwriteFiles = JFedTestbedInfoSource.getOverwriteTestbedFiles();
        extraTestbedsLabel.setText(
                "The files below will be scanned for additional testbed information:" +
                        (extraFiles.isEmpty()? "" : "\n  -  ") +
                        extraFiles.stream().map(File::getAbsolutePath).collect(Collectors.joining("\n   - ")) +
                (overwriteFiles.isEmpty() ? "" : "\n  - (*) ") +
                overwriteFiles.stream().map(File::getAbsolutePath).collect(Collectors.joining("\n   - (*) ")) +
                (overwriteFiles.isEmpty()
                        ?
                        ""
                        :
                        "\n\nThe files marked with a (*) will overwrite information from other sources, the other files will never do this."));
        // With no files in either list, the label is hidden and shows only the header.
        extraTestbedsLabel.setVisible(!(extraFiles.isEmpty() && overwriteFiles.isEmpty()));
    }

    @FXML
    private void onTestbedsXmlLocalFileBrowseButtonAction(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select the local Testbed Information File");

        // showOpenDialog returns null when the user cancels, and the current text and status are
        // then kept.
        File selectedFile = fileChooser.showOpenDialog(testbedsXmlLocalFileTextField.getScene().getWindow());
        if (selectedFile != null) {
            testbedsXmlLocalFileTextField.setText(selectedFile.getAbsolutePath());
            testTestbedsXmlLocalFile();
        }
    }

    /**
     * A malformed URL or a failed read gives ERROR and false. If the content is read but yields no
     * testbeds, the status is ERROR but the method still returns true. check() reads the field
     * status, not this result.
     */
    private boolean testTestbedsXmlUrl() {
        final URL url;
        try {
            url = new URL(testbedsXmlUrlTextField.getText());
        } catch (MalformedURLException e) {
            testbedsXmlUrlTextField.setStatus(TextFieldWithStatus.Status.ERROR);
            testbedsXmlUrlTextField.setStatusDetailString("Not a valid URL");
            return false;
        }
        try {
            // StoredTestbedInfo.load parses the stream. A null or empty list counts as invalid
            // content.
            final List<Testbed> testbeds = StoredTestbedInfo.load(url.openStream());
            if (testbeds == null || testbeds.isEmpty()) {
                testbedsXmlUrlTextField.setStatus(TextFieldWithStatus.Status.ERROR);
                testbedsXmlUrlTextField.setStatusDetailString("Content at URL is invalid");
                LOG.warn("Invalid content in remote testbeds.json \"" + url + "\"");
            } else {
                testbedsXmlUrlTextField.setStatus(TextFieldWithStatus.Status.OK);
                testbedsXmlUrlTextField.setStatusDetailString("");
            }
            return true;
        } catch (IOException e) {
            testbedsXmlUrlTextField.setStatus(TextFieldWithStatus.Status.ERROR);
            testbedsXmlUrlTextField.setStatusDetailString("IOException opening file: " + e.getMessage());
            LOG.warn("Failed to open user remote testbeds.json \"" + url + "\"", e);
            return false;
        }
    }

    /**
     * Same pattern as the URL test, but for a path. The field text is made into a File, so a
     * relative path resolves against the working directory.
     */
    private boolean testTestbedsXmlLocalFile() {
        final File file = new File(testbedsXmlLocalFileTextField.getText());
        // A missing file is reported before any parse is tried, with its own message.
        if (!file.exists()) {
            testbedsXmlLocalFileTextField.setStatus(TextFieldWithStatus.Status.ERROR);
            testbedsXmlLocalFileTextField.setStatusDetailString("File does not exist");
            LOG.warn("local testbeds.json \"" + file.getAbsolutePath() + "\" does not exist");
            return false;
        }
        try {
            final List<Testbed> testbeds = StoredTestbedInfo.load(file);
            if (testbeds == null || testbeds.isEmpty()) {
                testbedsXmlLocalFileTextField.setStatus(TextFieldWithStatus.Status.ERROR);
                testbedsXmlLocalFileTextField.setStatusDetailString("Invalid content in file");
                LOG.warn("Invalid content in user local testbeds.json \"" + file.getAbsolutePath() + "\"");
            } else {
                testbedsXmlLocalFileTextField.setStatus(TextFieldWithStatus.Status.OK);
                testbedsXmlLocalFileTextField.setStatusDetailString("");
            }
            return true;
        } catch (IOException e) {
            testbedsXmlLocalFileTextField.setStatus(TextFieldWithStatus.Status.ERROR);
            testbedsXmlLocalFileTextField.setStatusDetailString("IOException opening or reading file: " + e.getMessage());
            LOG.warn("Failed to open or read user local testbeds.json \"" + file.getAbsolutePath() + "\"", e);
            return false;
        }
    }

    @Override
    public boolean check() {
        // Only the selected source is checked. A bad URL does not block saving while the local
        // option is selected, and the reverse also holds.
        if (localTestbedXml.isSelected() &&
                !Objects.equals(testbedsXmlLocalFileTextField.getStatus(), TextFieldWithStatus.Status.OK)) {
            // The error dialog is owned by this pane's root, so it opens over the preferences
            // window.
            JFDialogs.create()
                    .owner(root)
                    .message("Please provide a valid Testbed Information File before saving.")
                    .showError();
            return false;
        }

        if (onlineTestbedXml.isSelected() &&
                !Objects.equals(testbedsXmlUrlTextField.getStatus(), TextFieldWithStatus.Status.OK)) {
            JFDialogs.create()
                    .owner(root)
                    .message("Please provide a valid Testbed Information URL before saving.")
                    .showError();
            return false;
        }

        return true;
    }

    @Override
    public boolean save() {
        // Nothing is written unless check() passes, so an invalid source is never half-saved
        // together with the ExoGENI options.
        if (!check())
            return false;

        // Each button is tested on its own rather than with else-if. The last selected button in
        // this order wins if more than one is selected.
        if (defaultTestbedsXml.isSelected())
            jFedPreferences.setString(CorePreferenceKey.PREF_TESTBEDS_JSON_SOURCE, "AUTO");

        if (builtinTestbedXml.isSelected())
            jFedPreferences.setString(CorePreferenceKey.PREF_TESTBEDS_JSON_SOURCE, "BUILTIN");

        if (localTestbedXml.isSelected())
            jFedPreferences.setString(CorePreferenceKey.PREF_TESTBEDS_JSON_SOURCE, "file:" + testbedsXmlLocalFileTextField.getText());

        if (onlineTestbedXml.isSelected())
            jFedPreferences.setString(CorePreferenceKey.PREF_TESTBEDS_JSON_SOURCE, testbedsXmlUrlTextField.getText());

        // ----------- ExoGENI specific options ---------------
        if (autoForceExoSM.isSelected())
            jFedPreferences.setString(CorePreferenceKey.PREF_TESTBEDSPECIFIC_EXOGENI_FORCE_EXOSM, "AUTO");

        // "YES" and "NO" are written here, and initialize() reads them back through
        // TextUtil.stringToBoolean.
        if (yesForceExoSM.isSelected())
            jFedPreferences.setString(CorePreferenceKey.PREF_TESTBEDSPECIFIC_EXOGENI_FORCE_EXOSM, "YES");

        if (noForceExoSM.isSelected())
            jFedPreferences.setString(CorePreferenceKey.PREF_TESTBEDSPECIFIC_EXOGENI_FORCE_EXOSM, "NO");

        if (bothRecoverExoGeni.isSelected())
            jFedPreferences.setString(CorePreferenceKey.PREF_TESTBEDSPECIFIC_EXOGENI_RECOVER_METHOD, "BOTH");

        if (singleRecoverExoGeni.isSelected())
            jFedPreferences.setString(CorePreferenceKey.PREF_TESTBEDSPECIFIC_EXOGENI_RECOVER_METHOD, "SINGLE");

        // Returns true once check() has passed and the selected values have been written.
        return true;
    }
}
