/*
 * Injected singleton that opens the toolbox filter editor as a separate window, blocks until the
 * user closes it, and returns the filter the dialog reports: the edited one after Save, otherwise
 * the one passed in.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.views;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ToolBoxFilter;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ui.FXUtils;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.ui.javafx.util.StageUtils;

import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class EditToolBoxFiltersDialogFactory {
    private static final Logger LOG = LoggerFactory.getLogger(EditToolBoxFiltersDialogFactory.class);


    private final JFedGuiConfig config;
    private final TestbedInfoSource testbedInfoSource;

    @Inject
    public EditToolBoxFiltersDialogFactory(JFedGuiConfig config, TestbedInfoSource testbedInfoSource) {
        this.config = config;
        this.testbedInfoSource = testbedInfoSource;
    }

    /**
     * The result is non-null whenever the given filter is, because the dialog falls back to its
     * input on cancel and creates a new filter on Save.
     */
    public ToolBoxFilter showDialog(@Nullable Window parent, @Nonnull ToolBoxFilter toolBoxFilter) {
        EditToolBoxFilterDialog  editToolBoxFilterDialog = new EditToolBoxFilterDialog(config, testbedInfoSource, toolBoxFilter);

        Scene scene = new Scene(editToolBoxFilterDialog);
        Stage dialogStage = new Stage();
        StageUtils.setJFedStageIcons(dialogStage);
        dialogStage.setScene(scene);
        dialogStage.setTitle("Edit Filters");
        // Height stays between 600 and 800, width at least 500.
        dialogStage.setMinHeight(600.0);
        dialogStage.setMaxHeight(800.0);
        dialogStage.setMinWidth(500.0);
        // Centers the dialog over the parent window only when one is given; otherwise default
        // placement applies.
        if (parent != null)
            FXUtils.centerToOwner(parent, dialogStage);

        // Blocks until the dialog hides its stage via Save or Cancel, or the user closes the
        // window.
        dialogStage.showAndWait();


        return editToolBoxFilterDialog.getToolBoxFilter();
    }
}
