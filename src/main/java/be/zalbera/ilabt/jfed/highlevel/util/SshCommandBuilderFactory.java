/*
 * A singleton factory that holds the user provider, preferences and known-hosts file, injected
 * once, and passes them to each new SshCommandBuilder. The no-argument create passes no password
 * requester, so builders made that way skip any locked key that needs a password.
 */
package be.zalbera.ilabt.jfed.highlevel.util;

import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.ssh_terminal_tool.known_hosts.OpenSshKnownHostsFile;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.jetbrains.annotations.Nullable;

@Singleton
public class SshCommandBuilderFactory {
    private @Nonnull final GeniUserProvider geniUserProvider;
    private @Nonnull final JFedGuiPreferences jFedPreferences;
    private @Nonnull final OpenSshKnownHostsFile openSshKnownHostsFile;

    @Inject
    public SshCommandBuilderFactory(@Nonnull GeniUserProvider geniUserProvider, @Nonnull JFedGuiPreferences jFedPreferences, @Nonnull OpenSshKnownHostsFile openSshKnownHostsFile) {
        this.geniUserProvider = geniUserProvider;
        this.jFedPreferences = jFedPreferences;
        this.openSshKnownHostsFile = openSshKnownHostsFile;
    }

    public SshCommandBuilder create() {
        return new SshCommandBuilder(geniUserProvider, jFedPreferences, openSshKnownHostsFile, null);
    }
    /**
     * Passes the requester on, so build can ask for passwords to unlock keys.
     */
    public SshCommandBuilder create(@Nullable SshCommandBuilder.KeyPasswordRequester keyPasswordRequester) {
        return new SshCommandBuilder(geniUserProvider, jFedPreferences, openSshKnownHostsFile, keyPasswordRequester);
    }
}
