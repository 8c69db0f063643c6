/*
 * Holds one step of an experiment-spec run as JavaFX properties that view controls can bind to:
 * its status, id, display name, nested child steps, a details-view handler and the log entries
 * recorded for it. The constructor works out the display name once from the id, using a
 * case-insensitive lookup against ExperimentState names and a few step keywords, and falls back to
 * the id itself. Changing the status through setStatus notifies any bound view. Changing the id
 * later leaves the display name as it was.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.espec.model;

import be.zalbera.ilabt.jfed.experiment.ExperimentState;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;

import javax.annotation.Nonnull;

public class ESpecStateItem {

    /**
     * Status of a step as shown in the view; the one-argument constructor starts a step at FUTURE.
     */
    public enum ESpecStateStatus {
        SUCCESS, FAILURE, RUNNING, FUTURE
    }

    private final ObjectProperty<ESpecStateStatus> status = new SimpleObjectProperty<>();
    private final StringProperty id = new SimpleStringProperty();
    private final StringProperty humanName = new SimpleStringProperty();
    /**
     * Nested steps, handed out as the live list so callers add to or remove from it in place.
     */
    private final ObservableList<ESpecStateItem> children = FXCollections.observableArrayList();
    /**
     * Handler for opening a details view; it is only stored here, and nothing in this class fires
     * it.
     */
    private final ObjectProperty<EventHandler<Event>> onDetailsView = new SimpleObjectProperty<>();
    /**
     * Log entries produced during this step; ESpecLogList switches to this list when this item is
     * selected.
     */
    private final ObservableList<ESpecLogItem> logItems = FXCollections.observableArrayList();

    /**
     * The id must not be null, because findHumanName calls equalsIgnoreCase on it and would throw
     * a NullPointerException.
     */
    public ESpecStateItem(String id, ESpecStateStatus status) {
        this.id.set(id);
        humanName.set(findHumanName(id));
        this.status.set(status);
    }

    /**
     * Checks the branches in order, and the first case-insensitive match wins. For example,
     * "wait_for_ready" gives "Wait until ready", "SETUP_SOFTWARE" gives "Setup Experiment" and
     * "dir" is normalised to "Dir". An id that matches nothing, such as "myStep", comes back
     * unchanged.
     */
    @Nonnull
    private static String findHumanName(@Nonnull String id) {
        if (id.equalsIgnoreCase(ExperimentState.PENDING.name())) {
            return "Pending";
        } else if (id.equalsIgnoreCase(ExperimentState.ALLOCATING.name())) {
            return "Allocating";
        } else if (id.equalsIgnoreCase(ExperimentState.PROVISIONING.name())) {
            return "Provisioning";
        } else if (id.equalsIgnoreCase(ExperimentState.WAIT_FOR_READY.name())) {
            return "Wait until ready";
        } else if (id.equalsIgnoreCase(ExperimentState.TESTING_CONNECTIVITY.name())) {
            return "Testing Connectivity";
        } else if (id.equalsIgnoreCase(ExperimentState.SETUP_SOFTWARE.name())) {
            return "Setup Experiment";
        } else if (id.equalsIgnoreCase(ExperimentState.READY.name())) {
            return "Ready";
        } else if (id.equalsIgnoreCase(ExperimentState.DELETING.name())) {
            return "Deleting";
        } else if (id.equalsIgnoreCase(ExperimentState.EMPTY.name())) {
            return "Empty";
        } else if (id.equalsIgnoreCase(ExperimentState.FAILING.name())) {
            return "Failing";
        } else if (id.equalsIgnoreCase(ExperimentState.TIMEOUT_WAITING.name())) {
            return "Wait Timed Out";
        } else if (id.equalsIgnoreCase(ExperimentState.FAILED.name())) {
            return "Failed";
        } else if (id.equalsIgnoreCase(ExperimentState.FUTURE_RESERVATION.name())) {
            return "Future";
        } else if (id.equalsIgnoreCase(ExperimentState.EXPIRED.name())) {
            return "Expired";
        } else if (id.equalsIgnoreCase(ExperimentState.CREATED.name())) {
            return "Created";
        } else if (id.equalsIgnoreCase(ExperimentState.RESTORING.name())) {
            return "Restoring";
        } else if (id.equalsIgnoreCase(ExperimentState.RENEW_EXISTING.name())) {
            return "Renewing";
        } else if (id.equalsIgnoreCase("Dir")) {
            return "Dir";
        } else if (id.equalsIgnoreCase("Upload")) {
            return "Upload";
        } else if (id.equalsIgnoreCase("Execute")) {
            return "Execute";
        } else if (id.equalsIgnoreCase("Ansible")) {
            return "Ansible";
        } else if (id.equalsIgnoreCase("Acquire Resources")) {
            return "Acquire Resources";
        }
        return id;
    }

    /**
     * A step created by name alone has not run yet, so it starts as FUTURE.
     */
    public ESpecStateItem(String name) {
        this(name, ESpecStateStatus.FUTURE);
    }

    public ESpecStateStatus getStatus() {
        return status.get();
    }

    public ObjectProperty<ESpecStateStatus> statusProperty() {
        return status;
    }

    public void setStatus(ESpecStateStatus status) {
        this.status.set(status);
    }

    public String getId() {
        return id.get();
    }

    public StringProperty idProperty() {
        return id;
    }

    /**
     * The display name is not recomputed here; call setHumanName as well if it should follow the
     * new id.
     */
    public void setId(String id) {
        this.id.set(id);
    }

    public String getHumanName() {
        return humanName.get();
    }

    public StringProperty humanNameProperty() {
        return humanName;
    }

    public void setHumanName(String humanName) {
        this.humanName.set(humanName);
    }

    public ObservableList<ESpecStateItem> getChildren() {
        return children;
    }

    public EventHandler<Event> getOnDetailsView() {
        return onDetailsView.get();
    }

    public ObjectProperty<EventHandler<Event>> onDetailsViewProperty() {
        return onDetailsView;
    }

    public void setOnDetailsView(EventHandler<Event> onDetailsView) {
        this.onDetailsView.set(onDetailsView);
    }

    public ObservableList<ESpecLogItem> getLogItems() {
        return logItems;
    }
}
