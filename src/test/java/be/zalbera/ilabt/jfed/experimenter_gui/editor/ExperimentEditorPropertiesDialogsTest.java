/*
 * Drives the RSpec editor's node and link property dialogs end to end on a live JavaFX stage,
 * checking what a save or cancel leaves in the RSpec model. openEditor parses a fixed two-node,
 * one-link request RSpec, backs it with a mocked GUI config that offers exactly one resource class
 * and one resource, and wires the canvas and the dialog-opening event handler to one shared
 * EventBus. Each test then double-clicks a canvas element, waits for the dialog window by title,
 * edits controls on the FX thread, and asserts on the model. Every test builds its own editor, so
 * no model state carries over between tests.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor;

import be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport;
import be.zalbera.ilabt.jfed.experimenter_gui.TriggeredMessageHandler;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.CanvasNodeFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.RspecCanvasLink;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.RspecCanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.config.AdvertisementFetchManager;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.addresspool_properties.AddressPoolPropertiesDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.channel_properties.ChannelPropertiesDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.link_properties.LinkPropertiesDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.AdaptivePropertiesDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.map.MapDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditableExperimentCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.util.BrowserUtil;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.MaintenanceInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClassBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecLink;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import com.google.common.eventbus.EventBus;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collections;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.BeforeClass;
import org.junit.Test;

import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.doubleClick;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.onFx;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.waitForWindowStartingWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEFAULTS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The RSpec editor's property dialogs, joined as the GUI joins them: a double click on a node (or link) of the
 * editor canvas posts its event on the event bus, {@link ExperimentEditorEventHandler} opens the node properties
 * dialog (AdaptivePropertiesDialog) or the link properties dialog, a value is changed and saved, and the change
 * is in the RSpec model. Runs on the JavaFX thread (under Xvfb).
 */
public class ExperimentEditorPropertiesDialogsTest {
    /**
     * Component manager URN given to both nodes and used as the server's default component
     * manager; the node test asserts it is still there after a rename.
     */
    private static final String CM = "urn:publicid:IDN+standin.example+authority+cm";
    private static final String RSPEC =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rspec type=\"request\" xmlns=\"http://www.geni.net/resources/rspec/3\">\n"
            + "  <node client_id=\"node0\" exclusive=\"true\" component_manager_id=\"" + CM + "\">\n"
            + "    <interface client_id=\"node0:if0\"><ip address=\"192.168.0.1\" netmask=\"255.255.255.0\" type=\"ipv4\"/></interface>\n"
            + "  </node>\n"
            + "  <node client_id=\"node1\" exclusive=\"true\" component_manager_id=\"" + CM + "\">\n"
            + "    <interface client_id=\"node1:if0\"><ip address=\"192.168.0.2\" netmask=\"255.255.255.0\" type=\"ipv4\"/></interface>\n"
            + "  </node>\n"
            + "  <link client_id=\"link0\">\n"
            + "    <interface_ref client_id=\"node0:if0\"/>\n"
            + "    <interface_ref client_id=\"node1:if0\"/>\n"
            + "  </link>\n"
            + "</rspec>\n";

    /**
     * Runs once for the class, before any test creates a Stage, which needs a started JavaFX
     * toolkit.
     */
    @BeforeClass
    public static void startFx() throws Exception {
        GuiTestSupport.startFx();
    }

    private static Button button(Scene scene, String id) {
        // Looks the control up by its CSS id in the dialog's scene. A missing id yields null, so
        // the later fire() fails with a NullPointerException; a non-Button control under that id
        // fails the cast.
        return (Button) scene.lookup("#" + id);
    }

    /**
     * Holder for what openEditor builds on the FX thread and the tests read afterwards: the model
     * to assert on, the canvas to click, and the config mock to stub further.
     */
    private static final class Editor {
        FXModelRspec model;
        EditableExperimentCanvas canvas;
        JFedGuiConfig config;
    }

