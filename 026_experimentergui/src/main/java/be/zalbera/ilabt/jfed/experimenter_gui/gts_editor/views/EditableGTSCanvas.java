/*
 * Implements the editable canvas for a GTS topology model: it turns canvas gestures into edits
 * made through the GTS model editor, and turns dialog answers into property changes on the model
 * objects. Toolbox drops create hosts, ports, OFX items or external networks. Drawn links are
 * first vetted by isLegalLink, then processNewLinkRequest turns them into either a node-to-node
 * link or a node-to-port adjacency. Clicks on canvas items set the shared selection, then open a
 * configuration dialog on a primary double click, or show one of three context menus on any other
 * non-plain click. The menu actions and deleteSelectedItem read the selected object back from the
 * selection provider, so they depend on the click handler having selected the item first.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.AbstractEditableCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.CanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.NewCanvasLink;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.NewLinkTarget;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.gts.GtsCanvasLink;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.gts.GtsCanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.gts.GtsCanvasPort;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.gts.GtsTypeToCanvasBinding;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.CanvasNodeFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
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
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import java.util.Arrays;
import java.util.Objects;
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

/**
 * The model is read once from the editor at construction. Structural changes such as adding or
 * removing nodes, links and adjacencies go through modelEditor, while names, locations, capacities
 * and ports of external networks are set directly on the model objects.
 */
public class EditableGTSCanvas extends AbstractEditableCanvas {
	private static final Logger LOG = LoggerFactory.getLogger(EditableGTSCanvas.class);
    private final GTSModelEditor modelEditor;
    private final FXGtsType model;
    /**
     * Used only to create the single port given to an external network that has no port when a
     * domain is chosen.
     */
    private final FXGtsFactory gtsFactory = new FXGtsFactory();

    /**
     * Created once in the constructor from the model and this canvas, and held for the canvas's
     * lifetime; no method here uses it afterwards.
     */
    private final GtsTypeToCanvasBinding binding;

    /**
     * All three menus are built once in the constructor. Each action casts the current selection,
     * so a menu must only be shown after its item has been selected, as canvasItemOnMouseClicked
     * does.
     */
    private final ContextMenu nodeContextMenu;
    private final ContextMenu linkContextMenu;
    private final ContextMenu externalDomainContextMenu;

    public EditableGTSCanvas(GTSModelEditor modelEditor, JFedGuiConfig config, CanvasNodeFactory canvasNodeFactory, DraggedItemProvider draggedItemProvider, TestbedInfoSource testbedInfoSource) {
        super(draggedItemProvider);
        this.modelEditor = modelEditor;
        this.model = modelEditor.getModel();

        // Bind the GtsType model to the Canvas
        binding = new GtsTypeToCanvasBinding(model, this);

        // Creates the contextmenu.
        nodeContextMenu = new ContextMenu();
        {
            // TODO: Make this a generic configure name option somehow?
            MenuItem configureNameItem = new MenuItem("Change node name", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.QUOTE_LEFT));
            // The asserts only run with assertions enabled; without them, a selection of another
            // type surfaces as a ClassCastException at the cast.
            configureNameItem.setOnAction(actionEvent -> {
                assert (getSelectionProvider().getSelectedObject() instanceof GtsCanvasNode);
                GtsCanvasNode gtsCanvasNode = (GtsCanvasNode) getSelectionProvider().getSelectedObject();

                // The model node, not the canvas node, is passed on, because the name being edited
                // is the model node's id.
                onConfigureNodeNamePressed(gtsCanvasNode.getNode());
            });
            nodeContextMenu.getItems().add(configureNameItem);
            MenuItem configureItem = new MenuItem("Configure node", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.PENCIL));
            configureItem.setOnAction(actionEvent -> {
                assert (getSelectionProvider().getSelectedObject() instanceof GtsCanvasNode);
                GtsCanvasNode canvasNode = (GtsCanvasNode) getSelectionProvider().getSelectedObject();
                onConfigureNodePressed(canvasNode);
            });
            nodeContextMenu.getItems().add(configureItem);

