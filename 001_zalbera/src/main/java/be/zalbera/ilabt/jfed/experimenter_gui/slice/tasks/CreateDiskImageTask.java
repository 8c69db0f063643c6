/*
 * Runs one image-creation call as an experiment task and then reports its result. The constructor
 * builds the high-level CreateImageTask from the slice, the node's sliver id, the image name and
 * the two flags, and createTask hands that same prebuilt instance to the superclass. When the
 * execution ends in SUCCESS, onTaskFinished records that, queues a status-until-ready task for the
 * same authority, puts the image URN in the task message and opens an info dialog. After that,
 * getCustomDetailsView lets the user reopen the same dialog.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentController;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.tasks.CreateImageTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.FontAwesome;

public class CreateDiskImageTask extends SingleCallExperimentTask implements CustomDetailsView {
	/**
	 * Ten seconds in milliseconds, passed to createStatusUntilReadyTask when the image call
	 * succeeds.
	 */
	private static final int INITIAL_WAIT_MILLIS = 10*1000;
	private final SfaAuthority authority;
	private final GeniUrn sliverId;
	private final String imageName;
	private final ExperimentController experimentController;
	private final ExperimentTasksFactory experimentTasksFactory;
	private final CreateImageTask createImageTask;
	/**
	 * Starts false and is set to true only in onTaskFinished on a SUCCESS execution. It controls
	 * whether getCustomDetailsView offers a handler.
	 */
	private boolean taskFinishedAndSuccess = false;

	CreateDiskImageTask(ExperimentController experimentController, SfaAuthority authority,
						FXRspecNode node, String imageName, boolean global, boolean updatePrepare,
						HighLevelTaskFactory hltf, ExperimentTasksFactory experimentTasksFactory) {
		super(experimentController.getExperiment(), hltf);
		this.experimentController = experimentController;
		this.authority = authority;
		this.experimentTasksFactory = experimentTasksFactory;
		sliverId = node.getSliverId();
		this.imageName = imageName;

		// Built once here, so the result URN and URL read after completion come from the same
		// instance that createTask returns. The experiment field is already set from
		// experimentController.getExperiment() by the super constructor.
		createImageTask = hltf.createImage(experiment.getSlice(), sliverId, imageName, global, updatePrepare);
		updateTitle("Create disk image from node "+node.getClientId());
	}

	@Override
	public Task createTask() {
		return createImageTask;
	}

	@Override
	public void onTaskFinished(TaskExecution taskExecution) {
		// Any other state leaves the flag false, queues no status task and shows no dialog.
		if (taskExecution.getState() == TaskExecution.TaskState.SUCCESS) {
			taskFinishedAndSuccess = true;

			//do status until ready, to update dates, etc
			experimentController.submitExperimentTask(experimentTasksFactory.createStatusUntilReadyTask(experiment, authority, INITIAL_WAIT_MILLIS));

			// The message is bound to the progress item's status in ExperimentTask, so the URN
			// shows in the progress list.
			updateMessage(createImageTask.getResultDiskImageUrn().toString());
			showInfoDialog();
		}
	}

	@Override
	public EventHandler<Event> getCustomDetailsView() {
		// Null before success means no custom details view. After success, each event rebuilds and
		// shows a new dialog.
		if (taskFinishedAndSuccess)
			return event -> showInfoDialog();
		else
			return null;
	}

	private void showInfoDialog() {
		// Platform.runLater queues the UI work on the JavaFX application thread, so this method
		// can be called from any thread.
		Platform.runLater(()->{
			VBox container = new VBox();
			container.setSpacing(5);

			Label label = new Label("Your disk image is currently being created. This process typically takes around 15 minutes. You will receive an e-mail when the disk image is ready.\n\nIf you want to use the image on a different testbed then the current, use the following RSpec snippet:");
			TextArea textArea = new TextArea();
			// The same three-line sliver_type template is used twice. This one inserts the image
			// URL, for use on another testbed.
			textArea.setText(String.format(
					"<sliver_type name=\"raw-pc\">\n" +
					"\t<disk_image name=\"%s\"/>\n" +
					"</sliver_type>", createImageTask.getResultDiskImageUrl()));
			textArea.setPrefRowCount(3);
			textArea.setPrefColumnCount(40);
			textArea.setEditable(false);
			textArea.setMinHeight(85);

			Label label2 = new Label("If however, you want to use this image on the same testbed, it is better to use:");
			TextArea textArea2 = new TextArea();
			// This one inserts the image URN, for reuse on the same testbed.
			textArea2.setText(String.format(
					"<sliver_type name=\"raw-pc\">\n" +
					"\t<disk_image name=\"%s\"/>\n" +
					"</sliver_type>", createImageTask.getResultDiskImageUrn()));
			textArea2.setPrefRowCount(3);
			textArea2.setPrefColumnCount(40);
			textArea2.setEditable(false);
			textArea2.setMinHeight(85);

			container.getChildren().addAll(label, textArea, label2, textArea2);

			DialogPane dialogPane = new DialogPane();
			dialogPane.setContent(container);
			dialogPane.setHeaderText("Your Disk Image is being prepared");
			dialogPane.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.HDD_ALT, Color.GRAY));
			dialogPane.getButtonTypes().setAll(ButtonType.OK);
			Dialog<ButtonType> dialog = new Dialog<>();
			dialog.setTitle("Your Disk Image is being prepared");
			dialog.setDialogPane(dialogPane);
			// show() does not block, so the queued runnable returns while the dialog stays open.
			dialog.show();
		});
	}
}
