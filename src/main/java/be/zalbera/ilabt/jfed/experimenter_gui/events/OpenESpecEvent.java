package be.zalbera.ilabt.jfed.experimenter_gui.events;

import be.zalbera.ilabt.jfed.experiment.ExperimentController;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/** Request to open an ESpec for an experiment; the kind of source follows from the source string. */
public class OpenESpecEvent {
    public enum ESpecSource { ARCHIVE, DIR, URL, GIT }

    private final ExperimentController experimentController;
    private final String source;

    /** @throws MalformedURLException if the source looks like a URL but is not a valid one */
    public OpenESpecEvent(ExperimentController experimentController, String source) throws MalformedURLException {
        this.experimentController = experimentController;
        this.source = source;
        if (getESpecSource() == ESpecSource.URL)
            new URL(source.trim());
    }

    public ExperimentController getExperimentController() {
        return experimentController;
    }

    public String getSource() {
        return source;
    }

    public ESpecSource getESpecSource() {
        String s = source.trim();
        // also the "git <repo> [<subdir>|/] [<branch>]" and "github <repo> ..." strings of OpenESpecController
        if (s.startsWith("git@") || s.endsWith(".git") || s.startsWith("git://") || s.startsWith("git ") || s.startsWith("github ")) {
            return ESpecSource.GIT;
        }
        if (s.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*") && !s.startsWith("file:")) {
            return ESpecSource.URL;
        }
        return getFile().isDirectory() ? ESpecSource.DIR : ESpecSource.ARCHIVE;
    }

    /** The local file or directory; null for URL and git sources. */
    public File getFile() {
        String s = source.trim();
        if (s.startsWith("file:")) {
            return new File(java.net.URI.create(s));
        }
        return s.contains("://") || s.startsWith("git@") ? null : new File(s);
    }

    @Override
    public String toString() {
        return "OpenESpecEvent{" + source + "}";
    }
}
