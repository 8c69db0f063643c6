/*
 * Provides the editable canvas for a GTS topology: toolbox drops, drawn links, mouse clicks and
 * context menus become edits on the model through the GTS model editor.
 * addCanvasNodeFromToolboxItem adds hosts, ports, OFX nodes and external networks, and an external
 * network stays only if a domain is chosen for it in a dialog. isLegalLink and its helpers decide
 * whether a dragged link is allowed, and processNewLinkRequest turns a node-to-node drag into a
 * link and a node-to-port drag into an adjacency. canvasItemOnMouseClicked selects the clicked
 * item before it opens a dialog or a context menu, and the menu actions built in the constructor
 * act on that current selection.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views;

import be.zalbera.ilabt.jfed.experimenter_gui.JFedConfiguration;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.AbstractEditableCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.CanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.NewCanvasLink;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.NewLinkTarget;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.gts.GtsCanvasLink;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.gts.GtsCanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.gts.GtsCanvasPort;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.gts.GtsTypeToCanvasBinding;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.CanvasNodeFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ToolboxItem;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.DraggedItemProvider;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.GTSModelEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.toolbox.GTSExternalNetworkToolboxItem;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.toolbox.GTSHostToolboxItem;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.toolbox.GTSOFXToolboxItem;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.toolbox.GTSPortToolboxItem;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsExternalNetwork;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsFactory;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsHost;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsLink;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsNode;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsPort;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsType;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import java.util.Arrays;
import java.util.Optional;

import javafx.geometry.Point2D;
import javafx.scene.control.Alert;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditableGTSCanvas extends AbstractEditableCanvas {
    private static final Logger LOG = LoggerFactory.getLogger(EditableGTSCanvas.class);
    private final GTSModelEditor modelEditor;
    /**
     * Model taken from the editor once at construction; the link checks ask it which ports already
     * have adjacencies.
     */
    private final FXGtsType model;
    /**
     * Used only to create the single port of an external network that has none yet.
     */
    private final FXGtsFactory gtsFactory = new FXGtsFactory();
    private final GtsTypeToCanvasBinding binding;
    /**
     * Each of the three menus is built once in the constructor and shown by
     * canvasItemOnMouseClicked; none of its actions takes the clicked item as an argument, so each
     * reads the current selection instead.
     */
    private final ContextMenu nodeContextMenu;
    private final ContextMenu linkContextMenu;
    private final ContextMenu externalDomainContextMenu;

    /**
     * Each entry pairs a location with the port id an external network gets when it is chosen. The
     * dialog lists entries by toString, for example "zalbeRa #1 (from AMS via GN/BRU, BELnet)";
     * info2 is not part of that label.
     */
    private final static ExternalDomain[] domains = {new ExternalDomain("AMS",
            "ep1",
            "zalbeRa #1",
            "from AMS via GN/BRU, BELnet",
            "Fed4FIRE\n" +
                    "")
            ,
            new ExternalDomain("AMS",
            "ep2",
            "ONOS-US",
            "via GN/AMS, MANLAN, AL2S",
            "ONOS/DREAMER\n" +
                    "" ),
            new ExternalDomain("BRA",
                    "ep2",
                    "ExoGENI ",
                    "via GN/AMS, MANLAN, AL2S",
                    "GTS demo SC14\n" +
                            "" ),
            new ExternalDomain("LJU",
                    "ep1",
                    "Create-net circuit #2 ",
                    "via GN/MIL, GARR",
                    "ONOS/DREAMER" ),
            new ExternalDomain("LJU",
                    "ep2",
                    "zalbeRa #2",
                    "from LJU via GN/BRU, BELnet",
                    "Fed4FIRE" ),
            new ExternalDomain("PRG",
                    "ep2",
                    "Create-net circuit #1 ",
                    "via GN/MIL, GARR",
                    "ONOS/DREAMER" )};

    /**
     * The base canvas must be constructed with the dragged-item provider before the model and
     * binding are set up; the rest of the constructor only builds menu items and wires their
     * actions to the handler methods below.
     */
    public EditableGTSCanvas(GTSModelEditor modelEditor, JFedConfiguration config, CanvasNodeFactory canvasNodeFactory, DraggedItemProvider draggedItemProvider, AuthorityList authorityList) {
        super(draggedItemProvider);
        this.modelEditor = modelEditor;
        this.model = modelEditor.getModel();
        this.binding = new GtsTypeToCanvasBinding(this.model, this);

        // Host contextmenu
        nodeContextMenu = new ContextMenu();
        MenuItem configureNameItem = new MenuItem("Change node name", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.QUOTE_LEFT));
        configureNameItem.setOnAction(actionEvent -> {
            // The assert runs only when assertions are enabled; otherwise a selection of another
            // type fails at the cast with a ClassCastException.
            assert getSelectionProvider().getSelectedObject() instanceof GtsCanvasNode;
            GtsCanvasNode gtsCanvasNode = (GtsCanvasNode) getSelectionProvider().getSelectedObject();
            onConfigureNodeNamePressed(gtsCanvasNode.getNode());
        });
        nodeContextMenu.getItems().add(configureNameItem);
        MenuItem configureItem = new MenuItem("Configure node", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.PENCIL));
        configureItem.setOnAction(actionEvent -> {
            assert getSelectionProvider().getSelectedObject() instanceof GtsCanvasNode;
            GtsCanvasNode canvasNode = (GtsCanvasNode) getSelectionProvider().getSelectedObject();
            onConfigureNodePressed(canvasNode);
        });
        nodeContextMenu.getItems().add(configureItem);
        MenuItem deleteItem = new MenuItem("Delete", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TIMES));
        deleteItem.setOnAction(actionEvent -> {
            assert getSelectionProvider().getSelectedObject() instanceof GtsCanvasNode;
            GtsCanvasNode rspecCanvasNode = (GtsCanvasNode) getSelectionProvider().getSelectedObject();
            onDeleteNodePressed(rspecCanvasNode);
        });
        nodeContextMenu.getItems().add(deleteItem);

        // Link contextmenu
        linkContextMenu = new ContextMenu();
        MenuItem configureLinkItem = new MenuItem("Configure link", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.PENCIL));
        configureLinkItem.setOnAction(actionEvent -> {
            // No type check is made here; the cast holds because this menu is shown only right
            // after a link was made the selected object.
            GtsCanvasLink gtsCanvasLink = (GtsCanvasLink) getSelectionProvider().getSelectedObject();
            onConfigureLinkPressed(gtsCanvasLink.getGtsLink());
        });
        linkContextMenu.getItems().add(configureLinkItem);
        MenuItem linkDeleteItem = new MenuItem("Delete", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TIMES));
        linkDeleteItem.setOnAction(actionEvent -> {
            GtsCanvasLink gtsCanvasLink = (GtsCanvasLink) getSelectionProvider().getSelectedObject();
            onDeleteLinkPressed(gtsCanvasLink);
        });
        linkContextMenu.getItems().add(linkDeleteItem);


        // External domain contextmenu
        externalDomainContextMenu = new ContextMenu();
        MenuItem configureDomainItem = new MenuItem("Configure External "
                + "Domain", GlyphUtils.createSmallGlyph(FontAwesome.Glyph
                .PENCIL));
        configureDomainItem.setOnAction(actionEvent -> {
            assert getSelectionProvider().getSelectedObject() instanceof
                    GtsCanvasNode;
            GtsCanvasNode canvasNode = (GtsCanvasNode)
                    getSelectionProvider().getSelectedObject();
            // An external-domain menu is shown only for nodes whose model node is an external
            // network, which is why the cast below is expected to succeed.
            assert canvasNode.getNode() instanceof FXGtsExternalNetwork;
            onConfigureExternalDomainPressed((FXGtsExternalNetwork)
                    canvasNode.getNode());
        });
        externalDomainContextMenu.getItems().add(configureDomainItem);
        MenuItem deleteDomainItem = new MenuItem("Delete", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TIMES));
        deleteDomainItem.setOnAction(actionEvent -> {
            assert getSelectionProvider().getSelectedObject() instanceof
                    GtsCanvasNode;
            GtsCanvasNode rspecCanvasNode = (GtsCanvasNode)
                    getSelectionProvider().getSelectedObject();
            // Deleting an external domain goes through the same node removal path as deleting a
            // host.
            onDeleteNodePressed(rspecCanvasNode);
        });
        externalDomainContextMenu.getItems().add(deleteDomainItem);
    }

    /**
     * The dialog starts with the node's current id. Cancelling leaves the node unchanged, and a
     * name rejected by the RSpec editor's name rule shows an error and keeps the old id without
     * asking again.
     */
    private void onConfigureNodeNamePressed(FXGtsNode gtsNode){
        TextInputDialog dialog = new TextInputDialog(gtsNode.getId());
        dialog.setHeaderText("Edit node name");
        dialog.setContentText("New node name:");
        dialog.showAndWait().ifPresent(newName -> {
            if(ModelRspecEditor.isValidNodeName(newName)) {
                gtsNode.setId(newName);
            } else {
                // Show an error message
                new Alert(Alert.AlertType.ERROR, "The given name is invalid.").showAndWait();
            }
        });
    }

    /**
     * Returns true when a domain was chosen and applied, false when the dialog was closed without
     * a result; addCanvasNodeFromToolboxItem relies on false to remove a network it has just
     * added.
     */
    private boolean onConfigureExternalDomainPressed(FXGtsExternalNetwork externalNetwork) {
        // The network's current port id is read from the first value of its port map, or null when
        // it has no ports.
        String portId = (externalNetwork.getPorts().isEmpty()?null:externalNetwork.getPorts().values().iterator().next().getId());
        // Preselection needs both location and port id to match. For location "AMS" and port "ep2"
        // only the second table entry matches, since each location and port id pair occurs once.
        // With no ports the port id is null, equals never matches it, and the dialog opens with no
        // preselected domain.
        ExternalDomain currentDomain = Arrays.stream(domains).filter(domain -> (domain.getLocation().equals(externalNetwork.getLocation()) && domain.getPortId().equals(portId))).findFirst().orElse(null);

        ChoiceDialog<ExternalDomain> dialog = new ChoiceDialog<>(currentDomain, domains);
        dialog.setHeaderText("Select an external domain");
        dialog.setTitle("Select an external domain");
        Optional<ExternalDomain> result = dialog.showAndWait();
        if (result.isPresent()) {
            ExternalDomain externalDomain = result.get();
            // Location and required port name are copied from the chosen entry before the port
            // itself is renamed or created.
            externalNetwork.setLocation(externalDomain.getLocation());
            externalNetwork.setRequiredPortName(externalDomain.getPortId());
            // An existing port is removed under its old key, renamed, and put back under the new
            // id. Removing first matters: renaming first would make the remove miss, leaving the
            // port under its stale key as well.
            if (!externalNetwork.getPorts().isEmpty()){
                FXGtsPort existingPort = externalNetwork.getPorts().values().iterator().next();
                externalNetwork.getPorts().remove(existingPort.getId());
                existingPort.setId(externalDomain.getPortId());
                externalNetwork.getPorts().put(existingPort.getId(), existingPort);
            } else {
                // A network without ports gets exactly one new port whose id is the chosen
                // domain's port id, matching the required port name set just above.
                externalNetwork.getPorts().clear();
                // The new port comes from the local factory and is attached with addPort rather
                // than a direct map put.
                FXGtsPort port = gtsFactory.createGtsPort();
                port.setId(externalDomain.getPortId());
                externalNetwork.addPort(port);
            }

            return true;
        }

        return false;
    }

    /**
     * The dialog always starts at "10", not at the link's current capacity, and cancelling changes
     * nothing.
     */
    private void onConfigureLinkPressed(FXGtsLink gtsLink) {
        // Set a new capacity for the selected link
        TextInputDialog dialog = new TextInputDialog("10");
        dialog.setTitle("Link settings");
        dialog.setHeaderText("Link Settings");
        dialog.setContentText("Capacity [in Mbps]:");
        dialog.showAndWait().ifPresent(answer -> {
            boolean success = true;
            try {
                // Integer.parseInt accepts only a plain optionally signed integer, so "10.5", " 5"
                // or a number beyond the int range throw NumberFormatException and end in the same
                // error as an out-of-range value.
                int value = Integer.parseInt(answer);
                // Bounds are inclusive: "1" and "10000" are stored, while "0" or "10001" only show
                // the error and leave the capacity as it was.
                if(value >= 1 && value <= 10000) {
                    gtsLink.setCapacity(value);
                } else {
                    success = false;
                }
            } catch (NumberFormatException ex) {
                success = false;
            }
            if(!success) {
                // Show an error message
                new Alert(Alert.AlertType.ERROR, "Invalid capacity was entered! Only integer values between 1 and 10000 are allowed!").showAndWait();
            }
        });
    }

    private void onConfigureNodePressed(GtsCanvasNode gtsCanvasNode) {
        // Query location
        String[] locations = {"BRA", "AMS", "LJU", "PRG", "HAM", "MIL", "LON"};
        ChoiceDialog<String> dialog = new ChoiceDialog<>(gtsCanvasNode.getNode().getLocation(), locations);
        dialog.setContentText("Select the location for this host:");
        dialog.showAndWait().ifPresent(location -> gtsCanvasNode.getNode().setLocation(location));
    }

    /**
     * Deletes whatever is selected if it is a canvas node or a canvas link; with no selection or
     * any other type nothing happens, since instanceof is false for null.
     */
    @Override
    protected void deleteSelectedItem() {
        if(getSelectionProvider().getSelectedObject() instanceof GtsCanvasNode) {
            onDeleteNodePressed((GtsCanvasNode) getSelectionProvider().getSelectedObject());
        } else if(getSelectionProvider().getSelectedObject() instanceof GtsCanvasLink) {
            onDeleteLinkPressed((GtsCanvasLink) getSelectionProvider().getSelectedObject());
        }
    }

    /**
     * Only a complete link is checked. Both ends must accept one more link, and port-to-port is
     * refused. For example, a host dragged onto a port that already has an adjacency fails at the
     * port check, while host to host passes.
     */
    @Override
    public boolean isLegalLink(NewCanvasLink newCanvasLink) {
        if (!newCanvasLink.isLinkComplete()) {
            LOG.trace("Requested link is not complete");
            return false;
        }

        // Both ends must accept a new link, and two ports cannot be linked directly
        if(isValidForLink(newCanvasLink.getOrigin()) && isValidForLink(newCanvasLink.getTarget())) {
            if (newCanvasLink.getOrigin() instanceof GtsCanvasPort && newCanvasLink.getTarget() instanceof GtsCanvasPort) {
                LOG.info("Cannot link two ports together!");
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Nodes and ports are checked by their own rules; any other kind of target is logged and
     * allowed.
     */
    private boolean isValidForLink(NewLinkTarget newLinkTarget) {
        if(newLinkTarget instanceof GtsCanvasNode) {
            return isValidNodeForNewLink(((GtsCanvasNode) newLinkTarget).getNode());
        }
        if(newLinkTarget instanceof GtsCanvasPort) {
            return isValidPortForNewLink(((GtsCanvasPort) newLinkTarget).getPort());
        }

        // Unknown targets are accepted
        LOG.warn("Unknown object is checked for validity of link: {}", newLinkTarget);
        return true;
    }

    /**
     * An external network may take a new link only while its first port has no adjacency info in
     * the model; a network without ports and every other node kind are always accepted.
     */
    private boolean isValidNodeForNewLink(FXGtsNode node) {
        if(node instanceof FXGtsExternalNetwork) {
            // Only 1 link allowed for an external network
            if(!node.getPorts().isEmpty()) {
                return model.getAdjacencyInfo(node.getPorts().values().iterator().next()) == null;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    private boolean isValidPortForNewLink(FXGtsPort port) {
        // Only 1 link for a specific port
        if(model.findAdjacency(null, port.getId()) != null) {
            LOG.trace("Port already has an adjacency");
            return false;
        } else {
            return true;
        }
    }

    /**
     * The node is removed through the editor, and the selection is cleared only if it still points
     * at the removed node, so deleting an item other than the selected one keeps the selection.
     */
    private void onDeleteNodePressed(GtsCanvasNode gtsCanvasNode) {
        modelEditor.removeNode(gtsCanvasNode.getNode());
        if(getSelectionProvider().getSelectedObject() == gtsCanvasNode) {
            getSelectionProvider().clearAllSelections();
        }
    }

    /**
     * Same pattern as node deletion: the link leaves the model through the editor, then a
     * selection pointing at it is cleared.
     */
    private void onDeleteLinkPressed(GtsCanvasLink gtsCanvasLink) {
        modelEditor.removeLink(gtsCanvasLink.getGtsLink());
        if(getSelectionProvider().getSelectedObject() == gtsCanvasLink) {
            getSelectionProvider().clearAllSelections();
        }
    }

    /**
     * Performs no legality checks itself. Node to node adds a link and reports its new id. A node
     * and a port, in either drag direction, add an adjacency with the node passed first. Port to
     * port matches no case and returns false.
     */
    @Override
    protected boolean processNewLinkRequest(NewCanvasLink newCanvasLink) {
        LOG.trace("Received new link request between {} AND {}", newCanvasLink.getOrigin(), newCanvasLink.getTarget());

        LOG.trace("Received link request is OK!");
        // 2 possibilities: a link or an adjacency
        if (newCanvasLink.getOrigin() instanceof GtsCanvasNode && newCanvasLink.getTarget() instanceof GtsCanvasNode) {
            // Create a new link between the nodes
            FXGtsNode originNode = ((GtsCanvasNode)newCanvasLink.getOrigin()).getNode();
            FXGtsNode targetNode = ((GtsCanvasNode)newCanvasLink.getTarget()).getNode();
            FXGtsLink newLink = modelEditor.addLink(originNode, targetNode);
            setStatus("Created a new link '"+newLink.getId()+"'");
            return true;
        }
        if(newCanvasLink.getOrigin() instanceof GtsCanvasNode) {
            // Reaching here means the target is not a canvas node, so for a legal link it must be
            // a port.
            assert newCanvasLink.getTarget() instanceof GtsCanvasPort;
            FXGtsNode node = ((GtsCanvasNode)newCanvasLink.getOrigin()).getNode();
            FXGtsPort port = ((GtsCanvasPort)newCanvasLink.getTarget()).getPort();
            modelEditor.addAdjacency(node, port);
            setStatus("Created an adjacency between '"+node.getId()+"' and '"+port.getId()+"'");
            return true;
        } else if(newCanvasLink.getTarget() instanceof GtsCanvasNode) {
            // Mirror of the case above: the port was the drag origin, but the adjacency is still
            // built as node then port.
            assert newCanvasLink.getOrigin() instanceof GtsCanvasPort;
            FXGtsNode node = ((GtsCanvasNode)newCanvasLink.getTarget()).getNode();
            FXGtsPort port = ((GtsCanvasPort)newCanvasLink.getOrigin()).getPort();
            modelEditor.addAdjacency(node, port);
            setStatus("Created an adjacency between '"+node.getId()+"' and '"+port.getId()+"'");
            return true;
        }
        return false;
    }

    /**
     * Dispatches on the toolbox item type and adds the matching model element at the drop
     * location. An unknown type throws a RuntimeException naming its class, and a null item fails
     * with a NullPointerException at getClass.
     */
    @Override
    protected void addCanvasNodeFromToolboxItem(ToolboxItem item, Point2D
            location) {
        if(item instanceof GTSHostToolboxItem) {
            modelEditor.addHost(location);
        } else if(item instanceof GTSPortToolboxItem) {
            modelEditor.addPort(location);
        } else if(item instanceof GTSOFXToolboxItem) {
            modelEditor.addOFX(location);
        } else if(item instanceof GTSExternalNetworkToolboxItem) {
            // The network is added first so the domain dialog can configure it; cancelling that
            // dialog removes it again, so a cancelled drop leaves no node behind.
            FXGtsExternalNetwork externalNetwork = modelEditor.addExternalInterface(location);

            // Directly set an external domain
            boolean success = onConfigureExternalDomainPressed
                    (externalNetwork);
            if (!success) {
                // Remove the external network again
                modelEditor.removeNode(externalNetwork);
            }
        } else {
            throw new RuntimeException("Unexpected type of toolboxItem: "+item.getClass().getName());
        }
    }

    /**
     * Returns null for every node.
     */
    @Override
    protected CanvasNode addCopyOfNodeToCanvas(CanvasNode originalRspecCanvasNode) {
        // Copying nodes is not supported
        return null;
    }

    /**
     * Runs the base handling first, then selects the clicked item before any dialog or menu, so
     * menu actions see it. A double primary click opens the configure dialog, any other button or
     * a control-click shows the item's menu at the pointer, and a plain single primary click only
     * selects. A control double-click with the primary button opens the dialog, because that case
     * is tested first. Nodes other than external networks and hosts are only selected.
     */
    @Override
    public void canvasItemOnMouseClicked(MouseEvent mouseEvent) {
        super.canvasItemOnMouseClicked(mouseEvent);
        if(mouseEvent.getSource() instanceof GtsCanvasNode) {
            GtsCanvasNode canvasNode = (GtsCanvasNode) mouseEvent.getSource();
            getSelectionProvider().setSelectedObject(canvasNode);
            if(canvasNode.getNode() instanceof FXGtsExternalNetwork) {
                if (mouseEvent.getButton() == MouseButton.PRIMARY && mouseEvent.getClickCount() == 2) {
                    // Configure an external domain
                    onConfigureExternalDomainPressed((FXGtsExternalNetwork) canvasNode.getNode());
                } else if (mouseEvent.getButton() != MouseButton.PRIMARY || mouseEvent.isControlDown()) {
                    externalDomainContextMenu.show(canvasNode, mouseEvent.getScreenX(), mouseEvent.getScreenY());
                }
            } else if(canvasNode.getNode() instanceof FXGtsHost) {
                if (mouseEvent.getButton() == MouseButton.PRIMARY && mouseEvent.getClickCount() == 2) {
                    // Configure the host
                    onConfigureNodePressed(canvasNode);
                } else if (mouseEvent.getButton() != MouseButton.PRIMARY || mouseEvent.isControlDown()) {
                    nodeContextMenu.show(canvasNode, mouseEvent.getScreenX(), mouseEvent.getScreenY());
                }
            }
        }
        // Tested independently of the node case, with the same double-click and menu rules for
        // links.
        if(mouseEvent.getSource() instanceof GtsCanvasLink) {
            GtsCanvasLink link = (GtsCanvasLink) mouseEvent.getSource();
            getSelectionProvider().setSelectedObject(link);

            if (mouseEvent.getButton() == MouseButton.PRIMARY && mouseEvent.getClickCount() == 2) {
                // Configure the link
                onConfigureLinkPressed(link.getGtsLink());
            } else if (mouseEvent.getButton() != MouseButton.PRIMARY || mouseEvent.isControlDown()) {
                linkContextMenu.show(link, mouseEvent.getScreenX(), mouseEvent.getScreenY());
            }
        }
    }

    /**
     * Immutable entry of the external domain table; the choice dialog shows entries through
     * toString.
     */
    private static class ExternalDomain {
        private final String location;
        private final String portId;
        private final String friendlyName;
        private final String info1;
        private final String info2;

        public ExternalDomain(String location, String portId, String
                friendlyName, String info1, String info2) {
            this.friendlyName = friendlyName;
            this.location = location;
            this.portId = portId;
            this.info1 = info1;
            this.info2 = info2;
        }

        public String getFriendlyName() {
            return friendlyName;
        }

        public String getInfo1() {
            return info1;
        }

        public String getInfo2() {
            return info2;
        }

        public String getLocation() {
            return location;
        }

        public String getPortId() {
            return portId;
        }

        @Override
        public String toString() {
            // The friendly names in the table keep their trailing spaces, so those appear before
            // the parenthesis in the dialog label.
            return friendlyName + " (" + info1 + ")";
        }
    }
}
