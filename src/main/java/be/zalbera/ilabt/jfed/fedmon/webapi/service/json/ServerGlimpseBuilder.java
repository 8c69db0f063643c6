/*
 * Assembles a ServerGlimpse from a server (as object or builder), maintenance periods, reputation,
 * health info and advertisement info. Health and advertisement info each work in two modes: a
 * whole object set at once, or separate parts. The first part setter copies any whole object into
 * the parts and drops it, so later parts edit its values rather than discard them, and create()
 * then builds a new object from the parts. Advertisement parts are merged by key in
 * first-insertion order, and counts live in a case-insensitive sorted map. Besides create(), a
 * minimized form and a version 1 form are built from the same state.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.ForeignIdObjectBuilder;

import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Builds a {@link ServerGlimpse}. The advertisement info can be set at once, or collected piece by piece
 * (component IDs and details, disk images, sliver types, counts) while reading an advertisement RSpec.
 */
@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = ServerGlimpse.class)
public class ServerGlimpseBuilder extends ForeignIdObjectBuilder<ServerGlimpse, ServerGlimpseBuilder> {
    /**
     * Exclusive with serverBuilder: each of the two setters clears the other.
     */
    private Server server;
    private ServerBuilder serverBuilder;
    private List<MaintenanceInfo> maintenance;
    private Integer reputation;
    /**
     * Parts of the health info, used once any health part setter has run; the set flag marks that
     * mode.
     */
    private HealthParts health = new HealthParts();
    private ServerGlimpse.HealthInfo healthInfo;
    private ServerGlimpse.AdvertisementInfo advertisementInfo;

    // advertisement info collected in parts (used when advertisementInfo is not set)
    private Timestamp advertisementTimestamp;
    private Result advertisementResult;
    private URI rspec;
    /**
     * Keyed by sliver type name. The null key holds hardware types that have no sliver type, and a
     * replaced entry keeps its original position.
     */
    private final Map<String, ServerGlimpse.AdvertisementInfo.SliverTypeInfo> sliverTypeInfos = new LinkedHashMap<>();
    private final Map<String, ServerGlimpse.AdvertisementInfo.DiskImage> diskImages = new LinkedHashMap<>();
    private final List<String> componentManagerIds = new ArrayList<>();
    private final Map<String, ServerGlimpse.AdvertisementInfo.ComponentDetails> componentDetails = new LinkedHashMap<>();
    /**
     * Keys that differ only in letter case share one entry, and the map is sorted
     * case-insensitively; for example setHwCount("PC", …) and setHwCount("pc", …) write the same
     * count.
     */
    private final Map<String, Integer> counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Becomes true on the first part setter and never resets. From then on create() ignores
     * advertisementInfo, so setAdvertisementInfo has no effect on the result.
     */
    private boolean hasAdvertisementParts;
    private ServerGlimpse.AdvertisementInfo.HardwareTypeInfo hardwareTypeInfo;

    private static class HealthParts {
        Timestamp timestamp;
        Result result;
        Integer health;
        String explanation, explanationFull, status;
        boolean set;
    }

    public ServerGlimpseBuilder() { }

    /**
     * Copies the server as an object and the health and advertisement info as whole objects, so a
     * copied builder starts in whole-object mode for both; the maintenance list is copied.
     */
    public ServerGlimpseBuilder(ServerGlimpse orig) {
        super(orig);
        server = orig.getServer();
        maintenance = orig.getMaintenance() == null ? null : new ArrayList<>(orig.getMaintenance());
        reputation = orig.getReputation();
        healthInfo = orig.getHealthInfo();
        advertisementInfo = orig.getAdvertisementInfo();
    }

    public ServerGlimpseBuilder setServer(Server server) { this.server = server; this.serverBuilder = null; return this; }

    public ServerGlimpseBuilder setServerBuilder(ServerBuilder serverBuilder) { this.serverBuilder = serverBuilder; this.server = null; return this; }

    /**
     * The builder's id is preferred; the result is null when neither server nor builder is set.
     */
    public Integer getServerId() {
        if (serverBuilder != null)
            return serverBuilder.getId();
        return server == null ? null : server.getId();
    }

