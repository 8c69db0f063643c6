/*
 * Creates and shows the address pool properties dialog using the injected GUI configuration and
 * testbed info source, returning whether the user saved.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.addresspool_properties;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ui.FXUtils;
import be.zalbera.ilabt.jfed.ui.javafx.util.StageUtils;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXAddressPool;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;

import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AddressPoolPropertiesDialogFactory {
    private final JFedGuiConfig config;
    private final TestbedInfoSource testbedInfoSource;

    @Inject
    public AddressPoolPropertiesDialogFactory(TestbedInfoSource testbedInfoSource, JFedGuiConfig config) {
        this.testbedInfoSource = testbedInfoSource;
        this.config = config;
    }

    /**
     * Each call builds a new dialog for the given pool, so nothing from an earlier edit carries
     * over.
     */
    public AddressPoolPropertiesDialog createChannelPropertiesDialog(FXAddressPool addressPool, FXModelRspec modelRspec) {
        return new AddressPoolPropertiesDialog(addressPool, config, testbedInfoSource);
    }

    /**
     * Unlike the channel dialog no size limits are set, so the stage takes its size from the
     * dialog's layout; the call blocks in showAndWait until the window closes and returns true
     * only if the pool was saved.
     */
    public boolean showAddressPoolPropertiesDialog(Window parent, FXAddressPool addressPool, FXModelRspec modelRspec) {
        AddressPoolPropertiesDialog addressPoolPropertiesDialog = createChannelPropertiesDialog(addressPool, modelRspec);
        Scene scene = new Scene(addressPoolPropertiesDialog);
        Stage dialogStage = new Stage();
        StageUtils.setJFedStageIcons(dialogStage);
        dialogStage.setScene(scene);
        dialogStage.setTitle("Address Pool properties");
        FXUtils.centerToOwner(parent, dialogStage);
        dialogStage.showAndWait();
        return addressPoolPropertiesDialog.isSuccess();
    }

}
