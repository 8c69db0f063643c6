/*
 * Serves a fixed, read-only set of preference values from one static immutable map keyed by each
 * key's string form. Every getter looks the key up and casts the stored object to the requested
 * type. Every setter, plus clear, throws UnsupportedOperationException. Listener registration is
 * ignored, and all instances share one default RetrySettings object.
 */
package be.zalbera.ilabt.jfed.preferences;

import be.zalbera.ilabt.jfed.git.GitAuthPreferences;
import be.zalbera.ilabt.jfed.lowlevel.RetrySettings;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.PuTTYFilesKeyInfo;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MockJFedPreferences implements JFedPreferences {

    /**
     * Holds seven entries, each a String or a Boolean; any other key reads as absent.
     */
    private static final ImmutableMap<String, Object> config =
            ImmutableMap.<String, Object>builder()
                    .put(CorePreferenceKey.PREF_TESTBEDS_JSON_SOURCE.key, "AUTO")
                    .put(CorePreferenceKey.PREF_DEBUG_CPU.key, false)
                    .put(CorePreferenceKey.PREF_LOGGING_OVERWRITE.key, false)
                    .put(CorePreferenceKey.PREF_LOGGING_ROOT_LEVEL.key, "INFO")
                    .put(CorePreferenceKey.PREF_LOGGING_EXTTERM_LEVEL.key, "DEBUG")
                    .put(CorePreferenceKey.PREF_TESTBEDSPECIFIC_EXOGENI_FORCE_EXOSM.key, "AUTO")
                    .put(CorePreferenceKey.PREF_TESTBEDSPECIFIC_EXOGENI_RECOVER_METHOD.key, "BOTH")
                    .build();

    /**
     * Left empty because the map is fixed and has no blanks to fill.
     */
    @Override
    public void fillinBlanks() {

    }

    @Override
    public boolean containsPreference(@Nonnull PreferenceKey key) {
        // Gives the same answer as hasKey: true only for the seven keys in the map.
        return config.containsKey(key.getKey());
    }

    @Override
    public boolean hasKey(@Nonnull PreferenceKey key) {
        return config.containsKey(key.getKey());
    }

    @Override
    @Nullable
    public String getString(@Nonnull PreferenceKey key) {
        // An absent key yields null from the map, and the cast passes that null through.
        return (String)config.get(key.getKey());
    }

    @Nonnull
    @Override
    public List<String> getStringList(@Nonnull PreferenceKey key) {
        return (List<String>)config.get(key.getKey());
    }

    @Override
    public void setString(@Nonnull PreferenceKey key, @Nonnull String value) {
        // Writes are refused because the backing map is immutable.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setStringList(@Nonnull PreferenceKey key, @Nonnull List<String> value) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Nullable
    public Integer getInt(@Nonnull PreferenceKey key) {
        // Returns null for every key shown, because the map stores no Integer values.
        return (Integer)config.get(key.getKey());
    }

    @Override
    public int getInt(@Nonnull PreferenceKey key, int defaultValue){
        Integer res=getInt(key);
        // For example, a key missing from the map makes getInt(key) return null, so the given
        // defaultValue comes back. A stored value would be unboxed instead.
        return res==null?defaultValue:res;
    }

    @Override
    public void setInt(@Nonnull PreferenceKey key, int value) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Nullable
    public Boolean getBoolean(@Nonnull PreferenceKey key) {
        return (Boolean)config.get(key.getKey());
    }

    @Override
    public boolean getBoolean(@Nonnull PreferenceKey key, boolean defaultValue){
        Boolean res=getBoolean(key);
        // PREF_DEBUG_CPU is stored as false, so it returns false whatever default is passed. Only
        // absent keys fall back to defaultValue.
        return res==null?defaultValue:res;
    }

    @Override
    public void setBoolean(@Nonnull PreferenceKey key, boolean value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public File getFile(@Nonnull PreferenceKey key) {
        return (File)config.get(key.getKey());
    }

    @Override
    public void setFile(@Nonnull PreferenceKey key, @Nonnull File value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear(@Nonnull PreferenceKey key) {
        throw new UnsupportedOperationException();
    }

    @Nullable
    @Override
    public File getPropertiesFile() {
        // No file backs these values.
        return null;
    }

    /**
     * Listeners are dropped since no value can ever change.
     */
    @Override
    public void addPreferenceChangeListener(@Nonnull PreferenceKey key, @Nonnull PreferenceChangeListener preferenceChangeListener) {
        /* ignore */
    }

    /**
     * Built with the default constructor and static, so every instance returns this same object.
     */
    private static final RetrySettings retrySettings = new RetrySettings();

    public void setRetrySettings(@Nonnull RetrySettings retrySettings) {
        // Since this always throws, getRetrySettings keeps returning the shared default.
        throw new UnsupportedOperationException();
    }

    @Nonnull
    @Override
    public RetrySettings getRetrySettings() {
        return retrySettings;
    }

    @Nullable
    public GitAuthPreferences getGitAuthPreferences(GeniUser user) {
        /* ignore */ return null;
    }

    @Nullable
    public PuTTYFilesKeyInfo getCustomSshKeyInfo() {
        // Reports that no custom SSH key is configured.
        return null;
    }

}
