/*
 * Enum of the preference keys GTS reads through JFedPreferences; its single constant names the
 * endpoint setting that GtsModule looks up.
 */
package be.zalbera.jfed.gts_highlevel;

import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.OSDetector;

/**
 * Preferences to configure GTS.
 */
public enum GtsPreferenceKey implements JFedPreferences.PreferenceKey {

    /**
     * Base URL of the GTS endpoint
     */
    PREF_GTS_ENDPOINT("gts.endpoint");

    /**
     * Name under which the value is stored and looked up.
     */
    private final String key;

    GtsPreferenceKey(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public boolean isOSSpecific() {
        // The same value applies on every OS, so getOSFilter returns no filter.
        return false;
    }

    @Override
    public OSDetector.OSFilter getOSFilter() {
        return null;
    }
}
