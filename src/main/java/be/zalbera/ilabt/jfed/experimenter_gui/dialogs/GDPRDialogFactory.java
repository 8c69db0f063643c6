/*
 * Opens the Terms & Conditions dialog for a testbed, waits for it to close and reduces the
 * controller's answer to a pair of approval flag and end date. The inner factory supplies only the
 * window title and the FXML resource next to this class.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import be.zalbera.ilabt.jfed.experimenter_gui.ui.AbstractDialogFactory;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;

import java.net.URL;
import java.time.Instant;
import java.util.Objects;

import javafx.fxml.FXMLLoader;
import javafx.stage.Stage;
import javafx.util.Pair;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class GDPRDialogFactory {
    private final AbstractDialogFactory dialogFactory;

    @Inject
    public GDPRDialogFactory(
            Provider<FXMLLoader> loaderProvider,
            @Named("parentStage") Provider<Stage> parentStageProvider
    ) {
        dialogFactory = new AbstractDialogFactory(loaderProvider, parentStageProvider) {

            @Override
            protected String getTitle() {
                return "Terms & Conditions";
            }

            @Override
            protected URL getFxmlLocation() {
                return GDPRDialogFactory.class.getResource("GDPRDialog.fxml");
            }
        };
    }

    @Nonnull
    public Pair<Boolean, Instant> showDialog(@Nonnull Testbed testbed) {
        AbstractDialogFactory.StageAndController stageAndController = dialogFactory.createStage();
        GDPRDialog controller = ((GDPRDialog) stageAndController.getController());
        controller.setTestbed(testbed);
        // Blocks until the window is hidden, either by the user or by the page's close call.
        stageAndController.getStage().showAndWait();
        controller.close();

        Boolean resBool = controller.hasApproved();
        // Approved gives true, an expired approval false, a decline false, and closing without any
        // choice null; for example a decline gives (false, null).
        if ((resBool == null) && Objects.equals(controller.hasDeclined(), true))
            resBool = false;

        return new Pair<>(resBool, controller.getApprovedUntil());
    }
}
