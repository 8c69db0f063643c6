/*
 * Keeps jFed core preferences in an Apache Commons PropertiesConfiguration, bound to a properties
 * file when one can be created and otherwise held in memory only. Construction fills missing
 * values for many core keys, including all six retry values, through fillinBlanks. Typed getters
 * look values up by PreferenceKey.getKey(), return null or the caller's default when a key is
 * absent, and convert stored values to the requested type. The SCS methods store an SCS as a URN
 * and URL pair and resolve it back to a Server from a TestbedInfoSource, or build a one-server
 * testbed when the lookup finds nothing.
 */
package be.zalbera.ilabt.jfed.preferences;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.RetrySettings;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JFedUtils;
import be.zalbera.ilabt.jfed.util.TextUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static be.zalbera.ilabt.jfed.preferences.CorePreferenceKey.*;

public class JFedCorePreferences implements JFedPreferences {
	private static final Logger LOG = LoggerFactory.getLogger(JFedCorePreferences.class);

	/**
	 * Null means config is memory-only: set so in the constructor's fallback branch and in the
	 * copy constructor.
	 */
	@Nullable
	protected final File propertiesFile;
	/**
	 * Holds every value; all getters and setters go through it, keyed by PreferenceKey.getKey().
	 */
	protected final PropertiesConfiguration config;

	public JFedCorePreferences() {
		// May give null, in which case the else branch below keeps settings in an empty in-memory
		// config.
		propertiesFile = JFedUtils.createPropertiesFile("experimenter-ssh.properties");

		// read properties
		if (propertiesFile != null) {
			try {
				// A load failure is logged and rethrown unchecked, so no instance is created
				// around a file that could not be read.
				config = new PropertiesConfiguration(propertiesFile);
			} catch (ConfigurationException e) {
				LOG.error("Could not create PropertiesConfiguration", e);
				throw new RuntimeException("Could not create PropertiesConfiguration", e);
			}
		} else {
			LOG.error("Fallback: Settings will NOT be saved!");
			config = new PropertiesConfiguration();
		}
		// Every getter here also checks containsKey first, so an absent key yields null or a
		// default rather than an exception.
		config.setThrowExceptionOnMissing(false);

		// Defaults are added only for absent keys, so values read from the file take precedence.
		fillinBlanks(config);
	}

	/** Memory-only preferences holding a copy of the given values. */
	protected JFedCorePreferences(PropertiesConfiguration values) {
		propertiesFile = null;
		config = new PropertiesConfiguration();
		config.setThrowExceptionOnMissing(false);
		config.copy(values);
	}

	/** @return a copy of these preferences whose changes are kept in memory only, never saved */
	public JFedCorePreferences makeNoSaveCopy() {
		// The current config is the copy source, so the copy starts with every current key and
		// value, and its propertiesFile is null.
		return new JFedCorePreferences(config);
	}

	@Override
	public void fillinBlanks() {
		fillinBlanks(config);
	}