    /**
     * Builds the whole editor inside one onFx call, so every control is created on the JavaFX
     * thread and the filled Editor comes back to the test thread.
     */
    private static Editor openEditor() throws Exception {
        return onFx(() -> {
            Editor e = new Editor();
            e.model = new RequestRspecSource(RSPEC, ModelRspecType.FX).getModelRspec(ModelRspecType.FX);

            // Server type "emulab" is what gives the node dialog its routable control IP tab in
            // the first test; its default component manager matches CM.
            Server server = new ServerBuilder().setId(1).setName("Stand-in testbed").setServerType("emulab")
                    .setUrnTld("standin.example").setDefaultComponentManagerUrn(CM).create();
            // Allows hardware type, disk image, fixed node assignment and links but not stitched
            // links; its sliver type "raw-pc" is the name the node test expects after saving.
            Resource resource = new ResourceBuilder().setId(1).setServer(server)
                    .setRequireFixedNodeAssignment(false).setAllowFixedNodeAssignment(true)
                    .setRequireHardwareType(false).setAllowHardwareType(true)
                    .setRequireDiskImage(false).setAllowDiskImage(true)
                    .setAllowLinks(true).setAllowStitchedLinks(false).setSliverType("raw-pc").create();
            // The single resource class "pc", holding only the resource above; every config lookup
            // below answers with it.
            ResourceClass resourceClass = new ResourceClassBuilder().setId("pc").setHrn("Physical node")
                    .setResources(Collections.singletonList(resource)).create();

            // Unstubbed config getters answer with empty JavaFX lists and properties, as a config without
            // federation monitor data does.
            JFedGuiConfig config = mock(JFedGuiConfig.class, invocation -> {
                // Default answer, used only for getters the when(...) calls do not stub. It keys
                // on the declared return type of the called method.
                Class<?> type = invocation.getMethod().getReturnType();
                // isAssignableFrom asks whether ObservableList fits into the return type, so List,
                // Collection or ObservableList return types get a new empty list. Object is
                // excluded, or every Object-returning method would also get a list. ObservableList
                // is tested first, so a type that is a supertype of both checks gets the list.
                if (type.isAssignableFrom(ObservableList.class) && type != Object.class)
                    return FXCollections.observableArrayList();
                // Same rule for property types such as ObjectProperty: each call makes a new empty
                // property, so two calls to one getter return different objects.
                if (type.isAssignableFrom(SimpleObjectProperty.class) && type != Object.class)
                    return new SimpleObjectProperty<>();
                // Anything else falls back to Mockito's defaults: null, zero, false or empty.
                return RETURNS_DEFAULTS.answer(invocation);
            });
            when(config.getResourceClass("pc")).thenReturn(resourceClass);
            when(config.getDefaultResourceClass()).thenReturn(resourceClass);
            // Matchers accept any node, so every node, renamed or not, resolves to the one class.
            when(config.findBestResourceClass(any(RspecNode.class))).thenReturn(resourceClass);
            when(config.findAllPossibleResourceClasses(any(RspecNode.class))).thenReturn(Collections.singletonList(resourceClass));
            // Both the two- and three-argument overloads are stubbed so either call path the
            // dialog takes returns the same resource.
            when(config.findBestResource(eq(resourceClass), any(RspecNode.class))).thenReturn(resource);
            when(config.findBestResource(eq(resourceClass), any(RspecNode.class), any())).thenReturn(resource);
            // Empty component info and hardware type lists leave the dialog no concrete components
            // or hardware types to offer.
            when(config.getComponentInfo(any(Server.class), any(), any(Resource.class))).thenReturn(FXCollections.observableArrayList());
            when(config.getHardwareTypes(any(Server.class), any(), any(Resource.class))).thenReturn(FXCollections.observableArrayList());
            e.config = config;

            FedmonWebApiClient fedmon = mock(FedmonWebApiClient.class);
            // No monitor glimpse for any server id.
            when(fedmon.getServerGlimpseByServerId(anyInt())).thenReturn(Optional.empty());
            // Built from an empty list, so this source has no testbeds to look up.
            TestbedInfoSource testbedInfoSource = new TestbedInfoSource(Collections.emptyList());
            AuthorityFinder authorityFinder = mock(AuthorityFinder.class);
            // Real fetch manager, but any task it creates goes to the mocked factory and thread.
            AdvertisementFetchManager advertisementFetchManager =
                    new AdvertisementFetchManager(config, mock(HighLevelTaskFactory.class), mock(TaskThread.class));

            // Handler that opens the node, link and channel dialogs. Each factory gets the same
            // config and testbed source as the canvas, so dialogs see the same stubbed data.
            ExperimentEditorEventHandler handler = new ExperimentEditorEventHandler(
                    new AdaptivePropertiesDialogFactory(config, testbedInfoSource, advertisementFetchManager, authorityFinder,
                            new MapDialogFactory(), fedmon, mock(TriggeredMessageHandler.class), () -> null, mock(BrowserUtil.class)),
                    new LinkPropertiesDialogFactory(testbedInfoSource, config),
                    new ChannelPropertiesDialogFactory(testbedInfoSource, advertisementFetchManager));
            EventBus eventBus = new EventBus();
            // Registration must come before any double click, since the canvas posts its events on
            // this bus and an unregistered handler would never open a dialog.
            eventBus.register(handler);

            // Editor and canvas refer to each other: the canvas takes the editor in its
            // constructor, and the editor gets the canvas afterwards through
            // setEditableExperimentCanvas.
            ModelRspecEditor editor = new ModelRspecEditor(e.model, testbedInfoSource, config);
            // The canvas gets its own ChannelPropertiesDialogFactory instance, separate from the
            // handler's, plus the same event bus.
            e.canvas = new EditableExperimentCanvas(editor, config, new CanvasNodeFactory(testbedInfoSource, config),
                    testbedInfoSource, authorityFinder, new ChannelPropertiesDialogFactory(testbedInfoSource, advertisementFetchManager),
                    new AddressPoolPropertiesDialogFactory(testbedInfoSource, config), eventBus);
            editor.setEditableExperimentCanvas(e.canvas);
            // The canvas is shown in a real window, so scene lookups and simulated mouse events
            // act on laid-out nodes.
            Stage stage = new Stage();
            stage.setScene(new Scene(e.canvas, 800, 600));
            stage.show();
            return e;
        });
    }

