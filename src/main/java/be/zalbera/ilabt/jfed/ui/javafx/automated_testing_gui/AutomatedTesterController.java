/*
 * Wires the FXML controls to an AutomatedTesterModel built in initialize, and creates tests from a
 * child injector that adds AutomatedTestModule. A run is prepared on the FX thread: it loads the
 * class, builds a TargetAuthority and builds the ApiTest from the edited config text. The run then
 * executes on a daemon thread. Results return through Platform.runLater, which resets the running
 * flag, sets the status and lastResult, and refreshes the result view. The running flag and the
 * selected class together decide whether the run button is enabled.
 */
package be.zalbera.ilabt.jfed.ui.javafx.automated_testing_gui;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.testing.base.ApiTest;
import be.zalbera.ilabt.jfed.testing.base.ApiTestFactory;
import be.zalbera.ilabt.jfed.testing.base.ApiTestMetaData;
import be.zalbera.ilabt.jfed.testing.base.ApiTestResult;
import be.zalbera.ilabt.jfed.testing.base.AutomatedTestModule;
import be.zalbera.ilabt.jfed.testing.base.AutomatedTestRunner;
import be.zalbera.ilabt.jfed.ui.javafx.choosers.ServerChooser;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;
import be.zalbera.ilabt.jfed.util.TargetAuthority;

import com.google.inject.Injector;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.LoggerFactory;

/**
 * Controller of the automated tester's main window (AutomatedTester.fxml): choose a test class, a test group (none
 * = all methods) and the tested server, edit the test's configuration, run the test in the background (method
 * results are listed as they come), then look at the result (as text, or the raw XML overview) and save it as HTML.
 * The choices are kept in the {@link AutomatedTesterModel}; a configuration can be loaded from a federation-monitor
 * test instance URL ({@link LoadConfigFromUrlDialog}).
 */
public class AutomatedTesterController {
    private static final org.slf4j.Logger LOG = LoggerFactory.getLogger(AutomatedTesterController.class);

    /** The test classes offered (those that can be loaded). */
    static final String[] KNOWN_TEST_CLASSES = {
            "be.zalbera.ilabt.jfed.testing.tests.highlevel.ESpecTest",
            "be.zalbera.ilabt.jfed.testing.tests.highlevel.GuiLogicTest",
            "be.zalbera.ilabt.jfed.lowlevel.api.test.TestGPULab",
            "be.zalbera.ilabt.jfed.lowlevel.api.test.StitchingPingTest",
    };

    @FXML
    private BorderPane root;
    @FXML
    private ComboBox<String> testClassComboBox;
    @FXML
    private ComboBox<String> testGroupComboBox;
    /**
     * Filled by FXMLLoader from an fx:include. The field name follows the loader's rule of fx:id
     * plus "Controller" for included controllers.
     */
    @FXML
    private ServerChooser serverChooserController;
    @FXML
    private CheckBox showRawCheckBox;
    @FXML
    private Label descriptionLabel;
    @FXML
    private TextArea configTextArea;
    @FXML
    private Button runButton;
    @FXML
    private Label statusLabel;
    @FXML
    private ListView<String> methodResultsListView;
    @FXML
    private TextArea resultTextArea;

    /**
     * Created once per controller and used on every run to obtain the test factory, the logger and
     * the runner.
     */
    private final Injector testInjector;
    private final Provider<LoadConfigFromUrlDialog> loadConfigFromUrlDialogProvider;
    /**
     * Assigned in initialize, so it is null until FXML loading has finished.
     */
    private AutomatedTesterModel model;

    /**
     * Keeps the previous result when a test cannot be created, and becomes null when a started run
     * throws.
     */
    private final ReadOnlyObjectWrapper<ApiTestResult> lastResult = new ReadOnlyObjectWrapper<>();
    /**
     * True from the moment a run starts until its runLater callback. It is written only on the FX
     * thread.
     */
    private final ReadOnlyObjectWrapper<Boolean> running = new ReadOnlyObjectWrapper<>(false);

    @Inject
    public AutomatedTesterController(Injector injector, Provider<LoadConfigFromUrlDialog> loadConfigFromUrlDialogProvider) {
        // The child injector adds AutomatedTestModule's bindings on top of the application's
        // injector without changing that parent injector.
        this.testInjector = injector.createChildInjector(new AutomatedTestModule());
        this.loadConfigFromUrlDialogProvider = loadConfigFromUrlDialogProvider;
    }

