package be.zalbera.ilabt.jfed.preferences;

import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.FilesSshKeyInfo;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.PuTTYFilesKeyInfo;
import be.zalbera.ilabt.jfed.util.OSDetector;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.annotation.Nullable;
import javax.inject.Singleton;
import java.io.File;

import static be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey.*;

/**
 * The preferences of the GUI programs: the core preferences plus the GUI keys, in the same preferences file.
 * Every key that is missing gets its default (for keys of the current operating system only).
 */
@Singleton
public class JFedGuiPreferences extends JFedCorePreferences {
    private static final Logger LOG = LoggerFactory.getLogger(JFedGuiPreferences.class);
    public static final int DEFAULT_EXPIRATION_WARNING_MINUTES = 60;
    public static final int DEFAULT_RECOVER_EXPIRATION_WARNING_MINUTES = 30;
    public static final String DEFAULT_SSH_COMMAND = "ssh -A -X -oServerAliveInterval=120 -i '$i' $u@$h -oPort=$p";
    public static final String DEFAULT_SSH_PROXY_COMMAND =
            "ssh -A -X -oServerAliveInterval=120 -i '$i' $u@$h -oPort=$p -oProxyCommand=\"ssh -i '$I' -oPort=$P $U@$H -W %h:%p\"";

    /** Reads the user's preferences file; from then on every change is written to it right away. */
    public JFedGuiPreferences() {
        super();
        if (propertiesFile != null) {
            config.setAutoSave(true);
            try {
                config.save();
            } catch (ConfigurationException e) {
                LOG.error("Could not save preferences to " + propertiesFile, e);
            }
        }
    }

    private static void setIfMissing(PropertiesConfiguration config, GuiPreferenceKey key, Object value) {
        if (key.appliesToCurrentOs() && !config.containsKey(key.getKey()))
            config.setProperty(key.getKey(), value);
    }

    @Override
    protected void fillinBlanks(PropertiesConfiguration config) {
        super.fillinBlanks(config);
        String home = System.getProperty("user.home");
        setIfMissing(config, PREF_RSPECFOLDER_REQUEST, home);
        setIfMissing(config, PREF_RSPECFOLDER_MANIFEST, home);
        setIfMissing(config, PREF_ESPEC_DIR_DIR, home);
        setIfMissing(config, PREF_ESPEC_FILE_DIR, home);
        setIfMissing(config, PREF_SHOW_SLICE_INITIALIZATION_DIALOG, true);
        setIfMissing(config, PREF_SHOW_CONNECTIVITY_WARNING_DIALOG, true);
        setIfMissing(config, PREF_IS_DEMO, false);
        setIfMissing(config, PREF_EXPIRATION_WARNING_ENABLED, true);
        setIfMissing(config, PREF_EXPIRATION_WARNING_MINUTES, DEFAULT_EXPIRATION_WARNING_MINUTES);
        setIfMissing(config, PREF_RECOVER_EXPIRATION_WARNING_ENABLED, true);
        setIfMissing(config, PREF_RECOVER_EXPIRATION_WARNING_MINUTES, DEFAULT_RECOVER_EXPIRATION_WARNING_MINUTES);
        setIfMissing(config, PREF_SSH_USE_LOGIN_KEY, true);
        setIfMissing(config, PREF_SSH_USE_CUSTOM_KEY, false);
        setIfMissing(config, PREF_SSHAGENT_USE, true);
        setIfMissing(config, PREF_COMMAND_UNIX_TERMINAL,
                OSDetector.os == OSDetector.OS.MAC ? "tell application \"Terminal\" to do script \"%\"" : "x-terminal-emulator -e %");
        setIfMissing(config, PREF_PUTTY_DIRECTORY, "C:\\Program Files\\PuTTY");
        setIfMissing(config, PREF_COMMAND_SSH_AUTO, true);
        // automatic SSH commands are (re)set to the defaults, custom ones are kept
        if (config.getBoolean(PREF_COMMAND_SSH_AUTO.getKey(), true)) {
            config.setProperty(PREF_COMMAND_SSH.getKey(), DEFAULT_SSH_COMMAND);
            config.setProperty(PREF_COMMAND_SSH_PROXY.getKey(), DEFAULT_SSH_PROXY_COMMAND);
        }
    }

    public boolean isExpirationWarningEnabled() {
        return getBoolean(PREF_EXPIRATION_WARNING_ENABLED, true);
    }

    /** @return how many minutes before an experiment expires the user is warned */
    public int getExpirationWarningTime() {
        return getInt(PREF_EXPIRATION_WARNING_MINUTES, DEFAULT_EXPIRATION_WARNING_MINUTES);
    }

    public boolean isRecoverExpirationWarningEnabled() {
        return getBoolean(PREF_RECOVER_EXPIRATION_WARNING_ENABLED, true);
    }

    /** @return a recovered experiment expiring within this many minutes gets a warning */
    public int getRecoverExpirationWarningTime() {
        return getInt(PREF_RECOVER_EXPIRATION_WARNING_MINUTES, DEFAULT_RECOVER_EXPIRATION_WARNING_MINUTES);
    }

    /**
     * @return the user's own SSH key from the preferences (when "use custom key" is on and a private key file is
     * set), or null
     */
    @Nullable
    public PuTTYFilesKeyInfo getCustomSshKeyInfo() {
        if (!getBoolean(PREF_SSH_USE_CUSTOM_KEY, false))
            return null;
        File privateKeyFile = getFile(PREF_SSH_PRIVATE_KEY_FILE);
        if (privateKeyFile == null)
            return null;
        File puttyKeyFile = PREF_SSH_PUTTY_KEY_FILE.appliesToCurrentOs() ? getFile(PREF_SSH_PUTTY_KEY_FILE) : null;
        return new FilesSshKeyInfo(privateKeyFile, getFile(PREF_SSH_PUBLIC_KEY_FILE), puttyKeyFile);
    }
}
