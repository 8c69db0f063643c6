/*
 * Shows a slice's experiment as a JavaFX canvas and colours its nodes, links, interfaces, address
 * pools and GTS nodes by sliver status, using CSS style classes. The constructor gets the FX model
 * from the manifest source and builds the canvas from it. It sets starting statuses, registers as
 * an experiment listener and binds the slice if one already exists. Once the slice is bound,
 * changes to its status or manifest trigger updateStatus on the FX thread. updateStatus reads the
 * manifest (or request) model and matches each element to its counterpart in canvasModel by unique
 * id, client id or name, then swaps style classes. handleManifestChange adds manifest nodes that
 * the canvas model lacks, and onExperimentStateChange binds the slice once the experiment leaves
 * PENDING.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentChangeListener;
import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.AddressPoolCanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.RspecCanvasLink;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.RspecCanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.RspecGTSNode;
import be.zalbera.ilabt.jfed.experimenter_gui.util.BrowserUtil;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactoryFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXAddressPool;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXGeantTestbedType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecLink;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the status of a slice
 */
public class ModelSliceView extends BorderPane implements ExperimentChangeListener {
    private static final Logger LOG = LoggerFactory.getLogger(ModelSliceView.class);

    private final ExperimentController experimentController;
    private final Experiment experiment;
    /**
     * Used to decide whether an authority is an edge VLAN (isFakeAuthority) and to check whether a
     * link is stitched.
     */
    private final TestbedInfoSource testbedInfoSource;
    private final SliceExperimentCanvasFactory sliceExperimentCanvasFactory;
    private final BrowserUtil browserUtil;

    /**
     * Built once in the constructor and shown in the centre; every set*Status method looks up the
     * drawn element for a model element here.
     */
    private final SliceExperimentCanvas experimentCanvas;

    /**
     * Null until initializeSlice assigns it, which the assert limits to one time. updateStatus and
     * the update* methods assume it is set.
     */
    private Slice slice;
    /**
     * The model drawn on the canvas. Elements of the manifest or request model are matched against
     * it, and handleManifestChange adds new nodes to it.
     */
    private final FXModelRspec canvasModel;
    /**
     * One details view per GTS type, filled by installGTSTooltip and keyed by the canvas model's
     * instance. updateGeantTestbedTypeStatus looks it up by that same instance.
     */
    private final Map<FXGeantTestbedType, GTSDetailsView> gtsDetailViews = new HashMap<>();

    /**
     * Kept in a field because it is registered only through WeakInvalidationListener, which holds
     * it weakly; the field keeps it alive as long as this view is. Style classes are scene-graph
     * state, so updateStatus runs directly on the FX thread and is otherwise posted with runLater.
     */
    private final InvalidationListener sliceStatusListener = observable -> {
        if (Platform.isFxApplicationThread())
            updateStatus();
        else
            Platform.runLater(this::updateStatus);
    };

