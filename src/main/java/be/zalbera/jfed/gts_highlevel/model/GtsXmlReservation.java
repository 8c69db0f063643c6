/*
 * Holds one reservation as JavaFX observable properties, so callers can bind to or listen on its
 * values. The annotated public getters map it to and from a reservation XML element. Reservations
 * nest through the children list, which holds more instances of this class. The two copying
 * constructors and the static copy method move every value across. Each of them refills the
 * children list with the same child objects, and copy first requires matching IDs.
 */
package be.zalbera.jfed.gts_highlevel.model;

import be.zalbera.jfed.gts_highlevel.util.UnixEpochToZonedDateTimeAdapter;

import java.time.ZonedDateTime;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Represents a reservation between a project and an infrastructure.
 */
@XmlRootElement(name = "reservation")
public class GtsXmlReservation {

    /**
     * Starts at 0, so getId returns 0 for a reservation whose ID was never set.
     */
    private final IntegerProperty id = new SimpleIntegerProperty();
    private final ObjectProperty<ZonedDateTime> startTime = new SimpleObjectProperty<>();
    private final ObjectProperty<ZonedDateTime> endTime = new SimpleObjectProperty<>();
    private final StringProperty projectName = new SimpleStringProperty();
    private final StringProperty resourcesProviderId = new SimpleStringProperty();
    private final ObjectProperty<Status> status = new SimpleObjectProperty<>();
    private final ObservableList<GtsXmlReservation> children = FXCollections.observableArrayList();

    public GtsXmlReservation() {
    }

    /**
     * Creates a new Reservation object which is a copy from another Reservation object.
     */
    public GtsXmlReservation(GtsXmlReservation res) {
        id.set(res.id.get());
        startTime.set(res.startTime.get());
        endTime.set(res.endTime.get());
        projectName.set(res.projectName.get());
        resourcesProviderId.set(res.resourcesProviderId.get());
        status.set(res.status.get());
        // The new list holds the same child objects as res, so a change made to a child shows in
        // both reservations.
        children.setAll(res.children);
    }

    /**
     * Same as the copy constructor except that the status comes from newStatus. For example,
     * copying a RESERVED reservation with ACTIVATING gives an otherwise equal ACTIVATING
     * reservation and leaves the original RESERVED.
     */
    public GtsXmlReservation(GtsXmlReservation res, Status newStatus) {
        id.set(res.id.get());
        startTime.set(res.startTime.get());
        endTime.set(res.endTime.get());
        projectName.set(res.projectName.get());
        resourcesProviderId.set(res.resourcesProviderId.get());
        status.set(newStatus);
        children.setAll(res.children);
    }

    @XmlElement
    public Integer getId() {
        return id.get();
    }

    /**
     * Unboxes its argument into the int property, so passing null throws NullPointerException.
     */
    void setId(Integer id) {
        this.id.set(id);
    }

    /**
     * Start and end times are converted by the named adapter class when they are read from or
     * written to XML; endTime uses the same adapter.
     */
    @XmlJavaTypeAdapter(UnixEpochToZonedDateTimeAdapter.class)
    public ZonedDateTime getStartTime() {
        return startTime.get();
    }

    void setStartTime(ZonedDateTime startTime) {
        this.startTime.set(startTime);
    }

    @XmlJavaTypeAdapter(UnixEpochToZonedDateTimeAdapter.class)
    public ZonedDateTime getEndTime() {
        return endTime.get();
    }

    void setEndTime(ZonedDateTime endTime) {
        this.endTime.set(endTime);
    }

    @XmlElement
    public String getProjectName() {
        return projectName.get();
    }

    void setProjectName(String projectName) {
        this.projectName.set(projectName);
    }

    /**
     * The XML element is named resourceProviderId, which differs from the Java property name.
     */
    @XmlElement(name = "resourceProviderId")
    public String getResourcesProviderId() {
        return resourcesProviderId.get();
    }

    void setResourcesProviderId(String resourcesProviderId) {
        this.resourcesProviderId.set(resourcesProviderId);
    }

    /**
     * This accessor and the other property accessors return the live property, so bindings and
     * listeners see every later set.
     */
    public StringProperty resourcesProviderIdProperty() {
        return this.resourcesProviderId;
    }

    @XmlElement
    public Status getStatus() {
        return status.get();
    }

    public void setStatus(Status status) {
        this.status.set(status);
    }

    @XmlElement
    public ObservableList<GtsXmlReservation> getChildren() {
        return children;
    }

    /**
     * Replaces the contents of the existing list rather than the list itself, so listeners already
     * attached to the list from getChildren keep working.
     */
    public void setChildren(List<GtsXmlReservation> children) {
        this.children.setAll(children);
    }

    public enum Status {
        RESERVED,
        ACTIVATING,
        ACTIVE,
        DEACTIVATING,
        DEACTIVED,
        RESERVING,
        RELEASING,
        FAILURE,
        DELETED
    }

    public IntegerProperty idProperty() {
        return id;
    }

    public ObjectProperty<ZonedDateTime> startTimeProperty() {
        return startTime;
    }

    public ObjectProperty<ZonedDateTime> endTimeProperty() {
        return endTime;
    }

    public StringProperty projectNameProperty() {
        return projectName;
    }

    public ObjectProperty<Status> statusProperty() {
        return status;
    }

    public static void copy(GtsXmlReservation target, GtsXmlReservation source) {
        // getId boxes the int and equals compares values: IDs 7 and 7 pass, 7 and 8 throw. The ID
        // is not copied afterwards because it already matches.
        if(!target.getId().equals(source.getId())) {
            throw new IllegalStateException("Copying info between objects with different ID's is not supported. (and is probably a bug).");
        }
        target.startTime.set(source.startTime.get());
        target.endTime.set(source.endTime.get());
        target.projectName.set(source.projectName.get());
        target.resourcesProviderId.set(source.resourcesProviderId.get());
        target.status.set(source.status.get());
        target.children.setAll(source.children);
    }
}
