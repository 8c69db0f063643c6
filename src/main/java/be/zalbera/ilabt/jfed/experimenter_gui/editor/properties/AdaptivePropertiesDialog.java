/*
 * Provides the JavaFX properties pane for one node of an RSpec model that belongs to a fixed
 * resource class: the user renames the node, picks a server from a combo box, optionally enters a
 * disk image and edits extra settings in tabs. A selection change flows from the combo box into
 * currentServer, then through serverToResourceMap into currentResource. The listener on
 * currentResource swaps in a cached per-resource ComponentManagerPropertiesPane, starts background
 * ServerGlimpse and advertisement fetches, and recomputes which adaptive tabs are shown. Apart
 * from the resource class id stamped in the constructor and the tabs' initial load, the node is
 * changed only by onSaveAction, after every validation passes. Save and cancel both shut down the
 * single-thread glimpse executor before closing the window.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties;

import be.zalbera.ilabt.jfed.experimenter_gui.TriggeredMessageHandler;
import be.zalbera.ilabt.jfed.experimenter_gui.config.AdvertisementFetchManager;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.map.MapDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.HealthStatusPane;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ResourceCell;
import be.zalbera.ilabt.jfed.experimenter_gui.util.BrowserUtil;
import be.zalbera.ilabt.jfed.experimenter_gui.util.StringConverters;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TriggeredMessage;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.rspec.model.DiskImage;
import be.zalbera.ilabt.jfed.rspec.model.SliverType;
import be.zalbera.ilabt.jfed.rspec.model.SliverTypeBuilder;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecLink;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.ThreadFactoryUtil;

import com.google.common.collect.Lists;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableObjectValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Root pane of the node properties window; the FXML-injected controls below are null until
 * FXMLUtil.injectFXML runs in the constructor.
 */
public class AdaptivePropertiesDialog extends BorderPane {

    private static final Logger LOG = LoggerFactory.getLogger(AdaptivePropertiesDialog.class);

    @Nonnull
    private final JFedGuiConfig config;
    @Nonnull
    private final AdvertisementFetchManager advertisementFetchManager;
    @Nonnull
    private final TestbedInfoSource testbedInfoSource;
    @Nonnull
    private final AuthorityFinder authorityFinder;
    /**
     * Fixed for the dialog's lifetime; the combo box only offers servers of this class's
     * resources, and the node's resource class id is forced to it.
     */
    @Nonnull
    private final ResourceClass resourceClass; //should not change
    @Nonnull
    private final FXRspecNode rspecNode;
    @Nonnull
    private final ModelRspecEditor modelRspecEditor;
    @Nonnull
    private final BrowserUtil browserUtil;
    /**
     * Adaptive tabs in the order they were created; determineTabsVisibility walks this order to
     * decide where shown tabs are inserted into the tab pane.
     */
    @Nonnull
    private final List<AdaptivePropertiesTab> availableTabs;

    @FXML
    private HealthStatusPane healthStatusPane;
    @FXML
    private VBox propertiesBox;
    @FXML
    private Pane diskImageBox;
    @FXML
    private Button addDiskImageButton;
    @FXML
    private TextField nameTextField;
    @FXML
    private Button saveButton;
    @FXML
    private Button cancelButton;
    @FXML
    private ComboBox<Server> resourceComboBox;
    @FXML
    private CheckBox testbedFilterCheckbox;
    @FXML
    private Button testbedsMapButton;
    @FXML
    private Label testbedHealthInfoLabel;
    @FXML
    private TextField diskImageTextField;
    @FXML
    private TabPane tabPane;

    /**
     * Built once from the resource class after saneResource filtering, so every key has a non-null
     * id and name; the key set is the full pool the combo box items are drawn from.
     */
    @Nonnull
    private final Map<Server, Resource> serverToResourceMap;
    /**
     * Backing list of the combo box; the filter checkbox listener edits it in place by adding and
     * removing entries rather than replacing it.
     */
    @Nonnull
    private final ObservableList<Server> servers;
    /**
     * Cache of one properties pane per resource, so switching back to an earlier server shows the
     * same pane with the user's earlier choices intact.
     */
    @Nonnull
    private final Map<Resource, ComponentManagerPropertiesPane> cmiPropertiesPanes = new HashMap<>();
    /**
     * Pane currently shown in propertiesBox, or null when no resource is selected; its listener
     * rebinds isSpecificNodeChosen.
     */
    @Nonnull
    private final ObjectProperty<ComponentManagerPropertiesPane> currentCmip = new SimpleObjectProperty<>(null);
    /**
     * Mirrors the current pane's isSpecificNodeChosen, and is false while no pane is selected, so
     * listeners keep a single stable property to watch.
     */
    @Nonnull
    private final BooleanProperty isSpecificNodeChosen = new SimpleBooleanProperty();

    /**
     * Selected server of the combo box; null when nothing is selected.
     */
    @Nonnull
    private final ReadOnlyObjectProperty<Server> currentServer;
    /**
     * Resource of the selected server, looked up in serverToResourceMap and recomputed whenever
     * currentServer changes.
     */
    @Nonnull
    private final ObservableObjectValue<Resource> currentResource;
    @Nonnull
    private final MapDialogFactory mapDialogFactory;
    @Nonnull
    private final TriggeredMessageHandler triggeredMessageHandler;
    @Nonnull
    private final Provider<SelectDiskImageDialog> selectDiskImageDialogProvider;

