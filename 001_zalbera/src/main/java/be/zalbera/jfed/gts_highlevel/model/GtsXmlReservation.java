/*
 * Holds one reservation as JavaFX properties, so views can bind to each value, and is read from
 * and written to a reservation XML element through JAXB annotations on its getters. Start and end
 * times are converted by UnixEpochToZonedDateTimeAdapter, and children holds nested reservations
 * of the same class. The two copying constructors and the static copy method move every value from
 * one instance into another. Child objects are shared by reference rather than duplicated, so
 * editing a child through one reservation also changes it under the other.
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

@XmlRootElement(name = "reservation")
public class GtsXmlReservation {

    private final IntegerProperty id = new SimpleIntegerProperty();
    private final ObjectProperty<ZonedDateTime> startTime = new SimpleObjectProperty<>();
    private final ObjectProperty<ZonedDateTime> endTime = new SimpleObjectProperty<>();
    private final StringProperty projectName = new SimpleStringProperty();
    private final StringProperty resourcesProviderId = new SimpleStringProperty();
    private final ObjectProperty<Status> status = new SimpleObjectProperty<>();
    /**
     * Backed by an observable list, so setAll replaces the whole contents in one change event that
     * list listeners can react to.
     */
    private final ObservableList<GtsXmlReservation> children = FXCollections.observableArrayList();

    /**
     * Also reused by GtsXmlResource for its status, so adding or renaming a constant affects both
     * classes and their XML values.
     */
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

    public GtsXmlReservation() {
    }

    /**
     * Copies every property, but setAll only copies child references, so the new list holds the
     * same child objects as res.
     */
    public GtsXmlReservation(GtsXmlReservation res) {
        this.id.set(res.id.get());
        this.startTime.set(res.startTime.get());
        this.endTime.set(res.endTime.get());
        this.projectName.set(res.projectName.get());
        this.resourcesProviderId.set(res.resourcesProviderId.get());
        this.status.set(res.status.get());
        this.children.setAll(res.children);
    }

    /**
     * Same as the copy constructor except that status is taken from newStatus; res itself keeps
     * its old status.
     */
    public GtsXmlReservation(GtsXmlReservation res, Status newStatus) {
        this.id.set(res.id.get());
        this.startTime.set(res.startTime.get());
        this.endTime.set(res.endTime.get());
        this.projectName.set(res.projectName.get());
        this.resourcesProviderId.set(res.resourcesProviderId.get());
        this.status.set(newStatus);
        this.children.setAll(res.children);
    }

    @XmlElement
    public Integer getId() {
        return id.get();
    }

    /**
     * The setters other than setStatus and setChildren are package-private, but any caller can
     * still change these values through the property accessors below.
     */
    void setId(Integer id) {
        this.id.set(id);
    }

    /**
     * The adapter converts between the XML form and ZonedDateTime when the object is marshalled or
     * unmarshalled; endTime uses the same adapter.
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
     * The XML element is named resourceProviderId, which differs from the Java property name, so
     * the name must be kept here for the XML to map.
     */
    @XmlElement(name = "resourceProviderId")
    public String getResourcesProviderId() {
        return resourcesProviderId.get();
    }

    void setResourcesProviderId(String resourcesProviderId) {
        this.resourcesProviderId.set(resourcesProviderId);
    }

    public StringProperty resourcesProviderIdProperty() {
        return resourcesProviderId;
    }

    @XmlElement
    public Status getStatus() {
        return status.get();
    }

    public void setStatus(Status status) {
        this.status.set(status);
    }

    /**
     * Returns the live list rather than a copy, so callers that add to it change this reservation
     * and notify its listeners.
     */
    @XmlElement
    public ObservableList<GtsXmlReservation> getChildren() {
        return children;
    }

    public void setChildren(List<GtsXmlReservation> children) {
        this.children.setAll(children);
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

    /**
     * Copy info in source to target
     *
     * @param target the target object to update
     * @param source the source object to take data from
     */
    public static void copy(GtsXmlReservation target, GtsXmlReservation source) {
        // getId unboxes an int property that defaults to 0, so equals compares numeric ids; a
        // mismatch throws before anything is changed, and id itself is never copied.
        if (!target.getId().equals(source.getId()))
            throw new IllegalStateException("Copying info between objects with different ID's is not supported. (and is probably a bug).");

        target.startTime.set(source.startTime.get());
        target.endTime.set(source.endTime.get());
        target.projectName.set(source.projectName.get());
        target.resourcesProviderId.set(source.resourcesProviderId.get());
        target.status.set(source.status.get());
        target.children.setAll(source.children);
    }
}