    /**
     * The order matters. The canvas must exist before the starting statuses are set, because every
     * setter looks up drawn elements in experimentCanvas. GTS tooltips are installed last, once
     * the canvas holds its RspecGTSNodes.
     */
    ModelSliceView(ExperimentController experimentController,
                   ManifestRspecSource canvasRspecSource,
                   TestbedInfoSource testbedInfoSource,
                   SliceExperimentCanvasFactory sliceExperimentCanvasFactory,
                   BrowserUtil browserUtil) {

        this.experimentController = experimentController;
        this.browserUtil = browserUtil;
        experiment = experimentController.getExperiment();
        this.testbedInfoSource = testbedInfoSource;
        this.sliceExperimentCanvasFactory = sliceExperimentCanvasFactory;

        // getModelRspec may give null when no FX model can be built. With assertions enabled the
        // assert fails first; otherwise the RuntimeException stops construction.
        canvasModel = (FXModelRspec) canvasRspecSource.getModelRspec(ModelRspecType.FX);

        assert canvasModel != null;
        if (canvasModel == null) {
            throw new RuntimeException("Failed to convert RSpec to FXModelRspec");
        }

        // A single node left at (-1, -1) is enough to auto-layout the whole canvas.
        experimentCanvas = sliceExperimentCanvasFactory.createSliceExperimentCanvas(experimentController, canvasModel);
        if (!areAllNodePositionsDefined(canvasModel)) {
            experimentCanvas.autoLayout();
        }
        setCenter(experimentCanvas);

        // set initial status
        for (FXRspecNode node : canvasModel.getNodes()) {
            // Nodes of an edge-VLAN authority start READY and all others start UNKNOWN. None start
            // with login services or a failed reservation.
            if (isFakeAuthority(node.getComponentManagerId()))
                setRspecNodeStatus(node, StatusDetails.SliverStatus.READY, false, false);
            else
                setRspecNodeStatus(node, StatusDetails.SliverStatus.UNKNOWN, false, false);
        }
        // Address pools and GTS types start UNKNOWN as well; links and interfaces get no starting
        // style here.
        canvasModel.getAddressPools().forEach(
                addressPool -> setAddressPoolStatus(addressPool, StatusDetails.SliverStatus.UNKNOWN));
        canvasModel.getGeantTestbedTypes().forEach(
            gtt -> setGeantTestbedTypeStatus(gtt, StatusDetails.SliverStatus.UNKNOWN));

        // Registering before the slice exists lets onExperimentStateChange bind it later. If the
        // experiment already has a slice, it is bound now.
        experiment.addExperimentChangeListener(this);
        if (experiment.getSliceOrNull() != null)
            initializeSlice(experiment.getSliceOrNull());

        canvasModel.getGeantTestbedTypes().forEach(this::installGTSTooltip);
    }

    /**
     * Only adds nodes: existing nodes, links and interfaces are left alone, and nodes missing from
     * the new manifest are not removed. A source without a model does nothing.
     */
    public void handleManifestChange(ManifestRspecSource newManifestSource) {
        ModelRspec newModel = newManifestSource.getModelRspec();
        if (newModel == null) return;

        // A factory for the canvas model's own type, so the copies are of the same implementation
        // as the nodes already on the canvas.
        RspecFactory fact = RspecFactoryFactory.getRspecFactoryInstance(canvasModel.getModelRspecType());

        for (RspecNode node : newModel.getNodes()) {
            // A node counts as already present if its unique id or, failing that, its client id
            // matches a canvas node.
            if (canvasModel.getNodeByUniqueId(node.getUniqueId()) != null) continue;
            if (canvasModel.getNodeByClientId(node.getClientId()) != null) continue;

            // this is a new node: add it to the canvas Model
            RspecNode newNode = fact.copyNode(canvasModel, node, RspecNode.InterfaceCopyMethod.NO_COPY);
            // Both coordinates must be 0 or less, which covers the unset value -1, for the node to
            // get a random place in the range 50 to 450 on each axis. For example, a random value
            // of 0.25 gives 150. A node at (0, 100) keeps its position.
            if (newNode.getEditorX() <= 0 && newNode.getEditorY() <= 0) {
                newNode.setEditorX(50 + Math.random() * 400);
                newNode.setEditorY(50 + Math.random() * 400);
            }
            // The node was copied with InterfaceCopyMethod.NO_COPY before being added.
            canvasModel.addNode(newNode);
        }
    }
    /**
     * Returns false at the first node whose coordinates are both exactly -1. A node with only one
     * coordinate at -1, or at 0, counts as placed, and an empty model returns true.
     */
    public static boolean areAllNodePositionsDefined(ModelRspec model) {
        for (RspecNode node : model.getNodes()) {
            if (node.getEditorX() == -1 && node.getEditorY() == -1)
                return false;
        }
        return true;
    }

    /**
     * True when any node lies within 50 on the x axis or 20 on the y axis of an edge, or beyond
     * it. With maxWidth 800, for example, x must fall strictly between 50 and 750. An empty model
     * returns false.
     */
    public static boolean areNodePositionsOutsideWindow(ModelRspec model, double maxWidth, double maxHeight) {
        final double marginX = 50;
        final double marginY = 20;

        for (RspecNode node : model.getNodes()) {
            if (node.getEditorX() <= marginX  ||
                    node.getEditorY() <= marginY ||
                    node.getEditorX() >= maxWidth - marginX ||
                    node.getEditorY() >= maxHeight - marginY)
                return true;
        }
        return false;
    }
    /**
     * Uses the canvas's current viewport size. With a zero-sized viewport every node counts as
     * outside, since any x is either at most 50 or at least -50.
     */
    public boolean areNodePositionsOutsideWindow(ModelRspec model) {
        double maxWidth = experimentCanvas.getViewportBounds().getWidth();
        double maxHeight = experimentCanvas.getViewportBounds().getHeight();
        return areNodePositionsOutsideWindow(model, maxWidth, maxHeight);
    }


