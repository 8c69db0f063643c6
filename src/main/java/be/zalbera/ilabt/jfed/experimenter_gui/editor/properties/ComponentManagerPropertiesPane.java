/*
 * Lets the user choose how a request node is placed on one component manager resource: on any
 * node, on a fixed component id picked from a list, or on a hardware type. The constructor injects
 * the FXML controls, fills both combo boxes from the config for the current scope, copies the
 * node's existing component id or hardware type into the controls, and then hides, disables or
 * forces options according to the resource's allow and require flags. activeResources holds the
 * advertisement resources for the current scope; its listener rebinds activeRefreshTask, which
 * shows the fetch overlay and drives the progress bar. Callers read the outcome through validate,
 * getSelectedComponentId, getSelectedHardwareType and isAvailableNodesOnly.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties;

import be.zalbera.ilabt.jfed.experimenter_gui.config.AdvertisementFetchManager;
import be.zalbera.ilabt.jfed.experimenter_gui.config.ImageMap;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.map.MapDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ComponentInfoCell;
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
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Properties pane for a {@link FXRspecNode} on a component manager {@link Resource}
 */
public class ComponentManagerPropertiesPane extends StackPane {

    private static final Logger LOG = LoggerFactory.getLogger(ComponentManagerPropertiesPane.class);

    @Nonnull private final JFedGuiConfig config;
    @Nonnull private final AdvertisementFetchManager advertisementFetchManager;
    @Nonnull private final MapDialogFactory mapDialogFactory;
    /**
     * The resource's allow and require flags decide which controls stay visible or selectable, and
     * its server supplies the component and hardware-type lists.
     */
    @Nonnull private final Resource resource;

    @FXML private ComboBox<JFedGuiConfig.ComponentInfo> componentIdComboBox;
    @FXML private ComboBox<JFedGuiConfig.HardwareTypeInfo> hardwareTypesComboBox;
    @FXML private ToggleGroup selectComponentIdToggleGroup;
    @FXML private Label chooseNodeLabel;
    @FXML private Button refreshAdvertisementButton;
    @FXML private RadioButton componentIdNodeRadioButton;
    @FXML private RadioButton anyNodeRadioButton;
    @FXML private RadioButton hardwareTypeNodeRadioButton;

    @FXML private ProgressBar advertisementFetchProgressBar;
    @FXML private VBox advertisementFetchOverlay;
    @FXML private Button nodesVizButton;
    @FXML private CheckBox onlyAvailableNodes;

    /**
     * Bound to the current refresh task of activeResources; the fetch overlay is visible exactly
     * while this holds a task.
     */
    private final ObjectProperty<AdvertisementFetchManager.Resources.RefreshAdvertisementTask> activeRefreshTask
            = new SimpleObjectProperty<>();

    /**
     * Replaced at construction and on every change of the only-available checkbox; the refresh
     * button and the radio button listeners always act on its current value.
     */
    private final ObjectProperty<AdvertisementFetchManager.Resources> activeResources
            = new SimpleObjectProperty<>();

