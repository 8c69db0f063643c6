package be.zalbera.ilabt.jfed.experimenter_gui.events;

import java.io.InputStream;

/** Request to open a request RSpec read from a stream (e.g. a tutorial attachment). */
public class OpenRequestRspecFromInputStreamEvent {
    private final InputStream inputStream;
    private final long length;
    private final String fileName;

    public OpenRequestRspecFromInputStreamEvent(InputStream inputStream, long length, String fileName) {
        this.inputStream = inputStream;
        this.length = length;
        this.fileName = fileName;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public long getLength() {
        return length;
    }

    public String getFileName() {
        return fileName;
    }
}
