package be.zalbera.ilabt.jfed;

import be.zalbera.ilabt.jfed.preferences.CorePreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedCorePreferences;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import javax.annotation.Nullable;
import javax.inject.Singleton;
import java.io.File;

/**
 * Provides the core preferences (read from the user's preferences file). An optional source overrides, for
 * this program run only, where testbed info comes from: an http(s) URL is used as the federation monitor web API
 * URL, anything else as a testbeds JSON file (a path, or "file:&lt;path&gt;").
 */
public class CorePreferencesModule extends AbstractModule {
    @Nullable
    private final String testbedInfoSource;

    public CorePreferencesModule() {
        this(null);
    }

    public CorePreferencesModule(@Nullable String testbedInfoSource) {
        this.testbedInfoSource = testbedInfoSource;
    }

    @Override
    protected void configure() {
        bind(JFedPreferences.class).to(JFedCorePreferences.class);
    }

    @Provides
    @Singleton
    JFedCorePreferences provideCorePreferences() {
        JFedCorePreferences res = new JFedCorePreferences();
        if (testbedInfoSource != null && !testbedInfoSource.trim().isEmpty()) {
            String s = testbedInfoSource.trim();
            if (s.startsWith("http://") || s.startsWith("https://"))
                res.setString(CorePreferenceKey.PREF_JFED_WEBAPI_URL, s);
            else
                res.setString(CorePreferenceKey.PREF_TESTBEDS_JSON_SOURCE, s.startsWith("file:") ? s : "file:" + new File(s).getAbsolutePath());
        }
        return res;
    }
}
