package be.zalbera.ilabt.jfed.lowlevel.authority;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.JFedUtils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The authority list of the older programs: the testbed directory as the preferences say (see
 * {@link JFedTestbedInfoSource}), plus the authorities of a stored authority list file
 * ({@link LegacyStoredAuthorityList}), which replace directory testbeds of the same authority.
 */
public class JFedAuthorityList {
    private static final Logger LOG = LoggerFactory.getLogger(JFedAuthorityList.class);
    public static final String DEFAULT_AUTHORITIES_FILENAME = "authorities.xml";

    @Nullable private final File authoritiesFile;
    @Nonnull private final JFedPreferences jFedPreferences;
    private AuthorityListModel authorityListModel;

    /** @param authoritiesFile the stored authority list; when null or missing, only the testbed directory is used */
    public JFedAuthorityList(@Nullable File authoritiesFile, @Nonnull JFedPreferences jFedPreferences) {
        this.authoritiesFile = authoritiesFile;
        this.jFedPreferences = jFedPreferences;
    }

    /** The stored authority list in the user data directory (null when there is no usable user data directory). */
    @Nullable
    public static File getDefaultAuthoritiesFile() {
        final File dir = JFedUtils.getUserDataDirectoryFile();
        return dir == null ? null : new File(dir, DEFAULT_AUTHORITIES_FILENAME);
    }

    /** The authority list, loaded on the first call. */
    @Nonnull
    public synchronized AuthorityListModel get() {
        if (authorityListModel == null) {
            final Map<String, Testbed> byId = new LinkedHashMap<>();
            for (Testbed t : new JFedTestbedInfoSource(jFedPreferences).get().getTestbeds())
                byId.put(t.getId(), t);
            if (authoritiesFile != null && authoritiesFile.isFile()) {
                try {
                    for (LegacySfaAuthority a : LegacyStoredAuthorityList.load(authoritiesFile)) {
                        final Testbed t = a.toTestbed();
                        byId.values().removeIf(old -> old.getServers() != null && old.getServers().stream()
                                .anyMatch(s -> a.getUrn().equalsIgnoreCase(s.getDefaultComponentManagerUrn())));
                        byId.put(t.getId(), t);
                    }
                } catch (IOException | JFedException e) {
                    LOG.error("Could not load the stored authorities from \"" + authoritiesFile + "\"", e);
                }
            }
            authorityListModel = new AuthorityListModel(new TestbedInfoSource(byId.values()));
        }
        return authorityListModel;
    }
}
