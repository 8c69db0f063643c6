/*
 * Both overloads end in the String one. It rejects null or blank text with a warning and hands the
 * trimmed URL to the injected HostServices.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.util;

import javafx.application.HostServices;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Opens web pages in the user's own web browser. */
public class BrowserUtil {
    private static final Logger LOG = LoggerFactory.getLogger(BrowserUtil.class);
    private final HostServices hostServices;

    @Inject
    public BrowserUtil(HostServices hostServices) {
        this.hostServices = hostServices;
    }

    public void openUrlInBrowser(String url) {
        if (url == null || url.trim().isEmpty()) {
            LOG.warn("No URL to open");
            return;
        }
        LOG.debug("Opening {} in the browser", url);
        hostServices.showDocument(url.trim());
    }

    public void openUrlInBrowser(java.net.URL url) {
        // A null URL becomes null text, so it is logged as missing instead of failing.
        openUrlInBrowser(url == null ? null : url.toExternalForm());
    }
}
