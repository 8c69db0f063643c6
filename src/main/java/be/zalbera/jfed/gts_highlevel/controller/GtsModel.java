/*
 * Holds the loaded GTS data in JavaFX observable maps keyed by identifier: projects,
 * infrastructures, reservations, resources, types, and an index from reservation to type. Getters
 * hand out unmodifiable observable views, while mostly package-private add, update and remove
 * methods change the underlying maps, so listeners on the views see each change. Reservations and
 * resources are merged into the instance already held instead of being replaced, which keeps
 * object identity stable for anyone holding an earlier reference; removed reservations and
 * resources are marked DELETED. The reservation methods, addOrUpdateResource and
 * getResourcesInReservation synchronize on the model; the other methods do not.
 */
package be.zalbera.jfed.gts_highlevel.controller;

import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.JFedPasswordManager;
import be.zalbera.jfed.gts_highlevel.model.GtsCredentials;
import be.zalbera.jfed.gts_highlevel.model.GtsInfrastructure;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlProject;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlReservation;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlResource;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlType;

import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The central model for all loaded data
 *
 * Data is named after the xml tag it corresponds to
 */
@Singleton
public class GtsModel {
    private static final Logger LOG = LoggerFactory.getLogger(GtsModel.class);

    /**
     * Read only by getUsername; its logins are loaded once in the constructor.
     */
    private final JFedPasswordManager passwordManager;
    /**
     * Exposed read-only through credentialsProperty; only setCredentials changes the value.
     */
    private final ReadOnlyObjectWrapper<GtsCredentials> credentials = new ReadOnlyObjectWrapper<>();
    // Map<id, obj>
    private final ObservableMap<String, GtsXmlProject> projects = FXCollections.observableHashMap();
    /**
     * Keyed by provider id, as addOrUpdateInfrastructure and removeInfrastructure show.
     */
    private final ObservableMap<String, GtsInfrastructure> infrastructures = FXCollections.observableHashMap();
    // Map<reservationID, obj>
    private final ObservableMap<Integer, GtsXmlReservation> reservations = FXCollections.observableHashMap();
    // Map<providerId, obj>
    private final ObservableMap<String, GtsXmlResource> resources = FXCollections.observableHashMap();
    // Map<TypeId, obj>
    private final ObservableMap<TypeId, GtsXmlType> types = FXCollections.observableHashMap();
    // Map<reservationID, typeid>
    private final ObservableMap<Integer, TypeId> reservationsByTypeId = FXCollections.observableHashMap();

    // Read-only views on the maps; the maps themselves are only modified inside this class
    private final ObservableMap<String, GtsXmlProject> readOnlyProjects = FXCollections.unmodifiableObservableMap(projects);
    private final ObservableMap<String, GtsInfrastructure> readOnlyInfrastructures = FXCollections.unmodifiableObservableMap(infrastructures);
    private final ObservableMap<Integer, GtsXmlReservation> readOnlyReservations = FXCollections.unmodifiableObservableMap(reservations);
    private final ObservableMap<String, GtsXmlResource> readOnlyResources = FXCollections.unmodifiableObservableMap(resources);
    private final ObservableMap<TypeId, GtsXmlType> readOnlyTypes = FXCollections.unmodifiableObservableMap(types);
    private final ObservableMap<Integer, TypeId> readOnlyReservationsByTypeId = FXCollections.unmodifiableObservableMap(reservationsByTypeId);


    /**
     * Loads the stored logins for the logged-in user up front, which getUsername depends on. The
     * resources listener logs every change at warn level.
     */
    @Inject
    public GtsModel(JFedPasswordManager passwordManager, JFedPreferences jFedPreferences, GeniUserProvider geniUserProvider) {
        this.passwordManager = passwordManager;
        passwordManager.load(jFedPreferences, geniUserProvider.getLoggedInGeniUser());

        resources.addListener(new MapChangeListener<String, GtsXmlResource>() {
            @Override
            public void onChanged(Change<? extends String, ? extends GtsXmlResource> change) {
                LOG.warn("Change to resources-map: {}", change);
            }
        });
    }

    public GtsCredentials getCredentials() {
        return credentials.get();
    }

    public ReadOnlyObjectProperty<GtsCredentials> credentialsProperty() {
        return credentials.getReadOnlyProperty();
    }

    public void setCredentials(GtsCredentials credentials) {
        this.credentials.set(credentials);
    }

