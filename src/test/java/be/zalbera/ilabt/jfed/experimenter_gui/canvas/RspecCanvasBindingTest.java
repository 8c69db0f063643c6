/*
 * Tests the topology canvas against the FX RSpec model, on the JavaFX thread. Each test parses a
 * two-node request RSpec into an FXModelRspec and draws it on a canvas, then edits the model or
 * the canvas and checks both sides. A mocked JFedGuiConfig and a TestbedInfoSource with no
 * testbeds are enough for the binding and CanvasNodeFactory. The impairment-bridge and editor
 * tests first strip the link and interfaces from the RSpec text, so that ModelRspecEditor creates
 * the link and its interfaces itself.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas;

import be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.CanvasNodeFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.ModelRspecToCanvasBinding;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.RspecCanvasLink;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.RspecCanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.addresspool_properties.AddressPoolPropertiesDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.channel_properties.ChannelPropertiesDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditableExperimentCanvas;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecLink;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import java.util.ArrayList;
import java.util.Collections;

import com.google.common.eventbus.EventBus;

import javafx.scene.Scene;
import javafx.stage.Stage;

import org.junit.BeforeClass;
import org.junit.Test;

import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.onFx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

/**
 * The RSpec editor's and experiment view's topology canvas: a request RSpec opened into the FX
 * model is drawn on an {@link ExperimentCanvas} through
 * ModelRspecToCanvasBinding and CanvasNodeFactory, and model edits show on the canvas.
 * Runs on the JavaFX thread (under Xvfb).
 */
public class RspecCanvasBindingTest {
    /**
     * Two exclusive nodes at one component manager, each with one interface, joined by link0
     * through node0:if0 and node1:if0. The tests index nodes and interfaces by position and rely
     * on this order.
     */
    private static final String RSPEC =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rspec type=\"request\" xmlns=\"http://www.geni.net/resources/rspec/3\" xmlns:emulab=\"http://www.protogeni.net/resources/rspec/ext/emulab/1\">\n"
            + "  <node client_id=\"node0\" exclusive=\"true\" component_manager_id=\"urn:publicid:IDN+standin.example+authority+cm\">\n"
            + "    <interface client_id=\"node0:if0\"/>\n"
            + "  </node>\n"
            + "  <node client_id=\"node1\" exclusive=\"true\" component_manager_id=\"urn:publicid:IDN+standin.example+authority+cm\">\n"
            + "    <interface client_id=\"node1:if0\"/>\n"
            + "  </node>\n"
            + "  <link client_id=\"link0\">\n"
            + "    <interface_ref client_id=\"node0:if0\"/>\n"
            + "    <interface_ref client_id=\"node1:if0\"/>\n"
            + "  </link>\n"
            + "</rspec>\n";

    @BeforeClass
    public static void startFx() throws Exception {
        // Runs once for the class. Each test body then goes through onFx, which runs it on the FX
        // thread and hands back its result; that is why every lambda ends in return null.
        GuiTestSupport.startFx();
    }

