package be.zalbera.ilabt.jfed.experimenter_gui;

import be.zalbera.ilabt.jfed.ApplicationParametersModule;
import be.zalbera.ilabt.jfed.base_gui.BaseGuiModule;
import be.zalbera.ilabt.jfed.base_gui.UncaughtGuiExceptionLogger;
import be.zalbera.ilabt.jfed.experimenter_gui.login.UserLoginDirector;
import be.zalbera.ilabt.jfed.experimenter_gui.login.UserLoginDirectorFactory;
import be.zalbera.ilabt.jfed.highlevel.HighLevelModule;
import be.zalbera.ilabt.jfed.highlevel.LowLevelModule;
import be.zalbera.ilabt.jfed.highlevel.UserLoginModelModule;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfo;
import be.zalbera.ilabt.jfed.lowlevel.user.UserLoginInfo;
import be.zalbera.ilabt.jfed.lowlevel.user.UserLoginInfoFactory;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidLoginException;
import be.zalbera.ilabt.jfed.preferences.CorePreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.ssh_terminal_tool.putty.SshKeyInfoUnlocker;
import be.zalbera.ilabt.jfed.ui.javafx.util.StageUtils;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start of the GUI programs: builds the injector, logs the user in, then lets the program show its main window.
 * It is the logged-in user's provider, the provider of the main ("parentStage") stage and the SSH key unlocker.
 * Named parameters: <code>--login-certificate=&lt;key+cert PEM file&gt;</code> (pre-filled in the login screen),
 * <code>--password=...</code> (tried once for it), <code>--testbeds=&lt;testbeds JSON file&gt;</code> and
 * <code>--webapi=&lt;federation monitor web API URL&gt;</code> (stored in the preferences).
 */
public abstract class Launch extends Application implements GeniUserProvider, Provider<Stage>, SshKeyInfoUnlocker {
    private static final Logger LOG = LoggerFactory.getLogger(Launch.class);

    private volatile GeniUser loggedInUser;
    private Stage stage;
    private Injector injector;

    /** The program's own modules, added to the shared ones (low- and high-level core, FXML loading, preferences). */
    protected abstract List<Module> createProgramModules(Map<String, String> parameters);

    /** Called on the JavaFX thread after a successful login: fills and shows the main stage. */
    protected abstract void showMainWindow(Stage stage, Injector injector);

    /** Called when the user closes the main window; false keeps it open. */
    protected boolean onCloseRequest() {
        return true;
    }

    /** The named start parameters (--name=value); none when the program was not started through Application.launch. */
    protected Map<String, String> getNamedParameters() {
        return getParameters() == null ? Map.of() : getParameters().getNamed();
    }

    protected List<Module> createModules(Map<String, String> parameters) {
        List<Module> modules = new ArrayList<>();
        modules.add(new LowLevelModule());
        modules.add(new HighLevelModule());
        modules.add(new BaseGuiModule());
        modules.add(new ApplicationParametersModule(parameters));
        // binds the preferences (JFedPreferences, JFedCorePreferences) to the GUI preferences
        modules.add(new UserLoginModelModule(true));
        modules.add(new ExperimenterWebApiModule());
        modules.addAll(createProgramModules(parameters));
        return modules;
    }

    @Override
    public void start(Stage primaryStage) {
        this.stage = primaryStage;
        Map<String, String> parameters = getNamedParameters();
        injector = Guice.createInjector(createModules(parameters));
        Thread.setDefaultUncaughtExceptionHandler(UncaughtGuiExceptionLogger.getInstance(primaryStage));
        JFedGuiPreferences preferences = injector.getInstance(JFedGuiPreferences.class);
        if (parameters.containsKey("testbeds")) {
            preferences.setString(CorePreferenceKey.PREF_TESTBEDS_JSON_SOURCE, "file:" + new File(parameters.get("testbeds")).getAbsolutePath());
        }
        if (parameters.containsKey("webapi")) {
            preferences.setString(CorePreferenceKey.PREF_JFED_WEBAPI_URL, parameters.get("webapi"));
        }

        loggedInUser = login(parameters);
        if (loggedInUser == null) {
            LOG.info("Login cancelled: exiting");
            exit();
            return;
        }
        LOG.info("Logged in as {}", loggedInUser.getUserUrnString());

        StageUtils.setJFedStageIcons(primaryStage);
        primaryStage.setTitle("jFed " + new JFedVersionInfo().getVersion());
        primaryStage.setOnCloseRequest(event -> {
            if (onCloseRequest()) {
                exit();
            } else {
                event.consume();
            }
        });
        showMainWindow(primaryStage, injector);
    }

    /** Runs the login screens (pre-filled from the parameters, if any); null if the user gave up. */
    private GeniUser login(Map<String, String> parameters) {
        UserLoginInfo userLoginInfo = null;
        String certFile = parameters.get("login-certificate");
        if (certFile != null) {
            try {
                userLoginInfo = injector.getInstance(UserLoginInfoFactory.class).createKeyCertFileUserLoginInfo(new File(certFile));
                String password = parameters.get("password");
                if (password != null) {
                    userLoginInfo.login(password.toCharArray());
                }
            } catch (IOException e) {
                LOG.error("Could not read login certificate {}", certFile, e);
            } catch (InvalidLoginException e) {
                LOG.warn("Login with the given certificate and password failed: asking the user", e);
            }
        }
        UserLoginDirector director = injector.getInstance(UserLoginDirectorFactory.class).createUserLoginDirector(null, userLoginInfo);
        UserLoginDirector.UserLoginResult result = director.showAndWait();
        return result == null ? null : result.getLoggedInUser();
    }

    protected void exit() {
        if (injector != null) {
            injector.getInstance(TaskThread.class).requestStop();
        }
        Platform.exit();
        System.exit(0);
    }

    public Injector getInjector() {
        return injector;
    }

    @Override
    public GeniUser getLoggedInGeniUser() {
        return loggedInUser;
    }

    @Override
    public boolean isUserLoggedIn() {
        return loggedInUser != null;
    }

    /** The main window's stage. */
    @Override
    public Stage get() {
        return stage;
    }

    /** The user's key was unlocked at login; other keys are usable only if their private key is readable. */
    @Override
    public boolean unlock(SshKeyInfo keyInfo) {
        return keyInfo.getPrivateKey() != null;
    }
}