    /**
     * Takes the first stored login under the key "gts"; if no such login exists, get(0) on an
     * empty list throws IndexOutOfBoundsException.
     */
    public String getUsername() {
        return passwordManager.getLogins("gts").get(0).getUsername();
    }

    public ObservableMap<String, GtsXmlProject> getProjects() {
        return readOnlyProjects;
    }

    /**
     * put replaces any project with the same id outright, unlike reservations and resources, which
     * are merged.
     */
    void addOrUpdateProject(GtsXmlProject project) {
        projects.put(project.getId(), project);
    }

    void removeProject(GtsXmlProject project) {
        projects.remove(project.getId());
    }

    public ObservableMap<String, GtsInfrastructure> getInfrastructures() {
        return readOnlyInfrastructures;
    }

    void addOrUpdateInfrastructure(GtsInfrastructure infrastructure) {
        infrastructures.put(infrastructure.getProviderId(), infrastructure);
    }

    void removeInfrastructure(GtsInfrastructure infrastructure) {
        infrastructures.remove(infrastructure.getProviderId());
    }

    public ObservableMap<Integer, GtsXmlReservation> getReservations() {
        return readOnlyReservations;
    }

    /**
     * Children are merged first, recursively, so the parent's child list ends up holding the
     * model's instances. merge then either inserts the new reservation or copies its data into the
     * existing one and returns that. Example: if id 7 is held as object A and a fresh B with id 7
     * arrives, A receives B's data and A is returned, so callers must use the return value, not B.
     */
    synchronized GtsXmlReservation addOrUpdateReservation(GtsXmlReservation newReservation) {
        // The recursion re-enters this synchronized method, which Java allows because monitors are
        // reentrant.
        List<GtsXmlReservation> newChildrenList = newReservation.getChildren().stream().map(this::addOrUpdateReservation).collect(Collectors.toList());
        newReservation.setChildren(newChildrenList);
        return reservations.merge(newReservation.getId(), newReservation, (existingReservation, incomingReservation) -> {
            GtsXmlReservation.copy(existingReservation, incomingReservation);
            return existingReservation;
        });
    }

    /**
     * Removal goes through the id, so any instance with the same id removes the model's one; the
     * model's instance, not the argument, is marked DELETED.
     */
    synchronized void removeReservation(GtsXmlReservation reservation) {
        LOG.warn("Removing reservation {}", reservation.getId());
        GtsXmlReservation removedReservation = reservations.remove(reservation.getId());
        if (removedReservation != null) {
            removedReservation.setStatus(GtsXmlReservation.Status.DELETED);
        }
    }

    public ObservableMap<String, GtsXmlResource> getResources() {
        return readOnlyResources;
    }

    /**
     * Returns the set of resources that are contained in the given reservation and all of its children
     */
    public synchronized Set<GtsXmlResource> getResourcesInReservation(GtsXmlReservation reservation) {
        // Only active when assertions are enabled; a DELETED reservation passes even though
        // removal has already dropped it from the map.
        assert reservations.containsValue(reservation) || reservation.getStatus() == GtsXmlReservation.Status.DELETED :
            "Reservation " + reservation + " could not be found in the model";

        // A set, so a resource reached through several reservations in the tree appears once.
        Set<GtsXmlResource> result = new HashSet<>();
        getResourcesInReservation(reservation, result);
        return result;
    }

    /**
     * Walks the reservation tree depth-first and adds the resource stored under each node's
     * resources provider id, if any; nodes without a matching resource add nothing. Example: a
     * parent with provider id p1 and a child with p2, where only p2 is in resources, yields a set
     * holding just that one resource.
     */
    private void getResourcesInReservation(GtsXmlReservation reservation, Set<GtsXmlResource> result) {
        if (resources.containsKey(reservation.getResourcesProviderId())) {
            result.add(resources.get(reservation.getResourcesProviderId()));
        }

        reservation.getChildren().forEach(childRes -> getResourcesInReservation(childRes, result));
    }

