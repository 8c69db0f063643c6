/*
 * Models one node of the experiment-spec state graph: a status drawn on the graph, an internal id,
 * a display name, child nodes forming a tree, a details-view handler and the log items recorded
 * for this node. The constructor derives the display name once from the id, by a case-insensitive
 * lookup of known experiment states and step labels, falling back to the id itself. All fields are
 * JavaFX properties or observable lists, so views bound to them follow later changes made through
 * the setters or the lists.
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
     * SUCCESS, FAILURE, RUNNING and FUTURE are the states the graph can show; the one-argument
     * constructor starts a node as FUTURE.
     */
    public enum ESpecStateStatus {
        SUCCESS,
        FAILURE,
        RUNNING,
        FUTURE
    }

    // The status of this ESpecStateItem
    private final ObjectProperty<ESpecStateStatus> status = new SimpleObjectProperty<>(); // To indicate on the graph

    private final StringProperty id = new SimpleStringProperty(); // For internal use

    private final StringProperty humanName = new SimpleStringProperty(); // For the user

    // Child state items, to represent this item as a tree of branches and leaves
    private final ObservableList<ESpecStateItem> children = FXCollections.observableArrayList();

    /**
     * Handler stored for whoever opens a details view for this node; this class only holds it and
     * never fires it.
     */
    private final ObjectProperty<EventHandler<Event>> onDetailsView = new SimpleObjectProperty<>();

    // All latest log item belonging to this node
    private final ObservableList<ESpecLogItem> logItems = FXCollections.observableArrayList();

    /**
     * id must be non-null, because findHumanName calls equalsIgnoreCase on it, which throws
     * NullPointerException for null.
     */
    public ESpecStateItem(String id, ESpecStateStatus status) {
        this.id.set(id);
        this.humanName.set(findHumanName(id));
        this.status.set(status);
    }

    @Nonnull
    private static String findHumanName(@Nonnull String id) {
        if (id.equalsIgnoreCase(ExperimentState.PENDING.name())) {
            return "Pending";
        }
        if (id.equalsIgnoreCase(ExperimentState.ALLOCATING.name())) {
            return "Allocating";
        }
        if (id.equalsIgnoreCase(ExperimentState.PROVISIONING.name())) {
            return "Provisioning";
        }
        if (id.equalsIgnoreCase(ExperimentState.WAIT_FOR_READY.name())) {
            return "Wait until ready";
        }
        if (id.equalsIgnoreCase(ExperimentState.TESTING_CONNECTIVITY.name())) {
            return "Testing Connectivity";
        }
        if (id.equalsIgnoreCase(ExperimentState.SETUP_SOFTWARE.name())) {
            return "Setup Experiment";
        }
        if (id.equalsIgnoreCase(ExperimentState.READY.name())) {
            return "Ready";
        }
        if (id.equalsIgnoreCase(ExperimentState.DELETING.name())) {
            return "Deleting";
        }
        if (id.equalsIgnoreCase(ExperimentState.EMPTY.name())) {
            return "Empty";
        }
        if (id.equalsIgnoreCase(ExperimentState.FAILING.name())) {
            return "Failing";
        }
        if (id.equalsIgnoreCase(ExperimentState.TIMEOUT_WAITING.name())) {
            return "Wait Timed Out";
        }
        if (id.equalsIgnoreCase(ExperimentState.UNKNOWN.name())) {
            return "Unknown";
        }
        if (id.equalsIgnoreCase(ExperimentState.FAILED.name())) {
            return "Failed";
        }
        if (id.equalsIgnoreCase(ExperimentState.FUTURE_RESERVATION.name())) {
            return "Future";
        }
        if (id.equalsIgnoreCase(ExperimentState.EXPIRED.name())) {
            return "Expired";
        }
        if (id.equalsIgnoreCase(ExperimentState.CREATED.name())) {
            return "Created";
        }
        if (id.equalsIgnoreCase(ExperimentState.RESTORING.name())) {
            return "Restoring";
        }
        if (id.equalsIgnoreCase(ExperimentState.RENEW_EXISTING.name())) {
            return "Renewing";
        }
        if (id.equalsIgnoreCase("Dir")) {
            return "Dir";
        }
        if (id.equalsIgnoreCase("Upload")) {
            return "Upload";
        }
        if (id.equalsIgnoreCase("Execute")) {
            return "Execute";
        }
        if (id.equalsIgnoreCase("Ansible")) {
            return "Ansible";
        }
        if (id.equalsIgnoreCase("Acquire Resources")) {
            return "Acquire Resources";
        }
        // Ids matching nothing, such as "node0", are returned unchanged as their own display name.
        return id;
    }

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
     * Changing the id afterwards does not recompute the human name; call setHumanName as well if
     * the label should follow.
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

    /**
     * Returns the live backing list, so adding or removing children here changes the tree directly
     * and notifies its listeners.
     */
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

    /**
     * Live backing list; ESpecLogList shows it in place of the full log while this node is the
     * model's selected state item.
     */
    public ObservableList<ESpecLogItem> getLogItems() {
        return logItems;
    }
}
