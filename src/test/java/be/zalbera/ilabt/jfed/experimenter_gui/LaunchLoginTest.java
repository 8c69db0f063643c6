/*
 * Drives the login screen end to end: the TestbedStandIn user's key is written password-protected,
 * together with its certificate chain, into one PEM file. That file is passed as the
 * login-certificate parameter to a LoginOnlyLaunch started on the FX thread. The test clicks the
 * local-login button and tries a wrong password, then the right one. Each time it watches
 * MAIN_WINDOW, which only showMainWindow counts down. MAIN_WINDOW and mainWindowUser are static,
 * so that override, running on the FX thread, can hand its result to the test thread.
 */
package be.zalbera.ilabt.jfed.experimenter_gui;

import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.user.GeniUserFactory;
import be.zalbera.ilabt.jfed.util.JFedUtils;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Module;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.stage.Stage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Test;

import stubs.testbed.TestbedStandIn;

import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.closeAllWindows;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.onFx;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.startFx;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.waitForNode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Starts the GUI's Launch (needs a display, e.g. Xvfb) with a password-protected key + certificate of the testbed
 * stand-in's user: the login screen refuses a wrong password, accepts the right one, and Launch then goes on to the
 * main window with the logged-in user.
 */
public class LaunchLoginTest {
    /**
     * Its count staying at 1 after the wrong password shows the login did not go on; reaching 0 is
     * what the test awaits after the right one.
     */
    private static final CountDownLatch MAIN_WINDOW = new CountDownLatch(1);
    /**
     * Written on the FX thread in showMainWindow and read on the test thread once the latch is
     * released.
     */
    private static volatile GeniUser mainWindowUser;
    /**
     * Static so stop can close it; it stays null if the test fails before creating it.
     */
    private static TestbedStandIn standIn;

    /** Launch with only the shared modules; its "main window" records the user. */
    public static class LoginOnlyLaunch extends Launch {
        /**
         * Returned by getNamedParameters in place of command-line parameters.
         */
        private final Map<String, String> parameters;

        LoginOnlyLaunch(Map<String, String> parameters) {
            this.parameters = parameters;
        }

        @Override
        protected Map<String, String> getNamedParameters() {
            return parameters;
        }

        @Override
        protected List<Module> createProgramModules(Map<String, String> parameters) {
            // The only program module: it binds GeniUserProvider to this launch, so anything the
            // injector builds asks this launch for the logged-in user.
            return Collections.singletonList(new AbstractModule() {
                @Override
                protected void configure() {
                    bind(GeniUserProvider.class).toInstance(LoginOnlyLaunch.this);
                }
            });
        }

        @Override
        protected void showMainWindow(Stage stage, Injector injector) {
            // Set before the countDown, so the test sees the user as soon as its await returns.
            mainWindowUser = getLoggedInGeniUser();
            MAIN_WINDOW.countDown();
        }

        @Override
        protected void exit() {
            // other tests share this JVM's JavaFX toolkit: leave it running
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        closeAllWindows();
        if (standIn != null) {
            standIn.close();
        }
    }

    @Test
    public void logsInWithKeyAndCertificateAfterRefusingWrongPassword() throws Exception {
        Path dir = Files.createTempDirectory("gui-login");
        // Points the user data directory at a fresh temp directory before the GUI starts.
        System.setProperty(JFedUtils.USER_DATA_DIR_PROPERTY, dir.resolve("userdata").toString());
        standIn = new TestbedStandIn(0, dir, 0);
        String pem = new String(Files.readAllBytes(standIn.getUserPemFile()), StandardCharsets.UTF_8);
        // Reads the unprotected PEM into a private key and certificate chain, which are then
        // rewritten below.
        GeniUser user = new GeniUserFactory(null).createGeniUser(pem, null, null, null);
        Path protectedPem = dir.resolve("protected.pem");
        // The file holds the private key encrypted with the password the test types later,
        // followed by the certificate chain, so the login screen must ask for that password.
        Files.write(protectedPem, (new String(KeyUtil.privateKeyToAnyPem(user.getPrivateKey(), "secret".toCharArray()))
                + KeyUtil.x509certificateChainToPem(user.getClientCertificateChain())).getBytes(StandardCharsets.UTF_8));

        startFx();
        Map<String, String> parameters = Map.of("login-certificate", protectedPem.toString(),
                "testbeds", dir.resolve("testbeds.json").toString());
        // start has to run on the FX thread; the test does not wait here, because the waitForNode
        // calls below poll for the login screen.
        Platform.runLater(() -> new LoginOnlyLaunch(parameters).start(new Stage()));

        Button localLogin = (Button) waitForNode("#localLoginButton");
        onFx(() -> { localLogin.fire(); return null; });
        PasswordField password = (PasswordField) waitForNode("#passwordField");
        Button loginButton = (Button) waitForNode("#loginButton");
        Label message = (Label) waitForNode("#messageLabel");

        // Typing, firing and reading the label happen in one FX call with no wait in between, so
        // the refusal message must be set during fire itself.
        String refused = onFx(() -> {
            password.setText("wrong");
            loginButton.fire();
            return message.getText();
        });
        assertTrue(refused, refused.contains("Password isn't correct"));
        assertEquals(1, MAIN_WINDOW.getCount());

        onFx(() -> {
            password.setText("secret");
            loginButton.fire();
            return null;
        });
        // Waits up to 60 s for the launch to reach its main window after the correct password.
        assertTrue("main window not reached after login", MAIN_WINDOW.await(60, TimeUnit.SECONDS));
        assertNotNull(mainWindowUser);
        assertEquals(TestbedStandIn.userUrn("tester"), mainWindowUser.getUserUrnString());
    }
}
