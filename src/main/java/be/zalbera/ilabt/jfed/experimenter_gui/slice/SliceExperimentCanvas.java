/*
 * Draws a running experiment's model through ModelRspecToCanvasBinding and reacts to clicks on
 * what the binding drew. A double primary click on a node opens an SSH terminal on its first
 * usable login. A secondary click on a node or a link centre shows a context menu, and each menu
 * item runs an action from ExperimentActionsFactory. Login services, the manifest node and the
 * sliver are looked up from the slice when the menu is built, so the menu reflects the manifest as
 * it is then. The static helpers turn a status into the CSS class name for nodes, address pools,
 * interfaces and link centres.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.ExperimentCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.AddressPoolCanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.CanvasNodeFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.ModelRspecToCanvasBinding;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.RspecCanvasLink;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.RspecCanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.RspecGTSNode;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.actions.ExperimentActionsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.util.SSHTerminalUtil;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails.SliverStatus;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.GeantTestbedType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXAddressPool;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecLink;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The (read-only) canvas of a running experiment: draws the merged request/manifest model, shows the status of
 * nodes, links and interfaces with style classes, logs in on a node by double-clicking it and offers the node
 * actions (SSH login, properties, disk image, reboot, reload, console, file upload) in a context menu, and sharing
 * a LAN in the context menu of a link.
 */
public class SliceExperimentCanvas extends ExperimentCanvas {
    private static final Logger LOG = LoggerFactory.getLogger(SliceExperimentCanvas.class);

    /** What the canvas shows of a node: the sliver status, refined by login availability and reservation failure. */
    public enum NodeStatus {
        /**
         * READY_WITH_LOGINSERVICES is a READY node that has a login available, so it can be styled
         * apart from a ready node without one.
         */
        UNKNOWN, UNALLOCATED, UNINITIALISED, CHANGING, READY, READY_WITH_LOGINSERVICES, FAIL;

        @Nonnull
        public static NodeStatus fromSliverStatus(@Nullable SliverStatus status, boolean loginServiceAvailable, boolean reservationFailed) {
            // A failed reservation overrides any sliver status, even READY. For example, READY
            // with a login available and a failed reservation gives FAIL; without the failure it
            // gives READY_WITH_LOGINSERVICES. A null status gives UNKNOWN, and so does any sliver
            // status the switch does not name.
            if (reservationFailed)
                return FAIL;
            if (status == null)
                return UNKNOWN;
            switch (status) {
                case READY: return loginServiceAvailable ? READY_WITH_LOGINSERVICES : READY;
                case UNALLOCATED: return UNALLOCATED;
                case UNINITIALISED: return UNINITIALISED;
                case CHANGING: return CHANGING;
                case FAIL: return FAIL;
                default: return UNKNOWN;
            }
        }
    }

    private final ExperimentController experimentController;
    private final ExperimentActionsFactory experimentActionsFactory;
    private final NodePropertiesDialogFactory nodePropertiesDialogFactory;
    private final SSHTerminalUtil sshTerminalUtil;
    private final ModelRspecToCanvasBinding binding;
    /**
     * The menu shown by the last secondary click, kept so the next click can hide it. It stays
     * null until the first such click.
     */
    private ContextMenu contextMenu;

    public SliceExperimentCanvas(ExperimentController experimentController, FXModelRspec model, JFedGuiConfig config,
                                 CanvasNodeFactory canvasNodeFactory, ExperimentActionsFactory experimentActionsFactory,
                                 GeniUserProvider geniUserProvider, TestbedInfoSource testbedInfoSource,
                                 AuthorityFinder authorityFinder, HighLevelTaskFactory hltf,
                                 NodePropertiesDialogFactory nodePropertiesDialogFactory, SSHTerminalUtil sshTerminalUtil,
                                 AggregateManagerWrapperFactory aggregateManagerWrapperFactory) {
        this.experimentController = experimentController;
        this.experimentActionsFactory = experimentActionsFactory;
        this.nodePropertiesDialogFactory = nodePropertiesDialogFactory;
        this.sshTerminalUtil = sshTerminalUtil;
        // Built last, once every field is set, with this canvas as the surface it draws on. All
        // the lookups below go through it.
        this.binding = new ModelRspecToCanvasBinding(model, this, config, canvasNodeFactory);
    }

    // style classes of the statuses

    @Nonnull
    public static String statusToNodeStyleClass(@Nullable NodeStatus status) {
        // For example, READY_WITH_LOGINSERVICES gives node-status-ready-with-loginservices, and
        // null gives node-status-unknown.
        return "node-status-" + styleName(status);
    }

