/*
 * Holds the injected TestbedInfoSource and AdvertisementFetchManager as a singleton and passes
 * them to each new ChannelPropertiesDialog. createChannelPropertiesDialog only builds the pane.
 * showChannelPropertiesDialog also puts the pane in its own stage and blocks until the dialog
 * closes its window.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.channel_properties;

import be.zalbera.ilabt.jfed.experimenter_gui.config.AdvertisementFetchManager;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ui.FXUtils;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecChannel;
import be.zalbera.ilabt.jfed.ui.javafx.util.StageUtils;

import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ChannelPropertiesDialogFactory {
  private final TestbedInfoSource testbedInfoSource;
  private final AdvertisementFetchManager advertisementFetchManager;

  @Inject
  public ChannelPropertiesDialogFactory(TestbedInfoSource testbedInfoSource, AdvertisementFetchManager advertisementFetchManager) {
    this.testbedInfoSource = testbedInfoSource;
    this.advertisementFetchManager = advertisementFetchManager;
  }

  public ChannelPropertiesDialog createChannelPropertiesDialog(FXRspecChannel channel, FXModelRspec modelRspec) {
    return new ChannelPropertiesDialog(
      channel, modelRspec,
      testbedInfoSource,
      advertisementFetchManager);
  }

  /**
   * The call returns true only if the user saved a selected channel. Equal minimum and maximum
   * heights fix the height at 300, while the width only has a minimum of 500.
   */
  public boolean showChannelPropertiesDialog(Window parent, FXRspecChannel channel, FXModelRspec modelRspec) {
    ChannelPropertiesDialog channelPropertiesDialog = createChannelPropertiesDialog(channel, modelRspec);
    Scene scene = new Scene(channelPropertiesDialog);
    Stage dialogStage = new Stage();
    StageUtils.setJFedStageIcons(dialogStage);
    dialogStage.setScene(scene);
    dialogStage.setTitle("Channel properties");
    dialogStage.setMinHeight(300);
    dialogStage.setMaxHeight(300);
    dialogStage.setMinWidth(500);
    FXUtils.centerToOwner(parent, dialogStage);
    dialogStage.showAndWait();

    return channelPropertiesDialog.isSuccess();
  }
}
