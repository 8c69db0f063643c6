/*
 * Shows an experiment's slice as a canvas and keeps each drawn element's status styling in step
 * with the slice and with any GTS reservations. The constructor builds the canvas model and gives
 * every node, GEANT testbed type and address pool a starting status. It then registers for
 * experiment changes. Once a slice exists, initializeSlice adds listeners that run updateStatus on
 * the FX thread and copy new manifest nodes onto the canvas. updateStatus matches manifest
 * elements to canvas elements and swaps a single status style class on each. GTS parts follow a
 * separate path, in which a binding on each reservation's status restyles the matching GTS node
 * and fills its tooltip.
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
import be.zalbera.ilabt.jfed.highlevel.model.InternalState;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails.SliverStatus;
import be.zalbera.ilabt.jfed.rspec.model.GeantTestbedType;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactoryFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXAddressPool;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXGeantTestbedType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecLink;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
import be.zalbera.ilabt.jfed.util.ExecuteOnNotNull;
import be.zalbera.ilabt.jfed.util.FXPlatformUtil;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.jfed.gts_highlevel.jobs.gts_parts.GtsExperimentPart;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlReservation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Being an ExperimentChangeListener is how the view learns that a slice has appeared, because
 * slice may still be null when the constructor returns.
 */
public class ModelSliceView extends BorderPane implements ExperimentChangeListener {
    private static final Logger LOG = LoggerFactory.getLogger(ModelSliceView.class);

    private final ExperimentController experimentController;
    private final Experiment experiment;
    private final TestbedInfoSource testbedInfoSource;
    private final SliceExperimentCanvasFactory sliceExperimentCanvasFactory;
    private final BrowserUtil browserUtil;

    private final SliceExperimentCanvas experimentCanvas;

    /**
     * Assigned once, by initializeSlice. The status update methods assert it is non-null, so they
     * must not run before a slice is attached.
     */
    private Slice slice;
    /**
     * Every status change is applied to elements of this model, which the canvas draws. Manifests
     * from the slice are only used to find the matching elements here.
     */
    private final FXModelRspec canvasModel;
    /**
     * Holds a strong reference to each reservation binding. JavaFX bindings observe their
     * dependencies through weak references, so a binding kept nowhere else could be collected and
     * stop updating its GTS node. A second put under the same testbed type replaces the earlier
     * binding.
     */
    private final Map<GeantTestbedType, GtsReservationStatusBinding> gtsStatusBindings =
            new HashMap<>();

    /**
     * Kept in a field because it is registered through a WeakListChangeListener, which would
     * otherwise let it be collected at once. Only added parts are handled; removed parts are
     * ignored.
     */
    private final ListChangeListener<ExperimentPart> experimentPartsListener = change -> {
        while (change.next()) {
            for (ExperimentPart experimentPart : change.getAddedSubList()) {
                if (experimentPart instanceof GtsExperimentPart) {
                    registerGtsExperimentPart((GtsExperimentPart) experimentPart);
                }
            }
        }
    };

    /**
     * Filled by installGTSTooltip for every testbed type on the canvas, and read by
     * initializeGTSStatus once a reservation exists. Keys are the canvas model's own testbed type
     * objects.
     */
    private final Map<FXGeantTestbedType, Tooltip> tooltips = new HashMap<>();

    // Registered on the slice properties through a WeakInvalidationListener
    private final InvalidationListener sliceStatusListener = observable -> {
        // Slice properties may change on a worker thread, while updateStatus edits scene-graph
        // style classes. It therefore runs directly on the FX thread and is queued with runLater
        // from any other thread.
        if (Platform.isFxApplicationThread()) {
            updateStatus();
        } else {
            Platform.runLater(this::updateStatus);
        }
    };