    @Nonnull
    public static String statusToAddressPoolStyleClass(@Nullable SliverStatus status) {
        // This helper and the next two take SliverStatus rather than NodeStatus, so their class
        // names come straight from the sliver status names.
        return "addresspool-status-" + styleName(status);
    }

    @Nonnull
    public static String statusToInterfaceStyleClass(@Nullable SliverStatus status) {
        return "interface-status-" + styleName(status);
    }

    @Nonnull
    public static String statusToLinkCenterStyleClass(@Nullable SliverStatus status) {
        return "link-status-" + styleName(status);
    }

    private static String styleName(@Nullable Enum<?> status) {
        // Locale.ROOT makes the lowercasing independent of the default locale. Underscores become
        // dashes.
        return status == null ? "unknown" : status.name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    // lookups of what the binding drew

    public RspecCanvasNode getRspecCanvasNode(@Nonnull FXRspecNode node) {
        // The binding owns the mapping from model elements to drawn items, and this lookup and the
        // next four simply delegate to it.
        return binding.getRspecCanvasNode(node);
    }

    public RspecCanvasLink getRspecCanvasLink(@Nonnull FXRspecLink link) {
        return binding.getRspecCanvasLink(link);
    }

    public RspecGTSNode getRspecGTSNode(@Nonnull GeantTestbedType gtt) {
        return binding.getRspecGTSNode(gtt);
    }

    public AddressPoolCanvasNode getAddressPoolCanvasNode(@Nonnull FXAddressPool addressPool) {
        return binding.getAddressPoolCanvasNode(addressPool);
    }

    public FXModelRspec getModel() {
        return binding.getModelRspec();
    }

    // mouse

    @Override
    public void canvasItemOnMouseClicked(MouseEvent mouseEvent) {
        // The base class handles the click first. Any open menu is then hidden, so an earlier menu
        // is not left showing beside a new one.
        super.canvasItemOnMouseClicked(mouseEvent);
        if (contextMenu != null)
            contextMenu.hide();
        // A secondary click on a link centre opens the LAN sharing menu at the pointer's screen
        // position.
        if (mouseEvent.getSource() instanceof RspecCanvasLink.LinkCenter && mouseEvent.getButton() == MouseButton.SECONDARY) {
            contextMenu = createLinkContextMenu(((RspecCanvasLink.LinkCenter) mouseEvent.getSource()).getRspecCanvasLink().getRspecLink());
            contextMenu.show((RspecCanvasLink.LinkCenter) mouseEvent.getSource(), mouseEvent.getScreenX(), mouseEvent.getScreenY());
        }
        // Clicks on anything that is not a node stop here.
        if (!(mouseEvent.getSource() instanceof RspecCanvasNode))
            return;
        FXRspecNode node = ((RspecCanvasNode) mouseEvent.getSource()).getRspecNode();
        // Only a double primary click logs in, using the first login from getLoginServices. If no
        // usable login exists, nothing happens.
        if (mouseEvent.getButton() == MouseButton.PRIMARY && mouseEvent.getClickCount() == 2) {
            List<BasicStringRspec.LoginService> logins = getLoginServices(node);
            if (!logins.isEmpty())
                sshTerminalUtil.launchSSHTerminal(logins.get(0));
        } else if (mouseEvent.getButton() == MouseButton.SECONDARY) {
            contextMenu = createNodeContextMenu(node);
            contextMenu.show((RspecCanvasNode) mouseEvent.getSource(), mouseEvent.getScreenX(), mouseEvent.getScreenY());
        }
    }

    /**
     * The SSH logins the slice's manifest gives for the node (the canvas node itself comes from the request, so it
     * is looked up in the manifest); empty before the manifest is known.
     */
    @Nonnull
    List<BasicStringRspec.LoginService> getLoginServices(@Nonnull FXRspecNode node) {
        // getSliceOrNull is used so that a canvas shown before the slice exists gives an empty
        // list instead of failing.
        Slice slice = experimentController.getExperiment().getSliceOrNull();
        ManifestRspecSource manifest = slice == null ? null : slice.getManifestRspec();
        if (manifest == null)
            return Collections.emptyList();
        List<BasicStringRspec.LoginService> res = new ArrayList<>();
        for (BasicStringRspec.LoginService ls : manifest.getNodeLoginInfo(node)) {
            // Only logins with both a hostname and a username are kept. For example, of two
            // entries where one has a username but no hostname, only the other is returned.
            if (ls.getHostname() != null && ls.getUsername() != null)
                res.add(ls);
        }
        return res;
    }

    @Nullable
    private Sliver findSliver(@Nonnull FXRspecNode node) {
        Slice slice = experimentController.getExperiment().getSliceOrNull();
        // With no slice or no component manager id there is nothing to match. The result is null,
        // and the menu then leaves out the sliver items.
        if (slice == null || node.getComponentManagerId() == null)
            return null;
        List<Sliver> slivers = slice.findSlivers(node.getComponentManagerId().getValue());
        // Slivers are matched by component manager, not by node, and the first match is used. So
        // nodes on the same testbed get the same sliver.
        return slivers.isEmpty() ? null : slivers.get(0);
    }

    /** Share the LAN with other experiments under a name (or stop sharing it). */
    ContextMenu createLinkContextMenu(@Nonnull FXRspecLink link) {
        // The window is null when the canvas is not in a scene. It is captured when the menu is
        // built and passed to the action as its owner.
        Window window = getScene() == null ? null : getScene().getWindow();
        // An empty shared LAN name counts as not shared, the same as null. For example, a
        // sharedLan of exp-lan gives the label "Stop sharing LAN 'exp-lan'". Both labels run the
        // same share LAN action.
        boolean shared = link.getSharedLan() != null && !link.getSharedLan().isEmpty();
        MenuItem share = new MenuItem(shared ? "Stop sharing LAN '" + link.getSharedLan() + "'" : "Share LAN");
        share.setOnAction(e -> experimentActionsFactory.createShareLanAction(window, experimentController, link).run());
        return new ContextMenu(share);
    }

    /** The node as the slice's manifest gives it (with its sliver id: the image is made of that sliver), else the canvas node. */
    @Nonnull
    FXRspecNode getManifestNode(@Nonnull FXRspecNode node) {
        Slice slice = experimentController.getExperiment().getSliceOrNull();
        ManifestRspecSource manifest = slice == null ? null : slice.getManifestRspec();
        // The manifest model is requested in its FX form and searched by client id, because the
        // canvas node comes from the request and is a different object from the manifest node.
        FXModelRspec model = manifest == null ? null : (FXModelRspec) manifest.getModelRspec(be.zalbera.ilabt.jfed.rspec.model.ModelRspecType.FX);
        FXRspecNode found = model == null ? null : model.getNodeByClientId(node.getClientId());
        // Falls back to the canvas node when there is no slice, no manifest or no node with a
        // matching client id.
        return found != null ? found : node;
    }

    ContextMenu createNodeContextMenu(@Nonnull FXRspecNode node) {
        Window window = getScene() == null ? null : getScene().getWindow();
        ContextMenu menu = new ContextMenu();
        // One SSH item per usable login, in the order getLoginServices returns them. A node with
        // no usable login gets no SSH item.
        for (BasicStringRspec.LoginService login : getLoginServices(node)) {
            MenuItem item = new MenuItem("Open SSH terminal (" + login.getUsername() + "@" + login.getHostname() + ")");
            item.setOnAction(e -> sshTerminalUtil.launchSSHTerminal(login));
            menu.getItems().add(item);
        }
        Slice slice = experimentController.getExperiment().getSliceOrNull();
        // Node info needs the slice, so it is offered only once a slice exists.
        if (slice != null) {
            MenuItem properties = new MenuItem("Show node info");
            properties.setOnAction(e -> nodePropertiesDialogFactory.showSimplePropertiesDialog(slice, node));
            menu.getItems().add(properties);
        }
        menu.getItems().add(new SeparatorMenuItem());
        MenuItem upload = new MenuItem("Transfer file to node");
        // File upload and image creation are offered for every node. The image action gets the
        // manifest node, so it carries the sliver id.
        upload.setOnAction(e -> experimentActionsFactory.createSCPUploadAction(window, experimentController, node).run());
        MenuItem image = new MenuItem("Create image");
        image.setOnAction(e -> experimentActionsFactory.createCreateDiskImageAction(window, experimentController, getManifestNode(node)).run());
        menu.getItems().addAll(upload, image);
        Sliver sliver = findSliver(node);
        // Reboot, reload and console act on a sliver, so they appear only when findSliver found
        // one.
        if (sliver != null) {
            MenuItem reboot = new MenuItem("Reboot");
            reboot.setOnAction(e -> experimentActionsFactory.createRebootAction(window, experimentController, sliver).run());
            MenuItem reload = new MenuItem("Reload OS");
            reload.setOnAction(e -> experimentActionsFactory.createReloadOSAction(window, experimentController, sliver).run());
            MenuItem console = new MenuItem("Open console");
            console.setOnAction(e -> experimentActionsFactory.createOpenConsoleAction(window, experimentController, sliver).run());
            menu.getItems().addAll(reboot, reload, console);
        }
        return menu;
    }
}
