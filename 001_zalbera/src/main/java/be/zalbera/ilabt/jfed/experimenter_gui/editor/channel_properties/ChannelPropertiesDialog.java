/*
 * Lets the user bind an RSpec channel to a channel advertised by a testbed. Testbeds with channel
 * support fill the first combo box; each selection change loads that testbed's channels from a
 * cached advertisement into the second box, or starts a refresh and loads them when it succeeds.
 * While a refresh runs, activeRefreshTask holds it, which shows an overlay and drives the progress
 * bar. Saving copies the chosen channel's manager, component ID and name into the edited channel,
 * and cancelling leaves it untouched.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.channel_properties;

import be.zalbera.ilabt.jfed.experimenter_gui.JFedConfiguration;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.cmi.CMIManager;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.cmi.ComponentManagerInfo;
import be.zalbera.ilabt.jfed.experimenter_gui.util.StringConverters;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.lowlevel.JFedConnectivityException;
import be.zalbera.ilabt.jfed.rspec.model.Channel;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecChannel;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import java.util.Comparator;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Channel Properties Dialog
 */
public class ChannelPropertiesDialog extends BorderPane {
    private final FXRspecChannel channel;
    private final FXModelRspec modelRspec;
    private final JFedConfiguration config;
    private final AuthorityList authorityList;
    private final CMIManager cmiManager;

    /**
     * Holds the most recently started refresh task until one of its finish handlers clears it; the
     * overlay's visibility and the progress bar binding both follow this property.
     */
    private final ObjectProperty<ComponentManagerInfo.Resources.RefreshAdvertisementTask> activeRefreshTask = new SimpleObjectProperty<>(null);

    @FXML
    private ComboBox<ComponentManagerInfo> componentManagerInfoComboBox;
    @FXML
    private ComboBox<Channel> channelComboBox;
    @FXML
    private ProgressBar advertisementFetchProgressBar;

    @FXML
    private VBox advertisementFetchOverlay;

    @FXML
    private Button saveButton;
    @FXML
    private Button cancelButton;
    /**
     * Set only by onSaveAction, so any other way of closing leaves isSuccess false.
     */
    private boolean success = false;

    ChannelPropertiesDialog(FXRspecChannel channel, FXModelRspec modelRspec, JFedConfiguration config, AuthorityList authorityList, CMIManager cmiManager) {
        this.channel = channel;
        this.modelRspec = modelRspec;
        this.config = config;
        this.authorityList = authorityList;
        this.cmiManager = cmiManager;
        FXMLUtil.injectFXML(this);

        // one combobox for the CMI (chosen by user), one for the channels from that CMI's advertisement
        for (JFedConfiguration.TestbedDescription testbedDescription : config.getTestbedDescriptions()) {
            if (testbedDescription.hasChannelSupport()) {
                componentManagerInfoComboBox.getItems().add(cmiManager.getComponentManagerInfo(testbedDescription.getUrn()));
            }
        }
        componentManagerInfoComboBox.setConverter(StringConverters.CMI_STRING_CONVERTER);
        channelComboBox.setConverter(StringConverters.CHANNEL_CONVERTER);

        // Every selection change, including the programmatic ones further down in this
        // constructor, reloads the channel list.
        componentManagerInfoComboBox.getSelectionModel().selectedItemProperty().addListener(((InvalidationListener) obj -> {
            updateChannels();
        }));


        // show progress bar while fetching
        advertisementFetchOverlay.visibleProperty().bind(activeRefreshTask.isNotNull());
        // Unbinding the old task's progress before binding the new one keeps the bar tracking only
        // the current task; when the value becomes null the bar is just unbound and keeps its last
        // value.
        activeRefreshTask.addListener((observable, oldValue, newValue) -> {
            if (oldValue != null) {
                advertisementFetchProgressBar.progressProperty().unbind();
            }
            if (newValue != null) {
                advertisementFetchProgressBar.progressProperty().bind(newValue.progressProperty());
            }
        });


        // Setting an existing testbed fires the selection listener, so its channels are loaded or
        // fetched right here.
        if (channel.getComponentManagerId() != null) {
            ComponentManagerInfo currentCmi = cmiManager.getComponentManagerInfo(channel.getComponentManagerId());
            componentManagerInfoComboBox.setValue(currentCmi);

        } else {
            // try to use a CMI where the user has a node
            // CMI with most nodes on top
            // then alphabetical
            componentManagerInfoComboBox.getItems().sort(Comparator
                    .comparing(this::getNumberOfNodesInRspec)
                    .reversed()
                    .thenComparing(cmi -> cmi.getAuthority().getName())
            );

            // The sort puts testbeds with the most nodes in the model first and breaks ties by
            // name: with A and C holding 3 nodes and B none the order is A, C, B, and selecting A
            // triggers updateChannels. On an empty list nothing gets selected.
            componentManagerInfoComboBox.getSelectionModel().selectFirst();

        }

        // If the channels were loaded synchronously, the advertised channel with the same
        // component ID is chosen; with no match, for instance because a fetch is still running and
        // the list is empty, the edited channel itself becomes the value.
        if (channel.getComponentId() != null) {
            channelComboBox.setValue(channelComboBox.getItems().stream()
                    .filter(ch -> ch.getComponentId().equals(channel.getComponentId()))
                    .findAny()
                    .orElse(channel));
        }
    }

