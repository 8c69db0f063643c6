package be.zalbera.ilabt.jfed.experimenter_gui.ui;

import javafx.scene.Scene;

/** A dialog controller that is told the scene it is shown in. */
public interface SceneAwareController {
    void registerScene(Scene scene);
}
