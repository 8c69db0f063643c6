/*
 * Wraps the GTS REST calls for one set of credentials and keeps the shared GtsModel in step with
 * what the server reports. Each public method takes a connection from the provider, sends the
 * request with the credentials' token and checks the reply before it changes anything. List and
 * get calls parse the XML body through one reused JAXB unmarshaller; the list calls other than
 * listUsers then reconcile the model through seeCollection, which removes, adds and updates
 * entries by key. Mutating calls require HTTP 200 with a body, or 204 for reservation state
 * changes, before touching the model, so a rejected call leaves the model as it was. Service and
 * parse failures are rethrown as GtsException, with the raw reply attached where one was received.
 */
package be.zalbera.jfed.gts_highlevel.controller;

import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api.RestApi;
import be.zalbera.jfed.gts_highlevel.GtsService;
import be.zalbera.jfed.gts_highlevel.GtsServiceFactory;
import be.zalbera.jfed.gts_highlevel.controller.GtsModel.TypeId;
import be.zalbera.jfed.gts_highlevel.model.GtsCredentials;
import be.zalbera.jfed.gts_highlevel.model.GtsInfrastructure;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlComposite;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlProject;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlReservation;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlResource;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlType;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlUser;
import be.zalbera.jfed.gts_highlevel.model.helpers.GtsInfrastructures;
import be.zalbera.jfed.gts_highlevel.model.helpers.GtsProjects;
import be.zalbera.jfed.gts_highlevel.model.helpers.GtsReservations;
import be.zalbera.jfed.gts_highlevel.model.helpers.GtsResources;
import be.zalbera.jfed.gts_highlevel.model.helpers.GtsTypes;
import be.zalbera.jfed.gts_highlevel.model.helpers.GtsUsers;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static be.zalbera.jfed.gts_highlevel.model.GtsXmlReservation.Status.ACTIVATING;
import static be.zalbera.jfed.gts_highlevel.model.GtsXmlReservation.Status.DEACTIVATING;
import static be.zalbera.jfed.gts_highlevel.model.GtsXmlReservation.Status.RELEASING;
import static java.util.Objects.requireNonNull;

public class GtsReservationManager {
    /**
     * Class-level diagnostics logger, separate from the jFed logger below, which is only passed to
     * the service factory.
     */
    private static final Logger LOG = LoggerFactory.getLogger(GtsReservationManager.class);

    private final GtsCredentials gtsCredentials;
    private final be.zalbera.ilabt.jfed.log.Logger logger;

    /**
     * Built once per manager from the factory, using the jFed logger, and reused for every
     * request.
     */
    private final GtsService gtsService;
    private final GtsConnectionProvider gtsConnectionProvider;
    /**
     * Local mirror updated after each successful call; every manager made by
     * GtsReservationManagerFactory receives that factory's single instance.
     */
    private final GtsModel gtsModel;

    /**
     * Created once in the constructor and reused by every parse in unmarshalSafely.
     */
    private final Unmarshaller unmarshaller;