    @Test
    public void requestRspecIsDrawnAndFollowsModelEdits() throws Exception {
        onFx(() -> {
            // The FX model type is requested because the binding follows its later edits, as the
            // deletions below show.
            FXModelRspec model = new RequestRspecSource(RSPEC, ModelRspecType.FX).getModelRspec(ModelRspecType.FX);
            assertNotNull(model);
            JFedGuiConfig config = mock(JFedGuiConfig.class);
            TestbedInfoSource testbedInfoSource = new TestbedInfoSource(Collections.emptyList());
            ExperimentCanvas canvas = new ExperimentCanvas();
            // The canvas is put in a shown stage so that the layout() call below has a real scene
            // to place nodes in before the link centre is measured.
            Stage stage = new Stage();
            stage.setScene(new Scene(canvas, 800, 600));
            stage.show();

            // The binding draws the model as soon as it is constructed. The lookups that follow
            // find canvas nodes without any further call.
            ModelRspecToCanvasBinding binding = new ModelRspecToCanvasBinding(model, canvas, config, new CanvasNodeFactory(testbedInfoSource, config));

            FXRspecNode node0 = model.getNodes().get(0);
            FXRspecNode node1 = model.getNodes().get(1);
            RspecCanvasNode canvasNode0 = binding.getRspecCanvasNode(node0);
            assertNotNull(canvasNode0);
            assertEquals("node0", canvasNode0.getText());
            assertEquals(2, canvas.getNodes().size());

            // The link is a centre label plus one line per interface, ending at the nodes.
            FXRspecLink link = model.getLinks().get(0);
            RspecCanvasLink canvasLink = binding.getRspecCanvasLink(link);
            assertNotNull(canvasLink);
            // One interface link per interface_ref, so two for link0.
            assertEquals(2, canvasLink.getInterfaceLinks().size());
            assertTrue(canvas.getCanvas().getChildren().contains(canvasLink.getLinkCenter()));
            // Interface 0 of the link is node0:if0, so its line's node A must be the very object
            // the binding made for node0. assertSame checks identity, not equality.
            assertSame(canvasNode0, canvasLink.getInterfaceLinkByRspecInterface(link.getInterfaces().get(0)).getNodeA());

            // Moving the nodes moves the link centre to their middle.
            node0.setEditorX(100);
            node0.setEditorY(100);
            node1.setEditorX(300);
            node1.setEditorY(200);
            // layout() is run so that the centre is repositioned before its coordinates are read.
            canvas.getCanvas().layout();
            // Worked numbers: node0 at (100,100) and node1 at (300,200) give ((100+300)/2,
            // (100+200)/2) = (200,150). Each axis may be off by at most 1.0.
            assertEquals(200, NewLinkTarget.getCenterX(canvasLink.getLinkCenter()), 1.0);
            assertEquals(150, NewLinkTarget.getCenterY(canvasLink.getLinkCenter()), 1.0);

            // Selecting the link through its centre; deleting it from the model clears the canvas and the selection.
            canvas.getSelectionProvider().setSelectedObject(canvasLink);
            model.deleteLink(link);
            // null here shows the binding dropped the link from its lookup. The next two checks
            // show it also left the scene and the canvas's link list, although it was still the
            // selected object.
            assertNull(binding.getRspecCanvasLink(link));
            assertTrue(!canvas.getCanvas().getChildren().contains(canvasLink.getLinkCenter()));
            assertTrue(canvas.getLinks().isEmpty());

            // A node added to the model appears; a deleted one disappears.
            model.deleteNode(node1);
            // Only node0 is left. The link to node1 was already removed above.
            assertEquals(1, canvas.getNodes().size());
            assertNull(binding.getRspecCanvasNode(node1));

            // Layout places the remaining node inside the visible area.
            canvas.autoLayout();
            // Only non-negative coordinates are checked; there is no upper bound against the
            // 800×600 scene.
            assertTrue(node0.getEditorX() >= 0 && node0.getEditorY() >= 0);
            // The stage is closed inside the lambda so that no window stays open for later tests.
            stage.close();
            return null;
        });
    }

    /**
     * Replacing the node list with the same nodes (a setAll) keeps every node drawn once and
     * findable through the binding.
     */
    @Test
    public void replacedNodeListStaysDrawn() throws Exception {
        onFx(() -> {
            FXModelRspec model = new RequestRspecSource(RSPEC, ModelRspecType.FX).getModelRspec(ModelRspecType.FX);
            JFedGuiConfig config = mock(JFedGuiConfig.class);
            TestbedInfoSource testbedInfoSource = new TestbedInfoSource(Collections.emptyList());
            ExperimentCanvas canvas = new ExperimentCanvas();
            ModelRspecToCanvasBinding binding = new ModelRspecToCanvasBinding(model, canvas, config, new CanvasNodeFactory(testbedInfoSource, config));

            // setAll with a copy of the same nodes fires a single replace change, in which every
            // node is removed and added back. The binding must end up with neither a missing
            // canvas node nor a duplicate.
            model.getNodes().setAll(new ArrayList<>(model.getNodes()));
            assertNotNull(binding.getRspecCanvasNode(model.getNodes().get(0)));
            // Still two canvas nodes. Drawing each node a second time would give four, and losing
            // one would give fewer.
            assertEquals(2, canvas.getNodes().size());
            return null;
        });
    }

