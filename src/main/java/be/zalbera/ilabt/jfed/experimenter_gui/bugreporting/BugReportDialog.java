/*
 * Runs a step-by-step bug report dialog. Up to four question steps (kind of report, what it is
 * about, which testbed, public sharing) lead to a details form. The form then goes to a server, or
 * to a file, on a background thread. initialize links the form fields to the shared
 * BugReportComposer. Each onPartX handler records a choice, sets currentPart to the next step and
 * calls showPart to swap the visible nodes. onPartFour copies all choices into the composer and
 * fills in the subject and header. The save and submit actions first validate, then run a Task
 * whose outcome closes the dialog or re-enables it.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import be.zalbera.ilabt.jfed.bugreport.BugReport;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ResourceCell;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.SceneAwareController;
import be.zalbera.ilabt.jfed.experimenter_gui.util.StringConverters;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.util.OSDetector;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.controlsfx.dialog.CommandLinksDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @formatter:off
 */
public class BugReportDialog implements SceneAwareController {

	/**
	 * onPartFour maps these names onto BugReport.ReportType with valueOf, so each constant here
	 * needs a ReportType constant of exactly the same name, or an IllegalArgumentException is
	 * thrown.
	 */
	private enum Part1Choice {QUESTION, FEATURE, BUG, OTHER}

	/**
	 * Mapped onto BugReport.ReportTarget by name in onPartFour, so the names must match that
	 * enum's constants.
	 */
	private enum Part2Choice {JFED, TESTBED, OTHER}
	private static final Logger LOG = LoggerFactory.getLogger(BugReportDialog.class);
	private static final String BUGREPORT_EXTENSION = ".xml";

	private final BugReportComposer bugReportComposer;
	private final JFedGuiPreferences jFedPreferences;
	private final JFedGuiConfig jFedGuiConfig;
	private final TestbedInfoSource testbedInfoSource;


	/**
	 * Read only by fetchScreenshot, when the user asks to paste an image as the screenshot.
	 */
	private final Clipboard systemClipboard = Clipboard.getSystemClipboard();
	/**
	 * True while a save or submit task runs. Through the bindings in initialize it disables both
	 * action buttons and shows the progress indicator.
	 */
	private final BooleanProperty submitting = new SimpleBooleanProperty(false);

	@FXML
	private BorderPane root;
	@FXML private StackPane centerStack;
	@FXML private Label titleLabel;
	@FXML
	private Pane reportTypePane;
	@FXML
	private Pane reportDetailsPane;

	@FXML private TextField subjectTextField;
	@FXML private TextArea headerTextArea;

	@FXML private Label descriptionLabel;
	@FXML
	private TextArea descriptionTextArea;
	@FXML
	private TextField versionTextField;
	@FXML
	private TextField environmentTextField;
	@FXML
	private TextField credentialsTextField;
	@FXML
	private TextField emailTextField;
	@FXML private Button saveToFileButton;
	@FXML private Button submitButton;
	@FXML private Button cancelButton;
	@FXML
	private Label includedCallsLabel;
	@FXML
	private ProgressIndicator submitProgressIndicator;
	@FXML
	private Label progressLabel;
	@FXML
	private StackPane screenshotStackPane;
	@FXML
	private CheckBox includeScreenshotCheckBox;
	@FXML
	private ImageView screenshotImageView;
	@FXML
	private Button pasteScreenshotButton;

	/**
	 * Holds the running task so onCancelAction can cancel it. It is set back to null when the task
	 * succeeds or fails.
	 */
	private javafx.concurrent.Task<Integer> reportTask = null;
	/**
	 * get() is called on every submit, so each server task is built with a newly provided client
	 * configuration.
	 */
	@Inject @javax.inject.Named("clientAuthWebApiConfig") javax.inject.Provider<be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientConfig> webApiConfigProvider;

	/**
	 * onPartOne tells these buttons apart by comparing the event source to each field by
	 * reference.
	 */
	@FXML BugReportQuestionButton part1Question;
	@FXML BugReportQuestionButton part1Feature;
	@FXML BugReportQuestionButton part1Bug;
	@FXML BugReportQuestionButton part1Other;

