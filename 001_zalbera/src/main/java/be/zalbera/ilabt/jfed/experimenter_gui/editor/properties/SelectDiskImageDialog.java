/*
 * Lets the user pick a disk image for a node and returns it as a string. The image is either a
 * public one from a testbed's advertisement or a user-owned one listed per testbed. The source
 * testbed combo box drives both lists. Changing it either moves the public list onto that
 * testbed's advertisement refresh task or starts a background listing of private images. Public
 * state lives in currentPublicDiskImagesCMI and one shared listener that shows refresh progress
 * and refills the list when the refresh ends; private listing is guarded by isLoadingUserImages.
 * showDialog blocks until the dialog closes and yields getDiskImageString's value, or null on
 * cancel.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.cmi.CMIManager;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.cmi.ComponentManagerInfo;
import be.zalbera.ilabt.jfed.experimenter_gui.tasks.DeleteDiskImageTask;
import be.zalbera.ilabt.jfed.experimenter_gui.tasks.TasksFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.progressbar.TaskService;
import be.zalbera.ilabt.jfed.experimenter_gui.util.StringConverters;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.ListDiskImagesTask;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.AggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.rspec.model.DiskImage;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The VBox itself is the dialog's content pane; the Dialog wrapping it is built at the end of the
 * constructor, after the FXML fields are injected and wired.
 */
public class SelectDiskImageDialog extends VBox {
    private static final Logger LOG = LoggerFactory.getLogger(SelectDiskImageDialog.class);

    @FXML
    private RadioButton publicDiskImagesRadioButton;
    @FXML
    private ComboBox<DiskImage> publicDiskImagesComboBox;
    @FXML
    private VBox publicFetchOverlay;
    @FXML
    private ProgressBar publicAdvertisementFetchProgressBar;
    /**
     * Testbed whose advertisement fills the public list; null until the first update. It is
     * compared by identity with the selected source to skip rewiring when nothing changed.
     */
    private ComponentManagerInfo currentPublicDiskImagesCMI = null;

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
    private ComboBox<ComponentManagerInfo> sourceTestbedComboBox;

    /**
     * True while a private listing task runs; it shows the private overlay and blocks non-forced
     * restarts of the listing.
     */
    private final BooleanProperty isLoadingUserImages = new SimpleBooleanProperty(false);
    /**
     * Testbed whose private images are shown; it is set only when a listing finishes, so during a
     * load it still names the previous source.
     */
    private ComponentManagerInfo currentPrivateDiskImagesCMI = null;

    private final Dialog<String> dialog;
    /**
     * Testbed of the node being edited; getDiskImageString compares it by identity with the
     * current sources to choose between a short name or urn and a URL.
     */
    private final ComponentManagerInfo nodeComponentManagerInfo;
    private final CMIManager globalCmiManager;
    private final HighLevelTaskFactory hltf;
    private final TasksFactory tasksFactory;
    private final TaskService taskService;
    private final AggregateManagerWrapperFactory aggregateManagerWrapperFactory;