    /**
     * Package-private, so instances come from GtsReservationManagerFactory; a JAXB setup failure
     * is rethrown unchecked because the manager cannot parse any reply without it.
     */
    GtsReservationManager(@Nonnull GtsCredentials gtsCredentials,
                          be.zalbera.ilabt.jfed.log.Logger logger,
                          GtsServiceFactory gtsServiceFactory,
                          @GtsReservationManagerConnectionProvider GtsConnectionProvider gtsConnectionProvider,
                          GtsModel gtsModel) {
        this.gtsCredentials = gtsCredentials;
        this.logger = logger;
        this.gtsService = gtsServiceFactory.createGtsService(logger);

        this.gtsConnectionProvider = gtsConnectionProvider;
        this.gtsModel = gtsModel;

        try {
            // Every root and wrapper class that a reply may unmarshal to must be listed here, or
            // unmarshalling that reply fails.
            JAXBContext jaxbContext = JAXBContext.newInstance(
                    GtsXmlComposite.class, GtsInfrastructure.class, GtsXmlProject.class, GtsXmlReservation.class,
                    GtsXmlResource.class, GtsXmlType.class, GtsXmlUser.class, GtsUsers.class, GtsResources.class,
                    GtsReservations.class, GtsTypes.class, GtsProjects.class, GtsInfrastructures.class);
            this.unmarshaller = jaxbContext.createUnmarshaller();
            unmarshaller.setEventHandler(new ValidationEventHandler() {
                @Override
                public boolean handleEvent(ValidationEvent event) {
                    // Returning false makes JAXB abort the unmarshal with an exception, which
                    // callers report as a parse failure together with the reply.
                    if (event.getSeverity() == ValidationEvent.FATAL_ERROR) {
                        LOG.error("FATAL GTS-JAXB[{}]: {}", event.getLocator(), event.getMessage());
                        return false;
                    }
                    if (event.getSeverity() == ValidationEvent.ERROR) {
                        LOG.error("GTS-JAXB[{}]: {}", event.getLocator(), event.getMessage());
                    }
                    if (event.getSeverity() == ValidationEvent.WARNING) {
                        LOG.warn("GTS-JAXB[{}]: {}", event.getLocator(), event.getMessage());
                    }
                    // Non-fatal errors and warnings are only logged; returning true lets JAXB keep
                    // parsing and produce a possibly partial object.
                    return true;
                }
            });
        } catch (JAXBException e) {
            throw new RuntimeException("Could not instantiate JAXB Context", e);
        }
    }

    // Parses the XML with DTDs and external entities disabled
    private Object unmarshalSafely(String xml) throws JAXBException {
        try {
            // A new factory is built on every call, so the two properties apply to each parse
            // without any shared configuration.
            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            return unmarshaller.unmarshal(inputFactory.createXMLStreamReader(new StringReader(xml)));
        } catch (XMLStreamException e) {
            // Wrapped so that callers handle stream-level and binding failures in a single
            // JAXBException catch.
            throw new JAXBException(e);
        }
    }

    public List<GtsXmlProject> listProjects() throws GtsException {
        // Declared outside the try so that the JAXBException handler can attach the raw reply; it
        // is still null when the request itself throws.
        RestApi.RestReply<String> reply = null;
        try {
            reply = this.gtsService.queryProjects(gtsConnectionProvider.getConnection(), this.gtsCredentials.getToken());
            GtsProjects projects = (GtsProjects) unmarshalSafely(reply.getValue());
            // Both a missing wrapper and a missing inner list count as failure, and they are
            // checked before the model is touched.
            if (projects == null || projects.getProjects() == null)
                throw new GtsException("Did not receive a list of projects");
            // Reconciles the model with this list: projects the model holds but the server no
            // longer lists are removed.
            seeProjects(projects.getProjects());
            return projects.getProjects();
        } catch (JAXBException e) {
            throw new GtsException("Could not parse list of projects",e , reply);
        } catch (JFedException e) {
            // No reply is attached here because none was received.
            throw new GtsException("Exception while listing projects", e);
        }
    }

    public List<GtsInfrastructure> listInfrastructures() throws GtsException {
        RestApi.RestReply<String> reply = null;
        try {
            reply = this.gtsService.queryRCAs(gtsConnectionProvider.getConnection(), this.gtsCredentials.getToken());
            GtsInfrastructures infrastructures = (GtsInfrastructures) unmarshalSafely(reply.getValue());
            if (infrastructures == null || infrastructures.getInfrastructures() == null)
                throw new GtsException("Did not receive a list of infrastructures");
            // Reconciled by provider id, so model infrastructures absent from this reply are
            // removed.
            seeInfrastructures(infrastructures.getInfrastructures());

            return infrastructures.getInfrastructures();
        } catch (JAXBException e) {
            throw new GtsException("Could not parse list of infrastructures",e , reply);
        } catch (JFedException e) {
            throw new GtsException("Exception while listing infrastructures", e);
        }
    }