	@FXML BugReportQuestionButton part2jFed;
	@FXML BugReportQuestionButton part2Testbed;
	@FXML BugReportQuestionButton part2Other;


	/**
	 * The testbed step: its label, a combo box of servers and a confirm button that fires
	 * onPartThree.
	 */
	@FXML Label part3label;
	@FXML ComboBox<Server> part3Combobox;
	@FXML Button part3ok;

	/**
	 * Its selection becomes part4Choice. onPartOne preselects it: on for QUESTION and OTHER, off
	 * for FEATURE and BUG.
	 */
	@FXML CheckBox part4AllowPublic;
	@FXML Label part4note;
	@FXML Button part4ok;

	//State
	private int currentPart = 1;
	/**
	 * Along with currentPart (1 to 5), this builds up the header text across the steps. Each step
	 * appends a line, except that choosing BUG in part 2 replaces it entirely.
	 */
	private String fullChoiceText = "";
	/**
	 * Prefix for the subject field; onPartFour adds a placeholder after it.
	 */
	private String subjectChoiceText = "";

	//Results
	private Part1Choice part1Choice;
	/**
	 * Stays null when FEATURE jumps straight from part 1 to part 4. onPartFour then reports the
	 * target as JFED.
	 */
	private Part2Choice part2Choice;
	private Server part3Choice; //Can be null when not related to a specific testbed
	/**
	 * Null until onPartFour runs; it is unboxed there, so it must be set before use.
	 */
	private Boolean part4Choice;



	//Constructor
	@Inject
	BugReportDialog(BugReportComposer bugReportComposer,
					JFedGuiPreferences jFedPreferences,
					JFedGuiConfig jFedGuiConfig,
					TestbedInfoSource testbedInfoSource) {
		this.bugReportComposer = bugReportComposer;
		this.jFedPreferences = jFedPreferences;
		this.jFedGuiConfig = jFedGuiConfig;
		this.testbedInfoSource = testbedInfoSource;
	}


	//Init
	@FXML
	private void initialize() {
		// The composer's description and email track the form in both directions. The subject
		// flows only from the text field into the composer. Version, environment, reporter URN and
		// call count only flow out to read-only displays.
		submitButton.disableProperty().bind(submitting);
		saveToFileButton.disableProperty().bind(submitting);
		submitProgressIndicator.visibleProperty().bind(submitting);
		descriptionTextArea.textProperty().bindBidirectional(bugReportComposer.descriptionProperty());
		emailTextField.textProperty().bindBidirectional(bugReportComposer.emailProperty());
		bugReportComposer.subjectProperty().bind(subjectTextField.textProperty());
		bugReportComposer.ensurePreparationStarted();
		versionTextField.textProperty().bind(bugReportComposer.versionProperty());
		environmentTextField.textProperty().bind(bugReportComposer.environmentProperty());
		credentialsTextField.textProperty().bind(bugReportComposer.reporterUrnProperty());
		// Shows the composer's call count. For example, a count of 12 displays as "12 calls".
		includedCallsLabel.textProperty().bind(Bindings.format("%d calls", bugReportComposer.callsCountProperty()));
		// Because this is bidirectional, clearing the image view also clears the composer's
		// screenshot.
		screenshotImageView.imageProperty().bindBidirectional(bugReportComposer.screenshotProperty());
		screenshotImageView.fitWidthProperty().bind(screenshotStackPane.widthProperty());
		screenshotImageView.fitHeightProperty().bind(screenshotStackPane.heightProperty());

		// This invalidation listener also fires when the image becomes null, so it only reacts to
		// a real image. It checks and enables the checkbox and hides the paste button.
		screenshotImageView.imageProperty().addListener((observable) -> {
			if (screenshotImageView.getImage() != null) {
				includeScreenshotCheckBox.setSelected(true);
				includeScreenshotCheckBox.setDisable(false);
				pasteScreenshotButton.setVisible(false);
			}
		});

		// The checkbox is only enabled once an image is present. So clicking it (which unchecks
		// it) drops the screenshot and disables the box again, and shows the paste button so a new
		// one can be fetched.
		includeScreenshotCheckBox.setOnAction(event -> {
			screenshotImageView.setImage(null);
			includeScreenshotCheckBox.setDisable(true);
			pasteScreenshotButton.setVisible(true);
		});


		reportTypePane.getStylesheets().add(
				CommandLinksDialog.class.getResource("dialogs.css")
						.toExternalForm());

		// Matches the visibility showPart sets for part 1, so only the first question's node shows
		// at start.
		part1Question.setVisible(true);
		part2jFed.setVisible(false);
		part3label.setVisible(false);
		part4AllowPublic.setVisible(false);
		centerStack.requestLayout();

		//Prepare the testbeds combobox
		testbedInfoSource.getServers().stream()
				.sorted(Comparator.comparing(Server::getName).thenComparing(Server::getId))
				.forEach(part3Combobox.getItems()::add);
		// The items were added sorted by name, with ties broken by id. The converter gives the
		// display text, and both the list and button cells are ResourceCells.
		part3Combobox.setConverter(StringConverters.SERVER_STRING_CONVERTER);
		part3Combobox.setCellFactory(listView -> new ResourceCell(null, jFedGuiConfig));
		// The button cell uses an instance initializer on ResourceCell's inherited nameLabel and
		// container. It forces black text and zero padding for the closed combo box.
		part3Combobox.setButtonCell(new ResourceCell(null, jFedGuiConfig){
			{
				nameLabel.setTextFill(Color.BLACK);//Override
				container.setPadding(new Insets(0, 0, 0, 0));
			}

			@Override
			protected void updateItem(Server item, boolean empty) {
				super.updateItem(item, empty);
				LOG.debug("part3Combobox ButtonCell updateItem(" + (item == null?"null":item.getId() + " - " + item.getName()) + ", " + empty + ")");
			}
		});
	}