    public ComponentManagerPropertiesPane(@Nonnull Resource resource, @Nonnull FXRspecNode node, boolean initialAvailableNodesOnly,
                                          @Nonnull JFedGuiConfig config, @Nonnull AdvertisementFetchManager advertisementFetchManager,
                                          @Nonnull MapDialogFactory mapDialogFactory) {
        assert(resource != null);
        assert(node != null);
        this.resource = resource;
        this.config = config;
        this.advertisementFetchManager = advertisementFetchManager;
        this.mapDialogFactory = mapDialogFactory;

        // Must run before any @FXML field is used, since every control below is null until
        // injection fills it.
        FXMLUtil.injectFXML(this);

        // Set before determineResourcesToActivate reads it, and before the checkbox listener is
        // added so this initial value does not trigger a refetch.
        onlyAvailableNodes.setSelected(initialAvailableNodesOnly);

        final Server server = resource.getServer();
        assert(server != null): "Resource "+resource.getId()+" has no server";

        componentIdComboBox.setCellFactory(listView -> new ComponentInfoCell(resource, config));
        // The instance initializer tweaks only the cell showing the current selection, leaving the
        // drop-down cells from the factory above unchanged.
        componentIdComboBox.setButtonCell(new ComponentInfoCell(resource, config) {{
            // For the button cell (reflecting current selection), we want to make text always black
            nameLabel.setTextFill(Color.BLACK);

            container.setPadding(new Insets(0,0,0,0));
        }});
        // Shown in the drop-down while the component list for the current scope is empty.
        componentIdComboBox.setPlaceholder(new Label("--placeholder--"));

        final JFedGuiConfig.Scope initialScope = initialAvailableNodesOnly ? JFedGuiConfig.Scope.AVAILABLE_ONLY : JFedGuiConfig.Scope.ALL;

        // When the resource requires a fixed hardware type that the user may not change, only
        // components having that hardware type are listed; the FilteredList is a view over the
        // config's list, so later additions to it are filtered too.
        if(!resource.getAllowHardwareType()
            && resource.getRequireHardwareType()
                && resource.getHardwareType() != null) {
            componentIdComboBox.setItems(new FilteredList<>(
                    config.getComponentInfo(server, initialScope, resource),
                    ci -> ci.hasHardwareType(resource.getHardwareType())));
        } else {
            componentIdComboBox.setItems(config.getComponentInfo(server, initialScope, resource));
        }

        hardwareTypesComboBox.setItems(config.getHardwareTypes(server, initialScope, resource));

        // Drops any earlier binding before binding visibility to whether a refresh task is active.
        advertisementFetchOverlay.visibleProperty().unbind();
        advertisementFetchOverlay.visibleProperty().bind(activeRefreshTask.isNotNull());

        // Moves the progress bar binding from the old task to the new one, so the bar never tracks
        // a task that is no longer current.
        activeRefreshTask.addListener((observable, oldValue, newValue) -> {
            if(oldValue != null)
                advertisementFetchProgressBar.progressProperty().unbind();
            if(newValue != null)
                advertisementFetchProgressBar.progressProperty().bind(newValue.progressProperty());
        });

        // Added before the first set below so that set already binds activeRefreshTask; the new
        // value is expected non-null, since determineResourcesToActivate takes it from the fetch
        // manager.
        activeResources.addListener((observable, oldValue, newValue) -> {
            activeRefreshTask.unbind();
            activeRefreshTask.bind(newValue.currentRefreshAdvertisementTaskProperty());
        });

        activeResources.set(determineResourcesToActivate());

        // Each combo box is enabled only while its radio button is selected, and the checkbox is
        // disabled in "any node" mode where the scope does not matter.
        componentIdComboBox.disableProperty().bind(componentIdNodeRadioButton.selectedProperty().not());
        onlyAvailableNodes.disableProperty().bind(anyNodeRadioButton.selectedProperty());
        hardwareTypesComboBox.disableProperty().bind(hardwareTypeNodeRadioButton.selectedProperty().not());

        // On a scope change this swaps the active resources, starts a fetch if the config's
        // component info for that scope is stale, and rebuilds both lists with the same
        // hardware-type filtering as the initial fill.
        onlyAvailableNodes.selectedProperty().addListener(observable -> {
            JFedGuiConfig.Scope scope = onlyAvailableNodes.isSelected() ? JFedGuiConfig.Scope.AVAILABLE_ONLY : JFedGuiConfig.Scope.ALL;
            LOG.debug("Will show "+scope+" nodes in comboboxes");

            // Must precede refreshAdvertisement below, which fetches through activeResources and
            // so would otherwise refresh the old scope.
            activeResources.setValue(determineResourcesToActivate());

            // If the component info for this scope is not up to date, trigger a fetch
            if(!config.hasUpToDateComponentInfo(server, scope))
                refreshAdvertisement();

            if(!resource.getAllowHardwareType()
                    && resource.getRequireHardwareType()
                    && resource.getHardwareType() != null) {
                componentIdComboBox.setItems(new FilteredList<>(
                        config.getComponentInfo(server, scope, resource),
                        ci -> ci.hasHardwareType(resource.getHardwareType())));
            } else {
                componentIdComboBox.setItems(config.getComponentInfo(server, scope, resource));
            }

            hardwareTypesComboBox.setItems(config.getHardwareTypes(server, scope, resource));
        });

        //set stuff from node to GUI

        if(node.getComponentId() != null) {
            // see if we already know this component-id
            Optional<JFedGuiConfig.ComponentInfo> componentId = componentIdComboBox.getItems()
                    .stream().filter(compInfo -> Objects.equals(node.getComponentId(), compInfo.getUrn()))
                    .findFirst();

            // Matching compares URNs with the items loaded for the initial scope, so an id missing
            // from that scope ends up added as a user component id.
            if (componentId.isPresent()) {
                // If we already know it, simply select it
                componentIdComboBox.getSelectionModel().select(componentId.get());
                componentIdComboBox.setValue(componentId.get());
                componentIdNodeRadioButton.setSelected(true);
            } else {
                // If we do not yet know it, add it to the user component ids
                JFedGuiConfig.ComponentInfo addedInfo = config.addUserComponentInfo(server.getId(), node.getComponentId());
                componentIdComboBox.getSelectionModel().select(addedInfo);
                componentIdComboBox.setValue(addedInfo);
                componentIdNodeRadioButton.setSelected(true);
            }

        } else if(! node.getHardwareTypes().isEmpty()) {
            // Only the first hardware type is carried into the pane; any others are lost when the
            // node is written back from this pane.
            if(node.getHardwareTypes().size() > 1)
                LOG.warn("A node can only have one hardware type in request, " +
                        "but we found {}. Taking first one, and ignoring the rest!", node.getHardwareTypes().size());

            HardwareType userSpecifiedHardwareType = node.getHardwareTypes().get(0);

            JFedGuiConfig.HardwareTypeInfo addedHardwareTypeInfo = config.addUserHardwareTypeInfo(server.getId(), userSpecifiedHardwareType.getName(), null);

            hardwareTypesComboBox.getSelectionModel().select(addedHardwareTypeInfo);
            hardwareTypeNodeRadioButton.setSelected(true);

            // In hardware-type mode the component id combo box is left empty.
            componentIdComboBox.getSelectionModel().clearSelection();
            componentIdComboBox.setValue(null);
        } else {
            componentIdComboBox.getSelectionModel().clearSelection();
            componentIdComboBox.setValue(null);
        }

        // Refresh advertisement when the user opts for a component ID or hardware type, and no component IDs are available.
        componentIdNodeRadioButton.selectedProperty().addListener(observable -> {
            // These listeners are added after the node's values were copied in, so that copying
            // starts no fetch, but the forced selections made further down can still trigger one.
            if(componentIdNodeRadioButton.isSelected()) {
                if (!activeResources.get().isComponentIdsAvailable()) {
                    refreshAdvertisement();
                }
            }
        });
        hardwareTypeNodeRadioButton.selectedProperty().addListener(observable -> {
            if(hardwareTypeNodeRadioButton.isSelected()) {
                if (!activeResources.get().isComponentIdsAvailable()) {
                    refreshAdvertisement();
                }
            }
        });

        ////////////////////// Tweak available options for this resource

        if(this.resource.getRequireFixedNodeAssignment()) {
            // Fixed assignment is mandatory here, so "any node" cannot be chosen and component id
            // mode is selected, which may start a fetch through the listener above.
            anyNodeRadioButton.setDisable(true);
            componentIdNodeRadioButton.setSelected(true);
        }
        // The assertion holds the rule that a resource requiring fixed assignment must also allow
        // it; deselecting the radio button keeps getSelectedComponentId returning null for hidden
        // controls.
        if(!this.resource.getAllowFixedNodeAssignment()) {
            assert(!this.resource.getRequireFixedNodeAssignment());
            componentIdNodeRadioButton.setVisible(false);
            componentIdComboBox.setVisible(false);
            nodesVizButton.setVisible(false);
            componentIdNodeRadioButton.setSelected(false);
        }
        // With neither a fixed node nor a hardware type allowed there is nothing to choose, so the
        // whole chooser, including the scope checkbox, is hidden.
        if(!this.resource.getAllowFixedNodeAssignment() && !this.resource.getAllowHardwareType()) {
            assert(!this.resource.getRequireFixedNodeAssignment());
            assert(!this.resource.getRequireHardwareType());
            anyNodeRadioButton.setVisible(false);
            chooseNodeLabel.setVisible(false);
            onlyAvailableNodes.setVisible(false);
        }

        // Hide the refresh button when neither fixed nodes, hardware types nor disk images can be chosen
        if(!this.resource.getAllowFixedNodeAssignment() && !this.resource.getAllowHardwareType() && ! this.resource.getAllowDiskImage()) {
            // The refresh button stays visible when only disk images can be chosen.
            refreshAdvertisementButton.setVisible(false);
        }

        // Hardware-type controls are shown only when the resource lets the user pick one.
        hardwareTypesComboBox.setVisible(this.resource.getAllowHardwareType());
        hardwareTypeNodeRadioButton.setVisible(this.resource.getAllowHardwareType());

        // Selecting here happens after the hardware-type listener is added, so a required hardware
        // type may start a fetch when no component ids are loaded yet.
        if(this.resource.getRequireHardwareType())
            hardwareTypeNodeRadioButton.setSelected(true);


        /////// Nodes visualization button

        if(this.resource.getAllowFixedNodeAssignment()) {
            // The nodes visualization button is only enabled when the component id combobox is enabled
            JFedGuiConfig.NodesVisualization nodesVisualization
                    = config.getNodesVisualization(this.resource.getServer());
            // A null visualization leaves the button without an action.
            if (nodesVisualization != null) {
                // Ties the button to the component id combo box, which is itself enabled only in
                // component id mode.
                nodesVizButton.disableProperty().bind(componentIdComboBox.disableProperty());

                if(nodesVisualization == JFedGuiConfig.NodesVisualization.MAP) {
                    nodesVizButton.setOnAction(this::showNodesMap);

                    // The map view is not offered on 32bit x86 Java
                    String arch = System.getProperty("os.arch");
                    // A 32-bit x86 Java reports "x86" as os.arch; 64-bit runtimes report another
                    // value and keep the button.
                    if (Objects.equals(arch, "x86")) {
                        nodesVizButton.setVisible(false);
                    }
                } else if(nodesVisualization == JFedGuiConfig.NodesVisualization.IMAGE) {
                    nodesVizButton.setOnAction(this::showNodesImageMap);
                }
            }
        }
    }

