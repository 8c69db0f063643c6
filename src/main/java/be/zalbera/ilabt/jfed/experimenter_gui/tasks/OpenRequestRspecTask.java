/*
 * Loads a request RSpec from a file, a raw stream or an HTTP URL and opens it in a new experiment
 * editor tab. Each constructor opens the input at once and fixes the display name and the default
 * save location. call() reads the whole text with progress updates, hands validation to the JavaFX
 * thread and waits for it, then builds the editable RSpec, converting it to the FX model when that
 * keeps all data. On success the tab factory and host add and show the tab, and on failure a
 * dialog owned by the parent window reports the problem.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.tasks;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.EditableRspec;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ExperimentEditorTab;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ExperimentEditorTabFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation.RspecCheckReason;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation.RspecValidationEngine;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation.RspecValidationResult;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ExperimentEditorTabHost;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.parser.RspecParseException;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.stage.Window;

public class OpenRequestRspecTask extends Task<EditableRspec> {
    /**
     * Reading fills only the first quarter of the progress range, because the fraction read is
     * scaled by this factor.
     */
    private static final double READ_PROGRESS_PART = 0.25;
    private static final double PARSE_PROGRESS_PART = 0.75;

    private final Window parentWindow;
    private final InputStream inputStream;
    private final long fileLength;
    private final String name;
    private final File defaultSaveFile;
    private final ExperimentEditorTabFactory experimentEditorTabFactory;
    private final ExperimentEditorTabHost experimentEditorTabHost;

    private final RspecValidationEngine validationEngine = new RspecValidationEngine();

    /**
     * When loading a request from a File.
     * @param parentWindow the parent window
     * @param file the File to read
     * @param experimentEditorTabFactory injected experimentEditorTabFactory
     * @param experimentEditorTabHost injected ExperimentEditorTabHost
     * @throws FileNotFoundException thrown if the file does not exist
     */
    OpenRequestRspecTask(final Window parentWindow, final File file,
                         final ExperimentEditorTabFactory experimentEditorTabFactory, final ExperimentEditorTabHost experimentEditorTabHost) throws FileNotFoundException {
        this.parentWindow = parentWindow;
        this.experimentEditorTabFactory = experimentEditorTabFactory;
        this.experimentEditorTabHost = experimentEditorTabHost;
        updateTitle("Loading request Rspec file '" + file.getName() + "'");

        // The stream is opened here rather than in call, so a missing file fails the constructor
        // with FileNotFoundException before any task is scheduled.
        inputStream = new FileInputStream(file);
        fileLength = file.length();
        // replace removes every occurrence of the extension text, so "exp.rspec" gives "exp".
        name = file.getName().replace(".rspec", "");
        // The source file becomes the default save target, so saving writes back to where the
        // RSpec came from.
        defaultSaveFile = file;
    }

    /**
     * When loading the request from an inputstream.
     * @param parentWindow the parent window
     * @param inputStream the InputStream to read from
     * @param fileLength the length of the stream
     * @param name the name to give the RSpec
     * @param defaultSaveFile default location to save the Rspec
     * @param experimentEditorTabFactory injected experimentEditorTabFactory
     * @param experimentEditorTabHost injected ExperimentEditorTabHost
     */
    OpenRequestRspecTask(final Window parentWindow, final InputStream inputStream, final long fileLength,
                         final String name, final File defaultSaveFile,
                         final ExperimentEditorTabFactory experimentEditorTabFactory, final ExperimentEditorTabHost experimentEditorTabHost) {
        this.parentWindow = parentWindow;
        this.experimentEditorTabFactory = experimentEditorTabFactory;
        this.experimentEditorTabHost = experimentEditorTabHost;
        updateTitle("Loading request Rspec '" + name + "'");

        this.inputStream = inputStream;
        this.fileLength = fileLength;
        this.name = name;
        this.defaultSaveFile = defaultSaveFile;
    }

    /**
     * When loading the request from a URL.
     * @param parentWindow the parent window
     * @param urlString the URL to fetch
     * @param experimentEditorTabFactory injected experimentEditorTabFactory
     * @param experimentEditorTabHost injected ExperimentEditorTabHost
     * @throws IOException thrown if a problem occurs opening an inputstream
     */
    OpenRequestRspecTask(final Window parentWindow, final String urlString,
                         final ExperimentEditorTabFactory experimentEditorTabFactory, final ExperimentEditorTabHost experimentEditorTabHost) throws IOException {
        this.parentWindow = parentWindow;
        this.experimentEditorTabFactory = experimentEditorTabFactory;
        this.experimentEditorTabHost = experimentEditorTabHost;

        final URL url = new URL(urlString);
        // The name is the last path segment with the extension removed, so a URL ending in
        // "a/b/exp.rspec" gives "exp".
        String name = urlString.substring(urlString.lastIndexOf('/') + 1);
        name = name.replace(".rspec", "");
        this.name = name;

        updateTitle("Loading request Rspec '" + name + "'");

        // Opening the connection and its stream here makes network errors surface from the
        // constructor as IOException.
        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        inputStream = conn.getInputStream();
        // The content length from the response takes the place of the file length in the progress
        // calculation.
        fileLength = conn.getContentLengthLong();

        // A URL source has no file to save back to.
        defaultSaveFile = null;
    }

    @Override
    protected EditableRspec call() throws Exception {
        final StringBuilder fileContents = new StringBuilder();
        // read the file
        try (InputStreamReader reader = new InputStreamReader(inputStream)) {
            int count;
            int readingProgress = 0;
            char[] cbuf = new char[1024];
            while ((count = reader.read(cbuf)) != -1) {
                fileContents.append(cbuf, 0, count);

                readingProgress += count;
                // With a fileLength of 4096 and 2048 characters read so far, progress is 0.25 *
                // 2048 / 4096 = 0.125.
                updateProgress(READ_PROGRESS_PART * (double) readingProgress / (double) fileLength, 1.0);
            }
        }

        RequestRspecSource requestRspecSource = new RequestRspecSource(fileContents.toString(), ModelRspecType.FX);

        // run the validation
        RunnableFuture<RspecValidationResult> verifyCall = new FutureTask<>(() -> validationEngine.validateRSpec(RspecCheckReason.OPENED_FILE, requestRspecSource, parentWindow));
        // Validation runs on the JavaFX application thread while this worker thread blocks on
        // get() until it finishes. An exception thrown by validation comes back out of get()
        // wrapped in an ExecutionException and fails the task.
        Platform.runLater(verifyCall);
        RspecValidationResult verifyRspecResult = verifyCall.get();

        // if validation gives no result (verifyRspecResult == null), keep the original requestRspecSource
        RequestRspecSource resultRspecSource;
        if (verifyRspecResult != null) {
            // A non-null result supplies the source to use from here on, in place of the parsed
            // text.
            resultRspecSource = verifyRspecResult.getReplacementRequestRspecSource();
        } else {
            resultRspecSource = requestRspecSource;
        }

        // convert to an FX backed source, if that loses no data
        if (!resultRspecSource.isLosingData(ModelRspecType.FX)) {
            resultRspecSource = new RequestRspecSource((be.zalbera.ilabt.jfed.rspec.model.ModelRspec) resultRspecSource.getModelRspec(ModelRspecType.FX));
        }

        return new EditableRspec(resultRspecSource, name, defaultSaveFile);
    }

    @Override
    protected void succeeded() {
        // succeeded and failed run on the JavaFX application thread, so the tab and the dialogs
        // can be created directly.
        final ExperimentEditorTab newTab = experimentEditorTabFactory.createExperimentEditorTab(getValue());
        experimentEditorTabHost.addExperimentEditorTab(newTab);
        experimentEditorTabHost.showExperimentEditorTab(newTab);
    }

    @Override
    protected void failed() {
        // A parse error shows the line and column from its StAX location, while any other
        // exception shows only its message text.
        if (getException() instanceof RspecParseException) {
            RspecParseException ex = (RspecParseException) getException();
            JFDialogs.create()
                    .owner(parentWindow)
                    .message("The specified source does not contain a valid Rspec.\n\nError on line " + ex.getStaxLocation().getLineNumber() + ", column " + ex.getStaxLocation().getColumnNumber() + ": " + ex.getMessage())
                    .masthead("Opening Rspec failed")
                    .title("Opening Rspec failed")
                    .showException(ex);
        } else {
            JFDialogs.create()
                    .owner(parentWindow)
                    .message("Could not open the RSpec from the given source: " + getException().getMessage())
                    .masthead("Error while opening Experiment Definition")
                    .title("Error while opening Experiment Definition")
                    .showException(getException());
        }
    }

    /**
     * Returns the display name fixed by the constructor, with the ".rspec" text stripped for file
     * and URL sources.
     */
    public String getName() {
        return name;
    }
}
