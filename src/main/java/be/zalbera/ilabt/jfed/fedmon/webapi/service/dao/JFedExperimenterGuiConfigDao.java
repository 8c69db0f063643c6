/*
 * Merges the GUI config sets with the requested IDs into one experimenter configuration. Flags,
 * servers, messages, login sites and the GTS config come from the sets in ID order. Resource
 * classes come from the resource mappings of each requested set, loaded as JSON and grouped by
 * class.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GuiConfigSet;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfigBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClassBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

/**
 * Builds the experimenter GUI configuration of a user from the GUI config sets that apply to the user:
 * flags of later sets override those of earlier ones, the first GTS config is used, server lists are joined;
 * the resource classes are those of all sets, each with the resources mapped to it in those sets.
 */
@RegisterMapper(GuiConfigSetMapper.class)
public abstract class JFedExperimenterGuiConfigDao {
    /**
     * The ID order here fixes the merge order in getConfig, whatever order the requested IDs have.
     */
    @SqlQuery("SELECT " + GuiConfigSetDao.COLUMNS + " FROM configset ORDER BY id")
    abstract List<GuiConfigSet> findAllConfigSets();

    @SqlQuery("SELECT CAST(data AS text) FROM resourceclass ORDER BY id")
    abstract List<String> findAllResourceClassJson();

    @SqlQuery("SELECT DISTINCT m.resourceclass_id FROM resource_mapping m WHERE m.configset_id = :configSetId")
    abstract List<String> findResourceClassIds(@Bind("configSetId") String configSetId);

    @SqlQuery("SELECT CAST(r.data AS text) FROM resource r JOIN resource_mapping m ON m.resource_id = r.id "
            + "WHERE m.configset_id = :configSetId AND m.resourceclass_id = :resourceClassId ORDER BY r.id")
    abstract List<String> findResourceJson(@Bind("configSetId") String configSetId, @Bind("resourceClassId") String resourceClassId);

    /**
     * Deduplicates by server ID: a server is added only if no server with an equal ID is already
     * in the list, so the first occurrence wins.
     */
    private static void addServers(List<Server> target, List<Server> add) {
        if (add != null)
            for (Server s : add)
                if (target.stream().noneMatch(t -> t.getId().equals(s.getId())))
                    target.add(s);
    }

    /**
     * An empty collection gives empty flags, null server lists and no resource classes.
     */
    public JFedExperimenterGuiConfigBuilder getConfig(Collection<String> guiConfigSetIds) {
        final Map<String, Object> flags = new LinkedHashMap<>();
        final List<Server> bindable = new ArrayList<>(), hide = new ArrayList<>();
        final JFedExperimenterGuiConfigBuilder res = new JFedExperimenterGuiConfigBuilder();
        boolean gtsSet = false;
        for (GuiConfigSet set : findAllConfigSets()) {
            if (!guiConfigSetIds.contains(set.getId()))
                continue;
            // putAll in ID order lets later sets win: set a with {x:1} and then set b with {x:2,
            // y:3} give {x:2, y:3}.
            if (set.getFlags() != null)
                flags.putAll(set.getFlags());
            addServers(bindable, set.getBindableServers());
            addServers(hide, set.getHideServers());
            // Messages and login sites are appended from every set, with no deduplication.
            if (set.getTriggeredMessages() != null)
                set.getTriggeredMessages().forEach(res::addTriggeredMessage);
            if (set.getLoginSites() != null)
                set.getLoginSites().forEach(res::addLoginSite);
            // The GTS config comes from the first matching set, in ID order, that has one.
            if (!gtsSet && set.getGtsConfig() != null) {
                res.setGtsConfig(set.getGtsConfig());
                gtsSet = true;
            }
        }
        // the resource classes that have a resource mapped in one of the config sets, with those resources (by ID)
        final Map<String, Map<Integer, Resource>> resourcesByClassId = new HashMap<>();
        // This loop follows the order of the requested IDs, not the database order used above.
        for (String configSetId : guiConfigSetIds)
            for (String resourceClassId : findResourceClassIds(configSetId))
                for (String json : findResourceJson(configSetId, resourceClassId)) {
                    final Resource resource = JsonColumns.fromJson(json, Resource.class);
                    // A resource mapped in several sets is kept once per class; the first copy
                    // read stays.
                    resourcesByClassId.computeIfAbsent(resourceClassId, id -> new LinkedHashMap<>()).putIfAbsent(resource.getId(), resource);
                }
        final List<ResourceClass> resourceClasses = new ArrayList<>();
        // Classes keep the resourceclass ID order, and a class without any resource mapped in the
        // requested sets is left out.
        for (String json : findAllResourceClassJson()) {
            final ResourceClass resourceClass = JsonColumns.fromJson(json, ResourceClass.class);
            if (resourcesByClassId.containsKey(resourceClass.getId()))
                resourceClasses.add(new ResourceClassBuilder(resourceClass).setResources(new ArrayList<>(resourcesByClassId.get(resourceClass.getId()).values())).create());
        }
        // no server lists when none of the config sets has one
        return res.setFlags(flags).setBindableServers(bindable.isEmpty() ? null : bindable).setHideServers(hide.isEmpty() ? null : hide)
                .setResourceClasses(resourceClasses);
    }
}