    /**
     * Stores a copy, so later changes to the caller's list are not seen; null leaves no list.
     */
    public ServerGlimpseBuilder setMaintenance(List<MaintenanceInfo> maintenance) { this.maintenance = maintenance == null ? null : new ArrayList<>(maintenance); return this; }

    public ServerGlimpseBuilder addMaintenance(MaintenanceInfo maintenanceInfo) {
        if (maintenance == null)
            maintenance = new ArrayList<>();
        maintenance.add(maintenanceInfo);
        return this;
    }

    public ServerGlimpseBuilder setReputation(Integer reputation) { this.reputation = reputation; return this; }

    /**
     * Unlike setAdvertisementInfo, this also resets the parts, discarding any health parts set
     * before and returning to whole-object mode.
     */
    public ServerGlimpseBuilder setHealthInfo(ServerGlimpse.HealthInfo healthInfo) { this.healthInfo = healthInfo; health = new HealthParts(); return this; }

    /**
     * On the first call, copies each field of a whole health info, if one is set, into the parts
     * and then drops it. Example: setHealthInfo(h) then setHealth(80) makes create() return h's
     * timestamp, result, explanations and status with health 80.
     */
    private HealthParts healthParts() {
        if (!health.set && healthInfo != null) {
            health.timestamp = healthInfo.getTimestamp();
            health.result = healthInfo.getResult();
            health.health = healthInfo.getHealth();
            health.explanation = healthInfo.getHealthExplanation();
            health.explanationFull = healthInfo.getHealthExplanationFull();
            health.status = healthInfo.getStatus();
        }
        health.set = true;
        healthInfo = null;
        return health;
    }

    public ServerGlimpseBuilder setHealthTimestamp(Timestamp timestamp) { healthParts().timestamp = timestamp; return this; }
    public ServerGlimpseBuilder setHealthResult(Result result) { healthParts().result = result; return this; }
    public ServerGlimpseBuilder setHealth(Integer health) { healthParts().health = health; return this; }
    public ServerGlimpseBuilder setHealthExplanation(String explanation) { healthParts().explanation = explanation; return this; }
    public ServerGlimpseBuilder setHealthExplanationFull(String explanationFull) { healthParts().explanationFull = explanationFull; return this; }
    public ServerGlimpseBuilder setHealthStatus(String status) { healthParts().status = status; return this; }

    public ServerGlimpseBuilder setAdvertisementInfo(ServerGlimpse.AdvertisementInfo advertisementInfo) {
        this.advertisementInfo = advertisementInfo;
        return this;
    }

    /**
     * Same switch for the advertisement info: the first call copies the whole object into the
     * parts and maps, and later calls only return this. Example: setAdvertisementInfo(a) then
     * addComponentManagerId("x") yields a's manager ids followed by "x". Sliver types, disk images
     * and component details that share a key in a collapse to the last one.
     */
    private ServerGlimpseBuilder part() {
        if (!hasAdvertisementParts && advertisementInfo != null) {
            final ServerGlimpse.AdvertisementInfo a = advertisementInfo;
            advertisementTimestamp = a.getTimestamp();
            advertisementResult = a.getResult();
            rspec = a.getRspec();
            if (a.getSliverTypeInfo() != null)
                for (ServerGlimpse.AdvertisementInfo.SliverTypeInfo s : a.getSliverTypeInfo())
                    sliverTypeInfos.put(s.getSliverType(), s);
            if (a.getDiskImages() != null)
                for (ServerGlimpse.AdvertisementInfo.DiskImage d : a.getDiskImages())
                    diskImages.put(d.getName(), d);
            if (a.getComponentManagerIds() != null)
                componentManagerIds.addAll(a.getComponentManagerIds());
            if (a.getComponentDetails() != null)
                for (ServerGlimpse.AdvertisementInfo.ComponentDetails c : a.getComponentDetails())
                    componentDetails.put(c.getId(), c);
            // Counts whose keys differ only by case collapse into one entry here.
            counts.putAll(a.getCounts());
            hardwareTypeInfo = a.getHardwareTypeInfo();
        }
        advertisementInfo = null;
        hasAdvertisementParts = true;
        return this;
    }

