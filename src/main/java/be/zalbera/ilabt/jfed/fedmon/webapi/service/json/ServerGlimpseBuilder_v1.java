/*
 * Builds ServerGlimpse_v1 objects, either empty or seeded from an existing glimpse's advertisement
 * info, health info and server. The uri it passes on is an inherited field of
 * ForeignIdObjectBuilder. create() passes all four values to the glimpse constructor unchanged,
 * while createMinimized() drops or shrinks them according to a JsonLdObjectsMetaData.Minimization.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.ForeignIdObjectBuilder;

/**
 * Copies a {@link ServerGlimpse_v1} (only its URI can be changed).
 */
@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = ServerGlimpse_v1.class)
public class ServerGlimpseBuilder_v1 extends ForeignIdObjectBuilder<ServerGlimpse_v1, ServerGlimpseBuilder_v1> {
    private ServerGlimpse_v1.AdvertisementInfo advertisementInfo;
    private ServerGlimpse_v1.HealthInfo healthInfo;
    private Server server;

    public ServerGlimpseBuilder_v1() { }

    /**
     * The fields take whatever the getters of orig return, so the new builder starts out equal to
     * orig.
     */
    public ServerGlimpseBuilder_v1(ServerGlimpse_v1 orig) {
        super(orig);
        advertisementInfo = orig.getAdvertisementInfo();
        healthInfo = orig.getHealthInfo();
        server = orig.getServer();
    }

    /**
     * Returns null when no server is set, so a builder made with the no-argument constructor never
     * fails here.
     */
    public Integer getServerId() { return server == null ? null : server.getId(); }

    @Override
    public ServerGlimpse_v1 create() {
        return new ServerGlimpse_v1(advertisementInfo, healthInfo, server, uri);
    }

    @Override
    public ServerGlimpse_v1 createMinimized(JsonLdObjectsMetaData.Minimization m) {
        // FULL skips all trimming and gives the same result as create().
        if (m == JsonLdObjectsMetaData.Minimization.FULL)
            return create();
        // The server is always reduced to its id-only form, even when other properties are kept.
        // For example, a minimization whose includeId() is true and includeOtherProperties() is
        // false yields a glimpse with the uri and an id-only server, but no advertisement or
        // health info.
        return new ServerGlimpse_v1(m.includeOtherProperties() ? advertisementInfo : null, m.includeOtherProperties() ? healthInfo : null,
                server == null ? null : ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, server), m.includeId() ? uri : null);
    }
}