    public List<GtsXmlUser> listUsers() throws GtsException {
        RestApi.RestReply<String> reply = null;
        try {
            reply = this.gtsService.queryUsers(gtsConnectionProvider.getConnection(), this.gtsCredentials.getToken());
            GtsUsers users = (GtsUsers) unmarshalSafely(reply.getValue());
            if (users == null || users.getUsers() == null)
                throw new GtsException("Did not receive a list of users");
            // Unlike the other list calls, users are returned without updating the model.
            return users.getUsers();
        } catch (JAXBException e) {
            throw new GtsException("Could not parse list of users",e , reply);
        } catch (JFedException e) {
            throw new GtsException("Exception while listing users.", e);
        }
    }

    public List<GtsXmlType> listTypes(@Nonnull GtsXmlProject project) throws GtsException {
        requireNonNull(project);
        RestApi.RestReply<String> reply = null;
        try {
            // Types are fetched per project, using the project's id as the scope.
            reply = this.gtsService.queryTypes(gtsConnectionProvider.getConnection(), this.gtsCredentials.getToken(), project.getId());
            GtsTypes types = (GtsTypes) unmarshalSafely(reply.getValue());
            if (types == null || types.getTypes() == null)
                throw new GtsException("Did not receive a list of types");
            // The diff only covers this project's types, keyed by project id and type name, so
            // types of other projects stay in the model.
            seeTypes(types.getTypes(), project);
            return types.getTypes();
        } catch (JFedException e) {
            throw new GtsException("Exception while listing types for" + project.getId(), e);
        } catch (JAXBException e) {
            throw new GtsException("Could not parse list of types for " + project.getId(), e, reply);
        }
    }

    public List<GtsXmlReservation> listReservations(@Nonnull GtsXmlProject project) throws GtsException {
        requireNonNull(project);
        RestApi.RestReply<String> reply = null;
        try {
            reply = this.gtsService.queryReservations(gtsConnectionProvider.getConnection(), this.gtsCredentials.getToken(), project.getId());
            GtsReservations reservations = (GtsReservations) unmarshalSafely(reply.getValue());
            if (reservations == null || reservations.getReservations() == null)
                throw new GtsException("Did not receive a list of reservations");
            // Reservations are diffed against all reservations in the model, keyed by reservation
            // id.
            seeReservations(reservations.getReservations());
            return reservations.getReservations();
        } catch (JFedException e) {
            throw new GtsException("Exception while listing reservations for" + project.getId(), e);
        } catch (JAXBException e) {
            throw new GtsException("Could not parse list of reservations for " + project.getId(), e, reply);
        }
    }

    public List<GtsXmlResource> listResources() throws GtsException {
        RestApi.RestReply<String> reply = null;
        try {
            reply = this.gtsService.queryAllResources(gtsConnectionProvider.getConnection(), this.gtsCredentials.getToken());
            GtsResources resources = (GtsResources) unmarshalSafely(reply.getValue());
            if (resources == null || resources.getResources() == null)
                throw new GtsException("Did not receive a list of resources");
            // Reconciles the whole resource set, keyed by provider id.
            seeResources(resources.getResources());
            return resources.getResources();
        } catch (JFedException e) {
            throw new GtsException("Exception while listing resources", e);
        } catch (JAXBException e) {
            throw new GtsException("Could not parse list of resources", e, reply);
        }
    }

    public List<GtsXmlResource> listResources(@Nonnull GtsXmlProject project) throws GtsException {
        requireNonNull(project);
        RestApi.RestReply<String> reply = null;
        try {
            reply = this.gtsService.queryProjectResources(gtsConnectionProvider.getConnection(), this.gtsCredentials.getToken(), project.getId());
            GtsResources resources = (GtsResources) unmarshalSafely(reply.getValue());
            if (resources == null || resources.getResources() == null)
                throw new GtsException("Did not receive a list of resources for project " + project.getId());
            // Diffed against gtsModel.getResources(), the same map the unscoped listResources
            // reconciles, so any entry there that is missing from this project's reply is removed
            // from it.
            seeResources(resources.getResources());
            return resources.getResources();
        } catch (JFedException e) {
            throw new GtsException("Exception while listing resources of project " + project.getId(), e);
        } catch (JAXBException e) {
            throw new GtsException("Could not parse list of resources of project " + project.getId(), e, reply);
        }
    }