    synchronized void addOrUpdateResource(GtsXmlResource newResource) {

        // Putting the resource's reservation in the map merges it with any existing value in the map,
        // so the resource always refers to the reservation instance held by the model
        newResource.setReservations(addOrUpdateReservation(newResource.getReservations()));

        // Merge the resource with existing resources
        resources.merge(newResource.getProviderId(), newResource, (existingResource, incomingResource) -> {
            // The stored instance keeps its identity and receives the incoming data, as with
            // reservations.
            GtsXmlResource.copy(existingResource, incomingResource);
            return existingResource;
        });

        // Logs the argument, which after a merge is not the instance kept in the map.
        LOG.debug("Saw resource {}. Model now has {} in total", newResource, resources.size());
    }

    void removeResource(GtsXmlResource resource) {
        // Removes by provider id; when nothing is stored under it, nothing is marked.
        GtsXmlResource removedResource = resources.remove(resource.getProviderId());

        if (removedResource != null) {
            // Mark the removed resource as deleted
            removedResource.setStatus(GtsXmlReservation.Status.DELETED);
        }
    }

    public ObservableMap<TypeId, GtsXmlType> getTypes() {
        return readOnlyTypes;
    }

    /**
     * Returns a live filtered view of the types map, not a copy, holding only keys whose project
     * name equals the project's id; later type changes show through it.
     */
    public Map<TypeId, GtsXmlType> getTypesInProject(GtsXmlProject project) {
        return Maps.filterEntries(types, entry -> entry.getKey().projectName.equals(project.getId()));
    }

    /**
     * Keys pair the project's id with the type name, so equal type names in different projects do
     * not collide; put replaces any earlier type under the same pair.
     */
    void addOrUpdateType(GtsXmlType type, GtsXmlProject project) {
        types.put(new TypeId(project.getId(), type.getName()), type);
    }

    /**
     * True only if a type was stored under that project id and type name.
     */
    boolean removeType(GtsXmlType type, GtsXmlProject project) {
        return types.remove(new TypeId(project.getId(), type.getName())) != null;
    }

    boolean removeType(String typeName, GtsXmlProject project) {
        return types.remove(new TypeId(project.getId(), typeName)) != null;
    }

    /**
     * Removes by id alone and reports whether a project was present.
     */
    boolean removeProject(String projectName) {
        return projects.remove(projectName) != null;
    }

    /**
     * Id-based form of removeReservation(GtsXmlReservation) that also reports whether a
     * reservation was present.
     */
    synchronized boolean removeReservation(int reservationId) {
        GtsXmlReservation reservation = reservations.remove(reservationId);
        if (reservation != null) {
            reservation.setStatus(GtsXmlReservation.Status.DELETED);
        }
        return reservation != null;
    }

    /**
     * Attempt to get a specific reservation by ID.
     * When a reservation is deleted, it is removed from the model and marked explicitly as deleted.
     */
    @Nullable // Can be null if the reservation is not known anymore
    public GtsXmlReservation getReservation(int reservationId) {
        return reservations.get(reservationId);
    }

    /**
     * A separate index from reservation id to type id; removing a reservation does not touch it,
     * so an entry stays until deregisterReservationOfType is called.
     */
    public void registerReservationOfType(Integer reservationId, TypeId typeId) {
        reservationsByTypeId.put(reservationId, typeId);
    }

    public void deregisterReservationOfType(Integer reservationId) {
        reservationsByTypeId.remove(reservationId);
    }

    public ObservableMap<Integer, TypeId> getReservationsByTypeId() {
        return readOnlyReservationsByTypeId;
    }

    /**
     * Immutable composite key of project name and type name; equals and hashCode use both fields,
     * so separate instances with the same names find the same map entry. Null names are not
     * checked here, but hashCode and equals would then throw NullPointerException.
     */
    public static final class TypeId {
        private final String projectName;
        private final String typeName;

        public TypeId(@Nonnull String projectName, @Nonnull String typeName) {
            this.projectName = projectName;
            this.typeName = typeName;
        }

        public String getProjectName() {
            return projectName;
        }

        public String getTypeName() {
            return typeName;
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TypeId typeId = (TypeId)o;

            if (!projectName.equals(typeId.projectName)) return false;
            return typeName.equals(typeId.typeName);
        }

        /**
         * Combines the hashes as projectName's hash times 31 plus typeName's hash, with int
         * overflow simply wrapping.
         */
        @Override public int hashCode() {
            int result = projectName.hashCode();
            result = 31 * result + typeName.hashCode();
            return result;
        }

        @Override public String toString() {
            return "TypeId{" +
                "projectName='" + projectName + '\'' +
                ", typeName='" + typeName + '\'' +
                '}';
        }
    }
}
