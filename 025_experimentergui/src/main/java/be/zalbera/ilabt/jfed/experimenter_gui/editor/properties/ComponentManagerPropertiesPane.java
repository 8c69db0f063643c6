/*
 * Lets the user choose how a request node is placed on one testbed resource: on any node, on a
 * specific component id, or on a hardware type. The constructor loads the FXML, fills both combo
 * boxes from the config for the resource's server in the current scope (all nodes or only
 * available ones), and wires bindings so that only the chosen radio button's combo box is enabled.
 * While an advertisement fetch runs, an overlay with a progress bar is shown. The node's existing
 * component id or hardware type is preselected, and options are then hidden or forced according to
 * the resource's allow/require flags. Callers read the result through validate and the getters.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties;

import be.zalbera.ilabt.jfed.experimenter_gui.config.AdvertisementFetchManager;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.map.ImageMap;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.map.MapDialogFactory;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.JFedConnectivityException;
import be.zalbera.ilabt.jfed.rspec.model.HardwareType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.Objects;
import java.util.Optional;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentManagerPropertiesPane extends StackPane {
    private static final Logger LOG = LoggerFactory.getLogger(ComponentManagerPropertiesPane.class);

    /**
     * Its allow/require flags decide which options are visible or forced, how the component list
     * is filtered and what getSelectedHardwareType returns.
     */
    private final Resource resource;

    private final JFedGuiConfig config;
    private final AdvertisementFetchManager advertisementFetchManager;

    private final MapDialogFactory mapDialogFactory;

    @FXML
    private ComboBox<JFedGuiConfig.ComponentInfo> componentIdComboBox;
    @FXML
    private ComboBox<JFedGuiConfig.HardwareTypeInfo> hardwareTypesComboBox;
    @FXML
    private ToggleGroup selectComponentIdToggleGroup;
    @FXML
    private Label chooseNodeLabel;
    @FXML
    private Button refreshAdvertisementButton;
    @FXML
    private RadioButton componentIdNodeRadioButton;
    @FXML
    private RadioButton anyNodeRadioButton;
    @FXML
    private RadioButton hardwareTypeNodeRadioButton;
    @FXML
    private ProgressBar advertisementFetchProgressBar;
    @FXML
    private VBox advertisementFetchOverlay;
    @FXML
    private Button nodesVizButton;
    @FXML
    private CheckBox onlyAvailableNodes;

    /**
     * Bound to the current refresh task of activeResources; it is non-null exactly while a fetch
     * is exposed by those resources, which drives the overlay and the progress bar.
     */
    private final ObjectProperty<AdvertisementFetchManager.Resources.RefreshAdvertisementTask> activeRefreshTask = new SimpleObjectProperty<>();
    /**
     * Holds either the all-nodes or the available-only resources of the server, switched by the
     * onlyAvailableNodes checkbox; refreshAdvertisement always acts on this value.
     */
    private final ObjectProperty<AdvertisementFetchManager.Resources> activeResources = new SimpleObjectProperty<>();

    public ComponentManagerPropertiesPane(Resource resource, FXRspecNode node, boolean initialAvailableNodesOnly, JFedGuiConfig config, AdvertisementFetchManager advertisementFetchManager, MapDialogFactory mapDialogFactory) {
        assert (resource != null);
        assert (node != null);

        this.resource = resource;

        this.config = config;
        this.advertisementFetchManager = advertisementFetchManager;

        this.mapDialogFactory = mapDialogFactory;

        // Must run before any @FXML field is touched, because every control used below is injected
        // here.
        FXMLUtil.injectFXML(this);

        // Set before the checkbox listener is added further down, so this initial value does not
        // trigger a refresh or a reload of the combo boxes.
        this.onlyAvailableNodes.setSelected(initialAvailableNodesOnly);

        Server server = resource.getServer();
        assert (server != null) : "Resource " + resource.getId() + " has no server";

        JFedGuiConfig.Scope initialScope = (initialAvailableNodesOnly ? JFedGuiConfig.Scope.AVAILABLE_ONLY : JFedGuiConfig.Scope.ALL);

        // When the hardware type is required, given, and not user-choosable, only components of
        // that type may be offered. For example, a resource fixed to type "pc" shows only
        // components whose hasHardwareType("pc") is true.
        if (!resource.getAllowHardwareType() && resource.getRequireHardwareType() && resource.getHardwareType() != null) {
            //we can only request nodes with this hardware type
            //-> filter componentId combobox
            componentIdComboBox.setItems(new FilteredList<>(config.getComponentInfo(server, initialScope), ci->ci.hasHardwareType(resource.getHardwareType())));
        } else {
            //no filtering
            componentIdComboBox.setItems(config.getComponentInfo(server, initialScope));
        }
        hardwareTypesComboBox.setItems(config.getHardwareTypes(server, initialScope));

        //let advertisementFetchOverlay become visible or not based on activeRefreshTask being null or not
        advertisementFetchOverlay.visibleProperty().unbind();
        // The overlay shows whenever a refresh task is set and hides again when the task binding
        // becomes null.
        advertisementFetchOverlay.visibleProperty().bind(activeRefreshTask.isNotNull());

        // Let activeRefreshTask follow RefreshAdvertisementTask from activeResources
        activeRefreshTask.addListener((ChangeListener<AdvertisementFetchManager.Resources.RefreshAdvertisementTask>) (observable, oldValue, newValue) -> {
            if (oldValue != null) {
                advertisementFetchProgressBar.progressProperty().unbind();
            }
            if (newValue != null) {
                advertisementFetchProgressBar.progressProperty().bind(newValue.progressProperty());
            }
        });
        // Registered before the first set below, so that set already binds activeRefreshTask; the
        // handler dereferences newValue and so needs a non-null Resources.
        activeResources.addListener((ChangeListener<AdvertisementFetchManager.Resources>) (observable, oldValue, newValue) -> {
            activeRefreshTask.unbind();
            activeRefreshTask.bind(newValue.currentRefreshAdvertisementTaskProperty());
        });
        activeResources.set(initialAvailableNodesOnly ? this.advertisementFetchManager.getAvailableResources(server) : this.advertisementFetchManager.getAllResources(server));


        // Each combo box is usable only while its radio button is selected; the scope checkbox is
        // irrelevant when any node is accepted.
        componentIdComboBox.disableProperty().bind(componentIdNodeRadioButton.selectedProperty().not());
        onlyAvailableNodes.disableProperty().bind(anyNodeRadioButton.selectedProperty());
        hardwareTypesComboBox.disableProperty().bind(hardwareTypeNodeRadioButton.selectedProperty().not());

        // Switching scope swaps activeResources, fetches the advertisement if that scope's
        // component info is stale, and reloads both combo boxes with the same filter rule the
        // constructor uses.
        onlyAvailableNodes.selectedProperty().addListener((observable) -> {
            JFedGuiConfig.Scope scope = (onlyAvailableNodes.isSelected() ? JFedGuiConfig.Scope.AVAILABLE_ONLY : JFedGuiConfig.Scope.ALL);
            LOG.debug("Will show " + scope + " nodes in comboboxes");
            if (onlyAvailableNodes.isSelected()) {
                activeResources.setValue(advertisementFetchManager.getAvailableResources(server));
            } else {
                activeResources.setValue(advertisementFetchManager.getAllResources(server));
            }
            // Runs after activeResources has been replaced, so the refresh is started on the newly
            // chosen scope's resources.
            if (!config.hasUpToDateComponentInfo(server, scope)) {
                refreshAdvertisement();
            }

            if (!resource.getAllowHardwareType() && resource.getRequireHardwareType() && resource.getHardwareType() != null) {
                //we can only request nodes with this hardware type
                //-> filter componentId combobox
                componentIdComboBox.setItems(new FilteredList<>(config.getComponentInfo(server, scope), ci -> ci.hasHardwareType(resource.getHardwareType())));
            } else {
                //no filtering
                componentIdComboBox.setItems(config.getComponentInfo(server, scope));
            }

            hardwareTypesComboBox.setItems(config.getHardwareTypes(server, scope));
        });


        // A component id takes precedence over hardware types. An id missing from the current list
        // is added as user component info so it can still be selected. For example, a component
        // URN loaded from an RSpec that is absent from the advertisement still appears selected.
        if (node.getComponentId() != null) {
            Optional<JFedGuiConfig.ComponentInfo> componentId = componentIdComboBox
                    .getItems()
                    .stream()
                    .filter(compInfo -> Objects.equals(node.getComponentId(), compInfo.getUrn()))
                    .findFirst();

            if (componentId.isPresent()) {
                componentIdComboBox.getSelectionModel().select(componentId.get());
                componentIdNodeRadioButton.setSelected(true);
            } else {
                //add to componentID pool
                JFedGuiConfig.ComponentInfo addedInfo = config.addUserComponentInfo(server.getId(), node.getComponentId());
                //and select it
                componentIdComboBox.getSelectionModel().select(addedInfo);
                componentIdNodeRadioButton.setSelected(true);
            }
        } else if (!node.getHardwareTypes().isEmpty()){
            // Only the first hardware type is used; any extra ones are logged and dropped.
            if (node.getHardwareTypes().size() > 1) {
                LOG.warn("A node can only have one hardware type in request, but we found {}. Taking first one, and ignoring the rest!", node.getHardwareTypes().size());
            }
            HardwareType userSpecifiedHardwareType = node.getHardwareTypes().get(0);
            JFedGuiConfig.HardwareTypeInfo addedHardwareTypeInfo = config.addUserHardwareTypeInfo(server.getId(), userSpecifiedHardwareType.getName(), null);
            hardwareTypesComboBox.getSelectionModel().select(addedHardwareTypeInfo);
            hardwareTypeNodeRadioButton.setSelected(true);
        }

        // Added after the preselection above, so that restoring the node's settings does not
        // fetch; the later forced selections further down do pass through these listeners.
        componentIdNodeRadioButton.selectedProperty().addListener((observable) -> {
            if (componentIdNodeRadioButton.isSelected()) {
                if (!activeResources.get().isComponentIdsAvailable()) {
                    refreshAdvertisement();
                }
            }
        });
        hardwareTypeNodeRadioButton.selectedProperty().addListener((observable) -> {
            if (hardwareTypeNodeRadioButton.isSelected()) {
                // This branch checks the same component-id availability flag as the component-id
                // radio before fetching.
                if (!activeResources.get().isComponentIdsAvailable()) {
                    refreshAdvertisement();
                }
            }
        });

        // A required fixed assignment removes the "any node" choice and forces component-id mode;
        // the listener above may then start a fetch.
        if (this.resource.getRequireFixedNodeAssignment()) {
            this.anyNodeRadioButton.setDisable(true);
            this.componentIdNodeRadioButton.setSelected(true);
        }

        // Hiding is not enough: the radio is also deselected, so getSelectedComponentId returns
        // null.
        if (!this.resource.getAllowFixedNodeAssignment()) {
            assert (!this.resource.getRequireFixedNodeAssignment());
            //disallowed -> hide
            this.componentIdNodeRadioButton.setVisible(false);
            this.componentIdComboBox.setVisible(false);
            this.nodesVizButton.setVisible(false);
            this.componentIdNodeRadioButton.setSelected(false);
        }

        // With neither fixed nodes nor hardware types allowed, "any node" is the only outcome, so
        // the chooser controls are hidden.
        if (!this.resource.getAllowFixedNodeAssignment() && !this.resource.getAllowHardwareType()) {
            assert (!this.resource.getRequireFixedNodeAssignment());
            assert (!this.resource.getRequireHardwareType());
            //fixed or hardwatretype not allowed, so only "anyNode" is possible
            //->hide options
            this.anyNodeRadioButton.setVisible(false);
            this.chooseNodeLabel.setVisible(false);
            this.onlyAvailableNodes.setVisible(false);
        }

        // The refresh button stays only if some option here or a disk image choice needs the
        // advertisement.
        if (!this.resource.getAllowFixedNodeAssignment() && !this.resource.getAllowHardwareType() && !this.resource.getAllowDiskImage()) {
            this.refreshAdvertisementButton.setVisible(false);
        }

        hardwareTypesComboBox.setVisible(this.resource.getAllowHardwareType());
        hardwareTypeNodeRadioButton.setVisible(this.resource.getAllowHardwareType());

        // Applied after the visibility rules, so a required hardware type ends up selected even if
        // fixed-node mode was forced above.
        if (this.resource.getRequireHardwareType()) {
            hardwareTypeNodeRadioButton.setSelected(true);
        }

        // The visualization button shares the component combo's enabled state, and its action
        // depends on the configured kind, map or image. With no visualization configured, it gets
        // no action.
        if (this.resource.getAllowFixedNodeAssignment()) {
            JFedGuiConfig.NodesVisualization nodesVisualization = config.getNodesVisualization(this.resource.getServer());
            if (nodesVisualization != null) {
                nodesVizButton.disableProperty().bind(componentIdComboBox.disableProperty());
                if (nodesVisualization == JFedGuiConfig.NodesVisualization.MAP) {
                    nodesVizButton.setOnAction(this::showNodesMap);
                    String arch = System.getProperty("os.arch");
                    // An os.arch value of "x86" denotes a 32-bit x86 JVM.
                    if (Objects.equals(arch, "x86")) {
                        // the map button is hidden on 32-bit x86
                        nodesVizButton.setVisible(false);
                    }
                } else if (nodesVisualization == JFedGuiConfig.NodesVisualization.IMAGE) {
                    nodesVizButton.setOnAction(this::showNodesImageMap);
                }
            }
        }
    }

    /**
     * Shows the image map over the component list of the scope that currently matches the
     * checkbox; a non-null pick becomes the combo value, and a null result leaves the selection
     * unchanged.
     */
    private void showNodesImageMap(ActionEvent actionEvent) {
        ImageMap<GeniUrn> imageMap = config.getImageMap(resource.getServer());
        assert(imageMap != null);

        JFedGuiConfig.ComponentInfo selectedNode = mapDialogFactory.showNodeImageMapDialog(getScene().getWindow(), imageMap, config.getComponentInfo(resource.getServer(), JFedGuiConfig.Scope.getScopeForAvailable(onlyAvailableNodes.isSelected())));
        if (selectedNode != null) {
            componentIdComboBox.setValue(selectedNode);
        }
    }

    /**
     * Same flow as the image map: the component list in the current checkbox scope, with a
     * non-null result copied into the combo box.
     */
    private void showNodesMap(ActionEvent actionEvent) {
        JFedGuiConfig.ComponentInfo selectedNode = mapDialogFactory.showNodeMapDialog(getScene().getWindow(), config.getComponentInfo(resource.getServer(), JFedGuiConfig.Scope.getScopeForAvailable(onlyAvailableNodes.isSelected())));
        if (selectedNode != null) {
            componentIdComboBox.setValue(selectedNode);
        }
    }

    @FXML
    private void showTestbedMap() {
    }

    /**
     * Walks the cause chain, so a JFedConnectivityException wrapped at any depth counts. For
     * example, a RuntimeException caused by an IOException caused by a JFedConnectivityException
     * gives true.
     */
    private static boolean isConnectivityException(Throwable t) {
        for (; t != null; t = t.getCause()) {
            if (t instanceof JFedConnectivityException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a refresh on the current activeResources and only adds a failure handler; the overlay
     * and progress come from the activeRefreshTask binding.
     */
    private void refreshAdvertisement() {
        AdvertisementFetchManager.Resources.RefreshAdvertisementTask updateAdvTask = activeResources.get().refreshAdvertisement();
        updateAdvTask.setOnFailed(workerStateEvent -> {
            // Errors are reported only while the pane is still attached to a parent, so no dialog
            // appears after the pane has left the scene graph.
            if (getParent() != null) {
                // Connectivity failures get a message suggesting the network or proxy settings;
                // all other failures get a generic message. Both show the exception.
                if (isConnectivityException(updateAdvTask.getException())) {
                    JFDialogs.create()
                            .owner(ComponentManagerPropertiesPane.this)
                            .message(String.format("A connectivity exception occurred while fetching the advertisement RSpec from %s.\n\nVerify your internet connection, and consider enabling a proxy in the jFed Preferences.", resource.getServer().getName()))
                            .masthead("Fetching node advertisement failed")
                            .title("Fetching node advertisement failed")
                            .showException(updateAdvTask.getException());
                } else {
                    JFDialogs.create()
                            .owner(ComponentManagerPropertiesPane.this)
                            .message(String.format("An error occurred while fetching the advertisement RSpec from %s.", resource.getServer().getName()))
                            .masthead("Fetching advertisement RSpec failed")
                            .title("Fetching advertisement RSpec failed")
                            .showException(updateAdvTask.getException());
                }
            }
        });
    }

    @FXML
    private void onRefreshAdvertisementAction() {
        refreshAdvertisement();
    }

    /**
     * Only an empty selection in component-id mode is rejected. An empty hardware type selection
     * passes, and getSelectedHardwareType then returns null.
     */
    public boolean validate() {
        if (componentIdNodeRadioButton.isSelected() && componentIdComboBox.getSelectionModel().isEmpty()) {
            JFDialogs.create()
                    .owner(this)
                    .message("Please select a node from the list")
                    .masthead("No node selected")
                    .showError();
            return false;
        }

        return true;
    }

    /**
     * Returns null unless component-id mode is selected, even when the combo still holds a value
     * from earlier.
     */
    public GeniUrn getSelectedComponentId() {
        if (!this.componentIdNodeRadioButton.isSelected()) {
            return null;
        }

        JFedGuiConfig.ComponentInfo res = componentIdComboBox.getSelectionModel().getSelectedItem();
        return res == null ? null : res.getUrn();
    }

    /**
     * Exposes the radio button's live selected state, so listeners follow later changes.
     */
    public ReadOnlyBooleanProperty isSpecificNodeChosen() {
        return componentIdNodeRadioButton.selectedProperty();
    }

    public HardwareType getSelectedHardwareType() {
        // This is the same fixed-type condition used to filter the component list; the fixed type
        // is returned whatever radio button is selected, as a new HardwareType on each call.
        if (resource.getRequireHardwareType() && !resource.getAllowHardwareType() && resource.getHardwareType() != null) {
            //hardwaretype is fixed -> keep
            return new HardwareType(resource.getHardwareType());
        }

        if (!this.hardwareTypeNodeRadioButton.isSelected()) {
            return null;
        }

        // A missing selection or a missing type name both yield null rather than a HardwareType.
        JFedGuiConfig.HardwareTypeInfo hardwareTypeInfo = hardwareTypesComboBox.getSelectionModel().getSelectedItem();
        String hardwareTypeName =  hardwareTypeInfo == null ? null : hardwareTypeInfo.getHardwareTypeName();
        if(hardwareTypeName == null) {
            return null;
        }

        return new HardwareType(hardwareTypeName);
    }

    /**
     * Reports the checkbox state even while it is disabled in "any node" mode.
     */
    public boolean isActiveNodesOnly() {
        return onlyAvailableNodes.isSelected();
    }
}