    /**
     * Counts model nodes whose manager URN equals this testbed's authority URN; nodes without a
     * manager are skipped, so a testbed with no nodes scores 0.
     */
    private int getNumberOfNodesInRspec(ComponentManagerInfo cmi) {
        return modelRspec.getNodes()
                .filtered(node -> node.getComponentManagerId() != null && node.getComponentManagerId().equals(cmi.getAuthority().getUrn()))
                .size();
    }


    /**
     * Uses the cached all-resources advertisement, then the available-resources one. If neither is
     * cached, a fetch is started, and it calls this method again when it succeeds.
     */
    private void updateChannels() {
        ComponentManagerInfo componentManagerInfo = componentManagerInfoComboBox.getSelectionModel().getSelectedItem();
        // With no testbed selected nothing is loaded and the channel list keeps its current items.
        if (componentManagerInfo != null) {
            ComponentManagerInfo.Resources resources;
            // first try 'all resources'
            resources = componentManagerInfo.getAllResources();
            if (resources.getAdvertisementRspecSource() == null) {
                // no AllResources? fall back to the available resources
                resources = componentManagerInfo.getAvailableResources();
            }
            if (resources.getAdvertisementRspecSource() == null) {
                onRefreshAdvertisementAction();
            } else {
                // setAll replaces the whole list, so channels from a previously selected testbed
                // do not linger.
                channelComboBox.getItems().setAll(resources.getAdvertisementRspecSource().getModelRspec(ModelRspecType.FX).getChannels());
            }

        }

    }

    @FXML
    private void onRefreshAdvertisementAction() {
        ComponentManagerInfo componentManagerInfo = componentManagerInfoComboBox.getSelectionModel().getSelectedItem();
        assert componentManagerInfo != null;
        // The refresh targets the all-resources advertisement, the one updateChannels tries first.
        ComponentManagerInfo.Resources.RefreshAdvertisementTask updateAdvTask = componentManagerInfo.getAllResources().refreshAdvertisement();
        // Setting the task shows the overlay and binds the progress bar through the listeners
        // installed in the constructor.
        activeRefreshTask.set(updateAdvTask);
        EventHandler<WorkerStateEvent> removeOnFinished = (event) -> {
            // Only a task that is still current clears the property, so a task finishing after a
            // newer one was started does not hide the newer one's overlay.
            if (activeRefreshTask.get() == updateAdvTask) {
                activeRefreshTask.set(null);
            }
            // The same handler serves cancel and failure, where only the overlay is cleared and
            // the channel list is left alone.
            if (event.getEventType() == WorkerStateEvent.WORKER_STATE_SUCCEEDED) {
                updateChannels();
            }
        };
        updateAdvTask.setOnSucceeded(removeOnFinished);
        updateAdvTask.setOnCancelled(removeOnFinished);
        updateAdvTask.setOnFailed((event) -> {
            removeOnFinished.handle(event);
            // When the dialog is no longer attached to a scene there is no window to own an error
            // dialog, so the failure ends after clearing the overlay.
            if (getScene() == null) {
                return;
            }
            // A connectivity failure anywhere in the cause chain gets a message pointing at the
            // network and proxy setting; any other failure gets a generic message.
            if (isConnectivityException(updateAdvTask.getException())) {
                JFDialogs.create()
                        .owner(this)
                        .message(String.format("A connectivity exception occurred while fetching the advertisement RSpec from %s.\n\n" +
                                "Verify your internet connection, and consider enabling a proxy in the jFed Preferences.", componentManagerInfo.getAuthority().getName()))
                        .masthead("Fetching advertisement RSpec failed")
                        .title("Fetching advertisement RSpec failed")
                        .showException(updateAdvTask.getException());
            } else {
                JFDialogs.create()
                        .owner(this)
                        .message(String.format("An error occurred while fetching the advertisement RSpec from %s.", componentManagerInfo.getAuthority().getName()))
                        .masthead("Fetching advertisement RSpec failed")
                        .title("Fetching advertisement RSpec failed")
                        .showException(updateAdvTask.getException());
            }
        });

    }

    /**
     * Walks the cause chain and tests each link, including the throwable passed in. A wrapper
     * whose cause is a JFedConnectivityException gives true.
     */
    private static boolean isConnectivityException(Throwable t) {
        // For a RuntimeException whose cause is a JFedConnectivityException the loop tests the
        // wrapper, moves to its cause and returns true; a null argument returns false at once.
        while (t != null) {
            if (t instanceof JFedConnectivityException) {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }

    @FXML
    public void onSaveAction(ActionEvent actionEvent) {
        // No validator guards the channel box, so an empty choice is caught here and the dialog
        // stays open.
        if (channelComboBox.getValue() == null) {
            JFDialogs.create()
                    .owner(this)
                    .message("Please select a channel from the dropdown list.")
                    .masthead("No channel selected.")
                    .showError();
            return;
        }
        Channel selectedChannel = channelComboBox.getValue();
        // When the value is the edited channel itself because no advertised match was found, these
        // setters copy its own values back and leave it unchanged.
        channel.setComponentManagerId(selectedChannel.getComponentManagerId());
        channel.setComponentId(selectedChannel.getComponentId());
        channel.setComponentName(selectedChannel.getComponentName());
        success = true;
        Stage stage = (Stage) saveButton.getScene().getWindow();
        stage.close();
    }

    @FXML
    public void onCancelAction(ActionEvent actionEvent) {
        // Only save writes to the channel, so closing here leaves it as it was and isSuccess
        // false.
        Stage stage = (Stage) cancelButton.getScene().getWindow();
        stage.close();
    }

    public boolean isSuccess() {
        return success;
    }
}
