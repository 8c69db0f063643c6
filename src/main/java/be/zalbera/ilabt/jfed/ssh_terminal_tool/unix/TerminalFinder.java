/*
 * Picks a terminal emulator on Linux by running `which` for five candidates in a fixed order and
 * returning the first path found, followed by an `-e` option and a `%` token. quickExecute runs
 * one command, gathers its output and exit status, and lets the caller treat a non-zero exit as
 * "not found".
 */
package be.zalbera.ilabt.jfed.ssh_terminal_tool.unix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TerminalFinder {
    private final static Logger LOG = LoggerFactory.getLogger(TerminalFinder.class);

    private static String quickExecute(String command) throws IOException {
        return quickExecute(command, false);
    }

    /**
     * Reads stdout to the end, then stderr, joining every line with no separator. A one-line
     * `which` result therefore comes back as a bare path.
     */
    private static String quickExecute(String command, boolean returnNullOnNonZeroExitValue) throws IOException {
        Process cmdProc = Runtime.getRuntime().exec(command);
        String out = "";

        BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(cmdProc.getInputStream()));
        String line;
        while ((line = stdoutReader.readLine()) != null) {
            out += line;
        }
        stdoutReader.close();

        BufferedReader stderrReader = new BufferedReader(new InputStreamReader(cmdProc.getErrorStream()));
        while ((line = stderrReader.readLine()) != null) {
            out += line;
        }
        stderrReader.close();

        try {
            cmdProc.waitFor();
        } catch (InterruptedException e) {
            LOG.warn("InterruptedException in quickExecute", e);
        }

        int retValue = cmdProc.exitValue();
        // `which` exits non-zero when the program is absent, so with the flag set, null means "not
        // installed".
        if (returnNullOnNonZeroExitValue && retValue != 0) {
            return null;
        }

        return out;
    }

    /**
     * Tries konsole, gnome-terminal, xterm, mate-terminal, then x-terminal-emulator, and the first
     * hit wins. For example, if `which konsole` prints /usr/bin/konsole, the result is
     * "/usr/bin/konsole -e %".
     */
    public static String findLinuxTerminalCommand() {
        LOG.trace("Auto detecting terminal command");

        try {
            String whichRes = quickExecute("which konsole", true);
            // The contains check skips output that does not name the program.
            if (whichRes != null && whichRes.contains("konsole")) {
                return whichRes + " -e %";
            }
        } catch (IOException e) {
            //ignore, try next
        }
        try {
            String whichRes = quickExecute("which gnome-terminal", true);
            if (whichRes != null && whichRes.contains("gnome-terminal")) {
                // The `%` token is single-quoted here and for mate-terminal, unlike the other
                // three.
                return whichRes + " -e '%'";
            }
        } catch (IOException e) {
            //ignore, try next
        }
        try {
            String whichRes = quickExecute("which xterm", true);
            if (whichRes != null && whichRes.contains("xterm")) {
                return whichRes + " -e %";
            }
        } catch (IOException e) {
            //ignore, try next
        }
        try {
            String whichRes = quickExecute("which mate-terminal", true);
            if (whichRes != null && whichRes.contains("mate-terminal")) {
                return whichRes + " -e '%'";
            }
        } catch (IOException e) {
            //ignore, try next
        }
        try {
            String whichRes = quickExecute("which x-terminal-emulator", true);
            if (whichRes != null && whichRes.contains("x-terminal-emulator")) {
                return whichRes + " -e %";
            }
        } catch (IOException e) {
            //ignore
        }

        // Null is returned when every candidate is missing or its lookup threw IOException.
        return null;
    }
}
