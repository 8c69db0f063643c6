/*
 * Checks that JFedGuiPreferences writes its values to experimenter-ssh.properties in the user data
 * folder, and that a new instance reads them back with defaults for keys never set. Each test
 * points the user data folder property at a new temporary folder and restores the old value
 * afterwards. The second test shows that fillinBlanks replaces a custom SSH command while the
 * automatic flag holds, and keeps the command once the flag is false.
 */
package be.zalbera.ilabt.jfed.preferences;

import be.zalbera.ilabt.jfed.util.JFedUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

public class JFedGuiPreferencesTest {
    private String oldDir;
    private File dir;

    @Before
    public void useTempUserDataDir() throws Exception {
        oldDir = System.getProperty(JFedUtils.USER_DATA_DIR_PROPERTY);
        dir = Files.createTempDirectory("jfed-prefs").toFile();
        System.setProperty(JFedUtils.USER_DATA_DIR_PROPERTY, dir.getPath());
    }

    @After
    public void restore() {
        // System.setProperty refuses null, so a property that was not set before is cleared
        // instead.
        if (oldDir == null)
            System.clearProperty(JFedUtils.USER_DATA_DIR_PROPERTY);
        else
            System.setProperty(JFedUtils.USER_DATA_DIR_PROPERTY, oldDir);
    }

    @Test
    public void savedPreferencesAreReadBackWithDefaultsForTheRest() {
        JFedGuiPreferences prefs = new JFedGuiPreferences();
        assertEquals(new File(dir, "experimenter-ssh.properties"), prefs.getPropertiesFile());
        assertEquals(JFedGuiPreferences.DEFAULT_EXPIRATION_WARNING_MINUTES, prefs.getExpirationWarningTime());
        prefs.setBoolean(GuiPreferenceKey.PREF_IS_DEMO, true);
        prefs.setFile(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST, new File("/tmp/rspecs"));
        prefs.setString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_SSH, "ALWAYS");

        // A second instance has only the file to go on, so its values show what the setters saved.
        JFedGuiPreferences reloaded = new JFedGuiPreferences();
        assertTrue(reloaded.getBoolean(GuiPreferenceKey.PREF_IS_DEMO));
        assertEquals(new File("/tmp/rspecs"), reloaded.getFile(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST));
        // The value set through the core key is expected back when read through the GUI key of the
        // same name.
        assertEquals("ALWAYS", reloaded.getString(GuiPreferenceKey.PREF_SSHPROXY_USE_FOR_SSH));
        assertTrue(reloaded.isRecoverExpirationWarningEnabled());
    }

    @Test
    public void customSshCommandsSurviveOnlyWhenNotAutomatic() {
        JFedGuiPreferences prefs = new JFedGuiPreferences();
        prefs.setString(GuiPreferenceKey.PREF_COMMAND_SSH, "my-ssh $u@$h");
        prefs.fillinBlanks();
        // The automatic SSH command flag has not been touched in this test, and fillinBlanks
        // overwrites the custom command with the default.
        assertEquals(JFedGuiPreferences.DEFAULT_SSH_COMMAND, prefs.getString(GuiPreferenceKey.PREF_COMMAND_SSH));

        prefs.setBoolean(GuiPreferenceKey.PREF_COMMAND_SSH_AUTO, false);
        prefs.setString(GuiPreferenceKey.PREF_COMMAND_SSH, "my-ssh $u@$h");
        prefs.fillinBlanks();
        // Reading through a new instance shows that the custom command was also saved to the file.
        assertEquals("my-ssh $u@$h", new JFedGuiPreferences().getString(GuiPreferenceKey.PREF_COMMAND_SSH));
    }
}
