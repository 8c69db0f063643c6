/*
 * Provides the "GUI Editor" preferences sub pane, which chooses where the GUI editor config comes
 * from and edits a list of extra config flags. Four radio buttons choose default, built-in, a
 * local file or a URL; the file and URL rows are visible only while their radio is selected. Each
 * field's status is set by testing its content on focus loss, after browsing and when a stored
 * value is loaded. check relies on those statuses, so a file or URL that has not tested OK blocks
 * saving. save writes the choice back as one source string.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.preferences.subsections;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedExperimenterGuiConfigProvider;
import be.zalbera.ilabt.jfed.experimenter_gui.preferences.AbstractPreferencesSubPane;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ui.TextFieldWithStatus;
import be.zalbera.ilabt.jfed.preferences.CorePreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditorPane extends AbstractPreferencesSubPane {
	private static final Logger LOG= LoggerFactory.getLogger(EditorPane.class);

	@FXML private TextFieldWithStatus guiConfigsXmlUrlTextField;
	@FXML private HBox guiConfigsXmlUrlTextBox;
	@FXML private HBox guiConfigsXmlLocalFileBox;
	@FXML private TextFieldWithStatus guiConfigsXmlLocalFileTextField;
	@FXML private Button guiConfigsXmlLocalFileBrowseButton;
	@FXML private RadioButton defaultGuiConfigsXml;
	@FXML private RadioButton onlineGuiConfigXml;
	@FXML private RadioButton localGuiConfigXml;
	@FXML private RadioButton builtinGuiConfigXml;

	@FXML private BorderPane root;

	@FXML private Label extraGuiConfigsLabel;
	@FXML private Label extraGuiConfigsFlagsLabel;
	@FXML private TextField extraGuiConfigsFlagsField;

	private final JFedGuiPreferences jFedPreferences;
	
	@Override public Node getRoot() {
		return root;
	}

	@Inject
	EditorPane(JFedGuiPreferences jFedPreferences) {
		super("GUI Editor", true);
		this.jFedPreferences = jFedPreferences;
	}

	@FXML private void initialize(){
		// Each row's visibility follows its radio button, and managed follows visibility, so an
		// unchosen row neither shows nor takes space.
		guiConfigsXmlLocalFileBox.managedProperty().bind(guiConfigsXmlLocalFileBox.visibleProperty());
		guiConfigsXmlLocalFileBox.visibleProperty().bind(localGuiConfigXml.selectedProperty());
		guiConfigsXmlUrlTextBox.managedProperty().bind(guiConfigsXmlUrlTextBox.visibleProperty());
		guiConfigsXmlUrlTextBox.visibleProperty().bind(onlineGuiConfigXml.selectedProperty());

		// fields start in error status until their content has been tested
		guiConfigsXmlUrlTextField.setStatus(TextFieldWithStatus.Status.ERROR);
		guiConfigsXmlLocalFileTextField.setStatus(TextFieldWithStatus.Status.ERROR);
		// Gaining focus clears the marker while the user edits; losing focus re-tests, so the
		// status matches the text last left in the field.
		guiConfigsXmlLocalFileTextField.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			if(newValue) { // focus gained
				guiConfigsXmlLocalFileTextField.setStatus(TextFieldWithStatus.Status.NONE);
			}else{ // focus lost
				testGuiConfigsXmlLocalFile();
			}
		});
		guiConfigsXmlUrlTextField.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			if(newValue) { // focus gained
				guiConfigsXmlUrlTextField.setStatus(TextFieldWithStatus.Status.NONE);
			}else{ // focus lost
				testGuiConfigsXmlUrl();
			}
		});

		// AUTO or DEFAULT (any case) selects default, BUILTIN selects built-in, a "file:" prefix
		// selects a local file with the prefix stripped ("file:/tmp/g.xml" becomes "/tmp/g.xml"),
		// and anything else is treated as a URL. save writes default back as AUTO.
		String guiConfigsSourcePref = jFedPreferences.getString(CorePreferenceKey.PREF_GUICONFIG_SOURCE);
		if(guiConfigsSourcePref.equalsIgnoreCase("AUTO") || guiConfigsSourcePref.equalsIgnoreCase("DEFAULT")){
			defaultGuiConfigsXml.setSelected(true);
		} else if(guiConfigsSourcePref.equalsIgnoreCase("BUILTIN")){
			builtinGuiConfigXml.setSelected(true);
		} else if(guiConfigsSourcePref.startsWith("file:")){
			localGuiConfigXml.setSelected(true);
			guiConfigsXmlLocalFileTextField.setText(guiConfigsSourcePref.substring(5));
			// Testing at load lets a stored valid source start as OK, so check passes without the
			// user touching the field.
			testGuiConfigsXmlLocalFile();
		}else{
			onlineGuiConfigXml.setSelected(true);
			guiConfigsXmlUrlTextField.setText(guiConfigsSourcePref);
			testGuiConfigsXmlUrl();
		}

		// Stored flags are shown comma-joined, e.g. ["a","b"] as "a,b", the same format save
		// splits.
		extraGuiConfigsFlagsField.setText(
				jFedPreferences
						.getStringList(CorePreferenceKey.PREF_GUICONFIG_EXTRA_FLAGS)
						.stream().collect(Collectors.joining(","))
		);
		updateExtraGuiConfigsLabels();
	}

	/**
	 * Lists the extra config files under a header, then the overwrite files marked "(*)", plus a
	 * note explaining the mark when there are overwrite files. The label is hidden when both lists
	 * are empty.
	 */
	private void updateExtraGuiConfigsLabels() {
		List<File> extraFiles = JFedExperimenterGuiConfigProvider.getExtraGuiConfigFiles();
		List<File> overwriteFiles = JFedExperimenterGuiConfigProvider.getOverwriteGuiConfigFiles();

		extraGuiConfigsLabel.setText("The files below will be scanned for additional GUI editor config information:" +
						(extraFiles.isEmpty() ? "" : "\n  -  ") + extraFiles.stream().map(File::getAbsolutePath).collect(Collectors.joining("\n   - ")) +
						(overwriteFiles.isEmpty() ? "" : "\n  - (*) ") + overwriteFiles.stream().map(File::getAbsolutePath).collect(Collectors.joining("\n   - (*) ")) +
						(overwriteFiles.isEmpty() ? "" : "\n\nThe files marked with a (*) will overwrite information from other sources, the other files will never do this.")
		);
		extraGuiConfigsLabel.setVisible(!extraFiles.isEmpty() || !overwriteFiles.isEmpty());
	}

	@FXML private void onGuiConfigsXmlLocalFileBrowseButtonAction(ActionEvent actionEvent) {
		FileChooser dc = new FileChooser();
		dc.setTitle("Select the local Gui Editor Config Information File");
		// A null result means the dialog was cancelled, and the field is left unchanged.
		File selectedFile = dc.showOpenDialog(guiConfigsXmlLocalFileTextField.getScene().getWindow());
		if(selectedFile!=null){
			guiConfigsXmlLocalFileTextField.setText(selectedFile.getAbsolutePath());
			testGuiConfigsXmlLocalFile();
		}
	}

	/**
	 * The return value only reports whether the URL parsed and could be read; whether the content
	 * is valid is recorded in the field's status, which check uses. The whole stream is read in
	 * the calling thread.
	 */
	private boolean testGuiConfigsXmlUrl(){
		URL url;
		try {
			url = new URL(guiConfigsXmlUrlTextField.getText());
		} catch (MalformedURLException e) {
			guiConfigsXmlUrlTextField.setStatus(TextFieldWithStatus.Status.ERROR);
			guiConfigsXmlUrlTextField.setStatusDetailString("Not a valid URL");
			return false;
		}
		//all ok
		try{
			String content = IOUtils.streamToString(url.openStream(), "UTF-8");
			if(testGuiConfigsXmlContent(content)){
				guiConfigsXmlUrlTextField.setStatus(TextFieldWithStatus.Status.OK);
				guiConfigsXmlUrlTextField.setStatusDetailString("");
			}else {
				guiConfigsXmlUrlTextField.setStatus(TextFieldWithStatus.Status.ERROR);
				guiConfigsXmlUrlTextField.setStatusDetailString("Content at URL is invalid");
				LOG.warn("Invalid content in remote gui config \""+url+"\"");
			}
			return true;
		}catch(IOException e){
			guiConfigsXmlUrlTextField.setStatus(TextFieldWithStatus.Status.ERROR);
			guiConfigsXmlUrlTextField.setStatusDetailString("IOException opening file: "+e.getMessage());
			LOG.warn("Failed to open user remote gui config \""+url+"\"", e);
			return false;
		}
	}

	private boolean testGuiConfigsXmlLocalFile(){
		// An empty field gives File(""), which does not exist, so it fails here.
		File file = new File(guiConfigsXmlLocalFileTextField.getText());
		if(!file.exists()) {
			guiConfigsXmlLocalFileTextField.setStatus(TextFieldWithStatus.Status.ERROR);
			guiConfigsXmlLocalFileTextField.setStatusDetailString("File does not exist");
			LOG.warn("local gui config \""+file.getAbsolutePath()+"\" does not exist");
			return false;
		}
		try {
			String content = IOUtils.fileToString(file);
			if(testGuiConfigsXmlContent(content)){
				guiConfigsXmlLocalFileTextField.setStatus(TextFieldWithStatus.Status.OK);
				guiConfigsXmlLocalFileTextField.setStatusDetailString("");
			}else {
				guiConfigsXmlLocalFileTextField.setStatus(TextFieldWithStatus.Status.ERROR);
				guiConfigsXmlLocalFileTextField.setStatusDetailString("Invalid content in file");
				LOG.warn("Invalid content in user local gui config \""+file.getAbsolutePath()+"\"");
			}
			return true;
		}catch(IOException e){
			guiConfigsXmlLocalFileTextField.setStatus(TextFieldWithStatus.Status.ERROR);
			guiConfigsXmlLocalFileTextField.setStatusDetailString("IOException opening file: "+e.getMessage());
			LOG.warn("Failed to open user local gui config \""+file.getAbsolutePath()+"\"", e);
			return false;
		}
	}

	// not perfect check, but better than nothing
	private boolean testGuiConfigsXmlContent(String content){
		// Only looks for the substring "<authorities", so text containing "<authorities>" passes
		// without being parsed as XML.
		return content.contains("<authorities");
	}

	@Override
	public boolean check() {
		// Uses the statuses from the last tests rather than re-testing; a field whose radio is not
		// selected is ignored.
		if(localGuiConfigXml.isSelected() && guiConfigsXmlLocalFileTextField.getStatus() != TextFieldWithStatus.Status.OK){
			JFDialogs.create()
					.owner(root)
					.message("Please provide a valid Gui Editor Config Information File before saving.")
					.showError();
			return false;
		}
		if(onlineGuiConfigXml.isSelected() && guiConfigsXmlUrlTextField.getStatus() != TextFieldWithStatus.Status.OK){
			JFDialogs.create()
					.owner(root)
					.message("Please provide a valid Gui Editor Config Information URL before saving.")
					.showError();
			return false;
		}
		assert(extraGuiConfigsFlagsField.getText() != null);
		// After trimming, rejects a space with a non-comma character on both sides: "a b" and "a
		// b" fail, while "a, b" and "a ,b" pass.
		if(extraGuiConfigsFlagsField.getText().trim().matches(".*[^,] [^,].*")){
			JFDialogs.create()
					.owner(root)
					.message("Extra fields should not contain spaces. It should be a comma seperated list.")
					.showError();
			return false;
		}
		return true;
	}

	@Override
	public boolean save() {
		// Re-running check means nothing is written when validation fails, even when save is
		// called on its own.
		if(!check())
			return false;

		// Default is stored as AUTO; the local file gets the "file:" prefix back so initialize can
		// recognise it; a URL is stored as typed.
		if(defaultGuiConfigsXml.isSelected()) {
			jFedPreferences.setString(CorePreferenceKey.PREF_GUICONFIG_SOURCE, "AUTO");
		}
		if(builtinGuiConfigXml.isSelected()) {
			jFedPreferences.setString(CorePreferenceKey.PREF_GUICONFIG_SOURCE, "BUILTIN");
		}
		if(localGuiConfigXml.isSelected()) {
			jFedPreferences.setString(CorePreferenceKey.PREF_GUICONFIG_SOURCE, "file:"+guiConfigsXmlLocalFileTextField.getText());
		}
		if(onlineGuiConfigXml.isSelected()) {
			jFedPreferences.setString(CorePreferenceKey.PREF_GUICONFIG_SOURCE, guiConfigsXmlUrlTextField.getText());
		}

		// Splits on commas, trims each part and drops blanks, so " a, ,b " becomes ["a","b"]; an
		// empty result clears the preference instead of storing an empty list.
		final List<String> extraFlags = Arrays.asList(extraGuiConfigsFlagsField.getText().trim().split(",")).stream().map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
		if(!extraFlags.isEmpty())
			jFedPreferences.setStringList(CorePreferenceKey.PREF_GUICONFIG_EXTRA_FLAGS, extraFlags);
		else
			jFedPreferences.clear(CorePreferenceKey.PREF_GUICONFIG_EXTRA_FLAGS);

		return true;
	}
}