    /**
     * The details view is stored in gtsDetailViews so that later status updates can pass the
     * manifest GTS type into it. The tooltip opens at the pointer's screen position when the mouse
     * enters the GTS node, and hiding is left to JavaFX's auto-hide.
     */
    private void installGTSTooltip(FXGeantTestbedType gtt) {
        Tooltip tooltip = new Tooltip();
        GTSDetailsView gtsDetailsView = new GTSDetailsView(browserUtil);
        gtsDetailViews.put(gtt, gtsDetailsView);
        tooltip.setGraphic(gtsDetailsView);
        tooltip.setAutoHide(true);

        RspecGTSNode gtsNode = getCanvas().getRspecGTSNode(gtt);
        gtsNode.setOnMouseEntered(mouseEvent -> tooltip.show(gtsNode, mouseEvent.getScreenX(), mouseEvent.getScreenY()));
    }

    /**
     * Subscribe to slice changes.
     * This method should only be called once!
     */
    private void initializeSlice(@Nonnull Slice slice) {
        // The assert only runs with assertions enabled. Without them, a second call would replace
        // the slice and register every listener again.
        assert this.slice == null : "Slice can only be assigned once!";
        this.slice = slice;

        // Wrapped weakly, so the slice's status property does not keep this view reachable through
        // this listener.
        slice.statusProperty().addListener(new WeakInvalidationListener(sliceStatusListener));
        // This listener is registered directly, not weakly, so the slice holds a reference to this
        // view. It runs handleManifestChange on the FX thread, posting it with Platform.runLater
        // when the manifest property changes on another thread.
        slice.manifestRspecProperty().addListener((ChangeListener<ManifestRspecSource>) (observable, oldSource, newSource) -> {
            if (Platform.isFxApplicationThread())
                handleManifestChange(newSource);
            else
                Platform.runLater(() -> handleManifestChange(newSource));
        });
        // The same status listener on the manifest property, so a new manifest also recolours the
        // canvas.
        slice.manifestRspecProperty().addListener(new WeakInvalidationListener(sliceStatusListener));
    }

    /**
     * Update the status of all canvas elements from the slice status
     */
    public void updateStatus() {
        // Prefers the manifest model and falls back to the request model. If neither gives an FX
        // model, it logs and returns, leaving the previous styles in place.
        assert slice != null;
        FXModelRspec modelRspec = null;
        if (slice.getManifestRspec() != null) {
            modelRspec = (FXModelRspec) slice.getManifestRspec().getModelRspec(ModelRspecType.FX);
        }
        // fallback to the request rspec, in case there is no manifest
        if (modelRspec == null && slice.getRequestRspec() != null) {
            modelRspec = (FXModelRspec) slice.getRequestRspec().getModelRspec(ModelRspecType.FX);
        }
        if (modelRspec == null) {
            LOG.error("Cannot update sliverStatus, as there is no modelRspec available.");
            return;
        }

        // The guard avoids building detailedToString when trace logging is off.
        if (LOG.isTraceEnabled())
            LOG.trace("Updating ModelSliceView status with {}",
                    slice.getStatus() != null ? slice.getStatus().detailedToString() : "slice.getStatus() == null");

        // Each element kind is matched and styled separately, by walking the chosen model and
        // looking up each element's counterpart in canvasModel.
        modelRspec.getNodes().forEach(this::updateRspecNodeStatus);
        modelRspec.getLinks().forEach(this::updateRspecLinkStatus);
        modelRspec.getAddressPools().forEach(this::updateAddressPoolStatus);
        modelRspec.getGeantTestbedTypes().forEach(this::updateGeantTestbedTypeStatus);
    }

