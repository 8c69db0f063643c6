/*
 * Enumerates the core preference keys, each pairing a constant with the dotted property name that
 * JFedCorePreferences uses as its key in the properties store, plus an optional OS filter. Every
 * constant listed uses the one-argument constructor, so none of them is OS-specific.
 */
package be.zalbera.ilabt.jfed.preferences;

import be.zalbera.ilabt.jfed.util.OSDetector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum CorePreferenceKey implements JFedPreferences.PreferenceKey {
    PREF_DEBUG_CPU("debug.cpu"),
    PREF_LOGGING_OVERWRITE("logging.overwrite"),
    PREF_LOGGING_ROOT_LEVEL("logging.logger.root_level"),
    PREF_LOGGING_EXTTERM_LEVEL("logging.logger.terminal_level"),
    RETRY_TIMEOUT_MAX("retry.timeoutMaxRetries"),
    RETRY_TIMEOUT_MS_DELAY("retry.timeoutMsBeforeRetry"),
    RETRY_BUSY_MAX("retry.busyMaxRetries"),
    RETRY_BUSY_MS_DELAY("retry.busyMsBeforeRetry"),
    RETRY_POSTEMPERR_MAX("retry.possibleTemporaryErrorMaxRetries"),
    RETRY_POSTEMPERR_MS_DELAY("retry.possibleTemporaryErrorMsBeforeRetry"),
    PREF_JFED_WEBAPI_URL("webapi.url"),
    PREF_TESTBEDS_JSON_SOURCE("testbed.testbeds_json.source"),
    PREF_GUICONFIG_SOURCE("guiconfig.source"),
    PREF_GUICONFIG_EXTRA_FLAGS("guiconfig.extra_flags"),
    PREF_SCS_URN("scs.urn"),
    PREF_SCS_URL("scs.url"),
    PREF_TESTBEDSPECIFIC_EXOGENI_FORCE_EXOSM("testbed.exogeni.force_exo_sm"),
    PREF_TESTBEDSPECIFIC_EXOGENI_RECOVER_METHOD("testbed.exogeni.recover_method"),
    PREF_SSHPROXY_USE_FOR_JFED("sshproxy.use_for_jfed"),
    PREF_SSHPROXY_USE_FOR_SSH("sshproxy.use_for_ssh"),
    PREF_SSHPROXY_DNS_OVER_PROXY_JFED("sshproxy.dns_over_proxy_for_jfed"),
    PREF_SSHPROXY_DNS_OVER_PROXY_SSH("sshproxy.dns_over_proxy_for_ssh"),
    ;


    /**
     * Property name under which the value is stored; toString and getKey both return it unchanged.
     */
    @Nonnull
    final String key;
    /**
     * Null means the key applies on every OS; isOSSpecific tests exactly this.
     */
    @Nullable
    final OSDetector.OSFilter osFilter;

    CorePreferenceKey(@Nonnull String key) {
        this.key = key;
        this.osFilter = null;
    }

    /**
     * Lets a constant be limited by an OS filter, in which case isOSSpecific returns true and
     * getOSFilter returns that filter.
     */
    CorePreferenceKey(@Nonnull String key, @Nullable OSDetector.OSFilter osFilter) {
        this.key = key;
        this.osFilter = osFilter;
    }


    /**
     * Returns the raw property name, so a constant can be concatenated straight into messages or
     * used as a lookup string.
     */
    @Override
    public String toString() {
        return key;
    }

    @Override
    @Nonnull
    public String getKey() {
        return key;
    }

    @Override
    public boolean isOSSpecific() {
        return osFilter != null;
    }

    @Override
    @Nullable
    public OSDetector.OSFilter getOSFilter() {
        return osFilter;
    }
}
