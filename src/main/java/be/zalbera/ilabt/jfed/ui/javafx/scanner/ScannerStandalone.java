/*
 * Runs the scanner as a standalone JavaFX application. It builds a Guice context and binds itself
 * as the GeniUserProvider, asks the user to log in, then alternates the scan dialog and result
 * panel until neither requests a new scan. After that loop it terminates the process.
 */
package be.zalbera.ilabt.jfed.ui.javafx.scanner;

import be.zalbera.ilabt.jfed.base_gui.BaseGuiModule;
import be.zalbera.ilabt.jfed.base_gui.UncaughtGuiExceptionLogger;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.highlevel.LowLevelModule;
import be.zalbera.ilabt.jfed.highlevel.UserLoginModelModule;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.ui.javafx.userlogin.AdvancedUserLoginDialog;
import be.zalbera.ilabt.jfed.ui.javafx.util.ExtraInfoCallBackGUIs;
import be.zalbera.ilabt.jfed.util.GuiceContext;

import com.google.inject.Module;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScannerStandalone extends Application implements GeniUserProvider {
    private static final Logger LOG = LoggerFactory.getLogger(ScannerStandalone.class);
    /**
     * Set by main when any argument equals debug, --debug or -debug, ignoring case; this happens
     * before launch.
     */
    public static boolean debugEnabled = false;
    /**
     * The module list is produced by this supplier; the injected fields below are used only after
     * context.init() in start.
     */
    private final GuiceContext context = new GuiceContext(this, new Supplier<Collection<Module>>() {
        @Override
        public Collection<Module> get() {
            List<Module> modules = new ArrayList<>();
            modules.add(new LowLevelModule());
            modules.add(new UserLoginModelModule(false));
            modules.add(new BaseGuiModule());
            // Binding this instance means every component needing a GeniUserProvider sees the
            // login state held by this application.
            modules.add(binder -> binder.bind(GeniUserProvider.class).toInstance(ScannerStandalone.this)); // bind the app to the geni user provider
            return modules;
        }
    });

    @Inject
    private Provider<AdvancedUserLoginDialog> advancedUserLoginDialogProvider;
    @Inject
    private ScanServerDialogFactory scanServerDialogFactory;
    @Inject
    private ScanResultPanelFactory scanResultPanelFactory;
    @Inject
    private TestbedInfoSource testbedInfoSource;

    /**
     * Null means no user is logged in; it is set from the login dialog's result in start.
     */
    private GeniUser loggedInGeniUser = null;

    static {
        // Runs when the class loads, before main, so the property is already set when the
        // application launches.
        System.setProperty("java.awt.headless", "false");
    }

    public static void main(String[] args) {
        for (String arg : args) {
            if (arg.equalsIgnoreCase("debug") ||
                    arg.equalsIgnoreCase("--debug") ||
                    arg.equalsIgnoreCase("-debug"))
                debugEnabled = true;
        }

        launch(args);
    }


    @Override
    public void start(Stage stage) throws Exception {

        // Installed first, so uncaught exceptions from the later startup steps reach the GUI
        // logger.
        Thread.setDefaultUncaughtExceptionHandler(UncaughtGuiExceptionLogger.getInstance(stage));

        context.init();

        ExtraInfoCallBackGUIs.prepareExtraInfoCallback(stage);

        // Closing the primary stage ends the whole process, not just the window.
        stage.setOnCloseRequest(event -> exit());

        loggedInGeniUser = advancedUserLoginDialogProvider.get().showUserLogin(stage);
        // If login is cancelled, exit calls System.exit, so the scan loop is never reached.
        if (!isUserLoggedIn())
            exit();

        // Each pass runs one scan dialog plus result panel; the loop ends when a pass returns
        // false.
        while (showScanner())
            ; // show the scanner again as long as the user requests a new scan
        exit();
    }

    /**
     * @return true if new scan needed
     */
    public boolean showScanner() {
        // When the dialog yields no testbed, its own scan-again flag decides whether the loop
        // continues.
        ScanServerDialogFactory.ScanServerDialogResult scanServerDialogResult = scanServerDialogFactory.showScanAuthorityDialog(false);
        if (scanServerDialogResult.getResult() == null)
            return (scanServerDialogResult.isScanAgain());
        final Testbed testbed = scanServerDialogResult.getResult();
        LOG.debug("Showing scanner for auth " + (testbed == null ? null : testbed.getDefaultComponentManagerAsGeniUrn()));
        // Passing false gives the result panel a normal stage, not the modal utility style.
        final boolean scanAgain = scanResultPanelFactory.showScanResultPanel(testbed, false);
        return scanAgain; // will be true if new scan is needed
    }

    /**
     * System.exit(0) follows Platform.exit, so the JVM ends even if other non-daemon threads are
     * still running.
     */
    public void exit() {
        LOG.info("Close was requested. Trying to terminate");
        Platform.exit();
        System.exit(0);
    }

    @Override
    public GeniUser getLoggedInGeniUser() {
        return loggedInGeniUser;
    }

    @Override
    public boolean isUserLoggedIn() {
        return loggedInGeniUser != null;
    }

}