    public ServerGlimpseBuilder setAdvertisementTimestamp(Timestamp timestamp) { part().advertisementTimestamp = timestamp; return this; }
    public ServerGlimpseBuilder setAdvertisementResult(Result result) { part().advertisementResult = result; return this; }
    public ServerGlimpseBuilder setRspec(URI rspec) { part().rspec = rspec; return this; }

    public ServerGlimpseBuilder setHardwareTypeInfo(ServerGlimpse.AdvertisementInfo.HardwareTypeInfo hardwareTypeInfo) {
        part().hardwareTypeInfo = hardwareTypeInfo;
        return this;
    }

    public ServerGlimpseBuilder addComponentManagerId(String componentManagerId) {
        // part() runs inside the condition so any whole advertisement info is copied before the
        // duplicate check. A repeated id is ignored, and the list keeps first-seen order.
        if (!part().componentManagerIds.contains(componentManagerId))
            componentManagerIds.add(componentManagerId);
        return this;
    }

    public ServerGlimpseBuilder addComponentDetails(ServerGlimpse.AdvertisementInfo.ComponentDetails details) {
        part().componentDetails.put(details.getId(), details);
        return this;
    }

    /**
     * Replaces the details with a new object that keeps the earlier hardware types and location
     * but takes the new availability; an unknown id gets null for both.
     */
    private void addComponent(String componentId, Boolean available) {
        final ServerGlimpse.AdvertisementInfo.ComponentDetails old = part().componentDetails.get(componentId);
        componentDetails.put(componentId, new ServerGlimpse.AdvertisementInfo.ComponentDetails(componentId,
                old == null ? null : old.getHardwareTypes(), available, old == null ? null : old.getLocation()));
    }

    public ServerGlimpseBuilder addAvailableComponentId(String componentId) { addComponent(componentId, true); return this; }

    public ServerGlimpseBuilder addUnavailableComponentId(String componentId) { addComponent(componentId, false); return this; }

    public ServerGlimpseBuilder setHardwareTypesForComponent(String componentId, List<String> hardwareTypes) {
        final ServerGlimpse.AdvertisementInfo.ComponentDetails old = part().componentDetails.get(componentId);
        // Mirror of addComponent: takes the new hardware types and keeps the earlier availability
        // and location.
        componentDetails.put(componentId, new ServerGlimpse.AdvertisementInfo.ComponentDetails(componentId, hardwareTypes,
                old == null ? null : old.getAvailable(), old == null ? null : old.getLocation()));
        return this;
    }

    /** Adds the disk image, or adds the sliver type to the disk image already known by that name. */
    public ServerGlimpseBuilder mergeDiskImage(String name, String url, String description, String version, String os, String sliverType) {
        // Earlier non-null description, OS, URL and version win over the new arguments, while
        // sliver types are united and sorted. Example: merging img with URL u1, no description and
        // sliver type raw, then img with URL u2, description d and sliver type xen, keeps u1,
        // takes d and ends with sliver types raw and xen.
        final ServerGlimpse.AdvertisementInfo.DiskImage old = part().diskImages.get(name);
        final TreeSet<String> sliverTypes = new TreeSet<>();
        if (old != null && old.getSliverTypes() != null)
            sliverTypes.addAll(old.getSliverTypes());
        if (sliverType != null)
            sliverTypes.add(sliverType);
        diskImages.put(name, new ServerGlimpse.AdvertisementInfo.DiskImage(
                old != null && old.getDescription() != null ? old.getDescription() : description, name,
                old != null && old.getOs() != null ? old.getOs() : os,
                old != null && old.getUrl() != null ? old.getUrl() : url,
                old != null && old.getVersion() != null ? old.getVersion() : version, sliverTypes));
        return this;
    }

    /** Like {@link #mergeDiskImage(String, String, String, String, String, String)} for several sliver types. */
    public ServerGlimpseBuilder mergeDiskImage(String name, String url, String description, String version, String os, List<String> sliverTypes) {
        // An empty list still registers the image, with no sliver type; otherwise each sliver type
        // is merged in list order.
        if (sliverTypes.isEmpty())
            mergeDiskImage(name, url, description, version, os, (String) null);
        for (String sliverType : sliverTypes)
            mergeDiskImage(name, url, description, version, os, sliverType);
        return this;
    }

