/*
 * Starts the bug report viewer as a stand-alone JavaFX application built with Guice, which binds
 * the API call cache to a disk-backed singleton. start stops with an error dialog if the user data
 * directory is unavailable. Otherwise it loads the viewer panel from FXML, passes it the optional
 * report URL parameter and shows the window. Fatal errors are logged, shown in a dialog and
 * rethrown, and closing the window ends the whole JVM.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsCache;
import be.zalbera.ilabt.jfed.log_cache.DiskApiCallDetailsCache;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.ui.javafx.util.ExtraInfoCallBackGUIs;
import be.zalbera.ilabt.jfed.util.JFedUtils;

import com.cathive.fx.guice.GuiceApplication;
import com.cathive.fx.guice.GuiceFXMLLoader;
import com.google.inject.Binder;
import com.google.inject.Module;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BugReportViewerStandalone extends GuiceApplication {
    private static final Logger LOG;

    static {
        /* AWT must not run in headless mode. */
        System.setProperty( "java.awt.headless", "false" );

        // The logger is created inside the static block, after the headless property has been set.
        LOG = LoggerFactory.getLogger(BugReportViewerStandalone.class);
    }


    public static void main(String [] args) {
        launch(args);
    }

    /**
     * Injected by Guice, so it can only be used once the application has been created through
     * GuiceApplication.
     */
    @Inject private GuiceFXMLLoader loader;


    @Override
    public void start(Stage stage) throws Exception {
        try {

            // Without a user data directory the viewer cannot start, so it shows a fatal error and
            // exits.
            if (JFedUtils.getUserDataDirectory() == null) {
                JFDialogs.create().owner(stage)
                        .message("Please verify your security settings and try again.\n\nIf you are trying to run jFed through Safari on OS X, you need to change your Safari security settings.\n(cfr. http://help.example/firstexperiment.html#start-up-jfed)")
                        .masthead("jFed was unable to access the filesystem.")
                        .title("Fatal Error")
                        .showError();
                exit();
                return;
            }

            ExtraInfoCallBackGUIs.prepareExtraInfoCallback(stage);

            // Closing the window exits the JVM and does not just hide the stage.
            stage.setOnCloseRequest(windowEvent -> exit());

            final URL location;
            final GuiceFXMLLoader.Result result;
            try {
                location = BugReportViewerPanel.class.getResource(BugReportViewerPanel.BUG_REPORT_VIEWER_FXML);
                assert location != null;
                // The controller is created through the injected loader, so its constructor
                // receives the cache bound in init.
                result = loader.load(location);

                // Runs after load, so the controller's fields are already injected and a given
                // start URL is fetched immediately.
                processParameters((BugReportViewerPanel)result.getController());

                stage.setTitle("jFed Bug Report Viewer");
                stage.setScene(new Scene((Parent) result.getRoot()));
                stage.show();
            } catch (Exception e) {
                // Wraps the failure with context; the outer handler then reports it and rethrows
                // it.
                throw new RuntimeException("Something went wrong showing the Bug Report Viewer: " + e.getMessage(), e);
            }
        } catch (Exception | AssertionError ex) {
            // AssertionError is caught as well, so a failed assertion, such as a missing FXML
            // resource when assertions are enabled, still reaches the fatal error dialog.
            LOG.error("Fatal error in jFed Bug Report Viewer Main Thread: "+ex.getMessage(), ex);
            JFDialogs.create().
                    owner(stage).
                    message("jFed Bug Report Viewer will terminate.").
                    masthead("A fatal error occurred!").
                    title("Fatal Error").
                    showException(ex);
            throw ex;
        }
    }

    public final static String BUGREPORT_VIEWER_URL = "bugreport-url";

    public void processParameters(final BugReportViewerPanel bugReportViewer) {
        // Named parameters come from arguments of the form --name=value, so the report URL is
        // passed as --bugreport-url=<url>.
        final Map<String, String> parametersMap = getParameters().getNamed();
        if (parametersMap.containsKey(BUGREPORT_VIEWER_URL)) {
            final String url = parametersMap.get(BUGREPORT_VIEWER_URL);
            try {
                bugReportViewer.setStartReport(url);
            } catch (IOException e) {
                // A report that cannot be fetched is only logged, and the viewer stays open with
                // empty fields.
                LOG.error("IOException trying to use URL \"" + url + "\" from jnlp parameters", e);
            }
        }
    }

    public void exit() {
        LOG.info("Close was requested. Trying to terminate");
        // Stops the JavaFX toolkit first, then ends the JVM with status 0.
        Platform.exit();
        System.exit(0);
    }

    @Override
    public void init(List<Module> modules) throws Exception {
        modules.add(new Module() {
            @Override
            public void configure(Binder binder) {
                // One disk-backed cache instance is shared by every class that injects
                // ApiCallDetailsCache.
                binder.bind(ApiCallDetailsCache.class).to(DiskApiCallDetailsCache.class).in(Singleton.class);
            }
        });
    }
}