    /**
     * Order matters here: the canvas must exist before any status is set or tooltip installed,
     * because those steps look up canvas elements. Tooltips must also be installed before GTS
     * parts are registered, since initializeGTSStatus expects one per testbed type.
     */
    ModelSliceView(ExperimentController experimentController,
                   ManifestRspecSource canvasRspecSource,
                   TestbedInfoSource testbedInfoSource,
                   SliceExperimentCanvasFactory sliceExperimentCanvasFactory,
                   BrowserUtil browserUtil) {
        this.experimentController = experimentController;
        this.browserUtil = browserUtil;

        this.experiment = experimentController.getExperiment();
        this.testbedInfoSource = testbedInfoSource;
        this.sliceExperimentCanvasFactory = sliceExperimentCanvasFactory;

        // The explicit null check still throws when assertions are disabled, so the rest of the
        // class can rely on canvasModel being non-null.
        canvasModel = (FXModelRspec) canvasRspecSource.getModelRspec(ModelRspecType.FX);
        assert canvasModel != null;
        if (canvasModel == null) throw new RuntimeException("Failed to convert RSpec to FXModelRspec");
        // The merge of request and manifests leaves out the GEANT testbed types: the run's GTS topologies come from
        // its new request, as its GTS parts do.
        FXModelRspec newRequest = experiment.getNewRequestRspecSource() == null ? null
                : (FXModelRspec) experiment.getNewRequestRspecSource().getModelRspec(ModelRspecType.FX);
        // Only types whose name is not yet on the canvas are added. For example, if both models
        // contain a type named A, the canvas keeps its own A and the request's copy is skipped.
        if (newRequest != null)
            newRequest.getGeantTestbedTypes().stream().filter(gtt -> canvasModel.getGeantTestbedTypeByName(gtt.getName()) == null)
                    .forEach(canvasModel::addGeantTestbedType);

        experimentCanvas = sliceExperimentCanvasFactory.createSliceExperimentCanvas(experimentController,
                canvasModel);
        // autoLayout runs only when at least one node has both editor coordinates exactly -1.
        if (!areAllNodePositionsDefined(canvasModel)) {
            experimentCanvas.autoLayout();
        }

        setCenter(experimentCanvas);

        // Nodes whose authority is an edge VLAN start as READY and all others as UNKNOWN. At this
        // point no node has login services and none is marked as a failed reservation.
        for (FXRspecNode node : canvasModel.getNodes()) {
            if (isFakeAuthority(node.getComponentManagerId())) {
                setRspecNodeStatus(node, SliverStatus.READY, false, false);
            } else {
                setRspecNodeStatus(node, SliverStatus.UNKNOWN, false, false);
            }
        }

        canvasModel.getGeantTestbedTypes().forEach(gtt ->
                setGeantTestbedTypeStatus(gtt, SliceExperimentCanvas.NodeStatus.UNKNOWN));
        canvasModel.getAddressPools().forEach(addressPool -> setAddressPoolStatus(addressPool, SliverStatus.UNKNOWN));

        // Registered before the slice check below, so a slice that appears later is attached
        // through onExperimentStateChange.
        experiment.addExperimentChangeListener(this);

        // If a slice already exists it is attached now; otherwise slice stays null until a
        // non-PENDING state change arrives.
        if (experiment.getSliceOrNull() != null) {
            initializeSlice(experiment.getSliceOrNull());
        }

        canvasModel.getGeantTestbedTypes().forEach(this::installGTSTooltip);
        // The list listener covers parts added from now on, and the stream below registers the
        // parts that are already present.
        experiment.getPartsObservableList().addListener(new WeakListChangeListener<>(experimentPartsListener));
        experiment.getPartsStream()
                .filter(experimentPart -> experimentPart instanceof GtsExperimentPart)
                .forEach(experimentPart -> registerGtsExperimentPart((GtsExperimentPart) experimentPart));
    }

    /**
     * Adds to the canvas any node of the new manifest that it lacks, matching on unique id or
     * client id. Interfaces are not copied and links are untouched. A null source or a null model
     * changes nothing.
     */
    public void handleManifestChange(ManifestRspecSource newManifestSource) {
        ModelRspec newModel = newManifestSource == null ? null : newManifestSource.getModelRspec();
        if (newModel == null) return;

        // The factory is chosen by the canvas model's type so that the copied nodes match the
        // model they are added to.
        RspecFactory fact = RspecFactoryFactory.getRspecFactoryInstance(canvasModel.getModelRspecType());

        for (RspecNode node : newModel.getNodes()) {
            //don't add nodes with a unique id or client id which is already known
            if (canvasModel.getNodeByUniqueId(node.getUniqueId()) != null
                    || canvasModel.getNodeByClientId(node.getClientId()) != null) {
                continue;
            }

            RspecNode newNode = fact.copyNode(canvasModel,
                                              node,
                                              RspecNode.InterfaceCopyMethod.NO_COPY);
            // Only a node with both coordinates at or below zero is moved. Each coordinate is then
            // drawn from 50 up to 450; for example, Math.random() returning 0.25 gives 150.
            if (newNode.getEditorX() <= 0 && newNode.getEditorY() <= 0) {
                newNode.setEditorX(50 + Math.random() * 400);
                newNode.setEditorY(50 + Math.random() * 400);
            }
            canvasModel.addNode(newNode);
        }
    }

