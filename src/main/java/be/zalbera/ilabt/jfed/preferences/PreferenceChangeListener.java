package be.zalbera.ilabt.jfed.preferences;

/** Told when the value of a preference changes. */
@FunctionalInterface
public interface PreferenceChangeListener {
    void onPreferenceChanged(JFedPreferences.PreferenceKey key);
}