    public SelectDiskImageDialog(Window parentWindow, ComponentManagerInfo nodeComponentManagerInfo, CMIManager globalCmiManager, HighLevelTaskFactory hltf, TasksFactory tasksFactory, TaskService taskService, AggregateManagerWrapperFactory aggregateManagerWrapperFactory) {
        this.nodeComponentManagerInfo = nodeComponentManagerInfo;
        this.globalCmiManager = globalCmiManager;
        this.hltf = hltf;
        this.tasksFactory = tasksFactory;
        this.taskService = taskService;
        this.aggregateManagerWrapperFactory = aggregateManagerWrapperFactory;

        // Must run first, because every @FXML field used below is null until injection.
        FXMLUtil.injectFXML(this);

        advancedVBox.visibleProperty().bind(advancedCheckBox.selectedProperty());
        deletePrivateDiskImageButton.visibleProperty().bind(advancedCheckBox.selectedProperty());

        // Only testbeds whose authority has the SUPPORTS_EXT_USER_DISK_IMAGE_OPS special case are
        // offered as source, and the filtered view follows changes to the manager's list.
        sourceTestbedComboBox.setItems(new FilteredList<>(this.globalCmiManager.getComponentManagerInfos(), cmi -> cmi.getAuthority().hasSpecialCase(SfaAuthority.SpecialCase.SUPPORTS_EXT_USER_DISK_IMAGE_OPS)));
        sourceTestbedComboBox.getSelectionModel().select(nodeComponentManagerInfo);
        sourceTestbedComboBox.setConverter(StringConverters.CMI_STRING_CONVERTER);
        // On a source change, fall back to public images when the new testbed cannot list user
        // images, then refresh whichever list the selected radio button shows.
        sourceTestbedComboBox.getSelectionModel().selectedItemProperty().addListener((InvalidationListener) observable -> {
            if (!areUserDiskImagesAvailable())
                publicDiskImagesRadioButton.setSelected(true);
            privateDiskImagesRadioButton.setDisable(!areUserDiskImagesAvailable());
            if (publicDiskImagesRadioButton.isSelected())
                updatePublicDiskImagesComponentManagerInfo();
            else
                updatePrivateDiskImagesComponentManagerInfo(false);
        });

        // Public disk images
        publicDiskImagesComboBox.disableProperty().bind(publicDiskImagesRadioButton.selectedProperty().not());
        publicDiskImagesComboBox.setConverter(StringConverters.DISK_IMAGE_STRING_CONVERTER);
        // Loads or wires the public list for the initially selected source, the node's own
        // testbed.
        updatePublicDiskImagesComponentManagerInfo();

        // Private disk images
        privateDiskImagesComboBox.disableProperty().bind(privateDiskImagesRadioButton.selectedProperty().not());
        privateDiskImagesComboBox.setConverter(StringConverters.IMAGEINFO_STRING_CONVERTER);
        privateFetchOverlay.visibleProperty().bind(isLoadingUserImages);
        // Same availability check as in the source listener, applied once for the initial source.
        privateDiskImagesRadioButton.setDisable(!areUserDiskImagesAvailable());
        deletePrivateDiskImageButton.disableProperty().bind(privateDiskImagesComboBox.getSelectionModel().selectedItemProperty().isNull());
        deletePrivateDiskImageButton.setOnAction(this::deleteCurrentPrivateDiskImage);
        // Fires on both selecting and deselecting; the update does nothing unless the private
        // button is selected and the source differs from the one already loaded.
        privateDiskImagesRadioButton.selectedProperty().addListener((InvalidationListener) observable -> updatePrivateDiskImagesComponentManagerInfo(false));

        updatePublicDiskImagesList();

        dialog = new Dialog<>();
        dialog.initOwner(parentWindow);
        dialog.setTitle("Select Disk Image");
        dialog.getDialogPane().setContent(this);
        dialog.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.HDD_ALT, Color.BLACK));

        ButtonType selectDiskImageButtonType = new ButtonType("Select Disk Image", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(selectDiskImageButtonType, ButtonType.CANCEL);

        // Compute result when the "Select Disk Image" button is clicked.
        dialog.setResultConverter((ButtonType buttonType) -> (buttonType == selectDiskImageButtonType) ? getDiskImageString() : null);

    }

    /**
     * Asks for confirmation, then submits a delete task for the selected image against
     * currentPrivateDiskImagesCMI, the testbed the list came from, which during a load may differ
     * from the combo box selection. On success the list is reloaded with forceRefresh, bypassing
     * the same-source and loading checks.
     */
    private void deleteCurrentPrivateDiskImage(ActionEvent actionEvent) {
        AggregateManagerWrapper.ImageInfo imageInfo = privateDiskImagesComboBox.getSelectionModel().getSelectedItem();
        Optional<ButtonType> answer = JFDialogs.create()
                .title("Delete disk image")
                .message(String.format("Are you sure you want to permanently delete disk image '%s' from %s?", StringConverters.IMAGEINFO_STRING_CONVERTER.toString(imageInfo), currentPrivateDiskImagesCMI.getAuthority().getHrn()))
                .showConfirm();
        // Closing the confirmation without an answer gives an empty Optional, treated like a
        // refusal.
        if (answer.isPresent() && answer.get() == ButtonType.YES) {
            DeleteDiskImageTask deleteDiskImageTask = tasksFactory.createDeleteDiskImageTask(currentPrivateDiskImagesCMI.getAuthority(), imageInfo);
            // Refresh private disk images list
            deleteDiskImageTask.setOnSucceeded(event -> updatePrivateDiskImagesComponentManagerInfo(true));
            taskService.submitTask(deleteDiskImageTask);
        }
    }

    /**
     * Attached to one testbed's refresh-task property at a time. While a task exists, the progress
     * bar follows its progress; when the property becomes null the refresh is over, so the bar is
     * released and the public list is rebuilt from the new advertisement.
     */
    private final InvalidationListener publicRefreshTaskInvalidationListener = observable -> {
        // Do a simple progressproperty bind
        if (currentPublicDiskImagesCMI.getAllResources().getCurrentRefreshAdvertisementTask() == null) {
            publicAdvertisementFetchProgressBar.progressProperty().unbind();
            updatePublicDiskImagesList();
        } else {
            publicAdvertisementFetchProgressBar.progressProperty().bind(currentPublicDiskImagesCMI.getAllResources().getCurrentRefreshAdvertisementTask().progressProperty());
        }
    };

    /**
     * Rewires only when the public button is selected and the source changed: the listener moves
     * from the old testbed to the new one, and the overlay rebinds to whether the new testbed has
     * a refresh running. The listener is then invoked once by hand so bar and list match the
     * current state without waiting for a change.
     */
    private void updatePublicDiskImagesComponentManagerInfo() {
        ComponentManagerInfo cmi = sourceTestbedComboBox.getSelectionModel().getSelectedItem();
        if (publicDiskImagesRadioButton.isSelected() && currentPublicDiskImagesCMI != cmi) {
            if (currentPublicDiskImagesCMI != null)
                currentPublicDiskImagesCMI.getAllResources().currentRefreshAdvertisementTaskProperty().removeListener(publicRefreshTaskInvalidationListener);
            currentPublicDiskImagesCMI = cmi;
            publicFetchOverlay.visibleProperty().unbind();
            publicFetchOverlay.visibleProperty().bind(currentPublicDiskImagesCMI.getAllResources().currentRefreshAdvertisementTaskProperty().isNotNull());
            currentPublicDiskImagesCMI.getAllResources().currentRefreshAdvertisementTaskProperty().addListener(publicRefreshTaskInvalidationListener);
            publicRefreshTaskInvalidationListener.invalidated(null);
        }
        // When neither the full nor the available resources carry component ids, the advertisement
        // is fetched and the listener finishes the job. Otherwise it counts as loaded, and an
        // empty image list is reported as a warning.
        if (!currentPublicDiskImagesCMI.getAllResources().isComponentIdsAvailable() && !currentPublicDiskImagesCMI.getAvailableResources().isComponentIdsAvailable()) {
            currentPublicDiskImagesCMI.getAllResources().refreshAdvertisement();
        } else {
            if (currentPublicDiskImagesCMI.getDiskImages().isEmpty()) {
                JFDialogs.create()
                        .owner(SelectDiskImageDialog.this)
                        .message(String.format("'%s' did not provide any available disk images", currentPublicDiskImagesCMI.getAuthority().getHrn()))
                        .showWarning();
            }
        }
    }

    /**
     * Selection is cleared before the items so no stale image stays selected while the list is
     * replaced.
     */
    private void updatePublicDiskImagesList() {
        publicDiskImagesComboBox.getSelectionModel().clearSelection();
        publicDiskImagesComboBox.getItems().clear();
        // The list is filled from currentPublicDiskImagesCMI, the testbed whose advertisement
        // feeds it.
        publicDiskImagesComboBox.getItems().addAll(currentPublicDiskImagesCMI.getDiskImages());
    }

    /**
     * Starts a background listing of private images for the selected source. Without forceRefresh
     * it runs only if the private button is selected, the source differs from the one whose list
     * is shown and no listing is in flight. With forceRefresh all three checks are skipped.
     */
    private void updatePrivateDiskImagesComponentManagerInfo(boolean forceRefresh) {
        ComponentManagerInfo cmi = sourceTestbedComboBox.getSelectionModel().getSelectedItem();
        if (forceRefresh || ((privateDiskImagesRadioButton.isSelected() && (currentPrivateDiskImagesCMI != cmi) && !isLoadingUserImages.get()))) {
            LOG.debug("Getting private disk images from {}", cmi.getAuthority().getHrn());
            isLoadingUserImages.set(true);

            ListDiskImagesTask listDiskImagesTask = hltf.listDiskImages(cmi.getAuthority());
            // List and state changes are posted to the JavaFX application thread with
            // Platform.runLater, as the controls require.
            hltf.submitTask(listDiskImagesTask, (task, te, state) -> Platform.runLater(() -> {
                privateDiskImagesComboBox.getItems().clear();
                privateDiskImagesComboBox.getItems().setAll(listDiskImagesTask.getDiskImageInfos());
                // Selecting the first image means the dialog result has a value without further
                // user action; an empty result leaves nothing selected.
                if (!privateDiskImagesComboBox.getItems().isEmpty()) {
                    privateDiskImagesComboBox.getSelectionModel().selectFirst();
                }
                LOG.debug("Updating private images list with {} items from authority {}", listDiskImagesTask.getDiskImageInfos().size(), cmi.getAuthority().getHrn());
                currentPrivateDiskImagesCMI = cmi;

                // The flag is cleared before the re-check so the recursive call can start a new
                // listing if the user switched source during the load; if the source still
                // matches, the call does nothing.
                isLoadingUserImages.setValue(false);
                // The source may have changed while this list was loading.
                updatePrivateDiskImagesComponentManagerInfo(false);
            }));
        }
    }

    /**
     * Blocks until the dialog closes; cancel or an empty selection both give null.
     */
    public String showDialog() {
        return dialog.showAndWait().orElse(null);
    }

    /**
     * The result depends on which radio button is selected and on the list it enables; a button
     * whose list has no selection yields null even if the other list has one.
     */
    private String getDiskImageString() {
        if (publicDiskImagesRadioButton.isSelected() && !publicDiskImagesComboBox.getSelectionModel().isEmpty()) {
            DiskImage selectedDiskImage = publicDiskImagesComboBox.getSelectionModel().getSelectedItem();
            if (nodeComponentManagerInfo == currentPublicDiskImagesCMI) {
                // Public disk image of same testbed -> return name
                return selectedDiskImage.getName();
            } else {
                // Public disk image of federated testbed -> return url
                return selectedDiskImage.getUrl();
            }
        } else if (privateDiskImagesRadioButton.isSelected() && !privateDiskImagesComboBox.getSelectionModel().isEmpty()) {
            AggregateManagerWrapper.ImageInfo imageInfo = privateDiskImagesComboBox.getSelectionModel().getSelectedItem();
            if (nodeComponentManagerInfo == currentPrivateDiskImagesCMI) {
                // Private disk image of same testbed -> return full urn (not just id)
                return imageInfo.getUrn();
            } else {
                // Private disk image of federated testbed -> return url
                return imageInfo.getUrl();
            }
        } else {
            return null;
        }
    }

    /**
     * Depends on a source being selected, since it reads the selected testbed's authority to look
     * up its wrapper.
     */
    private boolean areUserDiskImagesAvailable() {
        return aggregateManagerWrapperFactory.getAggregateManagerWrapper(sourceTestbedComboBox.getSelectionModel().getSelectedItem().getAuthority()).areUserDiskImageFunctionsSupported();
    }

}
