/*
 * Serves the experimenter GUI configuration for one user and counts each request in the user
 * statistics. get first builds a UserInfo from the query parameters and logs it, then turns the
 * URN into a list of config set ids. It uses that list as the key into an in-memory cache of
 * merged configs, and builds the reply from the cached base with its URIs filled in. Cached
 * entries outlive changes to the stored data until invalidateCache is called. isVersionOlderThan
 * is a standalone static helper that works on a UserInfo's jFed version.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.GuiConfigSetDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.JFedExperimenterGuiConfigDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.JFedUserStatisticsDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResourceClassDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResourceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.UserConfigSetMappingDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfoBuilder;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.codahale.metrics.annotation.Timed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The experimenter GUI configuration of a user (GET /guiconfig?userurn=...&version-jfed=...): the merge of the GUI
 * config sets mapped to the user's URN. Each request is logged in the user statistics.
 */
@Path("/guiconfig")
@Produces(MediaType.APPLICATION_JSON)
public class JFedExperimenterGuiConfigResource {
    private static final Logger LOG = LoggerFactory.getLogger(JFedExperimenterGuiConfigResource.class);

    private final JFedExperimenterGuiConfigDao guiConfigDao;
    private final UserConfigSetMappingDao userConfigSetMappingDao;
    private final FedmonWebApiServiceConfiguration configuration;
    private final JFedUserStatisticsDao userStatisticsDao;
    /**
     * Keyed by the ArrayList of set ids, whose equality depends on both order and content, so the
     * same ids in a different order form a separate entry. Entries stay until invalidateCache, and
     * the concurrent map lets parallel requests share them.
     */
    private final Map<Collection<String>, JFedExperimenterGuiConfig> cache = new ConcurrentHashMap<>();

    public JFedExperimenterGuiConfigResource(JFedExperimenterGuiConfigDao guiConfigDao, UserConfigSetMappingDao userConfigSetMappingDao,
                                             GuiConfigSetDao guiConfigSetDao, ResourceClassDao resourceClassDao, ResourceDao resourceDao,
                                             FedmonWebApiServiceConfiguration configuration, JFedUserStatisticsDao userStatisticsDao) {
        this.guiConfigDao = guiConfigDao;
        this.userConfigSetMappingDao = userConfigSetMappingDao;
        this.configuration = configuration;
        this.userStatisticsDao = userStatisticsDao;
    }

    /** Call after a change to config sets, resources, resource classes or mappings. */
    public void invalidateCache() {
        // Drops every entry, so the next request for each id list rebuilds its config through
        // guiConfigDao.
        cache.clear();
    }

    /**
     * Whether the jFed version of the user is older than major.minor.micro. The version must start (after spaces) with
     * three dotted numbers ("5.7.3", "5.7.3-SNAPSHOT blah"); if it does not, ifUnknown is returned.
     */
    public static boolean isVersionOlderThan(UserInfo userInfo, int major, int minor, int micro, boolean ifUnknown) {
        // Null when the UserInfo, its version object or its jFed field is null; all three cases
        // fall back to ifUnknown.
        final String version = userInfo == null || userInfo.getVersion() == null ? null : userInfo.getVersion().getjFed();
        if (version == null)
            return ifUnknown;
        // find with a leading ^ only matches at the start, after optional whitespace, and ignores
        // any trailing text: "5.7.3-SNAPSHOT" gives groups 5, 7 and 3, while "5.7" does not match.
        final java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*([0-9]+)\\.([0-9]+)\\.([0-9]+)").matcher(version);
        if (!m.find())
            return ifUnknown;
        final int[] want = {major, minor, micro};
        // The first component that differs decides the result. For have 5.6.9 and want 5.7.0, the
        // majors are equal and minor 6 < 7 gives true. A digit group beyond int range makes
        // parseInt throw NumberFormatException.
        for (int i = 0; i < want.length; i++) {
            final int have = Integer.parseInt(m.group(i + 1));
            if (have != want[i])
                return have < want[i];
        }
        // All three components are equal, and an equal version is not older.
        return false;
    }

    @GET
    @Timed
    public JFedExperimenterGuiConfig get(@QueryParam("userurn") String userUrn, @QueryParam("extra") String extra,
                                         @QueryParam("version-jfed") String versionJFed, @QueryParam("version-java") String versionJava,
                                         @QueryParam("version-java-vendor") String versionJavaVendor,
                                         @QueryParam("version-java-spec") String versionJavaSpec, @QueryParam("version-os") String versionOs,
                                         @QueryParam("version-arch") String versionArch) {
        final UserInfoBuilder userInfoBuilder = new UserInfoBuilder().setUrn(userUrn).setVersionJFed(versionJFed).setVersionJava(versionJava)
                .setVersionJavaVendor(versionJavaVendor).setVersionJavaSpec(versionJavaSpec).setVersionOs(versionOs);
        // The extra CSV is applied only when the parameter is present.
        if (extra != null)
            userInfoBuilder.setExtraFromCsvString(extra);
        final UserInfo userInfo = userInfoBuilder.create();
        // A failure to record statistics is only logged as a warning, so the client still gets its
        // config.
        try {
            userStatisticsDao.logUserConfigRequest(userInfo);
        } catch (RuntimeException e) {
            LOG.warn("Could not log GUI config request", e);
        }
        // When parsing yields null, the key is an empty list, so all such requests share one
        // cached config.
        final GeniUrn urn = GeniUrn.parse(userUrn);
        // The DAO result is copied into a fresh ArrayList so the cache key does not depend on the
        // collection type the DAO returns.
        final Collection<String> setIds = urn == null ? new ArrayList<>()
                : new ArrayList<>(userConfigSetMappingDao.getGuiConfigSetIdFromUserUrn(urn.getTopLevelAuthority(), urn.getResourceName()));
        // The merged config is loaded and built only when no entry exists for this id list; later
        // calls reuse it until invalidation.
        final JFedExperimenterGuiConfig base = cache.computeIfAbsent(setIds, ids -> guiConfigDao.getConfig(ids).create());
        // the reply holds no user: the GUI adds its own user info to the config it receives
        return configuration.getUriTool().setUriRecursive(
                new be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfigBuilder(base).setUser(null), true).create();
    }
}