    /**
     * An impairment bridge put on a link between two nodes gives the two nodes different
     * addresses in the link's subnet.
     */
    @Test
    public void impairmentBridgeGivesBothNodesOwnAddress() throws Exception {
        onFx(() -> {
            // The (?s) flag lets .* span lines, and the greedy match runs to the last </link>,
            // removing the whole link element. The two replace calls then drop both interface
            // lines, leaving two nodes with no interfaces.
            String unlinked = RSPEC.replaceAll("(?s)  <link.*</link>\n", "").replace("    <interface client_id=\"node0:if0\"/>\n", "").replace("    <interface client_id=\"node1:if0\"/>\n", "");
            FXModelRspec model = new RequestRspecSource(unlinked, ModelRspecType.FX).getModelRspec(ModelRspecType.FX);
            // Only the model is edited here; no canvas is bound to it.
            ModelRspecEditor editor = new ModelRspecEditor(model, new TestbedInfoSource(Collections.emptyList()), mock(JFedGuiConfig.class));
            FXRspecNode node0 = model.getNodes().get(0);
            FXRspecNode node1 = model.getNodes().get(1);

            // The nodes start with no interfaces, so the interfaces read below can only come from
            // this addLink and the conversion. The conversion must return non-null.
            assertNotNull(editor.convertLinkToImpairmentBridge(editor.addLink(node0, node1)));
            String ip0 = node0.getInterfaces().get(0).getIpAddresses().get(0).getAddress();
            String ip1 = node1.getInterfaces().get(0).getIpAddresses().get(0).getAddress();
            // Both nodes must have a first address on their only interface, and the two addresses
            // must differ.
            assertNotEquals(ip0, ip1);
            return null;
        });
    }

    /**
     * The RSpec editor's canvas: a drag from one node to another is a legal new link (to itself it
     * is not); the model editor adds the link, the canvas shows it, and the RSpec written from the
     * model (what "save" writes) contains it with an address per interface.
     */
    @Test
    public void editorCanvasAddsLinkBetweenNodes() throws Exception {
        onFx(() -> {
            // The same stripping as in the bridge test, so the link added below is the model's
            // only link.
            String unlinked = RSPEC.replaceAll("(?s)  <link.*</link>\n", "").replace("    <interface client_id=\"node0:if0\"/>\n", "").replace("    <interface client_id=\"node1:if0\"/>\n", "");
            FXModelRspec model = new RequestRspecSource(unlinked, ModelRspecType.FX).getModelRspec(ModelRspecType.FX);
            assertTrue(model.getLinks().isEmpty());
            JFedGuiConfig config = mock(JFedGuiConfig.class);
            TestbedInfoSource testbedInfoSource = new TestbedInfoSource(Collections.emptyList());
            ModelRspecEditor editor = new ModelRspecEditor(model, testbedInfoSource, config);
            // The canvas takes the editor and draws the editor's model itself, as the node count
            // below shows. The dialog factories are mocks because no dialog is opened.
            EditableExperimentCanvas canvas = new EditableExperimentCanvas(editor, config, new CanvasNodeFactory(testbedInfoSource, config),
                    testbedInfoSource, new AuthorityFinder(testbedInfoSource, mock(JFedPreferences.class)),
                    mock(ChannelPropertiesDialogFactory.class), mock(AddressPoolPropertiesDialogFactory.class), new EventBus());
            Stage stage = new Stage();
            stage.setScene(new Scene(canvas, 800, 600));
            stage.show();

            // Here every canvas node is an RspecCanvasNode, and there are exactly two. Any other
            // node type would make the cast throw ClassCastException.
            RspecCanvasNode[] nodes = canvas.getNodes().stream().map(RspecCanvasNode.class::cast).toArray(RspecCanvasNode[]::new);
            assertEquals(2, nodes.length);
            // The drag is imitated by setting the origin and target directly, instead of with
            // mouse events.
            NewCanvasLink newLink = new NewCanvasLink(canvas);
            newLink.setOrigin(nodes[0]);
            newLink.setTarget(nodes[0]);
            assertFalse(canvas.isLegalLink(newLink));
            newLink.setTarget(nodes[1]);
            assertTrue(newLink.isLinkComplete());
            assertTrue(canvas.isLegalLink(newLink));
            // Both ends have the same component_manager_id in the RSpec, and the canvas must not
            // report the link as stitched.
            assertFalse(canvas.isStitchedLink(newLink));

            // The link is added through the model editor, not from the NewCanvasLink, so the
            // canvas has to pick it up from the model.
            FXRspecLink link = editor.addLink(nodes[0].getRspecNode(), nodes[1].getRspecNode());
            assertEquals(1, model.getLinks().size());
            assertEquals(2, link.getInterfaces().size());
            // The one model link shows as two entries in canvas.getLinks(), so this count is not
            // the number of model links.
            assertEquals(2, canvas.getLinks().size());

            // A RequestRspecSource built from the model writes it back as XML. Passing the XML as
            // the assertion message prints it when a check fails.
            String xml = new RequestRspecSource(model).getRspecXmlString();
            assertTrue(xml, xml.contains("client_id=\"" + link.getClientId() + "\""));
            // The ip element may be written either unprefixed or with a namespace prefix, so both
            // forms are accepted.
            assertTrue(xml, xml.contains("<ip ") || xml.contains(":ip "));
            stage.close();
            return null;
        });
    }
}