	/**
	 * Each default is written only when its key is absent, so repeated calls leave existing values
	 * unchanged. The boolean defaults are stored as Boolean objects and the others as strings.
	 */
	protected void fillinBlanks(PropertiesConfiguration config) {
		if (!config.containsKey(PREF_TESTBEDS_JSON_SOURCE.key)) {
			config.setProperty(PREF_TESTBEDS_JSON_SOURCE.key, "AUTO");
		}
		if (!config.containsKey(PREF_GUICONFIG_SOURCE.key)) {
			config.setProperty(PREF_GUICONFIG_SOURCE.key, "AUTO");
		}

		if (!config.containsKey(PREF_DEBUG_CPU.key)) {
			config.setProperty(PREF_DEBUG_CPU.key, false);
		}

		if (!config.containsKey(PREF_LOGGING_OVERWRITE.key)) {
			config.setProperty(PREF_LOGGING_OVERWRITE.key, false);
		}

		if (!config.containsKey(PREF_LOGGING_ROOT_LEVEL.key)) {
			config.setProperty(PREF_LOGGING_ROOT_LEVEL.key, "INFO");
		}

		if (!config.containsKey(PREF_LOGGING_EXTTERM_LEVEL.key)) {
			config.setProperty(PREF_LOGGING_EXTTERM_LEVEL.key, "DEBUG");
		}

		if (!config.containsKey(PREF_TESTBEDSPECIFIC_EXOGENI_FORCE_EXOSM.key)) {
			config.setProperty(PREF_TESTBEDSPECIFIC_EXOGENI_FORCE_EXOSM.key, "AUTO");
		}

		if (!config.containsKey(PREF_TESTBEDSPECIFIC_EXOGENI_RECOVER_METHOD.key)) {
			config.setProperty(PREF_TESTBEDSPECIFIC_EXOGENI_RECOVER_METHOD.key, "BOTH");
		}

		if (!config.containsKey(PREF_SSHPROXY_USE_FOR_JFED.key)) {
			config.setProperty(PREF_SSHPROXY_USE_FOR_JFED.key, "NEVER");
		}
		if (!config.containsKey(PREF_SSHPROXY_USE_FOR_SSH.key)) {
			config.setProperty(PREF_SSHPROXY_USE_FOR_SSH.key, "NEVER");
		}
		if (!config.containsKey(PREF_SSHPROXY_DNS_OVER_PROXY_JFED.key)) {
			config.setProperty(PREF_SSHPROXY_DNS_OVER_PROXY_JFED.key, false);
		}
		if (!config.containsKey(PREF_SSHPROXY_DNS_OVER_PROXY_SSH.key)) {
			config.setProperty(PREF_SSHPROXY_DNS_OVER_PROXY_SSH.key, false);
		}

		// getRetrySettings reads each retry key or its default (3, 100 and 3 retries, 5000 ms
		// delays), and setRetrySettings writes all six back. If a stored delay fails to parse, the
		// values from new RetrySettings() are written over all six keys.
		setRetrySettings(getRetrySettings()); // ensures all values are in the config
	}


	@Override
	public boolean containsPreference(@Nonnull PreferenceKey key) {
		return config.containsKey(key.getKey());
	}

	/**
	 * Runs the same presence test as containsPreference.
	 */
	@Override
	public boolean hasKey(@Nonnull PreferenceKey key) {
		return config.containsKey(key.getKey());
	}

	@Nonnull
	public String getString(@Nonnull PreferenceKey key, @Nonnull String defaultValue) {
		// The default is used only when the key is absent or its stored value is null; an empty
		// stored string is returned as is.
		String res = getString(key);
		return res == null ? defaultValue : res;
	}

	@Nullable
	@Override
	public String getString(@Nonnull PreferenceKey key) {
		if (!config.containsKey(key.getKey())) {
			return null;
		}
		Object val = config.getProperty(key.getKey());
		if (val==null) {
			// assumes all existing preferences are non-null
			LOG.warn("BUG in JFedCorePreferences: existing preference for \"" + key.getKey() + "\" returned null. Using fallback to null.");
			return null;
		} else if (val instanceof String) {
			return (String)val;
		} else {
			// attempt conversion by toString
			// assumes no arrays
			LOG.debug("Preference \"" + key.getKey() + "\" is of type " + val.getClass().getName() + " instead of String. Will convert it to String.");
			// Concatenating with an empty string gives the value's toString, e.g. the Boolean
			// false stored by fillinBlanks becomes "false" and an Integer 3 from setInt becomes
			// "3".
			return val + "";
		}
	}