    public GtsInfrastructure getInfrastructure(@Nonnull String id) throws GtsException {
        requireNonNull(id);
        RestApi.RestReply<String> reply = null;
        try {
            reply = this.gtsService.queryRCA(gtsConnectionProvider.getConnection(), this.gtsCredentials.getToken(), id);

            GtsInfrastructure result = (GtsInfrastructure) unmarshalSafely(reply.getValue());
            // A null result is logged and handed back to the caller instead of raising an
            // exception, and the model is left unchanged.
            if(result != null){
                this.gtsModel.addOrUpdateInfrastructure(result);
            }
            else{
                LOG.warn("Got null after querying infrastructure {}", id);
            }
            return result;
        } catch (JFedException e) {
            throw new GtsException("Exception while getting infrastructure " + id, e);
        } catch (JAXBException e) {
            throw new GtsException("Could not parse infrastructure " + id, e, reply);
        }
    }

    public GtsXmlResource getResource(int id) throws GtsException {
        RestApi.RestReply<String> reply = null;
        try {
            // The numeric id is sent as its decimal string, for example 7 becomes "7".
            reply = this.gtsService.queryResource(gtsConnectionProvider.getConnection(), this.gtsCredentials.getToken(), Integer.toString(id));
            GtsXmlResource result = (GtsXmlResource) unmarshalSafely(reply.getValue());
            if(result != null){
                this.gtsModel.addOrUpdateResource(result);
            }
            else{
                LOG.warn("Got null after querying resource {}", id);
            }
            return result;
        } catch (JFedException e) {
            throw new GtsException("Exception while listing resources", e);
        } catch (JAXBException e) {
            throw new GtsException("Could not parse list of resources", e, reply);
        }
    }

    public GtsXmlProject getProject(@Nonnull String id) throws GtsException {
        requireNonNull(id);
        RestApi.RestReply<String> reply = null;
        try {
            reply = this.gtsService.queryProject(gtsConnectionProvider.getConnection(), this.gtsCredentials.getToken(), id);

            GtsXmlProject result = (GtsXmlProject) unmarshalSafely(reply.getValue());
            // Only a parsed project is stored; a null result is returned as is.
            if(result != null){
                this.gtsModel.addOrUpdateProject(result);
            }
            else{
                LOG.warn("Got null after querying project {}", id);
            }
            return result;
        } catch (JFedException e) {
            throw new GtsException("Exception while requesting project " + id, e);
        } catch (JAXBException e) {
            throw new GtsException("Could not parse list of project " + id, e,reply);
        }
    }

    public String addType(@Nonnull String gtsScript, @Nonnull GtsXmlProject project) throws GtsException {
        requireNonNull(gtsScript);
        requireNonNull(project);
        try {
            RestApi.RestReply<String> reply = this.gtsService.addType(gtsConnectionProvider.getConnection(), this.gtsCredentials.getToken(), project.getId(), gtsScript);
            // The null check short-circuits, so getHttpCallDetails is only read on a real reply;
            // any status other than 200, or an empty value, counts as a server-side error.
            if(reply == null || reply.getHttpCallDetails().getResultHttpStatusCode() != 200 || reply.getValue() == null){
                throw new GtsException("A server-side error occured while adding the type", reply);
            }
            // The reply body is used both to build the model's type and as the return value.
            GtsXmlType type = new GtsXmlType(reply.getValue());
            // The script is set locally because the reply carries only the body used to build the
            // type.
            type.setScript(gtsScript);
            this.gtsModel.addOrUpdateType(type, project);
            return reply.getValue();
        } catch (JFedException e) {
            throw new GtsException("Exception while adding type", e);
        }
    }