    /** Adds the sliver type, or adds the hardware types to the sliver type already known by that name. */
    public ServerGlimpseBuilder mergeSliverTypeInfo(String sliverType, Collection<String> hardwareTypes, String defaultDiskImage) {
        // Hardware types are united and sorted. Unlike disk images, a non-null new default disk
        // image replaces the earlier one, while a null one keeps it.
        final ServerGlimpse.AdvertisementInfo.SliverTypeInfo old = part().sliverTypeInfos.get(sliverType);
        final TreeSet<String> hw = new TreeSet<>();
        if (old != null && old.getHardwareTypes() != null)
            hw.addAll(old.getHardwareTypes());
        if (hardwareTypes != null)
            hw.addAll(hardwareTypes);
        sliverTypeInfos.put(sliverType, new ServerGlimpse.AdvertisementInfo.SliverTypeInfo(sliverType, hw,
                defaultDiskImage != null ? defaultDiskImage : old == null ? null : old.getDefaultDiskImage()));
        return this;
    }

    /** Hardware types that have no sliver type are kept as sliver type info without sliver type name. */
    public ServerGlimpseBuilder addNoSliverHardwareType(String hardwareType) {
        // The new type comes first, then the earlier ones, and duplicates are kept: adding a, then
        // b, then a again gives [a, b, a].
        final List<String> hw = new ArrayList<>();
        hw.add(hardwareType);
        // The null key is allowed because sliverTypeInfos is a LinkedHashMap.
        final ServerGlimpse.AdvertisementInfo.SliverTypeInfo old = part().sliverTypeInfos.get(null);
        if (old != null && old.getHardwareTypes() != null)
            hw.addAll(old.getHardwareTypes());
        sliverTypeInfos.put(null, new ServerGlimpse.AdvertisementInfo.SliverTypeInfo(null, hw, null));
        return this;
    }

    public ServerGlimpseBuilder addNoSliverHardwareType(Collection<String> hardwareTypes) {
        for (String hw : hardwareTypes)
            addNoSliverHardwareType(hw);
        return this;
    }

    public ServerGlimpseBuilder setCount(AdvertisementCounts.CountedObject object, AdvertisementCounts.CountScope scope, int count) {
        // The key is the object's prefix followed by the scope's suffix; writing the same key
        // again overwrites the count.
        part().counts.put(object.getKeyPrefixName() + scope.getKeySuffixName(), count);
        return this;
    }

    /**
     * Writes two counts, one for the ALL scope and one for the AVAILABLE scope.
     */
    public ServerGlimpseBuilder setCount(AdvertisementCounts.CountedObject object, int total, int available) {
        setCount(object, AdvertisementCounts.CountScope.ALL, total);
        return setCount(object, AdvertisementCounts.CountScope.AVAILABLE, available);
    }

    /** Count for one hardware type, stored under the key {@code hw_<hwType><scope suffix>}. */
    public ServerGlimpseBuilder setHwCount(String hwType, AdvertisementCounts.CountScope scope, int count) {
        part().counts.put("hw_" + hwType + scope.getKeySuffixName(), count);
        return this;
    }

    public ServerGlimpseBuilder setHwCount(String hwType, int total, int available) {
        setHwCount(hwType, AdvertisementCounts.CountScope.ALL, total);
        return setHwCount(hwType, AdvertisementCounts.CountScope.AVAILABLE, available);
    }

    /**
     * A server builder is reduced to an ID_ONLY server on each call; a server object is used as
     * set.
     */
    private Server usedServer() {
        if (serverBuilder != null)
            return serverBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
        return server;
    }

    /**
     * Without parts, the whole object, possibly null, is returned as set. With parts, a new object
     * is made from copies of the lists, while the counts map itself is passed rather than a copy.
     */
    private ServerGlimpse.AdvertisementInfo usedAdvertisementInfo() {
        if (!hasAdvertisementParts)
            return advertisementInfo;
        final ServerGlimpse.AdvertisementInfo res = new ServerGlimpse.AdvertisementInfo(advertisementTimestamp, advertisementResult, rspec,
                new ArrayList<>(sliverTypeInfos.values()), new ArrayList<>(diskImages.values()), new ArrayList<>(componentManagerIds),
                new ArrayList<>(componentDetails.values()), counts);
        res.setHardwareTypeInfo(hardwareTypeInfo);
        return res;
    }

