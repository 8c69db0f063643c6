/*
 * Builds the experimenter GUI configuration and hands it out through get(). initConfig picks a
 * base config from the first source that works, in the order user file, web API URL, per-user
 * cache file, bundled resource. It then merges JSON files from an "extra" directory (add-only) and
 * then an "overwrite" directory (replacing), and writes the result to the per-user cache file on a
 * background thread. get() keeps one result for the logged-out state and one for the logged-in
 * user, while prefetchConfig fills that same logged-in slot ahead of time on a single-thread
 * executor. Both lock on the provider instance while loading.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.config;

import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientDirect;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientPropertiesConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfigBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfo;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.preferences.CorePreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.ThreadFactoryUtil;
import be.zalbera.ilabt.jfed.util.lib.ConnectivityDetector;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;
import be.zalbera.ilabt.jfed.util.JFedUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.inject.name.Named;

import io.dropwizard.jackson.Jackson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance per injector, so the two cached configs, the prefetch executor and the current
 * prefetcher are shared by all callers that get this provider injected.
 */
@Singleton
public class JFedExperimenterGuiConfigProvider implements Provider<JFedExperimenterGuiConfig> {
    private static final @Nonnull
    Logger LOG = LoggerFactory.getLogger(JFedExperimenterGuiConfigProvider.class);

    /**
     * Consulted before any web fetch; when it reports no internet, the URL step is skipped and
     * loading goes straight to cache and builtin.
     */
    private final @Nonnull
    ConnectivityDetector connectivityDetector;
    /**
     * Web API base used for the URL step unless the source preference names another URL.
     */
    private final @Nonnull
    URL webApiUrl;

    /**
     * Shared Jackson mapper, used both for parsing config JSON (files, cache, bundled resources)
     * and for writing the pretty-printed cache file.
     */
    private static final @Nonnull ObjectMapper MAPPER = Jackson.newObjectMapper();

    /**
     * Source preference, read once in the constructor, so later preference changes are not seen by
     * this instance. Null, "AUTO" or "DEFAULT" select the normal source order; "BUILTIN", "CACHE",
     * a "file:" prefix or any other text as a URL select a specific source.
     */
    private final @Nullable String userPreference;

    private final @Nonnull UserInfoProvider userInfoProvider;
    private final @Nonnull GeniUserProvider geniUserProvider;
    private final @Nonnull JFedPreferences jFedPreferences;
    private final @Nonnull be.zalbera.ilabt.jfed.log.Logger logger;
    /**
     * When false, initConfig never writes the cache file; the injected constructor always passes
     * true.
     */
    private final boolean saveToCache;

    /**
     * Returns null when no user data directory is known; the cache, extra and overwrite
     * directories all sit under that same directory.
     */
    public static @Nullable File getCacheDir() {
        String userDataDir = JFedUtils.getUserDataDirectory();
        if (userDataDir == null)
            return null;
        return new File(userDataDir, "guiConfigCache");
    }

    /**
     * Cache file name encodes the extra flags and the user URN so that different users and flag
     * sets do not share a cache. Example: extra ["a","b"] and a parseable URN give
     * "userconfig_json__E_a-b__U_<authority>_<name>.cache". No extras and no URN give
     * "userconfig_json_.cache". When getCacheDir() is null, java.io.File treats the name as
     * relative to the working directory.
     */
    public static @Nullable File getCacheFile(@Nonnull UserInfo userInfo) {
        File dir = getCacheDir();

        String suffix = "";
        if (userInfo.getExtra() != null && !userInfo.getExtra().isEmpty()) {
            suffix += "_E_";
            suffix += String.join("-", userInfo.getExtra());
        }
        if (userInfo.getUrn() != null) {
            if (!suffix.isEmpty())
                suffix += "_";
            suffix += "_U_";

            // If the URN does not parse, the suffix ends at "_U_", so every such user maps to the
            // same cache file.
            GeniUrn urn = GeniUrn.parse(userInfo.getUrn());
            if (urn != null)
                suffix += urn.getEncodedTopLevelAuthority() + "_" + urn.getEncodedResourceName();
        }

        return new File(dir, "userconfig_json_" + suffix + ".cache");
    }

