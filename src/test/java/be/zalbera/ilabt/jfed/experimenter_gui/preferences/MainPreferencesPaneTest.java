/*
 * Starts one complete GUI for all the tests, logged in at a TestbedStandIn through application
 * parameters, and collects uncaught exceptions of the FX thread in GUI_ERRORS, which an @After
 * check requires to stay empty. Each test opens the preferences dialog through the main window's
 * ribbon button, changes fields by id and presses Save. It then reads the result back from a newly
 * created JFedGuiPreferences or JFedPasswordManager rather than from the dialog's own objects.
 * openPreferences and waitForScene locate windows by polling Window.getWindows on the FX thread.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.preferences;

import be.zalbera.ilabt.jfed.experimenter_gui.ExperimenterApplication;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.util.JFedPasswordManager;
import be.zalbera.ilabt.jfed.util.JFedUtils;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.testbed.TestbedStandIn;

import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.application;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.closeAllWindows;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.dialogButton;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.onFx;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.ribbonButton;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.startFx;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.waitForWindow;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.waitUntil;
import static org.junit.Assert.*;

/**
 * The preferences dialog opened the way the user opens it: the experimenter GUI logged in at the testbed stand-in
 * (as ExperimenterApplicationTest starts it), General ribbon tab, "Preferences". Needs a display (xvfb-run).
 */
public class MainPreferencesPaneTest {
    /**
     * Shared by all tests and closed once after the class.
     */
    private static TestbedStandIn standIn;
    /**
     * The running application; its injector supplies the same preference and user objects that the
     * dialog uses.
     */
    private static ExperimenterApplication app;
    /** Errors thrown on the GUI thread (the program would turn them into a bug report dialog). */
    private static final List<Throwable> GUI_ERRORS = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startGui() throws Exception {
        Path dir = Files.createTempDirectory("gui-prefs");
        // Puts user data in a temp dir, so the preferences read back all come from this run.
        System.setProperty(JFedUtils.USER_DATA_DIR_PROPERTY, dir.resolve("userdata").toString());
        standIn = new TestbedStandIn(0, dir, 0);
        startFx();
        Map<String, String> parameters = Map.of("login-certificate", standIn.getUserPemFile().toString(),
                "testbeds", dir.resolve("testbeds.json").toString());
        app = application(parameters, () -> { });
        Stage stage = onFx(Stage::new);
        // start runs later on the FX thread, and waitForScene then polls until the main window
        // shows #tabPane.
        Platform.runLater(() -> app.start(stage));
        waitForScene("#tabPane");
        onFx(() -> {
            // Set from inside onFx, so the handler belongs to the FX thread itself; the list is
            // copy-on-write because the test thread reads it.
            Thread.currentThread().setUncaughtExceptionHandler((t, e) -> GUI_ERRORS.add(e));
            return null;
        });
    }

    @After
    public void noErrorOnGuiThread() {
        // Comparing with an empty list makes the failure message show every collected error.
        assertEquals("errors on the GUI thread", List.of(), GUI_ERRORS);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Closes the GUI windows before TestbedStandIn; standIn is null if startGui failed before
        // creating it.
        closeAllWindows();
        if (standIn != null)
            standIn.close();
    }

    /** A value changed in the dialog is saved on "Save" and read back by the program's preferences. */
    @Test
    public void changeInDialogIsSavedAndReadBack() throws Exception {
        Scene dialog = openPreferences();
        // Both fields are set and Save is fired in a single FX call, so the save sees both values.
        onFx(() -> {
            ((TextField) dialog.lookup("#expirationWarningMinutesField")).setText("15");
            ((CheckBox) dialog.lookup("#recoverExpirationWarningCheckBox")).setSelected(false);
            ((ButtonBase) dialog.lookup("#saveButton")).fire();
            return null;
        });
        // Save is expected to close the dialog.
        assertFalse(onFx(() -> dialog.getWindow().isShowing()));
        // A newly constructed JFedGuiPreferences does the reading, so the values must have been
        // stored by Save.
        JFedGuiPreferences reread = new JFedGuiPreferences();
        assertEquals(15, reread.getExpirationWarningTime());
        assertFalse(reread.isRecoverExpirationWarningEnabled());
    }

    /** Turning the SSH commands back to automatic and saving resets a custom SSH command to the default. */
    @Test
    public void automaticSshCommandsResetCustomCommand() throws Exception {
        JFedGuiPreferences prefs = app.getInjector().getInstance(JFedGuiPreferences.class);
        // Manual mode and a custom command are set before the dialog opens, so the dialog must
        // show them; the $i, $u, $h and $p placeholders stay as literal text.
        prefs.setBoolean(GuiPreferenceKey.PREF_COMMAND_SSH_AUTO, false);
        prefs.setString(GuiPreferenceKey.PREF_COMMAND_SSH, "my-ssh -i $i $u@$h -p $p");
        Scene dialog = openPreferences();
        assertEquals("my-ssh -i $i $u@$h -p $p", onFx(() -> ((TextArea) dialog.lookup("#sshCommandTextArea")).getText()));
        // Ticking the automatic box and saving must replace the stored custom command with
        // DEFAULT_SSH_COMMAND.
        onFx(() -> {
            ((CheckBox) dialog.lookup("#autoCheckBox")).setSelected(true);
            ((ButtonBase) dialog.lookup("#saveButton")).fire();
            return null;
        });
        assertEquals(JFedGuiPreferences.DEFAULT_SSH_COMMAND, new JFedGuiPreferences().getString(GuiPreferenceKey.PREF_COMMAND_SSH));
    }

