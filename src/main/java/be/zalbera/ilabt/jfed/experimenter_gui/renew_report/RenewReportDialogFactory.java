/*
 * Builds the renew report window and its controller through the inherited createStage, gives the
 * controller the requested instant, the experiment controller and either the job status or the job
 * failure, then calls calculateStatus before showing. The setters must come before
 * calculateStatus, which throws IllegalStateException when the instant or controller is missing.
 * Each call blocks in showAndWait until the window closes.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.renew_report;

import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.AbstractDialogFactory;

import java.time.Instant;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.stage.Stage;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Factory to produce the "renew report" dialog.
 */
@Singleton
public class RenewReportDialogFactory extends AbstractDialogFactory {

    @Inject
    public RenewReportDialogFactory(Provider<FXMLLoader> loaderProvider, @Named("parentStage") Provider<Stage> parentStageProvider) {
        super(loaderProvider, parentStageProvider);
    }

    @Override
    protected String getTitle() {
        return "Renew Report";
    }

    /**
     * Used when the renew completed; a null status makes the dialog show Job Status Unknown.
     * Expects to be called on the JavaFX thread, as the assertion checks.
     */
    public void showDialog(@Nonnull Instant requestedRenewInstant, @Nonnull ExperimentController experimentController, @Nullable ExperimentTaskStatus experimentTaskStatus) {
        assert Platform.isFxApplicationThread();

        StageAndController stageAndController = createStage();
        RenewReportDialog controller = (RenewReportDialog) stageAndController.getController();

        controller.setRequestedRenewInstant(requestedRenewInstant);
        controller.setExperimentController(experimentController);
        controller.setJobSuccessExperimentTaskStatus(experimentTaskStatus);
        controller.calculateStatus();

        stageAndController.getStage().showAndWait();
    }

    /**
     * Used when the renew failed; the throwable makes the dialog show Job Failed - Status Unknown
     * whatever the expirations are.
     */
    public void showDialog(@Nonnull Instant requestedRenewInstant, @Nonnull ExperimentController experimentController, @Nonnull Throwable t) {
        StageAndController stageAndController = createStage();
        RenewReportDialog controller = (RenewReportDialog) stageAndController.getController();

        controller.setRequestedRenewInstant(requestedRenewInstant);
        controller.setExperimentController(experimentController);
        controller.setJobFailureThrowable(t);
        controller.calculateStatus();

        stageAndController.getStage().showAndWait();
    }
}