    /**
     * Matched by client id. Address pools take the slice's global status rather than any
     * per-sliver status, and a null slice status leaves the current style unchanged.
     */
    private void updateAddressPoolStatus(FXAddressPool manifestAddressPool) {
        assert slice != null;

        FXAddressPool canvasAddressPool = canvasModel.getAddressPoolByClientId(manifestAddressPool.getClientId());
        if (canvasAddressPool == null) {
            LOG.warn("Could not find canvasAddressPool for addresspool {}", manifestAddressPool.getClientId());
            return;
        }
        StatusDetails statusDetails = slice.getStatus();
        if (statusDetails != null)
            setAddressPoolStatus(canvasAddressPool, statusDetails.getGlobalStatus());
    }

    private void updateGeantTestbedTypeStatus(FXGeantTestbedType manifestGeantTestbedType) {
        // GTS types are matched by name, not by unique id.
        FXGeantTestbedType canvasGtt = canvasModel.getGeantTestbedTypeByName(manifestGeantTestbedType.getName());
        if (canvasGtt == null) {
            LOG.warn("Could not find canvasGtt for gtt {}", manifestGeantTestbedType.getName());
            return;
        }

        // The status comes from the first of these that applies: the component URN's status, then
        // the sliver URN's status, then the slice's global status. A null slice status gives
        // UNKNOWN.
        StatusDetails.SliverStatus gttStatus;
        StatusDetails status = slice.getStatus();
        if (status != null) {
            if (manifestGeantTestbedType.getComponentId() != null &&
                    status.hasComponentStatus(manifestGeantTestbedType.getComponentId())) {
                gttStatus = status.getNodeStatusByComponentUrn(
                        manifestGeantTestbedType.getComponentId());
                if (LOG.isTraceEnabled())
                    LOG.trace("Status gtt {} is {} according to nodeStatusByComponentUrn",
                            manifestGeantTestbedType.getName(), gttStatus);
            } else if (manifestGeantTestbedType.getSliverId() != null &&
                    status.hasSliverStatus(manifestGeantTestbedType.getSliverId())) {
                // gtt has a sliverURN --> use that to find the status
                gttStatus = status.getStatusBySliverUrn(manifestGeantTestbedType.getSliverId());
                if (LOG.isTraceEnabled())
                    LOG.trace("Status node {} is {} according to getStatusBySliverUrn",
                            manifestGeantTestbedType.getName(), gttStatus);
            } else {
                // fallback status, if none of the above worked
                gttStatus = status.getGlobalStatus();
                LOG.warn("Fallback to global status for gtt {}", manifestGeantTestbedType.getName());
            }
        } else { // status == null
            LOG.trace("slice.getStatus() is null -> unknown nodeStatus");
            gttStatus = StatusDetails.SliverStatus.UNKNOWN;
        }

        setGeantTestbedTypeStatus(canvasGtt, gttStatus);

        // Hands the manifest GTS type to its details view, so the tooltip shows manifest data for
        // the matching canvas GTS type.
        gtsDetailViews.get(canvasGtt).setManifestGeantTestbedType(manifestGeantTestbedType);
    }

    /**
     * Removes the class of every SliverStatus before adding the one for status, so exactly one
     * status class remains on the pool node.
     */
    private void setAddressPoolStatus(FXAddressPool canvasAddressPool, StatusDetails.SliverStatus status) {
        assert canvasAddressPool != null;
        LOG.debug("Canvas: Setting status of addresspool {} to {}", canvasAddressPool.getClientId(), status != null ? status.name() : "null");

        AddressPoolCanvasNode addressPoolCanvasNode = experimentCanvas.getAddressPoolCanvasNode(canvasAddressPool);

        for (StatusDetails.SliverStatus s : StatusDetails.SliverStatus.values()) {
            addressPoolCanvasNode.getStyleClass().remove(SliceExperimentCanvas.statusToAddressPoolStyleClass(s));
        }
        addressPoolCanvasNode.getStyleClass().add(SliceExperimentCanvas.statusToAddressPoolStyleClass(status));
    }