    @Test
    public void nodePropertiesDialogEditsTheNode() throws Exception {
        Editor e = openEditor();
        FXRspecNode node0 = e.model.getNodes().get(0);
        // Precondition: the RSpec sets no routable control IP, so the later assertTrue shows the
        // saved checkbox.
        assertFalse(node0.getRoutableControlIp());

        onFx(() -> {
            // Matches by identity with the model node, not by client id, so the lookup does not
            // depend on names the test changes. No match throws AssertionError inside onFx.
            RspecCanvasNode canvasNode = (RspecCanvasNode) e.canvas.getNodes().stream()
                    .filter(n -> n instanceof RspecCanvasNode && ((RspecCanvasNode) n).getRspecNode() == node0)
                    .findFirst().orElseThrow(AssertionError::new);
            // runLater: the dialog blocks in showAndWait, this test thread keeps going.
            Platform.runLater(() -> doubleClick(canvasNode));
            // onFx takes a value-returning lambda; null is returned where nothing is needed.
            return null;
        });
        // The dialog title starts with the node's client id, which is how the right window is
        // picked among any others open.
        Stage dialog = waitForWindowStartingWith("Properties of node0");

        onFx(() -> {
            Scene scene = dialog.getScene();
            ((TextField) scene.lookup("#nameTextField")).setText("server0");
            ((TextField) scene.lookup("#diskImageTextField")).setText("urn:publicid:IDN+standin.example+image+emulab-ops:UBUNTU22-64-STD");
            // The emulab testbed gets the routable control IP tab.
            TabPane tabPane = (TabPane) scene.lookup("#tabPane");
            // The tab is found by its visible text and the checkbox as the first .check-box in its
            // content; renaming either in the dialog breaks this lookup.
            Tab routableTab = tabPane.getTabs().stream().filter(t -> "Routable IP".equals(t.getText()))
                    .findFirst().orElseThrow(AssertionError::new);
            ((CheckBox) routableTab.getContent().lookup(".check-box")).setSelected(true);
            // fire() runs the save on the FX thread before onFx returns, so the assertions below
            // see the saved model.
            button(scene, "saveButton").fire();
            return null;
        });

        assertFalse(onFx(dialog::isShowing));
        // Save copied the new name into the client id while keeping the component manager.
        assertEquals("server0", node0.getClientId());
        assertEquals(CM, node0.getComponentManagerId().toString());
        assertTrue(node0.getRoutableControlIp());
        // The disk image typed into the field ends up as the first disk image of the node's first
        // sliver type.
        assertEquals("urn:publicid:IDN+standin.example+image+emulab-ops:UBUNTU22-64-STD",
                node0.getSliverTypes().get(0).getDiskImages().get(0).getName());
        assertEquals("raw-pc", node0.getSliverTypeName());
    }

