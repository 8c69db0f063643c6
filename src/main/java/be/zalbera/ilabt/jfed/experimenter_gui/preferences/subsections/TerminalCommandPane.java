/*
 * Edits the command that opens an external terminal, stored as one preference string in which '%'
 * marks where an SSH command goes. The pane loads the stored command, can replace it with an
 * auto-detected Linux terminal command, and can test it by running a small shell script in a new
 * terminal. check only requires the '%' marker, and save writes the text unchanged. The test
 * writes the script to a temporary file, builds an argument list from the command, and launches it
 * from a daemon thread that logs the terminal's output and then deletes the file.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.preferences.subsections;

import be.zalbera.ilabt.jfed.experimenter_gui.preferences.AbstractPreferencesSubPane;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.ssh_terminal_tool.unix.TerminalFinder;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.util.OSDetector;
import be.zalbera.ilabt.jfed.util.tmp_file_helpers.TmpContentFile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preference tab for the external terminal command.
 */
public class TerminalCommandPane extends AbstractPreferencesSubPane {
    private final static Logger LOG = LoggerFactory.getLogger(TerminalCommandPane.class);
    @FXML
    protected TextArea terminalCommandTextArea;
    @FXML
    private Label terminalCommandLabel;
    @FXML
    private BorderPane root;
    private final JFedGuiPreferences jFedPreferences;

    @Override
    public Node getRoot() {
        return root;
    }


    @Inject
    TerminalCommandPane(JFedGuiPreferences jFedPreferences) {
        super("External Terminal Command", false);
        this.jFedPreferences = jFedPreferences;
    }

    @FXML
    private void initialize() {
        // On macOS the same text area holds AppleScript commands, so only the label changes.
        if(OSDetector.findOS() == OSDetector.OS.MAC) {
            terminalCommandLabel.setText("AppleScript commands:");
        }
        // With no stored value, the text area keeps its initial content.
        if(jFedPreferences.getString(GuiPreferenceKey.PREF_COMMAND_UNIX_TERMINAL) != null) {
            //initialize text area based on pref
            terminalCommandTextArea.setText(jFedPreferences.getString(GuiPreferenceKey.PREF_COMMAND_UNIX_TERMINAL));
        }
    }

    @FXML
    private void onAutoDetectTerminalButtonClick() {
        // A null result means detection failed. A result equal to the shown text leaves the text
        // as it is and only shows an information dialog.
        String command = TerminalFinder.findLinuxTerminalCommand();

        if(command != null) {
            if (Objects.equals(command, terminalCommandTextArea.getText())) {
                JFDialogs.create()
                        .owner(getRoot().getScene().getWindow())
                        .message("Auto detected terminal command is the same as the shown command.")
                        .showInformation();
            } else {
                terminalCommandTextArea.setText(command);
            }
        } else {
            JFDialogs.create()
                    .owner(getRoot().getScene().getWindow())
                    .message("Could not auto detect the terminal command.")
                    .showError();

        }
    }

