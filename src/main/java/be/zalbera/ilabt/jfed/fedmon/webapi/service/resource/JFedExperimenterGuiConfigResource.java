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
        cache.clear();
    }

    /**
     * Compares dotted version numbers like "5.9.1-1234": true if major.minor.micro-build is older than the given one
     * (a missing build number counts as 0).
     */
    public static boolean isVersionOlderThan(String version, int major, int minor, int micro, int build) {
        final int[] want = {major, minor, micro, build};
        final String[] parts = version.trim().split("[.\\-_ ]");
        for (int i = 0; i < want.length; i++) {
            int have = 0;
            if (i < parts.length) {
                final String digits = parts[i].replaceAll("[^0-9].*$", "");
                have = digits.isEmpty() ? 0 : Integer.parseInt(digits);
            }
            if (have != want[i])
                return have < want[i];
        }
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
        if (extra != null)
            userInfoBuilder.setExtraFromCsvString(extra);
        final UserInfo userInfo = userInfoBuilder.create();
        try {
            userStatisticsDao.logUserConfigRequest(userInfo);
        } catch (RuntimeException e) {
            LOG.warn("Could not log GUI config request", e);
        }
        final GeniUrn urn = GeniUrn.parse(userUrn);
        final Collection<String> setIds = urn == null ? new ArrayList<>()
                : new ArrayList<>(userConfigSetMappingDao.getGuiConfigSetIdFromUserUrn(urn.getTopLevelAuthority(), urn.getResourceName()));
        final JFedExperimenterGuiConfig base = cache.computeIfAbsent(setIds, ids -> guiConfigDao.getConfig(ids).create());
        return configuration.getUriTool().setUriRecursive(
                new be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfigBuilder(base).setUser(userInfo), true).create();
    }
}
