package be.zalbera.ilabt.jfed.preferences;

import be.zalbera.ilabt.jfed.util.OSDetector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Preferences of the GUI programs. The key string is the property name in the preferences file. Keys with an
 * OS filter only apply on those operating systems.
 */
public enum GuiPreferenceKey implements JFedPreferences.PreferenceKey {
    PREF_RSPECFOLDER_REQUEST("rspecfolder.request"),
    PREF_RSPECFOLDER_MANIFEST("rspecfolder.manifest"),
    PREF_ESPEC_DIR_DIR("espec.folder.dir"),
    PREF_ESPEC_FILE_DIR("espec.folder.file"),
    PREF_LAST_OPENED_ESPEC("espec.last_opened"),
    PREF_SHOW_SLICE_INITIALIZATION_DIALOG("dialog.show_slice_initialization"),
    PREF_SHOW_CONNECTIVITY_WARNING_DIALOG("dialog.show_connectivity_warning"),
    PREF_IS_DEMO("gui.is_demo"),
    PREF_GENI_LOGIN_COOKIE("login.geni_cookie"),
    PREF_EXPIRATION_WARNING_ENABLED("expiration_warning.enabled"),
    PREF_EXPIRATION_WARNING_MINUTES("expiration_warning.minutes"),
    PREF_RECOVER_EXPIRATION_WARNING_ENABLED("expiration_warning.recover.enabled"),
    PREF_RECOVER_EXPIRATION_WARNING_MINUTES("expiration_warning.recover.minutes"),
    PREF_SSHPROXY_USE_FOR_SSH(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_SSH.getKey()),
    PREF_SSH_USE_LOGIN_KEY("ssh.use_login_key"),
    PREF_SSH_USE_CUSTOM_KEY("ssh.use_custom_key"),
    PREF_SSH_PRIVATE_KEY_FILE("ssh.custom_key.private_key_file"),
    PREF_SSH_PUBLIC_KEY_FILE("ssh.custom_key.public_key_file"),
    PREF_SSH_PUBLIC_KEY("ssh.custom_key.public_key"),
    PREF_SSH_PUTTY_KEY_FILE("ssh.custom_key.putty_key_file", new OSDetector.OSFilter(OSDetector.OS.WIN)),
    PREF_COMMAND_SSH_AUTO("command.ssh.auto"),
    PREF_COMMAND_SSH("command.ssh"),
    PREF_COMMAND_SSH_PROXY("command.ssh_proxy"),
    PREF_COMMAND_UNIX_TERMINAL("command.terminal", OSDetector.getUnixLikeOsFilter()),
    PREF_SSHAGENT_USE("sshagent.use", OSDetector.getUnixLikeOsFilter()),
    PREF_PUTTY_DIRECTORY("putty.directory", new OSDetector.OSFilter(OSDetector.OS.WIN)),
    ;

    @Nonnull
    final String key;
    @Nullable
    final OSDetector.OSFilter osFilter;

    GuiPreferenceKey(@Nonnull String key) {
        this(key, null);
    }

    GuiPreferenceKey(@Nonnull String key, @Nullable OSDetector.OSFilter osFilter) {
        this.key = key;
        this.osFilter = osFilter;
    }

    @Override
    public String toString() {
        return key;
    }

    @Override
    @Nonnull
    public String getKey() {
        return key;
    }

    @Override
    public boolean isOSSpecific() {
        return osFilter != null;
    }

    @Override
    @Nullable
    public OSDetector.OSFilter getOSFilter() {
        return osFilter;
    }

    /** @return true if this key applies on the operating system we run on */
    public boolean appliesToCurrentOs() {
        return osFilter == null || osFilter.includesCurrentOs();
    }
}