    /**
     * Picks available-only or all resources from the checkbox, but falls back to all when the
     * server lacks the workaround flag; for example a ticked checkbox on a server without that
     * flag still yields getAllResources.
     */
    private AdvertisementFetchManager.Resources determineResourcesToActivate() {

        final Server server = resource.getServer();
        assert(server != null);

        boolean showAvailableOnly = onlyAvailableNodes.isSelected();

        // if we know this server does not support the workaround,
        // then fail silently, and treat request for AVAIL_ONLY as ALL
        if(!server.hasFlag(Server.Flag.workaroundRequestAvailableAdvertisement))
            showAvailableOnly = false;

        if(showAvailableOnly) {
            return advertisementFetchManager.getAvailableResources(server);
        }
        return advertisementFetchManager.getAllResources(server);
    }

    /**
     * The dialog lists components for the checkbox's scope as ticked, without the server-flag
     * fallback of determineResourcesToActivate; a null result means nothing was picked and the
     * selection is left as it was.
     */
    private void showNodesImageMap(ActionEvent actionEvent) {
        ImageMap<GeniUrn> imageMap = config.getImageMap(resource.getServer());
        assert(imageMap != null);

        JFedGuiConfig.ComponentInfo selectedNode = mapDialogFactory.showNodeImageMapDialog(this.getScene().getWindow(),
                imageMap, config.getComponentInfo(resource.getServer(), JFedGuiConfig.Scope.getScopeForAvailable(onlyAvailableNodes.isSelected()), resource));

        if(selectedNode != null) {
            componentIdComboBox.setValue(selectedNode);
            componentIdComboBox.getSelectionModel().select(selectedNode);
        }
    }

