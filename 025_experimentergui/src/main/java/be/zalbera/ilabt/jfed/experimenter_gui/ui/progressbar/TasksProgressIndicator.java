/*
 * A status-bar widget: a label and a progress bar that summarise every task passed to
 * followTaskProgress, with a popover listing each task when the pointer enters the bar. All state
 * derives from the task list of the embedded TaskProgressView. Bindings on that list drive this
 * box's visibility and the popover's height. Listeners on it rewrite the label and recompute the
 * bar's value as the average progress of the listed tasks.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ui.progressbar;

import be.zalbera.ilabt.jfed.experimenter_gui.ExperimenterGUI;
import be.zalbera.ilabt.jfed.experimenter_gui.bugreporting.BugReportToServerTask;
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
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import org.controlsfx.control.PopOver;
import org.controlsfx.control.TaskProgressView;
import org.controlsfx.glyphfont.FontAwesome;

public class TasksProgressIndicator extends HBox {

    private final Label progressLabel = new Label();
    private final ProgressBar progressBar = new ProgressBar();

    private final PopOver popOver = new PopOver();

    private final TaskProgressView<Task<?>> taskProgressView = new TaskProgressView<>();
    /**
     * Averages the progress of every listed task, giving 0 for an empty list; tasks at 0.2 and 0.6
     * give 0.4. It is kept in a field because tasks hold it only through weak wrappers, which need
     * a strong reference elsewhere to stay alive.
     */
    private final InvalidationListener progressInvalidationListener = invalidated -> {
        progressBar.setProgress(taskProgressView.getTasks().stream().mapToDouble(Task::getProgress).average().orElse(0));
    };

    public TasksProgressIndicator() {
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

        // Picks an icon by the task's concrete class; any other task type returns null and so gets
        // no graphic.
        taskProgressView.setGraphicFactory(task -> {
            if (task instanceof RecoverSliceTask) {
                return GlyphUtils.createDialogGlyph(FontAwesome.Glyph.AMBULANCE, Color.GREEN);
            } else if (task instanceof DeleteDiskImageTask) {
                return GlyphUtils.createDialogGlyph(FontAwesome.Glyph.TIMES, Color.RED);
            } else if (task instanceof SaveManifestAction.SaveManifestTask) {
                return GlyphUtils.createDialogGlyph(FontAwesome.Glyph.SAVE, Color.BLUE);
            } else if (task instanceof SaveManifestAction.SaveCSVTask) {
                return GlyphUtils.createDialogGlyph(FontAwesome.Glyph.SAVE, Color.ORANGERED);
            } else if (task instanceof ExperimenterGUI.CreateExperimentTask) {
                return GlyphUtils.createDialogGlyph(FontAwesome.Glyph.PLAY, Color.GREEN);
            } else if (task instanceof BugReportToServerTask) {
                return GlyphUtils.createDialogGlyph(FontAwesome.Glyph.BUG, Color.ORANGE);
            }

            return null;
        });

        progressBar.setOnMouseEntered(event -> {
            if (!taskProgressView.getTasks().isEmpty()) {
                // Anchors the popover at the top centre of this whole box, in screen coordinates.
                // This matches the bottom-right arrow set above, so the popover opens above the
                // bar.
                Point2D locationOnScreen = localToScreen(getWidth() / 2.0, 0);
                // The popover fades in over half a second; with no tasks, entering the bar shows
                // nothing.
                popOver.show(this, locationOnScreen.getX(), locationOnScreen.getY(), Duration.seconds(0.5));
            }
        });

        visibleProperty().bind(Bindings.isNotEmpty(taskProgressView.getTasks()));

        // Gives 70 pixels per task, capped at 300: three tasks give 210, five give 350, which is
        // capped to 300.
        taskProgressView.prefHeightProperty().bind(Bindings.min(300, Bindings.size(taskProgressView.getTasks()).multiply(70)));

        // Refreshes the label on any change to the list, additions and removals alike.
        taskProgressView.getTasks().addListener((InvalidationListener) observable -> {
            updateText();
        });
        // Only added tasks get a progress listener. Progress is recomputed when a task's progress
        // changes and when the list changes.
        taskProgressView.getTasks().addListener((ListChangeListener<Task<?>>) c -> {
            // A single change event may hold several batches, so each is visited to catch every
            // added task.
            while (c.next()) {
                if (c.wasAdded()) {
                    for (Task t : c.getAddedSubList()) {
                        //noinspection unchecked
                        t.progressProperty().addListener(new WeakInvalidationListener(progressInvalidationListener));
                    }
                }
            }
            // Recomputes once after all batches, so removals, which add no listener, still update
            // the average.
            progressInvalidationListener.invalidated(c.getList());
        });
    }

    private void updateText() {
        // A single task shows its own title; any other count shows the number of tasks.
        if (taskProgressView.getTasks().size() == 1) {
            Task<?> task = taskProgressView.getTasks().get(0);
            progressLabel.setText(task.getTitle());
        } else {
            progressLabel.setText(String.format("%d tasks running", taskProgressView.getTasks().size()));
        }
    }

    /**
     * Only adds the task to the shared list; it does not start it.
     */
    public void followTaskProgress(Task<?> task) {
        taskProgressView.getTasks().add(task);
    }
}
