/*
 * Drives a dialog that scans an authority server from the URL, URN and type the user enters, then
 * lets the user choose which scanned facts go into a Testbed. scan hides the input form, shows the
 * tabs and runs performScan on a background thread. performScan builds the scanner input and runs
 * ServerScanner, then posts certificates, overview labels and one ScanFactPane per fact back to
 * the FX thread with Platform.runLater. showScanResults reads the four pane maps that performScan
 * filled, so it only works after a scan has finished. It requires trust confirmation when
 * certificates were found, then builds the minimized Testbed. The owner reads getCreatedTestbed
 * and isCancelled once the stage closes.
 */
package be.zalbera.ilabt.jfed.ui.javafx.scanner;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.highlevel.history.ApiCallHistory;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnectionProvider;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.scanner.AuthorityScannerInput;
import be.zalbera.ilabt.jfed.scanner.AuthorityType;
import be.zalbera.ilabt.jfed.scanner.ScanFeedback;
import be.zalbera.ilabt.jfed.scanner.ServerScanner;
import be.zalbera.ilabt.jfed.ui.javafx.log_gui.LogHistoryPanel;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.util.Pair;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanAuthorityDialogController {
    private static final Logger LOG = LoggerFactory.getLogger(ScanAuthorityDialogController.class);
    private final JavaFXLogger logger;
    private final GeniUserProvider geniUserProvider;
    private final JFedPreferences jFedPreferences;
    private final JFedConnectionProvider jFedConnectionProvider;

    @FXML private BorderPane pane;
    @FXML private LogHistoryPanel logHistoryPanel;

    @FXML private RadioButton basicRadioButton;

    @FXML private Label overviewLabelCon;
    @FXML private Label overviewLabelGV;
    @FXML private Label overviewLabelUrn;
    @FXML private Label overviewLabelType;

    @FXML private Pane inputPane;
    @FXML private TabPane tabs;
    @FXML private Tab securityTab;
    @FXML private Tab outputTab;
    @FXML private Tab overviewTab;
    @FXML private Tab debugTab;
    @FXML private TextField amUrlField;
    @FXML private TextField urnField;
    @FXML private ComboBox<AuthorityType> typeComboBox;
    @FXML private CheckBox proxyCheckBox;
    @FXML private HBox postScanButtons;
    @FXML private Button postScan1ShowButton;

    @FXML private HBox scanLogBox;
    @FXML private TextArea certTextArea;
    @FXML private TextArea scanLogTextArea;
    @FXML private ProgressIndicator progress1;
    @FXML private ProgressIndicator progress2;

    @FXML private Button scanButton;
    @FXML private Button cancelButton;

    @FXML private CheckBox trustCertsCheckbox;
    @FXML private Pane scannedFacts;

    private Stage stage;
    private ServerScanner scanner;
    /**
     * Each map links a scanned fact to the checkbox pane built for it. The maps are rebuilt by
     * every performScan, and showScanResults looks panes up with the same fact objects taken from
     * the scanner.
     */
    private Map<ServerScanner.ScannedSingleFact, ScanFactPane> scanFactPaneByType;
    private Map<ServerScanner.ScannedSingleFact, ScanFactPane> scanFactPaneByHrn;
    private Map<ServerScanner.ScannedSingleFact, ScanFactPane> scanFactPaneByUrn;
    /**
     * URL facts are keyed by API together with the fact, so a fact listed under two APIs gets a
     * separate pane for each.
     */
    private Map<Pair<ApiInfo.Api, ServerScanner.ScannedSingleFact>, ScanFactPane> scanFactPaneByServertypeAndUrl;


    /**
     * Non-null while a scan runs; scan refuses to start another scan until performScan or its
     * error handler sets this back to null.
     */
    Thread scanThread = null;

    /**
     * Stays null until showScanResults reaches its end; getCreatedTestbed returns it.
     */
    Testbed createTestbed = null;

    /**
     * Set by cancel and cleared by restart. Both close the stage, so the owner tells the two
     * outcomes apart through isCancelled.
     */
    boolean cancelled = false;


    @Inject
    public ScanAuthorityDialogController(JavaFXLogger logger, GeniUserProvider geniUserProvider, JFedPreferences jFedPreferences, JFedConnectionProvider jFedConnectionProvider) {
        this.logger = logger;
        this.geniUserProvider = geniUserProvider;
        this.jFedPreferences = jFedPreferences;
        this.jFedConnectionProvider = jFedConnectionProvider;
    }

    @FXML
    private void initialize() {
        // One call history per dialog, shown in the log panel.
        final ApiCallHistory apiCallHistory = new ApiCallHistory(logger);

        logHistoryPanel.setApiCallHistory(apiCallHistory);

        // Binding managed to visible makes hidden panes take no layout space, so sizeToScene in
        // scan can shrink the window once the input pane is hidden.
        inputPane.managedProperty().bind(inputPane.visibleProperty());
        tabs.managedProperty().bind(tabs.visibleProperty());
        postScanButtons.managedProperty().bind(postScanButtons.visibleProperty());

        // Tabs stay hidden until a scan starts.
        tabs.visibleProperty().setValue(false);

        // setup validation
        String validatorCss = getClass().getResource("validation.css").toExternalForm();
        String scannerCss = getClass().getResource("scanner.css").toExternalForm();

        pane.getStylesheets().add(validatorCss);
        pane.getStylesheets().add(scannerCss);
        trustCertsCheckbox.getStylesheets().add(validatorCss);
        // The URL field is rechecked on every edit and marked with validation-error while it does
        // not parse.
        amUrlField.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> validate());

        ObservableList<AuthorityType> typeItems = FXCollections.observableArrayList();
        // Every AuthorityType is offered but none is preselected, so performScan passes a null
        // type unless the user picks one.
        typeItems.addAll(AuthorityType.values());
        typeComboBox.setItems(typeItems);

        trustCertsCheckbox.setSelected(false);
    }

    private void setScanDebugLogText(String text) {
        scanLogTextArea.setText(text);
        // Scrolling to Double.MAX_VALUE keeps the view pinned to the newest log line.
        scanLogTextArea.setScrollTop(Double.MAX_VALUE);
    }

    private void addScanDebugLogText(String text) {
        scanLogTextArea.appendText(text);
        scanLogTextArea.setScrollTop(Double.MAX_VALUE);
    }

    public void setStage(Stage stage) {
        this.stage= stage;
    }

    public void cancel() {
        // Clearing the inputs makes getAMUrl return null after a cancel.
        typeComboBox.getSelectionModel().clearSelection();
        amUrlField.setText("");
        urnField.setText("");
        cancelled = true;
        if (stage != null)
            stage.close();
    }

    /**
     * Closes the dialog without marking it cancelled and without clearing the inputs, so getAMUrl
     * still returns what was typed.
     */
    public void restart() {
        cancelled = false;
        if (stage != null)
            stage.close();
    }

    public void scan() {
        setScanDebugLogText("");
        // Each new scan requires the user to confirm trust again before showScanResults will build
        // anything.
        trustCertsCheckbox.setSelected(false);
        trustCertsCheckbox.getStyleClass().removeAll("validation-error", "validation-warning");

        if (scanThread != null)
            return;

        // Switches from the input form to the tabs and starts on the debug log, so scan output can
        // be followed live.
        inputPane.visibleProperty().setValue(false);
        tabs.visibleProperty().setValue(true);
        tabs.getSelectionModel().select(debugTab);
        pane.getScene().getWindow().sizeToScene();

        // The inputs and both buttons stay disabled until the scan ends; the completion block and
        // the error block each re-enable them.
        amUrlField.setDisable(true);
        proxyCheckBox.setDisable(true);
        urnField.setDisable(true);
        typeComboBox.setDisable(true);

        scanButton.setDisable(true);
        cancelButton.setDisable(true);

        scanLogBox.setVisible(true);
        progress1.setVisible(true);
        progress2.setVisible(true);
        postScanButtons.setVisible(false);

        // The scan runs off the FX thread so the window stays responsive, and every UI change it
        // makes goes through Platform.runLater.
        Runnable scanner = () -> {
            try {
                performScan();
            } catch (Throwable e) {
                // Cleared before the UI update so another scan can start at once. On error the
                // inputs come back, but the post-scan buttons stay hidden.
                scanThread = null;
                Platform.runLater(() -> {
                    addScanDebugLogText("\nScanning encountered an error: " + e.getMessage() + "\n" + IOUtils.exceptionToStacktraceString(e) + "\n");
                    amUrlField.setDisable(false);
                    proxyCheckBox.setDisable(false);
                    urnField.setDisable(false);
                    typeComboBox.setDisable(false);

                    scanButton.setDisable(false);
                    cancelButton.setDisable(false);

                    scanLogBox.setVisible(true);
                    progress1.setVisible(false);
                    progress2.setVisible(false);
                    postScanButtons.setVisible(false);
                });
            }
        };
        scanThread = new Thread(scanner);
        scanThread.start();
    }

    /**
     * Runs on the scan thread. It reads the form controls, builds AuthorityScannerInput and runs a
     * blocking scan. It then computes all results here and hands only the display work to the FX
     * thread.
     */
    private void performScan() {
        boolean useProxy = proxyCheckBox.isSelected();
        // Cleared first so showScanResults returns early until a new scanner has been built.
        scanner = null;

        // input
        List<String> inputUrns = new ArrayList<>();
        List<String> inputUrls = new ArrayList<>();
        // Blank or whitespace-only fields are left out entirely, while a non-blank value is passed
        // untrimmed.
        if (! amUrlField.getText().trim().isEmpty() )
            inputUrls.add(amUrlField.getText());

        if (! urnField.getText().trim().isEmpty() )
            inputUrns.add(urnField.getText());

        AuthorityType authorityType = null;
        if (! typeComboBox.getSelectionModel().isEmpty())
            authorityType =  typeComboBox.getSelectionModel().getSelectedItem();


        // trustedCerts is passed empty, so no certificate is pre-trusted for the scan.
        List<X509Certificate> trustedCerts = new ArrayList<>();
        List<X509Certificate> userCerts = new ArrayList<>();
        PrivateKey userPrivateKey = null;
        // With a logged-in user, the scan gets that user's certificate chain and private key;
        // otherwise the list stays empty and the key stays null.
        if (geniUserProvider.isUserLoggedIn()) {
            userCerts.addAll(geniUserProvider.getLoggedInGeniUser().getClientCertificateChain());
            userPrivateKey = geniUserProvider.getLoggedInGeniUser().getPrivateKey();
            Platform.runLater(() -> addScanDebugLogText( "User " + geniUserProvider.getLoggedInGeniUser().getUserUrnString() + " is logged in: will use SSL with user authentication.\n"));
        } else
            Platform.runLater(() -> addScanDebugLogText( "No user logged in: will use SSL without user authentication.\n"));

        AuthorityScannerInput input = new AuthorityScannerInput(inputUrns, inputUrls, trustedCerts, userCerts, userPrivateKey, authorityType, false);

        // all certs are accepted during the scan; the user must confirm trust in the security tab before the results are used
        ScanFeedback feedback = new ScanFeedback() {
            @Override
            public boolean trustNonSelfSignedCert(List<X509Certificate> certificateList) {
                return true;
            }
            @Override
            public boolean trustSelfSignedCert(List<X509Certificate> certificateList) {
                return true;
            }
            @Override
            public boolean trustAlias(String urlHost, String certSubject) {
                return true;
            }
        };

                    scanner = new ServerScanner(logger, input, feedback, jFedPreferences, useProxy, geniUserProvider, jFedConnectionProvider);

                    scanner.addResultListener(line -> Platform.runLater(() -> addScanDebugLogText(line + "\n")));
                    // The radio button picks the mode; anything other than basic runs
                    // experimental.
                    scanner.setMode(basicRadioButton.isSelected() ? ServerScanner.Mode.BASIC : ServerScanner.Mode.EXPERIMENTAL);
                    scanner.scan();

                    StringBuilder certs = new StringBuilder();
                    // The certificates the scan gathered are joined as PEM blocks separated by
                    // newlines for the security tab.
                    for (X509Certificate cert : scanner.getTrustedAuthCerts())
                        certs.append(KeyUtil.x509certificateToPem(cert)).append('\n');

                    // A URN or type counts as found only if the best fact is strictly more certain
                    // than USER_INPUT. Merely echoing what the user typed therefore gives FAIL,
                    // and so does an empty result.
                    boolean foundUrn = scanner.getUrns().isEmpty() ? false : scanner.getUrns().getMostTrustedScannedSingleFact().getCertainty().isMoreCertainThan(ServerScanner.ScanCertainty.USER_INPUT);
                    boolean foundType= scanner.getTypes().isEmpty() ? false : scanner.getTypes().getMostTrustedScannedSingleFact().getCertainty().isMoreCertainThan(ServerScanner.ScanCertainty.USER_INPUT);

                    Platform.runLater(() -> {
                        certTextArea.setText(certs.toString());

                        scannedFacts.getChildren().clear();

                        overviewLabelCon.setText(scanner.isConnectionSuccess()   ? "OK" : "FAIL");
                        overviewLabelGV.setText( scanner.isGetVersionSuccess()   ? "OK" : "FAIL");
                        overviewLabelUrn.setText(foundUrn   ? "OK" : "FAIL");
                        overviewLabelType.setText(foundType ? "OK" : "FAIL");
                        // Each label gets its style class from its text: OK adds overview-ok and
                        // anything else adds overview-fail. Old classes are removed first so
                        // repeated scans don't stack them.
                        for (Label l : Arrays.asList(overviewLabelCon, overviewLabelGV, overviewLabelUrn, overviewLabelType)) {
                            l.getStyleClass().removeAll("overview-ok", "overview-fail");
                            if (l.getText().startsWith("OK"))
                                l.getStyleClass().add("overview-ok");
                            else
                                l.getStyleClass().add("overview-fail");
                        }
                    });

                    // The maps are replaced each scan, so showScanResults sees only this scan's
                    // panes.
                    scanFactPaneByType = new HashMap<>();
                    scanFactPaneByUrn = new HashMap<>();
                    scanFactPaneByHrn = new HashMap<>();
                    scanFactPaneByServertypeAndUrl = new HashMap<>();

                    List<ScanFactPane> panes = new ArrayList<>();

                    // For types, URNs and HRNs, the pane of the most trusted fact starts checked
                    // and every other pane unchecked, overriding ScanFactPane's checked default.
                    for (ServerScanner.ScannedSingleFact fact : scanner.getTypes().getFacts()) {
                        ScanFactPane pane = new ScanFactPane("type", fact);
                        if (fact == scanner.getTypes().getMostTrustedScannedSingleFact())
                            pane.setSelected(true);
                        else
                            pane.setSelected(false);
                        panes.add(pane);
                        scanFactPaneByType.put(fact, pane);
                    }
                    for (ServerScanner.ScannedSingleFact fact : scanner.getUrns().getFacts()) {
                        ScanFactPane pane = new ScanFactPane("urn", fact);
                        if (fact == scanner.getUrns().getMostTrustedScannedSingleFact())
                            pane.setSelected(true);
                        else
                            pane.setSelected(false);
                        panes.add(pane);
                        scanFactPaneByUrn.put(fact, pane);
                    }
                    for (ServerScanner.ScannedSingleFact fact : scanner.getHrns().getFacts()) {
                        ScanFactPane pane = new ScanFactPane("hrn", fact);
                        if (fact == scanner.getHrns().getMostTrustedScannedSingleFact())
                            pane.setSelected(true);
                        else
                            pane.setSelected(false);
                        panes.add(pane);
                        scanFactPaneByHrn.put(fact, pane);
                    }
                    for(Map.Entry<ApiInfo.Api, ServerScanner.ScannedInformation<String>> e: scanner.getUrlsByApi().entrySet()) {
                        ApiInfo.Api st = e.getKey();
                        ServerScanner.ScannedInformation<String> urls = e.getValue();

                        for (ServerScanner.ScannedSingleFact fact : urls.getFacts()) {
                            ScanFactPane pane = new ScanFactPane(st.getName() + " v" + st.getVersion() + " URL", fact);
                            // A URL starts checked only if it is the most trusted one for its API,
                            // ranks strictly above GOOD_GUESS and is not USER_INPUT. For example,
                            // a best URL at GOOD_GUESS starts unchecked, so the user must tick it
                            // explicitly.
                            if (fact == urls.getMostTrustedScannedSingleFact() && fact != null &&
                                    fact.getCertainty().value > ServerScanner.ScanCertainty.GOOD_GUESS.value &&
                                    fact.getCertainty() != ServerScanner.ScanCertainty.USER_INPUT)
                                pane.setSelected(true);
                            else
                                pane.setSelected(false);
                            panes.add(pane);
                            // Keyed by API and fact so showScanResults can find the same pane
                            // through a new Pair built from equal parts.
                            scanFactPaneByServertypeAndUrl.put(new Pair<>(st, fact), pane);
                        }
                    }

                    // setAll fills the list that the earlier runLater cleared; that block runs
                    // first because runLater keeps the posting order.
                    Platform.runLater(()-> scannedFacts.getChildren().setAll(panes));

                    // Unlike foundUrn, this also accepts a URN at USER_INPUT certainty, so a
                    // typed-in URN is enough for the plain Show Results label.
                    boolean atLeastUserProvidedUrn=  scanner.getUrns().isEmpty() ? false : scanner.getUrns().getMostTrustedScannedSingleFact().getCertainty().isMoreOrEqualCertainThan(ServerScanner.ScanCertainty.USER_INPUT);


                    Platform.runLater(() -> {
                        addScanDebugLogText("\nScanning finished successfully. You can now review the scan results.\n");
                        amUrlField.setDisable(false);
                        proxyCheckBox.setDisable(false);
                        urnField.setDisable(false);
                        typeComboBox.setDisable(false);

                        scanButton.setDisable(false);
                        cancelButton.setDisable(false);

                        scanLogBox.setVisible(true);
                        progress1.setVisible(false);
                        progress2.setVisible(false);
                        postScanButtons.setVisible(true);
                        postScan1ShowButton.setDisable(false);

                        if (foundUrn || atLeastUserProvidedUrn)
                            postScan1ShowButton.setText("Show Results");
                        else
                            postScan1ShowButton.setText("Show (Incomplete) Results");

                        // Basic mode lands on the overview tab and experimental mode on the full
                        // output.
                        if (basicRadioButton.isSelected())
                            tabs.getSelectionModel().select(overviewTab);
                        else
                            tabs.getSelectionModel().select(outputTab);
                    });

        // Cleared only after the success path has posted its UI updates; the error path clears it
        // in the catch instead.
        scanThread = null;
    }

    /**
     * Turns the checked panes into a Testbed and closes the dialog. It does nothing when no
     * scanner exists, and it keeps the dialog open while trust is unconfirmed.
     */
    public void showScanResults() {
        if (scanner == null)
            return;

        // If the scan gathered any certificate, the trust box must be ticked first. Otherwise the
        // box is marked with validation-error, its tab is shown, it takes focus and nothing is
        // built. With no certificates the check is skipped.
        if (scanner != null && (!scanner.getTrustedAuthCerts().isEmpty()) && (!trustCertsCheckbox.isSelected()) ){
            trustCertsCheckbox.getStyleClass().add("validation-error");
            tabs.getSelectionModel().select(securityTab);
            trustCertsCheckbox.requestFocus();
            return;
        }
        trustCertsCheckbox.getStyleClass().removeAll("validation-warning", "validation-error");

        // Fresh collections collect only the selected facts, leaving the scanner's own results as
        // they are.
        ServerScanner.ScannedInformation<AuthorityType> types = new ServerScanner.ScannedInformation<>();
        Map<ApiInfo.Api, ServerScanner.ScannedInformation<String>> urlsByServerType = new HashMap<>();
        ServerScanner.ScannedInformation<String> hrns = new ServerScanner.ScannedInformation<>();
        ServerScanner.ScannedInformation<String> urns = new ServerScanner.ScannedInformation<>();
        Set<X509Certificate> trustedAuthCerts = scanner.getTrustedAuthCerts();
        String trustedAlias = scanner.getTrustedAlias();

        for (ServerScanner.ScannedSingleFact fact : scanner.getTypes().getFacts()) {
            // The lookup relies on the maps that performScan filled from these same scanner
            // results.
            ScanFactPane pane = scanFactPaneByType.get(fact);
            if (pane.isSelected())
                types.add(fact);
        }
        for (ServerScanner.ScannedSingleFact fact : scanner.getUrns().getFacts()) {
            ScanFactPane pane = scanFactPaneByUrn.get(fact);
            if (pane.isSelected())
                urns.add(fact);
        }
        for (ServerScanner.ScannedSingleFact fact : scanner.getHrns().getFacts()) {
            ScanFactPane pane = scanFactPaneByHrn.get(fact);
            if (pane.isSelected())
                hrns.add(fact);
        }
        for(Map.Entry<ApiInfo.Api, ServerScanner.ScannedInformation<String>> e: scanner.getUrlsByApi().entrySet()) {
            ApiInfo.Api st = e.getKey();
            ServerScanner.ScannedInformation<String> urls = e.getValue();

            for (ServerScanner.ScannedSingleFact fact : urls.getFacts()) {
                ScanFactPane pane = scanFactPaneByServertypeAndUrl.get(new Pair<>(st, fact));
                if (pane.isSelected()) {
                    // An API gets an entry only when at least one of its URLs is checked, so APIs
                    // with nothing selected are left out of the result.
                    if (!urlsByServerType.containsKey(st))
                        urlsByServerType.put(st, new ServerScanner.ScannedInformation<>());
                    urlsByServerType.get(st).add(fact);
                }
            }
        }

        // The trusted certificates and alias come from the scan as they are; only the facts are
        // filtered by selection.
        createTestbed = ServerScanner.createResult(types,  urlsByServerType, hrns, urns, trustedAuthCerts, trustedAlias);
        // The built testbed is replaced by its minimized form, and that form is what
        // getCreatedTestbed returns.
        createTestbed = new TestbedBuilder(createTestbed).createMinimized(JsonLdObjectsMetaData.Minimization.FULL_EMBED_ONLY_CHILDREN);

        if (stage != null)
            stage.close();
    }


    /**
     * Marks the URL field with validation-error when java.net.URL rejects it, which includes an
     * empty field. The mark is visual only; scan does not consult it.
     */
    public void validate() {
        amUrlField.getStyleClass().removeAll("validation-error", "validation-warning");
        try {
            new URL(amUrlField.getText());
        } catch (MalformedURLException e) {
            amUrlField.getStyleClass().add("validation-error");
        }
    }

    // getters

    public String getAMUrl() {
        // An empty field maps to null, while whitespace-only text is returned as it is.
        if (Objects.equals(amUrlField.getText(), ""))
            return null;
        return amUrlField.getText();
    }

    public Testbed getCreatedTestbed() {
        return createTestbed;
    }

    public boolean isCancelled() {
        return cancelled;
    }

}