    /**
     * Same flow as the image map: the chosen component becomes the combo box value and selection,
     * and a null result changes nothing.
     */
    private void showNodesMap(ActionEvent actionEvent) {
        JFedGuiConfig.ComponentInfo selectedNode = mapDialogFactory.showNodeMapDialog(this.getScene().getWindow(),
                config.getComponentInfo(resource.getServer(), JFedGuiConfig.Scope.getScopeForAvailable(onlyAvailableNodes.isSelected()), resource));

        if(selectedNode != null) {
            componentIdComboBox.setValue(selectedNode);
            componentIdComboBox.getSelectionModel().select(selectedNode);
        }
    }

    /**
     * Walks the cause chain, so a wrapper exception whose cause, or cause's cause, is a
     * JFedConnectivityException counts as a connectivity failure; a null start returns false.
     */
    private static boolean isConnectivityException(Throwable t) {
        while (t != null) {
            if(t instanceof JFedConnectivityException)
                return true;
            t = t.getCause();
        }
        return false;
    }

    /**
     * Takes the refresh task from the active resources and only adds a failure handler; progress
     * and overlay follow from the activeRefreshTask binding, not from anything done here.
     */
    private void refreshAdvertisement() {
        AdvertisementFetchManager.Resources.RefreshAdvertisementTask updateAdvTask
                = activeResources.get().refreshAdvertisement();

        updateAdvTask.setOnFailed(workerStateEvent -> {
            // Error dialogs appear only while the pane still has a parent, so a pane already
            // removed from the scene raises none; connectivity failures get extra advice about the
            // connection and proxy settings.
            if (this.getParent() != null) {
                if(isConnectivityException(updateAdvTask.getException())) {
                    JFDialogs.create().owner(this)
                            .message(String.format("A connectivity exception occurred while fetching the advertisement RSpec from %s.\n\n"+
                                    "Verify your internet connection, and consider enabling a proxy in the jFed Preferences.",
                                    resource.getServer().getName()))
                            .masthead("Fetching node advertisement failed")
                            .title("Fetching node advertisement failed")
                            .showException(updateAdvTask.getException());
                }
                else {
                    JFDialogs.create().owner(this)
                            .message(String.format("An error occurred while fetching the advertisement RSpec from %s.",
                                    resource.getServer().getName()))
                            .masthead("Fetching advertisement RSpec failed")
                            .title("Fetching advertisement RSpec failed")
                            .showException(updateAdvTask.getException());
                }
            }
        });
    }

