/*
 * Builds the experimenter GUI configuration for the logged-in user by trying sources in order and
 * keeping the first that yields a config: a local file named in preferences, a web API fetch, a
 * per-user cache file, then a built-in resource. Extra JSON files from the user data directory are
 * then merged in without replacing existing entries, and overwrite JSON files are merged in after
 * them, replacing entries. The result is kept in one field that get() and background prefetch
 * tasks share under the provider's monitor, and it is rebuilt when the user changes. When caching
 * is enabled, each successful build is also written to the cache file on a separate thread.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.config;

import be.zalbera.ilabt.jfed.util.lib.ConnectivityDetector;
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
import be.zalbera.ilabt.jfed.lowlevel.authority.Fed4FireAuthorityList;
import be.zalbera.ilabt.jfed.preferences.CorePreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;
import be.zalbera.ilabt.jfed.util.JFedUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.name.Named;

import io.dropwizard.jackson.Jackson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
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
 * Loads the different testbedInfo sources and merges them
 */
@Singleton
public class JFedExperimenterGuiConfigProvider implements Provider<JFedExperimenterGuiConfig> {
	/**
	 * Static SLF4J logger for diagnostics; the injected jFed logger field below is only passed on
	 * to the web API client.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(JFedExperimenterGuiConfigProvider.class);

	@Nonnull
	private final ConnectivityDetector connectivityDetector;
	@Nonnull
	private final URL webApiUrl;
	/**
	 * One Jackson mapper shared by all instances, used both for reading every config source and
	 * for writing the cache.
	 */
	@Nonnull
	private static final ObjectMapper MAPPER = Jackson.newObjectMapper();
	/**
	 * Read once in the constructor, so a later preference change is only seen by a provider built
	 * after it.
	 */
	@Nullable
	private final String userPreference;
	@Nonnull
	private final UserInfoProvider userInfoProvider;
	@Nonnull
	private final GeniUserProvider geniUserProvider;
	@Nonnull
	private final be.zalbera.ilabt.jfed.log.Logger logger;
	/**
	 * False skips the background cache write after a successful build.
	 */
	private final boolean saveToCache;

	@Nullable
	public static File getCacheDir() {
		final String userDataDir = JFedUtils.getUserDataDirectory();
		if (userDataDir == null)
			return null;
		return new File(userDataDir, "guiConfigCache");
	}

	@Nullable
	public static File getCacheFile(@Nonnull UserInfo userInfo) {
		final File dir = getCacheDir();

		String suffix = "";

		if ((userInfo.getExtra() != null) && (!userInfo.getExtra().isEmpty()) ) {
			suffix += "_E_";
			suffix += String.join("-", userInfo.getExtra());
		}

		if (userInfo.getUrn() != null) {
			// Separates the extras part from the URN part, so both together read as
			// "_E_a-b__U_...".
			if (!suffix.isEmpty())
				suffix += "_";
			suffix += "_U_";
			GeniUrn urn = GeniUrn.parse(userInfo.getUrn());
			if (urn != null) {
				suffix += urn.getEncodedTopLevelAuthority() + "_" + urn.getEncodedResourceName();
			}
		}

		return new File(dir, "userconfig_json_" + suffix + ".cache");
	}

	@Nullable
	public static File getExtraGuiConfigDir() {
		final String userDataDir = JFedUtils.getUserDataDirectory();
		if (userDataDir == null)
			return null;
		return new File(userDataDir, "extra_guiConfig");
	}

	@Nullable
	public static File getOverwriteGuiConfigDir() {
		final String userDataDir = JFedUtils.getUserDataDirectory();
		if (userDataDir == null)
			return null;
		return new File(userDataDir, "overwrite_guiConfig");
	}

