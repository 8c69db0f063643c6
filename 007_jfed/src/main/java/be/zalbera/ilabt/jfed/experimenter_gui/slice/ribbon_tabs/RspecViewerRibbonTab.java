/*
 * Ribbon tab for an experiment's raw manifest view. It loads its layout from FXML as both root and
 * controller and creates the shared group controllers through a controller factory. Selecting the
 * tab switches the active view to the raw view. Its two save buttons run the same manifest-save
 * action on the active view and differ only in the boolean flag they pass.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.DialogsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.actions.ExperimentActionsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.ExperimentTasksFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;

public class RspecViewerRibbonTab extends SliceRibbonTab {
    private static final String RSPEC_VIEWER_RIBBON_TAB_FXML = "RspecViewerRibbonTab.fxml";

    /**
     * This factory is kept in a field because the save handlers need it after construction. The
     * other two factories are only passed on to the group controllers.
     */
    private final ExperimentActionsFactory experimentActionsFactory;
    @FXML
    private RibbonButton saveExperimentButton;
    @FXML
    private RibbonButton saveNodeLoginInfoButton;

    public RspecViewerRibbonTab(DialogsFactory dialogsFactory, ExperimentActionsFactory experimentActionsFactory, ExperimentTasksFactory experimentTasksFactory) {
        this.experimentActionsFactory = experimentActionsFactory;

        final FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource(RSPEC_VIEWER_RIBBON_TAB_FXML));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        // This factory matches the other slice tabs: only the two group controllers are built,
        // each given this tab, and any other class makes it throw.
        fxmlLoader.setControllerFactory(controllerClass -> {
            if (controllerClass == GenericSliceRibbonComponentGroupController.class) {
                return new GenericSliceRibbonComponentGroupController(this, experimentActionsFactory, experimentTasksFactory, dialogsFactory);
            } else if (controllerClass == AdvancedSliceRibbonComponentGroupController.class) {
                return new AdvancedSliceRibbonComponentGroupController(this, dialogsFactory);
            } else {
                throw new RuntimeException("Unexpected class in ControllerFactory: "+controllerClass.getName());
            }
        });
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e); //should never happen
        }

        // The raw view is switched to only if it is not already visible.
        setOnSelectionChanged(event -> {
            if (isSelected()) {
                //make sure the raw manifest component is visible:
                if (!getActiveExperimentViewController().isRawRspecVisible()) {
                    getActiveExperimentViewController().switchToRawView();
                }
            }
        });
    }

    //========================== on...Action methods:

    @FXML
    public void onSaveExperimentAction() {
        experimentActionsFactory.createSaveManifestAction(getActiveExperimentViewController(), false).run();
    }

    @FXML
    public void onSaveNodeLoginInfoAction() {
        // This is identical to saving the experiment except that the flag is true.
        experimentActionsFactory.createSaveManifestAction(getActiveExperimentViewController(), true).run();
    }
}
