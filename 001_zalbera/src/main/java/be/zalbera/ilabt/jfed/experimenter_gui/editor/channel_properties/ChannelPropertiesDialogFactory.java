/*
 * Builds channel properties dialogs wired to the injected configuration, authority list and global
 * CMI manager. showChannelPropertiesDialog puts a new dialog in its own stage centred on the
 * parent, waits until that stage closes and reports whether the user saved.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.channel_properties;

import be.zalbera.ilabt.jfed.experimenter_gui.JFedConfiguration;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.cmi.GlobalCMIManager;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ui.FXUtils;
import be.zalbera.ilabt.jfed.ui.javafx.util.StageUtils;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecChannel;

import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Channel Properties Dialog Factory.
 */
@Singleton
public class ChannelPropertiesDialogFactory {
    private final JFedConfiguration config;
    private final AuthorityList authorityList;
    private final GlobalCMIManager cmiManager;

    @Inject
    public ChannelPropertiesDialogFactory(AuthorityList authorityList, JFedConfiguration config, final GlobalCMIManager cmiManager) {
        this.authorityList = authorityList;
        this.config = config;
        this.cmiManager = cmiManager;
    }

    /**
     * A fresh dialog per call, so no selection or refresh state carries over between edits.
     */
    public ChannelPropertiesDialog createChannelPropertiesDialog(FXRspecChannel channel, FXModelRspec modelRspec) {
        return new ChannelPropertiesDialog(channel, modelRspec, config, authorityList, cmiManager);
    }

    public boolean showChannelPropertiesDialog(Window parent, FXRspecChannel channel, FXModelRspec modelRspec) {
        ChannelPropertiesDialog channelPropertiesDialog = createChannelPropertiesDialog(channel, modelRspec);
        Scene scene = new Scene(channelPropertiesDialog);
        Stage dialogStage = new Stage();
        StageUtils.setJFedStageIcons(dialogStage);
        dialogStage.setScene(scene);
        dialogStage.setTitle("Channel properties");
        // Equal minimum and maximum heights fix the height at 300 while the width can grow from
        // 500.
        dialogStage.setMinHeight(300);
        dialogStage.setMaxHeight(300);
        dialogStage.setMinWidth(500);
        FXUtils.centerToOwner(parent, dialogStage);
        // Blocks until save, cancel or the window's own close button ends the stage; the result is
        // true only when save ran.
        dialogStage.showAndWait();
        return channelPropertiesDialog.isSuccess();
    }
}
