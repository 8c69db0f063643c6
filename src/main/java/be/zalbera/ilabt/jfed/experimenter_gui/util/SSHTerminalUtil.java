package be.zalbera.ilabt.jfed.experimenter_gui.util;

import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfoFactory;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.ssh_terminal_tool.unix.SshAgentHelper;
import be.zalbera.ilabt.jfed.ssh_terminal_tool.unix.TerminalFinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens an SSH session to a node in the external terminal the user configured (preference
 * "command.terminal": a command line with "%" where the ssh call goes; auto-detected when unset).
 * The logged-in user's SSH key is loaded into the SSH agent that SshAgentHelper runs, and the terminal is started
 * within that agent's environment, so ssh logs in with it.
 */
@Singleton
public class SSHTerminalUtil {
    private static final Logger LOG = LoggerFactory.getLogger(SSHTerminalUtil.class);

    private final JFedGuiPreferences jFedPreferences;
    private final GeniUserProvider geniUserProvider;

    @Inject
    public SSHTerminalUtil(JFedGuiPreferences jFedPreferences, GeniUserProvider geniUserProvider) {
        this.jFedPreferences = jFedPreferences;
        this.geniUserProvider = geniUserProvider;
    }

    /** The ssh call for a node login, through the node's SSH proxy (ProxyJump) when it has one. */
    @Nonnull
    public static String buildSshCommand(@Nonnull BasicStringRspec.LoginService loginService) {
        StringBuilder res = new StringBuilder("ssh");
        JFedConnection.SshProxyInfo proxy = loginService.getSshProxy();
        if (proxy != null) {
            res.append(" -J ").append(shellQuote(proxy.getUsername() + "@" + proxy.getHostname() + ":" + proxy.getPort()));
        }
        if (loginService.getPort() > 0 && loginService.getPort() != 22) {
            res.append(" -p ").append(loginService.getPort());
        }
        res.append(' ').append(shellQuote(loginService.getUsername() + "@" + loginService.getHostname()));
        return res.toString();
    }

    /** Wraps a value that is not a plain word in single quotes, so that bash passes it on as one literal word. */
    private static String shellQuote(String s) {
        if (s.matches("[A-Za-z0-9@%+=:,./_-]+")) {
            return s;
        }
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /** Starts the terminal with the ssh call; errors are logged (the terminal is a separate program). */
    public void launchSSHTerminal(@Nonnull BasicStringRspec.LoginService loginService) {
        String terminal = jFedPreferences.getString(GuiPreferenceKey.PREF_COMMAND_UNIX_TERMINAL);
        if (terminal == null || !terminal.contains("%")) {
            terminal = TerminalFinder.findLinuxTerminalCommand();
        }
        if (terminal == null || !terminal.contains("%")) {
            LOG.error("No terminal command with % configured or found: cannot open SSH terminal to " + loginService.getHostname());
            return;
        }
        String sshCommand = buildSshCommand(loginService);
        String sshAgentEnvironment;
        try {
            SshAgentHelper.registerKey(SshKeyInfoFactory.createGeniUserSshKeyInfo(geniUserProvider.getLoggedInGeniUser()));
            sshAgentEnvironment = SshAgentHelper.getSshAgentEnvironment();
        } catch (SshAgentHelper.SshAgentHelperException e) {
            LOG.error("Problem registering user SSH key when starting terminal. Login might fail.", e);
            sshAgentEnvironment = "";
        }
        List<String> command = new ArrayList<>();
        command.add("bash");
        command.add("-c");
        // A quoted % ('%' or "%", as TerminalFinder gives for gnome-terminal) takes the call as one quoted word.
        command.add(sshAgentEnvironment + Pattern.compile("'%'|\"%\"|%").matcher(terminal).replaceAll(m ->
                Matcher.quoteReplacement(m.group().length() > 1 ? shellQuote(sshCommand) : sshCommand)));
        LOG.info("Launching SSH terminal: " + command);
        try {
            new ProcessBuilder(command).inheritIO().start();
        } catch (IOException e) {
            LOG.error("Could not start terminal \"" + terminal + "\"", e);
        }
    }
}