    /**
     * The SCS section opens with no SCS to choose from (the stand-in's testbed list offers none); an SCS URL entered
     * there is what the experiment runs then read as SCS.
     */
    @Test
    public void scsUrlIsSavedForStitching() throws Exception {
        Scene dialog = openPreferences();
        // Selecting the URL radio button makes the typed URL the SCS choice that Save stores.
        onFx(() -> {
            ((RadioButton) dialog.lookup("#urlScsRadioButton")).setSelected(true);
            ((TextField) dialog.lookup("#scsUrlField")).setText("http://scs.example:8081/geni/xmlrpc");
            ((ButtonBase) dialog.lookup("#saveButton")).fire();
            return null;
        });
        TestbedInfoSource testbeds = app.getInjector().getInstance(TestbedInfoSource.class);
        // getScsAuthority resolves the SCS from the saved preferences and the testbed list, and
        // findUrl takes its GENI_SCS API at version 1, which must be the typed URL.
        assertEquals("http://scs.example:8081/geni/xmlrpc",
                ApiInfo.findUrl(new JFedGuiPreferences().getScsAuthority(testbeds), ApiInfo.ApiName.GENI_SCS, 1).toString());
    }

    /** A GTS account added under "Additional Accounts" is stored for the user and read back at the next start. */
    @Test
    public void gtsAccountIsStoredForTheNextStart() throws Exception {
        Scene dialog = openPreferences();
        onFx(() -> {
            // The section list holds Labels; Additional Accounts is selected by its text, and
            // orElseThrow fails the test if that section is missing.
            ListView<Label> sections = (ListView<Label>) dialog.lookup("#subSectionListView");
            sections.getSelectionModel().select(sections.getItems().stream().filter(l -> "Additional Accounts".equals(l.getText())).findFirst().orElseThrow());
            return null;
        });
        // Fired through runLater so the test thread is not held by the button's handler while the
        // GTS Login window opens.
        Platform.runLater(((ButtonBase) dialog.lookup("#addGtsButton"))::fire);
        Stage login = waitForWindow("GTS Login");
        // The user name and password go into the login window's first text field and first
        // password field, and the Login button is found by its text.
        onFx(() -> {
            ((TextField) login.getScene().lookup(".text-field")).setText("alice");
            ((TextField) login.getScene().lookup(".password-field")).setText("secret");
            dialogButton(login, "Login").fire();
            return null;
        });
        // A separate JFedPasswordManager acts as the next start: it reloads from a new
        // JFedGuiPreferences for the logged-in user, retrying until a login appears, because
        // storing can finish after the dialog closes.
        JFedPasswordManager nextStart = new JFedPasswordManager();
        waitUntil("the account is stored", 10_000, () -> {
            nextStart.load(new JFedGuiPreferences(), app.getInjector().getInstance(GeniUserProvider.class).getLoggedInGeniUser());
            return !nextStart.getLogins().isEmpty();
        });
        // Exactly one login, GTS with alice and secret, must come back for the gts kind.
        assertEquals(List.of(new JFedPasswordManager.LoginInfo("GTS", "alice", "secret")), nextStart.getLogins("gts"));
    }

    /** Clicks "Preferences" on the main window's General ribbon tab and returns the dialog's scene. */
    private static Scene openPreferences() throws Exception {
        // Searches every window on the FX thread for the one that holds #tabPane, which is the
        // main window; returns null when none has it, and assertNotNull reports that.
        RibbonButton preferences = onFx(() -> {
            for (Window w : Window.getWindows())
                if (w.getScene() != null && w.getScene().lookup("#tabPane") != null)
                    return ribbonButton(w.getScene().getRoot(), "Preferences");
            return null;
        });
        assertNotNull(preferences);
        // run is called later on the FX thread, so the dialog can open while this thread polls for
        // #subSectionListView.
        Platform.runLater(preferences::run);
        return waitForScene("#subSectionListView");
    }

    private static Scene waitForScene(String selector) throws Exception {
        // Polls up to 600 times at 100 ms intervals, about 60 s, for a showing window whose scene
        // matches the selector; each lookup runs on the FX thread.
        for (int i = 0; i < 600; i++) {
            Scene scene = onFx(() -> {
                for (Window w : Window.getWindows())
                    if (w.isShowing() && w.getScene() != null && w.getScene().lookup(selector) != null)
                        return w.getScene();
                return null;
            });
            if (scene != null)
                return scene;
            Thread.sleep(100);
        }
        throw new AssertionError("No " + selector + " shown");
    }

}
