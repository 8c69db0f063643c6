/*
 * Follows any number of JavaFX tasks: a label and a progress bar sum them up, and hovering the bar
 * opens a pop-over with a TaskProgressView listing each task. The task list of that view is the
 * shared state; followTaskProgress adds to it, and listeners on it drive the visibility, the label
 * text, the pop-over height and the bar. Each added task's progress property gets a weak listener
 * that recomputes the bar as the average progress of all listed tasks.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ui.progressbar;

import be.zalbera.ilabt.jfed.experimenter_gui.ExperimenterGUI;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.actions.SaveManifestAction;
import be.zalbera.ilabt.jfed.experimenter_gui.tasks.DeleteDiskImageTask;
import be.zalbera.ilabt.jfed.experimenter_gui.tasks.RecoverSliceTask;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import org.controlsfx.control.PopOver;
import org.controlsfx.control.TaskProgressView;
import org.controlsfx.glyphfont.FontAwesome;

/**
 * Shows the combined progress of multiple tasks, with the details of each task in a pop-over.
 */
public class TasksProgressIndicator extends HBox {
    private final Label progressLabel;
    private final ProgressBar progressBar;

    private final PopOver popOver;
    private final TaskProgressView<Task<?>> taskProgressView;

    /**
     * Kept in a field because tasks hold it only weakly; this strong reference keeps it alive as
     * long as the indicator exists.
     */
    private final InvalidationListener progressInvalidationListener;

    public TasksProgressIndicator() {
        this.progressLabel = new Label();
        this.progressBar = new ProgressBar();
        this.popOver = new PopOver();
        this.taskProgressView = new TaskProgressView<>();

        this.progressInvalidationListener = invalidated -> {
            // Plain mean of the listed tasks' progress: 0.2 and 0.6 give 0.4, and an empty list
            // gives 0.
            progressBar.setProgress(taskProgressView.getTasks().stream().mapToDouble(Task::getProgress).average().orElse(0));
        };

        setAlignment(Pos.CENTER);
        setVisible(false);
        setSpacing(5);

        progressBar.setProgress(0);
        progressBar.setPrefWidth(100);
        getChildren().addAll(progressLabel, progressBar);
        HBox.setHgrow(progressBar, Priority.ALWAYS);

        popOver.setContentNode(taskProgressView);
        popOver.setArrowLocation(PopOver.ArrowLocation.BOTTOM_RIGHT);
        popOver.setAutoHide(true);

        // Picks an icon by task type for each row of the pop-over; any other task type gets null
        // and so shows no icon.
        taskProgressView.setGraphicFactory(task -> {
            if (task instanceof RecoverSliceTask) {
                return GlyphUtils.createDialogGlyph(FontAwesome.Glyph.AMBULANCE,
                        Color.GREEN);
            } else if (task instanceof DeleteDiskImageTask) {
                return GlyphUtils.createDialogGlyph(FontAwesome.Glyph.TIMES,
                        Color.RED);
            } else if (task instanceof SaveManifestAction.SaveManifestTask) {
                return GlyphUtils.createDialogGlyph(FontAwesome.Glyph.SAVE,
                        Color.BLUE);
            } else if (task instanceof SaveManifestAction.SaveCSVTask) {
                return GlyphUtils.createDialogGlyph(FontAwesome.Glyph.SAVE,
                        Color.ORANGERED);
            } else if (task instanceof ExperimenterGUI.CreateExperimentTask) {
                return GlyphUtils.createDialogGlyph(FontAwesome.Glyph.PLAY,
                        Color.GREEN);
            } else {
                return null;
            }
        });

        progressBar.setOnMouseEntered(event -> {
            if (!taskProgressView.getTasks().isEmpty()) {
                // The anchor is the top centre of the whole indicator in screen coordinates, so
                // the pop-over, with its arrow at the bottom, sits above it. It fades in over half
                // a second.
                Point2D locationOnScreen = localToScreen(getWidth() / 2, 0);
                popOver.show(this, locationOnScreen.getX(), locationOnScreen.getY(), Duration.seconds(0.5));
            }
        });

        // The binding takes over the visible property, hiding the indicator whenever no task is
        // listed.
        visibleProperty().bind(Bindings.isNotEmpty(taskProgressView.getTasks()));

        // 70 pixels per task, capped at 300: three tasks give 210 and five give 300.
        taskProgressView.prefHeightProperty().bind(Bindings.min(300, Bindings.size(taskProgressView.getTasks()).multiply(70)));

        taskProgressView.getTasks().addListener((InvalidationListener) observable -> updateText());
        taskProgressView.getTasks().addListener((ListChangeListener<Task<?>>) c -> {
            while (c.next()) {
                if (c.wasAdded()) {
                    for (Task t : c.getAddedSubList()) {
                        t.progressProperty().addListener(new WeakInvalidationListener(progressInvalidationListener));
                    }
                }
            }
            // Recomputes after every change, so adding or removing a task moves the bar even when
            // no task's progress has changed.
            progressInvalidationListener.invalidated(c.getList());
        });
    }

    private void updateText() {
        // A single task shows its own title; any other count shows the number, e.g. "3 tasks
        // running".
        if (taskProgressView.getTasks().size() == 1) {
            Task<?> task = taskProgressView.getTasks().get(0);
            progressLabel.setText(task.getTitle());
        } else {
            progressLabel.setText(String.format("%d tasks running", taskProgressView.getTasks().size()));
        }
    }

    public void followTaskProgress(Task<?> task) {
        taskProgressView.getTasks().add(task);
    }
}
