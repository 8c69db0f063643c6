/*
 * Drives a small JavaFX test screen that opens an SSH session in a desktop terminal. initialize
 * fills in the terminal template found by TerminalFinder and the local user name. openTerminal
 * reads the fields, builds the ssh arguments with buildSshCommand, turns them into a bash command
 * line with openInTerminal, and shows the outcome in statusLabel.
 */
package be.zalbera.ilabt.jfed.ssh_terminal_tool.standalone_test_app;

import be.zalbera.ilabt.jfed.ssh_terminal_tool.unix.TerminalFinder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller of SshTerminalTestApp.fxml: builds an ssh command from host, port, user, key file and
 * an optional remote command, and opens it in a terminal found by TerminalFinder.
 */
public class SshTerminalTestAppController {
    private static final Logger LOG = LoggerFactory.getLogger(SshTerminalTestAppController.class);

    @FXML private TextField hostField;
    @FXML private TextField portField;
    @FXML private TextField userField;
    @FXML private TextField keyFileField;
    @FXML private TextField commandField;
    @FXML private TextField terminalField;
    @FXML private Label statusLabel;

    @FXML
    private void initialize() {
        String terminal = TerminalFinder.findLinuxTerminalCommand();
        // When no terminal is found the field stays empty, and openInTerminal later rejects it
        // because it holds no %.
        terminalField.setText(terminal == null ? "" : terminal);
        userField.setText(System.getProperty("user.name"));
    }

    @FXML
    private void openTerminal() {
        try {
            // Empty key and command fields become null, so neither -i nor a remote command is
            // added; a port that is no integer throws NumberFormatException, which the catch below
            // shows as an error.
            List<String> ssh = buildSshCommand(hostField.getText().trim(), Integer.parseInt(portField.getText().trim()),
                    userField.getText().trim(), keyFileField.getText().trim().isEmpty() ? null : new File(keyFileField.getText().trim()),
                    commandField.getText().trim().isEmpty() ? null : commandField.getText().trim());
            Process process = openInTerminal(terminalField.getText().trim(), ssh);
            // The process output, with stderr merged in, is read and discarded so the process
            // cannot stall on a full pipe; the daemon flag keeps this thread from holding the JVM
            // open.
            Thread drain = new Thread(() -> {
                try (InputStream in = process.getInputStream()) {
                    byte[] buf = new byte[8192];
                    while (in.read(buf) != -1) {
                        // discard
                    }
                } catch (IOException e) {
                    LOG.debug("Output of terminal process closed", e);
                }
            }, "terminal-output");
            drain.setDaemon(true);
            drain.start();
            statusLabel.setText("Started: " + String.join(" ", ssh));
        } catch (IOException | RuntimeException e) {
            LOG.error("Could not open terminal", e);
            statusLabel.setText("Error: " + e.getMessage());
        }
    }

    /** The OpenSSH client call for the given target. The host key is not checked (test tool). */
    @Nonnull
    public static List<String> buildSshCommand(@Nonnull String host, int port, @Nonnull String user,
                                               @Nullable File privateKey, @Nullable String remoteCommand) {
        List<String> res = new ArrayList<>();
        res.add("ssh");
        res.add("-p");
        res.add(Integer.toString(port));
        // IdentitiesOnly=yes makes ssh offer only this key, not the other keys it would try by
        // default.
        if (privateKey != null) {
            res.add("-i");
            res.add(privateKey.getAbsolutePath());
            res.add("-o");
            res.add("IdentitiesOnly=yes");
        }
        // Host keys are neither checked nor stored, since the known hosts file is /dev/null. For
        // host h, port 22, user u and no key or command, the list is: ssh -p 22 -o
        // StrictHostKeyChecking=no -o UserKnownHostsFile=/dev/null u@h.
        res.add("-o");
        res.add("StrictHostKeyChecking=no");
        res.add("-o");
        res.add("UserKnownHostsFile=/dev/null");
        res.add(user + "@" + host);
        if (remoteCommand != null) {
            res.add(remoteCommand);
        }
        return res;
    }

    /**
     * Starts the terminal template (as TerminalFinder returns it, "%" standing for the command; a
     * template of just "%" runs the command without a terminal) through bash.
     */
    @Nonnull
    public static Process openInTerminal(@Nonnull String terminalTemplate, @Nonnull List<String> command) throws IOException {
        if (!terminalTemplate.contains("%")) {
            throw new IOException("No terminal command with % found: \"" + terminalTemplate + "\"");
        }
        StringBuilder cmd = new StringBuilder();
        for (String c : command) {
            // Each argument is wrapped in single quotes for bash, and an inner ' is written as
            // '\'' (close, escaped quote, reopen), so it's becomes 'it'\''s'.
            cmd.append(cmd.length() == 0 ? "" : " ").append("'").append(c.replace("'", "'\\''")).append("'");
        }
        // a template that quotes the % itself ('%') gets the command as one word
        String script = terminalTemplate.contains("'%'")
                ? terminalTemplate.replace("'%'", "'" + cmd.toString().replace("'", "'\\''") + "'")
                : terminalTemplate.replace("%", cmd.toString());
        LOG.debug("Starting terminal: " + script);
        // bash -c runs the finished script, so the quoting above decides how it splits into words.
        return new ProcessBuilder("bash", "-c", script).redirectErrorStream(true).start();
    }
}