    @FXML
    public void initialize() {
        // Only classes that load as ApiTest subtypes enter the combo box. The model is built
        // afterwards, so a restored choice can find them among the items.
        for (String c : KNOWN_TEST_CLASSES)
            if (loadTestClass(c) != null)
                testClassComboBox.getItems().add(c);
        model = new AutomatedTesterModel(testClassComboBox.getSelectionModel(), testGroupComboBox.getSelectionModel(),
                serverChooserController, new SimpleBooleanProperty(false));
        showRawCheckBox.selectedProperty().bindBidirectional(model.showRawModelProperty());
        model.showRawModelProperty().addListener((o, oldV, newV) -> showResult());
        model.selectedClassNameProperty().addListener((o, oldV, newV) -> onTestClassChanged(newV));
        // The run button is disabled while a run is in progress or while no test class is
        // selected.
        runButton.disableProperty().bind(running.getReadOnlyProperty().isEqualTo(true)
                .or(model.selectedClassNameProperty().isNull()));
        model.restore();
        // Called explicitly because a change listener fires only on a change. If restore leaves
        // the class as it was, the description and config would otherwise stay empty.
        onTestClassChanged(model.getSelectedClassName());
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private static Class<? extends ApiTest> loadTestClass(@Nullable String name) {
        if (name == null)
            return null;
        try {
            Class<?> c = Class.forName(name);
            // A class that exists but is not an ApiTest subtype is treated like a missing one.
            return ApiTest.class.isAssignableFrom(c) ? (Class<? extends ApiTest>) c : null;
        } catch (ClassNotFoundException | LinkageError e) {
            LOG.debug("Test class " + name + " not available: " + e);
            return null;
        }
    }

    /** Shows the description, groups and default config of the chosen test (keeping a group it also has). */
    private void onTestClassChanged(@Nullable String className) {
        Class<? extends ApiTest> testClass = loadTestClass(className);
        // The group is read before the items are cleared, since clearing may drop the selection.
        // It is reselected only if the new class has a group of the same name.
        String group = model.getSelectedTestGroup();
        testGroupComboBox.getItems().clear();
        if (testClass == null) {
            descriptionLabel.setText(className == null ? "" : "Test class \"" + className + "\" is not available");
            configTextArea.setText("");
            return;
        }
        ApiTestMetaData metaData = ApiTest.getMetaData(testClass);
        descriptionLabel.setText(metaData.getTestDescription());
        testGroupComboBox.getItems().addAll(AutomatedTestRunner.getGroups(testClass));
        if (group != null && testGroupComboBox.getItems().contains(group))
            testGroupComboBox.getSelectionModel().select(group);
        // Replaces whatever config text was edited before.
        configTextArea.setText(metaData.getApiTestConfigEditor().toEditableText(null));
    }

    @FXML
    public void clearTestGroup() {
        testGroupComboBox.getSelectionModel().clearSelection();
    }

    @FXML
    public void loadConfigFromUrl() {
        Optional<LoadConfigFromUrlDialog.LoadConfigFromUrlDialogResult> res = loadConfigFromUrlDialogProvider.get().showAndWait();
        // Cancelling the dialog gives an empty Optional, and then nothing changes.
        if (res.isPresent() && res.get() != null)
            applyLoadedConfig(res.get());
    }

    void applyLoadedConfig(LoadConfigFromUrlDialog.LoadConfigFromUrlDialogResult config) {
        // The class is set first because doing so triggers onTestClassChanged, which resets the
        // groups and the config text. The group, server and config from the URL are applied after
        // that, so they are not overwritten.
        model.setSelectedClassName(config.getTestClassName());
        if (config.getTestGroup() == null)
            clearTestGroup();
        else
            model.setSelectedTestGroup(config.getTestGroup());
        if (config.getServerId() != null)
            model.setSelectedServer(config.getServerId());
        if (config.getConfig() != null)
            configTextArea.setText(config.getConfig());
    }

    /** Starts the chosen test in the background; the result arrives in {@link #lastResultProperty()}. */
    @FXML
    public void runTest() {
        final Class<? extends ApiTest> testClass = loadTestClass(model.getSelectedClassName());
        if (testClass == null)
            return;
        final Server server = model.getSelectedServer();
        final TargetAuthority target = server == null ? null
                : new TargetAuthority(server.getDefaultComponentManagerAsGeniUrn(), server, server);
        final String group = model.getSelectedTestGroup();
        // All inputs are read here on the FX thread, before the background thread starts.
        final String configJson = configTextArea.getText();
        final ApiTest test;
        try {
            test = testInjector.getInstance(ApiTestFactory.class).createApiTest(testInjector.getInstance(JavaFXLogger.class), target, testClass, configJson);
        } catch (ApiTestFactory.InvalidApiTestException | RuntimeException e) {
            LOG.info("Cannot create test", e);
            statusLabel.setText("Cannot create test: " + e.getMessage());
            return;
        }
        running.set(true);
        // The old method lines and result text are cleared only once the test has actually been
        // created.
        methodResultsListView.getItems().clear();
        resultTextArea.clear();
        statusLabel.setText("Running " + testClass.getSimpleName() + (group == null ? "" : " group " + group)
                + (server == null ? "" : " on " + server.getName()));
        // The thread only runs the test. Every control update goes through Platform.runLater,
        // because JavaFX controls may only be changed on the FX thread.
        Thread t = new Thread(() -> {
            ApiTestResult result = null;
            String error = null;
            try {
                result = testInjector.getInstance(AutomatedTestRunner.class).runTest(test, group, new ListListener(), false);
            } catch (RuntimeException e) {
                LOG.error("Test run failed", e);
                error = e.getMessage();
            }
            // Copied into final locals so that the runLater lambda can capture them.
            final ApiTestResult r = result;
            final String err = error;
            Platform.runLater(() -> {
                running.set(false);
                statusLabel.setText(r == null ? "Test could not run: " + err : "Done: " + r.getOverallState());
                lastResult.set(r);
                showResult();
            });
        }, "automated-tester-run");
        // As a daemon thread, it does not keep the JVM alive once all non-daemon threads have
        // ended.
        t.setDaemon(true);
        t.start();
    }

    private void showResult() {
        ApiTestResult r = lastResult.get();
        if (r == null)
            return;
        // In raw mode the XML overview is written into a StringWriter, and an IOException only
        // appends an error line to the text.
        if (model.isShowRawModel()) {
            StringWriter w = new StringWriter();
            try {
                r.toXmlOverview(w, false);
            } catch (IOException e) {
                w.write("Error: " + e.getMessage());
            }
            resultTextArea.setText(w.toString());
        } else {
            // Builds "title: state" and then, for each method, "name: state" followed by its log
            // lines as type and text, indented four spaces.
            StringBuilder sb = new StringBuilder(r.getTitle()).append(": ").append(r.getOverallState()).append('\n');
            for (ApiTestResult.ApiTestMethodResult m : r.getMethodResults()) {
                sb.append('\n').append(m.getMethodName()).append(": ").append(m.getState()).append('\n');
                m.getLogLines().forEach(l -> sb.append("    ").append(l.getType()).append(' ').append(l.getText()).append('\n'));
            }
            resultTextArea.setText(sb.toString());
        }
    }

    @FXML
    public void saveResult() {
        ApiTestResult r = lastResult.get();
        if (r == null)
            return;
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Save test result");
        chooser.setInitialFileName("result.html");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("HTML", "*.html"));
        // Null when the user cancels the dialog, and then nothing is written.
        File f = chooser.showSaveDialog(root.getScene().getWindow());
        if (f == null)
            return;
        try {
            r.toHtmlFile(f, false);
            statusLabel.setText("Saved result to " + f);
        } catch (IOException e) {
            statusLabel.setText("Could not save result: " + e.getMessage());
        }
    }

    public AutomatedTesterModel getModel() {
        return model;
    }

    public ReadOnlyObjectProperty<ApiTestResult> lastResultProperty() {
        return lastResult.getReadOnlyProperty();
    }

    /** Lists each method's state as the run goes. */
    private class ListListener implements AutomatedTestRunner.TestListener {
        private final List<String> lines = new ArrayList<>();

        @Override
        public void onStart(String testname, int testNr, int testCount) {
            // Called from the runner thread, so the label update is posted to the FX thread,
            // showing the progress as "testNr/testCount".
            Platform.runLater(() -> statusLabel.setText("Running " + testname + " (" + testNr + "/" + testCount + ")"));
        }

        @Override
        public void onResult(ApiTestResult.ApiTestMethodResult result, int testNr, int testCount) {
            // The line is built on the runner thread and added on the FX thread. Lines appear in
            // the order the results arrive.
            String line = result.getMethodName() + ": " + result.getState();
            Platform.runLater(() -> methodResultsListView.getItems().add(line));
        }

        @Override
        public void onAllTestDone(ApiTestResult result, int testCount) {
        }
    }
}