            // Add a "delete" button in the ContextMenu for nodes.
            MenuItem deleteItem = new MenuItem("Delete", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TIMES));
            deleteItem.setOnAction(actionEvent -> {
                assert (getSelectionProvider().getSelectedObject() instanceof GtsCanvasNode);
                final GtsCanvasNode rspecCanvasNode = (GtsCanvasNode) getSelectionProvider().getSelectedObject();
                onDeleteNodePressed(rspecCanvasNode);
            });
            nodeContextMenu.getItems().add(deleteItem);
        }

        // Context menu for right clicking on a link
        linkContextMenu = new ContextMenu();
        {
            // Add a "configure" button
            MenuItem configureLinkItem = new MenuItem("Configure link", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.PENCIL));
            configureLinkItem.setOnAction(actionEvent -> {
                final GtsCanvasLink gtsCanvasLink = (GtsCanvasLink) getSelectionProvider().getSelectedObject();
                // The capacity dialog receives the model link behind the selected canvas link.
                onConfigureLinkPressed(gtsCanvasLink.getGtsLink());
            });
            linkContextMenu.getItems().add(configureLinkItem);

            // Add a "delete" button in the ContextMenu for links.
            MenuItem linkDeleteItem = new MenuItem("Delete", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TIMES));
            linkDeleteItem.setOnAction(actionEvent -> {
                final GtsCanvasLink gtsCanvasLink = (GtsCanvasLink) getSelectionProvider().getSelectedObject();
                onDeleteLinkPressed(gtsCanvasLink);
            });
            linkContextMenu.getItems().add(linkDeleteItem);
        }

        // Context menu for right clicking on an external domain
        externalDomainContextMenu = new ContextMenu();
        {
            // Add a "configure" button
            MenuItem configureDomainItem = new MenuItem("Configure External Domain", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.PENCIL));
            configureDomainItem.setOnAction(actionEvent -> {
                assert (getSelectionProvider().getSelectedObject() instanceof GtsCanvasNode);
                GtsCanvasNode canvasNode = (GtsCanvasNode) getSelectionProvider().getSelectedObject();
                assert (canvasNode.getNode() instanceof FXGtsExternalNetwork);
                // The cast is made because this menu is only shown for canvas nodes whose model is
                // an FXGtsExternalNetwork.
                onConfigureExternalDomainPressed((FXGtsExternalNetwork) canvasNode.getNode());
            });
            externalDomainContextMenu.getItems().add(configureDomainItem);
            // Add a "delete" button in the ContextMenu for nodes.
            MenuItem deleteDomainItem = new MenuItem("Delete", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TIMES));
            deleteDomainItem.setOnAction(actionEvent -> {
                assert (getSelectionProvider().getSelectedObject() instanceof GtsCanvasNode);
                final GtsCanvasNode rspecCanvasNode = (GtsCanvasNode) getSelectionProvider().getSelectedObject();
                // Deleting an external domain takes the same path as deleting any other node,
                // including the selection clearing.
                onDeleteNodePressed(rspecCanvasNode);
            });
            externalDomainContextMenu.getItems().add(deleteDomainItem);
        }
    }

    private void onConfigureNodeNamePressed(FXGtsNode gtsNode) {
	    // The dialog starts with the node's current id; cancelling or closing it yields no result
	    // and leaves the node unchanged.
	    TextInputDialog dialog = new TextInputDialog(gtsNode.getId());

	    dialog.setHeaderText("Edit node name");
	    dialog.setContentText("New node name:");

	    dialog.showAndWait().ifPresent(result -> {
	        // The name is checked with the RSpec editor's node-name rule. A rejected name shows an
	        // error and keeps the old id, without reopening the dialog.
	        if(ModelRspecEditor.isValidNodeName(result)) {
	            gtsNode.setId(result);
            } else {
	            (new Alert(Alert.AlertType.ERROR, "The given name is invalid.")).showAndWait();
            }
        });
    }

    /**
     * Fixed catalogue of selectable external domains, each identified by its location plus port
     * id. Every such pair occurs once, so the lookup in onConfigureExternalDomainPressed matches
     * at most one entry; for example, a network at LJU whose port is ep2 maps to the "zalbeRa #2"
     * entry.
     */
    private static final ExternalDomain[] domains = new ExternalDomain[]{
        new ExternalDomain("AMS", "ep1", "zalbeRa #1", "from AMS via GN/BRU, BELnet", "Fed4FIRE\n"),
        new ExternalDomain("AMS", "ep2", "ONOS-US", "via GN/AMS, MANLAN, AL2S", "ONOS/DREAMER\n"),
        new ExternalDomain("BRA", "ep2", "ExoGENI ", "via GN/AMS, MANLAN, AL2S", "GTS demo SC14\n"),
        new ExternalDomain("LJU", "ep1", "Create-net circuit #2 ", "via GN/MIL, GARR", "ONOS/DREAMER"),
        new ExternalDomain("LJU", "ep2", "zalbeRa #2", "from LJU via GN/BRU, BELnet", "Fed4FIRE"),
        new ExternalDomain("PRG", "ep2", "Create-net circuit #1 ", "via GN/MIL, GARR", "ONOS/DREAMER"),
    };

    /**
     * Returns true only when the user confirms a choice, and false on cancel. The toolbox drop
     * uses this result to discard a freshly created external network that was never configured.
     */
    private boolean onConfigureExternalDomainPressed(FXGtsExternalNetwork externalNetwork) {
        // Only the first port in the map's iteration order is considered, so an external network
        // is treated as having one port. With no ports, the port id is null.
        final String portId = !externalNetwork.getPorts().isEmpty() ?
            externalNetwork.getPorts().values().iterator().next().getId() : null;

        // The current domain is the catalogue entry whose location and port id both equal the
        // network's; Objects.equals lets null values compare without error. When nothing matches,
        // null is passed as the dialog's default choice.
        final ExternalDomain currentDomain = Arrays.stream(domains)
            .filter(domain -> Objects.equals(domain.getLocation(), externalNetwork.getLocation()) && Objects.equals(domain.getPortId(), portId))
            .findFirst().orElse(null);

        // Entries are labelled through ExternalDomain.toString, for example "zalbeRa #2 (from LJU
        // via GN/BRU, BELnet)".
        final ChoiceDialog<ExternalDomain> dialog = new ChoiceDialog<>(currentDomain, domains);
        dialog.setHeaderText("Select an external domain");
        dialog.setTitle("Select an external domain");

        final Optional<ExternalDomain> result = dialog.showAndWait();

        if (result.isPresent()) {
            final ExternalDomain externalDomain = result.get();
            // Both values come from the chosen entry; for example, choosing the AMS/ep2 entry sets
            // location AMS and required port name ep2.
            externalNetwork.setLocation(externalDomain.getLocation());
            externalNetwork.setRequiredPortName(externalDomain.getPortId());
            if (!externalNetwork.getPorts().isEmpty()) {
                final FXGtsPort existingPort = externalNetwork.getPorts().values().iterator().next();
                // The port map is keyed by port id, so the port is removed under its old id,
                // renamed, and put back under its new id. Renaming it in place would leave it
                // filed under a stale key.
                externalNetwork.getPorts().remove(existingPort.getId());
                existingPort.setId(externalDomain.getPortId());
                externalNetwork.getPorts().put(existingPort.getId(), existingPort);
            } else {
                // A network without ports gets one new port, whose id is the chosen domain's
                // port id.
                FXGtsPort port = gtsFactory.createGtsPort();
                port.setId(externalDomain.getPortId());
                externalNetwork.addPort(port);
            }
            return true;
        } else {
            return false;
        }
    }

    private void onConfigureLinkPressed(FXGtsLink gtsLink) {
        // The dialog always starts at 10, not at the link's current capacity.
        final TextInputDialog dialog = new TextInputDialog("10");
        dialog.setTitle("Link settings");
        dialog.setHeaderText("Link Settings");
        dialog.setContentText("Capacity [in Mbps]:");
        final Optional<String> optional = dialog.showAndWait();
        optional.ifPresent(answer -> {
            boolean success = true;
            try {
                // The accepted range is 1 to 10000 inclusive. An answer of "10000" is stored,
                // while "0", "10001", "1.5" or "abc" each set success to false and show the error
                // alert, leaving the capacity unchanged.
                int value = Integer.parseInt(answer);
                if (value < 1 || value > 10_000) {
                    success = false;
                } else {
                    gtsLink.setCapacity(value);
                }
            } catch (NumberFormatException ex) {
                success = false;
            }

            if (!success) {
                new Alert(
                    Alert.AlertType.ERROR,
                    "Invalid capacity was entered! Only integer values between 1 and 10000 are allowed!")
                    .showAndWait();
            }
        });
    }

    private void onConfigureNodePressed(GtsCanvasNode gtsCanvasNode) {
        // A hard-coded list of locations that the dialog offers as its only options.
        final String[] locations = {
            "BRA",
            "AMS",
            "LJU",
            "PRG",
            "HAM",
            "MIL",
            "LON",
        };

        // The node's current location is the preset. Cancelling leaves it unchanged, and a chosen
        // location is written straight to the model node.
        final ChoiceDialog<String> dialog = new ChoiceDialog<>(gtsCanvasNode.getNode().getLocation(), locations);
        dialog.setContentText("Select the location for this host:");
        dialog.showAndWait().ifPresent(location -> {
            gtsCanvasNode.getNode().setLocation(location);
        });
    }

    @Override
    protected void deleteSelectedItem() {
        // Any other selection, including none, is ignored.
        if (getSelectionProvider().getSelectedObject() instanceof GtsCanvasNode) {
            onDeleteNodePressed((GtsCanvasNode) getSelectionProvider().getSelectedObject());
        } else if (getSelectionProvider().getSelectedObject() instanceof GtsCanvasLink) {
            onDeleteLinkPressed((GtsCanvasLink) getSelectionProvider().getSelectedObject());
        }
    }

    @Override
    public boolean isLegalLink(NewCanvasLink newCanvasLink) {
        // Until both ends of the link being drawn are set, it is never legal.
        if (!newCanvasLink.isLinkComplete()) {
            LOG.trace("Requested link is not complete");
            return false;
        }

        // Do some basic checks. i.e. ExternalNetwoks may have at most one link
        if (isValidForLink(newCanvasLink.getOrigin()) && isValidForLink(newCanvasLink.getTarget())) {
            // Check for link between two ports.

            if (newCanvasLink.getOrigin() instanceof GtsCanvasPort && newCanvasLink.getTarget() instanceof GtsCanvasPort) {
                // Both ends have passed the per-end checks, but a port-to-port pair is still
                // refused. This leaves node–node and node–port pairs in either order, which are
                // exactly the cases processNewLinkRequest handles.
                LOG.info("Cannot link two ports together!");
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Dispatches on the kind of link end: nodes go to the external-network rule and ports go to
     * the existing-adjacency rule. Any other kind is logged and accepted.
     */
    private boolean isValidForLink(final NewLinkTarget newLinkTarget) {
        if (newLinkTarget instanceof GtsCanvasNode) {
            return isValidNodeForNewLink(((GtsCanvasNode) newLinkTarget).getNode());
        } else if (newLinkTarget instanceof GtsCanvasPort) {
            return isValidPortForNewLink(((GtsCanvasPort) newLinkTarget).getPort());
        } else {
            LOG.warn("Unknown object is checked for validity of link: {}", newLinkTarget);
            return true;
        }
    }

    /**
     * Only external networks are restricted. One whose first port already has adjacency info in
     * the model is rejected, so such a network takes at most one link through that port; a
     * port-less network or any other node kind is accepted.
     */
    private boolean isValidNodeForNewLink(final FXGtsNode node) {
        if (node instanceof FXGtsExternalNetwork) {
            // An external network is only valid if its first port has no adjacency yet.
            if (!node.getPorts().isEmpty()) {
                final FXGtsPort port = node.getPorts().values().iterator().next();
                return model.getAdjacencyInfo(port) == null;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    private boolean isValidPortForNewLink(final FXGtsPort port) {
        // The model is asked for an adjacency with a null first argument and this port's id. Any
        // non-null result means the port is already connected, and the link is refused.
        if (model.findAdjacency(null, port.getId()) != null) {
            LOG.trace("Port already has an adjacency");
            return false;
        }
        return true;
    }

    private void onDeleteNodePressed(GtsCanvasNode gtsCanvasNode) {
        // Removal goes through the model editor. The selection is cleared only when it still
        // refers to this exact canvas node, compared by identity, so deleting some other item
        // keeps the user's selection.
        modelEditor.removeNode(gtsCanvasNode.getNode());

        if (this.getSelectionProvider().getSelectedObject() == gtsCanvasNode) {
            this.getSelectionProvider().clearAllSelections();
        }
    }


    private void onDeleteLinkPressed(GtsCanvasLink gtsCanvasLink) {
        // Follows the same pattern as node deletion, with the model link removed through the
        // editor.
        modelEditor.removeLink(gtsCanvasLink.getGtsLink());

        if (this.getSelectionProvider().getSelectedObject() == gtsCanvasLink) {
            this.getSelectionProvider().clearAllSelections();
        }
    }

    @Override
    protected boolean processNewLinkRequest(NewCanvasLink newCanvasLink) {
        LOG.trace("Received new link request between {} AND {}", newCanvasLink.getOrigin(), newCanvasLink.getTarget());
        LOG.trace("Received link request is OK!");
        // Three shapes are handled: node to node creates a link, while node to port or port to
        // node creates an adjacency between that node and port. Any other pair returns false and
        // nothing is added.
        if (newCanvasLink.getOrigin() instanceof GtsCanvasNode && newCanvasLink.getTarget() instanceof GtsCanvasNode) {
            final FXGtsNode originNode = ((GtsCanvasNode) newCanvasLink.getOrigin()).getNode();
            final FXGtsNode targetNode = ((GtsCanvasNode) newCanvasLink.getTarget()).getNode();

            FXGtsLink newLink = modelEditor.addLink(originNode, targetNode);
            setStatus("Created a new link '" + newLink.getId() + "'");
        } else if (newCanvasLink.getOrigin() instanceof GtsCanvasNode) {
            assert (newCanvasLink.getTarget() instanceof GtsCanvasPort);
            final FXGtsNode node = ((GtsCanvasNode) newCanvasLink.getOrigin()).getNode();
            final FXGtsPort port = ((GtsCanvasPort) newCanvasLink.getTarget()).getPort();

            // The status line names the node id and the port id so the user can see which pair was
            // joined.
            modelEditor.addAdjacency(node, port);
            setStatus("Created an adjacency between '" + node.getId() + "' and '" + port.getId() + "'");
        } else if (newCanvasLink.getTarget() instanceof GtsCanvasNode) {
            // This is the mirror case: origin and target swap roles, but addAdjacency still
            // receives the node first and the port second.
            assert (newCanvasLink.getOrigin() instanceof GtsCanvasPort);
            final FXGtsNode node = ((GtsCanvasNode) newCanvasLink.getTarget()).getNode();
            final FXGtsPort port = ((GtsCanvasPort) newCanvasLink.getOrigin()).getPort();

            modelEditor.addAdjacency(node, port);
            setStatus("Created an adjacency between '" + node.getId() + "' and '" + port.getId() + "'");
        } else {
            return false;
        }

        return true;
    }

    @Override
    protected void addCanvasNodeFromToolboxItem(ToolboxItem item, Point2D location) {
        // Each toolbox item kind maps to one editor call that creates the model object at the drop
        // location.
        if(item instanceof GTSHostToolboxItem) {
            modelEditor.addHost(location);
        } else if (item instanceof GTSPortToolboxItem) {
            modelEditor.addPort(location);
        } else if (item instanceof GTSOFXToolboxItem) {
            modelEditor.addOFX(location);
        } else if (item instanceof GTSExternalNetworkToolboxItem) {
            // The external network is added first so the domain dialog has an object to edit. If
            // the dialog is cancelled, the node is removed again, so no network without a chosen
            // domain is left from a drop.
            final FXGtsExternalNetwork externalNetwork = modelEditor.addExternalInterface(location);
            boolean success = onConfigureExternalDomainPressed(externalNetwork);
            if (!success) {
                modelEditor.removeNode(externalNetwork);
            }
        } else {
            // Any unrecognised toolbox item type is raised as an error rather than silently
            // ignored.
            throw new RuntimeException("Unexpected type of toolboxItem: " + item.getClass().getName());
        }
    }

    @Override
    protected CanvasNode addCopyOfNodeToCanvas(CanvasNode originalRspecCanvasNode) {
        // NOT IMPLEMENTED
        return null;
    }

    @Override
    public void canvasItemOnMouseClicked(MouseEvent mouseEvent) {
        // The superclass handles the click first; this override then selects the clicked node or
        // link and decides between a dialog, no action, and a context menu.
        super.canvasItemOnMouseClicked(mouseEvent);

        if(mouseEvent.getSource() instanceof GtsCanvasNode) {
            final GtsCanvasNode canvasNode = (GtsCanvasNode) mouseEvent.getSource();

            // The selection is set before any menu is shown, because the menu actions read the
            // selected object back.
            this.getSelectionProvider().setSelectedObject(canvasNode);

            if(canvasNode.getNode() instanceof FXGtsExternalNetwork) {
                // A primary double click opens the domain dialog, and its return value is ignored
                // here, so cancelling leaves the network as it was. A plain primary click only
                // selects, while every other case (secondary or middle button, or Ctrl with
                // primary) opens the external-domain menu at the pointer's screen position.
                if(mouseEvent.getButton() == MouseButton.PRIMARY && mouseEvent.getClickCount() == 2) {
                    onConfigureExternalDomainPressed((FXGtsExternalNetwork) canvasNode.getNode());
                } else if(mouseEvent.getButton() == MouseButton.PRIMARY && !mouseEvent.isControlDown()) {
                    // No special action for single LMB click.
                } else {
                    externalDomainContextMenu.show(canvasNode, mouseEvent.getScreenX(), mouseEvent.getScreenY());
                }
            } else if(canvasNode.getNode() instanceof FXGtsHost) {
                if(mouseEvent.getButton() == MouseButton.PRIMARY && mouseEvent.getClickCount() == 2) {
                    onConfigureNodePressed(canvasNode);
                } else if(mouseEvent.getButton() == MouseButton.PRIMARY && !mouseEvent.isControlDown()) {
                    // No action for single LMB click on a node.
                } else {
                    // Show a contextmenu for all otherclicks.
                    nodeContextMenu.show(canvasNode, mouseEvent.getScreenX(), mouseEvent.getScreenY());
                }
            }
        }

        if(mouseEvent.getSource() instanceof GtsCanvasLink) {
            final GtsCanvasLink link = (GtsCanvasLink) mouseEvent.getSource();

            this.getSelectionProvider().setSelectedObject(link);

            // Links follow the same click rules: a primary double click edits capacity, a plain
            // primary click only selects, and any other click opens the link menu.
            if(mouseEvent.getButton() == MouseButton.PRIMARY && mouseEvent.getClickCount() == 2) {
                onConfigureLinkPressed(link.getGtsLink());
            } else if(mouseEvent.getButton() == MouseButton.PRIMARY && !mouseEvent.isControlDown()) {
                // No special action for single LMB click.
            } else {
                linkContextMenu.show(link, mouseEvent.getScreenX(), mouseEvent.getScreenY());
            }
        }
    }

    /**
     * An immutable catalogue entry: location and portId identify the domain and are written onto
     * the network when it is chosen, while friendlyName and info1 form the label.
     */
    private static class ExternalDomain {
        private final String location;
        private final String portId;
        private final String friendlyName;
        private final String info1;
        private final String info2;

        public ExternalDomain(String location, String portId, String friendlyName, String info1, String info2) {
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
            return friendlyName + " (" + info1 + ")";
        }
    }
}
