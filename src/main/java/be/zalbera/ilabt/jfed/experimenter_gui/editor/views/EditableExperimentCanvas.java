/*
 * Presents an editable RSpec experiment on a canvas and turns clicks, context-menu choices and
 * drag-to-connect requests into edits of a shared FXModelRspec. Most edits go through
 * ModelRspecEditor, and deletions call the model directly. The constructor builds one context menu
 * per kind of canvas item. Each menu action, and deleteSelectedItem, reads its target from the
 * selection provider, so canvasItemOnMouseClicked selects an item before showing its menu.
 * isLegalLink and isStitchedLink judge a proposed connection from the endpoints' component manager
 * URNs and the known authorities, and processNewLinkRequest asks the user before it adds the link.
 * Property dialogs for nodes and links, and the GTS editor, are opened by posting events on the
 * EventBus.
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
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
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
 * Handles six kinds of canvas item: RspecCanvasNode, the link centre and interface links of
 * RspecCanvasLink, channel nodes, GTS nodes and address pool nodes. Any other selected item is
 * only logged when a delete is requested.
 */
public class EditableExperimentCanvas extends AbstractEditableCanvas {
    private static final Logger LOG = LoggerFactory.getLogger(EditableExperimentCanvas.class);

    /**
     * Performs the edits that need more than a removal: adding links and unbound interfaces,
     * renaming copied nodes, converting links to impairment bridges and reconciling GTS VLANs.
     */
    private final ModelRspecEditor modelRspecEditor;
    private final TestbedInfoSource testbedInfoSource;
    private final AuthorityFinder authorityFinder;
    private final JFedGuiConfig config;
    /**
     * Taken from the editor once at construction. Node, link, address pool and GTS deletions and
     * node copies act on this reference, while onDeleteChannelPressed asks the editor for its
     * model again.
     */
    private final FXModelRspec model;
    /**
     * Built with this canvas so that model elements get matching canvas items;
     * addCopyOfNodeToCanvas asks it for the canvas node created for a freshly added RSpec node.
     */
    private final ModelRspecToCanvasBinding binding;

    /**
     * Each menu is built once and reused. Its actions act on whatever is selected when the item is
     * chosen, not on a node captured when the menu was opened.
     */
    private final ContextMenu nodeContextMenu;
    private final ContextMenu linkContextMenu;
    private final ContextMenu linkInterfaceContextMenu;
    private final ContextMenu channelContextMenu;
    private final ContextMenu gtsContextMenu;
    private final ContextMenu addressPoolContextMenu;

    private final FXRspecFactory rspecFactory = FXRspecFactory.getInstance();

    /**
     * Both dialog factories get the canvas window as owner and the shared model, and each returns
     * the dialog's boolean result to the caller.
     */
    private final ChannelPropertiesDialogFactory channelPropertiesDialogFactory;
    private final AddressPoolPropertiesDialogFactory addressPoolPropertiesDialogFactory;

    /**
     * Used only to post show-editor and show-properties events; this class never subscribes to it.
     */
    private final EventBus eventBus;

