/*
 * Carries the tutorial address as an unparsed string from the poster to its subscriber; nothing
 * here checks that it is a valid URL.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.events;


/** Request to open the tutorial at a URL. */
public class OpenTutorialFromUrlEvent {
    private final String urlString;

    public OpenTutorialFromUrlEvent(String urlString) {
        this.urlString = urlString;
    }

    public String getUrlString() {
        return urlString;
    }

    @Override
    public String toString() {
        return "OpenTutorialFromUrlEvent{" + urlString + "}";
    }
}