    public static @Nullable File getExtraGuiConfigDir() {
        String userDataDir = JFedUtils.getUserDataDirectory();
        if (userDataDir == null)
            return null;
        return new File(userDataDir, "extra_guiConfig");
    }

    public static @Nullable File getOverwriteGuiConfigDir() {
        String userDataDir = JFedUtils.getUserDataDirectory();
        if (userDataDir == null)
            return null;
        return new File(userDataDir, "overwrite_guiConfig");
    }

    /**
     * Only names ending in ".json" (any case) are taken; a missing directory or a failed listing
     * gives an empty list. File.listFiles guarantees no order, and with add-only merging the first
     * file to supply an item wins, so precedence between extra files is not fixed.
     */
    public static @Nonnull List<File> getExtraGuiConfigFiles() {
        File extraGuiConfigsDir = getExtraGuiConfigDir();
        if (extraGuiConfigsDir == null || !extraGuiConfigsDir.exists() || !extraGuiConfigsDir.isDirectory())
            return Collections.emptyList();
        File[] extraFiles = extraGuiConfigsDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".json"));
        return extraFiles == null ? Collections.emptyList() : Arrays.asList(extraFiles);
    }

    /**
     * Same selection rules as the extra files; in overwrite mode the last file merged wins, so the
     * listing order decides conflicts here too.
     */
    public static @Nonnull List<File> getOverwriteGuiConfigFiles() {
        File overwriteGuiConfigsDir = getOverwriteGuiConfigDir();
        if (overwriteGuiConfigsDir == null || !overwriteGuiConfigsDir.exists() || !overwriteGuiConfigsDir.isDirectory())
            return Collections.emptyList();
        File[] overwriteFiles = overwriteGuiConfigsDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".json"));
        return overwriteFiles == null ? Collections.emptyList() : Arrays.asList(overwriteFiles);
    }


    /**
     * Injection entry point: uses the web API URL bound as "noClientAuthWebApiUrl" and always
     * enables writing the cache file.
     */
    @Inject
    public JFedExperimenterGuiConfigProvider(
            @Nonnull GeniUserProvider geniUserProvider,
            @Nonnull JFedPreferences jFedPreferences,
            @Nonnull ConnectivityDetector connectivityDetector,
            @Nonnull UserInfoProvider userInfoProvider,
            @Nonnull @Named("noClientAuthWebApiUrl") URL webApiUrl,
            @Nonnull be.zalbera.ilabt.jfed.log.Logger logger) {
        this(geniUserProvider, jFedPreferences, connectivityDetector, userInfoProvider, webApiUrl, logger, true);
    }

    /**
     * Allows a caller to turn off cache writing, for example when the loaded config must leave no
     * file behind.
     */
    public JFedExperimenterGuiConfigProvider(
            @Nonnull GeniUserProvider geniUserProvider,
            @Nonnull JFedPreferences jFedPreferences,
            @Nonnull ConnectivityDetector connectivityDetector,
            @Nonnull UserInfoProvider userInfoProvider,
            @Nonnull URL webApiUrl,
            @Nonnull be.zalbera.ilabt.jfed.log.Logger logger,
            boolean saveToCache) {
        assert userInfoProvider != null;
        assert geniUserProvider != null;
        assert jFedPreferences != null;
        assert connectivityDetector != null;
        this.userInfoProvider = userInfoProvider;
        this.geniUserProvider = geniUserProvider;
        this.jFedPreferences = jFedPreferences;
        // The preference is captured here; initConfig receives this snapshot on every load rather
        // than re-reading the preferences.
        this.userPreference = jFedPreferences.getString(CorePreferenceKey.PREF_GUICONFIG_SOURCE);
        this.connectivityDetector = connectivityDetector;
        this.webApiUrl = webApiUrl;
        this.saveToCache =saveToCache;
        this.logger = logger;
    }

    /**
     * Builds a fresh web API client for each call with a new trust store, and sets the read base
     * to the given URL. The write base is set to a fixed localhost URL, and only a read call is
     * made. The fetched config is then rebuilt with its user set to the requested userInfo, so
     * get() and the prefetcher can compare against it.
     */
    private static JFedExperimenterGuiConfig getUsingUrl(@Nonnull URL url, @Nonnull UserInfo userInfo, @Nonnull be.zalbera.ilabt.jfed.log.Logger logger) throws FedmonWebApiClient.FedmonWebApiClientException {

        assert userInfo != null;

        Properties fedmonWebApiClientConfigProperties = new Properties();
        fedmonWebApiClientConfigProperties.setProperty("webapi_client_url_read_base", url.toExternalForm());
        fedmonWebApiClientConfigProperties.setProperty("webapi_client_url_write_base", "https://localhost/");
        JFedTrustStore bootstrapTrustStore = new JFedTrustStore();

        FedmonWebApiClientConfig fedmonWebApiClientConfig = new FedmonWebApiClientPropertiesConfig(fedmonWebApiClientConfigProperties, bootstrapTrustStore, null, null, logger);
        FedmonWebApiClient fedmonWebApiClient = new FedmonWebApiClientDirect(fedmonWebApiClientConfig);

        JFedExperimenterGuiConfig res = fedmonWebApiClient.getJFedExperimenterGuiConfig(userInfo);

        // fix/normalize user
        res = new JFedExperimenterGuiConfigBuilder(res).setUser(userInfo).create();

        return res;
    }

    /**
     * The explicit existence check gives a FileNotFoundException naming the path; the stream is
     * closed by try-with-resources even when parsing fails.
     */
    private static @Nonnull JFedExperimenterGuiConfig getFromFile(@Nonnull File file) throws IOException {
        if (!file.exists())
            throw new FileNotFoundException("File \"" + file.getPath() + "\" not found");
        try (InputStream is = new FileInputStream(file)) {
            return getFromStream(is);
        }
    }

    /**
     * Does not close the stream; the caller owns it. Any parse or read failure propagates as an
     * exception, which every caller catches.
     */
    private static @Nonnull JFedExperimenterGuiConfig getFromStream(@Nonnull InputStream is) throws IOException {
        return MAPPER.readValue(is, JFedExperimenterGuiConfig.class);
    }

    ///////// Merge Support /////////

    private static boolean hasServer(@Nullable Collection<Server> servers, @Nonnull Server target) {
        // Servers match on id only; entries with a null id in the collection never match, so they
        // cannot block an addition.
        assert target != null;
        assert target.getId() != null;
        if (servers == null)
            return false;
        for (Server s : servers) {
            if (s.getId() == null || target.getId() == null)
                continue;

            if (Objects.equals(s.getId(), target.getId()))
                return true;
        }
        return false;
    }

    /**
     * Linear search by id; returns null for a null collection or when no class has that id.
     */
    private static @Nullable ResourceClass getResourceClass(@Nullable Collection<ResourceClass> rcs, @Nonnull String id) {
        assert id != null;
        if (rcs == null)
            return null;
        for (ResourceClass rc : rcs) {
            if (Objects.equals(rc.getId(), id))
                return rc;
        }
        return null;
    }

    /**
     * In add-only mode (overwrite false), existing content has priority: servers are added when
     * their id is absent, and flags only when their key is absent. In overwrite mode the server
     * lists are replaced wholesale, while flags are set key by key, so target keys that toAdd does
     * not mention survive. A null section in toAdd leaves that section of the target untouched.
     */
    private static void mergeConfig(@Nonnull JFedExperimenterGuiConfigBuilder target, @Nonnull JFedExperimenterGuiConfig toAdd, boolean overwrite) {
        assert target != null;
        assert toAdd != null;

        if (toAdd.getBindableServers() != null) {
            if (overwrite)
                target.setBindableServers(toAdd.getBindableServers());
            else {
                for (Server bindableServer : toAdd.getBindableServers()) {
                    if (!hasServer(target.getBindableServers(), bindableServer))
                        target.addBindableServer(bindableServer);
                }
            }
        }
        if (toAdd.getHideServers() != null) {
            if (overwrite)
                target.setHideServers(toAdd.getHideServers());
            else {
                for (Server hideServer : toAdd.getHideServers()) {
                    if (!hasServer(target.getHideServers(), hideServer))
                        target.addHideServer(hideServer);
                }
            }
        }
        if (toAdd.getFlags() != null) {
            for (Map.Entry<String, Object> e : toAdd.getFlags().entrySet()) {
                String key = e.getKey();
                Object val = e.getValue();

                if (overwrite)
                    target.setFlag(key, val);
                else {
                    if (!target.getFlags().containsKey(key))
                        target.setFlag(key, val);
                }
            }
        }
        if (toAdd.getResourceClasses() != null) {
            for (ResourceClass resourceClass : toAdd.getResourceClasses()) {
                assert resourceClass.getId() != null;
                // A null resource-class list on the target counts as having no existing class, so
                // every incoming class is added.
                ResourceClass existing = target.getResourceClasses() == null ? null : getResourceClass(target.getResourceClasses(), resourceClass.getId());
                // Add-only mode passes a class to the builder only when its id is new; overwrite
                // mode passes every class, including those whose id already exists.
                if (existing == null || overwrite)
                    target.addResourceClass(resourceClass);

            }
        }
    }

    ////////////////////

    private @Nullable JFedExperimenterGuiConfig configWithUser = null;
    /**
     * Together with configWithUser, holds the last result for each login state. Both are written
     * only while holding the provider's monitor, by get() or by a prefetch task.
     */
    private @Nullable JFedExperimenterGuiConfig configWithoutUser = null;
    /**
     * Synchronized, so it cannot interleave with another get() or with a running prefetch task. A
     * null load result is never stored, so after a failure the next call retries the whole source
     * chain instead of returning a cached failure.
     */
    @Nonnull
    @Override
    public synchronized JFedExperimenterGuiConfig get() {
        if (!geniUserProvider.isUserLoggedIn()) {
            if (configWithoutUser == null) {
                // use null user to get general config
                List<String> extraflags = new ArrayList<>();
                // The logged-out config is requested with these flags; "nextportal" in the
                // extra-flags preference adds a third flag.
                extraflags.add("login-site-buttons-default-new");
                extraflags.add("slices-login-button");
                if (jFedPreferences.getStringList(CorePreferenceKey.PREF_GUICONFIG_EXTRA_FLAGS).contains("nextportal"))
                    extraflags.add("login-site-buttons-nextportal");
                // toArray with a length-2 array fills it exactly when there are two flags; with
                // three, Java allocates a new array of length 3.
                UserInfo userInfo = userInfoProvider.createUserInfo(null, extraflags.toArray(new String[2]));
                configWithoutUser = initConfig(userInfo, this.userPreference, this.connectivityDetector, this.webApiUrl, this.logger, saveToCache);
            }
            assert configWithoutUser == null || configWithoutUser.getUser() == null || configWithoutUser.getUser().getUrn() == null;
            // Null means every source, including the bundled resource, failed; callers get an
            // unchecked exception rather than a null config.
            if (configWithoutUser == null)
                throw new RuntimeException("Could not get JFedExperimenterGuiConfig");
            return configWithoutUser;
        } else {
            GeniUrn userUrn = geniUserProvider.getLoggedInGeniUser().getUserUrn();
            assert userUrn != null;
            // Reloads when nothing is cached or when the cached config's user URN differs from the
            // logged-in URN. A cached config with no user or no URN is reused as is. Example:
            // cached URN for user A, now logged in as B, so the config is reloaded; cached user
            // null, so it is kept.
            if (configWithUser == null || (configWithUser.getUser() != null && configWithUser.getUser().getUrn() != null && !Objects.equals(userUrn.toString(), configWithUser.getUser().getUrn())))
                configWithUser = initConfig(userInfoProvider.createUserInfo(userUrn), this.userPreference, this.connectivityDetector, this.webApiUrl, this.logger, saveToCache);

            if (configWithUser == null)
                throw new RuntimeException("Could not get JFedExperimenterGuiConfig");
            // Configs fetched by URL carry the requested user, whose URN comes from the logged-in
            // user.
            assert configWithUser.getUser() == null || configWithUser.getUser().getUrn() != null;
            return configWithUser;
        }
    }


    ////////////////////
    // prefetch for use at login

    private final @Nonnull ExecutorService prefetchExecutorService = Executors.newSingleThreadExecutor(ThreadFactoryUtil.getFactory("Prefetch-UserConfig"));
    /**
     * The single-thread executor runs prefetches one after another; this field remembers the most
     * recent task so a repeat request for the same user can reuse it.
     */
    private @Nullable ConfigPrefetcher currentConfigPrefetcher = null;

    /**
     * A FutureTask whose work locks the outer provider, so loading never overlaps with get(). It
     * reuses configWithUser only when that config's user equals userInfo in full, which is
     * stricter than the URN check in get(). Configs read from file, cache or a bundled resource
     * keep the user stored in them, so they may not match and are then reloaded.
     */
    public class ConfigPrefetcher extends FutureTask<JFedExperimenterGuiConfig> {
        private final @Nonnull UserInfo userInfo;

        private ConfigPrefetcher(@Nonnull UserInfo userInfo) {
            super(new Callable<JFedExperimenterGuiConfig>() {
                @Override
                public JFedExperimenterGuiConfig call() throws Exception {
                    synchronized (JFedExperimenterGuiConfigProvider.this) {
                        if (configWithUser == null || !Objects.equals(userInfo, configWithUser.getUser()))
                            configWithUser = initConfig(userInfo, userPreference, connectivityDetector, webApiUrl, logger, saveToCache);
                        return configWithUser;
                    }
                }
            });
            this.userInfo = userInfo;
        }

        /**
         * Used by prefetchConfig to recognise a repeat request for the same user.
         */
        public @Nonnull UserInfo getUserInfo() {
            return userInfo;
        }
    }

    /**
     * A request equal to the current prefetcher's user returns that same task, even when it has
     * already finished. Otherwise the old task is cancelled with interruption, and a new one is
     * queued behind it on the single thread. A task that is already loading keeps running inside
     * its synchronized block, so it can still overwrite configWithUser after being cancelled.
     */
    public ConfigPrefetcher prefetchConfig(@Nonnull UserInfo userInfo) {
        if (currentConfigPrefetcher != null && Objects.equals(currentConfigPrefetcher.getUserInfo(), userInfo)) {
            // already busy with it
            return currentConfigPrefetcher;
        } else {
            if (currentConfigPrefetcher != null)
                currentConfigPrefetcher.cancel(true);

            currentConfigPrefetcher = new ConfigPrefetcher(userInfo);
            prefetchExecutorService.execute(currentConfigPrefetcher);
            return currentConfigPrefetcher;
        }
    }

    ////////////////////////////////////////////////

    private static @Nullable JFedExperimenterGuiConfig initConfig(@Nonnull UserInfo userInfo, @Nullable String userPreference, @Nonnull ConnectivityDetector connectivityDetector, @Nonnull URL webApiUrl, @Nonnull be.zalbera.ilabt.jfed.log.Logger logger, boolean saveToCache) {
        // Returns null only when every chosen source failed; otherwise it returns the merged
        // config, after scheduling the cache write when enabled.
        JFedExperimenterGuiConfigBuilder resBuilder = null;

        String altUrl = null;
        String filename = null;
        // first one that works will be used
        boolean builtinOnly = false;
        boolean cacheOnly = false;
        // note: only builtin/cache can be used together (fall-back)

        if (userPreference != null) {
            String testbedsSourcePref = userPreference;
            // "AUTO" and "DEFAULT" (any case) behave exactly like having no preference.
            if (!testbedsSourcePref.equalsIgnoreCase("AUTO") && !testbedsSourcePref.equalsIgnoreCase("DEFAULT")) {
                LOG.debug("Skipping default guiConfig method, and using user specified method: \"" + userPreference + "\"");
                if (testbedsSourcePref.equalsIgnoreCase("BUILTIN"))
                    builtinOnly = true;
                else if (testbedsSourcePref.equalsIgnoreCase("CACHE"))
                    cacheOnly = true;
                else if (testbedsSourcePref.startsWith("file:"))
                    filename = testbedsSourcePref.substring("file:".length());
                else
                    altUrl = testbedsSourcePref;
            }
        }

        // Resulting chains: BUILTIN tries only the bundled resource; CACHE tries cache then
        // builtin; "file:" tries the file, then the default web API URL (altUrl stays null), then
        // cache and builtin; no preference or a URL tries URL, cache, builtin.
        boolean tryFile = !builtinOnly && !cacheOnly && filename != null;
        boolean tryUrl = !builtinOnly && !cacheOnly;
        boolean tryBuiltIn = true;
        boolean tryCache = !builtinOnly;

        if (tryFile) {
            File userFile = new File(filename);

            try {
                resBuilder = new JFedExperimenterGuiConfigBuilder(getFromFile(userFile));
                LOG.debug("Successfully read guiConfig at " + userFile);
            } catch (AssertionError | Exception e) {
                LOG.error("Something went wrong while trying to read guiConfig at " + userFile, e);
                resBuilder = null;
            }
        }

        if (resBuilder == null && tryUrl) {
            // from URL

            boolean urlSuccess = false;
            // When no internet is detected, no request is attempted and no failure is logged for
            // the URL step.
            if (!connectivityDetector.isNoInternet()) {
                try {
                    try {
                        URL url;
                        if (altUrl != null)
                            url = new URL(altUrl);
                        else
                            url = webApiUrl;

                        // When altUrl is set, the web API is queried at that URL instead of
                        // webApiUrl.
                        resBuilder = new JFedExperimenterGuiConfigBuilder(getUsingUrl(url, userInfo, logger));
                        urlSuccess = true;
                        LOG.debug("Successfully read guiConfig from " + url.toExternalForm());
                    } catch (MalformedURLException e) {
                        LOG.error("Invalid URL for testbedInfoSource", e);
                        urlSuccess = false;
                    }
                } catch (AssertionError e) {
                    LOG.error("Something went wrong while trying to fetch Fed4Fire guiConfig: ", e);
                    urlSuccess = false;
                    resBuilder = null;
                } catch (Exception e) {
                    LOG.error("Something went wrong while trying to fetch Fed4Fire guiConfig: ", e);
                    urlSuccess = false;
                    resBuilder = null;
                }

                if (!urlSuccess) {
                    if (altUrl == null)
                        LOG.warn("Something went wrong trying to load the default guiConfig URL");
                    else
                        LOG.warn("Something went wrong trying to load guiConfig from " + altUrl);

                    LOG.debug("Will use cache and builtin as backup");

                    tryBuiltIn = true;
                    tryCache = true;
                }
            } else {
                LOG.debug("Not trying to get guiConfig from URL, because connectivityDetector detected no internet connection");
            }
        }

        // Computed outside the cache branch because the same file is also the target for saving
        // the final config.
        final File cachedGuiConfigFile = getCacheFile(userInfo);
        if (resBuilder == null && tryCache) {
            // from cache
            if (cachedGuiConfigFile != null && cachedGuiConfigFile.exists()) {
                try {
                    resBuilder = new JFedExperimenterGuiConfigBuilder(getFromFile(cachedGuiConfigFile));
                    LOG.debug("Successfully read guiConfig from cache at " + cachedGuiConfigFile);
                } catch (AssertionError | Exception e) {
                    LOG.error("Something went wrong while trying to read guiConfig at " + cachedGuiConfigFile, e);
                    resBuilder = null;
                }
            } else {
                LOG.debug("No cached guiConfig file. " + cachedGuiConfigFile);
            }
        }

        if (resBuilder == null && tryBuiltIn) {
            // fall-back to builtin
            try {
                // user specific first
                GeniUrn userUrn = userInfo.getUrn() == null ? null : GeniUrn.parse(userInfo.getUrn());
                // Example: a parseable URN loads "defaultGuiConfig_<authority>.json" (authority
                // without sub-authority), while no URN loads "defaultGuiConfig.json", the same
                // file as the full builtin step below.
                String suffix = userUrn == null ? "" : "_" + userUrn.getEncodedTopLevelAuthority_withoutSubAuth();

                // Resolved relative to this class's package on the classpath; a missing resource
                // surfaces as an exception that the catch handles.
                InputStream is = JFedExperimenterGuiConfigProvider.class.getResourceAsStream("defaultGuiConfig" + suffix + ".json");
                resBuilder = new JFedExperimenterGuiConfigBuilder(getFromStream(is));
            } catch (AssertionError | Exception e) {
                LOG.error("Something went wrong while using Builtin guiConfig: ", e);
                resBuilder = null;
            }

            // Reached when the user-specific resource is absent or unreadable; falls back to the
            // generic bundled file.
            if (resBuilder == null) {
                // full builtin
                try {
                    InputStream is = JFedExperimenterGuiConfigProvider.class.getResourceAsStream("defaultGuiConfig.json");
                    resBuilder = new JFedExperimenterGuiConfigBuilder(getFromStream(is));
                } catch (AssertionError | Exception e) {
                    LOG.error("Something went wrong while using Builtin guiConfig: ", e);
                    resBuilder = null;
                }
            }

            if (resBuilder == null)
                LOG.error("No builtin guiConfig could be read.");
            else
                LOG.info("Successfully read a builtin guiConfig");
        }

        // Extra and overwrite files are applied to whichever base source succeeded, including
        // cache and builtin.
        if (resBuilder != null) {
            // merge in extra config files (extra flags, testbeds, ...)

            // structure logic:
            // - merge ALL config files
            // - these files can make changes to the previous config, but previous config has PRIORITY (merge means "only ADD")
            // - but THEN overwrite-files DO get priority

            for (File extraFile : getExtraGuiConfigFiles()) {
                // Each file is read and merged on its own, so one unreadable file is logged and
                // skipped while the rest still apply.
                try {
                    JFedExperimenterGuiConfig extraGuiConfig = getFromFile(extraFile);
                    mergeConfig(resBuilder, extraGuiConfig, false);
                } catch (AssertionError | Exception e) {
                    LOG.error("Something went wrong while trying to read extra guiConfig from " + extraFile, e);
                }
            }

            // Runs after all extra files, so overwrite content takes priority over both the base
            // config and the extras.
            for (File overwriteFile : getOverwriteGuiConfigFiles()) {
                try {
                    JFedExperimenterGuiConfig overwriteGuiConfig = getFromFile(overwriteFile);
                    mergeConfig(resBuilder, overwriteGuiConfig, true);
                } catch (AssertionError | Exception e) {
                    LOG.error("Something went wrong while trying to read overwrite guiConfig from " + overwriteFile, e);
                }
            }
        } else {
            // note: builds on prev. result, so only works when there WAS one...
            LOG.warn("Will ignore extra and overwrite guiConfigs, because no base guiConfig could be found.");
        }

        if (resBuilder != null) {
            JFedExperimenterGuiConfig config = resBuilder.create();

            LOG.info("jFed initialised GuiConfig with " + (config.getResourceClasses() == null ? "null" : config.getResourceClasses().size()) + " resourceClasses.");

            // The merged result is cached whatever its source was, including one read from the
            // cache or a bundled resource, and with extra and overwrite files already folded in.
            if (saveToCache && cachedGuiConfigFile != null) {
                saveCacheInBackground(config, cachedGuiConfigFile);
            }
            return config;
        } else {
            LOG.error("No method to get testbed info worked!");
            return null;
        }
    }

    /**
     * Starts a new thread for each save, so initConfig returns without waiting for the write.
     * Failures are only logged, and the cache file may not exist yet when the config is first
     * used.
     */
    private static void saveCacheInBackground(@Nonnull JFedExperimenterGuiConfig guiConfig, @Nonnull File targetFile) {
        Runnable r = () -> {
            try {
                File cacheDir = getCacheDir();
                // mkdir creates a single directory level; save() repeats the check for the target
                // file's own parent.
                if (cacheDir != null && !cacheDir.exists())
                    cacheDir.mkdir();
                save(guiConfig, targetFile);
            } catch (AssertionError | Exception e) {
                LOG.error("Something went wrong while trying to write testbeds to cache " + targetFile, e);
            }
        };

        new Thread(null, r, "UserConfigCacheSaver").start();
    }

    /**
     * Creates only the immediate parent directory; if it still does not exist, the method logs a
     * warning and returns without writing or throwing. Otherwise it writes indented JSON,
     * replacing any existing file, and I/O errors propagate as IOException.
     */
    public static void save(@Nonnull JFedExperimenterGuiConfig guiConfig, @Nonnull File targetFile) throws IOException {
        LOG.info("Saving jFed guiConfig to file \"" + targetFile + "\"");
        File dir = targetFile.getParentFile();
        if (dir != null) {
            if (!dir.exists())
                dir.mkdir();
            if (!dir.exists()) {
                LOG.warn("could not save authorities to \"" + targetFile.getName() + "\", as dir \"" + dir.getName() + "\" could not be created.");
                return;
            }
        }

        MAPPER.writer()
                .with(SerializationFeature.INDENT_OUTPUT)
                .writeValue(targetFile, guiConfig);
    }

}
