package be.zalbera.ilabt.jfed.experimenter_gui;

import javafx.application.Application;

/**
 * Main class of the experimenter GUI. JavaFX refuses to start a main class that extends Application from the
 * classpath, so this plain class launches it.
 */
public final class ExperimenterGuiLauncher {
    private ExperimenterGuiLauncher() {
    }

    public static void main(String[] args) {
        Application.launch(ExperimenterApplication.class, args);
    }
}
