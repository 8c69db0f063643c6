/*
 * Holds one log line of an experiment-spec run as JavaFX properties, so list cells can bind to its
 * status, text, status text, owning state item, log size and upload progress. Every constructor
 * variant funnels into the six-argument constructor. That constructor subscribes to an optional
 * upload tracker and an optional live log, and copies their progress and received size into
 * properties as they change. Identity, equality, hashing and ordering all rest on the numeric id
 * alone. update copies the displayed fields from another item that carries the same id.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.espec.model;

import be.zalbera.ilabt.jfed.espec.model.ESpecStep;
import be.zalbera.ilabt.jfed.espec.model.UploadLikeSpec;
import be.zalbera.ilabt.jfed.espec.util.LimitedLiveLog;
import be.zalbera.ilabt.jfed.espec.util.UploadProgressTracker;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.status.TaskStatusIndicator;

import java.util.Objects;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public class ESpecLogItem implements Comparable<ESpecLogItem> {
    private final long id;
    private final ObjectProperty<TaskStatusIndicator.Status> status = new SimpleObjectProperty<>();
    private final StringProperty text = new SimpleStringProperty();
    private final StringProperty statusText = new SimpleStringProperty();
    private final ObjectProperty<ESpecStateItem> eSpecStateItem = new SimpleObjectProperty<>();

    @Nullable
    private final ESpecStep especStep;

    @Nullable
    private final UploadProgressTracker uploadProgressTracker;

    @Nullable
    private final LimitedLiveLog limitedLiveLog;

    /**
     * Received size of the live log, refreshed on every append and when the log ends; it stays 0
     * when no live log was given, which keeps the size label hidden in the list view.
     */
    private final IntegerProperty logByteSize = new SimpleIntegerProperty();

    /**
     * Set from the tracker's percent value on each tracker change; it stays 0 without a tracker,
     * so the list's progress bar, which is shown only above 0, stays hidden.
     */
    private final DoubleProperty progress = new SimpleDoubleProperty();

    public ESpecLogItem(long id,
                        @Nonnull String text,
                        @Nonnull TaskStatusIndicator.Status status,
                        @Nullable ESpecStep especStep,
                        @Nullable UploadProgressTracker uploadProgressTracker,
                        @Nullable LimitedLiveLog limitedLiveLog) {
        this.id = id;

        this.text.set(text);
        this.status.set(status);
        this.especStep = especStep;

        this.uploadProgressTracker = uploadProgressTracker;
        this.limitedLiveLog = limitedLiveLog;

        if (uploadProgressTracker != null) {
            uploadProgressTracker.addChangeListener(t -> {
                progress.setValue(t.getPercentProgress());
            });
        }
        if (limitedLiveLog != null) {
            limitedLiveLog.addChangeListener(new LimitedLiveLog.ChangeListener() {
                @Override
                public void onChanged(@Nonnull LimitedLiveLog source, @Nonnull String addedText) {
                    // Both callbacks read the total received size from the source rather than
                    // adding the length of addedText, so after each event the property equals the
                    // log's own total.
                    logByteSize.setValue(source.getReceivedSize());
                }

                @Override
                public void onEndReached(@Nonnull LimitedLiveLog source) {
                    logByteSize.setValue(source.getReceivedSize());
                }
            });
        }
    }

    public ESpecLogItem(long id,
                        @Nonnull String text,
                        @Nonnull TaskStatusIndicator.Status status,
                        @Nullable UploadLikeSpec spec) {
        // The spec is passed on as the step, with no tracker or live log, so progress and log size
        // stay at 0 for items built this way.
        this(id, text, status, spec, null, null);
    }

    public ESpecLogItem(long id,
                        @Nonnull String text,
                        @Nullable UploadLikeSpec spec) {
        // Defaults the status to INACTIVE.
        this(id, text, TaskStatusIndicator.Status.INACTIVE, spec, null, null);
    }

    public ESpecLogItem(long id,
                        @Nonnull String text) {
        this(id, text, TaskStatusIndicator.Status.INACTIVE, null, null, null);
    }

    public ESpecLogItem(long id) {
        // Empty text, INACTIVE status, and no step, tracker or log.
        this(id, "");
    }

    /**
     * Copies only status, text and status text; this item's step, tracker, live log, state item,
     * progress and log size are kept. The asserts, active only with -ea, expect the other item to
     * describe the same step and id.
     */
    public void update(@Nonnull ESpecLogItem eSpecLogItem) {
        status.setValue(eSpecLogItem.getStatus());
        text.setValue(eSpecLogItem.getText());
        statusText.setValue(eSpecLogItem.getStatusText());

        assert especStep == eSpecLogItem.especStep;
        assert id == eSpecLogItem.id;
    }

    public long getId() {
        return id;
    }

    public TaskStatusIndicator.Status getStatus() {
        return status.get();
    }

    public ObjectProperty<TaskStatusIndicator.Status> statusProperty() {
        return status;
    }

    public String getText() {
        return text.get();
    }

    public StringProperty textProperty() {
        return text;
    }

    public void setStatus(TaskStatusIndicator.Status status) {
        this.status.set(status);
    }

    public void setText(String text) {
        this.text.set(text);
    }

    public String getStatusText() {
        return statusText.get();
    }

    public StringProperty statusTextProperty() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText.set(statusText);
    }

    @Nullable
    public ESpecStep getEspecStep() {
        return especStep;
    }

    public ESpecStateItem getESpecStateItem() {
        return eSpecStateItem.get();
    }

    public ObjectProperty<ESpecStateItem> eSpecStateItemProperty() {
        return eSpecStateItem;
    }

    public void setESpecStateItem(ESpecStateItem eSpecStateItem) {
        this.eSpecStateItem.set(eSpecStateItem);
    }

    public int getLogByteSize() {
        return logByteSize.get();
    }

    public IntegerProperty logByteSizeProperty() {
        return logByteSize;
    }

    @Nullable
    public UploadProgressTracker getUploadProgressTracker() {
        return uploadProgressTracker;
    }

    @Nullable
    public LimitedLiveLog getLimitedLiveLog() {
        return limitedLiveLog;
    }

    public double getProgress() {
        return progress.get();
    }

    public DoubleProperty progressProperty() {
        return progress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ESpecLogItem that = (ESpecLogItem) o;
        // Two items with the same id are equal even if their text, status or step differ, which
        // keeps equals consistent with hashCode and compareTo.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public int compareTo(@NotNull ESpecLogItem o) {
        // Orders by ascending id, e.g. an item with id 3 compared to one with id 7 gives a
        // negative result.
        return Long.compare(id, o.id);
    }
}
