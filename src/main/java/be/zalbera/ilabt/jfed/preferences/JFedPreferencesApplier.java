/*
 * Puts the proxy and root log level preferences into effect: the proxy manager first re-reads its
 * proxy settings, then the stored level name is applied to the logback root logger.
 */
package be.zalbera.ilabt.jfed.preferences;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.inject.Inject;

/**
 * Puts preferences that take effect at run time into effect after they were changed: the proxy settings, and the
 * root log level (logback).
 */
public class JFedPreferencesApplier {
    private static final Logger LOG = LoggerFactory.getLogger(JFedPreferencesApplier.class);

    private final JFedPreferences preferences;
    private final ProxyPreferencesManager proxyPreferencesManager;

    @Inject
    public JFedPreferencesApplier(JFedPreferences preferences, ProxyPreferencesManager proxyPreferencesManager) {
        this.preferences = preferences;
        this.proxyPreferencesManager = proxyPreferencesManager;
    }

    public void applyPreferences() {
        proxyPreferencesManager.updateProxySettings();
        String level = preferences.getString(CorePreferenceKey.PREF_LOGGING_ROOT_LEVEL);
        // Nothing changes when no level is stored or when SLF4J is not bound to logback's
        // LoggerContext. Level.toLevel falls back to INFO for an unknown name, so "verbose" sets
        // INFO while the debug line still reports "verbose".
        if (level != null && LoggerFactory.getILoggerFactory() instanceof LoggerContext) {
            ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger(Logger.ROOT_LOGGER_NAME).setLevel(Level.toLevel(level, Level.INFO));
            LOG.debug("Root log level set to " + level);
        }
    }
}
