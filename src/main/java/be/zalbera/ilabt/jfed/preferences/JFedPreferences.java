/*
 * Declares the typed preference store keyed by PreferenceKey: getters that return null for absent
 * keys, overloads that take defaults, setters, removal, retry settings and an optional backing
 * file. PreferenceKey supplies each key's property name and an optional OS filter.
 */
package be.zalbera.ilabt.jfed.preferences;

import be.zalbera.ilabt.jfed.lowlevel.RetrySettings;
import be.zalbera.ilabt.jfed.util.OSDetector;

import java.io.File;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface JFedPreferences {
	int CURRENT_FIRSTRUN_VERSION = 1;

	/**
	 * make sure all fields are set
	 */
	void fillinBlanks();

	/**
	 * Both this and hasKey test presence; JFedCorePreferences runs the same check for each.
	 */
	boolean containsPreference(@Nonnull PreferenceKey key);
	boolean hasKey(@Nonnull PreferenceKey key); // true if a key exists
	@Nullable
	String getString(@Nonnull PreferenceKey key);
	@Nonnull
	List<String> getStringList(@Nonnull PreferenceKey key);
	void setString(@Nonnull PreferenceKey key, @Nonnull String value);
	void setStringList(@Nonnull PreferenceKey key, @Nonnull List<String> value);

	/**
	 * Getters without a default return null when the key is absent, and the overloads with a
	 * default return that default instead.
	 */
	@Nullable
	Integer getInt(@Nonnull PreferenceKey key);
	int getInt(@Nonnull PreferenceKey key, int defaultValue);
	void setInt(@Nonnull PreferenceKey key, int value);

	@Nullable
	Boolean getBoolean(@Nonnull PreferenceKey key);
	boolean getBoolean(@Nonnull PreferenceKey key, boolean defaultValue);

	void setBoolean(@Nonnull PreferenceKey key, boolean value);

	@Nullable
	File getFile(@Nonnull PreferenceKey key);

	void setFile(@Nonnull PreferenceKey key, @Nonnull File value);

	void clear(@Nonnull PreferenceKey key);

	/**
	 * Null when the preferences are held in memory only, as in JFedCorePreferences' fallback and
	 * copies.
	 */
	@Nullable
	File getPropertiesFile();

	void addPreferenceChangeListener(@Nonnull PreferenceKey prefDebugCpu, @Nonnull PreferenceChangeListener preferenceChangeListener);


	void setRetrySettings(@Nonnull RetrySettings retrySettings);

	@Nonnull
	RetrySettings getRetrySettings();

	/**
	 * Implemented by CorePreferenceKey, where getKey gives the property name and getOSFilter is
	 * null exactly when isOSSpecific is false.
	 */
	interface PreferenceKey {
		@Override
		String toString();

		@Nonnull
		String getKey();

		boolean isOSSpecific();
		@Nullable
		OSDetector.OSFilter getOSFilter();
	}
}
