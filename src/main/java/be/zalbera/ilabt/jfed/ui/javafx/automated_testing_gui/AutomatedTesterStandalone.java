/*
 * JavaFX entry point for the standalone automated tester. main records a debug flag and calls
 * launch, which leads to start. start installs a global uncaught-exception handler, initialises
 * the Guice context and shows the login dialog. It then loads the tester window from FXML, or
 * shuts down if no user logged in. This instance is bound as the GeniUserProvider, so injected
 * components read the logged-in user from loggedInUser. exit stops the task thread and the SSH
 * agent before ending the JavaFX platform and the JVM.
 */
package be.zalbera.ilabt.jfed.ui.javafx.automated_testing_gui;

import be.zalbera.ilabt.jfed.JFedWebApiClientModule;
import be.zalbera.ilabt.jfed.base_gui.BaseGuiModule;
import be.zalbera.ilabt.jfed.base_gui.UncaughtGuiExceptionLogger;
import be.zalbera.ilabt.jfed.util.GuiceContext;
import be.zalbera.ilabt.jfed.highlevel.HighLevelModule;
import be.zalbera.ilabt.jfed.highlevel.LowLevelModule;
import be.zalbera.ilabt.jfed.highlevel.SfaOnlyExperimentModule;
import be.zalbera.ilabt.jfed.highlevel.UserLoginModelModule;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.ssh_terminal_tool.unix.SshAgentHelper;
import be.zalbera.ilabt.jfed.ui.javafx.userlogin.AdvancedUserLoginDialog;

import com.google.inject.Module;

import java.io.IOException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutomatedTesterStandalone extends Application implements GeniUserProvider {
    private static final Logger LOG = LoggerFactory.getLogger(AutomatedTesterStandalone.class);

    private static final String AUTOMATED_TESTER_FXML = "AutomatedTester.fxml";
    public static boolean debugEnabled = false;

    /**
     * Runs once when the class is loaded, before main, so this list of disabled TLS algorithms is
     * in place before any connection is opened.
     */
    static
    {
        //make sure we do not allow weak TLS stuff
        Security.setProperty("jdk.tls.disabledAlgorithms",
                "SSLv3, RC4, DES, MD5withRSA, DH keySize < 1024, EC keySize < 224, 3DES_EDE_CBC, anon, NULL");
    }

    /**
     * The last module binds GeniUserProvider to this very application instance.
     */
    private final GuiceContext context = new GuiceContext(this, () -> {
        List<Module> modules = new ArrayList<>();

        modules.add(new LowLevelModule());
        modules.add(new HighLevelModule());
        modules.add(new SfaOnlyExperimentModule());
        modules.add(new UserLoginModelModule(true));
        modules.add(new BaseGuiModule());
        modules.add(new JFedWebApiClientModule());

        modules.add(binder -> binder.bind(GeniUserProvider.class).toInstance(AutomatedTesterStandalone.this));

        return modules;
    });

    public static void main(String[] args) {
        // enable debug mode when requested on the command line
        for (String arg : args)
            if (arg.equalsIgnoreCase("debug") || arg.equalsIgnoreCase("--debug") || arg.equalsIgnoreCase("-debug"))
                debugEnabled = true;

        launch(args);
    }

    @Inject
    private Provider<AdvancedUserLoginDialog> advancedUserLoginDialogProvider;

    @Inject
    private FXMLLoader loader;

    @Inject
    private TaskThread tt;

    @Override
    public void start(Stage stage) throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(UncaughtGuiExceptionLogger.getInstance(stage));

        // The injected fields below are only used after this call.
        context.init();

        // A null user counts as not logged in, and start then exits instead of showing the tester.
        loggedInUser = advancedUserLoginDialogProvider.get().showUserLogin(stage);

        if (isUserLoggedIn()) {
            showAutomatedTester(stage);
        } else
            exit();
    }

    private void showAutomatedTester(Stage stage) {
        stage.setTitle("jFed Automated Tester");

        try {
            // The FXML is resolved relative to this class's package.
            loader.setLocation(AutomatedTesterStandalone.class.getResource(AUTOMATED_TESTER_FXML));

            Parent root = loader.load();
            stage.setScene(new Scene(root));
            // Closing the window runs the full exit sequence rather than just hiding the stage.
            stage.setOnCloseRequest(event -> {
                exit();
            });
            stage.show();
        } catch (IOException e) {
            // When loading fails the error is only logged and the stage is never shown.
            LOG.error("Error while loading jFed Automated Tester", e);
        }
    }

    public void exit() {
        LOG.info("Close was requested. Trying to terminate");

        tt.requestStop();

        try {
            // A failure here is logged and ignored so that shutdown still continues.
            SshAgentHelper.stopSshAgent();
        } catch (SshAgentHelper.SshAgentHelperException e) {
            LOG.error("Failed to stop SSH agent. Will ignore this and continue jFed shutdown.", e);
        }
        Platform.exit();
        // Ends the JVM with status 0 after the platform exit request, whatever other threads are
        // still running.
        System.exit(0);
    }

    private GeniUser loggedInUser;

    @Nonnull
    @Override
    public GeniUser getLoggedInGeniUser() {
        return loggedInUser;
    }

    @Override
    public boolean isUserLoggedIn() {
        return loggedInUser != null;
    }
}