    public EditableExperimentCanvas(ModelRspecEditor modelRspecEditor, JFedGuiConfig config,
                                    CanvasNodeFactory canvasNodeFactory,
                                    TestbedInfoSource testbedInfoSource, AuthorityFinder authorityFinder,
                                    ChannelPropertiesDialogFactory channelPropertiesDialogFactory,
                                    AddressPoolPropertiesDialogFactory addressPoolPropertiesDialogFactory,
                                    EventBus eventBus) {
        super();
        this.modelRspecEditor = modelRspecEditor;

        this.testbedInfoSource = testbedInfoSource;
        this.authorityFinder = authorityFinder;
        this.config = config;
        this.model = modelRspecEditor.getModelRspec();
        // The binding receives the editor's model and this canvas, so it is created after the
        // model field is set.
        this.binding = new ModelRspecToCanvasBinding(modelRspecEditor.getModelRspec(), this, config, canvasNodeFactory);
        this.channelPropertiesDialogFactory = channelPropertiesDialogFactory;
        this.addressPoolPropertiesDialogFactory = addressPoolPropertiesDialogFactory;
        this.eventBus = eventBus;

        this.nodeContextMenu = new ContextMenu();
        MenuItem configureItem = new MenuItem("Configure node", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.PENCIL));
        configureItem.setOnAction(event -> {
            // The assert only runs when assertions are enabled; the null check below is what skips
            // a missing selection.
            assert getSelectionProvider().getSelectedObject() instanceof RspecCanvasNode;
            RspecCanvasNode rspecCanvasNode = (RspecCanvasNode) getSelectionProvider().getSelectedObject();
            if (rspecCanvasNode != null) onConfigureNodePressed(rspecCanvasNode);
        });
        nodeContextMenu.getItems().add(configureItem);
        MenuItem deleteItem = new MenuItem("Delete", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TIMES));
        deleteItem.setOnAction(event -> {
            assert getSelectionProvider().getSelectedObject() instanceof RspecCanvasNode;
            RspecCanvasNode rspecCanvasNode = (RspecCanvasNode) getSelectionProvider().getSelectedObject();
            if (rspecCanvasNode != null) onDeleteNodePressed(rspecCanvasNode);
        });
        nodeContextMenu.getItems().add(deleteItem);

        // The link menu works on the RspecCanvasLink that the click handler selects for a clicked
        // link centre. Its actions hand the underlying FXRspecLink to the configure and impairment
        // handlers.
        this.linkContextMenu = new ContextMenu();
        MenuItem configureLinkItem = new MenuItem("Configure link", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.PENCIL));
        configureLinkItem.setOnAction(event -> {
            assert getSelectionProvider().getSelectedObject() instanceof RspecCanvasLink;
            RspecCanvasLink rspecCanvasLink = (RspecCanvasLink) getSelectionProvider().getSelectedObject();
            if (rspecCanvasLink != null) onConfigureLinkPressed(rspecCanvasLink.getRspecLink());
        });
        linkContextMenu.getItems().add(configureLinkItem);
        MenuItem impairLinkItem = new MenuItem("Add impairment bridge to link", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.EXPAND));
        impairLinkItem.setOnAction(event -> {
            assert getSelectionProvider().getSelectedObject() instanceof RspecCanvasLink;
            RspecCanvasLink rspecCanvasLink = (RspecCanvasLink) getSelectionProvider().getSelectedObject();
            if (rspecCanvasLink != null) convertLinkToImpairmentBridge(rspecCanvasLink.getRspecLink());
        });
        linkContextMenu.getItems().add(impairLinkItem);
        MenuItem linkDeleteItem = new MenuItem("Delete", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TIMES));
        linkDeleteItem.setOnAction(event -> {
            assert getSelectionProvider().getSelectedObject() instanceof RspecCanvasLink;
            RspecCanvasLink rspecCanvasLink = (RspecCanvasLink) getSelectionProvider().getSelectedObject();
            if (rspecCanvasLink != null) onDeleteLinkPressed(rspecCanvasLink);
        });
        linkContextMenu.getItems().add(linkDeleteItem);

        this.linkInterfaceContextMenu = new ContextMenu();
        MenuItem linkInterfaceDeleteItem = new MenuItem("Delete", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TIMES));
        linkInterfaceDeleteItem.setOnAction(event -> {
            // Interface links come from their own selection getter rather than getSelectedObject,
            // although the click handler stores them through setSelectedObject.
            RspecCanvasLink.InterfaceLink ifaceLink = getSelectionProvider().getSelectedInterfaceLink();
            assert ifaceLink != null;
            onDeleteLinkInterfacePressed(ifaceLink);
        });
        linkInterfaceContextMenu.getItems().add(linkInterfaceDeleteItem);

        this.channelContextMenu = new ContextMenu();
        MenuItem configureChannelMenuItem = new MenuItem("Configure channel", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.PENCIL));
        configureChannelMenuItem.setOnAction(event -> {
            // Channel, GTS and address pool actions use typed getters of the selection provider.
            // Each handler then works on the model element the canvas item wraps.
            RspecChannelCanvasNode rspecChannelCanvasNode = getSelectionProvider().getSelectedChannel();
            onConfigureChannelPressed(rspecChannelCanvasNode.getChannel());
        });
        channelContextMenu.getItems().add(configureChannelMenuItem);
        MenuItem channelDeleteItem = new MenuItem("Delete", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TIMES));
        channelDeleteItem.setOnAction(event -> {
            RspecChannelCanvasNode rspecChannelCanvasNode = getSelectionProvider().getSelectedChannel();
            onDeleteChannelPressed(rspecChannelCanvasNode);
        });
        channelContextMenu.getItems().add(channelDeleteItem);

        this.gtsContextMenu = new ContextMenu();
        MenuItem editGtsMenuItem = new MenuItem("Edit", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.PENCIL));
        editGtsMenuItem.setOnAction(event -> {
            RspecGTSNode rspecGTSNode = getSelectionProvider().getSelectedGTSNode();
            onEditGTSNodePressed(rspecGTSNode);
        });
        gtsContextMenu.getItems().add(editGtsMenuItem);
        MenuItem gtsDeleteItem = new MenuItem("Delete", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TIMES));
        gtsDeleteItem.setOnAction(event -> {
            RspecGTSNode rspecGTSNode = getSelectionProvider().getSelectedGTSNode();
            onDeleteGTSNodePressed(rspecGTSNode);
        });
        gtsContextMenu.getItems().add(gtsDeleteItem);

        this.addressPoolContextMenu = new ContextMenu();
        MenuItem configureMenuItem = new MenuItem("Configure address pool", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.PENCIL));
        configureMenuItem.setOnAction(event -> {
            AddressPoolCanvasNode addressPoolCanvasNode = getSelectionProvider().getSelectedAddressPool();
            onConfigureAddressPoolPressed(addressPoolCanvasNode.getAddressPool());
        });
        addressPoolContextMenu.getItems().add(configureMenuItem);
        MenuItem addressPoolDeleteItem = new MenuItem("Delete", GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TIMES));
        addressPoolDeleteItem.setOnAction(event -> {
            AddressPoolCanvasNode addressPoolCanvasNode = getSelectionProvider().getSelectedAddressPool();
            onDeleteAddressPoolPressed(addressPoolCanvasNode);
        });
        addressPoolContextMenu.getItems().add(addressPoolDeleteItem);
    }


    /**
     * Wraps the GTS testbed type's name and DSL in an EditableGtsDsl and posts it in a
     * ShowGTSEditorEvent. Nothing in the model changes until that object's save is called by
     * whoever shows the editor.
     */
    private void onEditGTSNodePressed(@Nonnull RspecGTSNode rspecGTSNode) {
        FXGeantTestbedType gtt = rspecGTSNode.getGeantTestbedType();
        EditableGtsDsl editableGtsDsl = new EditableGtsDsl(gtt.getName(), gtt.getDsl()) {
            @Override
            protected void save(String name, String dsl) {
                // The base save runs first. The edited name and DSL are then copied back into the
                // same FXGeantTestbedType captured from the canvas node.
                super.save(name, dsl);
                gtt.setName(name);
                gtt.setDsl(dsl);
                // Runs after the DSL is stored, so the editor's VLAN check sees the edited DSL and
                // not the old one.
                modelRspecEditor.checkForGtsToRspecVlans(gtt);
            }
        };
        eventBus.post(new ShowGTSEditorEvent(editableGtsDsl));
    }

    private void onDeleteGTSNodePressed(@Nonnull RspecGTSNode rspecGTSNode) {
        // Only the model changes here, and the selection is not cleared, unlike the other delete
        // handlers.
        model.deleteGeantTestbedType(rspecGTSNode.getGeantTestbedType());
    }

    private void onDeleteChannelPressed(@Nonnull RspecChannelCanvasNode rspecChannelCanvasNode) {
        // The selection is compared by identity and cleared only if this exact canvas item is
        // still selected, so the canvas does not keep a removed item selected.
        modelRspecEditor.getModelRspec().deleteChannel(rspecChannelCanvasNode.getChannel());
        if (getSelectionProvider().getSelectedObject() == rspecChannelCanvasNode) getSelectionProvider().clearAllSelections();
    }

    /**
     * Returns the dialog factory's result. getScene() must be non-null, so the canvas has to be
     * shown in a scene before this is called.
     */
    public boolean onConfigureChannelPressed(@Nonnull FXRspecChannel channel) {
        return channelPropertiesDialogFactory.showChannelPropertiesDialog(getScene().getWindow(), channel, model);
    }

    /**
     * Same contract as onConfigureChannelPressed: the canvas window owns the dialog, and the
     * shared model is passed along with the pool.
     */
    public boolean onConfigureAddressPoolPressed(@Nonnull FXAddressPool addressPool) {
        return addressPoolPropertiesDialogFactory.showAddressPoolPropertiesDialog(getScene().getWindow(), addressPool, model);
    }

    private void onDeleteAddressPoolPressed(@Nonnull AddressPoolCanvasNode addressPoolCanvasNode) {
        model.deleteAddressPool(addressPoolCanvasNode.getAddressPool());
        if (getSelectionProvider().getSelectedObject() == addressPoolCanvasNode) getSelectionProvider().clearAllSelections();
    }

    /**
     * Dispatches on the runtime type of the selected item, checked in a fixed order, so the first
     * matching instanceof branch decides which delete handler runs.
     */
    @Override
    protected void deleteSelectedItem() {
        if (getSelectionProvider().getSelectedObject() instanceof RspecCanvasNode) {
            onDeleteNodePressed((RspecCanvasNode)getSelectionProvider().getSelectedObject());
        } else if (getSelectionProvider().getSelectedObject() instanceof RspecCanvasLink) {
            onDeleteLinkPressed((RspecCanvasLink)getSelectionProvider().getSelectedObject());
        } else if (getSelectionProvider().getSelectedObject() instanceof RspecCanvasLink.InterfaceLink) {
            onDeleteLinkInterfacePressed((RspecCanvasLink.InterfaceLink)getSelectionProvider().getSelectedObject());
        } else if (getSelectionProvider().getSelectedObject() instanceof RspecChannelCanvasNode) {
            onDeleteChannelPressed((RspecChannelCanvasNode) getSelectionProvider().getSelectedObject());
        } else if (getSelectionProvider().getSelectedObject() instanceof RspecGTSNode) {
            onDeleteGTSNodePressed((RspecGTSNode) getSelectionProvider().getSelectedObject());
        } else if (getSelectionProvider().getSelectedObject() instanceof AddressPoolCanvasNode) {
            onDeleteAddressPoolPressed((AddressPoolCanvasNode) getSelectionProvider().getSelectedObject());
        } else if (getSelectionProvider().getSelectedObject() != null) {
            LOG.warn("I don't know how to remove {}", getSelectionProvider().getSelectedObject());
        }
    }

    /**
     * Replaces a point-to-point link with a DelayRspecNode through the editor, then opens that
     * node's properties via a ShowNodePropertiesEvent.
     */
    private void convertLinkToImpairmentBridge(@Nonnull FXRspecLink rspecLink) {
        // Example: a link with three interfaces is refused with a warning. A link with two
        // interfaces goes on to the conversion, and so does one with zero or one, since only the
        // count above two is tested here.
        if (rspecLink.getInterfaces().size() > 2) {
            JFDialogs.create().owner(this).message("An impairment bridge can only be added on a link between two nodes!").masthead("Unsupported operation").showWarning();
            return;
        }

        DelayRspecNode delayRspecNode = modelRspecEditor.convertLinkToImpairmentBridge(rspecLink);
        // The event carries the node returned by the editor, so the properties dialog opens on the
        // bridge node rather than on the removed link.
        eventBus.post(new ShowNodePropertiesEvent(delayRspecNode, modelRspecEditor, getScene().getWindow()));
    }

    /**
     * Removes one endpoint of a link, and removes the whole link when that would leave fewer than
     * two endpoints.
     */
    private void onDeleteLinkInterfacePressed(@Nonnull RspecCanvasLink.InterfaceLink ifaceLink) {
        // Example: with two interfaces the link would keep a single endpoint, so model.deleteLink
        // removes it entirely. With three, only this interface is deleted and two remain.
        if (ifaceLink.getRspecInterface().getLink().getInterfaces().size() <= 2) {
            model.deleteLink(ifaceLink.getRspecInterface().getLink());
        } else {
            ifaceLink.getRspecInterface().delete();
        }
        if (getSelectionProvider().getSelectedObject() == ifaceLink) getSelectionProvider().clearAllSelections();
    }

    /**
     * Node and link properties are not edited here: a ShowNodePropertiesEvent or
     * ShowLinkPropertiesEvent carries the item, the editor and the canvas window to whoever
     * listens on the bus.
     */
    private void onConfigureNodePressed(@Nonnull RspecCanvasNode rspecCanvasNode) {
        eventBus.post(new ShowNodePropertiesEvent(rspecCanvasNode.getRspecNode(), modelRspecEditor, getScene().getWindow()));
    }

    private void onConfigureLinkPressed(@Nonnull FXRspecLink rspecLink) {
        eventBus.post(new ShowLinkPropertiesEvent(rspecLink, modelRspecEditor, getScene().getWindow()));
    }

    private void onDeleteNodePressed(@Nonnull RspecCanvasNode rspecCanvasNode) {
        // Deletes the RSpec node from the model; the selection check below uses identity with the
        // canvas item, as in the other delete handlers.
        model.deleteNode(rspecCanvasNode.getRspecNode());
        if (getSelectionProvider().getSelectedObject() == rspecCanvasNode) getSelectionProvider().clearAllSelections();
    }

    private void onDeleteLinkPressed(@Nonnull RspecCanvasLink rspecCanvasLink) {
        // Removes the link from the model as a whole, regardless of how many interfaces it has.
        model.deleteLink(rspecCanvasLink.getRspecLink());
        if (getSelectionProvider().getSelectedObject() == rspecCanvasLink) getSelectionProvider().clearAllSelections();
    }

    @Override
    public void canvasItemOnMouseClicked(MouseEvent mouseEvent) {
        super.canvasItemOnMouseClicked(mouseEvent);
        if (mouseEvent.getSource() instanceof RspecCanvasNode) {
            RspecCanvasNode node = (RspecCanvasNode)mouseEvent.getSource();
            getSelectionProvider().setSelectedObject(node);
            // Primary double click is tested first, so a Ctrl-held double click configures rather
            // than opening the menu. A plain single primary click only selects the node.
            if (mouseEvent.getButton() == MouseButton.PRIMARY && mouseEvent.getClickCount() == 2) {
                onConfigureNodePressed(node);
            } else if (mouseEvent.getButton() != MouseButton.PRIMARY || mouseEvent.isControlDown()) {
                nodeContextMenu.show(node, mouseEvent.getScreenX(), mouseEvent.getScreenY());
            }
        }
        if (mouseEvent.getSource() instanceof RspecCanvasLink.LinkCenter) {
            // The clicked link centre is mapped to its owning RspecCanvasLink, and that link is
            // stored as the selection, which is the type the link menu actions cast to.
            RspecCanvasLink link = ((RspecCanvasLink.LinkCenter)mouseEvent.getSource()).getRspecCanvasLink();
            getSelectionProvider().setSelectedObject(link);
            if (mouseEvent.getButton() == MouseButton.PRIMARY && mouseEvent.getClickCount() == 2) {
                onConfigureLinkPressed(link.getRspecLink());
            } else if (mouseEvent.getButton() != MouseButton.PRIMARY || mouseEvent.isControlDown()) {
                linkContextMenu.show(link.getLinkCenter(), mouseEvent.getScreenX(), mouseEvent.getScreenY());
            }
        }
        // Interface links get no double-click action and are only selected when their context menu
        // is about to open; a plain primary click leaves the selection unchanged here.
        if (mouseEvent.getSource() instanceof RspecCanvasLink.InterfaceLink) {
            if (mouseEvent.getButton() != MouseButton.PRIMARY || mouseEvent.isControlDown()) {
                RspecCanvasLink.InterfaceLink interfaceLink = (RspecCanvasLink.InterfaceLink) mouseEvent.getSource();
                getSelectionProvider().setSelectedObject(interfaceLink);
                linkInterfaceContextMenu.show(interfaceLink, mouseEvent.getScreenX(), mouseEvent.getScreenY());
            }
        }
        if (mouseEvent.getSource() instanceof RspecChannelCanvasNode) {
            RspecChannelCanvasNode channelCanvasNode = (RspecChannelCanvasNode)mouseEvent.getSource();
            getSelectionProvider().setSelectedObject(channelCanvasNode);
            if (mouseEvent.getButton() == MouseButton.PRIMARY && mouseEvent.getClickCount() == 2) {
                onConfigureChannelPressed(channelCanvasNode.getChannel());
            } else if (mouseEvent.getButton() != MouseButton.PRIMARY || mouseEvent.isControlDown()) {
                channelContextMenu.show(channelCanvasNode, mouseEvent.getScreenX(), mouseEvent.getScreenY());
            }
        }
        if (mouseEvent.getSource() instanceof RspecGTSNode) {
            RspecGTSNode gtsNode = (RspecGTSNode)mouseEvent.getSource();
            getSelectionProvider().setSelectedObject(gtsNode);
            if (mouseEvent.getButton() == MouseButton.PRIMARY && mouseEvent.getClickCount() == 2) {
                onEditGTSNodePressed(gtsNode);
            } else if (mouseEvent.getButton() != MouseButton.PRIMARY || mouseEvent.isControlDown()) {
                gtsContextMenu.show(gtsNode, mouseEvent.getScreenX(), mouseEvent.getScreenY());
            }
        }
        if (mouseEvent.getSource() instanceof AddressPoolCanvasNode) {
            AddressPoolCanvasNode addressPoolCanvasNode = (AddressPoolCanvasNode)mouseEvent.getSource();
            getSelectionProvider().setSelectedObject(addressPoolCanvasNode);
            if (mouseEvent.getButton() == MouseButton.PRIMARY && mouseEvent.getClickCount() == 2) {
                onConfigureAddressPoolPressed(addressPoolCanvasNode.getAddressPool());
            } else if (mouseEvent.getButton() != MouseButton.PRIMARY || mouseEvent.isControlDown()) {
                addressPoolContextMenu.show(addressPoolCanvasNode, mouseEvent.getScreenX(), mouseEvent.getScreenY());
            }
        }
    }

    /**
     * Reports whether the node's testbed resource allows plain or stitched links, and answers true
     * whenever there is not enough information to decide.
     */
    private boolean testForTestbedLinkSupport(FXRspecNode node) {
        if (node.getComponentManagerId() == null) {
            LOG.warn("ComponentManagerId is null for node '{}'", node.getUniqueId());
            // A node without a component manager cannot be looked up, so it is let through after a
            // warning.
            return true;
        }

        // Without a resource class id, a null class is passed on, and findBestResource picks a
        // resource from the node alone.
        ResourceClass resourceClass = node.getResourceClassId() == null ? null : config.getResourceClass(node.getResourceClassId());

        Resource resource = config.findBestResource(resourceClass, node, null);
        if (resource == null) return true; // we don't have info to check -> allow any cases to come via
        // Example: allowLinks false and allowStitchedLinks true gives true. Only when both
        // defaults resolve to false is the node refused.
        return resource.getAllowLinksOrDefault() || resource.getAllowStitchedLinksOrDefault();
    }

    @Override
    protected boolean processNewLinkRequest(NewCanvasLink newCanvasLink) {
        FXRspecLink newLink;
        LOG.trace("Received new link request between {} AND {}", newCanvasLink.getOrigin(), newCanvasLink.getTarget());

        // Only node endpoints are checked for testbed support. A link centre endpoint skips this
        // and is handled by the type dispatch further down.
        if (newCanvasLink.getOrigin() instanceof RspecCanvasNode) {
            if (!processNodeOfNewLinkRequest((RspecCanvasNode) newCanvasLink.getOrigin(), isStitchedLink(newCanvasLink)))
                return false;
        }
        if (newCanvasLink.getTarget() instanceof RspecCanvasNode) {
            if (!processNodeOfNewLinkRequest((RspecCanvasNode) newCanvasLink.getTarget(), isStitchedLink(newCanvasLink)))
                return false;
        }

        // This prompt comes after both endpoint checks, so the user may have already accepted a
        // per-testbed stitching warning before being asked again here.
        if (isStitchedLink(newCanvasLink)) {
            Optional<ButtonType> reply = JFDialogs.create().title("Experimental functionality detected.")
                    .message("Stitched links between testbeds are currently experimental. Are you sure you want to continue?")
                    .buttonTypes(ButtonType.YES, ButtonType.NO, ButtonType.CANCEL).showConfirm();
            // Closing the dialog gives an empty result, and NO and CANCEL count the same, so only
            // an explicit YES continues.
            if (!reply.isPresent() || reply.get() != ButtonType.YES) {
                LOG.trace("User cancelled new link because it is stitched");
                return false;
            }
        }

        LOG.trace("Received link request is OK!");

        if (newCanvasLink.getOrigin() instanceof RspecCanvasNode) {
            FXRspecNode originNode = ((RspecCanvasNode) newCanvasLink.getOrigin()).getRspecNode();
            if (newCanvasLink.getTarget() instanceof RspecCanvasNode) {
                FXRspecNode targetNode = ((RspecCanvasNode) newCanvasLink.getTarget()).getRspecNode();
                // Node to node creates a new link between the two nodes. Its client id, chosen by
                // the editor, is reported in the status bar.
                newLink = modelRspecEditor.addLink(originNode, targetNode);
                setStatus("Created a new link '" + newLink.getClientId() + "'");
            } else if (newCanvasLink.getTarget() instanceof RspecCanvasLink.LinkCenter) {
                FXRspecLink targetLink = ((RspecCanvasLink.LinkCenter) newCanvasLink.getTarget()).getRspecLink();
                // The existing link is passed first and the joining node second. The status is
                // only updated when the editor reports success.
                boolean success = modelRspecEditor.addLink(targetLink, originNode);
                if (success) {
                    setStatus(String.format("Added node %s to existing link %s",
                            originNode.getClientId(), targetLink.getClientId()));
                }
            } else if (newCanvasLink.getTarget() instanceof RspecGTSNode) {
                // A node to GTS pair passes isLegalLink but is refused here without any model
                // change.
                return false; // cannot connect node to gts node
            } else {
                // Reached only for a target type not handled above, so a new canvas item type
                // needs a branch here.
                throw new RuntimeException("Unexpected type of target node: " + newCanvasLink.getTarget().getClass().getName());
            }
        } else if (newCanvasLink.getOrigin() instanceof RspecCanvasLink.LinkCenter) {
            FXRspecLink originLink = ((RspecCanvasLink.LinkCenter) newCanvasLink.getOrigin()).getRspecLink();
            if (newCanvasLink.getTarget() instanceof RspecCanvasNode) {
                FXRspecNode targetNode = ((RspecCanvasNode) newCanvasLink.getTarget()).getRspecNode();
                boolean success = modelRspecEditor.addLink(originLink, targetNode);
                if (success) {
                    setStatus(String.format("Added node %s to existing link %s",
                            targetNode.getClientId(), originLink.getClientId()));
                }
            } else {
                // Link centre to link centre, or link centre to GTS, ends here without any model
                // change.
                LOG.debug("Unsupported combination of items");
                return false;
            }
        } else if (newCanvasLink.getOrigin() instanceof RspecGTSNode) {
            return false; // cannot connect gts node to anything
        } else {
            throw new RuntimeException("Unexpected type of origin node: " + newCanvasLink.getOrigin().getClass().getName());
        }
        return false;
    }

    /**
     * Checks one node endpoint. Returns false after a warning when its testbed allows no links.
     * For a stitched link on a testbed without the stitching feature, the user may still choose to
     * go ahead.
     */
    private boolean processNodeOfNewLinkRequest(RspecCanvasNode canvasNode, boolean isStitchedLink) {
            if (!testForTestbedLinkSupport(canvasNode.getRspecNode()) ) {
                // The display name is "testbed" when the node has no component manager.
                final String testbedName;
                if (canvasNode.getRspecNode().getComponentManagerId() == null) {
                    testbedName = "testbed";
                } else {
                    // A component manager that is no known authority is named by its URN.
                    Server server = authorityFinder.findByUrn(canvasNode.getRspecNode().getComponentManagerId(), AuthorityFinder.Purpose.STITCHING);
                    testbedName = server == null ? canvasNode.getRspecNode().getComponentManagerId().toString() : server.getName();
                }
                // show() does not block: the warning stays open while false is returned and the
                // link request is already refused.
                Alert alert = new Alert(Alert.AlertType.WARNING, String.format("'%s' does not support links.", testbedName));
                alert.setHeaderText("Cannot add link");
                alert.setTitle("Cannot add link");
                alert.show();
                setStatus(String.format("Cannot add link. '%s' does not support links.", testbedName));
                return false;
            }
            // This is only reached when the testbed allows links, so a testbed that allows none
            // never gets the override prompt.
            if (isStitchedLink && !supportsStitching(canvasNode)) {
                final String testbedName;
                if (canvasNode.getRspecNode().getComponentManagerId() == null) {
                    testbedName = "testbed";
                } else {
                    Server server = authorityFinder.findByUrn(canvasNode.getRspecNode().getComponentManagerId(), AuthorityFinder.Purpose.STITCHING);
                    testbedName = server == null ? canvasNode.getRspecNode().getComponentManagerId().toString() : server.getName();
                }
                ButtonType doNotAdd = new ButtonType("Don't Add Link", ButtonBar.ButtonData.NO);
                ButtonType addAnyWay = new ButtonType("Add Link Anyway", ButtonBar.ButtonData.YES);
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION, String.format("'%s' does not support stitched links. " +
                        "It is best not to add this link. If you know what you are doing you can go further.", testbedName), doNotAdd, addAnyWay);
                alert.setHeaderText("Cannot add link");
                alert.setTitle("Cannot add link");
                alert.setResizable(true);
                alert.getDialogPane().setPrefSize(480, 200);

                // showAndWait blocks until the user answers. Any result other than the explicit
                // addAnyWay button refuses the link.
                Optional<ButtonType> result = alert.showAndWait();
                if (result.isPresent() && result.get() == addAnyWay) {
                    setStatus(String.format("Will add link despite the fact that '%s' does not support stitched links.", testbedName));
                    return true;
                } else {
                    assert (!result.isPresent() || result.get() == doNotAdd);
                    setStatus(String.format("Cannot add link. '%s' does not support stitched links.", testbedName));
                    return false;
                }
            }
            return true;
    }

    /**
     * False when the node has no component manager, or when no STITCHING authority is found for
     * it. Otherwise the server's featureStitching flag decides.
     */
    private boolean supportsStitching(RspecCanvasNode node) {
        if (node.getRspecNode().getComponentManagerId() == null) return false;
        Server server = authorityFinder.findByUrn(node.getRspecNode().getComponentManagerId(), AuthorityFinder.Purpose.STITCHING);
        assert(server != null);
        if ( server == null) return false;
        return server.hasFlag(Server.Flag.featureStitching);
    }

    @Nullable
    public List<Server> getAddressPoolEnabledServers() {
        return testbedInfoSource.getServers().stream()
                .filter(server -> server.hasFlag(Server.Flag.featureIPv4AddressPool))
                .collect(Collectors.toList());
    }

    @Override
    protected CanvasNode addCopyOfNodeToCanvas(CanvasNode originalCanvasNode) {
        if (! (originalCanvasNode instanceof RspecCanvasNode)) return null;
        RspecCanvasNode originalRspecCanvasNode = (RspecCanvasNode)originalCanvasNode;

        // NO_COPY makes the copy without interfaces; the loop below rebuilds them through the
        // editor so each gets a proper link membership.
        FXRspecNode newRspecNode = rspecFactory.copyNode(model, originalRspecCanvasNode.getRspecNode(), RspecNode.InterfaceCopyMethod.NO_COPY);
        // The copy is renamed to the model's next node name, so its client id does not clash with
        // the original's.
        modelRspecEditor.updateNodeClientId(newRspecNode, model.nextNodeName());
        // offset the copy so it doesn't cover the original
        newRspecNode.setEditorX(newRspecNode.getEditorX() + 15);
        newRspecNode.setEditorY(newRspecNode.getEditorY() + 15);

        // The copy is added to the model before its interfaces are recreated, and before the
        // binding is asked for its canvas node.
        model.getNodes().add(newRspecNode);

        // Example: an original with one interface on a two-node link and one unbound interface
        // gives a copy that joins that same link, making it three nodes, plus a new unbound
        // interface.
        for (FXRspecInterface originalIface : originalRspecCanvasNode.getRspecNode().getInterfaces()) {
            if (originalIface.isLinkBound()) {
                LOG.info("Duplicating interface {} of {} to {} into new node {}", originalIface.getUniqueId(), originalRspecCanvasNode.getRspecNode().getUniqueId(), originalIface.getLink().getUniqueId(), newRspecNode.getUniqueId());
                modelRspecEditor.addLink(originalIface.getLink(), newRspecNode);
            } else {
                LOG.info("Duplicating unbound interface {} of {} into new node {}", originalIface.getUniqueId(), originalRspecCanvasNode.getRspecNode().getUniqueId(), newRspecNode.getUniqueId());
                modelRspecEditor.addUnboundInterface(newRspecNode);
            }
        }

        // The canvas node comes from the binding, which made it for the node added to the model.
        return binding.getRspecCanvasNode(newRspecNode);
    }

    @Override
    public boolean isLegalLink(NewCanvasLink newCanvasLink) {
        if (!newCanvasLink.isLinkComplete()) {
            LOG.trace("Requested link is not complete");
            return false;
        }

        if (newCanvasLink.getOrigin() instanceof RspecCanvasNode) {
            FXRspecNode originNode = ((RspecCanvasNode) newCanvasLink.getOrigin()).getRspecNode();
            if (newCanvasLink.getTarget() instanceof RspecCanvasNode) {
                FXRspecNode targetNode = ((RspecCanvasNode) newCanvasLink.getTarget()).getRspecNode();
                // Nodes are compared by identity, so a node cannot link to itself, while two
                // distinct nodes with equal data may be linked.
                if (originNode == targetNode) {
                    LOG.trace("Origin and target-node cannot be identical.");
                    return false;
                }
                return true;
            } else if (newCanvasLink.getTarget() instanceof RspecCanvasLink.LinkCenter) {
                FXRspecLink targetLink = ((RspecCanvasLink.LinkCenter) newCanvasLink.getTarget()).getRspecLink();
                // A node may not join an existing link that is already stitched, judged by the
                // link itself with the testbed info source.
                if (targetLink.isStitched(testbedInfoSource)) {
                    LOG.trace("Cannot add node to a stitched link");
                    return false;
                }
                // A node whose authority differs from the link's would make the link stitched, so
                // joining is refused.
                if (isStitchedLink(newCanvasLink)) {
                    LOG.trace("Cannot add node from different AM to existing link");
                    return false;
                }
                // A node that already has an interface on this link cannot be added a second time.
                if (targetLink.getInterfaceForNode(originNode) != null) {
                    LOG.trace("Node already has an interface on the requested link.");
                    return false;
                }
                return true;
            } else {
                assert (newCanvasLink.getTarget() instanceof RspecGTSNode);
                // A node to GTS pair counts as legal here, although processNewLinkRequest then
                // declines it without changing the model.
                return true;
            }
        } else if (newCanvasLink.getOrigin() instanceof RspecCanvasLink.LinkCenter) {
            FXRspecLink originLink = ((RspecCanvasLink.LinkCenter) newCanvasLink.getOrigin()).getRspecLink();
            // Tested before the target type, so a stitched origin link is refused whatever the
            // target is.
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
                if (originLink.getInterfaceForNode(targetNode) != null) {
                    LOG.trace("Node already has an interface on the requested link.");
                    return false;
                }
                return true;
            } else if (newCanvasLink.getTarget() instanceof RspecCanvasLink.LinkCenter) {
                LOG.trace("Cannot link two links together!");
                return false;
            } else {
                assert (newCanvasLink.getTarget() instanceof RspecGTSNode);
                LOG.trace("Cannot connect a link and a GTS port");
                return false;
            }
        } else {
            // Any connection that starts from a GTS node is illegal.
            assert (newCanvasLink.getOrigin() instanceof RspecGTSNode);
            // cannot start from GTS port
            return false;
        }
    }

    /**
     * A connection is stitched when its two ends resolve to different component managers. It
     * returns false for an incomplete connection, for a GTS endpoint, for a missing component
     * manager, and for a link that is empty or of a type other than lan or vlan.
     */
    public boolean isStitchedLink(@Nonnull NewCanvasLink newCanvasLink) {
        if (!newCanvasLink.isLinkComplete()) return false;

        GeniUrn originComponentManagerId;
        GeniUrn targetComponentManagerId;

        if (newCanvasLink.getOrigin() instanceof RspecCanvasNode) {
            FXRspecNode originNode = ((RspecCanvasNode) newCanvasLink.getOrigin()).getRspecNode();
            if (originNode.getComponentManagerId() == null) return false;
            originComponentManagerId = originNode.getComponentManagerId();
        } else if (newCanvasLink.getOrigin() instanceof RspecCanvasLink.LinkCenter) {
            FXRspecLink originLink = ((RspecCanvasLink.LinkCenter) newCanvasLink.getOrigin()).getRspecLink();
            // assumption that originLink is a link containing at least one interface.
            assert (originLink.getInterfaces().size() > 0);
            if (originLink.getInterfaces().isEmpty()) return false;
            // The first interface's node stands for the whole link, so its component manager is
            // taken as the link's.
            FXRspecNode node = originLink.getInterfaces().get(0).getNode();
            if (node == null || node.getComponentManagerId() == null) return false;
            // Example: link types ["vlan"] or none at all pass on. ["gre"] or any two types make
            // the method return false before the target is examined.
            originComponentManagerId = node.getComponentManagerId();

            // assuming: stitched links can only be lan or vlan
            if (originLink.getLinkTypes().size() > 1 ||
                (originLink.getLinkTypes().size() == 1 &&
                 !originLink.getLinkTypes().get(0).equalsIgnoreCase("lan") &&
                 !originLink.getLinkTypes().get(0).equalsIgnoreCase("vlan"))) return false;

        } else {
            assert (newCanvasLink.getOrigin() instanceof RspecGTSNode);
            return false;
        }

        if (newCanvasLink.getTarget() instanceof RspecCanvasNode) {
            FXRspecNode targetNode = ((RspecCanvasNode) newCanvasLink.getTarget()).getRspecNode();
            if (targetNode.getComponentManagerId() == null) return false;
            targetComponentManagerId = targetNode.getComponentManagerId();
        } else if (newCanvasLink.getTarget() instanceof RspecCanvasLink.LinkCenter) {
            // The target link is resolved like the origin link: the first interface's node gives
            // the component manager, and the same lan/vlan rule applies.
            FXRspecLink targetLink = ((RspecCanvasLink.LinkCenter) newCanvasLink.getTarget()).getRspecLink();
            // assumption that targetLink is a link containing at least one interface.
            assert (targetLink.getInterfaces().size() > 0);
            if (targetLink.getInterfaces().isEmpty()) return false;
            FXRspecNode node = targetLink.getInterfaces().get(0).getNode();
            if (node == null || node.getComponentManagerId() == null) return false;
            targetComponentManagerId = node.getComponentManagerId();

            // assuming: stitched links can only be lan or vlan
            if (targetLink.getLinkTypes().size() > 1 ||
                    (targetLink.getLinkTypes().size() == 1 &&
                     !targetLink.getLinkTypes().get(0).equalsIgnoreCase("lan") &&
                     !targetLink.getLinkTypes().get(0).equalsIgnoreCase("vlan"))) return false;
        } else {
            assert (newCanvasLink.getTarget() instanceof RspecGTSNode);
            return false;
        }

        assert (originComponentManagerId != null);
        assert (targetComponentManagerId != null);

        // Both URNs are resolved with the CREATE_SLIVER purpose. This can differ from the
        // STITCHING lookups used in processNodeOfNewLinkRequest and supportsStitching.
        Server originAuth = authorityFinder.findByUrn(originComponentManagerId, AuthorityFinder.Purpose.CREATE_SLIVER);
        Server targetAuth = authorityFinder.findByUrn(targetComponentManagerId, AuthorityFinder.Purpose.CREATE_SLIVER);
        // Example: two component manager URNs that belong to the same authority share a default
        // component manager URN, so the result is false and the link is not treated as stitched.
        if (originAuth != null && targetAuth != null)
            return !Objects.equals(originAuth.getDefaultComponentManagerAsGeniUrn(), targetAuth.getDefaultComponentManagerAsGeniUrn());
        if (originAuth == null)
            LOG.warn("Could not find authority for " + originComponentManagerId + " -> falling back to comparing URNs");
        if (targetAuth == null)
            LOG.warn("Could not find authority for " + targetComponentManagerId + " -> falling back to comparing URNs");

        // With either authority unknown, the raw URNs are compared. Two different URNs of one
        // unknown authority then count as stitched.
        return !Objects.equals(originComponentManagerId, targetComponentManagerId);
    }

    public ModelRspecEditor getEditor() {
        return modelRspecEditor;
    }

    /**
     * Returns the model reference captured at construction, the one most edits in this class act
     * on.
     */
    public FXModelRspec getModel() {
        return model;
    }
}
