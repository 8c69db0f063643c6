/*
 * JavaFX pane where the user chooses how a request node is placed on one component manager: any
 * node, a specific advertised component, or a hardware type. The constructor injects the FXML
 * controls, then wires a chain of listeners: changing activeResources rebinds activeRefreshTask
 * and replaces nodesList, and each nodesList invalidation rebuilds both combo boxes. Setting
 * activeResources only after those listeners exist fills the combo boxes, so the preselection from
 * the given node can then search them. Advertisement fetches start lazily when a mode that needs
 * component ids is chosen. Callers read the result back through validate and the getters.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties;

import be.zalbera.ilabt.jfed.experimenter_gui.JFedConfiguration;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.cmi.CMIManager;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.cmi.ComponentManagerInfo;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.map.MapDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.util.BonfireLicenseUtil;
import be.zalbera.ilabt.jfed.experimenter_gui.util.StringConverters;
import be.zalbera.ilabt.jfed.lowlevel.JFedConnectivityException;
import be.zalbera.ilabt.jfed.rspec.model.HardwareType;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecFactory;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import com.google.common.collect.ImmutableSet;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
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
     * Hardware types are dropped from the combo box when their lowercased name contains any of
     * these substrings. For example "pcvm" contains "vm" and is dropped.
     */
    private static final ImmutableSet<String> HARDWARE_TYPE_NAMES_SUBSTRING_BLACKLIST = ImmutableSet.of(
            "80211", "flex900", "xcvr2450"
            , "delay"
            , "interconnect", "ipv4"
            , "lan", "vm", "switch"
    );

    /**
     * Matched against the whole lowercased name, so "PC" is dropped but "pc3000" stays.
     */
    private static final ImmutableSet<String> HARDWARE_TYPE_NAMES_BLACKLIST = ImmutableSet.of(
            "pc"
         );

    /**
     * Sorts by name ignoring case, so "M510" and "d430" come out as d430 then M510.
     */
    private static final Comparator<HardwareType> HARDWARE_TYPE_COMPARATOR = Comparator.comparing(HardwareType::getName, String::compareToIgnoreCase);

    private final CMIManager cmiManager;
    private final JFedConfiguration config;
    private final MapDialogFactory mapDialogFactory;
    private final ComponentManagerInfo componentManagerInfo;
    private final JFedConfiguration.TestbedDescription testbedDescription;
    private final BonfireLicenseUtil bonfireLicenseUtil;

    @FXML
    private ComboBox<FXRspecNode> componentIdComboBox;
    @FXML
    private ComboBox<HardwareType> hardwareTypesComboBox;

    @FXML
    private ToggleGroup selectComponentIdToggleGroup;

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
     * Bound to the current Resources' refresh task property. The loading overlay is visible
     * whenever this holds a task.
     */
    private final ObjectProperty<ComponentManagerInfo.Resources.RefreshAdvertisementTask> activeRefreshTask = new SimpleObjectProperty<>();
    /**
     * Either the available or the all-nodes Resources of componentManagerInfo, switched by the
     * onlyAvailableNodes checkbox.
     */
    private final ObjectProperty<ComponentManagerInfo.Resources> activeResources = new SimpleObjectProperty<>();

    /**
     * Component ids of the active resources after cmiManager filtering. Both combo boxes derive
     * their items from this list.
     */
    private final ListProperty<FXRspecNode> nodesList = new SimpleListProperty<>();
    /**
     * Separate model that owns the copy of a user-specified node, so the copy never joins the
     * advertisement lists.
     */
    private final FXModelRspec userSpecifiedNodesModel = FXRspecFactory.getInstance().createModelRspec("advertisement");
    /**
     * Assigned once in each constructor branch. It is non-null only when the given node's
     * component id was not found in the advertised list.
     */
    private final FXRspecNode userSpecifiedAdvNode;

    public ComponentManagerPropertiesPane(ComponentManagerInfo componentManagerInfo, FXRspecNode node, boolean availableNodesOnly,
                                          CMIManager cmiManager, JFedConfiguration config, MapDialogFactory mapDialogFactory,
                                          BonfireLicenseUtil bonfireLicenseUtil) {
        this.componentManagerInfo = componentManagerInfo;
        this.cmiManager = cmiManager;
        this.config = config;
        this.bonfireLicenseUtil = bonfireLicenseUtil;

        // May be null, which is why the visualization setup below checks it before use.
        testbedDescription = config.getTestbedDescription(componentManagerInfo.getAuthority().getUrn());

        this.mapDialogFactory = mapDialogFactory;

        // Must run before any @FXML field is touched, since those fields are filled by this call.
        FXMLUtil.injectFXML(this);


        onlyAvailableNodes.setSelected(availableNodesOnly);

        //link nodesList to componentIdComboBox
        nodesList.addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                final FXRspecNode selectedValue = componentIdComboBox.getValue();
                componentIdComboBox.setItems(nodesList.get());
                // During the first fill, triggered inside the constructor, this field still holds
                // its default null. Later refreshes append the unlisted user node so it stays
                // selectable.
                if (userSpecifiedAdvNode != null)
                    componentIdComboBox.getItems().add(userSpecifiedAdvNode);
                if (selectedValue != null) {
                    assert selectedValue.getComponentId() != null;
                    final Optional<FXRspecNode> newSelectedValue = componentIdComboBox.getItems().stream()
                            .filter(newAdvNode -> selectedValue.getComponentId().equals(newAdvNode.getComponentId()))
                            .findFirst();
                    // if the selectedValue is not present in the new componentIdComboBox anymore, newSelectedValue
                    // will be empty, which should cause the selection to be cleared as well, so no need to handle that
                    // case differently.
                    componentIdComboBox.setValue(newSelectedValue.orElse(null));
                }
            }
        });

        //link nodesList to hardwareTypesComboBox
        nodesList.addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                // Collects every node's hardware types, removes blacklisted names, removes
                // duplicates and sorts. The result is the full item list of the hardware type
                // combo box.
                final List<HardwareType> hardwareTypes = nodesList.get().stream()
                        .flatMap(node -> node.getHardwareTypes().stream())
                        .filter(hardwareType -> !HARDWARE_TYPE_NAMES_SUBSTRING_BLACKLIST.stream().anyMatch(blacklistItem -> hardwareType.getName().toLowerCase().contains(blacklistItem))
                                        && !HARDWARE_TYPE_NAMES_BLACKLIST.contains(hardwareType.getName().toLowerCase()))
                        .distinct()
                        .sorted(HARDWARE_TYPE_COMPARATOR)
                        .collect(Collectors.toList());
                // The selection is cleared before the items are replaced whenever the selected
                // type is no longer offered. A kept selection needs no change.
                if (!hardwareTypes.contains(hardwareTypesComboBox.getSelectionModel().getSelectedItem())) {
                    hardwareTypesComboBox.getSelectionModel().clearSelection();
                }
                hardwareTypesComboBox.getItems().setAll(hardwareTypes);
            }
        });

        //show/hide overlay when processing advertisement request
        advertisementFetchOverlay.visibleProperty().unbind();
        // Any existing binding is removed first because bind on an already bound property would
        // throw.
        advertisementFetchOverlay.visibleProperty().bind(activeRefreshTask.isNotNull());

        //link task progressProperty to progressbar
        activeRefreshTask.addListener((observable, oldValue, newValue) -> {
            if (oldValue != null) {
                advertisementFetchProgressBar.progressProperty().unbind();
            }
            if (newValue != null) {
                advertisementFetchProgressBar.progressProperty().bind(newValue.progressProperty());
            }
        });

        activeResources.addListener(new ChangeListener<ComponentManagerInfo.Resources>() {
            @Override
            public void changed(ObservableValue<? extends ComponentManagerInfo.Resources> observable, ComponentManagerInfo.Resources oldValue, ComponentManagerInfo.Resources newValue) {
                // The new Resources is assumed non-null here. Its task property replaces the
                // previous binding, so the overlay follows the right fetch.
                activeRefreshTask.unbind();
                activeRefreshTask.bind(newValue.currentRefreshAdvertisementTaskProperty());
                nodesList.set(cmiManager.filterComponentIds(componentManagerInfo, activeResources.get().getAdvertisementComponentIds()));
            }
        });
        // The property starts as null, so this set always fires the listener above. That fills
        // nodesList and both combo boxes before the preselection code reads their items.
        activeResources.set(availableNodesOnly ? componentManagerInfo.getAvailableResources() :
                componentManagerInfo.getAllResources());

        componentIdComboBox.setConverter(StringConverters.ADV_RSPECNODE_CONVERTER);
        hardwareTypesComboBox.setConverter(StringConverters.HARDWARE_TYPE_CONVERTER);

        // Each combo box is enabled only while its own radio button is selected. The
        // available-only filter is disabled in "any node" mode, where it has no effect.
        componentIdComboBox.disableProperty().bind(componentIdNodeRadioButton.selectedProperty().not());
        onlyAvailableNodes.disableProperty().bind(anyNodeRadioButton.selectedProperty());

        hardwareTypesComboBox.disableProperty().bind(hardwareTypeNodeRadioButton.selectedProperty().not());

        // for any onlyAvailableNodes change, set the nodesList
        onlyAvailableNodes.selectedProperty().addListener((InvalidationListener) observable -> {
            if (onlyAvailableNodes.isSelected()) {
                activeResources.setValue(componentManagerInfo.getAvailableResources());
            } else {
                activeResources.setValue(componentManagerInfo.getAllResources());
            }
            if (!activeResources.get().isComponentIdsAvailable()) {
                refreshAdvertisement();
            }
        });

        // componentIdNode:
        // check if the user specified an unknown advNode;
        // contains initialize actions for the componentIdNodeRadioButton.selectedProperty()
        if (node.getComponentId() != null) {
            final Optional<FXRspecNode> nodeInList = componentIdComboBox.getItems().stream()
                    .filter(advNode -> node.getComponentId().equals(advNode.getComponentId()))
                    .findFirst();

            if (nodeInList.isPresent()) {
                componentIdComboBox.getSelectionModel().select(nodeInList.get());
                componentIdNodeRadioButton.setSelected(true);
                userSpecifiedAdvNode = null;
            } else {
                // unknown/unlisted node
                userSpecifiedAdvNode = FXRspecFactory.getInstance().copyNode(userSpecifiedNodesModel, node, RspecNode.InterfaceCopyMethod.NO_COPY);
                userSpecifiedNodesModel.addNode(userSpecifiedAdvNode);
                componentIdComboBox.getItems().add(0, userSpecifiedAdvNode);
                assert node.getComponentId().equals(userSpecifiedAdvNode.getComponentId());
                componentIdComboBox.getSelectionModel().select(userSpecifiedAdvNode);
                componentIdNodeRadioButton.setSelected(true);
            }
        } else if (!node.getHardwareTypes().isEmpty()) {
            userSpecifiedAdvNode = null;
            // Only the first hardware type is used. With types [a, b] the warning logs 2 and "a"
            // is selected.
            if (node.getHardwareTypes().size() > 1) {
                LOG.warn("A node can only have one hardware type in request, but we found {}. Taking first one, and ignoring the rest!", node.getHardwareTypes().size());
            }
            final HardwareType userSpecifiedHardwareType = node.getHardwareTypes().get(0);

            // An unadvertised type is inserted at the top so the selection can show it. It lasts
            // only until nodesList changes and the combo items are rebuilt.
            if (!hardwareTypesComboBox.getItems().contains(userSpecifiedHardwareType)) {
                // unknown/unlisted hardware type
                hardwareTypesComboBox.getItems().add(0, userSpecifiedHardwareType);
            }
            hardwareTypesComboBox.getSelectionModel().select(userSpecifiedHardwareType);
            hardwareTypeNodeRadioButton.setSelected(true);
        } else {
            userSpecifiedAdvNode = null;
        }

        // These listeners are registered after preselection, so the constructor's own radio
        // selections above do not start a fetch. Later user selections of either mode fetch on
        // demand.
        componentIdNodeRadioButton.selectedProperty().addListener((InvalidationListener) observable -> {
            if (componentIdNodeRadioButton.isSelected()) {
                if (!activeResources.get().isComponentIdsAvailable()) {
                    refreshAdvertisement();
                }
            }
        });

        hardwareTypeNodeRadioButton.selectedProperty().addListener((InvalidationListener) observable -> {
            if (hardwareTypeNodeRadioButton.isSelected()) {
                if (!activeResources.get().isComponentIdsAvailable()) {
                    refreshAdvertisement();
                }
            }
        });

        // Here the any-node option is disabled and component-id mode is forced. The listener
        // registered above then starts a fetch if component ids are missing.
        if (componentManagerInfo.isRequiresFixedNodeAssignment()) {
            // it is not allowed to pick any node, so don't allow that option
            anyNodeRadioButton.setDisable(true);
            componentIdNodeRadioButton.setSelected(true);
        }

        if (testbedDescription != null && testbedDescription.getNodesVisualization() != null) {
            // The visualization button picks a component id, so it shares the combo box's enabled
            // state.
            nodesVizButton.disableProperty().bind(componentIdComboBox.disableProperty());
            if (testbedDescription.getNodesVisualization() == JFedConfiguration.NodesVisualization.MAP) {
                nodesVizButton.setOnAction((event -> {
                    showNodesMap((ActionEvent)event);
                }));
                // hide the map button on 32-bit x86
                final String arch = System.getProperty("os.arch");
                // The button is hidden only when the JVM reports "x86" as its architecture. Other
                // architecture names keep it visible.
                if (arch.equals("x86")) {
                    nodesVizButton.setVisible(false);
                }
            } else {
                if (testbedDescription.getNodesVisualization() == JFedConfiguration.NodesVisualization.IMAGE) {
                    nodesVizButton.setOnAction((event -> {
                        showNodesImageMap((ActionEvent)event);
                    }));
                }
            }
        }
    }

    /**
     * Opens the testbed's image map over the active component ids. A non-null pick replaces the
     * combo box value, and a null result leaves it unchanged.
     */
    private void showNodesImageMap(ActionEvent ae) {
        assert(testbedDescription.getImageMap() != null);
        final FXRspecNode selectedNode = mapDialogFactory.showNodeImageMapDialog(this.getScene().getWindow(), testbedDescription.getImageMap(), activeResources.get().getAdvertisementComponentIds());
        if (selectedNode != null) {
            componentIdComboBox.setValue(selectedNode);
        }
    }

    /**
     * Same flow as the image map, using the geographic map dialog over the active component ids.
     */
    private void showNodesMap(ActionEvent ae) {
        final FXRspecNode selectedNode = mapDialogFactory.showNodeMapDialog(this.getScene().getWindow(), activeResources.get().getAdvertisementComponentIds());
        if (selectedNode != null) {
            componentIdComboBox.setValue(selectedNode);
        }
    }

    private static boolean isConnectivityException(Throwable t) {
        while (t != null) {
            // t itself and each of its causes are checked, so a bare JFedConnectivityException
            // with no wrapping returns true.
            if (t instanceof JFedConnectivityException) {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }

    /**
     * Starts a fetch on the active resources. The running task reaches the overlay and progress
     * bar through the property binding made in the activeResources listener. Only failure is
     * handled here.
     */
    private void refreshAdvertisement() {
        final ComponentManagerInfo.Resources.RefreshAdvertisementTask updateAdvTask = activeResources.get().refreshAdvertisement();

        updateAdvTask.setOnFailed((event -> {
            // Error dialogs are shown only while the pane is still attached to a parent.
            if (this.getParent() != null) {
                // The connectivity check walks the whole cause chain, so it takes precedence over
                // the Bonfire license check. Any other failure gets the generic dialog.
                if (isConnectivityException(updateAdvTask.getException())) {
                    JFDialogs.create()
                            .owner(this)
                            .message(String.format("A connectivity exception occurred while fetching the advertisement RSpec from %s.\n\n" +
                                            "Verify your internet connection, and consider enabling a proxy in the jFed Preferences.",
                                    componentManagerInfo.getAuthority().getName()))
                            .masthead("Fetching node advertisement failed")
                            .title("Fetching node advertisement failed")
                            .showException(updateAdvTask.getException());
                } else if (BonfireLicenseUtil.isBonfireLicenseException(updateAdvTask.getException())) {
                    bonfireLicenseUtil.showBonfireLicenseAlert(updateAdvTask.getException());
                } else {
                    JFDialogs.create()
                            .owner(this)
                            .message(String.format("An error occurred while fetching the advertisement RSpec from %s.",
                                    componentManagerInfo.getAuthority().getName()))
                            .masthead("Fetching advertisement RSpec failed")
                            .title("Fetching advertisement RSpec failed")
                            .showException(updateAdvTask.getException());
                }
            }
        }));
    }

    /**
     * Only component-id mode is checked. Hardware-type mode with no type chosen, and any-node
     * mode, both pass.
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
     * Returns null unless component-id mode is selected. In that mode it can still be null when
     * nothing is selected, which validate reports.
     */
    public FXRspecNode getSelectedNode() {
        if (!componentIdNodeRadioButton.isSelected()) {
            return null;
        }
        return componentIdComboBox.getSelectionModel().getSelectedItem();
    }

    /**
     * Returns the radio button's live property, so callers can bind to or observe mode changes.
     */
    public ReadOnlyBooleanProperty isSpecificNodeChosen() {
        return componentIdNodeRadioButton.selectedProperty();
    }

    /**
     * Returns null outside hardware-type mode. In that mode it is also null when no type is
     * selected.
     */
    public HardwareType getSelectedHardwareType() {
        if (!hardwareTypeNodeRadioButton.isSelected()) {
            return null;
        }
        return hardwareTypesComboBox.getSelectionModel().getSelectedItem();
    }

    @FXML
    private void onRefreshAdvertisementAction() {
        refreshAdvertisement();
    }

    @FXML
    private void showTestbedMap() {
    }

    /**
     * Reports the checkbox state even when the checkbox is disabled in any-node mode.
     */
    public boolean isActiveNodesOnly() {
        return onlyAvailableNodes.isSelected();
    }

}