    /**
     * Validate contents
     * @return true if contents are OK, false if incorrect
     */
    public boolean validate() {
        // Only component id mode is checked; hardware-type mode with nothing selected passes, and
        // getSelectedHardwareType then returns null.
        if(componentIdNodeRadioButton.isSelected() && componentIdComboBox.getSelectionModel().isEmpty()) {
            JFDialogs.create().owner(this)
                    .message("Please select a node from the list")
                    .masthead("No node selected")
                    .showError();
            return false;
        }
        return true;
    }

    public GeniUrn getSelectedComponentId()
    {
        // Returns null outside component id mode even if the combo box still holds a value, and
        // also when nothing is selected.
        if(!componentIdNodeRadioButton.isSelected()) {
            return null;
        }
        final JFedGuiConfig.ComponentInfo res = componentIdComboBox.getSelectionModel().getSelectedItem();
        return res == null ? null : res.getUrn();
    }

    public ReadOnlyBooleanProperty isSpecificNodeChosen() {
        // Callers get the radio button's own property, so observers follow later mode changes.
        return componentIdNodeRadioButton.selectedProperty();
    }

    public HardwareType getSelectedHardwareType() {
        // A hardware type fixed by the resource is returned regardless of the radio buttons,
        // matching the filter used for the component list.
        if(resource.getRequireHardwareType() && !resource.getAllowHardwareType() && resource.getHardwareType() != null) {
            // force hw type requested by resource
            return new HardwareType(resource.getHardwareType());
        }

        if(!hardwareTypeNodeRadioButton.isSelected()) {
            return null;
        }
        // A selected entry without a hardware type name yields null, the same as no selection.
        final JFedGuiConfig.HardwareTypeInfo hardwareTypeInfo = hardwareTypesComboBox.getSelectionModel().getSelectedItem();
        final String hardwareTypeName = hardwareTypeInfo == null ? null : hardwareTypeInfo.getHardwareTypeName();
        if(hardwareTypeName == null)
            return null;
        return new HardwareType(hardwareTypeName);
    }

    @FXML
    private void onRefreshAdvertisementAction() {
        refreshAdvertisement();
    }

    @FXML
    private void showTestbedMap() {

    }


    /**
     * Reports the checkbox state, even for a server whose missing workaround flag makes the pane
     * use all resources.
     */
    public boolean isAvailableNodesOnly() {
        return onlyAvailableNodes.isSelected();
    }
}
