package be.zalbera.ilabt.jfed.experimenter_gui.ui.progressbar;

/** Runs JavaFX tasks in the background, showing their progress. */
public interface TaskService {
    void submitTask(javafx.concurrent.Task<?> task);
}