    /**
     * Allows a match on the top-level authority but prefers an exact sub-authority. Returns true
     * only when an authority is found and is an edge VLAN; an unknown URN is logged and returns
     * false, so the node is handled as an ordinary one.
     */
    private boolean isFakeAuthority(GeniUrn authUrn) {
        Server auth = testbedInfoSource.getByUrn(authUrn, TestbedInfoSource.SubAuthMatchAllowed.ALLOW_TOPLEVEL,
                TestbedInfoSource.SubAuthMatchPreference.PREFER_EXACT_SUBAUTHORITY);
        if (auth == null) { // should not be possible, so do not crash
            LOG.warn("Could not retrieve an authority for urn '{}'", authUrn);
        }

        return auth != null && auth.isEdgeVlan();
    }

    private void updateRspecNodeStatus(FXRspecNode manifestRspecNode) {
        assert slice != null;
        StatusDetails status;
        // Looks up the canvas node by unique id first. Client id is tried only when the unique id
        // misses and the manifest node has a client id; if both miss, the node is skipped.
        FXRspecNode canvasNode = canvasModel.getNodeByUniqueId(manifestRspecNode.getUniqueId());
        if (manifestRspecNode.getClientId() != null && canvasNode == null) { // fallback to clientId
            canvasNode = canvasModel.getNodeByClientId(manifestRspecNode.getClientId());
            LOG.debug("Could not find a matching node in canvas-view for node {} while using uniqueId, doing fallback to clientId. Selected node is: {}",
                    manifestRspecNode.getUniqueId(), (canvasNode != null ? canvasNode.getUniqueId() : "<NO NODE FOUND>"));
        }
        if (canvasNode == null) {
            LOG.warn("Could not find matching node AT ALL in canvas-view for node {}", manifestRspecNode.getUniqueId());
            return;
        }

        // Precedence: an edge-VLAN authority gives UNALLOCATED if the slice is globally
        // UNALLOCATED and READY otherwise. After that comes the component URN's status, then the
        // sliver URN's status, then the slivers of the node's authority, and finally the global
        // status.
        StatusDetails.SliverStatus nodeStatus;
        status = slice.getStatus();
        if (status != null) {
            if (isFakeAuthority(manifestRspecNode.getComponentManagerId())) {
                if (status.getGlobalStatus()== StatusDetails.SliverStatus.UNALLOCATED)
                    nodeStatus = StatusDetails.SliverStatus.UNALLOCATED;
                else
                    // hard-coded to Ready; should be derived from what is in the VLAN or link to VLAN
                    nodeStatus = StatusDetails.SliverStatus.READY;
            } else if (manifestRspecNode.getComponentId() != null &&
                    status.hasComponentStatus(manifestRspecNode.getComponentId())) {
                // node has a componentURN --> use that to find the status
                nodeStatus = status.getNodeStatusByComponentUrn(manifestRspecNode.getComponentId());
                if (LOG.isTraceEnabled())
                    LOG.trace("Status node {} is {} according to nodeStatusByComponentUrn", manifestRspecNode.getUniqueId(), nodeStatus);
            } else if (manifestRspecNode.getSliverId() != null &&
                    status.hasSliverStatus(manifestRspecNode.getSliverId())) {
                // node has a sliverURN --> use that to find the status
                nodeStatus = status.getStatusBySliverUrn(manifestRspecNode.getSliverId());
                if (LOG.isTraceEnabled())
                    LOG.trace("Status node {} is {} according to getStatusBySliverUrn", manifestRspecNode.getUniqueId(), nodeStatus);
            } else {
                // fallback status, if none of the above worked
                if (LOG.isTraceEnabled())
                    LOG.trace("Current status: {}", status.detailedToString());
                // Starting from READY, the status of each sliver at this authority that the slice
                // status knows is folded in with SliverStatus.merge. If none of them is known, or
                // the node has no component manager, the global status is used.
                if (manifestRspecNode.getComponentManagerId() != null) {
                    List<Sliver> slivers = slice.findSlivers(manifestRspecNode.getComponentManagerId());
                    StatusDetails.SliverStatus sliversStatus = StatusDetails.SliverStatus.READY;
                    boolean validStatus = false;
                    for (Sliver sliver : slivers) {
                        if (status.hasSliverStatus(sliver.getUrn())) {
                            sliversStatus = StatusDetails.SliverStatus.merge(sliversStatus,
                                    status.getStatusBySliverUrn(sliver.getUrn()));
                            validStatus = true;
                        }
                    }
                    if (validStatus) {
                        nodeStatus = sliversStatus;
                        if (LOG.isTraceEnabled())
                            LOG.trace("Status node {} is {} according to getStatusBySliverUrn VIA AUTHORITY", manifestRspecNode.getUniqueId(), nodeStatus);
                    } else {
                        nodeStatus = status.getGlobalStatus();
                        if (LOG.isTraceEnabled())
                            LOG.trace("Status node {} is {} according to slice.globalStatus because no slivers available",
                                    manifestRspecNode.getUniqueId(), nodeStatus);
                    }
                } else {
                    nodeStatus = status.getGlobalStatus();
                }
            }
        } else { // status == null
            LOG.trace("slice.getStatus() is null -> unknown nodeStatus");
            // Setting UNKNOWN here also means the CHANGING check below is reached only with a
            // non-null status, so its status.getGlobalStatus() call always has an object.
            nodeStatus = StatusDetails.SliverStatus.UNKNOWN;
        }

        // once the slice as a whole has failed, nodes that are still changing are shown as failed
        if (nodeStatus == StatusDetails.SliverStatus.CHANGING &&
                status.getGlobalStatus() == StatusDetails.SliverStatus.FAIL) {
            nodeStatus = StatusDetails.SliverStatus.FAIL;
            if (LOG.isDebugEnabled())
                LOG.debug("Status node {} was changed to FAILED because global status is FAIL",
                        manifestRspecNode.getUniqueId());
        }

        if (LOG.isTraceEnabled())
            LOG.trace("Setting {} to status {} with loginServices available = {}",
                    canvasNode.getUniqueId(), nodeStatus, !manifestRspecNode.getLoginServices().isEmpty());
        // Login services in the manifest node decide whether the node is shown as available to log
        // in to; a failed reservation is never flagged from here.
        setRspecNodeStatus(canvasNode, nodeStatus, !manifestRspecNode.getLoginServices().isEmpty(), false);
    }

