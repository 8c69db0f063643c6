package be.zalbera.ilabt.jfed.ssh_terminal_tool.standalone_test_app;

/**
 * Plain main for starting SshTerminalTestApp from the classpath (a main class that extends
 * Application cannot be started from there directly).
 */
public final class SshTerminalTestAppLauncher {
    public static void main(String[] args) {
        javafx.application.Application.launch(SshTerminalTestApp.class, args);
    }
}