    /** The testbed has two current maintenances, one of them without a start: the dialog says it is in maintenance. */
    @Test
    public void nodePropertiesDialogShowsMaintenanceWithoutStart() throws Exception {
        Editor e = openEditor();
        FXRspecNode node0 = e.model.getNodes().get(0);
        onFx(() -> {
            // Stubbed before the double click, so the list is in place when the dialog is built
            // and reads the server's maintenance.
            when(e.config.getServerMaintenance(any(Server.class))).thenReturn(FXCollections.observableArrayList(
                    new MaintenanceInfo(null, null, null, "switch replaced", false),
                    new MaintenanceInfo(null, Timestamp.from(Instant.now().minusSeconds(3600)), null, "power works", true)));
            Node canvasNode = e.canvas.getNodes().stream()
                    .filter(n -> n instanceof RspecCanvasNode && ((RspecCanvasNode) n).getRspecNode() == node0)
                    .findFirst().orElseThrow(AssertionError::new);
            Platform.runLater(() -> doubleClick(canvasNode));
            return null;
        });
        Stage dialog = waitForWindowStartingWith("Properties of node0");
        try {
            // Read through onFx because the label belongs to a live scene.
            String maintenance = onFx(() -> ((Label) dialog.getScene().lookup("#maintenanceLabel")).getText());
            // The label text is the assertion message, so a failure shows what the dialog said.
            assertTrue(maintenance, maintenance.startsWith("Currently in maintenance"));
        } finally {
            // Cancel runs in finally so the dialog closes even if the assertion fails.
            onFx(() -> {
                button(dialog.getScene(), "cancelButton").fire();
                return null;
            });
        }
    }

    @Test
    public void invalidNodeNameIsNotSaved() throws Exception {
        Editor e = openEditor();
        // node1 is used here; node0 is never edited in this test, so the name check is isolated to
        // one node.
        FXRspecNode node1 = e.model.getNodes().get(1);
        onFx(() -> {
            Node canvasNode = e.canvas.getNodes().stream()
                    .filter(n -> n instanceof RspecCanvasNode && ((RspecCanvasNode) n).getRspecNode() == node1)
                    .findFirst().orElseThrow(AssertionError::new);
            Platform.runLater(() -> doubleClick(canvasNode));
            return null;
        });
        Stage dialog = waitForWindowStartingWith("Properties of node1");
        onFx(() -> {
            ((TextField) dialog.getScene().lookup("#nameTextField")).setText("name with spaces");
            // The error alert blocks in showAndWait: fire later.
            Platform.runLater(() -> button(dialog.getScene(), "saveButton").fire());
            return null;
        });
        // The save is refused with an error alert; the dialog stays open and the node unchanged.
        Stage alert = null;
        // Polls up to 100 times at 100 ms, about ten seconds, for a showing Stage owned by the
        // dialog other than the dialog itself. Each probe runs on the FX thread; the sleep stays
        // on the test thread so the FX thread can show the alert.
        for (int i = 0; i < 100 && alert == null; i++) {
            Thread.sleep(100);
            alert = onFx(() -> Window.getWindows().stream()
                    .filter(w -> w instanceof Stage && w != dialog && w.isShowing() && ((Stage) w).getOwner() == dialog)
                    .map(w -> (Stage) w).findFirst().orElse(null));
        }
        // A null here means no owned window appeared within the wait.
        assertNotNull(alert);
        assertTrue(onFx(dialog::isShowing));
        // While the alert is open the name is still unchanged.
        assertEquals("node1", node1.getClientId());
        // Effectively final copy, since alert is reassigned in the loop and cannot be captured by
        // the lambda.
        Stage openAlert = alert;
        onFx(() -> {
            // Closing the alert lets the save handler's showAndWait return before the cancel
            // below.
            openAlert.close();
            return null;
        });
        onFx(() -> {
            button(dialog.getScene(), "cancelButton").fire();
            return null;
        });
        assertFalse(onFx(dialog::isShowing));
        // Checked again after cancel: the refused name did not reach the model later either.
        assertEquals("node1", node1.getClientId());
    }