	@Nonnull
	public static List<File> getExtraGuiConfigFiles() {
		final File extraGuiConfigsDir = getExtraGuiConfigDir();
		if ((extraGuiConfigsDir == null) || (!extraGuiConfigsDir.exists()) || !extraGuiConfigsDir.isDirectory())
			return Collections.emptyList();
		// The filter is case-insensitive, so "X.JSON" is also picked up. listFiles guarantees no
		// order, so the merge order within this directory is not fixed.
		final File[] extraFiles = extraGuiConfigsDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".json"));

		return (extraFiles == null) ? Collections.emptyList() : Arrays.asList(extraFiles);
	}

	@Nonnull
	public static List<File> getOverwriteGuiConfigFiles() {
		final File overwriteGuiConfigsDir = getOverwriteGuiConfigDir();
		if ((overwriteGuiConfigsDir == null) || (!overwriteGuiConfigsDir.exists()) || !overwriteGuiConfigsDir.isDirectory())
			return Collections.emptyList();
		final File[] overwriteFiles = overwriteGuiConfigsDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".json"));

		return (overwriteFiles == null) ? Collections.emptyList() : Arrays.asList(overwriteFiles);
	}



	@Inject
	public JFedExperimenterGuiConfigProvider(@Nonnull GeniUserProvider geniUserProvider, @Nonnull JFedPreferences jFedPreferences, @Nonnull ConnectivityDetector connectivityDetector, @Nonnull UserInfoProvider userInfoProvider, @Nonnull @Named("noClientAuthWebApiUrl") URL webApiUrl, @Nonnull be.zalbera.ilabt.jfed.log.Logger logger) {
		// The injected path always enables the cache write.
		this(geniUserProvider, jFedPreferences, connectivityDetector, userInfoProvider, webApiUrl, logger, true);
	}

	public JFedExperimenterGuiConfigProvider(@Nonnull GeniUserProvider geniUserProvider, @Nonnull JFedPreferences jFedPreferences, @Nonnull ConnectivityDetector connectivityDetector, @Nonnull UserInfoProvider userInfoProvider, @Nonnull URL webApiUrl, @Nonnull be.zalbera.ilabt.jfed.log.Logger logger, boolean saveToCache) {
		assert userInfoProvider != null;
		assert geniUserProvider != null;
		assert jFedPreferences != null;
		assert connectivityDetector != null;
		this.userInfoProvider = userInfoProvider;
		this.geniUserProvider = geniUserProvider;
		this.userPreference = jFedPreferences.getString(CorePreferenceKey.PREF_GUICONFIG_SOURCE);

		this.connectivityDetector = connectivityDetector;
		this.webApiUrl = webApiUrl;
		this.saveToCache = saveToCache;
		this.logger = logger;
	}

	/**
	 * Fetches the config over HTTP for the given user and stamps that user into the result. get()
	 * later compares the stamped URN with the logged-in user to decide whether to rebuild.
	 */
	private static JFedExperimenterGuiConfig getUsingUrl(@Nonnull URL url, @Nonnull UserInfo userInfo, @Nonnull be.zalbera.ilabt.jfed.log.Logger logger) throws FedmonWebApiClient.FedmonWebApiClientException, Fed4FireAuthorityList.OfflineException {
		assert userInfo != null;

		final Properties fedmonWebApiClientConfigProperties = new Properties();
		fedmonWebApiClientConfigProperties.setProperty("webapi_client_url_read_base", url.toExternalForm());
		fedmonWebApiClientConfigProperties.setProperty("webapi_client_url_write_base", "https://localhost/");

		// A new trust store is built on each call and handed to the client config together with
		// the properties.
		JFedTrustStore bootstrapTrustStore = new JFedTrustStore();
		bootstrapTrustStore.addAllowedServerCertificateHostnameAlias("flsmonitor.fed4fire.eu");
		bootstrapTrustStore.addTrustedPemCertificateIfNotAdded("" +
				"" +
				"" +
				"" +
				"" +
				"" +
				"" +
				"" +
				"" +
				"" +
				"" +
				"" +
				"" +
				"" +
				"" +
				"" +
				"" +
				"" +
				"" +
				"" +
				"" +
				"" +
				"" +
				"" +
				"" +
				"");

		final FedmonWebApiClientConfig fedmonWebApiClientConfig = new FedmonWebApiClientPropertiesConfig(fedmonWebApiClientConfigProperties,
				bootstrapTrustStore,
				null,
				null,
				logger
		);
		final FedmonWebApiClient fedmonWebApiClient = new FedmonWebApiClientDirect(fedmonWebApiClientConfig);

		JFedExperimenterGuiConfig res = fedmonWebApiClient.getJFedExperimenterGuiConfig(userInfo);

		// Copying through the builder and setting the user records who this config was fetched
		// for.
		res = new JFedExperimenterGuiConfigBuilder(res).setUser(userInfo).create();

		return res;
	}

	@Nonnull
	private static JFedExperimenterGuiConfig getFromFile(@Nonnull File file) throws IOException {
		// Checking first gives a clear message naming the path instead of the stream constructor's
		// own error.
		if (!file.exists())
			throw new FileNotFoundException("File \"" +file.getPath() + "\" not found");

		return getFromStream(new FileInputStream(file));
	}

	@Nonnull
	private static JFedExperimenterGuiConfig getFromStream(@Nonnull InputStream is) throws IOException {
		return MAPPER.readValue(is, JFedExperimenterGuiConfig.class);
	}

	/**
	 * Matches only on non-null, equal ids; a null collection matches nothing.
	 */
	private static boolean hasServer(@Nullable Collection<Server> servers, @Nonnull Server target) {
		assert target != null;
		assert target.getId() != null;
		if (servers == null)
			return false;
		for (Server s : servers) {
			if ((s.getId() != null) && (target.getId() != null) && Objects.equals(s.getId(), target.getId()))
				return true;
		}
		return false;
	}
	@Nullable
	private static ResourceClass getResourceClass(@Nullable Collection<ResourceClass> rcs, @Nonnull String id) {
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
	 * Merges one parsed config into the builder, section by section. With overwrite, a present
	 * list or GTS config replaces the target's, and every flag is set. Without overwrite, only
	 * servers with new ids, flags with new keys and a GTS config where none exists are added. A
	 * section that is null in toAdd is left alone in both modes.
	 */
	private static void mergeConfig(@Nonnull JFedExperimenterGuiConfigBuilder target, @Nonnull JFedExperimenterGuiConfig toAdd, boolean overwrite) {
		assert target != null;
		assert toAdd != null;

		if (toAdd.getBindableServers() != null) {
			if (overwrite)
				target.setBindableServers(toAdd.getBindableServers());
			else {
				for (Server bindableServer : toAdd.getBindableServers()) {
					if (!hasServer(target.getBindableServers(), bindableServer)) {
						target.addBindableServer(bindableServer);
					}
				}
			}
		}

		if (toAdd.getHideServers() != null) {
			if (overwrite)
				target.setHideServers(toAdd.getHideServers());
			else {
				for (Server hideServer : toAdd.getHideServers()) {
					if (!hasServer(target.getHideServers(), hideServer)) {
						target.addHideServer(hideServer);
					}
				}
			}
		}

		if (toAdd.getGtsConfig() != null) {
			if (overwrite) {
				target.setGtsConfig(toAdd.getGtsConfig());
			} else {
				if (target.getGtsConfig() == null) {
					target.setGtsConfig(toAdd.getGtsConfig());
				}
			}
		}

		if (toAdd.getFlags() != null) {
			for (Map.Entry<String, Object> e : toAdd.getFlags().entrySet()) {
				final String key = e.getKey();
				final Object val = e.getValue();
				if (overwrite)
					target.setFlag(key, val);
				else {
					// Non-overwrite merges keep the first value seen for a key, so earlier sources
					// win over extra files.
					if (!target.getFlags().containsKey(key)) {
						target.setFlag(key, val);
					}
				}
			}
		}

		if (toAdd.getResourceClasses() != null) {
			for (ResourceClass resourceClass : toAdd.getResourceClasses()) {
				assert resourceClass.getId() != null;
				// With overwrite, every class reaches addResourceClass even when its id already
				// exists. How the builder handles such a duplicate id decides the outcome.
				final ResourceClass existing = (target.getResourceClasses() == null) ? null : getResourceClass(target.getResourceClasses(), resourceClass.getId());
				if ( (existing != null) && (!overwrite) )
					continue;
				target.addResourceClass(resourceClass);
			}
		}
	}

	/**
	 * Memoized result shared with ConfigPrefetcher. It stays null after a failed build, so the
	 * next call tries again.
	 */
	private JFedExperimenterGuiConfig config = null;

	@Nonnull
	@Override
	public synchronized JFedExperimenterGuiConfig get() {
		if (! geniUserProvider.isUserLoggedIn())
			throw new RuntimeException("Cannot work without user logged in");

		final GeniUrn userUrn = geniUserProvider.getLoggedInGeniUser().getUserUrn();
		assert userUrn != null;

		// Rebuilds when nothing is cached, or when the cached config names a user URN that differs
		// from the logged-in one. A config with no user or no URN is reused as is. For example, a
		// cache for urn A and a login as urn B gives a rebuild.
		if ( ( config == null ) || ( (config.getUser() != null) && (config.getUser().getUrn() != null) && !Objects.equals(userUrn.toString(), config.getUser().getUrn()) ))
			config = initConfig(userInfoProvider.createUserInfo(userUrn), userPreference, connectivityDetector, webApiUrl, logger, saveToCache);

		return this.config;
	}


	/**
	 * A single worker thread, so queued prefetches run one after another in submission order.
	 */
	@Nonnull
	private final ExecutorService prefetchExecutorService = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("Prefetch-UserConfig-%d").build());

	@Nullable
	private ConfigPrefetcher currentConfigPrefetcher = null;

	/**
	 * A cancellable future that builds the config for one user in the background and stores it in
	 * the provider's shared field.
	 */
	public class ConfigPrefetcher extends FutureTask<JFedExperimenterGuiConfig> {
		@Nonnull
		private final UserInfo userInfo;

		private ConfigPrefetcher(@Nonnull UserInfo userInfo) {
			super(new Callable<JFedExperimenterGuiConfig>() {
				@Override
				public JFedExperimenterGuiConfig call() throws Exception {
					synchronized (JFedExperimenterGuiConfigProvider.this) {
						// Unlike get(), this compares the whole UserInfo, so differing extras also
						// trigger a rebuild.
						if ((config == null) || !Objects.equals(userInfo, config.getUser())) {
							config = initConfig(userInfo, userPreference, connectivityDetector, webApiUrl, logger, saveToCache);
						}
						return config;
					}
				}
			});
			this.userInfo = userInfo;
		}

		@Nonnull
		public UserInfo getUserInfo() {
			return userInfo;
		}
	}

	/**
	 * Repeating a request for an equal UserInfo returns the existing future, even one already
	 * finished. A request for a different user cancels the previous future with interruption
	 * before queueing a new one.
	 */
	public ConfigPrefetcher prefetchConfig(@Nonnull UserInfo userInfo) {
		if ((currentConfigPrefetcher != null) && Objects.equals(currentConfigPrefetcher.getUserInfo(), userInfo))
			return currentConfigPrefetcher;
		if (currentConfigPrefetcher != null)
			currentConfigPrefetcher.cancel(true);

		currentConfigPrefetcher = new ConfigPrefetcher(userInfo);

		prefetchExecutorService.execute(currentConfigPrefetcher);

		return currentConfigPrefetcher;
	}


	/**
	 * Returns null only when every source failed. The preference string picks the sources, and the
	 * flags derived from it guard each stage below.
	 */
	@Nullable
	private static JFedExperimenterGuiConfig initConfig(@Nonnull UserInfo userInfo, @Nullable String userPreference, @Nonnull ConnectivityDetector connectivityDetector, @Nonnull URL webApiUrl, @Nonnull be.zalbera.ilabt.jfed.log.Logger logger, boolean saveToCache) {
		// start with a builder. Easy to modify
		JFedExperimenterGuiConfigBuilder resBuilder = null;

		String altUrl = null;
		String filename = null;
		//those variables determine if one will not execute a part of code
		//They all assume you will try everything that is not negated by another boolean or variable.
		boolean builtinOnly = false;
		boolean cacheOnly = false;

		//First, initialise those variables to reflect user preferences, if any.
		if(userPreference != null) {
			String testbedsSourcePref = userPreference;
			// AUTO and DEFAULT, in any case, keep the normal order: URL, then cache, then
			// built-in.
			if(! testbedsSourcePref.equalsIgnoreCase("AUTO") && ! testbedsSourcePref.equalsIgnoreCase("DEFAULT")) {
				LOG.debug("Skipping default guiConfig method, and using user specified method: \"" + userPreference + "\"");
				//interpret the preferences String
				if (testbedsSourcePref.equalsIgnoreCase("BUILTIN"))
					builtinOnly = true;
				else if (testbedsSourcePref.equalsIgnoreCase("CACHE"))
					cacheOnly = true;
				else if (testbedsSourcePref.startsWith("file:")) {
					//specified path to guiConfig file
					filename = testbedsSourcePref.substring(5);
				} else {
					//URL has been given
					altUrl = testbedsSourcePref;
				}
			}
		}

		// CACHE disables the file and URL stages but keeps the cache stage. BUILTIN disables
		// everything but the built-in stage. The built-in stage is always allowed as a last
		// resort.
		boolean tryFile = (! builtinOnly) && (! cacheOnly) && (filename != null);
		boolean tryUrl = (! builtinOnly) && (! cacheOnly);
		boolean tryBuiltIn = true;
		boolean tryCache = ! builtinOnly;

		if (tryFile) {
			final File userFile = new File(filename);
			try {
				resBuilder = new JFedExperimenterGuiConfigBuilder(getFromFile(userFile));
				LOG.debug("Successfully read guiConfig at " + userFile);
			} catch (AssertionError | Exception e) {
				LOG.error("Something went wrong while trying to read guiConfig at " + userFile, e);
				resBuilder = null;
			}
		}

		// A failed file read leaves resBuilder null, so a "file:" preference falls through to the
		// URL stage. altUrl is then null, and the injected web API URL is used.
		if ((resBuilder == null) && tryUrl) {
			boolean urlSuccess = false;
			// Once the detector reports no internet, this stage is skipped entirely, with no
			// network attempt.
			if (!connectivityDetector.isNoInternet()) {
				try {
					URL url;
					try {
						if (altUrl != null)
							url = new URL(altUrl);
						else
							url = webApiUrl;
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
				} catch (Fed4FireAuthorityList.OfflineException e) {
					LOG.error("There is not internet connectivity", e);
					resBuilder = null;
					urlSuccess = false;

					// Marks the shared detector offline, so later builds skip the URL stage
					// without trying again.
					connectivityDetector.setNoInternet(true);
				} catch (Exception e) {
					LOG.error("Something went wrong while trying to fetch Fed4Fire guiConfig: ", e);
					resBuilder = null;
					urlSuccess = false;
				}

				if (!urlSuccess) {
					if (altUrl == null)
						LOG.warn("Something went wrong trying to load the default guiConfig URL");
					else
						LOG.warn("Something went wrong trying to load guiConfig from " + altUrl);
					LOG.debug("Will use cache and builtin as backup");
					// if one asked for the default value or the url given failed,
					//If everything fails, try cached / builtin guiConfig
					tryBuiltIn = true;
					tryCache = true;
				}
			} else {
				LOG.debug("Not trying to get guiConfig from URL, because connectivityDetector detected no internet connection");
			}
		}

		// Computed outside the cache branch because the save step below also uses it.
		final File cachedGuiConfigFile = getCacheFile(userInfo);

		if ((resBuilder == null) && tryCache) {
			if ((cachedGuiConfigFile != null) && cachedGuiConfigFile.exists()) {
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

		if ((resBuilder == null) && tryBuiltIn) {
			try {
				// get an authority-specific defaultGuiConfig file, ignoring sub authority
				GeniUrn userUrn = (userInfo.getUrn() == null) ? null : GeniUrn.parse(userInfo.getUrn());
				String suffix = (userUrn == null) ? "" : "_" + userUrn.getEncodedTopLevelAuthority_withoutSubAuth();
				// A missing resource gives a null stream. The read failure is caught, which clears
				// the builder and leads to the generic file below.
				InputStream is = JFedExperimenterGuiConfigProvider.class.getResourceAsStream("defaultGuiConfig"+suffix +".json");
				resBuilder = new JFedExperimenterGuiConfigBuilder(getFromStream(is));

			} catch (AssertionError | Exception e) {
				LOG.error("Something went wrong while using Builtin guiConfig: ",e);
				resBuilder = null;
			}

			if (resBuilder == null) {
				// if something went wrong, try with default as backup...
				try {
					InputStream is = JFedExperimenterGuiConfigProvider.class.getResourceAsStream("defaultGuiConfig.json");
					resBuilder = new JFedExperimenterGuiConfigBuilder(getFromStream(is));
				} catch (AssertionError | Exception e) {
					LOG.error("Something went wrong while using Builtin guiConfig: ",e);
					resBuilder = null;
				}
			}

			if (resBuilder == null)
				LOG.error("No builtin guiConfig could be read.");
			else
				LOG.info("Successfully read a builtin guiConfig");
		}

		// Extras are merged first without overwrite and then the overwrite files replace entries,
		// so overwrite files win on any conflict. A file that fails is logged and skipped, and the
		// rest still apply.
		if (resBuilder != null) {
			// Let's apply the extra guiConfig files
			for (File extraFile : getExtraGuiConfigFiles()) {
				try {
					JFedExperimenterGuiConfig extraGuiConfig =  getFromFile(extraFile);
					mergeConfig(resBuilder, extraGuiConfig, false);
				} catch (AssertionError | Exception e) {
					LOG.error("Something went wrong while trying to read extra guiConfig from " + extraFile, e);
				}
			}
			// And the overwrite guiConfig files
			for (File overwriteFile : getOverwriteGuiConfigFiles()) {
				try {
					JFedExperimenterGuiConfig overwriteGuiConfig = getFromFile(overwriteFile);
					mergeConfig(resBuilder, overwriteGuiConfig, true);
				} catch (AssertionError | Exception e) {
					LOG.error("Something went wrong while trying to read overwrite guiConfig from " + overwriteFile, e);
				}
			}
		} else {
			LOG.warn("Will ignore extra and overwrite guiConfigs, because no base guiConfig could be found.");
		}


		// At this point, either one of the methods worked, or all have failed...
		// now, resBuilder holds the builder, or is null
		//noinspection ConstantConditions
		if (resBuilder != null) {
			// there was a good testbedInfo source: build the guiConfig
			final JFedExperimenterGuiConfig config = resBuilder.create();
			LOG.info("jFed initialised GuiConfig with " + ((config.getResourceClasses() == null) ? "null" : config.getResourceClasses().size()) + " resourceClasses.");

			if (saveToCache && (cachedGuiConfigFile != null)) {
				// Written on its own thread so that disk I/O does not delay returning the config.
				saveCacheInBackground(config, cachedGuiConfigFile);
			}

			return config;
		} else {
			LOG.error("No method to get testbed info worked!");
			return null;
		}

	}

	private static void saveCacheInBackground(@Nonnull JFedExperimenterGuiConfig guiConfig, @Nonnull File targetFile) {
		// Every exception and assertion error is logged here, so a failed write never reaches the
		// caller.
		Runnable r = () -> {
			try {
				// something was read. Save in cache
				final File cacheDir = getCacheDir();
				// mkdir creates only the last directory level, so a missing user data directory
				// makes this step do nothing and save() then reports it.
				if ((cacheDir != null) && (!cacheDir.exists()))
					//noinspection ResultOfMethodCallIgnored
					cacheDir.mkdir();

				save(guiConfig, targetFile);
			} catch (AssertionError| Exception e) {
				LOG.error("Something went wrong while trying to write testbeds to cache " + targetFile, e);
			}
		};
		(new Thread(null, r, "UserConfigCacheSaver")).start();
	}

	/**
	 * Writes indented JSON. When the parent directory cannot be created it logs a warning and
	 * returns without writing, instead of throwing.
	 */
	public static void save(@Nonnull JFedExperimenterGuiConfig guiConfig, @Nonnull File targetFile) throws IOException {
		LOG.info("Saving jFed guiConfig to file \"" + targetFile + "\"");
		File dir = targetFile.getParentFile();
		if (dir != null) {
			if (!dir.exists())
				//noinspection ResultOfMethodCallIgnored
				dir.mkdir();

			if (!dir.exists()) {
				LOG.warn("could not save authorities to \"" + targetFile.getName() + "\", as dir \"" + dir.getName() + "\" could not be created.");
				return;
			}

		}
		MAPPER.writer().with(SerializationFeature.INDENT_OUTPUT).writeValue(targetFile, guiConfig);
	}

}