	@Nonnull
	@Override
	public List<String> getStringList(@Nonnull PreferenceKey key) {
		if (!config.containsKey(key.getKey())) {
			return Collections.emptyList();
		}
		Object val = config.getProperty(key.getKey());
		if (val==null) {
			// assumes all existing preferences are non-null
			LOG.warn("BUG in JFedCorePreferences: existing preference for \"" + key.getKey() + "\" returned null. Using fallback to empty list.");
			return Collections.emptyList();
		} else if (val instanceof String) {
			return Collections.singletonList((String)val);
		} else if (val instanceof List) {
			return (List<String>)val;
		} else {
			// attempt conversion by adding toString result to list
			// assumes no arrays
			LOG.debug("Preference \"" + key.getKey() + "\" is of type " + val.getClass().getName() + " instead of String or String List. Will convert it to List with one String.");
			return Collections.singletonList(val + "");
		}
	}

	@Override
	public void setString(@Nonnull PreferenceKey key, @Nonnull String value) {
		config.setProperty(key.getKey(), value);
	}
	@Override
	public void setStringList(@Nonnull PreferenceKey key, @Nonnull List<String> value) {
		// The list is stored as one comma-joined string, e.g. [a, b] becomes "a,b".
		config.setProperty(key.getKey(), value.stream().collect(Collectors.joining(",")));
	}

	@Nullable
	@Override
	public Integer getInt(@Nonnull PreferenceKey key) {
		// Presence is checked first so that an absent key yields null. config.getInt converts a
		// stored string such as "3" and throws if the value is not an integer.
		if (!config.containsKey(key.getKey())) {
			return null;
		}
		return config.getInt(key.getKey());
	}
	@Override
	public int getInt(@Nonnull PreferenceKey key, int defaultValue) {
		// The default covers only an absent key; a stored non-integer still throws from
		// config.getInt.
		if (!config.containsKey(key.getKey())) {
			return defaultValue;
		}
		return config.getInt(key.getKey());
	}

	@Override
	public void setInt(@Nonnull PreferenceKey key, int value) {
		config.setProperty(key.getKey(), value);
	}

	@Override
	public Boolean getBoolean(@Nonnull PreferenceKey key) {
		if (!config.containsKey(key.getKey())) {
			return null;
		}
		Object val = config.getProperty(key.getKey());
		assert val != null;
		// TextUtil.objectToBoolean decides which stored values count as booleans. When it yields
		// null, an IllegalStateException is thrown instead, so a null return from this method
		// means only that the key is absent.
		Boolean res = TextUtil.objectToBoolean(val);
		if (res != null) {
			return res;
		}

		throw new IllegalStateException("Stored preference for " + key.getKey() + " is null. This is not a valid boolean value.");
	}

	@Override
	public boolean getBoolean(@Nonnull PreferenceKey key, boolean defaultValue) {
		// A stored value that is not a boolean still throws from getBoolean; the default applies
		// only to an absent key.
		final Boolean res = getBoolean(key);
		return res==null?defaultValue:res;
	}

	@Override
	public void setBoolean(@Nonnull PreferenceKey key, boolean value) {
		config.setProperty(key.getKey(), value);
	}

	@Override
	public File getFile(@Nonnull PreferenceKey key) {
		if (!config.containsKey(key.getKey())) {
			return null;
		}
		return new File(config.getString(key.getKey()));
	}

	@Override
	public void setFile(@Nonnull PreferenceKey key, @Nonnull File value) {
		// getPath keeps the path as given, so a relative path is stored relative and read back
		// unchanged by getFile.
		config.setProperty(key.getKey(), value.getPath());
	}

	@Override
	public void clear(@Nonnull PreferenceKey key) {
		// After removal the typed getters return null or their default again; fillinBlanks
		// restores a value only for the keys it knows.
		config.clearProperty(key.getKey());
	}

	@Nullable
	@Override
	public File getPropertiesFile() {
		return propertiesFile;
	}

	@Override
	public void addPreferenceChangeListener(@Nonnull PreferenceKey prefDebugCpu, @Nonnull PreferenceChangeListener preferenceChangeListener) {
		// listeners are not supported
	}

