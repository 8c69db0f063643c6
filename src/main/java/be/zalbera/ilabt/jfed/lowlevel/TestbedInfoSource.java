package be.zalbera.ilabt.jfed.lowlevel;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * The testbed directory: all known testbeds, their servers and the services (API URLs) of those servers,
 * with lookups by id, URL and URN.
 */
public class TestbedInfoSource {
    /** Which servers may match a URN whose authority has a sub-authority (or lacks one). */
    public enum SubAuthMatchAllowed {
        /** Only a server with exactly the same authority (sub-authority included). */
        EXACT,
        /** Also the server of the top-level authority. */
        ALLOW_TOPLEVEL,
        /** Also the top-level authority and servers of other sub-authorities of the same top-level authority. */
        ALLOW_OTHER_SUBAUTHORITY
    }

    /** Which server is returned when both an exact sub-authority and the top-level authority match. */
    public enum SubAuthMatchPreference {
        PREFER_EXACT_SUBAUTHORITY, PREFER_TOPLEVEL
    }

    private final List<Testbed> testbeds;
    private final List<Server> servers = new ArrayList<>();

    public TestbedInfoSource(Collection<Testbed> testbeds) {
        this.testbeds = Collections.unmodifiableList(new ArrayList<>(testbeds));
        for (Testbed testbed : testbeds)
            if (testbed.getServers() != null) servers.addAll(testbed.getServers());
    }

    public List<Testbed> getTestbeds() {
        return testbeds;
    }

    public List<Server> getServers() {
        return Collections.unmodifiableList(servers);
    }

    public int getServiceCount() {
        return servers.stream().mapToInt(s -> s.getServices() == null ? 0 : s.getServices().size()).sum();
    }

    @Nullable
    public Testbed getTestbedById(@Nullable String id) {
        return testbeds.stream().filter(t -> Objects.equals(t.getId(), id)).findFirst().orElse(null);
    }

    @Nullable
    public Server getServerById(@Nullable Integer id) {
        return servers.stream().filter(s -> Objects.equals(s.getId(), id)).findFirst().orElse(null);
    }

    @Nullable
    public Service getServiceById(@Nullable Integer id) {
        for (Server server : servers)
            if (server.getServices() != null)
                for (Service service : server.getServices())
                    if (Objects.equals(service.getId(), id)) return service;
        return null;
    }

    /** The server with a service at this URL (or with this base URL), or null. Trailing slashes are ignored. */
    @Nullable
    public Server getServerByUrl(@Nullable String url) {
        if (url == null) return null;
        final String u = stripSlash(url);
        for (Server server : servers) {
            if (server.getServices() != null)
                for (Service service : server.getServices())
                    if (service.getUrl() != null && stripSlash(service.getUrl()).equalsIgnoreCase(u)) return server;
        }
        for (Server server : servers)
            if (server.getBaseUrl() != null && stripSlash(server.getBaseUrl()).equalsIgnoreCase(u)) return server;
        return null;
    }

    private static String stripSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** The server whose default component manager URN or one of whose service URNs is this URN, or null. */
    @Nullable
    public Server getByUrnExact(@Nullable String urn) {
        if (urn == null) return null;
        for (Server server : servers)
            if (urn.equalsIgnoreCase(server.getDefaultComponentManagerUrn())) return server;
        for (Server server : servers)
            if (server.getServices() != null)
                for (Service service : server.getServices())
                    if (urn.equalsIgnoreCase(service.getUrn())) return server;
        return null;
    }

    @Nullable
    public Server getByUrnExact(@Nullable GeniUrn urn) {
        return urn == null ? null : getByUrnExact(urn.getValue());
    }

    /**
     * The server of the authority of any URN (user, slice, sliver, authority...): first an exact URN match,
     * then the server whose URN authority (sub-authority included) is the URN's authority. Null if none.
     */
    @Nullable
    public Server getFromAnyUrnExact(@Nullable String urn) {
        final Server exact = getByUrnExact(urn);
        if (exact != null) return exact;
        final GeniUrn geniUrn = GeniUrn.parse(urn);
        return geniUrn == null ? null : findByAuthority(geniUrn.getEncodedTopLevelAuthority());
    }

    @Nullable
    public Server getFromAnyUrnExact(@Nullable GeniUrn urn) {
        return urn == null ? null : getFromAnyUrnExact(urn.getValue());
    }

    @Nullable
    private Server findByAuthority(String encodedAuthority) {
        for (Server server : servers)
            if (encodedAuthority.equalsIgnoreCase(authorityOf(server))) return server;
        return null;
    }

    @Nullable
    private static String authorityOf(Server server) {
        if (server.getUrnTld() != null) return server.getUrnTld();
        final GeniUrn cm = GeniUrn.parse(server.getDefaultComponentManagerUrn());
        return cm == null ? null : cm.getEncodedTopLevelAuthority();
    }

    /**
     * The server for the authority of this URN, allowing a match on the top-level authority or on other
     * sub-authorities as given. Null if none.
     */
    @Nullable
    public Server getByUrn(@Nullable String urn, SubAuthMatchAllowed allowed, SubAuthMatchPreference preference) {
        final Server exactUrn = getByUrnExact(urn);
        if (exactUrn != null) return exactUrn;
        final GeniUrn geniUrn = GeniUrn.parse(urn);
        if (geniUrn == null) return null;
        final Server exact = findByAuthority(geniUrn.getEncodedTopLevelAuthority());
        if (allowed == SubAuthMatchAllowed.EXACT) return exact;
        final String topLevel = geniUrn.getEncodedTopLevelAuthority_withoutSubAuth();
        final Server top = geniUrn.hasSubAuthority() ? findByAuthority(topLevel) : null;
        Server res = preference == SubAuthMatchPreference.PREFER_TOPLEVEL
                ? (top != null ? top : exact)
                : (exact != null ? exact : top);
        if (res != null || allowed != SubAuthMatchAllowed.ALLOW_OTHER_SUBAUTHORITY) return res;
        for (Server server : servers) {
            final String auth = authorityOf(server);
            if (auth != null && auth.toLowerCase().startsWith(topLevel.toLowerCase() + ":")) return server;
        }
        return null;
    }

    @Nullable
    public Server getByUrn(@Nullable GeniUrn urn, SubAuthMatchAllowed allowed, SubAuthMatchPreference preference) {
        return urn == null ? null : getByUrn(urn.getValue(), allowed, preference);
    }
}
