/*
 * Lets the user tie an rspec channel to a channel advertised by a server that has the wireless
 * channel reservation flag. The constructor fills the server list and picks a starting server: the
 * channel's own component manager, or else the server with the most nodes in the model rspec. Each
 * server selection runs updateChannels, which reads a cached advertisement or starts a refresh
 * through onRefreshAdvertisementAction; a successful refresh runs updateChannels again. While a
 * refresh runs, activeRefreshTask shows the overlay and drives the progress bar. onSaveAction
 * copies the chosen channel's ids into the edited channel and sets success, which the caller reads
 * after the window closes.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.channel_properties;

import be.zalbera.ilabt.jfed.experimenter_gui.config.AdvertisementFetchManager;
import be.zalbera.ilabt.jfed.experimenter_gui.util.StringConverters;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.JFedConnectivityException;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.rspec.model.Channel;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecChannel;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import java.util.Comparator;
import java.util.Objects;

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

public class ChannelPropertiesDialog extends BorderPane {
  private final FXRspecChannel channel;
  private final FXModelRspec modelRspec;
  private final AdvertisementFetchManager advertisementFetchManager;
  /**
   * Holds the running refresh task, or null when there is none; the overlay visibility and the
   * progress bar binding both follow it, so it must go back to null when the task ends.
   */
  private final ObjectProperty<AdvertisementFetchManager.Resources.RefreshAdvertisementTask> activeRefreshTask = new SimpleObjectProperty<>(null);
  @FXML
  private ComboBox<Server> serverComboBox;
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
   * Only onSaveAction sets this to true, so closing or cancelling the window leaves it false.
   */
  private boolean success = false;


  ChannelPropertiesDialog(
    FXRspecChannel channel, FXModelRspec modelRspec,
    TestbedInfoSource testbedInfoSource,
    AdvertisementFetchManager advertisementFetchManager
  ) {
    this.channel = channel;
    this.modelRspec = modelRspec;
    this.advertisementFetchManager = advertisementFetchManager;

    // This must run before any use of the @FXML fields, which stay null until injection.
    FXMLUtil.injectFXML(this);

    // Servers without the wireless channel reservation flag are never offered.
    testbedInfoSource.getServers().stream()
                     .filter(server -> server.hasFlag(Server.Flag.featureWirelessChannelReservation))
                     .forEach(serverComboBox.getItems()::add);

    serverComboBox.setConverter(StringConverters.SERVER_STRING_CONVERTER);
    channelComboBox.setConverter(StringConverters.CHANNEL_CONVERTER);

    // The listener is added before the initial selection further down, so that selection already
    // loads channels or starts a fetch.
    serverComboBox.getSelectionModel().selectedItemProperty().addListener(obj -> updateChannels());

    advertisementFetchOverlay.visibleProperty().bind(activeRefreshTask.isNotNull());
    // The old task is unbound first so that, once the task is cleared to null, the bar no longer
    // follows the finished task.
    activeRefreshTask.addListener((observable, oldValue, newValue) -> {
      if (oldValue != null)
        advertisementFetchProgressBar.progressProperty().unbind();
      if (newValue != null)
        advertisementFetchProgressBar.progressProperty().bind(newValue.progressProperty());
    });


    if (channel.getComponentManagerId() != null) {
      Server server = testbedInfoSource.getByUrnExact(channel.getComponentManagerId());
      serverComboBox.setValue(server);
    } else {
      // pre-fill with aggregate that has most nodes in rspec
      serverComboBox.getItems().sort(
        Comparator.comparing(this::getNumberOfNodesInRspec).reversed()
                  .thenComparing(s -> s.getName().toLowerCase().trim()));
      // If the list is empty, nothing gets selected and no channels are loaded.
      serverComboBox.getSelectionModel().selectFirst();
    }

    // This looks for a loaded channel with the same component id; if none matches (for example,
    // while the list is still empty during a fetch), the edited channel itself becomes the value,
    // so the current choice stays visible.
    if (channel.getComponentId() != null) {
      channelComboBox.setValue(channelComboBox.getItems().stream()
                                              .filter(ch -> Objects.equals(ch.getComponentId(), channel.getComponentId()))
                                              .findAny()
                                              .orElse(channel));
    }
  }

  /**
   * This counts nodes whose component manager equals the server's default component manager URN;
   * nodes with no manager are skipped.
   */
  private int getNumberOfNodesInRspec(Server server) {
    return modelRspec.getNodes()
                     .filtered(node ->
                                 node.getComponentManagerId() != null &&
                                 Objects.equals(node.getComponentManagerId(), server.getDefaultComponentManagerAsGeniUrn()))
                     .size();
  }

  /**
   * Uses the full advertisement if there is one, otherwise the available-resources one. If neither
   * exists, it starts a fetch, whose success calls this again.
   */
  private void updateChannels() {
    Server server = serverComboBox.getSelectionModel().getSelectedItem();
    if (server != null) {
      AdvertisementFetchManager.Resources resources = advertisementFetchManager.getAllResources(server);
      if (resources.getAdvertisementRspecSource() == null) {
        resources = advertisementFetchManager.getAvailableResources(server);
      }
      if (resources.getAdvertisementRspecSource() == null) {
        // there is no advertisement yet, so fetch it.
        onRefreshAdvertisementAction();
      } else {
        // The advertisement is read as an FX model, and its channels replace the whole item list,
        // so channels from the previously selected server disappear.
        FXModelRspec modelRspec = (FXModelRspec)resources.getAdvertisementRspecSource().getModelRspec(ModelRspecType.FX);
        assert modelRspec != null;
        channelComboBox.getItems().setAll(modelRspec.getChannels());
      }
    }
  }

  /**
   * This always refreshes the full advertisement from getAllResources and publishes the task as
   * active. A server must be selected.
   */
  @FXML
  private void onRefreshAdvertisementAction() {
    Server server = serverComboBox.getSelectionModel().getSelectedItem();
    assert server != null;
    AdvertisementFetchManager.Resources.RefreshAdvertisementTask updateAdvTask = advertisementFetchManager.getAllResources(server).refreshAdvertisement();
    activeRefreshTask.set(updateAdvTask);

    // The identity check stops an older task that finishes late from clearing a newer task that
    // replaced it in activeRefreshTask.
    EventHandler<WorkerStateEvent> removeOnFinished = workerStateEvent -> {
      if (activeRefreshTask.get() == updateAdvTask)
        activeRefreshTask.set(null);
      if (workerStateEvent.getEventType() == WorkerStateEvent.WORKER_STATE_SUCCEEDED)
        updateChannels();
    };

    updateAdvTask.setOnSucceeded(removeOnFinished);
    updateAdvTask.setOnCancelled(removeOnFinished);
    // On failure the task is cleared first, and an error is shown only while this pane is still in
    // a scene.
    updateAdvTask.setOnFailed(workerStateEvent -> {
      removeOnFinished.handle(workerStateEvent);

      if (getScene() != null) {
        // A connectivity failure anywhere in the cause chain gets advice about the connection and
        // proxy; any other failure gets a generic message.
        if (isConnectivityException(updateAdvTask.getException())) {
          JFDialogs.create()
                   .owner(this)
                   .message(String.format("""
                                            A connectivity exception occurred while fetching the advertisement RSpec from %s.

                                            Verify your internet connection, and consider enabling a proxy in the jFed Preferences.""",
                                          server.getName()))
                   .masthead("Fetching advertisement RSpec failed")
                   .title("Fetching advertisement RSpec failed")
                   .showException(updateAdvTask.getException());
        } else {
          JFDialogs.create()
                   .owner(this)
                   .message(String.format(
                     "An error occurred while fetching the advertisement RSpec from %s.", server.getName())
                   )
                   .masthead("Fetching advertisement RSpec failed")
                   .title("Fetching advertisement RSpec failed")
                   .showException(updateAdvTask.getException());
        }
      }
    });
  }

  /**
   * This walks the cause chain until it reaches null. For example, a RuntimeException wrapping an
   * IOException that wraps a JFedConnectivityException returns true.
   */
  private static boolean isConnectivityException(Throwable t) {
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
    // With no channel selected, the dialog shows an error and stays open, and neither success nor
    // the channel changes.
    if (channelComboBox.getValue() == null) {
      JFDialogs.create()
               .owner(this)
               .message("Please select a channel from the dropdown list.")
               .masthead("No channel selected.")
               .showError();
      return;
    }

    Channel selectedChannel = channelComboBox.getValue();
    // Only these three ids are copied onto the edited channel; the selected advertisement object
    // itself is not kept.
    channel.setComponentManagerId(selectedChannel.getComponentManagerId());
    channel.setComponentId(selectedChannel.getComponentId());
    channel.setComponentName(selectedChannel.getComponentName());

    success = true;
    // Closing the stage ends the showAndWait call in the factory, which then reads success.
    Stage stage = (Stage)saveButton.getScene().getWindow();
    stage.close();
  }

  @FXML
  public void onCancelAction(ActionEvent actionEvent) {
    // Cancel closes the window without touching the channel, so success stays false.
    Stage stage = (Stage)cancelButton.getScene().getWindow();
    stage.close();
  }

  public boolean isSuccess() {
    return success;
  }
}
