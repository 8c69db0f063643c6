package be.zalbera.ilabt.jfed.experimenter_gui.slice.events;

import be.zalbera.ilabt.jfed.experiment.ExperimentController;

import javafx.stage.Window;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The user asked to share the experiment (slice) with other users. Dialogs the handler shows are owned by the parent window.
 */
public class ShareExperimentEvent extends ExperimentControllerEvent {
    public ShareExperimentEvent(@Nullable final Window parentWindow, @Nonnull ExperimentController experimentController) {
        super(parentWindow, experimentController);
    }
}