	@Override
	public void setRetrySettings(@Nonnull RetrySettings retrySettings) {
		// The three retry counts are stored as ints. The three delays, passed to RetrySettings as
		// longs, are stored as decimal strings and parsed back with Long.parseLong.
		setInt(RETRY_TIMEOUT_MAX, retrySettings.getTimeoutMaxRetries());
		setInt(RETRY_BUSY_MAX, retrySettings.getBusyMaxRetries());
		setInt(RETRY_POSTEMPERR_MAX, retrySettings.getPossibleTemporaryErrorMaxRetries());

		setString(RETRY_TIMEOUT_MS_DELAY, retrySettings.getTimeoutMsBeforeRetry() + "");
		setString(RETRY_BUSY_MS_DELAY, retrySettings.getBusyMsBeforeRetry() + "");
		setString(RETRY_POSTEMPERR_MS_DELAY, retrySettings.getPossibleTemporaryErrorMsBeforeRetry() + "");
	}

	@Override
	@Nonnull
	public RetrySettings getRetrySettings() {
		// Defaults apply per key: 3 timeout retries, 100 busy retries, 3 possible-temporary-error
		// retries, and 5000 ms for each delay.
		Integer timeoutMaxRetries = getInt(RETRY_TIMEOUT_MAX, 3);
		Integer busyMaxRetries = getInt(RETRY_BUSY_MAX, 100);
		Integer possibleTemporaryErrorMaxRetries = getInt(RETRY_POSTEMPERR_MAX, 3);

		String timeoutMsBeforeRetry = getString(RETRY_TIMEOUT_MS_DELAY, Integer.toString(5000));
		String busyMsBeforeRetry = getString(RETRY_BUSY_MS_DELAY, Integer.toString(5000));
		String possibleTemporaryErrorMsBeforeRetry = getString(RETRY_POSTEMPERR_MS_DELAY, Integer.toString(5000));

		// A delay that is not a whole decimal number, e.g. "5s", makes the whole result fall back
		// to new RetrySettings(), and the other stored values are dropped as well.
		try {
			return new RetrySettings(timeoutMaxRetries,
					Long.parseLong(timeoutMsBeforeRetry),
					busyMaxRetries,
					Long.parseLong(busyMsBeforeRetry),
					possibleTemporaryErrorMaxRetries,
					Long.parseLong(possibleTemporaryErrorMsBeforeRetry));
		} catch (NumberFormatException e) {
			LOG.error("Error parsing a RetrySettings", e);
			return new RetrySettings();
		}
	}


	/**
	 * Looks up the server's GENI_SCS version 1 service and stores its URN and URL, while a null
	 * server clears both keys. A missing service, malformed URL or unparsable URN throws
	 * RuntimeException before anything is stored.
	 */
	public void setScs(Server server) {
		if (server == null) {
			clear(PREF_SCS_URN);
			clear(PREF_SCS_URL);
			return;
		}

		Service service = ApiInfo.findService(server, ApiInfo.ApiName.GENI_SCS, 1);
		if (service == null)
			throw new RuntimeException("Authority "+server.getDefaultComponentManagerUrn()+" has no SCS service");
		URL u;
		try {
			u = new URL(service.getUrl());
		} catch (MalformedURLException e) {
			throw new RuntimeException("Authority "+server.getDefaultComponentManagerUrn()+" has invalid SCS Url \""+service.getUrl()+"\"", e);
		}
		try {
			setScs(new GeniUrn(service.getUrn()), u);
		} catch (GeniUrn.GeniUrnParseException e) {
			throw new RuntimeException("Authority "+server.getDefaultComponentManagerUrn()+" has invalid SCS Urn \""+service.getUrn()+"\"");
		}
	}

	/**
	 * Clears both keys when both arguments are null; a null URN alone clears only the URN key and
	 * still stores the URL.
	 */
	public void setScs(GeniUrn scsUrn, URL url) {
		if (scsUrn == null && url == null) {
			clear(PREF_SCS_URN);
			clear(PREF_SCS_URL);
			return;
		}

		if (scsUrn != null) {
			setString(PREF_SCS_URN, scsUrn.toString());
		} else {
			clear(PREF_SCS_URN);
		}
		setString(PREF_SCS_URL, url.toString());
	}

