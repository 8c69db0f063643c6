/*
 * Immutable event holding the URL string of a request RSpec to open; toString prints it quoted.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.events;

public class OpenRequestRspecEvent {
    private final String urlString;

    public OpenRequestRspecEvent(String urlString) {
        this.urlString = urlString;
    }

    public String getUrlString() {
        return urlString;
    }

    @Override
    public String toString() {
        return "OpenRequestRspecEvent{" +
                "urlString='" + urlString + '\'' +
                '}';
    }
}