    public String addProject(@Nonnull GtsXmlProject project) throws GtsException {
        requireNonNull(project);
        try {
            // Sends the project's id, VPN user, VPN password and user logins, with null as the
            // last argument.
            RestApi.RestReply<String> reply = this.gtsService.addProject(gtsConnectionProvider.getConnection(), this.gtsCredentials.getToken(), project.getId(), project.getVpnUser(), project.getVpnPassword(), project.getUserLogins(), null);
            if(reply == null || reply.getHttpCallDetails().getResultHttpStatusCode() != 200 || reply.getValue() == null){
                throw new GtsException("A server-side error occured while adding the type", reply);
            }
            // The caller's project object is changed: its id becomes the server's reply before it
            // is stored in the model and returned.
            project.setId(reply.getValue());
            this.gtsModel.addOrUpdateProject(project);
            return reply.getValue();
        } catch (JFedException e) {
            throw new GtsException("Exception while adding type", e);
        }
    }

    public void removeType(@Nonnull GtsXmlProject project, @Nonnull GtsXmlType type) throws GtsException {
        requireNonNull(project);
        requireNonNull(type);
        // Removal goes by name only, so this is the same as calling the String overload with
        // type.getName().
        removeType(project, type.getName());
    }

    public void removeType(@Nonnull GtsXmlProject project, @Nonnull String typeName) throws GtsException {
        requireNonNull(project);
        requireNonNull(typeName);
        try {
            RestApi.RestReply<String> reply = this.gtsService.removeType(gtsConnectionProvider.getConnection(), this.gtsCredentials.getToken(), project.getId(), typeName);
            if(reply == null || reply.getHttpCallDetails().getResultHttpStatusCode() != 200 || reply.getValue() == null){
                throw new GtsException("A server-side error occurred while removing type" + typeName, reply);
            }
            // The server must echo back the removed name; any other body is rejected and the model
            // keeps the type.
            if(!reply.getValue().equals(typeName)){
                throw new GtsException("Got an unexpected result when removing " + typeName, reply);
            }
            // The model is changed only after both the status check and the echo check have
            // passed.
            this.gtsModel.removeType(typeName, project);
        } catch (JFedException e) {
            throw new GtsException("Exception while adding type", e);
        }
    }

    public int reserveType(@Nonnull GtsXmlProject project, @Nonnull GtsXmlType type) throws GtsException {
        requireNonNull(project);
        requireNonNull(type);
        RestApi.RestReply<String> reply = null;
        try {
            reply = this.gtsService.reserveType(gtsConnectionProvider.getConnection(), this.gtsCredentials.getToken(), type.getName(), project.getId());
            if (reply == null || reply.getHttpCallDetails().getResultHttpStatusCode() != 200 || reply.getValue() == null) {
                throw new GtsException("A server-side error occurred while reserved the type", reply);
            }
            // The body must be a plain decimal id; for example, "42" gives reservation 42, while a
            // non-numeric body becomes a GtsException that carries the reply.
            int reservationId = Integer.parseInt(reply.getValue());
            // Records which project and type this reservation came from, keyed by the new id.
            this.gtsModel.registerReservationOfType(reservationId, new TypeId(project.getId(), type.getName()));
            return reservationId;
        } catch (JFedException e) {
            throw new GtsException("Exception while reserving type", e);
        } catch(NumberFormatException e){
            throw new GtsException("Could not process result while reserving type", e, reply);
        }
    }

