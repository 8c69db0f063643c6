package be.zalbera.ilabt.jfed.experimenter_gui.slice.progress;

import be.zalbera.ilabt.jfed.experimenter_gui.ui.status.TaskStatusIndicator;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

/**
 * One line of an experiment's progress view: what is being done (text), its current message
 * (status) and how it is going (progress: inactive, busy, success, warning, failed). A click on
 * the line runs the details handler, when one is set.
 */
public class ProgressItem {
    private final StringProperty text = new SimpleStringProperty(this, "text", "");
    // bound to a job state's message and status, which change on the job's thread: the view hears of it on the FX thread
    private final StringProperty status = new SimpleStringProperty(this, "status", "") {
        @Override
        protected void fireValueChangedEvent() {
            onFxThread(super::fireValueChangedEvent);
        }
    };
    private final ObjectProperty<TaskStatusIndicator.Status> progress =
            new SimpleObjectProperty<>(this, "progress", TaskStatusIndicator.Status.INACTIVE) {
                @Override
                protected void fireValueChangedEvent() {
                    onFxThread(super::fireValueChangedEvent);
                }
            };
    private final ObjectProperty<EventHandler<? super MouseEvent>> onDetailsView = new SimpleObjectProperty<>(this, "onDetailsView");

    public ProgressItem() {
    }

    private static void onFxThread(Runnable runnable) {
        if (Platform.isFxApplicationThread())
            runnable.run();
        else
            Platform.runLater(runnable);
    }

    public String getText() {
        return text.get();
    }

    public StringProperty textProperty() {
        return text;
    }

    public void setText(String text) {
        this.text.set(text);
    }

    public String getStatus() {
        return status.get();
    }

    public StringProperty statusProperty() {
        return status;
    }

    public void setStatus(String status) {
        this.status.set(status);
    }

    public TaskStatusIndicator.Status getProgress() {
        return progress.get();
    }

    public ObjectProperty<TaskStatusIndicator.Status> progressProperty() {
        return progress;
    }

    public void setProgress(TaskStatusIndicator.Status progress) {
        this.progress.set(progress);
    }

    public EventHandler<? super MouseEvent> getOnDetailsView() {
        return onDetailsView.get();
    }

    public ObjectProperty<EventHandler<? super MouseEvent>> onDetailsViewProperty() {
        return onDetailsView;
    }

    public void setOnDetailsView(EventHandler<? super MouseEvent> onDetailsView) {
        this.onDetailsView.set(onDetailsView);
    }

    @Override
    public String toString() {
        return getText() + " (" + getProgress() + "): " + getStatus();
    }
}