    private ServerGlimpse.HealthInfo usedHealthInfo() {
        // Without health parts, the whole health info, possibly null, is used; otherwise a new one
        // is made from the parts.
        if (!health.set)
            return healthInfo;
        return new ServerGlimpse.HealthInfo(health.timestamp, health.result, health.health, health.explanation, health.explanationFull, health.status);
    }

    @Override
    public ServerGlimpse create() {
        // The maintenance list is passed as held, not copied.
        return new ServerGlimpse(usedAdvertisementInfo(), usedHealthInfo(), usedServer(), maintenance, reputation, uri);
    }

    @Override
    public ServerGlimpse createMinimized(JsonLdObjectsMetaData.Minimization m) {
        // FULL delegates to create(). Any other level keeps advertisement, health, maintenance and
        // reputation only with other properties and the uri only with ids, and always reduces the
        // server to MINIMAL_ID_ONLY.
        if (m == JsonLdObjectsMetaData.Minimization.FULL)
            return create();
        final boolean o = m.includeOtherProperties();
        final Server s = usedServer();
        return new ServerGlimpse(o ? usedAdvertisementInfo() : null, o ? usedHealthInfo() : null,
                s == null ? null : ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, s),
                o ? maintenance : null, o ? reputation : null, m.includeId() ? uri : null);
    }

    /** The same glimpse in the version 1 format (component IDs split in available/unavailable lists). */
    public ServerGlimpse_v1 create_v1() {
        // Built from the full glimpse. The v1 format takes no maintenance, reputation, component
        // details or hardware type info, and its component ids come split by the available and
        // unavailable getters.
        final ServerGlimpse g = create();
        final ServerGlimpse.AdvertisementInfo a = g.getAdvertisementInfo();
        final ServerGlimpse.HealthInfo h = g.getHealthInfo();
        ServerGlimpse_v1.AdvertisementInfo a1 = null;
        if (a != null) {
            final List<ServerGlimpse_v1.AdvertisementInfo.SliverTypeInfo> sti = new ArrayList<>();
            if (a.getSliverTypeInfo() != null)
                for (ServerGlimpse.AdvertisementInfo.SliverTypeInfo s : a.getSliverTypeInfo())
                    sti.add(new ServerGlimpse_v1.AdvertisementInfo.SliverTypeInfo(s.getSliverType(), s.getHardwareTypes(), s.getDefaultDiskImage()));
            final List<ServerGlimpse_v1.AdvertisementInfo.DiskImage> di = new ArrayList<>();
            if (a.getDiskImages() != null)
                for (ServerGlimpse.AdvertisementInfo.DiskImage d : a.getDiskImages())
                    di.add(new ServerGlimpse_v1.AdvertisementInfo.DiskImage(d.getDescription(), d.getName(), d.getOs(), d.getUrl(), d.getVersion(), d.getSliverTypes()));
            a1 = new ServerGlimpse_v1.AdvertisementInfo(a.getTimestamp(), a.getResult(), a.getRspec(), sti, di, a.getComponentManagerIds(),
                    a.getAvailableComponentIds(), a.getUnavailableComponentIds(), a.getCounts());
        }
        final ServerGlimpse_v1.HealthInfo h1 = h == null ? null : new ServerGlimpse_v1.HealthInfo(h.getTimestamp(), h.getResult(), h.getHealth(),
                h.getHealthExplanation(), h.getHealthExplanationFull(), h.getStatus());
        return new ServerGlimpse_v1(a1, h1, g.getServer(), g.getUri());
    }

    /**
     * Creates one glimpse per builder, in the collection's iteration order.
     */
    public static List<ServerGlimpse> createAll(Collection<ServerGlimpseBuilder> builders) {
        final List<ServerGlimpse> res = new ArrayList<>();
        for (ServerGlimpseBuilder b : builders)
            res.add(b.create());
        return res;
    }
}