    public void activateReservation(int reservationId) throws GtsException {
        try {
            RestApi.RestReply<String> reply = this.gtsService.activateReservation(gtsConnectionProvider.getConnection(), this.gtsCredentials.getToken(), Integer.toString(reservationId));
            // State-change calls expect 204 No Content, and no body is read.
            if(reply == null || reply.getHttpCallDetails().getResultHttpStatusCode() != 204){
                throw new GtsException("A server-side error occurred while activating reservation " + reservationId, reply);
            }
            // The server has already accepted the request, so a reservation missing from the model
            // is only logged and no exception is raised.
            GtsXmlReservation res = this.gtsModel.getReservation(reservationId);
            if(res != null) {
                // Only the local status changes; the reservation tree is marked ACTIVATING and not
                // re-read from the server.
                updateReservationAndChildrenStatus(res, ACTIVATING);
            } else {
                LOG.warn("Could not find reservation {} to activate in GTSModel", reservationId);
            }
        } catch (JFedException e) {
            throw new GtsException("Exception while activating reservation " + reservationId, e);
        }
    }

    public void deactivateReservation(int reservationId) throws GtsException {
        try {
            RestApi.RestReply<String> reply = this.gtsService.deactivateReservation(gtsConnectionProvider.getConnection(), this.gtsCredentials.getToken(), Integer.toString(reservationId));
            if(reply == null || reply.getHttpCallDetails().getResultHttpStatusCode() != 204){
                throw new GtsException("A server-side error occurred while deactivating reservation " + reservationId, reply);
            }
            GtsXmlReservation res = this.gtsModel.getReservation(reservationId);
            if(res != null) {
                // Marks the reservation and all of its descendants DEACTIVATING in the model.
                updateReservationAndChildrenStatus(res, DEACTIVATING);
            } else {
                LOG.warn("Could not find reservation {} to deactivate in GTSModel", reservationId);
            }
        } catch (JFedException e) {
            throw new GtsException("Exception while deactivating reservation " + reservationId, e);
        }
    }

    public void releaseReservation(int reservationId) throws GtsException {
        try {
            RestApi.RestReply<String> reply = this.gtsService.releaseReservation(gtsConnectionProvider.getConnection(), this.gtsCredentials.getToken(), Integer.toString(reservationId));
            if(reply == null || reply.getHttpCallDetails().getResultHttpStatusCode() != 204){
                throw new GtsException("A server-side error occurred while releasing reservation " + reservationId, reply);
            }
            // Read before removeReservation so that the reservation and its children are still at
            // hand for the status walk.
            GtsXmlReservation res = this.gtsModel.getReservation(reservationId);
            boolean removed = this.gtsModel.removeReservation(reservationId);
            if(removed) {
                // Runs only when the model actually held the reservation; the walk then stores
                // each node again with status RELEASING.
                updateReservationAndChildrenStatus(res, RELEASING);
                // The mapping from reservation to type made in reserveType is dropped here.
                this.gtsModel.deregisterReservationOfType(reservationId);
            }
            else {
                LOG.warn("Could not find reservation {} to delete in GTSModel", reservationId);
            }
        } catch (JFedException e) {
            throw new GtsException("Exception while releasing reservation " + reservationId, e);
        }
    }

    public void removeProject(@Nonnull String projectName) throws GtsException {
        requireNonNull(projectName);
        try {
            RestApi.RestReply<String> reply = this.gtsService.removeProject(gtsConnectionProvider.getConnection(), this.gtsCredentials.getToken(), projectName);
            if(reply == null || reply.getHttpCallDetails().getResultHttpStatusCode() != 200 || reply.getValue() == null){
                throw new GtsException("A server-side error occurred while removing project " + projectName, reply);
            }
            // As with removeType, the server must echo the project name before the model is
            // changed.
            if(!reply.getValue().equals(projectName)){
                throw new GtsException("Got an unexpected result when removing project " + projectName, reply);
            }
            // A project the model never held is only logged, because the server-side removal has
            // already succeeded.
            boolean removed = this.gtsModel.removeProject(projectName);
            if(!removed) {
                LOG.warn("Could not find project {} to delete in GTSModel", projectName);
            }
        } catch (JFedException e) {
            throw new GtsException("Exception while removing project " + projectName, e);
        }
    }

