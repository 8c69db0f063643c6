package be.zalbera.ilabt.jfed.lowlevel.authority;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.preferences.CorePreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.JFedUtils;
import be.zalbera.ilabt.jfed.util.lib.ConnectivityDetector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the testbed directory from where the preference {@code testbed.testbeds_json.source} says:
 * "file:&lt;path&gt;" (a local testbeds JSON file, see {@link StoredTestbedInfo}), an http(s) URL of such a file,
 * "AUTO"/"DEFAULT" (all testbeds from the federation monitor web API, GET &lt;web API URL&gt;/testbed?embed=true, with
 * the built-in testbeds when it is not known or not reachable) or "BUILTIN" (the testbeds JSON shipped as resource
 * {@value #BUILTIN_RESOURCE}). The web API URL is the one given, else the preference {@code webapi.url}.
 * Testbeds in the JSON files of {@link #getExtraTestbedsDir()} are added; those in files named
 * "overwrite*.json" there replace testbeds with the same id.
 */
public class JFedTestbedInfoSource {
    private static final Logger LOG = LoggerFactory.getLogger(JFedTestbedInfoSource.class);
    public static final String BUILTIN_RESOURCE = "/be/zalbera/ilabt/jfed/lowlevel/authority/builtin-testbeds.json";

    private final JFedPreferences jFedPreferences;
    @Nullable
    private final ConnectivityDetector connectivityDetector;
    @Nullable
    private final URL webApiUrl;
    private TestbedInfoSource testbedInfoSource;

    public JFedTestbedInfoSource(@Nonnull JFedPreferences jFedPreferences) {
        this(jFedPreferences, null, null, null);
    }

    public JFedTestbedInfoSource(@Nonnull JFedPreferences jFedPreferences, @Nullable ConnectivityDetector connectivityDetector) {
        this(jFedPreferences, connectivityDetector, null, null);
    }

    /**
     * @param connectivityDetector when it reports no Internet, the web API is not contacted
     * @param webApiUrl            the base URL of the federation monitor web API (null: the preference)
     * @param logger               not used: the web API fetch is not reported to a call logger
     */
    public JFedTestbedInfoSource(@Nonnull JFedPreferences jFedPreferences, @Nullable ConnectivityDetector connectivityDetector,
                                 @Nullable URL webApiUrl, @Nullable be.zalbera.ilabt.jfed.log.Logger logger) {
        this.jFedPreferences = jFedPreferences;
        this.connectivityDetector = connectivityDetector;
        this.webApiUrl = webApiUrl;
    }

    /** The testbed directory, loaded on the first call. */
    @Nonnull
    public synchronized TestbedInfoSource get() {
        if (testbedInfoSource == null) testbedInfoSource = new TestbedInfoSource(load());
        return testbedInfoSource;
    }

    private List<Testbed> load() {
        final Map<String, Testbed> byId = new LinkedHashMap<>();
        final String source = jFedPreferences.getString(CorePreferenceKey.PREF_TESTBEDS_JSON_SOURCE);
        try {
            for (Testbed t : loadSource(source == null ? "AUTO" : source.trim())) byId.put(t.getId(), t);
        } catch (IOException e) {
            LOG.error("Could not load the testbeds from \"" + source + "\"", e);
        }
        for (File f : getExtraTestbedFiles()) addFrom(f, byId, false);
        for (File f : getOverwriteTestbedFiles()) addFrom(f, byId, true);
        return new ArrayList<>(byId.values());
    }

    private static void addFrom(File file, Map<String, Testbed> byId, boolean overwrite) {
        try {
            for (Testbed t : StoredTestbedInfo.load(file))
                if (overwrite || !byId.containsKey(t.getId())) byId.put(t.getId(), t);
        } catch (IOException e) {
            LOG.error("Could not load extra testbeds from \"" + file + "\"", e);
        }
    }

    private List<Testbed> loadSource(String source) throws IOException {
        if (source.startsWith("file:"))
            return StoredTestbedInfo.load(new File(source.substring("file:".length())));
        if (source.startsWith("http://") || source.startsWith("https://")) {
            try (InputStream in = new URL(source).openStream()) {
                return StoredTestbedInfo.load(in);
            }
        }
        if (!source.equalsIgnoreCase("BUILTIN")) {
            final URL base = webApiUrl != null ? webApiUrl : webApiUrlFromPreferences();
            if (base != null && (connectivityDetector == null || !connectivityDetector.isNoInternet())) {
                final String b = base.toExternalForm();
                try (InputStream in = new URL(b + (b.endsWith("/") ? "" : "/") + "testbed?embed=true").openStream()) {
                    return StoredTestbedInfo.load(in);
                } catch (IOException e) {
                    LOG.warn("Could not get the testbeds from the web API at " + base + ", using the built-in testbeds", e);
                }
            }
        }
        try (InputStream in = JFedTestbedInfoSource.class.getResourceAsStream(BUILTIN_RESOURCE)) {
            if (in == null) {
                LOG.warn("No built-in testbed info found");
                return Collections.emptyList();
            }
            return StoredTestbedInfo.load(in);
        }
    }

    @Nullable
    private URL webApiUrlFromPreferences() {
        final String url = jFedPreferences.getString(CorePreferenceKey.PREF_JFED_WEBAPI_URL);
        try {
            return url == null || url.trim().isEmpty() ? null : new URL(url.trim());
        } catch (java.net.MalformedURLException e) {
            LOG.warn("Invalid web API URL preference \"" + url + "\"");
            return null;
        }
    }

    /** The directory where extra testbed JSON files are looked for. */
    @Nonnull
    public static File getExtraTestbedsDir() {
        return new File(JFedUtils.getUserDataDirectoryFile(), "extra_testbeds");
    }

    /** The JSON files of {@link #getExtraTestbedsDir()} that add testbeds. */
    @Nonnull
    public static List<File> getExtraTestbedFiles() {
        return jsonFiles(false);
    }

    /** The JSON files of {@link #getExtraTestbedsDir()} that replace testbeds (named "overwrite*.json"). */
    @Nonnull
    public static List<File> getOverwriteTestbedFiles() {
        return jsonFiles(true);
    }

    private static List<File> jsonFiles(boolean overwrite) {
        final File[] files = getExtraTestbedsDir().listFiles(
                f -> f.isFile() && f.getName().endsWith(".json") && f.getName().startsWith("overwrite") == overwrite);
        if (files == null) return Collections.emptyList();
        Arrays.sort(files);
        return Arrays.asList(files);
    }
}
