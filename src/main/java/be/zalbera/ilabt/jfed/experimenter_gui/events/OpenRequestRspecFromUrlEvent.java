package be.zalbera.ilabt.jfed.experimenter_gui.events;


/** Request to open a request RSpec from a URL. */
public class OpenRequestRspecFromUrlEvent {
    private final String urlString;

    public OpenRequestRspecFromUrlEvent(String urlString) {
        this.urlString = urlString;
    }

    public String getUrlString() {
        return urlString;
    }

    @Override
    public String toString() {
        return "OpenRequestRspecFromUrlEvent{" + urlString + "}";
    }
}
