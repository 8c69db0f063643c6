package be.zalbera.jfed.gts_highlevel.controller;

import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.connection.ConnectionConfig;
import be.zalbera.ilabt.jfed.lowlevel.connection.HttpConnection;
import be.zalbera.ilabt.jfed.util.JFedPasswordManager;
import be.zalbera.jfed.gts_highlevel.GtsServiceFactory;
import be.zalbera.jfed.gts_highlevel.model.GtsCredentials;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlProject;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlReservation;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.gts.GtsStandIn;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.mockito.Mockito.mock;

/** Logs in to the GTS stand-in, creates a project and starts, stops and releases the resources of a type. */
public class GtsReservationManagerTest {
    private GtsStandIn standIn;
    private final GtsServiceFactory serviceFactory = new GtsServiceFactory(null);

    @Before
    public void start() throws Exception {
        standIn = new GtsStandIn(0, Map.of("alice", "secret"));
    }

    @After
    public void stop() {
        standIn.stop();
    }

    private GtsConnectionProvider connection(String path, String password) throws Exception {
        URL url = new URL("http://127.0.0.1:" + standIn.getPort() + path);
        return () -> new HttpConnection(new ConnectionConfig(url, null, null,
                ConnectionConfig.Authentication.BASIC_HTTP_AUTH, new ConnectionConfig.Login("alice", password.toCharArray()),
                null, null, ConnectionConfig.Protocol.HTTP, null, null, ConnectionConfig.Type.HTTP));
    }

    @Test
    public void loginCreateProjectAndStartResources() throws Exception {
        GtsCredentials credentials = new LoginController(serviceFactory.createGtsService(null), connection("", "secret")).login();
        GtsModel model = new GtsModel(new JFedPasswordManager(), null, mock(GeniUserProvider.class));
        GtsReservationManager manager = new GtsReservationManagerFactory(serviceFactory, connection("/rm", "secret"), model)
                .createGtsReservationManager(credentials, null);

        GtsXmlProject project = new GtsXmlProject();
        project.setId("exp1");
        project.setUserLogins(Collections.singletonList("alice"));
        manager.addProject(project);
        assertEquals("exp1", manager.listProjects().get(0).getId());

        assertEquals("Topo", manager.addType("Topo {\n\thost {\n\t\tid = \"h1\"\n\t}\n\tlink {\n\t\tid = \"l1\"\n\t}\n}\n", project));
        GtsXmlType type = manager.listTypes(project).get(0);
        int reservationId = manager.reserveType(project, type);
        assertEquals(GtsXmlReservation.Status.RESERVED, manager.listReservations(project).get(0).getStatus());

        manager.activateReservation(reservationId);
        assertEquals(GtsXmlReservation.Status.ACTIVATING, model.getReservations().get(reservationId).getStatus());
        List<GtsXmlReservation> reservations = manager.listReservations(project);
        assertEquals(GtsXmlReservation.Status.ACTIVE, reservations.get(0).getStatus());
        assertEquals(2, reservations.get(0).getChildren().size());
        assertEquals(3, manager.listResources(project).size()); // the type (composite), the host and the link
        assertTrue(model.getResources().containsKey("exp1.Topo.h1"));

        manager.deactivateReservation(reservationId);
        manager.releaseReservation(reservationId);
        manager.removeType(project, type);
        assertFalse(model.getReservations().containsKey(reservationId));
        manager.removeProject("exp1");
        assertTrue(model.getProjects().isEmpty());
    }

    @Test
    public void wrongPasswordOrUnknownReservationFails() throws Exception {
        try {
            new LoginController(serviceFactory.createGtsService(null), connection("", "wrong")).login();
            fail("login with a wrong password accepted");
        } catch (GtsException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Could not login onto GTS"));
        }
        GtsCredentials credentials = new LoginController(serviceFactory.createGtsService(null), connection("", "secret")).login();
        GtsModel model = new GtsModel(new JFedPasswordManager(), null, mock(GeniUserProvider.class));
        try {
            new GtsReservationManagerFactory(serviceFactory, connection("/rm", "secret"), model)
                    .createGtsReservationManager(credentials, null).activateReservation(42);
            fail("unknown reservation activated");
        } catch (GtsException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("activating reservation 42"));
        }
    }
}
