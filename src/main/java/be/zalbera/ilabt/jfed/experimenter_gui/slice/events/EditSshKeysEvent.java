package be.zalbera.ilabt.jfed.experimenter_gui.slice.events;

import be.zalbera.ilabt.jfed.experiment.ExperimentController;

import javafx.stage.Window;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The user asked to edit the SSH keys that have access to the nodes of the experiment. Dialogs the handler shows are owned by the parent window.
 */
public class EditSshKeysEvent extends ExperimentControllerEvent {
    public EditSshKeysEvent(@Nullable final Window parentWindow, @Nonnull ExperimentController experimentController) {
        super(parentWindow, experimentController);
    }
}
