package be.zalbera.ilabt.jfed.lowlevel.authority;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Proxy;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The older view of an authority (a testbed server): name, URN, type, special cases and the SSH proxies
 * that can be used to reach it. Backed by a {@link Server} of the testbed directory.
 */
public class SfaAuthority {
    /** Behaviour particular to some authorities; each matches a server flag. */
    public enum SpecialCase {
        SUPPORTS_EXT_USER_DISK_IMAGE_OPS(Server.Flag.featurePoaExtDiskImageOps),
        SUPPORTS_RESERVATIONS_NITOS(Server.Flag.featureReservationsNitos),
        SUPPORTS_RESERVATIONS_GENI(Server.Flag.featureReservationsGeni),
        SUPPORTS_STITCHING(Server.Flag.featureStitching);

        private final Server.Flag flag;

        SpecialCase(Server.Flag flag) {
            this.flag = flag;
        }

        public Server.Flag getFlag() {
            return flag;
        }
    }

    /** An SSH proxy (jump host) of the authority. */
    public static class ProxyInfo {
        private final String hostname;
        private final String portRange;
        private final String hostKey;

        public ProxyInfo(String hostname, String portRange, String hostKey) {
            this.hostname = hostname;
            this.portRange = portRange;
            this.hostKey = hostKey;
        }

        public String getHostname() {
            return hostname;
        }

        /** The ports of the proxy, for example "22" or "22-24". */
        public String getPortRange() {
            return portRange;
        }

        public String getHostKey() {
            return hostKey;
        }
    }

    private final Server server;

    public SfaAuthority(@Nonnull Server server) {
        this.server = Objects.requireNonNull(server);
    }

    public Server getServer() {
        return server;
    }

    public String getName() {
        return server.getName();
    }

    /** The human readable name of the authority (its testbed's long name, else its name). */
    public String getHrn() {
        return server.getTestbed() != null && server.getTestbed().getLongName() != null
                ? server.getTestbed().getLongName() : server.getName();
    }

    @Nullable
    public String getUrn() {
        return server.getDefaultComponentManagerUrn();
    }

    /** The name part of the authority URN (for example "cm" in "urn:publicid:IDN+example.com+authority+cm"). */
    @Nullable
    public String getNameForUrn() {
        return server.getDefaultComponentManagerAsGeniUrn() == null ? null : server.getDefaultComponentManagerAsGeniUrn().getResourceName();
    }

    public boolean isType(String type) {
        return server.isServerType(type);
    }

    /** False for fake (edge VLAN) authorities, which have no real server. */
    public boolean isReal() {
        return !server.isEdgeVlan();
    }

    public boolean hasSpecialCase(SpecialCase specialCase) {
        return server.hasFlag(specialCase.getFlag());
    }

    @Nonnull
    public List<ProxyInfo> getProxies() {
        if (server.getTestbed() == null || server.getTestbed().getProxies() == null) return Collections.emptyList();
        final List<ProxyInfo> res = new ArrayList<>();
        for (Proxy p : server.getTestbed().getProxies())
            res.add(new ProxyInfo(p.getHostname(), p.getPortRange(), p.getHostKey()));
        return res;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof SfaAuthority && server.equals(((SfaAuthority) o).server));
    }

    @Override
    public int hashCode() {
        return server.hashCode();
    }

    @Override
    public String toString() {
        return "SfaAuthority{" + getName() + ", " + getUrn() + "}";
    }
}
