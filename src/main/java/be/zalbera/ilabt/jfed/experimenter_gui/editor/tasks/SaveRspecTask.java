/*
 * Writes the XML of a request rspec to a file as a JavaFX Task. The title is set at construction.
 * call does the write and sets a success message. If call throws, the task ends in the failed
 * state, and failed logs the error and shows an error dialog with the exception.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.tasks;

import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import java.io.File;
import java.io.FileWriter;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveRspecTask extends Task<Void> {
    private static final Logger LOG = LoggerFactory.getLogger(SaveRspecTask.class);

    private final RequestRspecSource requestRspecSource;
    private final File saveFile;

    public SaveRspecTask(RequestRspecSource requestRspecSource, File saveFile) {
        this.requestRspecSource = requestRspecSource;
        this.saveFile = saveFile;
        updateTitle("Saving manifest to \"" + saveFile.getAbsolutePath() + "\"");
    }

    @Override
    protected Void call() throws Exception {
        // FileWriter uses the platform default charset and overwrites any existing file at this
        // path.
        FileWriter writer = new FileWriter(saveFile);
        try {
            writer.write(requestRspecSource.getRspecXmlString());
            writer.flush();
        } finally {
            // Closing in finally releases the file even when the write throws; the exception still
            // leaves call and makes the task fail.
            writer.close();
        }
        updateMessage("Successfully saved experiment in \"" + saveFile.getAbsolutePath() + "\"");
        return null;
    }

    @Override
    protected void failed() {
        LOG.error("Error while saving experiment to file '" + saveFile.getAbsolutePath() + "'", getException());
        JFDialogs.create().message("An error occurred while saving the rspec.")
                .masthead("Error")
                .title("Error")
                .showException(getException());
    }
}
