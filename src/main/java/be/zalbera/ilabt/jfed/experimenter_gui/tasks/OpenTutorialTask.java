package be.zalbera.ilabt.jfed.experimenter_gui.tasks;

import be.zalbera.ilabt.jfed.experimenter_gui.tutorials.TutorialViewsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.tutorials.Tutorials;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import java.net.MalformedURLException;
import java.net.URL;

import javafx.concurrent.Task;
import javafx.stage.Window;

/** Reads a tutorials file from a URL (or file: URL) and shows its tutorials. */
public class OpenTutorialTask extends Task<Tutorials> {
    private final Window parentWindow;
    private final URL url;
    private final TutorialViewsFactory tutorialViewsFactory;

    OpenTutorialTask(Window parentWindow, String urlString, TutorialViewsFactory tutorialViewsFactory) throws MalformedURLException {
        this.parentWindow = parentWindow;
        this.url = new URL(urlString);
        this.tutorialViewsFactory = tutorialViewsFactory;
        updateTitle("Opening tutorial '" + urlString + "'");
    }

    @Override
    protected Tutorials call() throws Exception {
        updateProgress(-1, 1);
        return Tutorials.load(url);
    }

    @Override
    protected void succeeded() {
        tutorialViewsFactory.createTutorialsView(getValue()).showDialog();
    }

    @Override
    protected void failed() {
        JFDialogs.create()
                .owner(parentWindow)
                .title("Opening tutorial failed")
                .masthead("Opening tutorial failed")
                .message("The tutorial '" + url + "' could not be opened: " + getException().getMessage())
                .showException(getException());
    }
}