    private void updateRspecLinkStatus(FXRspecLink manifestRspecLink) {
        assert slice != null;
        StatusDetails.SliverStatus linkStatus;
        StatusDetails status = slice.getStatus();
        // Without a slice status, link and interface styles are left as they are.
        if (status == null)
            return;

        // Starts at READY and is only changed by direct assignment or merge below. A link with no
        // usable sliver status and no component manager URNs stays READY.
        linkStatus = StatusDetails.SliverStatus.READY;

        // A non-stitched link whose own sliver has a known status uses it directly; otherwise the
        // link's status is built from its component managers, skipping edge-VLAN ones.
        if (!manifestRspecLink.isStitched(testbedInfoSource) && manifestRspecLink.getSliverId() != null &&
            status.hasSliverStatus(manifestRspecLink.getSliverId())) {
            linkStatus = status.getStatusBySliverUrn(manifestRspecLink.getSliverId());
        } else if (!manifestRspecLink.getComponentManagerUrns().isEmpty()) {
            for (GeniUrn cmUrn : manifestRspecLink.getComponentManagerUrns()) {
                if (isFakeAuthority(cmUrn))
                    continue;

                List<Sliver> slivers = slice.findSlivers(cmUrn);
                if (!slivers.isEmpty()) {
                    for (Sliver sliver : slivers) {
                        boolean hasNodes = sliver.getNodes() != null && !sliver.getNodes().isEmpty();
                        boolean hasLinks = sliver.getLinks() != null && !sliver.getLinks().isEmpty();

                        // Only slivers with links but no nodes are skipped. A sliver with neither
                        // nodes nor links is still merged in.
                        if (!hasNodes && hasLinks) {
                            //the sliver only contains links and can be ignored
                            continue;
                        }

                        if (LOG.isTraceEnabled())
                            LOG.trace("Updating status of link {} from {} to {} because of sliver {} with status {}",
                                    manifestRspecLink.getUniqueId(), linkStatus, StatusDetails.SliverStatus.merge(linkStatus, sliver.getStatus().getGlobalStatus()),
                                    sliver.getUrn(), sliver.getStatus().getGlobalStatus());
                        linkStatus = StatusDetails.SliverStatus.merge(linkStatus, sliver.getStatus().getGlobalStatus());
                    }
                } else {
                    // A component manager with no slivers in the slice merges UNINITIALISED into
                    // the link status.
                    linkStatus = StatusDetails.SliverStatus.merge(linkStatus, StatusDetails.SliverStatus.UNINITIALISED);
                    if (LOG.isTraceEnabled())
                        LOG.trace("Setting statusByCMs to UNINITIALISED because no slivers for {} could be found", cmUrn);
                }
            }
        }


        // The canvas link is looked up by unique id, then by its pre-stitching unique id, then by
        // client id.
        FXRspecLink canvasLink = canvasModel.getLinkByUniqueId(manifestRspecLink.getUniqueId());
        if (canvasLink == null) {
            canvasLink = canvasModel.getLinkByUniqueId(manifestRspecLink.getPreStitchingUniqueId());
        }

        if (manifestRspecLink.getClientId() != null && canvasLink == null) { // fallback for stitchable links
            LOG.trace("Could not match link with uniqueId {}, reverting to clientId", manifestRspecLink.getUniqueId());
            canvasLink = canvasModel.getLinkByClientId(manifestRspecLink.getClientId());
        }

        if (canvasLink != null) {
            setRspecLinkStatus(canvasLink, linkStatus);
        } else {
            LOG.warn("Could not find matching canvas link for {}", manifestRspecLink.getUniqueId());
        }

        // Interfaces get the link's status even when no canvas link was found. Each one is matched
        // by unique id, falling back to client id.
        for (FXRspecInterface manifestRspecIface : manifestRspecLink.getInterfaces()) {
            // ifaces does not have their own status, so use the same for link
            FXRspecInterface canvasIface = canvasModel.getInterfaceByUniqueId(manifestRspecIface.getUniqueId());
            if (canvasIface == null) {
                LOG.warn("Could not find matching interface in canvas-view for iface {}, reverting to clientId",
                                manifestRspecIface.getUniqueId());
                canvasIface = canvasModel.getInterfaceByClientId(manifestRspecIface.getClientId());
            }
            if (canvasIface == null) {
                LOG.warn("Could not find matching interface in canvas-view for clientId {}", manifestRspecIface.getClientId());
            } else {
                StatusDetails.SliverStatus ifaceStatus = linkStatus;
                if (LOG.isTraceEnabled())
                    LOG.trace("Status iface {} is {} according fallback to link-status", manifestRspecIface.getUniqueId(), ifaceStatus);

                setRspecIfaceStatus(canvasIface, ifaceStatus);
            }
        }
    }