	//Actions
	private void showPart() {
		// currentPart must be between 1 and 5; anything else throws. Parts 1 to 4 show one
		// question node inside reportTypePane. Part 5 hides every question node and switches to
		// the details pane and submit button.
		if (currentPart <= 0 || currentPart > 5) {
			throw new RuntimeException("Invalid current part " + currentPart);
		}

		//Show/hide appropriate node
		part1Question.setVisible(currentPart == 1);
		part2jFed.setVisible(currentPart == 2);
		part3label.setVisible(currentPart == 3);
		part4AllowPublic.setVisible(currentPart == 4);

		if ((currentPart >= 1) && (currentPart <= 4)) {
			reportTypePane.setVisible(true);
			reportDetailsPane.setVisible(false);
			submitButton.setVisible(false);
		}

		if (currentPart == 5) {
			reportTypePane.setVisible(false);
			reportDetailsPane.setVisible(true);
			submitButton.setVisible(true);
			centerStack.requestLayout();
		}
	}

    public void onPartOne(ActionEvent e){
		// Each branch sets the report kind, the default for the public-sharing checkbox, the
		// header and subject text, the dialog labels and the next step. FEATURE skips ahead to
		// part 4, since it is always about jFed. The other three continue to part 2.
		if(e.getSource() == part1Question) { part1Choice = Part1Choice.QUESTION; part4AllowPublic.setSelected(true); fullChoiceText = "This is a Question."; subjectChoiceText = "Question: "; titleLabel.setText("Question"); descriptionLabel.setText("Question:");  part4note.setText("You are totally free in this choice.\nOften, it can be very helpful for others to see your question/answer."); currentPart = 2;}
		if(e.getSource() == part1Feature) { part1Choice = Part1Choice.FEATURE; part4AllowPublic.setSelected(false); fullChoiceText = "This is a jFed Feature Request."; subjectChoiceText = "jFed Feature Request: "; titleLabel.setText("jFed Feature Request"); descriptionLabel.setText("jFed Feature Request:"); part4note.setText("You are totally free in this choice.\njFed feature requests can sometimes be relevant to share with the list."); currentPart = 4;}
		if(e.getSource() == part1Bug)     { part1Choice = Part1Choice.BUG; part4AllowPublic.setSelected(false); fullChoiceText = "This is a Problem and/or Bug Report."; subjectChoiceText = "Bug/Problem Report: "; titleLabel.setText("Problem/Bug Report"); descriptionLabel.setText("Bug description:\n(Please include: expected outcome, steps to reproduce)"); part4note.setText("You are totally free in this choice.\njFed bug reports and/or testbed problems can sometimes be relevant to share with the list."); currentPart = 2;}
		if(e.getSource() == part1Other)   { part1Choice = Part1Choice.OTHER; part4AllowPublic.setSelected(true); fullChoiceText = "This is Feedback."; subjectChoiceText = "Feedback: "; titleLabel.setText("Feedback"); descriptionLabel.setText("Feedback:"); part4note.setText("You are totally free in this choice."); currentPart = 2;}
		// Only reached when no branch matched and no earlier choice exists. currentPart is then
		// unchanged, so showPart redisplays part 1.
		if(part1Choice == null){
			part1Choice = Part1Choice.OTHER;
			LOG.error("onPartOne() -> Unknown event source! falling back to part1Choice = Part1Choice.OTHER. e.getSource()={}", e.getSource());
		}
		showPart();
	}