    /**
     * A node counts as unplaced only when both coordinates equal the -1 sentinel, so a node with
     * just one coordinate at -1 still counts as placed. An empty model returns true.
     */
    public static boolean areAllNodePositionsDefined(ModelRspec model) {
        for (RspecNode node : model.getNodes()) {
            if (node.getEditorX() == -1d && node.getEditorY() == -1d)
                return false;
        }
        return true;
    }

    /**
     * Returns true as soon as any node lies within 50 horizontally or 20 vertically of an edge, or
     * beyond it. For example, with maxWidth 800 a node at x 760 is at or above 750, so the result
     * is true. An empty model returns false.
     */
    public static boolean areNodePositionsOutsideWindow(ModelRspec model, double maxWidth, double maxHeight) {
        double marginX = 50d;
        double marginY = 20d;

        for (RspecNode node : model.getNodes()) {
            if (node.getEditorX() <= marginX ||
                    node.getEditorY() <= marginY ||
                    node.getEditorX() >= maxWidth - marginX ||
                    node.getEditorY() >= maxHeight - marginY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the canvas viewport's current size as the window, so the result depends on the view
     * having been laid out.
     */
    public boolean areNodePositionsOutsideWindow(ModelRspec model) {
        double maxWidth = experimentCanvas.getViewportBounds().getWidth();
        double maxHeight = experimentCanvas.getViewportBounds().getHeight();

        return areNodePositionsOutsideWindow(model, maxWidth, maxHeight);
    }


    /**
     * Ties one GTS part to the testbed type of the same name on the canvas. When the part's state
     * becomes UNALLOCATED the GTS node shows UNINITIALISED, and once it has a reservation the
     * reservation's status drives the node's styling.
     */
    private void registerGtsExperimentPart(GtsExperimentPart experimentPart) {
        // The part holds its own copy of the request's testbed type: the canvas draws the one of the same name.
        FXGeantTestbedType gtt = canvasModel.getGeantTestbedTypeByName(experimentPart.getGeantTestbedType().getName());

        // This listener stays registered on the part's state property for the part's lifetime.
        experimentPart.stateProperty().addListener(observable -> {
            if (experimentPart.getState() == InternalState.UNALLOCATED) {
                setGeantTestbedTypeStatus(gtt, SliceExperimentCanvas.NodeStatus.UNINITIALISED);
            }
        });

        new ExecuteOnNotNull<GtsXmlReservation>(experimentPart.reservationProperty()) {
            @Override
            public void run() {
                // Deferred to the FX thread because it replaces the tooltip graphic and edits
                // style classes.
                Platform.runLater(() -> {
                    assert experimentPart.getReservation() != null;

                    // initialize the tooltip
                    initializeGTSStatus(experimentPart);

                    // remember the binding!
                    GtsReservationStatusBinding gtsReservationStatusBinding = new GtsReservationStatusBinding(experimentPart.getReservation());
                    gtsStatusBindings.put(gtt, gtsReservationStatusBinding);
                    // computeValue is called directly to show the current status at once, because
                    // the change listener below only fires on later changes.
                    setGeantTestbedTypeStatus(gtt, gtsReservationStatusBinding.computeValue());

                    gtsReservationStatusBinding.addListener((observable, oldValue, newValue) -> {
                        LOG.trace("Updating status of GTS testbed {} to {}", experimentPart.getGeantTestbedType().getName(), newValue);
                        setGeantTestbedTypeStatus(gtt, newValue);
                    });
                });
            }
        };
    }

    /**
     * The tooltip starts with a placeholder label and is replaced by a details view once a
     * reservation exists. It is shown at the pointer's screen position when the mouse enters the
     * GTS node, and auto-hide closes it again.
     */
    private void installGTSTooltip(FXGeantTestbedType gtt) {

        final Tooltip tooltip = new Tooltip();
        tooltip.setGraphic(new Label("No information available"));
        tooltip.setAutoHide(true);
        tooltips.put(gtt, tooltip);

        RspecGTSNode gtsNode = getCanvas().getRspecGTSNode(gtt);

        gtsNode.setOnMouseEntered(mouseEvent -> tooltip.show(gtsNode, mouseEvent.getScreenX(), mouseEvent.getScreenY()));
    }

    private void initializeGTSStatus(GtsExperimentPart experimentPart) {
        assert experimentPart.getReservation() != null;

        // The lookup goes through the canvas model by name, because the part holds its own testbed
        // type object, which is not a key in the map.
        final Tooltip tooltip = tooltips.get(canvasModel.getGeantTestbedTypeByName(experimentPart.getGeantTestbedType().getName()));
        assert tooltip != null;

        LOG.info("Initializing GTSDetailsView for {}", experimentPart.getName());
        tooltip.setGraphic(new GTSDetailsView(experimentPart, browserUtil));
    }

    /**
     * The assertion guards against a second slice. Both weak listeners route to updateStatus, and
     * the strong change listener copies new manifest nodes onto the canvas.
     */
    private void initializeSlice(@Nonnull Slice slice) {
        assert this.slice == null : "Slice can only be assigned once!";
        this.slice = slice;

        // The weak wrappers let the view be collected while the slice lives on. The
        // sliceStatusListener field keeps the listener itself alive for as long as the view
        // exists.
        slice.statusProperty().addListener(new WeakInvalidationListener(sliceStatusListener));
        slice.manifestRspecProperty().addListener(new WeakInvalidationListener(sliceStatusListener));

        // This listener is held strongly by the slice property, and it adds manifest nodes that
        // are missing from the canvas, on the FX thread.
        slice.manifestRspecProperty().addListener((ChangeListener<ManifestRspecSource>) (ob, old, nw) ->
                FXPlatformUtil.getExecutor().execute(() -> handleManifestChange(nw)));
    }

    /**
     * Must run on the FX thread with a slice attached, because it edits style classes and asserts
     * slice is non-null. The manifest is preferred, the request model is the fallback, and with
     * neither the call only logs an error.
     */
    public void updateStatus() {
        assert slice != null;

        FXModelRspec modelRspec = null;
        if (slice.getManifestRspec() != null) {
            modelRspec = (FXModelRspec) slice.getManifestRspec().getModelRspec(ModelRspecType.FX);
        }
        if (modelRspec == null && slice.getRequestRspec() != null) {
            modelRspec = (FXModelRspec) slice.getRequestRspec().getModelRspec(ModelRspecType.FX);
        }
        if (modelRspec == null) {
            LOG.error("Cannot update sliverStatus, as there is no modelRspec available.");
            return;
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("Updating ModelSliceView status with {}", (slice.getStatus() != null) ? slice.getStatus().detailedToString() : "slice.getStatus() == null");
        }

        // Nodes, links and address pools are updated independently, so their order does not affect
        // the result.
        modelRspec.getNodes().forEach(this::updateRspecNodeStatus);
        modelRspec.getLinks().forEach(this::updateRspecLinkStatus);
        modelRspec.getAddressPools().forEach(this::updateAddressPoolStatus);
    }

    /**
     * Pools without a match on the canvas are skipped. A matched pool takes the slice's global
     * status, and nothing changes while that status is null.
     */
    private void updateAddressPoolStatus(FXAddressPool manifestAddressPool) {
        assert slice != null;

        FXAddressPool canvasAddressPool = canvasModel.getAddressPoolByClientId(manifestAddressPool.getClientId());
        if (canvasAddressPool == null) {
            LOG.warn("Could not find canvasAddressPool for addresspool {}", manifestAddressPool.getClientId());
            return;
        }

        StatusDetails statusDetails = slice.getStatus();
        if (statusDetails != null) {
            setAddressPoolStatus(canvasAddressPool, statusDetails.getGlobalStatus());
        }
    }

    /**
     * Removing every possible status class before adding one leaves exactly one status class on
     * the pool node.
     */
    private void setAddressPoolStatus(FXAddressPool canvasAddressPool, SliverStatus status) {
        assert canvasAddressPool != null;

        LOG.debug("Canvas: Setting status of addresspool {} to {}", canvasAddressPool.getClientId(),
                (status != null) ? status.name() : "null");

        AddressPoolCanvasNode addressPoolCanvasNode = experimentCanvas.getAddressPoolCanvasNode(canvasAddressPool);

        for (SliverStatus s : SliverStatus.values()) {
            addressPoolCanvasNode.getStyleClass().remove(SliceExperimentCanvas.statusToAddressPoolStyleClass(s));
        }
        addressPoolCanvasNode.getStyleClass().add(SliceExperimentCanvas.statusToAddressPoolStyleClass(status));
    }

    /**
     * Becomes invalid whenever the reservation's status property changes, and recomputes by
     * mapping the reservation status onto a canvas node status.
     */
    private static class GtsReservationStatusBinding extends ObjectBinding<SliceExperimentCanvas.NodeStatus> {
        private final GtsXmlReservation reservation;

        private GtsReservationStatusBinding(GtsXmlReservation reservation) {
            this.reservation = reservation;
            this.bind(reservation.statusProperty());
        }

        @Override
        protected SliceExperimentCanvas.NodeStatus computeValue() {
            // Both transitional states show as CHANGING, and ACTIVE shows as ready with login
            // services. Any status not listed here is logged and shown as UNKNOWN.
            switch (reservation.getStatus()) {
                case ACTIVATING:
                case DEACTIVATING:
                    return SliceExperimentCanvas.NodeStatus.CHANGING;
                case ACTIVE:
                    return SliceExperimentCanvas.NodeStatus.READY_WITH_LOGINSERVICES;
                case DEACTIVED:
                    return SliceExperimentCanvas.NodeStatus.UNALLOCATED;
                case FAILURE:
                    return SliceExperimentCanvas.NodeStatus.FAIL;
                default:
                    LOG.warn("Unexpected reservation state: {}", reservation.getStatus());
                    return SliceExperimentCanvas.NodeStatus.UNKNOWN;
            }
        }
    }

    /**
     * Returns true only when the lookup finds a server and it is an edge VLAN. The lookup may fall
     * back to a top-level authority but prefers an exact sub-authority. An unknown urn is logged
     * and treated as false.
     */
    private boolean isFakeAuthority(GeniUrn authUrn) {
        Server auth = testbedInfoSource.getByUrn(authUrn,
                                                 TestbedInfoSource.SubAuthMatchAllowed.ALLOW_TOPLEVEL,
                                                 TestbedInfoSource.SubAuthMatchPreference.PREFER_EXACT_SUBAUTHORITY);

        if (auth == null) {
            LOG.warn("Could not retrieve an authority for urn '{}'", authUrn);
        }
        return auth != null && auth.isEdgeVlan();
    }

    private void updateRspecNodeStatus(FXRspecNode manifestRspecNode) {
        assert slice != null;

        // The canvas node is found by unique id first and by client id as a fallback. A node with
        // no match at all is skipped with a warning.
        FXRspecNode canvasNode = canvasModel.getNodeByUniqueId(manifestRspecNode.getUniqueId());
        if (manifestRspecNode.getClientId() != null &&
                canvasNode == null) {
            canvasNode = canvasModel.getNodeByClientId(manifestRspecNode.getClientId());
            LOG.debug("Could not find a matching node in canvas-view for node {} while using uniqueId, " +
                              "doing fallback to clientId. Selected node is: {}",
                      manifestRspecNode.getUniqueId(), (canvasNode != null) ? canvasNode.getUniqueId() : "<NO NODE FOUND>");
        }
        if (canvasNode == null) {
            LOG.warn("Could not find matching node AT ALL in canvas-view for node {}", manifestRspecNode.getUniqueId());
            return;
        }

        SliverStatus nodeStatus;
        final StatusDetails status = slice.getStatus();
        // Precedence: an edge VLAN authority gives UNALLOCATED or READY from the global status;
        // otherwise a known component status is used, then a known sliver status, then a merge of
        // the authority's slivers, and finally the global status.
        if (status != null) {
            if (isFakeAuthority(manifestRspecNode.getComponentManagerId())) {
                if (status.getGlobalStatus() == SliverStatus.UNALLOCATED) {
                    nodeStatus = SliverStatus.UNALLOCATED;
                } else {
                    nodeStatus = SliverStatus.READY;
                }
            } else if (manifestRspecNode.getComponentId() != null && status.hasComponentStatus(manifestRspecNode.getComponentId())) {
                nodeStatus = status.getNodeStatusByComponentUrn(manifestRspecNode.getComponentId());
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Status node {} is {} according to nodeStatusByComponentUrn", manifestRspecNode.getUniqueId(), nodeStatus);
                }
            } else if (manifestRspecNode.getSliverId() != null && status.hasSliverStatus(manifestRspecNode.getSliverId())) {
                nodeStatus = status.getStatusBySliverUrn(manifestRspecNode.getSliverId());
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Status node {} is {} according to getStatusBySliverUrn", manifestRspecNode.getUniqueId(), nodeStatus);
                }
            } else {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Current status: {}", status.detailedToString());
                }

                if (manifestRspecNode.getComponentManagerId() != null) {
                    List<Sliver> slivers = slice.findSlivers(manifestRspecNode.getComponentManagerId());

                    // start highest possible, so the known sliver statuses determine the merged result
                    SliverStatus sliversStatus = SliverStatus.READY;
                    // Records whether any sliver status was found. Without it, an authority whose
                    // slivers have no known status would show READY instead of falling back to the
                    // global status.
                    boolean validStatus = false;

                    for (Sliver sliver : slivers) {
                        if (status.hasSliverStatus(sliver.getUrn())) {
                            sliversStatus = SliverStatus.merge(sliversStatus, status.getStatusBySliverUrn(sliver.getUrn()));
                            validStatus = true;
                        }
                    }

                    if (validStatus) {
                        nodeStatus = sliversStatus;
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("Status node {} is {} according to getStatusBySliverUrn VIA AUTHORITY", manifestRspecNode.getUniqueId(), nodeStatus);
                        }
                    } else {
                        nodeStatus = status.getGlobalStatus();
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("Status node {} is {} according to slice.globalStatus because no slivers available", manifestRspecNode.getUniqueId(), nodeStatus);
                        }
                    }
                } else {
                    nodeStatus = status.getGlobalStatus();
                }
            }
        } else {
            LOG.trace("slice.getStatus() is null -> unknown nodeStatus");
            nodeStatus = SliverStatus.UNKNOWN;
        }

        // The && short-circuits safely: when status is null, nodeStatus is UNKNOWN, so status is
        // only read when it is non-null. A node still CHANGING while the slice has failed is shown
        // as FAIL.
        if (nodeStatus == SliverStatus.CHANGING && status.getGlobalStatus() == SliverStatus.FAIL) {
            nodeStatus = SliverStatus.FAIL;
            if (LOG.isDebugEnabled()) {
                LOG.debug("Status node {} was changed to FAILED because global status is FAIL", manifestRspecNode.getUniqueId());
            }
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("Setting {} to status {} with loginServices available = {}", canvasNode.getUniqueId(), nodeStatus, !manifestRspecNode.getLoginServices().isEmpty());
        }
        // Login services in the manifest make the node eligible for the ready-with-login style.
        // Node updates here never mark a failed reservation.
        setRspecNodeStatus(canvasNode, nodeStatus, !manifestRspecNode.getLoginServices().isEmpty(), false);
    }

    /**
     * Does nothing while the slice has no status. A link starts as READY; a non-stitched link with
     * a known sliver status takes that status, and otherwise the statuses of the link's
     * authorities are merged in.
     */
    private void updateRspecLinkStatus(FXRspecLink manifestRspecLink) {


        assert slice != null;

        final StatusDetails status = slice.getStatus();
        if (status == null) {
            return;
        } else {

            SliverStatus linkStatus = SliverStatus.READY;
            if (!manifestRspecLink.isStitched(testbedInfoSource) &&
                    manifestRspecLink.getSliverId() != null &&
                    status.hasSliverStatus(manifestRspecLink.getSliverId())) {
                linkStatus = status.getStatusBySliverUrn(manifestRspecLink.getSliverId());
            } else if (!manifestRspecLink.getComponentManagerUrns().isEmpty()) {
                for (GeniUrn cmUrn : manifestRspecLink.getComponentManagerUrns()) {
                    // Edge VLAN authorities are skipped, so they never lower the link's merged
                    // status.
                    if (isFakeAuthority(cmUrn)) {
                        continue;
                    }
                    List<Sliver> slivers = slice.findSlivers(cmUrn);
                    if (!slivers.isEmpty()) {
                        for (Sliver sliver : slivers) {
                            boolean hasNodes = sliver.getNodes() != null && !sliver.getNodes().isEmpty();
                            boolean hasLinks = sliver.getLinks() != null && !sliver.getLinks().isEmpty();
                            // Slivers that hold links but no nodes are ignored. For example, a
                            // sliver with zero nodes and two links is skipped, while one with null
                            // nodes and null links is still merged.
                            if (hasNodes || !hasLinks) {
                                if (LOG.isTraceEnabled()) {
                                    LOG.trace("Updating status of link {} from {} to {} because of sliver {} with status {}",
                                            manifestRspecLink.getUniqueId(),
                                            linkStatus,
                                            SliverStatus.merge(linkStatus, sliver.getStatus().getGlobalStatus()),
                                            sliver.getUrn(),
                                            sliver.getStatus().getGlobalStatus());
                                }
                                linkStatus = SliverStatus.merge(linkStatus, sliver.getStatus().getGlobalStatus());
                            }
                        }
                    } else {
                        // An authority with no slivers at all pulls the link towards
                        // UNINITIALISED.
                        linkStatus = SliverStatus.merge(linkStatus, SliverStatus.UNINITIALISED);
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("Setting statusByCMs to UNINITIALISED because no slivers for {} could be found", cmUrn);
                        }
                    }
                }
            }

            // The canvas link is looked up by unique id, then by the pre-stitching unique id, then
            // by client id.
            FXRspecLink canvasLink = canvasModel.getLinkByUniqueId(manifestRspecLink.getUniqueId());
            if (canvasLink == null) {
                canvasLink = canvasModel.getLinkByUniqueId(manifestRspecLink.getPreStitchingUniqueId());
            }
            if (manifestRspecLink.getClientId() != null &&
                    canvasLink == null) {
                LOG.trace("Could not match link with uniqueId {}, reverting to clientId", manifestRspecLink.getUniqueId());
                canvasLink = canvasModel.getLinkByClientId(manifestRspecLink.getClientId());
            }

            if (canvasLink != null) {
                setRspecLinkStatus(canvasLink, linkStatus);
            } else {
                LOG.warn("Could not find matching canvas link for {}", manifestRspecLink.getUniqueId());
            }

            // Each interface of the link takes the link's status. It is matched by unique id, then
            // by client id, and is skipped if neither matches.
            for (FXRspecInterface manifestRspecIface : manifestRspecLink.getInterfaces()) {
                FXRspecInterface canvasIface = canvasModel.getInterfaceByUniqueId(manifestRspecIface.getUniqueId());
                if (canvasIface == null) {
                    LOG.warn("Could not find matching interface in canvas-view for iface {}, reverting to clientId",
                            manifestRspecIface.getUniqueId());
                    canvasIface = canvasModel.getInterfaceByClientId(manifestRspecIface.getClientId());
                }
                if (canvasIface == null) {
                    LOG.warn("Could not find matching interface in canvas-view for clientId {}",
                            manifestRspecIface.getClientId());
                    continue;
                }

                SliverStatus ifaceStatus = linkStatus;
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Status iface {} is {} according fallback to link-status", manifestRspecIface.getUniqueId(), ifaceStatus);
                }
                setRspecIfaceStatus(canvasIface, ifaceStatus);
            }
        }
    }

    /**
     * Turns the sliver status, login-service flag and failure flag into a canvas node status
     * through fromSliverStatus. All node status classes are removed first so exactly one remains.
     * A rspec node not drawn on the canvas is ignored with a warning.
     */
    private void setRspecNodeStatus(FXRspecNode canvasRspecNode, SliverStatus status, boolean loginServiceAvailable, boolean reservationFailed) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("setRspecNodeStatus: Setting status of node {} to {} with loginServices available = {}, reservationFailed = {}",
                    canvasRspecNode.getUniqueId(), (status != null) ? status.name() : "null",
                    loginServiceAvailable, reservationFailed);
        }
        RspecCanvasNode canvasNode = experimentCanvas.getRspecCanvasNode(canvasRspecNode);
        if (canvasNode == null) {
            LOG.warn("setRspecNodeStatus: Could not find a RspecCanvasNode for rspecNode with UniqueID {}. Ignoring status-update.", canvasRspecNode.getUniqueId());
            return;
        }

        for (SliceExperimentCanvas.NodeStatus s : SliceExperimentCanvas.NodeStatus.values()) {
            canvasNode.getStyleClass().remove(SliceExperimentCanvas.statusToNodeStyleClass(s));
        }
        canvasNode.getStyleClass().add(SliceExperimentCanvas.statusToNodeStyleClass(SliceExperimentCanvas.NodeStatus.fromSliverStatus(status, loginServiceAvailable, reservationFailed)));
    }

    private void setRspecIfaceStatus(FXRspecInterface rspecIface, SliverStatus status) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Canvas: Setting status of iface {} to {}", rspecIface.getClientId(),
                    (status != null) ? status.name() : "null");
        }

        // Only interfaces bound to a link are drawn as interface links, so unbound interfaces keep
        // their styling. An interface link missing from the canvas link is also left alone.
        if (rspecIface.isLinkBound()) {
            RspecCanvasLink canvasLink = experimentCanvas.getRspecCanvasLink(rspecIface.getLink());
            RspecCanvasLink.InterfaceLink ifaceLink = canvasLink.getInterfaceLinkByRspecInterface(rspecIface);
            if (ifaceLink != null) {

                for (SliverStatus s : SliverStatus.values()) {
                    ifaceLink.getStyleClass().remove(SliceExperimentCanvas.statusToInterfaceStyleClass(s));
                }
                ifaceLink.getStyleClass().add(SliceExperimentCanvas.statusToInterfaceStyleClass(status));
            }
        }
    }

    private void setRspecLinkStatus(FXRspecLink rspecLink, SliverStatus status) {
        assert rspecLink != null;

        LOG.debug("Canvas: Setting status of link {} to {}", rspecLink.getUniqueId(), (status != null) ? status.name() : "null");

        // The status style goes on the link's centre element rather than on the whole link.
        RspecCanvasLink canvasLink = experimentCanvas.getRspecCanvasLink(rspecLink);

        for (SliverStatus s : SliverStatus.values()) {
            canvasLink.getLinkCenter().getStyleClass().remove(SliceExperimentCanvas.statusToLinkCenterStyleClass(s));
        }
        canvasLink.getLinkCenter().getStyleClass().add(SliceExperimentCanvas.statusToLinkCenterStyleClass(status));
    }

    private void setGeantTestbedTypeStatus(FXGeantTestbedType gtt, SliceExperimentCanvas.NodeStatus status) {
        assert gtt != null;

        LOG.debug("Canvas: Setting status of GTT {} to {}", gtt.getName(), (status != null) ? status.name() : "null");
        // GTS nodes use the same node style classes as ordinary nodes, so they look the same for
        // equal statuses.
        RspecGTSNode rspecGTSNode = experimentCanvas.getRspecGTSNode(gtt);
        for (SliceExperimentCanvas.NodeStatus s : SliceExperimentCanvas.NodeStatus.values()) {
            rspecGTSNode.getStyleClass().remove(SliceExperimentCanvas.statusToNodeStyleClass(s));
        }
        rspecGTSNode.getStyleClass().add(SliceExperimentCanvas.statusToNodeStyleClass(status));
    }

    public SliceExperimentCanvas getCanvas() {
        return experimentCanvas;
    }

    @Override
    public void onExperimentStateChange(ExperimentState newExperimentState) {
        // The slice is attached on the first state other than PENDING. If the experiment still has
        // none at that point, the error is logged and the next state change tries again.
        if (slice == null) {
            if (newExperimentState != ExperimentState.PENDING) {
                if (experiment.getSliceOrNull() != null) {
                    initializeSlice(experiment.getSliceOrNull());
                } else {
                    LOG.error("Expected a slice to be presend in the Experiment-object. Has register slice failed?");
                }
            }
        }

        // Once a slice is known, every state change queues a full status refresh on the FX thread.
        if (slice != null) {
            Platform.runLater(this::updateStatus);
        }
    }

    /**
     * Parts are picked up through the observable parts list registered in the constructor, so this
     * callback has no work of its own.
     */
    @Override
    public void onExperimentPartAdded(ExperimentPart experimentPart) {
        // nothing to do
    }
}