    /**
     * A model node without a drawn counterpart is logged and skipped. Otherwise every NodeStatus
     * class is removed and the single class computed by fromSliverStatus from the three inputs is
     * added.
     */
    private void setRspecNodeStatus(FXRspecNode canvasRspecNode, StatusDetails.SliverStatus status, boolean loginServiceAvailable, boolean reservationFailed) {
        if (LOG.isTraceEnabled())
            LOG.trace("setRspecNodeStatus: Setting status of node {} to {} with loginServices available = {}, reservationFailed = {}",
                    canvasRspecNode.getUniqueId(), status != null ? status.name() : "null", loginServiceAvailable, reservationFailed);

        RspecCanvasNode canvasNode = experimentCanvas.getRspecCanvasNode(canvasRspecNode);
        if (canvasNode == null) {
            LOG.warn("setRspecNodeStatus: Could not find a RspecCanvasNode for rspecNode with UniqueID {}. Ignoring status-update.", canvasRspecNode.getUniqueId());
            return;
        }

        //remove all old statuses
        for (SliceExperimentCanvas.NodeStatus s : SliceExperimentCanvas.NodeStatus.values()) {
            canvasNode.getStyleClass().remove(SliceExperimentCanvas.statusToNodeStyleClass(s));
        }
        canvasNode.getStyleClass().add(SliceExperimentCanvas.statusToNodeStyleClass(
                SliceExperimentCanvas.NodeStatus.fromSliverStatus(status, loginServiceAvailable, reservationFailed)));
    }