    /**
     * Recursive depth-first walk: each node is stored as a new GtsXmlReservation copy carrying
     * newStatus, and the recursion follows the children of the reservation that was passed in.
     */
    private void updateReservationAndChildrenStatus (GtsXmlReservation reservation, GtsXmlReservation.Status newStatus) {
        // Guards both the root call and any null child in the tree.
        if (reservation == null) {
            LOG.warn("Got a null reservation!");
            return;
        }
        this.gtsModel.addOrUpdateReservation(new GtsXmlReservation(reservation, newStatus));
        reservation.getChildren().forEach(child -> updateReservationAndChildrenStatus(child, newStatus));
    }

    private void seeProjects(List<GtsXmlProject> projects) {
        // Projects are keyed by id; every seeX method follows this pattern with its own key and
        // model callbacks.
        seeCollection(projects, this.gtsModel.getProjects(), GtsXmlProject::getId, this.gtsModel::addOrUpdateProject, this.gtsModel::removeProject);
    }

    private void seeReservations(List<GtsXmlReservation> reservations) {
        // The full incoming list is logged at info level on each refresh.
        LOG.info("Seeing reservations {}", reservations);
        seeCollection(reservations, this.gtsModel.getReservations(), GtsXmlReservation::getId, this.gtsModel::addOrUpdateReservation, this.gtsModel::removeReservation);
    }

    private void seeResources(List<GtsXmlResource> resources) {
        // Resources and infrastructures are keyed by provider id, not by id.
        seeCollection(resources, this.gtsModel.getResources(), GtsXmlResource::getProviderId, this.gtsModel::addOrUpdateResource, this.gtsModel::removeResource);
    }

    private void seeTypes(List<GtsXmlType> types, GtsXmlProject project) {
        // The key combines project id and type name, and the callbacks are bound to this project,
        // so the reconcile stays within one project.
        seeCollection(types, this.gtsModel.getTypesInProject(project),
                type -> new TypeId(project.getId(), type.getName()),
                type -> this.gtsModel.addOrUpdateType(type, project), type -> this.gtsModel.removeType(type, project)
        );
    }

    private void seeInfrastructures(List<GtsInfrastructure> infrastructures) {
        seeCollection(infrastructures, this.gtsModel.getInfrastructures(), GtsInfrastructure::getProviderId, this.gtsModel::addOrUpdateInfrastructure, this.gtsModel::removeInfrastructure);
    }

    /**
     * Three-way reconcile of server list against model map, in the order remove, add, update. For
     * example, with source {1:A, 2:B'} and target {2:B, 3:C}, C is removed, A is added and B'
     * replaces B, because B' does not equal B.
     */
    private <K, V> void seeCollection(List<V> sourceList, Map<K, V> targetMap, Function<V, K> keyFunction,
                                      Consumer<V> addOrUpdateFunction, Consumer<V> removeFunction) {
        try {
            // Collectors.toMap throws IllegalStateException on a duplicate key, before any diff is
            // applied, so the model is left unchanged for that refresh.
            Map<K, V> sourceMap = sourceList.stream().collect(Collectors.toMap(keyFunction, Function.identity()));
            // Entries are compared with equals; an entry present on both sides with equal values
            // counts as unchanged and triggers no callback.
            MapDifference<K, V> diff = Maps.difference(sourceMap, targetMap);

            // Remove old elements
            diff.entriesOnlyOnRight().values().forEach(removeFunction);

            // Add new elements
            diff.entriesOnlyOnLeft().values().forEach(addOrUpdateFunction);

            // Modified elements
            diff.entriesDiffering().values().stream().forEach(vd -> addOrUpdateFunction.accept(vd.leftValue()));
        } catch (IllegalStateException ex) {
            // Only duplicate-key failures are caught and logged; other runtime exceptions from the
            // callbacks reach the caller.
            LOG.error("Error while processing data: " + ex.getMessage(), ex);
        }
    }

}
