/*
 * Edits a GTS type model on a canvas. It builds one context menu per kind of item, turns clicks on
 * nodes, links and type boxes into dialogs or menus, and turns finished drag gestures into links
 * or adjacencies in the model. Every change to the model goes through GTSModelEditor, while the
 * held model is only read for adjacency checks. The menu actions act on the selection provider's
 * current object, not on the item under the cursor, so canvasItemOnMouseClicked selects the item
 * before it shows a menu. The list of external domains comes from the GTS config once, at
 * construction.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.AbstractEditableCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.CanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.NewCanvasLink;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.NewLinkTarget;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.gts.GtsCanvasLink;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.gts.GtsCanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.gts.GtsCanvasPort;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.gts.GtsCanvasType;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.gts.GtsCanvasTypeDefinition;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.gts.GtsCanvasTypeInstance;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.gts.GtsTypeToCanvasBinding;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.GTSModelEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.events.ShowGtsTypeEditorEvent;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GtsConfig;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsExternalNetwork;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsFactory;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsHost;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsLink;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsNode;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsPort;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsType;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import com.google.common.eventbus.EventBus;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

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
 * An editable GTS canvas.
 */
public class EditableGTSCanvas extends AbstractEditableCanvas {
    private static final Logger LOG = LoggerFactory.getLogger(EditableGTSCanvas.class);
    /**
     * Every add or remove of nodes, links, adjacencies and types goes through this editor. It is
     * also passed along in ShowGtsTypeEditorEvent.
     */
    private final GTSModelEditor modelEditor;
    /**
     * Read from the editor once in the constructor. Here it is only queried, by the adjacency
     * checks in isValidNodeForNewLink and isValidPortForNewLink.
     */
    private final FXGtsType model;

    /**
     * Used only to create the port for an external network that has no ports yet.
     */
    private final FXGtsFactory gtsFactory;

    private final GtsTypeToCanvasBinding binding;
    /**
     * Carries ShowGtsTypeEditorEvent when a type definition is double-clicked; what happens next
     * depends on the bus's subscribers.
     */
    private final EventBus eventBus;

    // Context menu
    private final ContextMenu nodeContextMenu;
    /**
     * Each menu is built once in the constructor and reused for every click, with its actions
     * reading the selection at the moment they run.
     */
    private final ContextMenu linkContextMenu;
    private final ContextMenu externalDomainContextMenu;

    /**
     * A definition's menu offers Instantiate and Delete, while an instance's menu offers only
     * Delete.
     */
    private final ContextMenu typeDefinitionContextMenu;
    private final ContextMenu typeInstanceContextMenu;

    /**
     * The GTS part of the GUI config. It supplies the host locations for onConfigureNodePressed
     * and the entries turned into externalDomains.
     */
    private final GtsConfig config;
    /**
     * Keeps the order of the config entries. It serves both as the choice list and as the source
     * of the preselected entry, so the default matches an item in the list by identity.
     */
    private final List<ExternalDomain> externalDomains;

    /**
     * Creates a new canvas.
     *
     * @param modelEditor The canvas model that holds the canvas data.
     */
    public EditableGTSCanvas(GTSModelEditor modelEditor, JFedGuiConfig config, EventBus eventBus) {
        // The model must be taken from modelEditor before the binding is created, because the
        // binding is built from it.
        this.gtsFactory = new FXGtsFactory();
        this.modelEditor = modelEditor;
        this.config = config.getGtsConfig();
        this.eventBus = eventBus;
        this.model = modelEditor.getModel();

        // Created while the constructor is still running, so the context menus and externalDomains
        // are not yet assigned when this canvas is handed to it.
        binding = new GtsTypeToCanvasBinding(model, this);

        nodeContextMenu = new ContextMenu();

        MenuItem configureNameItem = new MenuItem("Change node name", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.QUOTE_LEFT));
        configureNameItem.setOnAction(event -> {
            // The assert only runs with assertions enabled. Without it, a selection of another
            // kind fails at the cast with ClassCastException.
            assert getSelectionProvider().getSelectedObject() instanceof GtsCanvasNode;
            GtsCanvasNode gtsCanvasNode = (GtsCanvasNode) getSelectionProvider().getSelectedObject();
            onConfigureNodeNamePressed(gtsCanvasNode.getNode());
        });
        nodeContextMenu.getItems().add(configureNameItem);

