/*
 * Lets the user edit an experiment's rspec model on a JavaFX canvas: nodes, links, single link
 * interfaces, channels, GTS nodes and address pools. Clicks on canvas items set the selection
 * provider's object and then either open an editor (primary double-click) or show one of six
 * context menus (other button, or control held); menu actions and deleteSelectedItem act on that
 * selected object. Edits change the shared FXModelRspec directly or through ModelRspecEditor, and
 * property editing is handed off to dialog factories or posted as events on the EventBus. A link
 * the user draws must pass isLegalLink before processNewLinkRequest checks the link rules, asks
 * for confirmation where needed and adds or extends a link in the model.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.views;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.AbstractEditableCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.CanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.NewCanvasLink;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.AddressPoolCanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.CanvasNodeFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.ModelRspecToCanvasBinding;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.RspecCanvasLink;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.RspecCanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.RspecChannelCanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.RspecGTSNode;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.addresspool_properties.AddressPoolPropertiesDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.channel_properties.ChannelPropertiesDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.events.ShowLinkPropertiesEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.events.ShowNodePropertiesEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.EditableGtsDsl;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.events.ShowGTSEditorEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.util.LinkInfoMatcher;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.DelayRspecNode;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXAddressPool;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXGeantTestbedType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecChannel;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecFactory;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecLink;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A fully editable canvas showing the rspec model of an experiment.
 */
public class EditableExperimentCanvas extends AbstractEditableCanvas {
    private static final Logger LOG = LoggerFactory.getLogger(EditableExperimentCanvas.class);

    /**
     * Wraps the model being edited; structural changes such as adding links, impairment bridges
     * and renaming nodes go through it.
     */
    private final ModelRspecEditor modelRspecEditor;
    private final TestbedInfoSource testbedInfoSource;
    private final AuthorityFinder authorityFinder;
    private final JFedGuiConfig config;
    /**
     * Same model object the editor returned at construction; deletes and node copies call it
     * directly.
     */
    private final FXModelRspec model;
    /**
     * Keeps canvas items in step with the model; addCopyOfNodeToCanvas asks it for the canvas node
     * that belongs to a freshly added rspec node.
     */
    private final ModelRspecToCanvasBinding binding;

    /**
     * Built once in the constructor and reused; canvasItemOnMouseClicked shows each one at the
     * mouse's screen position after selecting the clicked item.
     */
    private final ContextMenu nodeContextMenu;
    private final ContextMenu linkContextMenu;
    private final ContextMenu linkInterfaceContextMenu;
    private final ContextMenu channelContextMenu;
    private final ContextMenu gtsContextMenu;
    private final ContextMenu addressPoolContextMenu;
        
    /**
     * Shared factory used only to copy an rspec node when a canvas node is duplicated.
     */
    private final FXRspecFactory rspecFactory = FXRspecFactory.getInstance();
    private final ChannelPropertiesDialogFactory channelPropertiesDialogFactory;
    private final AddressPoolPropertiesDialogFactory addressPoolPropertiesDialogFactory;
    private final EventBus eventBus;

    /**
     * Create this editable canvas.
     *
     * @param modelRspecEditor wrapper around the root model
     * @param config the config object
     * @param canvasNodeFactory the factory for creating ui elements on the canvas
     * @param testbedInfoSource the testbed-info-source for finding information based on testbed URN
     * @param authorityFinder the authority finder to map testbed-URN to actual testbeds
     * @param channelPropertiesDialogFactory the dialog factory for editing channels
     * @param eventBus the event-bus
     */
    @SuppressWarnings("unchecked")
    public EditableExperimentCanvas(ModelRspecEditor modelRspecEditor,
                                    JFedGuiConfig config,
                                    CanvasNodeFactory canvasNodeFactory,
                                    TestbedInfoSource testbedInfoSource,
                                    AuthorityFinder authorityFinder,
                                    ChannelPropertiesDialogFactory channelPropertiesDialogFactory,
                                    AddressPoolPropertiesDialogFactory addressPoolPropertiesDialogFactory,
                                    EventBus eventBus) {
        // Every handler below reads the selection when its item is chosen, not when the menu is
        // built, so a menu depends on canvasItemOnMouseClicked having selected the clicked item
        // just before showing it.
        this.modelRspecEditor = modelRspecEditor;
        this.testbedInfoSource = testbedInfoSource;
        this.authorityFinder = authorityFinder;
        this.config = config;
        // Cached once, so getModel and the delete handlers keep using this model object even if
        // the editor later returns another.
        model = modelRspecEditor.getModelRspec();
        // The binding gets this canvas so it can place canvas items for the model's contents.
        binding = new ModelRspecToCanvasBinding(modelRspecEditor.getModelRspec(), this, config, canvasNodeFactory);
        this.channelPropertiesDialogFactory = channelPropertiesDialogFactory;
        this.addressPoolPropertiesDialogFactory = addressPoolPropertiesDialogFactory;
        this.eventBus = eventBus;

        nodeContextMenu = new ContextMenu();
        MenuItem item2 = new MenuItem("Configure node", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.PENCIL));
        item2.setOnAction(actionEvent -> {
            // The assertion only runs with assertions enabled; the null check below covers a
            // selection cleared between opening the menu and choosing the item.
            assert this.getSelectionProvider().getSelectedObject() instanceof RspecCanvasNode;
            RspecCanvasNode ce = (RspecCanvasNode) getSelectionProvider().getSelectedObject();
            if (ce != null) {
                onConfigureNodePressed(ce);
            }
        });
        nodeContextMenu.getItems().add(item2);