	/**
	 * Stores only a URL and clears any earlier URN, so the old URN is not left paired with the new
	 * URL.
	 */
	public void setScs(URL url) {
		if (url == null) {
			clear(PREF_SCS_URN);
			clear(PREF_SCS_URL);
			return;
		}

		clear(PREF_SCS_URN);
		setString(PREF_SCS_URL, url.toString());
	}


	/**
	 * A stored value that does not parse as a URL is removed before the exception is thrown, so
	 * the next call returns null.
	 */
	public URL getScsUrl() {
		String u = getString(PREF_SCS_URL);
		if (u == null)
			return null;

		try {
			return new URL(u);
		} catch (MalformedURLException e) {
			clear(PREF_SCS_URL);
			throw new RuntimeException("Stored SCS URL is not valid URL (and has been removed from config). value=\""+u+"\"");
		}
	}

	/**
	 * As with getScsUrl, an unparsable stored URN is cleared before throwing, so the next call
	 * returns null.
	 */
	public GeniUrn getScsUrn() {
		String u = getString(PREF_SCS_URN);
		if (u == null)
			return null;

		try {
			return new GeniUrn(u);
		} catch (GeniUrn.GeniUrnParseException e) {
			clear(PREF_SCS_URN);
			throw new RuntimeException("Stored SCS URN is not valid URN (and has been removed from config). value=\""+u+"\"");
		}
	}

	/**
	 * Resolves the SCS in order: exact URN match in testbedInfoSource, then the stored URL, then a
	 * testbed built from the stored values. Returns null only when no URL is stored and the URN is
	 * either unset or not found.
	 */
	public Server getScsAuthority(TestbedInfoSource testbedInfoSource) {
		URL scsUrl = getScsUrl();
		String scsUrnString = getString(PREF_SCS_URN);
		// Unlike getScsUrn, this path never clears the stored URN key.
		GeniUrn scsUrn = scsUrnString == null ? null : GeniUrn.parse(scsUrnString);
		Server scsServer = null;
		if (scsUrn != null) {
			scsServer = testbedInfoSource.getByUrnExact(scsUrn);
			Service scsService = ApiInfo.findService(scsServer, ApiInfo.ApiName.GENI_SCS, 1);
			assert (scsServer == null || (scsService!=null && Objects.equals(scsService.getUrl(), scsUrl.toExternalForm())));
		}

		if (scsServer == null && scsUrl != null) {
			scsServer = testbedInfoSource.getServerByUrl(scsUrl.toExternalForm());
		}

		// The built testbed has one server carrying one GENI_SCS version 1 service at the stored
		// URL, so getServers().get(0) is that server. Its URN fields stay null when no URN is
		// stored.
		if (scsServer == null && scsUrl != null) {
			// make it manually

			TestbedBuilder testbedBuilder = new TestbedBuilder();
			ServerBuilder serverBuilder = new ServerBuilder();
			ServiceBuilder serviceBuilder = new ServiceBuilder();

			testbedBuilder.addServerBuilder(serverBuilder);
			serverBuilder.addServiceBuilder(serviceBuilder);

			testbedBuilder.setLongName("Config specified SCS");
			serverBuilder.setName("Config specified SCS");
			testbedBuilder.setDefaultComponentManagerUrn(scsUrn==null?null:scsUrn.toString());
			serverBuilder.setDefaultComponentManagerUrn(scsUrn==null?null:scsUrn.toString());
			serviceBuilder.setUrn(scsUrn==null?null:scsUrn.toString());
			serviceBuilder.setUrl(scsUrl.toExternalForm());
			serviceBuilder.setApi(ApiInfo.ApiName.GENI_SCS.getId());
			serviceBuilder.setApiVersion("1");

			Testbed scsTestbed = testbedBuilder.create();

			scsServer=scsTestbed.getServers().get(0);
			assert scsServer != null;
		}

		return scsServer;
	}

}