	public void onPartTwo(ActionEvent e){
		// jFed needs no testbed, so it jumps to part 4. For a BUG, the header is replaced rather
		// than appended to, so it reads "This is a jFed Bug Report." without the part 1 line.
		if(e.getSource() == part2jFed){ part2Choice = Part2Choice.JFED; fullChoiceText += "\nThis is about the jFed Experimenter GUI.";
			if(part1Choice == Part1Choice.BUG){
				fullChoiceText = "This is a jFed Bug Report.";
				subjectChoiceText = "jFed Bug Report: ";
				titleLabel.setText("jFed Bug Report");
			    descriptionLabel.setText("Bug description:\n(Please include: expected outcome, steps to reproduce)");
			}
			currentPart = 4;
		}
		// Testbed goes on to part 3 to pick the server. A BUG is relabelled as a testbed problem
		// report, again replacing the header built so far.
		if(e.getSource() == part2Testbed) { part2Choice = Part2Choice.TESTBED; fullChoiceText += "\nThis is about a Testbed.";
			if(part1Choice == Part1Choice.BUG){
				fullChoiceText = "This is a Testbed Problem Report.";
				subjectChoiceText = "Testbed Problem Report: ";
				titleLabel.setText("Testbed Problem Report");
			    descriptionLabel.setText("Problem description:\n(Please include: expected outcome, steps to reproduce)");
			}
			currentPart = 3;
		}
		// OTHER adds nothing to the header but still offers the testbed step.
		if(e.getSource() == part2Other){   part2Choice = Part2Choice.OTHER;
			currentPart = 3;
		}
		// Same fallback as in onPartOne. currentPart stays 2 when the source is unknown.
		if(part2Choice == null){
			part2Choice = Part2Choice.OTHER;
			LOG.error("onPartTwo() -> Unknown event source! falling back to part1Choice = Part2Choice.OTHER. e.getSource()={}", e.getSource());
		}
		showPart();
	}

	public void onPartThree(ActionEvent e){
		// Confirming with nothing selected is allowed. The report then lists no related testbeds,
		// and no testbed line is added to the header.
		if(part3Combobox.getSelectionModel().isEmpty()){
			part3Choice = null;
		}
		else {
			part3Choice = part3Combobox.getSelectionModel().getSelectedItem();
			fullChoiceText += "\nThis is about the " + part3Choice.getName() + " Testbed";
		}
		currentPart = 4;
		showPart();
	}

	public void onPartFour(ActionEvent e){
		part4Choice = part4AllowPublic.isSelected();
		// This pushes every choice into the composer at once. For example, FEATURE with no part 2
		// gives type FEATURE and target JFED, and a chosen server becomes a one-element list
		// holding its default component manager URN.
		bugReportComposer.setReportType(BugReport.ReportType.valueOf(part1Choice.name()));
		bugReportComposer.setReportTarget(part2Choice == null ? BugReport.ReportTarget.JFED : BugReport.ReportTarget.valueOf(part2Choice.name()));
		bugReportComposer.setRelatedTestbeds(part3Choice == null ? Collections.emptyList() : Collections.singletonList(part3Choice.getDefaultComponentManagerAsGeniUrn()));
		bugReportComposer.setPostOnPublicList(part4Choice);
		if(part4Choice){
			fullChoiceText +=  "\nThis information was shared on the public fed4fire experimenter mailinglist.";
		}
		else{
			fullChoiceText +=  "\nThis information was not shared on the public fed4fire experimenter mailinglist.";
		}
		// The subject gets a placeholder after the type prefix, for example "Question: YOUR
		// SUBJECT HERE". The composer's subject follows through the binding.
		subjectTextField.setText(subjectChoiceText + "YOUR SUBJECT HERE");
		// Fixes the header text shown on the details form. Going back to earlier steps is not
		// possible, because currentPart only moves forward.
		headerTextArea.setText("This message was sent from the jFed Experimenter GUI.\n\n" + fullChoiceText);
		currentPart = 5;
		showPart();
	}