        MenuItem item = new MenuItem("Delete", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TIMES));
        item.setOnAction(actionEvent -> {
            assert this.getSelectionProvider().getSelectedObject() instanceof RspecCanvasNode;
            RspecCanvasNode ce = (RspecCanvasNode) getSelectionProvider().getSelectedObject();
            if (ce != null) {
                onDeleteNodePressed(ce);
            }
        });
        nodeContextMenu.getItems().add(item);

        linkContextMenu = new ContextMenu();
        // Link items get the RspecCanvasLink as the selection, because clicks on a link center
        // select the parent link rather than the center.
        MenuItem linkConfigureItem = new MenuItem("Configure link", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.PENCIL));
        linkConfigureItem.setOnAction(actionEvent -> {
            assert this.getSelectionProvider().getSelectedObject() instanceof RspecCanvasLink;
            RspecCanvasLink ce = (RspecCanvasLink) getSelectionProvider().getSelectedObject();
            if (ce != null) {
                onConfigureLinkPressed(ce.getRspecLink());
            }
        });
        linkContextMenu.getItems().add(linkConfigureItem);

        // Converts the selected link into an impairment bridge node; links with more than two
        // interfaces are refused inside convertLinkToImpairmentBridge.
        MenuItem linkImpairItem = new MenuItem("Add impairment bridge to link", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.EXPAND));
        linkImpairItem.setOnAction(actionEvent -> {
            assert this.getSelectionProvider().getSelectedObject() instanceof RspecCanvasLink;
            RspecCanvasLink ce = (RspecCanvasLink) getSelectionProvider().getSelectedObject();
            if (ce != null) {
                convertLinkToImpairmentBridge(ce.getRspecLink());
            }
        });
        linkContextMenu.getItems().add(linkImpairItem);

        MenuItem linkDeleteItem = new MenuItem("Delete", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TIMES));
        linkDeleteItem.setOnAction(actionEvent -> {
            assert this.getSelectionProvider().getSelectedObject() instanceof RspecCanvasLink;
            RspecCanvasLink ce = (RspecCanvasLink) getSelectionProvider().getSelectedObject();
            if (ce != null) {
                onDeleteLinkPressed(ce);
            }
        });
        linkContextMenu.getItems().add(linkDeleteItem);

        linkInterfaceContextMenu = new ContextMenu();
        MenuItem linkInterfaceDeleteItem = new MenuItem("Delete", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TIMES));
        linkInterfaceDeleteItem.setOnAction(actionEvent -> {
            // Interface-link deletion reads the dedicated interface-link selection getter instead
            // of the generic selected object.
            RspecCanvasLink.InterfaceLink ifaceLink = getSelectionProvider().getSelectedInterfaceLink();
            assert ifaceLink != null;
            onDeleteLinkInterfacePressed(ifaceLink);
        });
        linkInterfaceContextMenu.getItems().add(linkInterfaceDeleteItem);

        //CHANNELS
        channelContextMenu = new ContextMenu();
        MenuItem configureChannelMenuItem = new MenuItem("Configure channel", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.PENCIL));
        configureChannelMenuItem.setOnAction(actionEvent -> {
            // The channel, GTS and address pool handlers pass their typed selection straight on,
            // with no null check before use.
            RspecChannelCanvasNode rspecChannelCanvasNode = getSelectionProvider().getSelectedChannel();
            onConfigureChannelPressed(rspecChannelCanvasNode.getChannel());
        });
        channelContextMenu.getItems().add(configureChannelMenuItem);
        MenuItem channelDeleteItem = new MenuItem("Delete", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TIMES));
        channelDeleteItem.setOnAction(actionEvent -> {
            RspecChannelCanvasNode rspecChannelCanvasNode = getSelectionProvider().getSelectedChannel();
            onDeleteChannelPressed(rspecChannelCanvasNode);
        });
        channelContextMenu.getItems().add(channelDeleteItem);

        //GTS
        gtsContextMenu = new ContextMenu();
        MenuItem editGtsMenuItem = new MenuItem("Edit", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.PENCIL));
        editGtsMenuItem.setOnAction(actionEvent -> {
            RspecGTSNode rspecGTSNode = getSelectionProvider().getSelectedGTSNode();
            onEditGTSNodePressed(rspecGTSNode);
        });
        gtsContextMenu.getItems().add(editGtsMenuItem);
        MenuItem gtsDeleteItem = new MenuItem("Delete", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TIMES));
        gtsDeleteItem.setOnAction(actionEvent -> {
            RspecGTSNode rspecGTSNode = getSelectionProvider().getSelectedGTSNode();
            onDeleteGTSNodePressed(rspecGTSNode);
        });
        gtsContextMenu.getItems().add(gtsDeleteItem);
        
        //AddressPool
        addressPoolContextMenu = new ContextMenu();
        MenuItem configureMenuItem = new MenuItem("Configure address pool", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.PENCIL));
        configureMenuItem.setOnAction(actionEvent -> {
            AddressPoolCanvasNode addressPoolCanvasNode = getSelectionProvider().getSelectedAddressPool();
            onConfigureAddressPoolPressed(addressPoolCanvasNode.getAddressPool());
        });
        addressPoolContextMenu.getItems().add(configureMenuItem);

        MenuItem deleteItem = new MenuItem("Delete", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TIMES));
        deleteItem.setOnAction(actionEvent -> {
            AddressPoolCanvasNode addressPoolCanvasNode = getSelectionProvider().getSelectedAddressPool();
            onDeleteAddressPoolPressed(addressPoolCanvasNode);
        });
        addressPoolContextMenu.getItems().add(deleteItem);
    }

    /**
     * The GTS editor is opened elsewhere by posting an event, and the change reaches the model
     * only when that editor calls save on the anonymous EditableGtsDsl built here.
     */
    private void onEditGTSNodePressed(@Nonnull RspecGTSNode rspecGTSNode) {
        FXGeantTestbedType gtt = rspecGTSNode.getGeantTestbedType();

        // Opens with the current name and DSL of the node's testbed type; the save override writes
        // edits back into that same object.
        EditableGtsDsl editableGtsDsl = new EditableGtsDsl(gtt.getName(), gtt.getDsl()) {
            @Override
            protected void save(String name, String dsl) {
                // The base save runs first, then the name and DSL are stored, and only after both
                // are set does the editor check GTS-to-rspec VLANs, so the check sees the new
                // values.
                super.save(name, dsl);
                gtt.setName(name);
                gtt.setDsl(dsl);
                EditableExperimentCanvas.this.modelRspecEditor.checkForGtsToRspecVlans(gtt);
            }
        };
        
        eventBus.post(new ShowGTSEditorEvent(editableGtsDsl));
    }

    private void onDeleteGTSNodePressed(@Nonnull RspecGTSNode rspecGTSNode) {
        // Removes the GTS node's testbed type from the model; no selection handling is done here.
        model.deleteGeantTestbedType(rspecGTSNode.getGeantTestbedType());
    }

    private void onDeleteChannelPressed(@Nonnull RspecChannelCanvasNode rspecChannelCanvasNode) {
        // Deletes through the editor's model; the selection is cleared only if it is this exact
        // canvas object, so an unrelated selection survives.
        modelRspecEditor.getModelRspec().deleteChannel(rspecChannelCanvasNode.getChannel());
        if (this.getSelectionProvider().getSelectedObject() == rspecChannelCanvasNode) {
            this.getSelectionProvider().clearAllSelections();
        }
    }

    public boolean onConfigureChannelPressed(@Nonnull FXRspecChannel channel) {
        // Returns whatever the dialog factory reports; the owner window comes from the scene, so
        // the canvas must already be shown in a window.
        return channelPropertiesDialogFactory.showChannelPropertiesDialog(getScene().getWindow(), channel, model);
    }

    public boolean onConfigureAddressPoolPressed(@Nonnull FXAddressPool addressPool) {
        // Same pattern as channel configuration: the dialog is owned by the canvas window and gets
        // both the pool and the whole model.
        return addressPoolPropertiesDialogFactory.showAddressPoolPropertiesDialog(getScene().getWindow(), addressPool, model);
    }
    

    
    private void onDeleteAddressPoolPressed(@Nonnull AddressPoolCanvasNode addressPoolCanvasNode) {
        // Removes the pool from the model, then clears the selection only if this canvas node is
        // what is selected.
        model.deleteAddressPool(addressPoolCanvasNode.getAddressPool());
        if (this.getSelectionProvider().getSelectedObject() == addressPoolCanvasNode) {
            this.getSelectionProvider().clearAllSelections();
        }
    }

    @Override
    protected void deleteSelectedItem() {
        // Dispatches on the runtime type of the selection to the matching delete handler; each
        // handler clears the selection when it removed the selected item.
        if (this.getSelectionProvider().getSelectedObject() instanceof RspecCanvasNode) {
            onDeleteNodePressed((RspecCanvasNode)this.getSelectionProvider().getSelectedObject());
        } else if (this.getSelectionProvider().getSelectedObject() instanceof RspecCanvasLink) {
            onDeleteLinkPressed((RspecCanvasLink)this.getSelectionProvider().getSelectedObject());
        } else if (this.getSelectionProvider().getSelectedObject() instanceof RspecCanvasLink.InterfaceLink) {
            onDeleteLinkInterfacePressed((RspecCanvasLink.InterfaceLink)this.getSelectionProvider().getSelectedObject());
        } else if (this.getSelectionProvider().getSelectedObject() instanceof RspecChannelCanvasNode) {
            onDeleteChannelPressed((RspecChannelCanvasNode)this.getSelectionProvider().getSelectedObject());
        } else if (this.getSelectionProvider().getSelectedObject() instanceof RspecGTSNode) {
            onDeleteGTSNodePressed((RspecGTSNode)this.getSelectionProvider().getSelectedObject());
        } else if (this.getSelectionProvider().getSelectedObject() instanceof AddressPoolCanvasNode) {
            onDeleteAddressPoolPressed((AddressPoolCanvasNode)this.getSelectionProvider().getSelectedObject());
        } else {
            // A null selection means nothing to delete and is silently ignored; only a selected
            // object of an unhandled type is logged.
            if (getSelectionProvider().getSelectedObject() != null)
                LOG.warn("I don't know how to remove {}", getSelectionProvider().getSelectedObject());
        }
    }

    private void convertLinkToImpairmentBridge(@Nonnull FXRspecLink rspecLink) {
        // Two or fewer interfaces pass; a three-node LAN link, for example, gets a warning and the
        // model is left unchanged.
        if (rspecLink.getInterfaces().size() > 2) {
            JFDialogs.create()
                    .owner(this)
                    .message("An impairment bridge can only be added on a link between two nodes!")
                    .masthead("Unsupported operation")
                    .showWarning();
            return;
        }

        // The editor builds the bridge and returns its DelayRspecNode, whose properties are then
        // opened so the user can configure it right away.
        DelayRspecNode delayRspecNode = modelRspecEditor.convertLinkToImpairmentBridge(rspecLink);
        eventBus.post(new ShowNodePropertiesEvent(delayRspecNode, modelRspecEditor, getScene().getWindow()));
    }

    private void onDeleteLinkInterfacePressed(@Nonnull RspecCanvasLink.InterfaceLink ifaceLink) {
        // Example: a link with interfaces on A and B loses one interface, so the whole link is
        // deleted; a link on A, B and C just drops the chosen interface and keeps A and B
        // connected.
        if (ifaceLink.getRspecInterface().getLink().getInterfaces().size() <= 2) {
            // if only two interfaces for this link... remove the entire link
            model.deleteLink(ifaceLink.getRspecInterface().getLink());
        } else {
            ifaceLink.getRspecInterface().delete();
        }
        // Checked after the model change; the selection is cleared only if it is this interface
        // link.
        if (this.getSelectionProvider().getSelectedObject() == ifaceLink) {
            this.getSelectionProvider().clearAllSelections();
        }
    }


    private void onConfigureNodePressed(@Nonnull RspecCanvasNode rspecCanvasNode) {
        // TODO does it still make sense this way?  Modal windows are OK for things that block, but not if looking at a model?
        eventBus.post(new ShowNodePropertiesEvent(rspecCanvasNode.getRspecNode(), modelRspecEditor, getScene().getWindow()));
    }

    private void onConfigureLinkPressed(@Nonnull FXRspecLink rspecLink) {
        // Same event-based hand-off as nodes, carrying the rspec link.
        eventBus.post(new ShowLinkPropertiesEvent(rspecLink, modelRspecEditor, getScene().getWindow()));
    }

    /**
     * Remove a node from the model.
     * @param rspecCanvasNode the node to remove
     */
    private void onDeleteNodePressed(@Nonnull RspecCanvasNode rspecCanvasNode) {
        // Deletes the rspec node from the model; the selection is cleared only if it still points
        // at this canvas node.
        model.deleteNode(rspecCanvasNode.getRspecNode());
        if (this.getSelectionProvider().getSelectedObject() == rspecCanvasNode) {
            this.getSelectionProvider().clearAllSelections();
        }
    }

    /**
     * Remove a link
     * @param rspecCanvasLink the link to remove
     */
    private void onDeleteLinkPressed(@Nonnull RspecCanvasLink rspecCanvasLink) {
        // Removes the whole rspec link regardless of how many interfaces it has.
        model.deleteLink(rspecCanvasLink.getRspecLink());
        if (this.getSelectionProvider().getSelectedObject() == rspecCanvasLink) {
            this.getSelectionProvider().clearAllSelections();
        }
    }

    /**
     * Override functionality when an item on the canvas is clicked
     * @param mouseEvent the event
     */
    @Override
    public void canvasItemOnMouseClicked(MouseEvent mouseEvent) {
        // The base handling runs first; each source type is then tested with its own if, and for
        // most types the item is selected before deciding what else to do.
        super.canvasItemOnMouseClicked(mouseEvent);

        // For nodes, links, channels, GTS nodes and address pools: a primary double-click opens
        // the editor; any other button, or any click with control held, shows the context menu; a
        // plain single primary click only selects. A control-held primary double-click matches the
        // first branch and opens the editor.
        if (mouseEvent.getSource() instanceof RspecCanvasNode) {
            RspecCanvasNode node = (RspecCanvasNode) mouseEvent.getSource();
            getSelectionProvider().setSelectedObject(node);

            if (mouseEvent.getButton() == MouseButton.PRIMARY && mouseEvent.getClickCount() == 2) {
                // properties dialog for node
                onConfigureNodePressed(node);
            } else if(mouseEvent.getButton() != MouseButton.PRIMARY || mouseEvent.isControlDown()) {
                // right-click or control-click  => context menu
                nodeContextMenu.show(node, mouseEvent.getScreenX(), mouseEvent.getScreenY());
            }
        }

        if (mouseEvent.getSource() instanceof RspecCanvasLink.LinkCenter) {
            // The click arrives on the link center, but the parent RspecCanvasLink is selected so
            // link menu actions receive the link itself.
            RspecCanvasLink link = ((RspecCanvasLink.LinkCenter)mouseEvent.getSource()).getRspecCanvasLink();
            getSelectionProvider().setSelectedObject(link);

            if (mouseEvent.getButton() == MouseButton.PRIMARY && mouseEvent.getClickCount() == 2) {
                // properties dialog for link
                onConfigureLinkPressed(link.getRspecLink());
            } else if(mouseEvent.getButton() != MouseButton.PRIMARY || mouseEvent.isControlDown()) {
                linkContextMenu.show(link.getLinkCenter(), mouseEvent.getScreenX(), mouseEvent.getScreenY());
            }

        }
        if (mouseEvent.getSource() instanceof RspecCanvasLink.InterfaceLink) {
            // Interface links have no editor; only a context-menu click selects them, and plain
            // primary clicks leave the selection unchanged here.
            if(mouseEvent.getButton() != MouseButton.PRIMARY || mouseEvent.isControlDown()) {
                RspecCanvasLink.InterfaceLink interfaceLink = (RspecCanvasLink.InterfaceLink) mouseEvent.getSource();
                getSelectionProvider().setSelectedObject(interfaceLink);
                linkInterfaceContextMenu.show(interfaceLink, mouseEvent.getScreenX(), mouseEvent.getScreenY());
            }
        }

        // Channels and address pools follow the node pattern, with their dialog factories as the
        // double-click action.
        if (mouseEvent.getSource() instanceof RspecChannelCanvasNode) {
            RspecChannelCanvasNode channelCanvasNode = (RspecChannelCanvasNode)mouseEvent.getSource();
            getSelectionProvider().setSelectedObject(channelCanvasNode);

            if (mouseEvent.getButton() == MouseButton.PRIMARY && mouseEvent.getClickCount() == 2) {
                // configure the channel
                onConfigureChannelPressed(channelCanvasNode.getChannel());
            } else if(mouseEvent.getButton() != MouseButton.PRIMARY || mouseEvent.isControlDown()) {
                channelContextMenu.show(channelCanvasNode, mouseEvent.getScreenX(), mouseEvent.getScreenY());
            }
        }

        // A double-click on a GTS node opens the GTS DSL editor through onEditGTSNodePressed.
        if (mouseEvent.getSource() instanceof RspecGTSNode) {
            RspecGTSNode gtsNode = (RspecGTSNode)mouseEvent.getSource();
            getSelectionProvider().setSelectedObject(gtsNode);

            if (mouseEvent.getButton() == MouseButton.PRIMARY && mouseEvent.getClickCount() == 2) {
                // edit gts
                onEditGTSNodePressed(gtsNode);
            } else if(mouseEvent.getButton() != MouseButton.PRIMARY || mouseEvent.isControlDown()) {
                gtsContextMenu.show(gtsNode, mouseEvent.getScreenX(), mouseEvent.getScreenY());
            }
        }
        
        if (mouseEvent.getSource() instanceof AddressPoolCanvasNode) {
            AddressPoolCanvasNode addressPoolCanvasNode = (AddressPoolCanvasNode)mouseEvent.getSource();
            getSelectionProvider().setSelectedObject(addressPoolCanvasNode);

            if (mouseEvent.getButton() == MouseButton.PRIMARY && mouseEvent.getClickCount() == 2) {
                // configure the addressPool
                onConfigureAddressPoolPressed(addressPoolCanvasNode.getAddressPool());
            } else if(mouseEvent.getButton() != MouseButton.PRIMARY || mouseEvent.isControlDown()) {
                addressPoolContextMenu.show(addressPoolCanvasNode, mouseEvent.getScreenX(), mouseEvent.getScreenY());
            }
        }
    }

    @Deprecated
    private boolean testForTestbedLinkSupport(FXRspecNode node) {
        // A node with no component manager is allowed with a warning instead of being refused.
        if(node.getComponentManagerId() == null) {
            LOG.warn("ComponentManagerId is null for node '{}'", node.getUniqueId());
            return true;
        }


        // The resource class is looked up only when the node names one; otherwise null is passed
        // on to the resource search.
        ResourceClass resourceClass = node.getResourceClassId()==null?
                null:config.getResourceClass(node.getResourceClassId());
        Resource resource = config.findBestResource(resourceClass, node, null);
        // No matching resource also counts as supported; a found resource passes if it allows
        // either ordinary or stitched links.
        if (resource == null)
            return true;
        else
            return resource.getAllowLinksOrDefault() || resource.getAllowStitchedLinksOrDefault();
    }

    /**
     * process a new link request:
     * - check if AM supports linking
     * - check if link is stitched
     * - add link to model
     * @param newCanvasLink link to request
     */
    @Override
    protected boolean processNewLinkRequest(NewCanvasLink newCanvasLink) {
        // Flow: checkNewLinkRequest (may show a dialog and refuse), rules for the involved nodes,
        // a stitched-link confirmation, then the model change for the endpoint combination, and
        // finally adjusting the link types of an extended link.
        LOG.trace("Received new link request between {} AND {}", newCanvasLink.getOrigin(), newCanvasLink.getTarget());

        if(!checkNewLinkRequest(newCanvasLink))
            return false;
        
        // Rules are built again from the same endpoint nodes that checkNewLinkRequest used.
        Resource.LinkInfoRules rules = getLinkRules(newCanvasLink);
        
        // Only asked when the link would be stitched given the rules' default type; closing the
        // dialog without a button gives an empty reply, which cancels like pressing Cancel.
        if (isStitchedLink(newCanvasLink, rules.getDefaultLinkType())) {
            Optional<ButtonType> reply = JFDialogs.create()
                    .title("Create stitched link?")
                    .message("Stitched links are dedicated L2 links between testbeds. If you run into trouble with this, always mention you are using stitched links when requesting help. Are you sure this is the type of link you want to create?")
                    .buttonTypes(ButtonType.YES, ButtonType.CANCEL)
                    .showConfirm();
            if(!reply.isPresent() || reply.get()!=ButtonType.YES) {
                LOG.trace("User cancelled new link because it is stitched");
                return false;
            }
        }

        LOG.trace("Received link request is OK!");

        // Set only when an existing link gains a node, so the link-type adjustment further down
        // applies to extended links and never to a brand-new node-to-node link.
        FXRspecLink extendedLink = null;
        
        if (newCanvasLink.getOrigin() instanceof RspecCanvasNode) {
            FXRspecNode originNode = ((RspecCanvasNode) newCanvasLink.getOrigin()).getRspecNode();
            if (newCanvasLink.getTarget() instanceof RspecCanvasNode) {
                FXRspecNode targetNode = ((RspecCanvasNode) newCanvasLink.getTarget()).getRspecNode();
                // A new node-to-node link gets exactly the default type, or an empty type list
                // when the rules give no default.
                FXRspecLink newLink = modelRspecEditor.addLink(originNode, targetNode);
                if(rules.getDefaultLinkType()!=null)
                    newLink.getLinkTypes().setAll(rules.getDefaultLinkType());
                else
                    newLink.getLinkTypes().clear();
                setStatus("Created a new link '"+newLink.getClientId()+"'");
            }
            else if (newCanvasLink.getTarget() instanceof RspecCanvasLink.LinkCenter) {
                extendedLink = ((RspecCanvasLink.LinkCenter) newCanvasLink.getTarget()).getRspecLink();
                // The editor reports whether the node was added; the status line changes only on
                // success, though the type adjustment below still runs.
                boolean success = modelRspecEditor.addLink(extendedLink, originNode);
                if (success) {
                    setStatus(String.format("Added node %s to existing link %s", originNode.getClientId(), extendedLink.getClientId()));
                }
            }
            else if(newCanvasLink.getTarget() instanceof RspecGTSNode) {
                //could have tested this earlier.
                return false;
            }
            else
                throw new RuntimeException("Unexpected type of target node: "+newCanvasLink.getTarget().getClass().getName());
        }
        else if(newCanvasLink.getOrigin() instanceof RspecCanvasLink.LinkCenter) {
            // A drag that starts at a link center and ends on a node is handled like node-to-link.
            extendedLink =((RspecCanvasLink.LinkCenter) newCanvasLink.getOrigin()).getRspecLink();
            if (newCanvasLink.getTarget() instanceof RspecCanvasNode) {
                FXRspecNode targetNode = ((RspecCanvasNode) newCanvasLink.getTarget()).getRspecNode();
                boolean success = modelRspecEditor.addLink(extendedLink, targetNode);
                if (success) {
                    setStatus(String.format("Added node %s to existing link %s", targetNode.getClientId(), extendedLink.getClientId()));
                }
            } else {
                // Two link centers are rejected; isLegalLink already refuses this pair.
                LOG.debug("Unsupported combination of items (2 link centers)");
                return false;
            }
        }
        else if(newCanvasLink.getOrigin() instanceof RspecGTSNode) {
            //could have tested this earlier.
            return false;
        }
        else {
            // A drag starting anywhere other than a node, link center or GTS node stops with an
            // exception.
            throw new RuntimeException("Unexpected type of origin node: "+newCanvasLink.getOrigin().getClass().getName());
        }
        
        
        // Links that already carry two or more types are left alone.
        if(extendedLink!=null && extendedLink.getLinkTypes().size()<2) {
            if(extendedLink.getLinkTypes().isEmpty()) {
                // An empty type list gets the default unless the rules allow no type; the Boolean
                // is compared to TRUE, so null counts as not allowed.
                if (rules.getAllowNoLinkType() != Boolean.TRUE && rules.getDefaultLinkType()!=null) {
                    extendedLink.getLinkTypes().add(rules.getDefaultLinkType());
                }
            }
            else {
                //If there is one link type, make sure it is an allowed one.
                if(rules.getAllowedLinkTypes()!=null && !rules.getAllowedLinkTypes().contains(extendedLink.getLinkTypes().get(0))) {
                    // Example: a link typed lan, rules allowing only vlan with default vlan,
                    // becomes typed vlan; if no default exists the disallowed type stays.
                    if(rules.getDefaultLinkType()!=null)
                        extendedLink.getLinkTypes().setAll(rules.getDefaultLinkType());
                }
            }
        }
        
        return false;
    }

    @Nonnull
    private List<FXRspecNode> getNewLinkNodes(@Nonnull NewCanvasLink newCanvasLink) {
        List<FXRspecNode> nodes = new ArrayList<>();
        
        if(newCanvasLink.getOrigin() instanceof RspecCanvasNode) {
            nodes.add(((RspecCanvasNode)newCanvasLink.getOrigin()).getRspecNode());
        } else if (newCanvasLink.getOrigin() instanceof RspecCanvasLink.LinkCenter) {
            FXRspecLink existingLink = ((RspecCanvasLink.LinkCenter)newCanvasLink.getOrigin()).getRspecLink();
            // Each interface contributes its node, so a node with two interfaces on the link
            // appears twice.
            nodes.addAll(existingLink.getInterfaces().stream().map(FXRspecInterface::getNode).collect(Collectors.toList()));
        } else {
            return Collections.emptyList();
        }
        
        if(newCanvasLink.getTarget() instanceof RspecCanvasNode) {
            nodes.add(((RspecCanvasNode)newCanvasLink.getTarget()).getRspecNode());
        } else if (newCanvasLink.getTarget() instanceof RspecCanvasLink.LinkCenter) {
            FXRspecLink existingLink = ((RspecCanvasLink.LinkCenter) newCanvasLink.getTarget()).getRspecLink();
            nodes.addAll(existingLink.getInterfaces().stream().map(FXRspecInterface::getNode).collect(Collectors.toList()));
        } else {
            return Collections.emptyList();
        }
        
        return nodes;
    }

    @Nonnull
    private Resource.LinkInfoRules getLinkRules(@Nonnull NewCanvasLink newCanvasLink) {
        // With no nodes a fixed fallback rule set built from literals is returned instead of
        // asking the matcher.
        List<FXRspecNode> nodes = getNewLinkNodes(newCanvasLink);
        if(nodes.isEmpty())
            return new Resource.LinkInfoRules(false, false, Collections.singletonList("lan"), null);
        return LinkInfoMatcher.findLinkInfoRules(config, nodes);
    }

    private boolean checkNewLinkRequest(@Nonnull NewCanvasLink newCanvasLink) {
        // No nodes, for example when a GTS node is an endpoint, refuses the link without any
        // dialog.
        List<FXRspecNode> nodes = getNewLinkNodes(newCanvasLink);
        if(nodes.isEmpty())
            return false;

        Resource.LinkInfoRules rules = LinkInfoMatcher.findLinkInfoRules(config, nodes);
        boolean isStitchedLink = isStitchedLink(newCanvasLink, rules.getDefaultLinkType());

        // Only an explicit TRUE accepts directly; FALSE or null leads to the warning dialog below.
        if(rules.getAllowLink() == Boolean.TRUE)
            return true;

        // Names each endpoint testbed for the message: a missing component manager gives unknown
        // testbed, a known server gives its name, and anything else gives the raw URN, all joined
        // with a plus sign.
        String testbedsString = nodes.stream()
                .map(FXRspecNode::getComponentManagerId)
                .map((cid)-> {
                    if (cid == null)
                        return "unknown testbed";
                    Server server = authorityFinder.findByUrn(cid, AuthorityFinder.Purpose.STITCHING);
                    return server == null ? cid.toString() : server.getName();
                })
                .collect(Collectors.joining(" + "));

        // Example: a stitched request between an unnamed node and a URN no server matches reads
        // stitched link not supported for unknown testbed plus that URN.
        String failReason = (isStitchedLink ? "stitched " : "") + "link not supported for " + testbedsString;

        // Custom button types so the answer can be compared by identity below.
        ButtonType doNotAdd = new ButtonType("Don't Add Link", ButtonBar.ButtonData.NO);
        ButtonType addAnyWay = new ButtonType("Add Link Anyway", ButtonBar.ButtonData.YES);

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, failReason+" \nIt is best not to add this link.\n\nIf you know what you are doing you can add it anyway.",
                doNotAdd, addAnyWay);
        alert.setHeaderText("Link not supported");
        alert.setTitle("Link not supported");
        alert.setResizable(true);
        alert.getDialogPane().setPrefSize(480, 200);
        // Blocks until answered; closing the dialog gives an empty result, which is treated the
        // same as choosing not to add.
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == addAnyWay) {
            setStatus("Will add link despite the fact that it is not supported.");
        } else {
            assert !result.isPresent() || result.get() == doNotAdd;
            setStatus("Cannot add link: "+failReason);
            return false;
        }

        return true;
    }

    /**
     * @deprecated link support is now checked using LinkInfoRules.
     * @param canvasNode the node to check
     * @param isStitchedLink is the link a stitched link?
     * @return true if OK, false if link should not be added
     */
    @Deprecated
    private boolean processNodeOfNewLinkRequest(RspecCanvasNode canvasNode, boolean isStitchedLink) {
        // First check: the node's testbed must allow links at all; a refusal shows a non-blocking
        // warning and the link is refused outright.
        if(!testForTestbedLinkSupport(canvasNode.getRspecNode())) {
            String testbedName;
            // A node without component manager is shown as testbed; otherwise the stitching
            // authority's name is used, falling back to the URN string.
            if(canvasNode.getRspecNode().getComponentManagerId()==null)
                testbedName = "testbed";
            else {
                Server server = authorityFinder.findByUrn(canvasNode.getRspecNode().getComponentManagerId(), AuthorityFinder.Purpose.STITCHING);
                testbedName = server == null ? canvasNode.getRspecNode().getComponentManagerId().toString() : server.getName();
            }
            Alert alert = new Alert(Alert.AlertType.WARNING, String.format("'%s' does not support links.", testbedName));
            alert.setHeaderText("Cannot add link");
            alert.setTitle("Cannot add link");
            alert.show();
            setStatus(String.format("Cannot add link. '%s' does not support links.", testbedName));
            return false;
        }

        // Second check, only for stitched links: a testbed without stitching support leads to a
        // blocking dialog where the user may still add the link.
        if (isStitchedLink && !supportsStitching(canvasNode)) {
            String testbedName;
            if(canvasNode.getRspecNode().getComponentManagerId()==null)
                testbedName = "testbed";
            else {
                Server server = authorityFinder.findByUrn(canvasNode.getRspecNode().getComponentManagerId(), AuthorityFinder.Purpose.STITCHING);
                testbedName = server == null ? canvasNode.getRspecNode().getComponentManagerId().toString() : server.getName();
            }

            ButtonType doNotAdd = new ButtonType("Don't Add Link", ButtonBar.ButtonData.NO);
            ButtonType addAnyWay = new ButtonType("Add Link Anyway", ButtonBar.ButtonData.YES);

            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, String.format("'%s' does not support stitched links. " +
                    "It is best not to add this link. If you know what you are doing you can go further.", testbedName),
                    doNotAdd, addAnyWay);
            alert.setHeaderText("Cannot add link");
            alert.setTitle("Cannot add link");
            alert.setResizable(true);
            alert.getDialogPane().setPrefSize(480, 200);
            // An empty result from closing the dialog counts as not adding, like the explicit no
            // button.
            Optional<ButtonType> result = alert.showAndWait();
            if (result.isPresent() && result.get() == addAnyWay) {
                setStatus(String.format("Will add link despite the fact that '%s' does not support stitched links.", testbedName));
            } else {
                assert !result.isPresent() || result.get() == doNotAdd;
                setStatus(String.format("Cannot add link. '%s' does not support stitched links.", testbedName));
                return false;
            }
        }
        return true;
    }
    
    private boolean supportsStitching(RspecCanvasNode node) {
        // No component manager means no stitching support.
        if(node.getRspecNode().getComponentManagerId()==null)
            return false;
        Server server = authorityFinder.findByUrn(node.getRspecNode().getComponentManagerId(), AuthorityFinder.Purpose.STITCHING);
        assert server != null;
        // A URN the finder does not resolve is also treated as not supporting stitching.
        if(server==null)
            return false;
        // Support is decided solely by the server's stitching feature flag.
        return server.hasFlag(Server.Flag.featureStitching);
    }

    @Nullable
    public List<Server> getAddressPoolEnabledServers() {
        // Returns a new list, possibly empty, of the known servers that have the IPv4 address pool
        // feature flag.
        return testbedInfoSource.getServers().stream()
                .filter((server -> server.hasFlag(Server.Flag.featureIPv4AddressPool)))
                .collect(Collectors.toList());
    }

    /**
     * Implement Copy of an existing node in the canvas
     * @param originalCanvasNode the selected node that has to be copied
     * @return CanvasNode that was added
     */
    @Override
    protected CanvasNode addCopyOfNodeToCanvas(CanvasNode originalCanvasNode) {
        // Anything other than an RspecCanvasNode yields null, meaning nothing was copied.
        if (!(originalCanvasNode instanceof RspecCanvasNode)) {
            // Only FXRspecNodes can be copied
            return null;
        }

        RspecCanvasNode originalRspecCanvasNode = (RspecCanvasNode) originalCanvasNode;

        // Copied without its interfaces; the loop below rebuilds them so links gain proper
        // interfaces for the copy.
        FXRspecNode newRspecNode = rspecFactory.copyNode(model, originalRspecCanvasNode.getRspecNode(), RspecNode.InterfaceCopyMethod.NO_COPY);

        // Renamed through the editor with the model's next free node name, so the copy does not
        // share the original's client id.
        modelRspecEditor.updateNodeClientId(newRspecNode, model.nextNodeName());
        // Shifted 15 in both directions, e.g. from (100, 40) to (115, 55), so the copy does not
        // hide the original.
        newRspecNode.setEditorX(newRspecNode.getEditorX() + 15);
        newRspecNode.setEditorY(newRspecNode.getEditorY() + 15);

        // The node joins the model before its interfaces are added, and is in the model when the
        // binding is asked for its canvas node at the end.
        model.getNodes().add(newRspecNode);
        
        for (FXRspecInterface originalIface : originalRspecCanvasNode.getRspecNode().getInterfaces()) {
            // A bound interface makes the copy join the same link, so a node on links L1 and L2
            // yields a copy also on L1 and L2; an unbound interface becomes a new unbound
            // interface on the copy.
            if (originalIface.isLinkBound()) {
                LOG.info("Duplicating interface {} of {} to {} into new node {}",
                        originalIface.getUniqueId(),
                        originalRspecCanvasNode.getRspecNode().getUniqueId(),
                        originalIface.getLink().getUniqueId(),
                        newRspecNode.getUniqueId());
                modelRspecEditor.addLink(originalIface.getLink(), newRspecNode);
            } else {
                LOG.info("Duplicating unbound interface {} of {} into new node {}",
                        originalIface.getUniqueId(),
                        originalRspecCanvasNode.getRspecNode().getUniqueId(),
                        newRspecNode.getUniqueId());
                modelRspecEditor.addUnboundInterface(newRspecNode);
            }
        }

        return binding.getRspecCanvasNode(newRspecNode);
    }

    /**
     * Override to check if a new canvaslink should be accepted.
     * @param newCanvasLink link to check
     * @return true if OK, false if not
     */
    @Override
    public boolean isLegalLink(NewCanvasLink newCanvasLink) {
        // Half-drawn links, with an end not yet over a target, are never legal.
        if(!newCanvasLink.isLinkComplete()) {
            LOG.trace("Requested link is not complete");
            return false;
        }
        
        if (newCanvasLink.getOrigin() instanceof RspecCanvasNode ) {
            FXRspecNode originNode = ((RspecCanvasNode) newCanvasLink.getOrigin()).getRspecNode();
            if (newCanvasLink.getTarget() instanceof RspecCanvasNode) {
                FXRspecNode targetNode = ((RspecCanvasNode) newCanvasLink.getTarget()).getRspecNode();
                // The only node-to-node restriction is that both ends differ; two distinct nodes
                // are always legal here, and testbed support is checked later in
                // processNewLinkRequest.
                if(originNode==targetNode) {
                    LOG.trace("Origin and target-node cannot be identical.");
                    return false;
                }
                return true;
            }
            else if (newCanvasLink.getTarget() instanceof RspecCanvasLink.LinkCenter) {
                FXRspecLink targetLink = ((RspecCanvasLink.LinkCenter) newCanvasLink.getTarget()).getRspecLink();
                // An existing stitched link cannot gain nodes, nor can a node whose addition would
                // make the link stitched, nor a node already on the link.
                if(targetLink.isStitched(testbedInfoSource)) {
                    LOG.trace("Cannot add node to a stitched link");
                    return false;
                }
                if (isStitchedLink(newCanvasLink)) {
                    LOG.trace("Cannot add node from different AM to existing link");
                    return false;
                }
                if(targetLink.getInterfaceForNode(originNode)!=null) {
                    LOG.trace("Node already has an interface on the requested link.");
                    return false;
                }
                return true;
            }
            else {
                // Node-to-GTS counts as legal here, while processNewLinkRequest returns false for
                // that pair without touching the model.
                assert newCanvasLink.getTarget() instanceof RspecGTSNode;
                return true;
            }
        }
        else if (newCanvasLink.getOrigin() instanceof RspecCanvasLink.LinkCenter) {
            FXRspecLink originLink = ((RspecCanvasLink.LinkCenter) newCanvasLink.getOrigin()).getRspecLink();
            // Starting from a link center applies the same checks as node-to-link; link-to-link
            // and link-to-GTS are refused.
            if (originLink.isStitched(testbedInfoSource)) {
                LOG.trace("Cannot add node to a stitched link");
                return false;
            }
            if (newCanvasLink.getTarget() instanceof RspecCanvasNode) {
                FXRspecNode targetNode = ((RspecCanvasNode) newCanvasLink.getTarget()).getRspecNode();
                if (isStitchedLink(newCanvasLink)) {
                    LOG.trace("Cannot add node from different AM to existing link");
                    return false;
                }
                if(originLink.getInterfaceForNode(targetNode)!=null) {
                    LOG.trace("Node already has an interface on the requested link.");
                    return false;
                }
                return true;
            }
            else if (newCanvasLink.getTarget() instanceof RspecCanvasLink.LinkCenter) {
                LOG.trace("Cannot link two links together!");
                return false;
            }
            else {
                assert newCanvasLink.getTarget() instanceof RspecGTSNode;
                LOG.trace("Cannot connect a link and a GTS port");
                return false;
            }
        }
        else {
            // A drag starting at a GTS node is never legal.
            assert newCanvasLink.getOrigin() instanceof RspecGTSNode;
            return false;
        }

    }

    public boolean isStitchedLink(@Nonnull NewCanvasLink newCanvasLink) {
        // Passing no default type skips the default-type check that applies when both ends are
        // nodes.
        return isStitchedLink(newCanvasLink, null);
    }

    public boolean isStitchedLink(@Nonnull NewCanvasLink newCanvasLink, @Nullable String defaultLinkType) {
        // Decides by comparing the testbeds of the two ends: a node end uses its own component
        // manager, a link end uses the component manager of the node on the link's first
        // interface. Any missing URN, GTS end or empty link means not stitched.
        if (!newCanvasLink.isLinkComplete()) {
            return false;
        }
        
        // Stays true only when both ends are nodes, i.e. a brand-new link rather than an
        // extension.
        boolean newLink = true;
        
        GeniUrn originComponentManagerId;
        
        if (newCanvasLink.getOrigin() instanceof RspecCanvasNode) {
            FXRspecNode originNode = ((RspecCanvasNode) newCanvasLink.getOrigin()).getRspecNode();
            if(originNode.getComponentManagerId()==null)
                return false;
            originComponentManagerId = originNode.getComponentManagerId();
        } else {
            if(!(newCanvasLink.getOrigin() instanceof RspecCanvasLink.LinkCenter)) {
                assert newCanvasLink.getOrigin() instanceof RspecGTSNode;
                return false;
            }
            newLink = false;
            FXRspecLink originLink = ((RspecCanvasLink.LinkCenter) newCanvasLink.getOrigin()).getRspecLink();

            // Without assertions enabled, the emptiness check below returns false for a link with
            // no interfaces.
            assert originLink.getInterfaces().size() > 0;
            if(originLink.getInterfaces().isEmpty())
                return false;
            
            FXRspecNode node = originLink.getInterfaces().get(0).getNode();
            if(node == null || node.getComponentManagerId()==null)
                return false;
            originComponentManagerId = node.getComponentManagerId();
            // Since && binds tighter than ||, this reads: more than one type, or exactly one type
            // other than lan or vlan (ignoring case). Such links are never treated as stitched; an
            // untyped link passes.
            if (originLink.getLinkTypes().size() > 1
                    || originLink.getLinkTypes().size()==1
                    && !originLink.getLinkTypes().get(0).equalsIgnoreCase("lan") 
                    && !originLink.getLinkTypes().get(0).equalsIgnoreCase("vlan"))
                return false;
        }

        GeniUrn targetComponentManagerId;
        if (newCanvasLink.getTarget() instanceof RspecCanvasNode) {
            FXRspecNode targetNode = ((RspecCanvasNode) newCanvasLink.getTarget()).getRspecNode();
            if(targetNode.getComponentManagerId()==null)
                return false;
            targetComponentManagerId = targetNode.getComponentManagerId();
        } else {
            if(!(newCanvasLink.getTarget() instanceof RspecCanvasLink.LinkCenter)) {
                assert newCanvasLink.getTarget() instanceof RspecGTSNode;
                return false;
            }
            newLink = false;
            
            FXRspecLink targetLink = ((RspecCanvasLink.LinkCenter) newCanvasLink.getTarget()).getRspecLink();
            
            assert targetLink.getInterfaces().size() > 0;
            if(targetLink.getInterfaces().isEmpty())
                return false;

            FXRspecNode node = targetLink.getInterfaces().get(0).getNode();
            if(node == null || node.getComponentManagerId()==null)
                return false;
            targetComponentManagerId = node.getComponentManagerId();
                // Same type rule for a link at the target end.
                if (targetLink.getLinkTypes().size() > 1
                        || targetLink.getLinkTypes().size() == 1
                        && !targetLink.getLinkTypes().get(0).equalsIgnoreCase("lan")
                        && !targetLink.getLinkTypes().get(0).equalsIgnoreCase("vlan"))
                    return false;
        }

        if(newLink) {
            // A new link whose default type is set to something other than lan or vlan is not
            // stitched; here the comparison is case-sensitive.
            if(defaultLinkType !=null && !defaultLinkType.equals("lan") && !defaultLinkType.equals("vlan")) {
                return false;
            }
        }

        assert originComponentManagerId!=null;
        assert targetComponentManagerId!=null;

        // Both ends are resolved to their create-sliver authority so that different component
        // manager URNs under one authority compare as the same testbed.
        Server originAuth = authorityFinder.findByUrn(originComponentManagerId, AuthorityFinder.Purpose.CREATE_SLIVER);
        Server targetAuth = authorityFinder.findByUrn(targetComponentManagerId, AuthorityFinder.Purpose.CREATE_SLIVER);

        if (originAuth != null && targetAuth != null) {
            // Stitched when the two authorities' default component managers differ; e.g. two URNs
            // resolving to one server give false.
            return !Objects.equals(originAuth.getDefaultComponentManagerAsGeniUrn(), targetAuth.getDefaultComponentManagerAsGeniUrn());
        } else {
            if(originAuth==null)
                LOG.warn("Could not find authority for "+originComponentManagerId+" -> falling back to comparing URNs");
            if(targetAuth==null)
                LOG.warn("Could not find authority for "+targetComponentManagerId+" -> falling back to comparing URNs");
            // If either authority is unknown, the raw component manager URNs decide instead.
            return !Objects.equals(originComponentManagerId, targetComponentManagerId);
        }
    }

    /**
     * Return our editor object
     * @return our editor object
     */
    public ModelRspecEditor getEditor() {
        // The editor passed in at construction.
        return modelRspecEditor;
    }

    /**
     * Return the model of this diagram (gets the model from the editor)
     * @return the model
     */
    public FXModelRspec getModel() {
        // The model cached from the editor at construction.
        return model;
    }

}