        MenuItem configureItem = new MenuItem("Configure node", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.PENCIL));
        configureItem.setOnAction(event -> {
            assert getSelectionProvider().getSelectedObject() instanceof GtsCanvasNode;
            GtsCanvasNode canvasNode = (GtsCanvasNode) getSelectionProvider().getSelectedObject();
            onConfigureNodePressed(canvasNode);
        });
        nodeContextMenu.getItems().add(configureItem);

        MenuItem deleteItem = new MenuItem("Delete", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TIMES));
        deleteItem.setOnAction(event -> {
            assert getSelectionProvider().getSelectedObject() instanceof GtsCanvasNode;
            GtsCanvasNode rspecCanvasNode = (GtsCanvasNode) getSelectionProvider().getSelectedObject();
            onDeleteNodePressed(rspecCanvasNode);
        });
        nodeContextMenu.getItems().add(deleteItem);

        linkContextMenu = new ContextMenu();

        MenuItem configureLinkItem = new MenuItem("Configure link", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.PENCIL));
        configureLinkItem.setOnAction(event -> {
            // No assert here. The link menu is only shown by canvasItemOnMouseClicked after a
            // GtsCanvasLink has been selected.
            GtsCanvasLink gtsCanvasLink = (GtsCanvasLink) getSelectionProvider().getSelectedObject();
            onConfigureLinkPressed(gtsCanvasLink.getGtsLink());
        });
        linkContextMenu.getItems().add(configureLinkItem);

        MenuItem linkDeleteItem = new MenuItem("Delete", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TIMES));
        linkDeleteItem.setOnAction(event -> {
            GtsCanvasLink gtsCanvasLink = (GtsCanvasLink) getSelectionProvider().getSelectedObject();
            onDeleteLinkPressed(gtsCanvasLink);
        });
        linkContextMenu.getItems().add(linkDeleteItem);

        externalDomainContextMenu = new ContextMenu();
        MenuItem configureDomainItem = new MenuItem("Configure External Domain", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.PENCIL));
        configureDomainItem.setOnAction(event -> {
            assert getSelectionProvider().getSelectedObject() instanceof GtsCanvasNode;
            GtsCanvasNode canvasNode = (GtsCanvasNode) getSelectionProvider().getSelectedObject();
            // The external domain menu is only shown for nodes whose model node is an
            // FXGtsExternalNetwork, which this second assert checks.
            assert canvasNode.getNode() instanceof FXGtsExternalNetwork;
            onConfigureExternalDomainPressed((FXGtsExternalNetwork) canvasNode.getNode());
        });
        externalDomainContextMenu.getItems().add(configureDomainItem);
        MenuItem deleteDomainItem = new MenuItem("Delete", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TIMES));
        deleteDomainItem.setOnAction(event -> {
            assert getSelectionProvider().getSelectedObject() instanceof GtsCanvasNode;
            GtsCanvasNode rspecCanvasNode = (GtsCanvasNode) getSelectionProvider().getSelectedObject();
            // Deleting an external domain takes the same node removal path as deleting a host.
            onDeleteNodePressed(rspecCanvasNode);
        });
        externalDomainContextMenu.getItems().add(deleteDomainItem);

        typeDefinitionContextMenu=new ContextMenu();
        MenuItem instanciateMenuItem=new MenuItem("Instantiate",GlyphUtils.createSmallGlyph('\uf24d'));
        instanciateMenuItem.setOnAction(event->{
            assert getSelectionProvider().getSelectedObject() instanceof GtsCanvasNode;
            // This menu is only shown for a selected type whose isDefinition() is true.
            GtsCanvasTypeDefinition rspecCanvasNode = (GtsCanvasTypeDefinition) getSelectionProvider().getSelectedObject();
            onInstantiateTypePressed(rspecCanvasNode);
        });
        typeDefinitionContextMenu.getItems().add(instanciateMenuItem);
        MenuItem deleteTypeMenuItem=new MenuItem("Delete", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TIMES));
        deleteTypeMenuItem.setOnAction(event -> {
            assert getSelectionProvider().getSelectedObject() instanceof GtsCanvasNode;
            GtsCanvasTypeDefinition rspecCanvasNode = (GtsCanvasTypeDefinition) getSelectionProvider().getSelectedObject();
            // The deletion can be refused while instances exist. The boolean result is not used
            // here; the refusal is reported by the method's own alert.
            onDeleteTypeDefinitionPressed(rspecCanvasNode);
        });
        typeDefinitionContextMenu.getItems().add(deleteTypeMenuItem);


        typeInstanceContextMenu=new ContextMenu();

        MenuItem deleteTypeMenuItem1=new MenuItem("Delete", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TIMES));
        deleteTypeMenuItem1.setOnAction(event -> {
            assert getSelectionProvider().getSelectedObject() instanceof GtsCanvasNode;
            // The instance menu is only shown for a selected type whose isDefinition() is false.
            GtsCanvasTypeInstance rspecCanvasNode = (GtsCanvasTypeInstance) getSelectionProvider().getSelectedObject();
            onDeleteTypeInstancePressed(rspecCanvasNode);
        });
        typeInstanceContextMenu.getItems().add(deleteTypeMenuItem1);

        // Map external domains defined in config to internal class. Only needed for ChoiceDialog to work.
        this.externalDomains = this.config.getExternalDomains().stream()
                .map(ed -> new ExternalDomain(ed.getLocation(), ed.getPort(), ed.getName(), ed.getDescription()))
                .collect(Collectors.toList());

    }

    /**
     * The dialog starts with the current id. Cancelling leaves the node as it is. A name rejected
     * by ModelRspecEditor.isValidNodeName shows an error and keeps the old id, without reopening
     * the dialog.
     */
    private void onConfigureNodeNamePressed(FXGtsNode gtsNode) {
        TextInputDialog dialog = new TextInputDialog(gtsNode.getId());

        dialog.setHeaderText("Edit node name");
        dialog.setContentText("New node name:");

        dialog.showAndWait().ifPresent(newName -> {
            if (ModelRspecEditor.isValidNodeName(newName)) {
                gtsNode.setId(newName);
            } else {
                new Alert(Alert.AlertType.ERROR, "The given name is invalid.").showAndWait();
            }
        });
    }

    /**
     * Returns true when the user picks a domain and false when the dialog is cancelled. The
     * current domain is the config entry whose location equals the network's location and whose
     * port id equals the id of the network's first port. For example, a network at location L with
     * port "p1" preselects the entry (L, "p1"). If no entry matches, the dialog opens with nothing
     * preselected.
     */
    public boolean onConfigureExternalDomainPressed(FXGtsExternalNetwork externalNetwork) {
        // Pick port ID
        String portId = !externalNetwork.getPorts().isEmpty() ? externalNetwork.getPorts().values().iterator().next().getId():null;

        // Find current ED
        ExternalDomain currentDomain = externalDomains.stream()
                .filter(domain-> domain.getLocation().equals(externalNetwork.getLocation())
                        && domain.getPortId().equals(portId))
                .findFirst().orElse(null);


        // Each entry is labelled with ExternalDomain.toString, which is "name (description)".
        ChoiceDialog<ExternalDomain> dialog = new ChoiceDialog<>(currentDomain, externalDomains);
        dialog.setHeaderText("Select an external domain");
        dialog.setTitle("Select an external domain");

        Optional<ExternalDomain> result = dialog.showAndWait();
        if (result.isPresent()) {
            ExternalDomain externalDomain = result.get();

            // The location and the required port name are updated before the port itself, so both
            // follow the chosen domain.
            externalNetwork.setLocation(externalDomain.getLocation());
            externalNetwork.setRequiredPortName(externalDomain.getPortId());

            // The ports map is keyed by port id, so the port is taken out under its old key,
            // renamed, and put back under the new one. For example, port "old" is removed under
            // "old", renamed to "new" and stored under "new". Renaming first would make the remove
            // look up the new key and leave a stale entry.
            if(!externalNetwork.getPorts().isEmpty()) {
                // Takes the first value in the map's iteration order, the same port that was used
                // to find the current domain.
                FXGtsPort existingPort = externalNetwork.getPorts().values().iterator().next();
                externalNetwork.getPorts().remove(existingPort.getId());
                existingPort.setId(externalDomain.getPortId());
                externalNetwork.getPorts().put(existingPort.getId(), existingPort);
            } else {
                // A network without ports gets one new port, whose id is the domain's port id,
                // to which Experimenters can attach. The single-adjacency check in
                // isValidNodeForNewLink relies on the network holding exactly one port.
                FXGtsPort port = gtsFactory.createGtsPort();
                port.setId(externalDomain.getPortId());
                externalNetwork.addPort(port);
            }


            return true;
        }

        return false;
    }

    public GTSModelEditor getModelEditor() {
        return modelEditor;
    }



    /**
     * The dialog always starts at "10", not at the link's current capacity. The answer must parse
     * as an int between 1 and 10000 inclusive. For example, "500" sets 500, while "0", "10001" or
     * "12.5" show the error and leave the capacity unchanged. Cancelling does nothing.
     */
    private void onConfigureLinkPressed(FXGtsLink gtsLink) {
        TextInputDialog dialog = new TextInputDialog("10");
        dialog.setTitle("Link settings");
        dialog.setHeaderText("Link Settings");
        dialog.setContentText("Capacity [in Mbps]:");

        dialog.showAndWait().ifPresent(answer -> {
            boolean success = true;
            try {
                int value = Integer.parseInt(answer);
                if (value < 1 || value > 10000)
                    success = false;
                else {
                    gtsLink.setCapacity(value);
                }
            } catch (NumberFormatException ex) {
                success = false;
            }

            if (!success) {
                new Alert(Alert.AlertType.ERROR, "Invalid capacity was entered! Only integer values between 1 and 10000 are allowed!").showAndWait();
            }
        });
    }

    private void onConfigureNodePressed(GtsCanvasNode gtsCanvasNode) {
        // The choices come from the config's location list, with the node's current location
        // passed as the default choice.
        ChoiceDialog<String> dialog = new ChoiceDialog<>(gtsCanvasNode.getNode().getLocation(), config.getLocations());
        dialog.setContentText("Select the location for this host:");

        dialog.showAndWait().ifPresent(location -> {
            // Only a confirmed choice changes the location; cancelling leaves it as it was.
            gtsCanvasNode.getNode().setLocation(location);
        });
    }


    @Override
    protected void deleteSelectedItem() {
        // Handles only node and link selections. Any other selected object is left untouched by
        // this delete path.
        if (getSelectionProvider().getSelectedObject() instanceof GtsCanvasNode) {
            onDeleteNodePressed((GtsCanvasNode) getSelectionProvider().getSelectedObject());
        } else if (getSelectionProvider().getSelectedObject() instanceof GtsCanvasLink) {
            onDeleteLinkPressed((GtsCanvasLink) getSelectionProvider().getSelectedObject());
        }
    }

    @Override
    public boolean isLegalLink(NewCanvasLink newCanvasLink) {
        // An incomplete link is rejected before either endpoint is examined.
        if (!newCanvasLink.isLinkComplete()) {
            LOG.trace("Requested link is not complete");
            return false;
        }
        // Both ends must pass isValidForLink. After that, node-to-node and node-to-port pairs are
        // accepted, and only port-to-port is refused.
        if (isValidForLink(newCanvasLink.getOrigin()) && isValidForLink(newCanvasLink.getTarget())) {
            // check if we have two ports together
            if (newCanvasLink.getOrigin() instanceof GtsCanvasPort && newCanvasLink.getTarget() instanceof GtsCanvasPort) {
                LOG.info("Cannot link two ports together!");
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Sends nodes and ports to their own checks. Any other kind of endpoint is logged as a warning
     * and accepted.
     */
    private boolean isValidForLink(NewLinkTarget newLinkTarget) {
        if (newLinkTarget instanceof GtsCanvasNode) {
            return isValidNodeForNewLink(((GtsCanvasNode) newLinkTarget).getNode());
        }
        if (newLinkTarget instanceof GtsCanvasPort) {
            return isValidPortForNewLink(((GtsCanvasPort) newLinkTarget).getPort());
        }

        LOG.warn("Unknown object is checked for validity of link: {}", newLinkTarget);
        return true;
    }

    /**
     * Any node other than an external network is accepted. An external network without ports is
     * accepted too. One with ports is accepted only while its first port has no adjacency info in
     * the model, so it can be linked once.
     */
    private boolean isValidNodeForNewLink(FXGtsNode node) {
        if (node instanceof FXGtsExternalNetwork) {
            // An external domain can only be adjacent to a single port
            if (!node.getPorts().isEmpty()) {
                // Is externalDomain already adjacent to something?
                return model.getAdjacencyInfo(node.getPorts().values().iterator().next()) == null;
            }
            return true;
        }

        return true;
    }

    private boolean isValidPortForNewLink(FXGtsPort port) {
        // A non-null result from findAdjacency for this port's id is taken as an existing
        // adjacency, and such a port is refused as an endpoint.
        if (model.findAdjacency(null, port.getId()) != null) {
            LOG.trace("Port already has an adjacency");
            return false;
        }

        return true;
    }

    /**
     * The node is removed through the editor first. The selection is then cleared only if it was
     * this exact canvas node, compared by identity, so any other selection stays.
     */
    private void onDeleteNodePressed(GtsCanvasNode gtsCanvasNode) {

        modelEditor.removeNode(gtsCanvasNode.getNode());


        // Deselect node if it was selected
        if (getSelectionProvider().getSelectedObject() == gtsCanvasNode) {
            getSelectionProvider().clearAllSelections();
        }
    }

    /**
     * Adds an instance of the selected definition through the editor. It returns true in every
     * case, and the menu action does not read the result.
     */
    private boolean onInstantiateTypePressed(GtsCanvasTypeDefinition gtsCanvasTypeDefinition) {
        modelEditor.addTypeInstance(gtsCanvasTypeDefinition.getType());
        return true;
    }

    /**
     * Refuses to delete a definition that still has instances. For example, with 2 instances the
     * warning reads "has 2 instance(s)", the method returns false and nothing is removed. With 0
     * instances the type is removed and true is returned.
     */
    private boolean onDeleteTypeDefinitionPressed(GtsCanvasTypeDefinition gtsCanvasNode) {
        // Find the type
        FXGtsType type = gtsCanvasNode.getType();
        assert type.isDefinition();

        // Check the number of instances this type has. If more than 0, do not delete this
        if (type.isDefinition()) {
            // The if repeats the assert's condition, so the count check still runs when assertions
            // are disabled. A type that is not a definition skips the count and is removed
            // directly.
            int instancesCount = modelEditor.countTypeInstances(type);
            if (instancesCount > 0) {
                new Alert(Alert.AlertType.WARNING,
                        String.format("Type '%s' has %d instance(s), and cannot be deleted. Please delete all instances before deleting the declaration", type.getName(), instancesCount)
                ).showAndWait();
                return false;
            }
        }

        // Delete the node
        modelEditor.removeType(type);


        // Deselect node if it was selected
        if (getSelectionProvider().getSelectedObject() == gtsCanvasNode) {
            getSelectionProvider().clearAllSelections();
        }

        return true;
    }

    /**
     * An instance has no dependants to check, so it is removed through the same removeType call as
     * a definition, without a count.
     */
    private void onDeleteTypeInstancePressed(GtsCanvasTypeInstance gtsCanvasNode) {
        // Find the type
        FXGtsType type = gtsCanvasNode.getType();
        assert !type.isDefinition();

        // Delete the node
        modelEditor.removeType(type);

        // Deselect node if it was selected
        if (getSelectionProvider().getSelectedObject() == gtsCanvasNode) {
            getSelectionProvider().clearAllSelections();
        }
    }

    private void onDeleteLinkPressed(GtsCanvasLink gtsCanvasLink) {
        // Removes the model link through the editor. The canvas selection is cleared afterwards
        // only if this link was the selected one.
        modelEditor.removeLink(gtsCanvasLink.getGtsLink());

        // Deselect link if it was selected
        if (getSelectionProvider().getSelectedObject() == gtsCanvasLink) {
            getSelectionProvider().clearAllSelections();
        }
    }

    @Override
    protected boolean processNewLinkRequest(NewCanvasLink newCanvasLink) {
        // Three cases are handled. Two nodes get a new link from addLink, a node and a port in
        // either order get an adjacency, and anything else returns false with no change.
        LOG.trace("Received new link request between {} AND {}", newCanvasLink.getOrigin(), newCanvasLink.getTarget());

        LOG.trace("Received link request is OK!");

        if (newCanvasLink.getOrigin() instanceof GtsCanvasNode && newCanvasLink.getTarget() instanceof GtsCanvasNode) {
            // direct link between two hosts
            FXGtsNode originNode = ((GtsCanvasNode) newCanvasLink.getOrigin()).getNode();
            FXGtsNode targetNode = ((GtsCanvasNode) newCanvasLink.getTarget()).getNode();

            FXGtsLink newLink = modelEditor.addLink(originNode, targetNode);
            // The status shows the id that the editor assigned to the new link.
            setStatus("Created a new link '" + newLink.getId() + "'");

            return true;
        } else if (newCanvasLink.getOrigin() instanceof GtsCanvasNode) {
            // The node-to-node case was handled above, so a node origin here is expected to pair
            // with a port target.
            assert newCanvasLink.getTarget() instanceof GtsCanvasPort;

            // Adjacency between host and port
            FXGtsNode node = ((GtsCanvasNode) newCanvasLink.getOrigin()).getNode();
            FXGtsPort port = ((GtsCanvasPort) newCanvasLink.getTarget()).getPort();

            modelEditor.addAdjacency(node, port);
            setStatus("Created an adjacency between '" + node.getId() + "' and '" + port.getId() + "'");
            return true;
        } else if (newCanvasLink.getTarget() instanceof GtsCanvasNode) {
            // This is the mirror case, a drag from a port onto a node. Node and port are swapped
            // so that addAdjacency receives them in the same order as in the case above.
            assert newCanvasLink.getOrigin() instanceof GtsCanvasPort;

            // Adjacency between host and port
            FXGtsNode node = ((GtsCanvasNode) newCanvasLink.getTarget()).getNode();
            FXGtsPort port = ((GtsCanvasPort) newCanvasLink.getOrigin()).getPort();
            modelEditor.addAdjacency(node, port);
            setStatus("Created an adjacency between '" + node.getId() + "' and '" + port.getId() + "'");
            return true;
        }
        return false;
    }

    @Override
    protected CanvasNode addCopyOfNodeToCanvas(CanvasNode originalRspecCanvasNode) {
        return null;
    }

    @Override
    public void canvasItemOnMouseClicked(MouseEvent mouseEvent) {
        // The base handler runs first. Each kind of source is then checked by its own if, and the
        // item is selected before any dialog or menu opens, so the menu actions find it. A double
        // primary click edits the item. A secondary button, or primary with Control held, opens
        // its menu. A single plain primary click only selects.
        super.canvasItemOnMouseClicked(mouseEvent);

        // If the mouse was clicked on a node, we will open the context menu
        if (mouseEvent.getSource() instanceof GtsCanvasNode) {
            GtsCanvasNode canvasNode = (GtsCanvasNode) mouseEvent.getSource();
            getSelectionProvider().setSelectedObject(canvasNode);

            // External networks and hosts get different editors and menus. Other node kinds are
            // selected but get no action.
            if (canvasNode.getNode() instanceof FXGtsExternalNetwork) {
                // Double left click => edit external domain
                if (mouseEvent.getButton() == MouseButton.PRIMARY && mouseEvent.getClickCount() == 2) {
                    // Opens the domain dialog directly; its true or false result is not used here.
                    onConfigureExternalDomainPressed((FXGtsExternalNetwork) canvasNode.getNode());
                } else if ((mouseEvent.getButton() != MouseButton.PRIMARY) || mouseEvent.isControlDown()) {
                    externalDomainContextMenu.show(canvasNode, mouseEvent.getScreenX(), mouseEvent.getScreenY());
                }
            } else if (canvasNode.getNode() instanceof FXGtsHost) {
                // Double left click => edit node
                if (mouseEvent.getButton() == MouseButton.PRIMARY && mouseEvent.getClickCount() == 2) {
                    onConfigureNodePressed(canvasNode);
                } else if ((mouseEvent.getButton() != MouseButton.PRIMARY) || mouseEvent.isControlDown()) { // Right-click
                    nodeContextMenu.show(canvasNode, mouseEvent.getScreenX(), mouseEvent.getScreenY());
                }
            } else {
                LOG.debug("No action defined for click on {}", canvasNode.getNode().getClass().getName());
            }
        }

        // If the mouse was clicked on a link, we will open the context menu
        if (mouseEvent.getSource() instanceof GtsCanvasLink) {
            GtsCanvasLink link = (GtsCanvasLink) mouseEvent.getSource();
            getSelectionProvider().setSelectedObject(link);

            // Double left click => edit link
            if (mouseEvent.getButton() == MouseButton.PRIMARY && mouseEvent.getClickCount() == 2) {
                onConfigureLinkPressed(link.getGtsLink());
            } else if ((mouseEvent.getButton() != MouseButton.PRIMARY) || mouseEvent.isControlDown()) { // Right-click
                linkContextMenu.show(link, mouseEvent.getScreenX(), mouseEvent.getScreenY());
            }
        }

        // Type boxes: a double-click edits only definitions, so on an instance it just selects.
        // The menu shown depends on isDefinition().
        if (mouseEvent.getSource() instanceof GtsCanvasType) {
            GtsCanvasType canvasType = (GtsCanvasType) mouseEvent.getSource();
            getSelectionProvider().setSelectedObject(canvasType);

            // Double left click => edit type
            if (mouseEvent.getButton() == MouseButton.PRIMARY && mouseEvent.getClickCount() == 2) {
                // Only edit types that are definitions, not instances
                if (canvasType.getType().isDefinition()) {
                    // The type editor is not opened here; it is requested through the event bus.
                    onEditGTSTypePressed(canvasType);
                }
            } else if ((mouseEvent.getButton() != MouseButton.PRIMARY) || mouseEvent.isControlDown()) { // Right-click
                if (canvasType.getType().isDefinition()) {
                    typeDefinitionContextMenu.show(canvasType, mouseEvent.getScreenX(), mouseEvent.getScreenY());
                } else {
                    typeInstanceContextMenu.show(canvasType, mouseEvent.getScreenX(), mouseEvent.getScreenY());
                }
            }
        }
    }

    private void onEditGTSTypePressed(GtsCanvasType gtsCanvasType) {
        FXGtsType type = gtsCanvasType.getType();
        // The event carries both the editor and the type, so whatever receives it can work on the
        // same model editor.
        eventBus.post(new ShowGtsTypeEditorEvent(modelEditor, type));
    }


    /**
     * Holds one external domain entry from the config in final fields. toString gives the label
     * shown in the ChoiceDialog. equals is not overridden, so the dialog's default has to be an
     * instance taken from externalDomains itself, as in onConfigureExternalDomainPressed.
     */
    private static class ExternalDomain {
        private final String location;
        private final String portId;
        private final String friendlyName;
        private final String description;

        /**
         * The parameter order (location, port id, name, description) differs from the order in
         * which the fields are assigned. The constructor of the canvas passes the config values in
         * this parameter order.
         */
        public ExternalDomain(String location, String portId, String friendlyName, String description) {
            this.friendlyName = friendlyName;
            this.location = location;
            this.portId = portId;
            this.description = description;
        }

        public String getFriendlyName() {
            return friendlyName;
        }

        public String getDescription() {
            return description;
        }

        public String getLocation() {
            return location;
        }

        public String getPortId() {
            return portId;
        }

        @Override
        public String toString() {
            // For example, a name of "X" with a description of "Y" shows as "X (Y)".
            return friendlyName + " (" + description + ")";
        }
    }
}
