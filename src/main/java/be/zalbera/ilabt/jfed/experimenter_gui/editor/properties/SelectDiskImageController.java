/*
 * Backs a disk image picker where the user chooses a source testbed that supports disk image
 * operations, then either a public image from that testbed's advertisement or a private user image
 * listed from it. Selecting a testbed triggers one of two paths. The public path attaches a
 * listener to the advertisement fetch manager's refresh task for that server and reloads the list
 * when the task ends. The private path runs a list task and fills its combo box on the JavaFX
 * thread. Two remembered servers record which testbed each list was last loaded for, so a repeated
 * selection does not fetch again. setResource relies on the items that initialize sets, and
 * getDiskImageString reads the final choice as a name, URN or URL.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties;

import be.zalbera.ilabt.jfed.experimenter_gui.config.AdvertisementFetchManager;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.tasks.DeleteDiskImageTask;
import be.zalbera.ilabt.jfed.experimenter_gui.tasks.TasksFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.progressbar.TaskService;
import be.zalbera.ilabt.jfed.experimenter_gui.util.StringConverters;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.ListDiskImagesTask;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.AggregateManagerWrapper;
import be.zalbera.ilabt.jfed.rspec.model.DiskImage;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.layout.VBox;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectDiskImageController {

    private static final Logger LOG = LoggerFactory.getLogger(SelectDiskImageDialog.class);

    /**
     * True while a private image list fetch is running; it shows the private overlay and stops a
     * second fetch from starting until the first one completes.
     */
    private final BooleanProperty isLoadingUserImages = new SimpleBooleanProperty(false);

    private final JFedGuiConfig config;
    private final TestbedInfoSource testbedInfoSource;
    private final AdvertisementFetchManager advertisementFetchManager;
    private final HighLevelTaskFactory hltf;
    private final TaskThread tt;
    private final TasksFactory tasksFactory;
    private final TaskService taskService;
    private final AggregateManagerWrapperFactory aggregateManagerWrapperFactory;

    @FXML
    private VBox root;

    @FXML
    private RadioButton publicDiskImagesRadioButton;
    @FXML
    private ComboBox<DiskImage> publicDiskImagesComboBox;
    @FXML
    private VBox publicFetchOverlay;
    @FXML
    private ProgressBar publicAdvertisementFetchProgressBar;
    /**
     * Testbed whose refresh task property currently carries publicRefreshTaskInvalidationListener;
     * null until the public side is first loaded.
     */
    private Server currentPublicDiskImagesServer = null;

    @FXML
    private RadioButton privateDiskImagesRadioButton;
    @FXML
    private ComboBox<AggregateManagerWrapper.ImageInfo> privateDiskImagesComboBox;
    @FXML
    private VBox privateFetchOverlay;
    @FXML
    private ProgressBar privateAdvertisementFetchProgressBar;
    @FXML
    private Button deletePrivateDiskImageButton;
    @FXML
    private CheckBox advancedCheckBox;

    @FXML
    private VBox advancedVBox;
    @FXML
    private ComboBox<Server> sourceTestbedComboBox;
    /**
     * Testbed whose images fill the private combo box; it is set only when a fetch completes, not
     * when it starts.
     */
    private Server currentPrivateDiskImagesServer = null;

    /**
     * Node whose image is being chosen; while it is null, getDiskImageString returns URLs for both
     * public and private images.
     */
    private Resource nodeResource = null;

    /**
     * One instance is created in initialize and reused, because removeListener only detaches the
     * same object that addListener attached to the previous server's task property.
     */
    private InvalidationListener publicRefreshTaskInvalidationListener;

    @Inject
    public SelectDiskImageController(JFedGuiConfig config,
                                     TestbedInfoSource testbedInfoSource,
                                     AdvertisementFetchManager advertisementFetchManager,
                                     HighLevelTaskFactory hltf,
                                     TaskThread tt,
                                     TasksFactory tasksFactory,
                                     TaskService taskService,
                                     AggregateManagerWrapperFactory aggregateManagerWrapperFactory) {
        this.config = config;
        this.testbedInfoSource = testbedInfoSource;
        this.advertisementFetchManager = advertisementFetchManager;
        this.hltf = hltf;
        this.tt = tt;
        this.tasksFactory = tasksFactory;
        this.taskService = taskService;
        this.aggregateManagerWrapperFactory = aggregateManagerWrapperFactory;
    }

    @FXML
    public void initialize() {
        // Advanced mode reveals the source testbed chooser and the delete button; without it, the
        // public list follows the node's own resource.
        advancedVBox.visibleProperty().bind(advancedCheckBox.selectedProperty());
        deletePrivateDiskImageButton.visibleProperty().bind(advancedCheckBox.selectedProperty());

        // Fires when the current server's refresh task property changes. While a task exists, the
        // progress bar follows its progress; once the property is null, the bar is unbound and the
        // public list is reloaded from config.
        publicRefreshTaskInvalidationListener = observable -> {
            if (currentPublicDiskImagesServer != null) {
                assert publicAdvertisementFetchProgressBar != null;

                AdvertisementFetchManager.Resources resources = advertisementFetchManager.getAllResources(currentPublicDiskImagesServer);
                if (resources.getCurrentRefreshAdvertisementTask() == null) {
                    publicAdvertisementFetchProgressBar.progressProperty().unbind();
                    updatePublicDiskImagesList();
                } else {
                    publicAdvertisementFetchProgressBar.progressProperty().bind(resources.getCurrentRefreshAdvertisementTask().progressProperty());
                }
            } else {
                LOG.debug("currentPublicDiskImagesServer == null -> doing nothing");
            }
        };

        // Only testbeds flagged featurePoaExtDiskImageOps are offered, sorted by String.compareTo
        // on the name; for example "Beta" sorts before "alpha" because uppercase characters have
        // lower values.
        ObservableList<Server> allServers = FXCollections.observableArrayList(testbedInfoSource.getServers());
        FilteredList<Server> serversWithDiskImages = new FilteredList<>(allServers, s -> s.hasFlag(Server.Flag.featurePoaExtDiskImageOps));
        SortedList<Server> sortedServers = new SortedList<>(serversWithDiskImages, (o1, o2) -> Objects.compare(o1.getName(), o2.getName(), String::compareTo));

        sourceTestbedComboBox.setItems(sortedServers);
        sourceTestbedComboBox.setConverter(StringConverters.SERVER_STRING_CONVERTER);

        assert publicRefreshTaskInvalidationListener != null;
        // On each testbed change, a testbed without user image support forces the public radio
        // button on and disables the private one. The selected mode is then refreshed for the new
        // testbed.
        sourceTestbedComboBox.getSelectionModel().selectedItemProperty().addListener(observable -> {
            if (!areUserDiskImagesAvailable()) {
                publicDiskImagesRadioButton.setSelected(true);
            }
            privateDiskImagesRadioButton.setDisable(!areUserDiskImagesAvailable());
            if (publicDiskImagesRadioButton.isSelected()) {
                updatePublicDiskImagesComponentManagerInfo();
            } else {
                updatePrivateDiskImagesComponentManagerInfo(false);
            }
        });

        // Each combo box accepts input only while its own radio button is selected.
        publicDiskImagesComboBox.disableProperty().bind(publicDiskImagesRadioButton.selectedProperty().not());
        publicDiskImagesComboBox.setConverter(StringConverters.DISK_IMAGE_STRING_CONVERTER);

        privateDiskImagesComboBox.disableProperty().bind(privateDiskImagesRadioButton.selectedProperty().not());
        privateDiskImagesComboBox.setConverter(StringConverters.IMAGEINFO_STRING_CONVERTER);
        privateFetchOverlay.visibleProperty().bind(isLoadingUserImages);

        // Delete stays disabled until a private image is selected, so
        // deleteCurrentPrivateDiskImage always has an image to name.
        deletePrivateDiskImageButton.disableProperty().bind(privateDiskImagesComboBox.getSelectionModel().selectedItemProperty().isNull());
        deletePrivateDiskImageButton.setOnAction(this::deleteCurrentPrivateDiskImage);

        // This listener fires on both select and deselect. On deselect the call does nothing,
        // because the private radio button is no longer selected.
        privateDiskImagesRadioButton.selectedProperty().addListener(observable -> {
            updatePrivateDiskImagesComponentManagerInfo(false);
        });

        // Toggling advanced mode switches the public list between the source testbed's images and
        // the node resource's images.
        advancedCheckBox.selectedProperty().addListener((observableValue, oldVal, newVal) -> updatePublicDiskImagesList());
    }

    /**
     * Selects the node's testbed, or the first sorted testbed when there is no resource. Then it
     * loads the public side explicitly, which covers the case where the selection did not change
     * and the selection listener did not fire.
     */
    public void setResource(@Nonnull Resource nodeResource) {
        this.nodeResource = nodeResource;

        if (nodeResource == null) {
            sourceTestbedComboBox.getSelectionModel().selectFirst();
        } else {
            sourceTestbedComboBox.getSelectionModel().select(nodeResource.getServer());
        }

        updatePublicDiskImagesComponentManagerInfo();
        // This also reloads the non-advanced list from the new nodeResource.
        updatePublicDiskImagesList();
    }

    /**
     * Either YES or OK counts as confirmation; any other answer, or none at all, cancels the
     * delete. After a successful delete, the private list is reloaded so the removed image
     * disappears.
     */
    private void deleteCurrentPrivateDiskImage(ActionEvent actionEvent) {
        AggregateManagerWrapper.ImageInfo imageInfo = privateDiskImagesComboBox.getSelectionModel().getSelectedItem();
        Optional<ButtonType> answer = JFDialogs.create()
                .title("Delete disk image")
                .message(String.format("Are you sure you want to permanently delete disk image '%s' from %s?",
                        StringConverters.IMAGEINFO_STRING_CONVERTER.toString(imageInfo),
                        currentPrivateDiskImagesServer.getName()))
                .showConfirm();

        if (answer.isPresent() && (Objects.equals(answer.get(), ButtonType.YES) || Objects.equals(answer.get(), ButtonType.OK))) {
            DeleteDiskImageTask deleteDiskImageTask = tasksFactory.createDeleteDiskImageTask(currentPrivateDiskImagesServer, imageInfo);
            // forceRefresh is needed here because the server has not changed, so the normal
            // same-server check would skip the reload.
            deleteDiskImageTask.setOnSucceeded(event -> updatePrivateDiskImagesComponentManagerInfo(true));
            taskService.submitTask(deleteDiskImageTask);
        }
    }

    /**
     * Moves the public listener to the selected testbed when public mode is on. It then starts an
     * advertisement fetch if no component ids are known yet. If they are known but config has no
     * images for the testbed, it warns the user instead.
     */
    private void updatePublicDiskImagesComponentManagerInfo() {
        Server server = sourceTestbedComboBox.getSelectionModel().getSelectedItem();
        if (server == null) {
            //No servers currently available
            return;
        }

        //If the public images are selected and the server of the combo box does not correspond to the server for which we had images,
        //instruct the fetch manager to refresh the resources for the selected server
        if (publicDiskImagesRadioButton.isSelected() && (currentPublicDiskImagesServer != server)) {
            // Detaching first means a refresh on the previously selected testbed can no longer
            // rewrite the list or the progress bar.
            if (currentPublicDiskImagesServer != null) {
                //Remove the listener from the current selected server, as we are going to use another one
                advertisementFetchManager.getAllResources(currentPublicDiskImagesServer).currentRefreshAdvertisementTaskProperty().removeListener(publicRefreshTaskInvalidationListener);
            }
            currentPublicDiskImagesServer = server;

            assert currentPublicDiskImagesServer != null;

            AdvertisementFetchManager.Resources allResources = advertisementFetchManager.getAllResources(currentPublicDiskImagesServer);
            AdvertisementFetchManager.Resources availableResources = advertisementFetchManager.getAvailableResources(currentPublicDiskImagesServer);

            assert allResources != null;
            assert availableResources != null;

            publicFetchOverlay.visibleProperty().unbind();
            // The overlay is visible while the new server has a refresh task in progress.
            publicFetchOverlay.visibleProperty().bind(allResources.currentRefreshAdvertisementTaskProperty().isNotNull());

            assert allResources.currentRefreshAdvertisementTaskProperty() != null;
            assert publicRefreshTaskInvalidationListener != null;
            //Add the listener for the task properties
            allResources.currentRefreshAdvertisementTaskProperty().addListener(publicRefreshTaskInvalidationListener);

            //Manually trigger the listener to do an intialization
            publicRefreshTaskInvalidationListener.invalidated(null);
        }

        // Reached in private mode when no public server has ever been chosen.
        if (currentPublicDiskImagesServer == null) {
            //No server for public disk images selected
            return;
        }

        assert currentPublicDiskImagesServer != null;

        AdvertisementFetchManager.Resources allResources = advertisementFetchManager.getAllResources(currentPublicDiskImagesServer);
        AdvertisementFetchManager.Resources availableResources = advertisementFetchManager.getAvailableResources(currentPublicDiskImagesServer);

        //If no component ids are available yet, fetch the advertisement
        if (!allResources.isComponentIdsAvailable() && !availableResources.isComponentIdsAvailable()) {
            allResources.refreshAdvertisement();
        } else {
            if (config.getDiskImages(currentPublicDiskImagesServer).isEmpty()) {
                JFDialogs.create()
                        .owner(root.getScene().getWindow())
                        .message(String.format("'%s' did not provide any available disk images", currentPublicDiskImagesServer.getName()))
                        .showWarning();
            }
        }
    }

    private void updatePublicDiskImagesList() {
        // Clearing first keeps an image from the previous list from staying selected after
        // setItems swaps the list.
        publicDiskImagesComboBox.getSelectionModel().clearSelection();
        // In advanced mode, images come from currentPublicDiskImagesServer, the source testbed
        // whose advertisement feeds the list. Otherwise they come from the node's own resource.
        if (advancedCheckBox.isSelected()) {
            publicDiskImagesComboBox.setItems(config.getDiskImages(currentPublicDiskImagesServer));
        } else {
            publicDiskImagesComboBox.setItems(config.getDiskImages(nodeResource));
        }
    }

    /**
     * Loads the user images of the selected testbed. Without forceRefresh, a fetch starts only
     * when private mode is on, the testbed differs from the loaded one, and no fetch is running.
     */
    private void updatePrivateDiskImagesComponentManagerInfo(boolean forceRefresh) {
        Server server = sourceTestbedComboBox.getSelectionModel().getSelectedItem();
        // Example: the user picks A and then B while A is loading. B's call is skipped because
        // isLoadingUserImages is true. When A finishes, the current server becomes A and loading
        // becomes false. The re-check sees B, which differs from A, and fetches B.
        if (forceRefresh || (privateDiskImagesRadioButton.isSelected() && (currentPrivateDiskImagesServer != server) && !isLoadingUserImages.get())) {
            LOG.debug("Getting private disk images from {}", server.getName());
            isLoadingUserImages.set(true);
            ListDiskImagesTask listDiskImagesTask = hltf.listDiskImages(server);
            tt.addTask(listDiskImagesTask, (task, te, state) -> {
                Platform.runLater(() -> {
                    // A null result leaves the list empty. Otherwise the first image is selected,
                    // so the delete button and getDiskImageString have a value.
                    privateDiskImagesComboBox.getItems().clear();
                    if (listDiskImagesTask.getDiskImageInfos() != null) {
                        privateDiskImagesComboBox.getItems().setAll(listDiskImagesTask.getDiskImageInfos());
                    }
                    if (!privateDiskImagesComboBox.getItems().isEmpty()) {
                        privateDiskImagesComboBox.getSelectionModel().selectFirst();
                    }
                    LOG.debug("Updating private images list with {} items from authority {}", ((listDiskImagesTask.getDiskImageInfos() != null) ? listDiskImagesTask.getDiskImageInfos().size() : "null"), server.getName());
                    // The server is recorded only after the fetch has finished. A selection change
                    // made while loading is fetched next.
                    currentPrivateDiskImagesServer = server;
                    isLoadingUserImages.setValue(false);
                    // When the selected testbed equals the one just loaded, this call does
                    // nothing, which ends the chain of fetches.
                    updatePrivateDiskImagesComponentManagerInfo(false);
                });
            });
        }
    }

    /**
     * Returns a reference for whichever mode is selected, or null when that mode's combo box has
     * no selection. The node's server is compared by identity with the server the list came from.
     * For example, a node on testbed A with the public list from A gets the image name, while a
     * list from B gets the URL.
     */
    public String getDiskImageString() {
        if (publicDiskImagesRadioButton.isSelected() && !publicDiskImagesComboBox.getSelectionModel().isEmpty()) {
            DiskImage selectedDiskImage = publicDiskImagesComboBox.getSelectionModel().getSelectedItem();
            if (nodeResource != null && nodeResource.getServer() == currentPublicDiskImagesServer) {
                //DiskImages that are offered by the resource's testbed are known by name
                return selectedDiskImage.getName();
            } else {
                //DiskImages that are from other testbeds are referenced by URL
                return selectedDiskImage.getUrl();
            }
        } else if (privateDiskImagesRadioButton.isSelected() && !privateDiskImagesComboBox.getSelectionModel().isEmpty()) {
            AggregateManagerWrapper.ImageInfo imageInfo = privateDiskImagesComboBox.getSelectionModel().getSelectedItem();
            if (nodeResource != null && nodeResource.getServer() == currentPrivateDiskImagesServer) {
                //DiskImages that are offered by the resource's testbed are known by urn
                return imageInfo.getUrn();
            } else {
                //DiskImages that are from other testbeds are referenced by URL
                return imageInfo.getUrl();
            }
        }
        return null;
    }

    private boolean areUserDiskImagesAvailable() {
        // The wrapper for the selected testbed reports whether user disk image functions exist;
        // the selection listener uses this to enable or force off private mode.
        return aggregateManagerWrapperFactory.getAggregateManagerWrapper(sourceTestbedComboBox.getSelectionModel().getSelectedItem()).areUserDiskImageFunctionsSupported();
    }
}