    // When user click on the Save as Report button
	@FXML
	private void onSaveToFileAction() {
		// Validation runs before any file dialog opens. An invalid form shows an error and saves
		// nothing.
		if (!checkValidity()) {
			return;
		}

		FileChooser fc = new FileChooser();
		fc.setTitle("Save Bug Report");
		fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Bug Report (*..xml)", "*.xml"));
		// All three specifiers read the same Date argument, giving a name made of the ISO date,
		// then the hour and minute.
		fc.setInitialFileName(String.format("BugReport-%1$tF-%1$tH-%1$tM.xml", new Date()));

		if (System.getProperty("user.home") != null){
			fc.setInitialDirectory(new File(System.getProperty("user.home")));
		}
		// The saved request-RSpec folder preference, if it exists on disk, replaces the home
		// directory as the starting folder.
		if (jFedPreferences.containsPreference(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST)) {
			final File dir = new File(jFedPreferences.getString(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST));
			if (dir.exists()) {
				fc.setInitialDirectory(dir);
			}
		}

		// showSaveDialog returns null when the user cancels, and then no task starts.
		final File file = fc.showSaveDialog(submitButton.getScene().getWindow());
		if (file != null) {
			final BugReportToFileTask bugReportToFileTask = new BugReportToFileTask(bugReportComposer, file);
			this.startAndShowBugReportTask(bugReportToFileTask);
		}
	}

    // When user click on the Report Bug button
	@FXML
	private void onSubmitAction() {
		if (!checkValidity()) {
			return;
		}

		// Server submission shares the same validation and task handling as saving to a file. Only
		// the task type differs.
		final BugReportToServerTask bugReportToServerTask = new BugReportToServerTask(bugReportComposer, webApiConfigProvider.get());
		this.startAndShowBugReportTask(bugReportToServerTask);
	}

	/**
	 * The checks run in order, and only the first failure is reported: missing description, then
	 * missing email, then a badly formed email.
	 */
	private boolean checkValidity() {
		if ((descriptionTextArea == null) || (descriptionTextArea.getText() == null) || (descriptionTextArea.getText().isEmpty())) {
			JFDialogs.create().owner(submitButton.getScene().getWindow()).message("Please fill in a description to submit a bug report.").masthead(
					"Description is a mandatory field").showError();
			return false;
		}
		if ((emailTextField.getText() == null) || (emailTextField.getText().isEmpty())) {
			JFDialogs.create().owner(submitButton.getScene().getWindow()).message("You must provide an email address on which we can contact you").masthead(
					"Email is a mandatory field").showError();
			return false;
		}
		if (!isValidEmailAddress(emailTextField.getText())) {
			JFDialogs.create().owner(submitButton.getScene().getWindow()).message("Your email address is invalid. Please check your input!").masthead(
					"Email is a mandatory field").showError();
			return false;
		}
		return true;
	}

	private static boolean isValidEmailAddress(String email) {
		final String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
		final java.util.regex.Pattern p = java.util.regex.Pattern.compile(ePattern);
		final java.util.regex.Matcher m = p.matcher(email);
		return m.matches();
	}


