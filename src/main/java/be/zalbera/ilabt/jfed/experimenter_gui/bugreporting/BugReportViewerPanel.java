/*
 * Shows one bug report in a viewer whose controls are injected from the panel's FXML, taking the
 * report's text from a URL, from a chosen file or from a start URL set before loading. showReport
 * picks a parser by the report's format, then copies the parsed report into the text fields, the
 * API call history, the slice summary, the debug log list, the connectivity tests, the screenshot
 * tab and the stitching report combo box. The debug log list is wrapped in a FilteredList whose
 * predicate is rebuilt from the level choice, the thread overview checkbox and the search field
 * whenever any of them changes. The API call cache is passed to both report readers and to the
 * stitching report writer.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsCache;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.ui.javafx.log_gui.LogHistoryPanel;
import be.zalbera.ilabt.jfed.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BugReportViewerPanel {
    private static final Logger LOG = LoggerFactory.getLogger(BugReportViewerPanel.class);
    public final static String BUG_REPORT_VIEWER_FXML = "BugReportViewerPanel.fxml";

    /**
     * Holds the URL of the report being viewed; both fetchReport overloads and openReport go
     * through it, and the service report reader receives its text as the report's source.
     */
    @FXML private TextField reportChooserTextField;

    @FXML private TextArea descriptionTextArea;
    @FXML private TextField versionTextField;
    @FXML private TextField environmentTextField;
    @FXML private TextField credentialsTextField;
    @FXML private TextField emailTextField;
    @FXML private Label includedCallsLabel;
    @FXML private TextArea loggedInUserTextArea;
    @FXML private TextArea preferencesTextArea;
    @FXML private TextArea slicesTextArea;
    @FXML private LogHistoryPanel logHistoryPanel;

    @FXML private CheckBox showThreadOverviewCheckBox;
    @FXML private ChoiceBox<LogView.Level> filterLevelChoicebox;
    @FXML private CheckBox showTimestamp;
    @FXML private CheckBox showThreadname;
    @FXML private CheckBox showLevel;
    @FXML private LogView debugLogs;
    /**
     * Null until the first report with log lines is shown; each such report replaces it with a new
     * list over its lines.
     */
    private FilteredList<LogLine> filteredLogLines;
    @FXML private TextField searchDebugField;

    @FXML private ConnectivityTestTable connectivityTestTable;

    @FXML private ComboBox<SerializableJobReport> stitchingReportComboBox;
    @FXML private WebView stitchingReportWebView;
    @FXML private ImageView screenshotImageView;
    @FXML private Tab screenshotTab;



    /**
     * Passed to the report readers and the stitching report writer; the standalone viewer binds it
     * to a disk-backed singleton.
     */
    private final ApiCallDetailsCache cache;

    @Inject
    public BugReportViewerPanel(ApiCallDetailsCache cache) {
        this.cache = cache;
    }

    /**
     * Lets a URL be supplied before FXML injection has run; initialize fetches it once the
     * controls exist.
     */
    private String startReport;

    @FXML
    private void initialize() {
        LOG.debug("Bug Report Viewer initialize");

        logHistoryPanel.setAutoShowLast(false);
        logHistoryPanel.setAuthShowLastVisible(false);

        // This fetch runs before the level choice box gets its items. The filter predicate built
        // here therefore sees an empty selection and skips level filtering until a level is
        // selected.
        if (startReport != null) {
            try {
                fetchReport(startReport);
            } catch (IOException e) {
                LOG.error("Failed to fetch startReport \"" + startReport + "\"", e);
            }
        }

        // Labels each stitching report by the start of its first job state, or marks it empty when
        // it has no job states.
        stitchingReportComboBox.setCellFactory(TextFieldListCell.forListView(new StringConverter<SerializableJobReport>() {
            @Override
            public String toString(SerializableJobReport r) {
                if (r == null)
                    return "";
                if (r.getJobStateReports().isEmpty())
                    return "empty StitchingReport";
                return "StitchingReport @ " + r.getJobStateReports().get(0).getStart();
            }

            @Override
            public SerializableJobReport fromString(String s) {
                throw new RuntimeException("not needed");
            }
        }));

        // Selecting a report renders it to HTML through the writer and loads that into the web
        // view; an empty selection loads a "No Report" placeholder instead.
        stitchingReportComboBox.setOnAction(event -> {
            final SerializableJobReport r = stitchingReportComboBox.getSelectionModel().getSelectedItem();
            if (r == null) {
                final WebEngine webEngine = stitchingReportWebView.getEngine();
                webEngine.loadContent("<html><body><p>No Report</p></body></html>");
            } else {
                SerializableStitchingJobReportWriter writer = new SerializableStitchingJobReportWriter(r, cache);

                final String html = writer.toHtmlString(false);

                final WebEngine webEngine = stitchingReportWebView.getEngine();
                webEngine.loadContent(html);
            }
        });

        debugLogs.showTimestampProperty().bind(showTimestamp.selectedProperty());
        debugLogs.showThreadnameProperty().bind(showThreadname.selectedProperty());
        debugLogs.showLevelProperty().bind(showLevel.selectedProperty());

        // Levels are listed in enum order and TRACE, the first, is selected, so every level passes
        // the filter by default.
        filterLevelChoicebox.getItems().setAll(LogView.Level.values());
        filterLevelChoicebox.getSelectionModel().selectFirst();
        filterLevelChoicebox.getSelectionModel().selectedItemProperty().addListener(observable -> updateDebugLogFilters());

        searchDebugField.textProperty().addListener(event -> updateDebugLogFilters());
        showThreadOverviewCheckBox.selectedProperty().addListener(observable -> updateDebugLogFilters());
    }

    /**
     * Needs filteredLogLines, which showReport creates, so it does nothing until a report has been
     * shown. A blank search disables text matching. Otherwise the untrimmed, lowercased text is
     * matched case-insensitively against the class name or the message.
     */
    private void updateDebugLogFilters() {
        if (filteredLogLines == null)
            return;
        final String searchString = searchDebugField.getText().trim().isEmpty() ? null : searchDebugField.getText().toLowerCase();

        filteredLogLines.setPredicate(logLine -> {
            if (logLine == null)
                return false;

            // Hides lines whose level is below the selected one by enum order. For example, with
            // WARN (ordinal 3) selected, a DEBUG line (ordinal 1) is dropped because 1 < 3.
            if (!filterLevelChoicebox.getSelectionModel().isEmpty() && LogView.Level.valueOf(logLine.getLevel()).ordinal() < filterLevelChoicebox.getSelectionModel().getSelectedItem().ordinal())
                return false;

            // Thread overview lines are recognised only by this message prefix, and they stay
            // hidden unless the checkbox is ticked.
            if (!showThreadOverviewCheckBox.isSelected() && logLine.getMessage() != null && logLine.getMessage().startsWith("Thread Overview"))
                return false;

            return searchString == null ||
                    (logLine.getClassName() != null && logLine.getClassName().toLowerCase().contains(searchString)) ||
                    (logLine.getMessage() != null && logLine.getMessage().toLowerCase().contains(searchString));
        });
    }

    /**
     * Before FXML injection the text field is still null, so the URL is only stored and initialize
     * fetches it. After injection the report is fetched at once.
     */
    public void setStartReport(String urlString) throws IOException {
        startReport = urlString;

        if (reportChooserTextField != null) {
            fetchReport(startReport);
        }
    }

    public void fetchReport(final String urlString) throws IOException {
        // Set before parsing because showReport reads this field back as the report's source for
        // service reports.
        reportChooserTextField.setText(urlString);
        URL testUrl = new URL(urlString);
        String bugReportContent = IOUtils.streamToString(testUrl.openStream(), "UTF-8");
        showReport(bugReportContent);
    }

    @FXML
    public void fetchReport() throws IOException {
        URL testUrl = new URL(reportChooserTextField.getText());
        String bugReportContent = IOUtils.streamToString(testUrl.openStream(), "UTF-8");
        showReport(bugReportContent);
    }

    @FXML
    public void openReport() throws IOException {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open BugReport file");
        File file = fileChooser.showOpenDialog(reportChooserTextField.getScene().getWindow());
        if (file == null)
            return;
        URL fileUrl = file.toURI().toURL();
        reportChooserTextField.setText(fileUrl+"");

        fetchReport();
    }

    @FXML
    public void showReport(String bugReportContent) throws IOException {
        // Service-format reports get the service reader along with the chooser field's text as
        // their source. Any other content is parsed as a plain report from a StringReader.
        Callable<BugReport> bugReportReader = ServiceBugReportReader.isServiceReport(bugReportContent) ? new ServiceBugReportReader(bugReportContent, reportChooserTextField.getText(), cache) : new BugReportReader(new StringReader(bugReportContent), cache);
        BugReport bugReport;
        try {
            bugReport = bugReportReader.call();
        } catch (Exception e) {
            LOG.error("Error while reading bugreport", e);
            // On a parse failure the error is shown and the panel keeps whatever the previous
            // report had filled in.
            JFDialogs.create().message("Could not parse bugreport").showException(e);
            return;
        }

        List<SerializableApiCallDetails> apiCallDetails = bugReport.getCalls();
        // When the report has no call list, the history panel keeps its previous calls, yet the
        // count label below shows 0.
        if (apiCallDetails != null) {
            ObservableList<SerializableApiCallDetails> observableApiCallDetails = FXCollections.observableArrayList(apiCallDetails);
            logHistoryPanel.setApiCallHistory(observableApiCallDetails);
        }

        descriptionTextArea.setText(bugReport.getDescription());
        versionTextField.setText(bugReport.getVersion());
        environmentTextField.setText(bugReport.getEnvironment());
        credentialsTextField.setText(bugReport.getReporterCredential());
        emailTextField.setText(bugReport.getMail());
        // Shows how many calls the report includes, with a missing list counted as 0.
        includedCallsLabel.setText((apiCallDetails == null ? 0 : apiCallDetails.size())+"");

        StringBuilder sliceText = new StringBuilder();
        // Builds one block per slice, for example a quoted slice URN line, then an optional
        // tab-indented status line, then for each sliver an indented quoted URN with its
        // sliverStatus and currentStatus lines and, when it has any, its components, with a blank
        // line closing each slice.
        for (BRSlice slice: bugReport.getSlices()) {
            sliceText.append("Slice \"").append(slice.getSliceUrn()).append("\"").append("\n");
            if (slice.getStatus() != null)
                sliceText.append("\tStatus: ").append(slice.getStatus()).append("\n");
            if (slice.getSlivers() != null) {
                for (BRSliver sliver : slice.getSlivers()) {
                    sliceText.append("   Sliver \"").append(sliver.getSliverUrn()).append("\"").append("\n");
                    sliceText.append("       sliverStatus=").append(sliver.getSliverStatus()).append("").append("\n");
                    sliceText.append("       currentStatus=").append(sliver.getCurrentStatus()).append("").append("\n");
                    if (sliver.getComponents() != null && !sliver.getComponents().isEmpty())
                        sliceText.append("       component(s)=").append(sliver.getComponents()).append("").append("\n");
                }
            }
            sliceText.append("\n");
        }
        slicesTextArea.setText(sliceText.toString());

        loggedInUserTextArea.setText(bugReport.getLoggedInUserInfo());
        preferencesTextArea.setText(bugReport.getPreferences());

        List<LogLine> logLines = bugReport.getLogLines();
        // When log lines are present, a new filtered list replaces the old one. The predicate is then
        // rebuilt so the current filter settings apply to the new lines.
        if (logLines != null) {
            filteredLogLines = new FilteredList<>(FXCollections.observableArrayList(logLines));
            debugLogs.setItems(filteredLogLines);
        }
        updateDebugLogFilters();

        final List<BRConnectivityTest> connectivityTests = bugReport.getConnectivityTests();
        if (connectivityTests != null)
            connectivityTestTable.setItems(FXCollections.observableArrayList(connectivityTests));

        // The screenshot is held as Base64 text. A missing screenshot, or one that decodes to
        // null, clears the image view.
        if (bugReport.getScreenshot() != null) {
            final byte[] decodedImage = Base64.decodeBase64(bugReport.getScreenshot());
            if (decodedImage != null) {
                final ByteArrayInputStream imageInputStream = new ByteArrayInputStream(decodedImage);
                Image image = new Image(imageInputStream);
                screenshotImageView.setImage(image);
            } else
                screenshotImageView.setImage(null);
        } else
            screenshotImageView.setImage(null);
        // The screenshot tab can only be opened when an image was set above.
        screenshotTab.setDisable(screenshotImageView.getImage() == null);


        assert stitchingReportComboBox != null;

        assert bugReport.getJobReports() != null;
        // Replaces the combo box items with this report's job reports; the on-action handler
        // renders whichever one is selected.
        stitchingReportComboBox.setItems(FXCollections.observableArrayList(bugReport.getJobReports()));
    }
}
