package be.zalbera.ilabt.jfed.experimenter_gui.events;

import java.io.File;

/** Request to open a request RSpec from a local file. */
public class OpenRequestRspecFromFileEvent {
    private final File file;

    public OpenRequestRspecFromFileEvent(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    public String toString() {
        return "OpenRequestRspecFromFileEvent{" + file + "}";
    }
}