    /** Double-clicks the centre of link0 on the canvas and waits for its properties dialog. */
    private Stage openLinkPropertiesDialog(Editor e) throws Exception {
        onFx(() -> {
            // The link's clickable centre is a LinkCenter child of the inner canvas pane; with one
            // link in the RSpec the first one found is link0's.
            RspecCanvasLink.LinkCenter center = (RspecCanvasLink.LinkCenter) e.canvas.getCanvas().getChildren().stream()
                    .filter(n -> n instanceof RspecCanvasLink.LinkCenter).findFirst().orElseThrow(AssertionError::new);
            Platform.runLater(() -> doubleClick(center));
            return null;
        });
        // Title match on link0's client id, as for nodes.
        return waitForWindowStartingWith("Properties of link0");
    }

    @Test
    public void linkPropertiesDialogEditsTheLink() throws Exception {
        Editor e = openEditor();
        FXRspecLink link0 = e.model.getLinks().get(0);
        Stage dialog = openLinkPropertiesDialog(e);
        onFx(() -> {
            Scene scene = dialog.getScene();
            ((TextField) scene.lookup("#nameTextField")).setText("lan0");
            ((TextField) scene.lookup("#capacityTextField")).setText("100000");
            button(scene, "saveButton").fire();
            return null;
        });
        assertFalse(onFx(dialog::isShowing));
        assertEquals("lan0", link0.getClientId());
        // Checked first so the forEach below cannot pass vacuously on an empty list.
        assertFalse(link0.getLinkSettings().isEmpty());
        // Every direction's setting carries the one typed capacity: 100000 in the field gives
        // 100000L for each pair.
        link0.getLinkSettings().forEach(ls -> assertEquals(100000L, ls.getCapacity_Kbps()));
        // The addresses were kept.
        assertEquals("192.168.0.1", link0.getInterfaces().get(0).getIpAddresses().get(0).getAddress());
    }

    /** Pairs with different capacities show an empty field; saving after only a rename keeps each pair's own value. */
    @Test
    public void linkPropertiesDialogKeepsDifferingCapacities() throws Exception {
        Editor e = openEditor();
        FXRspecLink link0 = e.model.getLinks().get(0);
        onFx(() -> {
            // Directions differ on purpose: node0 to node1 gets 1000, node1 to node0 gets 2000.
            // This is set on the FX thread before the dialog is opened.
            link0.getLinkSetting(link0.getInterfaces().get(0), link0.getInterfaces().get(1)).setCapacity_Kbps(1000L);
            link0.getLinkSetting(link0.getInterfaces().get(1), link0.getInterfaces().get(0)).setCapacity_Kbps(2000L);
            return null;
        });
        Stage dialog = openLinkPropertiesDialog(e);
        onFx(() -> {
            Scene scene = dialog.getScene();
            // With 1000 and 2000 there is no single value to show, so the field is empty.
            assertEquals("", ((TextField) scene.lookup("#capacityTextField")).getText());
            ((TextField) scene.lookup("#nameTextField")).setText("lan0");
            // Only the name changed; the empty capacity field must not overwrite either direction.
            button(scene, "saveButton").fire();
            return null;
        });
        assertFalse(onFx(dialog::isShowing));
        assertEquals("lan0", link0.getClientId());
        // Each direction keeps its own value after the save: 1000 here and 2000 below.
        assertEquals(1000L, link0.getLinkSetting(link0.getInterfaces().get(0), link0.getInterfaces().get(1)).getCapacity_Kbps());
        assertEquals(2000L, link0.getLinkSetting(link0.getInterfaces().get(1), link0.getInterfaces().get(0)).getCapacity_Kbps());
    }
}
