/*
 * Saves the editable GTS DSL, asks the user for a .gts target file and hands the write to a
 * background task. call() stops with an error dialog if save() throws, then repeats a save dialog
 * until the file's base name passes verifyName, renames the DSL to that name and submits an
 * ExportGtsDslTask to the TaskService. The task writes the GtsDslWriter output to the file and
 * reports failures in a dialog owned by the action's parent window.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.actions;

import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.EditableGtsDsl;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.progressbar.TaskService;
import be.zalbera.ilabt.jfed.groovy_dsl.DSLStreamException;
import be.zalbera.ilabt.jfed.gts.GtsDslWriter;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import java.io.File;
import java.io.FileWriter;

import javafx.concurrent.Task;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action to save a GTS DSL to a file.
 */
public class ExportGtsDslAction extends GtsEditorAction<Boolean> {

	private static final Logger LOG = LoggerFactory.getLogger(ExportGtsDslAction.class);

	public static final String GTS_FILE_EXTENSION = ".gts";
	public static final FileChooser.ExtensionFilter GTS_EXTENSION_FILTER = new FileChooser.ExtensionFilter(
			"GTS DSL (*.gts)", "*.gts");

	private final TaskService taskService;
	private final JFedPreferences jFedPreferences;

	ExportGtsDslAction(final EditableGtsDsl editableGtsDsl, final Window parentWindow,
                             final TaskService taskService, final JFedPreferences jFedPreferences) {
		super(editableGtsDsl, parentWindow);
		this.taskService = taskService;
		this.jFedPreferences = jFedPreferences;
	}

	/**
	 * Returns true once the task is submitted, before the file is written, and false when save()
	 * fails or the dialog is cancelled. Write errors surface later, in the task's failed().
	 */
	@Override
	public Boolean call() {
		File file;
		try {
			this.editableGtsDsl.save();
			// Null makes the loop below run at least once.
			file = null;
		} catch (DSLStreamException ex) {
			LOG.error("Error while saving DSL: {}", ex.getMessage(), ex);
			JFDialogs.create().title("Saving GTS DSL failed")
					.message("An error occured while saving your GTS DSL")
					.showException(ex);
			return false;
		}

		while (file == null) {
			final FileChooser fc = new FileChooser();
			fc.setTitle("Save GTS DSL");
			fc.getExtensionFilters().add(GTS_EXTENSION_FILTER);
			fc.setInitialFileName(editableGtsDsl.getName()+GTS_FILE_EXTENSION);
			if (System.getProperty("user.home") != null) {
				fc.setInitialDirectory(new File(System.getProperty("user.home")));
			}
			// A stored folder overrides the home directory, but only if that folder still exists
			// on disk.
			if (jFedPreferences.containsPreference(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST)) {
				File dir = new File(jFedPreferences.getString(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST));
				if (dir.exists()) {
					fc.setInitialDirectory(dir);
				}
			}

			file = fc.showSaveDialog(parentWindow);
			if (file == null) {
				return false;
			}
			// Remembers the chosen folder, so the next export dialog opens there.
			jFedPreferences.setString(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST, file.getParentFile().getAbsolutePath());

			if (!file.getAbsolutePath().endsWith(GTS_FILE_EXTENSION)) {
				// Make sure we have the correct file extension
				// Do this before the name check below
				//  Otherwise, we get a shortened name for the name argument (removing 4 letters)
				//   so it may need 2 iterations of this loop to save to the correct name.
				// This only happens when the selected save file does not end with .gts

				file = new File(file.getAbsolutePath() + GTS_FILE_EXTENSION);
			}

			// Drops the 4-character extension that the check above guarantees is present, e.g.
			// "my_topo.gts" gives "my_topo", and a typed "my_topo" also ends up as "my_topo".
			String name = file.getName().substring(0, file.getName().length()-GTS_FILE_EXTENSION.length());
			// A rejected name shows an error and clears file, so the loop reopens the dialog
			// instead of returning.
			if (!EditableGtsDsl.verifyName(name)) {
				JFDialogs.create()
						.message("The given name is not a valid for GTS. Please choose a name using the following characters: " +
								"[A-Za-z0-9_]")
						.showError();
				file = null;
				continue;
			}
			editableGtsDsl.setName(name);
		}

		taskService.submitTask(new ExportGtsDslTask(editableGtsDsl, file));
		return true;
	}

	/**
	 *  A task which writes the GTS DSL of the model to the chosen file.
	 */
	public class ExportGtsDslTask extends Task<Void> {

		private final EditableGtsDsl editableGtsDsl;
		private final File saveFile;

		/**
		 * ExportGtsDslTask is a non-static inner class, so failed() can reach the outer action's
		 * parentWindow through ExportGtsDslAction.this.
		 */
		public ExportGtsDslTask(EditableGtsDsl editableGtsDsl, File saveFile) {
			this.editableGtsDsl = editableGtsDsl;
			this.saveFile = saveFile;
			updateTitle("Exporting GTS DSL to \"" + saveFile.getAbsolutePath() + "\"");
		}

		/**
		 * Builds the whole DSL text in memory before writing it. The finally closes the writer
		 * even when writing throws, and the exception then ends the task in failed().
		 */
		@Override
		protected Void call() throws Exception {
			GtsDslWriter gtsDslWriter = new GtsDslWriter(editableGtsDsl.getModel());
			FileWriter writer = new FileWriter(saveFile);
			try {
				writer.write(gtsDslWriter.call());
				writer.flush();
			} finally {
				writer.close();
			}
			updateMessage("Successfully exported GTS DSL to \"" + saveFile.getAbsolutePath() + "\"");
			return null;
		}

		/**
		 * JavaFX runs this on the FX application thread once call() has thrown, which is where the
		 * dialog has to be shown.
		 */
		@Override
		protected void failed() {
			LOG.error("Error while saving experiment to file '" + saveFile.getAbsolutePath() + "'", getException());
			JFDialogs.create()
					.owner(ExportGtsDslAction.this.parentWindow)
					.message("An error occurred while exporting the GTS DSL.")
					.masthead("Error")
					.title("Error")
					.showException(getException());
		}
	}
}