    /**
     * A single worker thread, so ServerGlimpse fetches run one after another off the JavaFX
     * thread; it is shut down only by the save and cancel handlers.
     */
    @Nonnull
    private final ExecutorService serverGlimpseFetchExecutor = Executors.newFixedThreadPool(1, ThreadFactoryUtil.getFactory("ServerGlimpseFetch"));
    @Nonnull
    private final FedmonWebApiClient fedmonWebApiClient;

    /**
     * Wires the whole dialog. The order matters: the FXML fields are injected first, the combo box
     * items and cell factories are set up, and the currentServer and currentResource chain is
     * built. The resource listener is registered before the initial selection is made, so that
     * selection immediately creates and shows the first properties pane. The node's disk image is
     * read last so that it overrides any resource default put into the text field.
     */
    AdaptivePropertiesDialog(@Nonnull ModelRspecEditor modelRspecEditor,
                             @Nonnull FXRspecNode rspecNode,
                             @Nonnull JFedGuiConfig config,
                             @Nonnull AdvertisementFetchManager advertisementFetchManager,
                             @Nonnull TestbedInfoSource testbedInfoSource,
                             @Nonnull AuthorityFinder authorityFinder,
                             @Nonnull ResourceClass resourceClass,
                             @Nonnull MapDialogFactory mapDialogFactory,
                             @Nonnull FedmonWebApiClient fedmonWebApiClient,
                             @Nonnull TriggeredMessageHandler triggeredMessageHandler,
                             @Nonnull Provider<SelectDiskImageDialog> selectDiskImageDialogProvider,
                             @Nonnull BrowserUtil browserUtil) {
        this.config = config;
        this.advertisementFetchManager = advertisementFetchManager;
        this.testbedInfoSource = testbedInfoSource;
        this.authorityFinder = authorityFinder;
        this.resourceClass = resourceClass;
        this.mapDialogFactory = mapDialogFactory;
        this.fedmonWebApiClient = fedmonWebApiClient;
        this.triggeredMessageHandler = triggeredMessageHandler;
        this.selectDiskImageDialogProvider = selectDiskImageDialogProvider;
        this.browserUtil = browserUtil;

        assert (resourceClass != null);
        assert (modelRspecEditor != null);
        assert (rspecNode != null);
        this.modelRspecEditor = modelRspecEditor;
        this.rspecNode = rspecNode;

        // Populates every @FXML field; all uses of the controls below depend on this call having
        // run.
        FXMLUtil.injectFXML(this);

        assert (nameTextField != null);
        assert (resourceComboBox != null);
        nameTextField.setTooltip(new Tooltip("Only alphanumerical, max. 10 characters"));

        // Starts from the node's current client id; onSaveAction compares the edited text against
        // it to decide whether a rename is needed.
        nameTextField.setText(rspecNode.getClientId());

        healthStatusPane.setBrowserUtil(browserUtil);
        healthStatusPane.setConfig(config);
        // The health pane learns the resource type here and receives its server later, from the
        // resource listener.
        healthStatusPane.setType(config.getResourceType(resourceClass));


        // Only checked by an assertion: a node that already has a resource class id should match
        // the class this dialog was opened for.
        if (rspecNode.getResourceClassId() != null) {
            ResourceClass nodeResourceClass = config.getResourceClass(rspecNode.getResourceClassId());
            if (nodeResourceClass != null)
                assert (Objects.equals(nodeResourceClass.getId(), resourceClass.getId()));
        }

        // Overwrites the node's resource class id right away, before the user saves; onSaveAction
        // may replace it again through findBestResourceClass.
        rspecNode.setResourceClassId(resourceClass.getId());

        assert (resourceClass.getResources() != null);
        assert (resourceComboBox != null);

        servers = FXCollections.observableArrayList();
        resourceComboBox.setItems(servers);


        // Keys the map by server. If two sane resources have equal servers, Collectors.toMap
        // throws IllegalStateException because it does not merge duplicate keys.
        serverToResourceMap = resourceClass.getResources().stream()
                .filter(AdaptivePropertiesDialog::saneResource)
                .collect(Collectors.toMap(
                        Resource::getServer, //key
                        Function.identity() //value: the resource itself
                ));

        assert (modelRspecEditor.toolBoxFilterProperty().get() != null);
        // With an empty toolbox filter the checkbox is hidden and left unselected; otherwise it
        // starts selected so that the initial list matches the filtered fill below.
        if (modelRspecEditor.toolBoxFilterProperty().get().isEmpty()) {
            this.testbedFilterCheckbox.setVisible(false);
            this.testbedFilterCheckbox.setText("No filter");
        } else {
            this.testbedFilterCheckbox.setText("Apply Filter: " + modelRspecEditor.toolBoxFilterProperty().get().toString());
            this.testbedFilterCheckbox.setSelected(true);
            this.testbedFilterCheckbox.setVisible(true);
        }

        // Recomputes the combo box items when the filter is toggled: the full sorted key set, or
        // that set passed through the toolbox filter's server predicate.
        testbedFilterCheckbox.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            List<Server> newItems;
            if (newValue) {
                // Sorted by name, with id as the tiebreaker, so servers that share a name still
                // get a stable order.
                newItems = serverToResourceMap.keySet().stream()
                        .sorted(Comparator.comparing(Server::getName).thenComparing(Server::getId))
                        .filter(modelRspecEditor.toolBoxFilterProperty().get().getServerFilter())
                        .collect(Collectors.toList());
            } else {
                newItems = serverToResourceMap.keySet().stream()
                        .sorted(Comparator.comparing(Server::getName).thenComparing(Server::getId))
                        .collect(Collectors.toList());
            }
            // Keeps the current selection available: a selected server that the filter would hide
            // is put at the front of the new list, so toggling never drops the user's choice.
            final Server origSelectedServer = resourceComboBox.getSelectionModel().selectedItemProperty().get();
            if (origSelectedServer != null) {
                if (!newItems.contains(origSelectedServer)) {
                    ArrayList<Server> tmp = new ArrayList<>();
                    tmp.add(origSelectedServer);
                    tmp.addAll(newItems);
                    newItems = tmp;
                }
            }

            final ListCell<Server> origButtonCell = resourceComboBox.getButtonCell();

            // The diff compares servers by id through TreeSets. Example: items are {A,B} and
            // newItems is {B,C}; then toAdd={C} and toRemove={A}, and B stays in place.
            Set<Server> target = new TreeSet<>(Comparator.comparing(Server::getId));
            target.addAll(newItems);
            Set<Server> toRemove = new TreeSet<>(Comparator.comparing(Server::getId));
            Set<Server> toAdd = new TreeSet<>(Comparator.comparing(Server::getId));
            toAdd.addAll(newItems);
            for (Server s : servers) {
                toAdd.remove(s);//already present
                if (!target.contains(s)) //no longer wanted
                    toRemove.add(s);
            }

            // The list edit and the reselection are deferred to a later pulse of the JavaFX
            // thread. Added items go to the end of the list, so after a toggle the list order can
            // differ from the sorted newItems.
            Platform.runLater(() -> {
                servers.addAll(toAdd);
                servers.removeAll(toRemove);

                assert (resourceComboBox.getButtonCell() == origButtonCell);
                // Puts the captured custom button cell back after the list edit, keeping the
                // black, unpadded rendering of the selected item.
                resourceComboBox.setButtonCell(origButtonCell);
                // Restores the earlier selection when there was one; otherwise the first remaining
                // server is selected.
                if (origSelectedServer != null) {
                    resourceComboBox.getSelectionModel().select(origSelectedServer);
                } else {
                    resourceComboBox.getSelectionModel().selectFirst();
                }
            });


        });
        // Initial fill always runs through the toolbox filter's predicate, matching the checkbox,
        // which starts selected whenever a filter exists.
        serverToResourceMap.keySet().stream()
                .sorted(Comparator.comparing(Server::getName).thenComparing(Server::getId))
                .filter(modelRspecEditor.toolBoxFilterProperty().get().getServerFilter())
                .forEach(servers::add);


        resourceComboBox.setConverter(StringConverters.SERVER_STRING_CONVERTER);
        // Drop-down entries use ResourceCell; the button cell is a subclass that renders the name
        // in black with no padding.
        resourceComboBox.setCellFactory(param -> new ResourceCell(this.resourceClass, config));
        resourceComboBox.setButtonCell(new ResourceCell(this.resourceClass, config) {
            {
                nameLabel.setTextFill(Color.BLACK);
                container.setPadding(new Insets(0, 0, 0, 0));
            }
        });

        //TODO possible memory leak : when Properties dialog is closed, make sure this is destroyed!
        currentCmip.addListener((ChangeListener<ComponentManagerPropertiesPane>) (observable, oldValue, newValue) -> {
            // A bound property cannot be set, so it is unbound first; it is then rebound to the
            // new pane, or set to false when there is none.
            isSpecificNodeChosen.unbind();
            if (newValue != null) {
                isSpecificNodeChosen.bind(newValue.isSpecificNodeChosen());
            } else {
                isSpecificNodeChosen.setValue(false);
            }
        });

        //Might be null! (when invalid id is entered)
        currentServer = resourceComboBox.getSelectionModel().selectedItemProperty();
        // Reports each non-null server selection to the triggered message handler on a later pulse
        // of the JavaFX thread; null selections are not reported.
        currentServer.addListener((ChangeListener<Server>) (observable, oldValue, newValue) -> {
            if (newValue != null) {
                try {
                    // The catch below only covers scheduling the call; exceptions thrown inside
                    // onEvent occur later on the JavaFX thread, outside this try.
                    Platform.runLater(() -> {
                        triggeredMessageHandler.onEvent(TriggeredMessage.GuiTrigger.SELECT_SERVER, Collections.singletonList(newValue));
                    });
                } catch (Exception e) {
                    LOG.warn("Exception processing TriggeredMessage (will be ignored)", e);
                }
            }
        });
        //Might be null! (when invalid id is entered)
        currentResource = new ObjectBinding<Resource>() {
            {
                // Depending on currentServer invalidates the binding on every selection change, so
                // computeValue reruns lazily on the next get.
                super.bind(currentServer);
            }

            // Returns null for no selection, and also for a server absent from
            // serverToResourceMap, because Map.get gives null for a missing key.
            @Override
            protected Resource computeValue() {
                if (currentServer.get() == null)
                    return null;
                return serverToResourceMap.get(currentServer.get());
            }
        };


        // Creation order fixes the order of the adaptive tabs in the tab pane: boot scripts,
        // ExoGENI config, routable IP, Xen. Each tab loads its values from the node before it is
        // listed.
        availableTabs = new ArrayList<>();

        BootScriptsTab bootScriptsTab = new BootScriptsTab(this);
        bootScriptsTab.load(rspecNode);
        availableTabs.add(bootScriptsTab);

        ExoGeniConfigTab exoGeniConfigTab = new ExoGeniConfigTab(this, browserUtil);
        exoGeniConfigTab.load(rspecNode);
        availableTabs.add(exoGeniConfigTab);

        RoutableIPTab routableIPTab = new RoutableIPTab(this);
        routableIPTab.load(rspecNode);
        availableTabs.add(routableIPTab);

        XenTab xenTab = new XenTab(this);
        xenTab.load(rspecNode);
        availableTabs.add(xenTab);

        // One interface tab per node interface, added right away. These tabs are not part of
        // availableTabs, so visibility recomputation never removes them.
        for (FXRspecInterface iface : rspecNode.getInterfaces()) {
            tabPane.getTabs().add(new InterfacePropertiesTab(modelRspecEditor, rspecNode, iface, nameTextField.textProperty()));
        }


        // Core reaction to a resource change. It clears an untouched disk image default, creates
        // or reuses the pane for the new resource, swaps the panes in propertiesBox, updates the
        // disk image and health widgets, and finally re-evaluates tab visibility.
        currentResource.addListener((observable,
                                     oldResource,
                                     newResource) -> {

            // Carries the pane's "available nodes only" setting over to a newly created pane; it
            // stays true when there was no previous resource.
            boolean availableNodesOnly = true;
            if (oldResource != null) {
                // Clears the disk image only when it still equals the old resource's default, so
                // text the user typed survives a server change.
                if (oldResource.getAllowDiskImage())
                    if (oldResource.getDiskImage() != null)
                        if (Objects.equals(oldResource.getDiskImage(), diskImageTextField.getText())) //if the text has not been changed by the user
                            diskImageTextField.setText(""); //clear it

                // Every resource that was ever current received a pane when it became current, so
                // this lookup finds one for the old resource.
                availableNodesOnly = cmiPropertiesPanes.get(oldResource).isAvailableNodesOnly();

            }

            if (newResource != null) {
                assert (newResource.getServer() != null);

                // The pane is created, and the glimpse and advertisement fetches are started, only
                // the first time a resource is selected; later selections reuse the cached pane.
                if (!cmiPropertiesPanes.containsKey(newResource)) {

                    //Since we have a newResource, get the ServerGlimpse in the background
                    //We will get the ServerGlimpse here, because we know we will need it.
                    //(and this is a central place that gets called when servers change)
                    Runnable fetchServerGlimpse = () -> {
                        // The outer catch logs any Throwable and rethrows it; since the task is
                        // started with submit, a rethrown error is held in the discarded Future
                        // rather than reaching a thread handler.
                        try {
                            LOG.debug("Fetching ServerGlimpse in background");
                            try {
                                assert (newResource.getServer() != null);
                                assert (newResource.getServer().getId() != null);
                                // Blocking call to the fedmon web API, made on the executor thread
                                // so the JavaFX thread is not held up; an empty Optional is only
                                // logged at debug level.
                                Optional<ServerGlimpse> serverGlimpse = fedmonWebApiClient.getServerGlimpseByServerId(newResource.getServer().getId());
                                if (serverGlimpse.isPresent()) {
                                    LOG.debug("Got ServerGlimpse in background");

                                    if (serverGlimpse.get() != null) {
                                        // The config is updated on the JavaFX thread, because UI
                                        // bindings may observe it.
                                        Platform.runLater(() -> {
                                            config.setServerGlimpse(newResource.getServer().getId(), serverGlimpse.get());
                                        });
                                    } else {
                                        //this should never be null
                                        assert(serverGlimpse.get() != null);
                                        LOG.error("ServerGlimpse never be null for server " + newResource.getServer().getId());
                                    }
                                } else {
                                    LOG.debug("Did NOT get ServerGlimpse in background");
                                }
                            } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
                                LOG.error("Error fetching ServerGlimpse for server " + newResource.getServer().getId(), e);
                            }
                        } catch (Throwable t) {
                            LOG.error("Unexpected Exception fetching ServerGlimpse", t);
                            throw t;
                        }
                    };
                    // Queued on the single glimpse thread, so quickly switching between several
                    // new servers runs their fetches one at a time in order.
                    serverGlimpseFetchExecutor.submit(fetchServerGlimpse);

                    //also fetch the advertisement info for this server when needed
                    advertisementFetchManager.callFedmonIfNeeded(newResource.getServer());

                    // Stored under the binding's current value, which is the same resource as
                    // newResource while this listener runs.
                    cmiPropertiesPanes.put(currentResource.get(), new ComponentManagerPropertiesPane(
                            newResource,
                            this.rspecNode,
                            availableNodesOnly,
                            this.config,
                            advertisementFetchManager,
                            mapDialogFactory
                    ));
                }
                ComponentManagerPropertiesPane cmiPropertiesPane = cmiPropertiesPanes.get(newResource);
                assert (cmiPropertiesPane != null);
                // The new pane is added before the old one is removed further down, so for a
                // moment both are children of propertiesBox.
                propertiesBox.getChildren().add(cmiPropertiesPane);
                currentCmip.set(cmiPropertiesPane);

                // Applies the resource's default disk image only when the field is empty; with the
                // clearing above this gives: switching from a server with default X to one with
                // default Y turns an untouched X into Y.
                if (newResource.getAllowDiskImage() && newResource.getDiskImage() != null) { //if diskImage set for user
                    if (diskImageTextField.getText().isEmpty()) { //if user has not entered anything already
                        diskImageTextField.setText(newResource.getDiskImage());
                    }
                }

                // Hides the disk image box for resources that disallow disk images; because
                // managed is bound to visible, the hidden box also takes no layout space.
                if (!newResource.getAllowDiskImage()) {
                    diskImageBox.setVisible(false);
                } else {
                    diskImageBox.setVisible(true);
                }

                healthStatusPane.setServer(newResource.getServer());
            } else {
                // Clears the current pane, which also sets isSpecificNodeChosen to false; the
                // add-disk-image button keeps its last visibility in this case.
                currentCmip.set(null);
            }

            if (oldResource != null) {
                // Removes the old resource's pane; the pane itself stays in the cache for reuse.
                propertiesBox.getChildren().remove(cmiPropertiesPanes.get(oldResource));
            }


            if(newResource != null) {
                Server server = newResource.getServer();
                // The browse button for disk images is shown only when the server advertises the
                // disk image listing feature flag.
                boolean showDiskImageDialog = server.hasFlag(Server.Flag.featureListDiskImages);
                addDiskImageButton.setVisible(showDiskImageDialog);
            }

            // Tab visibility can depend on the chosen resource, so it is recomputed after every
            // change, including a change to no selection.
            determineTabsVisibility(rspecNode);
        });

        // Selecting here fires the resource listener registered above, so the first pane appears
        // during construction; with no best match the selection is cleared.
        Resource resource = this.config.findBestResource(resourceClass, rspecNode);
        if (resource == null) {
            resourceComboBox.getSelectionModel().clearSelection();
        } else {
            resourceComboBox.getSelectionModel().select(resource.getServer());
        }


        // Loads the node's own disk image after the initial selection, so it replaces any resource
        // default; the name is used when present, otherwise the URL.
        if (!rspecNode.getSliverTypes().isEmpty()) {
            List<DiskImage> diskImages = rspecNode.getSliverTypes().get(0).getDiskImages();
            if (!diskImages.isEmpty()) {
                diskImageTextField.setText(
                        diskImages.get(0).getName() != null ?
                                diskImages.get(0).getName() :
                                diskImages.get(0).getUrl());
            }
        }

        // Binding managed to visible makes hidden controls give up their layout space instead of
        // leaving a gap.
        diskImageBox.managedProperty().bind(diskImageBox.visibleProperty());
        addDiskImageButton.managedProperty().bind(addDiskImageButton.visibleProperty());


        String arch = System.getProperty("os.arch");
        // The map button is hidden when the JVM reports an x86 architecture.
        if (Objects.equals(arch, "x86")) { //no map dialog on 32bit architectures
            testbedsMapButton.setVisible(false);
        }

        //make sure all tabs that are outside of viewport are loaded as well.
        Platform.runLater(() -> determineTabsVisibility(rspecNode));
    }

    /**
     * Lets the user pick a resource on the map dialog; a returned resource selects its server in
     * the combo box, which drives the same listener chain as a manual pick.
     */
    @FXML
    private void showTestbedsMap() {
        Resource selectedResource = mapDialogFactory.showTestbedMapDialog(getScene().getWindow(), config, resourceClass);
        if (selectedResource != null)
            resourceComboBox.getSelectionModel().select(selectedResource.getServer());
    }


    /**
     * Syncs the tab pane with the adaptive tabs. Shown tabs are kept right after the first tab, in
     * availableTabs order. Example: if only the first and third adaptive tabs should be visible
     * and neither is present yet, the first is inserted at index 1 and the third at index 2. A tab
     * that is already present only advances the position.
     */
    private void determineTabsVisibility(@Nonnull FXRspecNode rspecNode) {
        int insertPosition = 1; //place new tabs next to PropertiesTab
        assert (availableTabs != null);
        for (AdaptivePropertiesTab apt : availableTabs) {
            assert (apt != null);
            if (apt.shouldBeVisible(rspecNode)) {
                LOG.debug("Tab {} should be made visible.", apt.getClass().getSimpleName());
                if (tabPane.getTabs().contains(apt)) {
                    insertPosition++;
                } else {
                    tabPane.getTabs().add(insertPosition, apt);
                    insertPosition++;
                }
            } else {
                LOG.debug("Tab {} should be made invisible.", apt.getClass().getSimpleName());
                if (tabPane.getTabs().contains(apt))
                    tabPane.getTabs().remove(apt);
            }
        }
    }


    /**
     * Validates everything before touching the node, returning on the first failure: name,
     * selected resource, disk image syntax, the properties pane, then every tab. Only then are
     * node fields written, links cleaned up, and tabs saved. The executor is shut down and the
     * window closed at the end.
     */
    @FXML
    public void onSaveAction(ActionEvent actionEvent) {
        // Trimming is written back into the field, so the validated name is also the one saved.
        nameTextField.setText(nameTextField.getText().trim());

        //verify nameTextField
        if (!ModelRspecEditor.isValidNodeName(nameTextField.getText())) {
            JFDialogs.create().owner(this).message("A node name may only contain alphanumerical characters, and is maximum 10 characters long.")
                    .masthead("The entered node name is invalid.")
                    .showError();
            return;
        }

        //a resource must be selected before saving
        if (currentResource.get() == null) {
            JFDialogs.create().owner(this)
                    .message("You must select an authority for this node.")
                    .masthead("No authority selected").title("No authority selected").showError();
            return;
        }

        if(!diskImageTextField.getText().isEmpty()) {
            // All spaces are removed from the disk image, not only leading and trailing ones, and
            // the result is written back into the field before it is checked.
            diskImageTextField.setText(diskImageTextField.getText().trim().replace(" ", ""));
            String diskImageValue = diskImageTextField.getText();
            // A value starting with "urn" must parse as a GENI URN of resource type "image"; any
            // other value must be accepted by the java.net.URL constructor.
            if(diskImageValue.startsWith("urn")) {
                GeniUrn diskImageUrn = GeniUrn.parse(diskImageValue);
                if(diskImageUrn == null || !Objects.equals("image", diskImageUrn.getEncodedResourceType())) {
                    JFDialogs.create()
                            .owner(this)
                            .message("The provided disk image URN is invalid. Please correct the entered value.")
                            .masthead("Invalid disk image URN").showError();
                    LOG.warn("User entered invalid disk image URN '{}'", diskImageValue);
                    return;
                }
            } else {
                try {
                    new URL(diskImageValue);
                } catch (MalformedURLException e) {
                    JFDialogs.create()
                            .owner(this)
                            .message("The provided disk image URL is invalid. Please correct the entered value.")
                            .masthead("Invalid disk image URL").showError();
                    LOG.warn("User entered invalid disk image URL '{}'", diskImageValue);
                    return;
                }
            }
        }

        // Not null: currentResource was checked above, and every resource that has been current
        // has a cached pane.
        ComponentManagerPropertiesPane componentManagerPropertiesPane = cmiPropertiesPanes.get(currentResource.get());
        if (!componentManagerPropertiesPane.validate())
            return;

        // Only tabs that are currently in the tab pane are validated, so adaptive tabs hidden by
        // determineTabsVisibility are skipped.
        for (AdaptivePropertiesTab visibleTab : tabPane.getTabs().stream()
                .filter(AdaptivePropertiesTab.class::isInstance)
                .map(AdaptivePropertiesTab.class::cast)
                .collect(Collectors.toList())) {

            String validation = visibleTab.validateConfiguration();
            if (validation != null) {
                JFDialogs.create().owner(this)
                        .message(validation).masthead("Node configuration could not be saved").showError();
                return;
            }
        }


        for (PropertiesTab visibleTab : tabPane.getTabs().stream()
                .filter(PropertiesTab.class::isInstance)
                .map(PropertiesTab.class::cast)
                .collect(Collectors.toList())) {

            String validation = visibleTab.validateConfiguration();
            if (validation != null) {
                JFDialogs.create().owner(this)
                        .message(validation).masthead("Node configuration could not be saved").showError();
                return;
            }
        }

        FXRspecNode currentNode = rspecNode;

        // Renames only when the name changed; the editor's rejection through IllegalStateException
        // or IllegalArgumentException is reported to the user as a duplicate name.
        if ( !(nameTextField.getText().equals(currentNode.getClientId())) ) {
            try {
                modelRspecEditor.updateNodeClientId(currentNode, nameTextField.getText());
            }
            catch(IllegalStateException | IllegalArgumentException e) {
                JFDialogs.create().owner(this)
                        .message("A node with name \"" + nameTextField.getText() + "\" already exists. Duplicate node names are not allowed.")
                        .masthead("Duplicate node name.").showError();
                return;
            }
        }
        Server server = currentServer.get();
        assert (server != null);
        Resource resource = currentResource.get();
        assert (resource != null);
        // Compared before the component manager is overwritten on the next line; this flag decides
        // whether the node's links must be checked.
        boolean componentManagerChanged = !Objects.equals(
                server.getDefaultComponentManagerAsGeniUrn(),
                currentNode.getComponentManagerId());
        currentNode.setComponentManagerId(server.getDefaultComponentManagerAsGeniUrn());

        // The sliver type name is replaced only when the resource defines one that differs from
        // the node's current name.
        if ((resource.getSliverType() != null) &&
                ((currentNode.getSliverTypeName() == null) || !Objects.equals(resource.getSliverType(), currentNode.getSliverTypeName()))) {
            SliverType resourceSliverType = new SliverTypeBuilder(resource.getSliverType()).build();
            if (resourceSliverType != null)
                currentNode.setSliverTypeName(resourceSliverType.getName());
        }
        currentNode.setComponentId(componentManagerPropertiesPane.getSelectedComponentId() != null ?
                componentManagerPropertiesPane.getSelectedComponentId() :
                null);
        // Hardware types are replaced by the single selected type; when the pane has none
        // selected, the existing list stays as it is.
        if(componentManagerPropertiesPane.getSelectedHardwareType() != null)
            currentNode.getHardwareTypes().setAll(componentManagerPropertiesPane.getSelectedHardwareType());

        //Cleanup interfaces
        if (componentManagerChanged) {
            // Links are collected first and deleted after the loop, so the node's interface list
            // is not changed while it is being iterated.
            List<FXRspecLink> toRemove = new ArrayList<>();
            // When the new server allows neither plain nor stitched links, every link of the node
            // is scheduled for removal after a single warning.
            if (!resource.getAllowLinksOrDefault() && !resource.getAllowStitchedLinksOrDefault() &&
                rspecNode.getInterfaces().size() > 0) {
                JFDialogs.create().owner(this)
                    .message("'" + server.getName() + "' does not support dedicated links. " +
                        "Existing links to '" + rspecNode.getClientId() + "' are being removed.")
                    .masthead("Illegal links detected").title("Illegal links detected").showWarning();
                // Interfaces that are not bound to a link add null to the list, and that null is
                // later passed to deleteLink.
                toRemove.addAll(Lists.transform(
                    rspecNode.getInterfaces(),
                        (iface) -> iface.isLinkBound() ? iface.getLink() : null)
                );
            } else {
                // Otherwise each bound link is re-judged against the new authority: a link that is
                // now stitched is removed or converted, and any other link is converted to a
                // normal link.
                for (FXRspecInterface iface : currentNode.getInterfaces()) {
                    if (iface.isLinkBound()) {
                        //delete or convert link if necessary
                        if (iface.getLink().isStitched(testbedInfoSource)) {
                            // A stitched link is kept only if every node-bound endpoint's
                            // authority has the stitching feature flag; otherwise it is removed
                            // after a warning that does not block.
                            if (!isValidStitchedLink(iface.getLink())) {
                                Alert alert = new Alert(Alert.AlertType.WARNING, String.format("By changing the authority of this node, the link '%s' has become a stitched link.\nHowever, one or more authorities do not support stitched links. It is therefore removed.", iface.getLink().getClientId()), ButtonType.OK);
                                alert.setHeaderText("Invalid stitched link");
                                alert.setTitle("Invalid stitched link");
                                alert.show();
                                toRemove.add(iface.getLink());
                            } else {
                                // Removal is chosen only by an explicit YES; closing the dialog or
                                // answering NO converts the link to a stitched link.
                                if (JFDialogs.create().owner(this)
                                    .message("Link '" + iface.getLink().getClientId() + "' is now a stitched link.\n\n" +
                                        "Stitched links between testbeds are currently VERY experimental and not supported. " +
                                        "Do you want to remove this link?")
                                    .masthead("Experimental functionality detected.")
                                    .title("Experimental functionality detected.")
                                    .buttonTypes(ButtonType.YES, ButtonType.NO)
                                    .showWarning()
                                    .filter(r -> r == ButtonType.YES)
                                    .isPresent()) {
                                    toRemove.add(iface.getLink());
                                } else {
                                    modelRspecEditor.convertLinkToStitchedLink(iface.getLink());
                                }
                            }
                        } else {
                            // Every link that is not stitched is converted to a normal link after
                            // the information dialog.
                            JFDialogs.create().owner(this)
                                    .message("Link '" + iface.getLink().getClientId() + "' is now a normal link. " +
                                             "Some settings are reverted to default.")
                                    .masthead("Link type change detected").title("Link type change detected").showInformation();
                            modelRspecEditor.convertLinkToNormalLink(iface.getLink());
                        }
                    }
                }
            }

            // Deletion from the model happens only when the component manager changed.
            toRemove.forEach(modelRspecEditor.getModelRspec()::deleteLink);
        }

        // Only the first sliver type is edited. An empty field clears its disk image, and a value
        // is written only when it differs from a sole existing image name, which avoids rewriting
        // an unchanged image.
        if(!currentNode.getSliverTypes().isEmpty()) {
            SliverType sliverType = currentNode.getSliverTypes().get(0);//this dialog only lets you specify 1 disk image
            if(sliverType != null) {
                assert (diskImageTextField != null);
                if (diskImageTextField.getText() != null) {
                    String diskImageString = diskImageTextField.getText().trim();
                    if (diskImageString.isEmpty()) {
                        currentNode.setSliverTypeDiskImage(null);
                    } else {
                        if (sliverType.getDiskImages().size() != 1 ||
                            !Objects.equals(sliverType.getDiskImages().get(0).getName(), diskImageString)) {
                            currentNode.setSliverTypeDiskImage(diskImageString);
                        }
                    }
                } else {
                    currentNode.setSliverTypeDiskImage(null);
                }
            }
        } else {
            LOG.error("Could not find sliver-type on currentNode: cannot save disk image");
        }

        //override exclusive setting with the configured node exclusivity
        Boolean exclusive = config.getNodeExclusivity(currentNode.getComponentManagerId(), currentNode.getSliverTypeName());
        // The configured exclusivity for this component manager and sliver type overrides the
        // node's value; null means nothing is configured, and the node keeps its current value.
        if (exclusive != null)
            currentNode.setExclusive(exclusive);


        //Update all properties-tabs with the new information
        FXRspecNode resultNode = currentNode;
        // Each adaptive tab still in the pane saves into the node; the assertion checks that it
        // still considers itself visible for the updated node.
        tabPane.getTabs().stream().filter(tab -> tab instanceof AdaptivePropertiesTab).map(tab -> (AdaptivePropertiesTab) tab).forEach(tab -> {
            assert (tab.shouldBeVisible(resultNode)) : tab.getClass().getName() + "indicates it shouldn't be visible at this time!";
            tab.save(resultNode);
        });
        tabPane.getTabs().stream().filter(tab -> tab instanceof PropertiesTab).map(tab -> (PropertiesTab) tab).forEach(PropertiesTab::save);

        // The resource class is recomputed from the now updated node and replaces the one stamped
        // in the constructor, when one is found.
        ResourceClass resourceClass = config.findBestResourceClass(currentNode);
        if (resourceClass != null) {
            currentNode.setResourceClassId(resourceClass.getId());
        }

        // shutdown lets an already queued glimpse fetch finish but accepts no new tasks.
        serverGlimpseFetchExecutor.shutdown();
        Stage stage = (Stage) saveButton.getScene().getWindow();
        stage.close();
    }

    /**
     * Both branches return the resource's sliver type: the node's name is returned only when it
     * equals that type. The result is null when no resource is selected or the resource has no
     * sliver type.
     */
    String getCurrentSliverTypeName() {
        Resource resource = currentResource.get();
        if (resource == null)
            return null;


        if ((rspecNode.getSliverTypeName() != null) &&
                (resource.getSliverType() != null) &&
                Objects.equals(resource.getSliverType(), rspecNode.getSliverTypeName()))
            return rspecNode.getSliverTypeName();

        String fallbackSliverType = resource.getSliverType();
        if (fallbackSliverType != null)
            return fallbackSliverType;

        return null;
    }


    /**
     * Returns false as soon as any node-bound interface's authority lacks the stitching feature
     * flag; interfaces not bound to a node are ignored, and a link without interfaces counts as
     * valid.
     */
    private boolean isValidStitchedLink(@Nonnull FXRspecLink link) {

        for (FXRspecInterface iface : link.getInterfaces()) {
            if (iface.isNodeBound()) {
                // The authority is looked up by the endpoint node's component manager URN, for the
                // stitching purpose.
                Server nodeAuth = authorityFinder.findByUrn(iface.getNode().getComponentManagerId(), AuthorityFinder.Purpose.STITCHING);
                if (!nodeAuth.hasFlag(Server.Flag.featureStitching)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Discards all edits; cached panes and tab contents are never written into the node.
     */
    @FXML
    public void onCancelAction(ActionEvent actionEvent) {
        serverGlimpseFetchExecutor.shutdown();
        Stage stage = (Stage) cancelButton.getScene().getWindow();
        stage.close();
    }


    /**
     * Only works while a resource is selected; a value returned by the dialog replaces the disk
     * image text, and a closed dialog leaves it unchanged.
     */
    @FXML
    private void onRequestDiskImageAction() {
        Resource curRes = currentResource.get();
        if (curRes != null) {
            SelectDiskImageDialog dialog = selectDiskImageDialogProvider.get();
            dialog.setResource(curRes);
            dialog.showAndWait().ifPresent(diskImageTextField::setText);
        }
    }


    /**
     * Get selected resource
     * You will get this the resource of the selected server.
     *
     * @return the selected resource (null if the user has not selected a server)
     */
    public @Nullable
    Resource getSelectedResource() {
        assert (currentResource != null);
        return currentResource.get();
    }

    /**
     * Get selected server
     *
     * @return the selected server (null if the user has not selected a server)
     */
    public @Nullable
    Server getSelectedServer() {
        assert (currentServer != null);
        return currentServer.get();
    }


    @Nonnull
    public FXRspecNode getRspecNode() {
        return rspecNode;
    }

    /**
     * Same binding the dialog listens to internally; observers see null whenever no valid server
     * is selected.
     */
    @Nonnull
    public ObservableObjectValue<Resource> selectedResourceProperty() {
        return currentResource;
    }

    /**
     * Read-only view of the mirror property, which follows whichever pane is currently selected.
     */
    public ReadOnlyBooleanProperty isSpecificNodeChosenProperty() {
        return isSpecificNodeChosen;
    }

    @Nonnull
    public JFedGuiConfig getConfig() {
        return config;
    }

    @Nonnull
    public AdvertisementFetchManager getAdvertisementFetchManager() {
        return advertisementFetchManager;
    }

    @Nonnull
    public ResourceClass getResourceClass() {
        return resourceClass;
    }

    @Nonnull
    public String getResourceClassId() {
        return resourceClass == null ? null : resourceClass.getId();
    }


    /**
     * Filter for resources that can appear in the combo box: it rejects a missing resource, a
     * missing server, a server without id or name, and servers of testbeds that carry the
     * "offline" category. The first failing check is logged as a warning.
     */
    public static boolean saneResource(@Nonnull Resource resource) {
        if (resource == null) {
            LOG.warn("Resource == null in resourceClass.getResources()");
            return false;
        }

        if (resource.getServer() == null) {
            LOG.warn("Resource.getServer() == null in resourceClass.getResources() for resource=" + resource.getId());
            return false;
        }

        if (resource.getServer().getId() == null) {
            LOG.warn("Resource.getServer().getId() == null in resourceClass.getResources() for resource=" + resource.getId());
            return false;
        }

        if (resource.getServer().getName() == null) {
            LOG.warn("Resource.getServer().getName() == null in resourceClass.getResources() for resource=" + resource.getId() + " server=" + resource.getServer().getId());
            return false;
        }

        // A server without a testbed passes this check; only an explicit "offline" category
        // excludes it.
        if (resource.getServer().getTestbed() != null) {
            if (resource.getServer().getTestbed().getCategoryNames().contains("offline")) {
                LOG.warn("Resource.getServer() is part of offline testbed \"" + resource.getServer().getTestbed().getId() + "\"  for resource=" + resource.getId() + " server=" + resource.getServer().getId());
                return false;
            }
        }

        return true;
    }

}
