/*
 * Loads an experiment specification bundle from the source named by an OpenESpecEvent as a JavaFX
 * Task, so the work runs off the UI thread. call() handles only a directory source: it builds a
 * LocalDirESpecBundle from the event's file and reads its specification up front, so a broken
 * bundle fails the task. On success the bundle is passed to the create-slice dialog. On failure
 * the error is logged and shown in an exception dialog.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.tasks;

import be.zalbera.ilabt.jfed.espec.bundle.ESpecBundle;
import be.zalbera.ilabt.jfed.espec.bundle.LocalDirESpecBundle;
import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.DialogsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.events.OpenESpecEvent;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import javafx.concurrent.Task;
import javafx.stage.Stage;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OpenESpecTask extends Task<ESpecBundle> {

	private static final Logger LOG = LoggerFactory.getLogger(OpenESpecTask.class);

	private final Stage ownerStage = null;

	@Nonnull
	private final OpenESpecEvent openESpecEvent;

    private final DialogsFactory dialogsFactory;

	/**
	 * @param openESpecEvent The OpenESpecEvent that this task will fulfill
     * @param dialogsFactory The factory used to create dialogs
	 */
    OpenESpecTask(@Nonnull OpenESpecEvent openESpecEvent, DialogsFactory dialogsFactory) {
		super();
		this.openESpecEvent = openESpecEvent;
        this.dialogsFactory = dialogsFactory;

		// The title embeds the event's string form, so listeners bound to the task's title see
		// which request is running.
		updateTitle("Fetching ExperimentSpecification '" + openESpecEvent + "'");
	}

	@Override
	protected ESpecBundle call() {
        switch (openESpecEvent.getESpecSource()) {
            case DIR:
                // A directory source needs a file; a null file fails the task before any bundle is
                // built, which leads to failed().
                if (openESpecEvent.getFile() == null) {
                    throw new NullPointerException("openESpecEvent.getFile() is not supposed to be null when openESpecEvent.getESpecSource()=" + openESpecEvent.getESpecSource());
                }
                LocalDirESpecBundle bundle = new LocalDirESpecBundle(openESpecEvent.getFile());
                bundle.getExperimentSpecification(); // this will throw Exception if parsing fails.
                return bundle;
            // Any other source fails the task, so failed() shows the error instead of returning a
            // null bundle.
            default:
                throw new RuntimeException("ESpecSource " + openESpecEvent.getESpecSource() + " is not supported");
        }
	}

	@Override
	protected void failed() {
		// Task calls failed() and succeeded() on the JavaFX application thread, so building
		// dialogs here is allowed.
		LOG.warn("An error occurred while opening ExperimentSpecification: " + getMessage(), getException());

		JFDialogs.create()
				.owner(ownerStage)
				.title("Opening ExperimentSpecification failed")
				.masthead("Opening ExperimentSpecification failed")
				.message("An error occurred while opening ExperimentSpecification: " + getMessage())
				.showException(getException());

		super.failed();
	}

	@Override
	protected void succeeded() {
        LOG.info("Successfully opened ExperimentSpecification Bundle");

		// getValue() holds the bundle returned by call(), which is never null on this path.
		ESpecBundle eSpecBundle = getValue();

        dialogsFactory.showCreateSliceDialog(null, eSpecBundle);
	}
}
