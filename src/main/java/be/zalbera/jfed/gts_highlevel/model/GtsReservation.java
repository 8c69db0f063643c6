/*
 * JAXB-bound model of a reservation whose fields are JavaFX properties, so the same object can be
 * read from XML and bound to UI controls. The getters carry the XML mapping, start and end times
 * pass through a type adapter to ZonedDateTime, and package-private setters let the values be
 * filled in. Nested reservations live in an observable children list. Two copy constructors and
 * the static copy method move values between instances; copy keeps the target object and its
 * properties, so existing bindings to it see the new values.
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
public class GtsReservation {

    /**
     * Reservation id
     */
    private final IntegerProperty id = new SimpleIntegerProperty();
    /**
     * Reservation start time
     */
    private final ObjectProperty<ZonedDateTime> startTime = new SimpleObjectProperty<>();
    /**
     * Reservation end time
     */
    private final ObjectProperty<ZonedDateTime> endTime = new SimpleObjectProperty<>();
    /**
     * Project name
     */
    private final StringProperty projectName = new SimpleStringProperty();
    /**
     * Resource provider id
     */
    private final StringProperty resourcesProviderId = new SimpleStringProperty();
    /**
     * Reservation status
     */
    private final ObjectProperty<Status> status = new SimpleObjectProperty<>();

    /**
     * Child reservations of this one. Every copy path replaces this list's contents with the
     * source's elements, so the child objects themselves are shared, not cloned.
     */
    private final ObservableList<GtsReservation> children = FXCollections.observableArrayList();

    /**
     * Leaves every property at its default: id 0, the other properties null and children empty.
     */
    public GtsReservation() {
        // required for JAXB
    }

    /**
     * Field-by-field copy into fresh properties; listeners attached to res are not carried over.
     */
    public GtsReservation(GtsReservation res) {
        this.id.set(res.id.get());
        this.startTime.set(res.startTime.get());
        this.endTime.set(res.endTime.get());
        this.projectName.set(res.projectName.get());
        this.resourcesProviderId.set(res.resourcesProviderId.get());
        this.status.set(res.status.get());
        this.children.setAll(res.children);
    }

    /**
     * Same copy but with the given status: a RESERVED reservation copied with ACTIVATING keeps its
     * id, times and children.
     */
    public GtsReservation(GtsReservation res, Status newStatus) {
        this.id.set(res.id.get());
        this.startTime.set(res.startTime.get());
        this.endTime.set(res.endTime.get());
        this.projectName.set(res.projectName.get());
        this.resourcesProviderId.set(res.resourcesProviderId.get());
        this.status.set(newStatus);
        this.children.setAll(res.children);
    }

    /**
     * Boxes the int property, so this never returns null; an unset id reads as 0.
     */
    @XmlElement
    public Integer getId() {
        return id.get();
    }

    void setId(Integer id) {
        this.id.set(id);
    }

    /**
     * Marshalled through the adapter rather than written as a ZonedDateTime directly; the same
     * applies to the end time.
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
     * The XML element is named resourceProviderId, singular, while the Java name says resources.
     */
    @XmlElement(
            name = "resourceProviderId"
    )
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

    void setStatus(Status status) {
        this.status.set(status);
    }

    /**
     * Returns the live observable list, so callers that add to it change this reservation.
     */
    @XmlElement
    public List<GtsReservation> getChildren() {
        return children;
    }

    /**
     * Replaces the contents rather than the list itself, which keeps listeners on children
     * attached.
     */
    public void setChildren(List<GtsReservation> children) {
        this.children.setAll(children);
    }


    /**
     * ACTIVE, DEACTIVED and FAILURE are the states UpdateGtsReservationsUntilReadyTask treats as
     * final; it keeps polling on the rest.
     */
    public enum Status {RESERVED, ACTIVATING, ACTIVE, DEACTIVATING, DEACTIVED, RESERVING, RELEASING, FAILURE}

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
     * Updates target in place, so UI bound to its properties refreshes. The id is not copied and
     * must already match.
     */
    public static void copy(GtsReservation target, GtsReservation source) {
        // Integer.equals compares values: ids 7 and 7 pass, while 7 and 8 throw before any field
        // is changed.
        if (!target.getId().equals(source.getId())) {
            throw new IllegalStateException(
                    "Copying info between objects with different ID's is not supported. (and is probably a bug).");
        }

        target.startTime.set(source.startTime.get());
        target.endTime.set(source.endTime.get());
        target.projectName.set(source.projectName.get());
        target.resourcesProviderId.set(source.resourcesProviderId.get());
        target.status.set(source.status.get());
        target.children.setAll(source.children);
    }
}
