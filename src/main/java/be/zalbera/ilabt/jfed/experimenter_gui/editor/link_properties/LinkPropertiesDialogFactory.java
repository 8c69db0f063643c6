/*
 * A single shared factory, built by injection with the testbed info source and GUI config, opens a
 * resizable, blocking properties window for one link. It skips the window entirely for links that
 * the dialog's own check rejects.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.link_properties;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ui.FXUtils;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecLink;
import be.zalbera.ilabt.jfed.ui.javafx.util.StageUtils;

import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LinkPropertiesDialogFactory {

    private final TestbedInfoSource testbedInfoSource;
    private final JFedGuiConfig guiConfig;

    @Inject
    public LinkPropertiesDialogFactory(TestbedInfoSource testbedInfoSource, JFedGuiConfig guiConfig) {
        super();
        this.testbedInfoSource = testbedInfoSource;
        this.guiConfig = guiConfig;
    }

    public void showLinkPropertiesDialog(Window parentWindow, ModelRspecEditor modelRspecEditor, FXRspecLink link) {
        // A rejected link gets no window and no message; the call simply returns.
        if (!LinkPropertiesDialog.validateIncomingLink(link))
            return;

        Scene scene = new Scene(new LinkPropertiesDialog(modelRspecEditor, link, testbedInfoSource, guiConfig));

        Stage dialogStage = new Stage();
        StageUtils.setJFedStageIcons(dialogStage);
        dialogStage.setScene(scene);
        dialogStage.setTitle("Properties of " + link.getClientId());
        dialogStage.setResizable(true);
        // Centred on the parent window, titled with the link's client ID.
        FXUtils.centerToOwner(parentWindow, dialogStage);

        // Blocks the caller until the window is closed.
        dialogStage.showAndWait();
    }
}