    /**
     * Only link-bound interfaces are styled, and only when the canvas link has an interface link
     * for them; anything else is left unchanged.
     */
    private void setRspecIfaceStatus(FXRspecInterface rspecIface, StatusDetails.SliverStatus status) {
        if (LOG.isTraceEnabled())
            LOG.trace("Canvas: Setting status of iface {} to {}", rspecIface.getClientId(), status != null ? status.name() : "null");

        if (rspecIface.isLinkBound()) {
            RspecCanvasLink canvasLink = experimentCanvas.getRspecCanvasLink(rspecIface.getLink());
            RspecCanvasLink.InterfaceLink ifaceLink = canvasLink.getInterfaceLinkByRspecInterface(rspecIface);
            if (ifaceLink!=null) {
                //remove all old statuses
                for (StatusDetails.SliverStatus s : StatusDetails.SliverStatus.values()) {
                    ifaceLink.getStyleClass().remove(SliceExperimentCanvas.statusToInterfaceStyleClass(s));
                }
                ifaceLink.getStyleClass().add(SliceExperimentCanvas.statusToInterfaceStyleClass(status));
            }
        }
    }

    /**
     * The status shows on the link's centre element, with the classes of every SliverStatus
     * cleared first so only one remains.
     */
    private void setRspecLinkStatus(FXRspecLink rspecLink, StatusDetails.SliverStatus status) {
        assert rspecLink != null;
        LOG.debug("Canvas: Setting status of link {} to {}", rspecLink.getUniqueId(), status != null ? status.name() : "null");

        RspecCanvasLink canvasLink = experimentCanvas.getRspecCanvasLink(rspecLink);

        //remove all old statuses
        for (StatusDetails.SliverStatus s : StatusDetails.SliverStatus.values()) {
            canvasLink.getLinkCenter().getStyleClass().remove(SliceExperimentCanvas.statusToLinkCenterStyleClass(s));
        }
        canvasLink.getLinkCenter().getStyleClass().add(SliceExperimentCanvas.statusToLinkCenterStyleClass(status));

    }

    /**
     * Clears the class of every SliverStatus from the GTS node, then adds the class for the given
     * status.
     */
    private void setGeantTestbedTypeStatus(FXGeantTestbedType gtt, StatusDetails.SliverStatus status) {
        assert gtt != null;
        LOG.debug("Canvas: Setting status of GTT {} to {}", gtt.getName(), status != null ? status.name() : "null");

        RspecGTSNode rspecGTSNode = experimentCanvas.getRspecGTSNode(gtt);

        //remove all old statuses
        for (StatusDetails.SliverStatus s : StatusDetails.SliverStatus.values()) {
            rspecGTSNode.getStyleClass().remove(SliceExperimentCanvas.statusToGTTStyleClass(s));
        }
        rspecGTSNode.getStyleClass().add(SliceExperimentCanvas.statusToGTTStyleClass(status));
    }

    /**
     * returns the canvas on which the slice-status is displayed
     */
    public SliceExperimentCanvas getCanvas() {
        return experimentCanvas;
    }


    @Override
    public void onExperimentStateChange(ExperimentState newExperimentState) {
        // A slice is bound the first time the experiment reports a state other than PENDING. If
        // the experiment still has no slice by then, only an error is logged, and the next state
        // change tries again.
        if (slice == null) {
            // New Experiment
            if (newExperimentState != ExperimentState.PENDING) {
                if (experiment.getSliceOrNull() != null)
                    initializeSlice(experiment.getSliceOrNull());
                else
                    LOG.error("Expected a slice to be presend in the Experiment-object. Has register slice failed?");
            }
        }

        if (slice != null) {
            // Always posted with runLater, even on the FX thread, so the refresh runs after the
            // current event has been handled.
            Platform.runLater(this::updateStatus);
        }
    }

    /**
     * Added experiment parts do not change this view.
     */
    @Override
    public void onExperimentPartAdded(ExperimentPart experimentPart) {

    }
}