    @FXML
    private void onTestTerminalButtonClick() {
        String terminalCommand = terminalCommandTextArea.getText();

        // Same rule as check, tested before any temporary file is created.
        if(!terminalCommand.contains("%")) {
            JFDialogs.create()
                    .owner(getRoot().getScene().getWindow())
                    .message("Your terminal command must contain '%' at the location on which the SSH-command can be included")
                    .showError();
            return;
        }

        final String testCommandForTerminal =
                "echo Testing if terminal command works correctly...\n" +
                "sleep 2\n" +
                "echo If you see this and the terminal does not close 'automatically,' the terminal command works correctly.\n" +
                "\n" +
                "echo You can close the terminal manually now.";
        // The script ends by starting an interactive bash, so the terminal stays open after the
        // echo lines.
        final TmpContentFile tmpCommandFile = new TmpContentFile("test-terminal", "sh", "#!/bin/bash \n\n" + testCommandForTerminal + "\n/bin/bash");

        final String tmpCommandFilename = tmpCommandFile.getFilename();
        final String callScriptCommand = "bash " + tmpCommandFilename; // need bash to make TMP chmod +x not required


        final List<String> commandList = new ArrayList<String>();
        // Splitting is on single spaces and ignores quotes, so a quoted marker would stay a token
        // like '%' and not match. The quotes are removed from the first quoted marker of each
        // kind, and each bare % token is replaced by the whole script call as one argument. For
        // example, xterm -e '%' becomes [xterm, -e, bash /tmp/x.sh].
        if(terminalCommand.contains("'%'") || terminalCommand.contains("\"%\"")) {
            //QUOTE "'%'" to protect % from splitting('%'=>%)
            terminalCommand = terminalCommand.replaceFirst(Pattern.quote("'%'"), "%");
            terminalCommand = terminalCommand.replaceFirst(Pattern.quote("\"%\""), "%");

            String[] finalCommandSplit = terminalCommand.split(" ");
            //copy to commandList, and replace '%' by callScriptCommand

            for(String aFinalCommandSplit : finalCommandSplit) {
                if (Objects.equals(aFinalCommandSplit, "%")) {
                    commandList.add(callScriptCommand);
                } else {
                    commandList.add(aFinalCommandSplit);
                }
            }

        } else {
            // Without quotes, the first % is replaced before splitting, so the script call itself
            // splits at its space. For example, xterm -e % becomes [xterm, -e, bash, /tmp/x.sh].
            terminalCommand = terminalCommand.replaceFirst(Pattern.quote("%"), callScriptCommand);

            String[] finalCommandSplit = terminalCommand.split(" ");
            Collections.addAll(commandList, finalCommandSplit);
        }

        LOG.debug("Executing command to launch terminal: " + terminalCommand);

        LOG.debug("   testCommandForTerminal: " + testCommandForTerminal);

        LOG.info("launchLinuxTerminal: commandList=" + commandList);
        // Runs off the FX thread. It starts the process with stderr merged into stdout and logs
        // each output line until the stream ends. It then waits for the exit, pauses 3 seconds,
        // and deletes the script, both after a normal run and after a caught launch exception.
        final Runnable processOutputMonitor = () -> {
            try {
                LOG.debug("Starting terminal using command (list): " + commandList);

                final ProcessBuilder pb = new ProcessBuilder(commandList);
                pb.redirectErrorStream(true);
                final Process p = pb.start();

                final BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line;
                while ((line = input.readLine()) != null) {
                    LOG.debug("External Terminal stdout+stderr: " + line);
                }
                input.close();

                try {
                    p.waitFor();
                } catch(InterruptedException e) {
                    LOG.warn("processOutputMonitor thread interrupted while waiting for terminal to stop", e);
                }

                LOG.info("Terminal command exited with exit value: " + p.exitValue());
            }catch(Exception|AssertionError e) {
                LOG.error("Exception while trying to launch external terminal: " + e.getMessage(), e);
            }

            //cleanup when the terminal died
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {}
            tmpCommandFile.delete();
        };
        try {
            // The script must exist before the thread runs it. If storing it or starting the
            // thread throws, the file is deleted here.
            tmpCommandFile.store();
            final Thread t = new Thread(processOutputMonitor);
            t.setName("ExternalTerminal");
            // Daemon, so a monitor waiting on an open test terminal does not keep the JVM alive at
            // exit.
            t.setDaemon(true);
            t.start();
        } catch (Exception|AssertionError e) {
            LOG.error("Exception: " + e.getMessage(), e);
            tmpCommandFile.delete();
        }

    }

    @Override
    public boolean check() {
        // Only checks that '%' is present; the command is not run here.
        if(!terminalCommandTextArea.getText().contains("%")) {
            JFDialogs.create()
                    .owner(root)
                    .message("Your terminal command must contain '%' at the location on which the SSH-command can be included")
                    .showError();
            return false;
        }

        return true;
    }

    @Override
    public boolean save() {
        jFedPreferences.setString(GuiPreferenceKey.PREF_COMMAND_UNIX_TERMINAL, terminalCommandTextArea.getText());
        return true;
    }
}