	/**
	 * The caller must already have validated the form. Setting submitting disables the action
	 * buttons, and the progress label and indicator follow the task's message and progress until
	 * it finishes.
	 */
	private void startAndShowBugReportTask(javafx.concurrent.Task<Integer> bugReportTask) {
		this.reportTask = bugReportTask;
		submitting.set(true);
		progressLabel.textProperty().bind(bugReportTask.messageProperty());
		submitProgressIndicator.progressProperty().bind(bugReportTask.progressProperty());

		// Task handlers run on the JavaFX application thread, so dialogs and closing the stage are
		// allowed here. Only a server task's message includes its returned Integer.
		bugReportTask.setOnSucceeded(event -> {
			JFDialogs.create().owner(submitButton.getScene().getWindow()).message(bugReportTask instanceof BugReportToServerTask ? "Bug report " + bugReportTask.getValue() + " was sent." : "The bug report was saved.").masthead("Bug report result").title(null).showInformation();
			reportTask = null;
			close();
		});

		// Resetting submitting re-enables the buttons so the user can retry or save to a file
		// instead.
		bugReportTask.setOnFailed(event -> {
			JFDialogs.create().owner(submitButton.getScene().getWindow()).message("An error occurred while sending the bug report. Are you connected to the internet?").masthead(
					"Error while sending bug report").title("Error while sending bug report").showException(bugReportTask.getException());
			submitting.set(false);
			// The label must be unbound before setText, because JavaFX rejects setting a bound
			// property.
			progressLabel.textProperty().unbind();
			progressLabel.setText("Processing bug report failed");
			submitProgressIndicator.progressProperty().unbind();
			reportTask = null;
		});

		// The task runs on a plain new thread, keeping the UI responsive. The only link back is
		// through the handlers and bindings above.
		new Thread(bugReportTask).start();
	}

	private void close() {
		// Any node of this dialog gives its window; cancelButton is used because it is always
		// present.
		final Stage stage = (Stage) this.cancelButton.getScene().getWindow();
		if (stage != null) {
			stage.close();
		}
	}

	@FXML
	private void onCancelAction() {
		// Cancels the running task, if any, before closing, so a task that was mid-submit does not
		// later report success to a closed dialog.
		if (reportTask != null) {
			reportTask.cancel();
		}
		close();
	}

	/**
	 * F10 with no modifiers toggles the save-to-file button, so the button can be hidden or
	 * revealed from the keyboard.
	 */
	@Override
	public void registerScene(Scene scene) {
		scene.getAccelerators().put(
				new KeyCodeCombination(KeyCode.F10, new KeyCombination.Modifier[0]),
				() -> saveToFileButton.setVisible(!saveToFileButton.isVisible()));
	}

	@FXML
	private void fetchScreenshot() {
		// A clipboard image sets the view, which fires the listener from initialize to check the
		// checkbox and hide the paste button.
		if (systemClipboard.hasImage()) {
			screenshotImageView.setImage(systemClipboard.getImage());
		} else {
			// When no image is present, the help text is picked by detected OS. Windows and macOS
			// get their own keys, and every other OS gets the Linux desktop hints.
			String osSpecificHelpmessage = "";
			OSDetector.OS currentOS = OSDetector.findOS();
			if (currentOS == OSDetector.OS.WIN) {
				osSpecificHelpmessage = "\t- Press 'Print Screen'/ 'Prnt Scrn' / 'PrtScn',\n" +
						"\t- Press ALT+'Print Screen' if you only want to make a picture of the active window.";
			} else if (currentOS == OSDetector.OS.MAC) {
				osSpecificHelpmessage = "\t- Press Command-Control-Shift-3 for the whole screen,\n" +
						"\t- Press Command-Control-Shift-4 if you want to select a specific area of your screen first,\n" +
						"\t- Press Command-Control-Shift-4 followed by Space if you want to select a specific window.";
			} else {
				osSpecificHelpmessage = "\t- On Ubuntu: press CTRL+'PrtScn'\n" +
						"\t- On KDE: press 'PrtScn'\n" +
						"\t- On Gnome: execute 'gnome-screenshot -a -c'";
			}
			JFDialogs.create()
					.message("The clipboard doesn't contain an image at the moment. To include a screenshot in the bugreport, make a screenshot of the relevant windows, then press the button in the Bug Report dialog.\n\nTo make a screenshot and store it on the clipboard: \n" + osSpecificHelpmessage)
					.masthead("Fetching screenshot from clipboard failed")
					.showError();
		}
	}

}
