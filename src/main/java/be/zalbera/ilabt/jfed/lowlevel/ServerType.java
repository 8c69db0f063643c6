/*
 * Pairs a server role from a fixed enum with an API version string, as an immutable value whose
 * equality and hash cover both parts, so instances can serve as map keys or set members. The int
 * constructor stores the version as its decimal text, so new ServerType(AM, 3) equals new
 * ServerType(AM, "3").
 */
package be.zalbera.ilabt.jfed.lowlevel;

import java.util.Objects;

/**
 * The role a server plays (aggregate manager, slice authority, ...) and the version of the API it offers
 * for that role.
 */
public class ServerType {
    public enum GeniServerRole {
        AM, SCS, GENI_CH, GENI_CH_SA, GENI_CH_MA, PROTOGENI_SA, PROTOGENI_CH, Fedmon, REPUTATION_SERVICE,
        ReservationCalendarPage, SLA_COLLECTOR, OCCI, GTS_REST, PlanetLabSliceRegistry
    }

    private final GeniServerRole role;
    private final String version;

    public ServerType(GeniServerRole role, String version) {
        // The role may not be null, but the version may, and equals treats two null versions as
        // equal.
        this.role = Objects.requireNonNull(role);
        this.version = version;
    }

    public ServerType(GeniServerRole role, int version) {
        this(role, Integer.toString(version));
    }

    public GeniServerRole getRole() {
        return role;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ServerType)) return false;
        ServerType that = (ServerType) o;
        return role == that.role && Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(role, version);
    }

    @Override
    public String toString() {
        return role + " v" + version;
    }
}
