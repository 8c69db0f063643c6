package be.zalbera.ilabt.jfed.lowlevel;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * The APIs a server can offer, and lookups of a server's services by API name and version.
 * The API ids are the values of the "api" field of a service in the testbed directory.
 */
public final class ApiInfo {
    private ApiInfo() {
    }

    public enum ApiName {
        GENI_AM("Geni.AM"),
        GENI_CH_SA("Geni.SA"),
        GENI_CH_MA("Geni.MA"),
        PROTOGENI_SA("ProtoGeni.SA"),
        GENI_SCS("SCS"),
        GTS_API("GTS"),
        SLA_COLLECTOR("SLA.Collector"),
        REPUTATION_SERVICE("Fed4Fire.ReputationService"),
        GENERIC_HTTPS_CLIENTAUTH("HttpsClientAuth");

        private final String id;

        ApiName(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /** The ApiName with this id (case insensitive), or null. */
        @Nullable
        public static ApiName fromId(@Nullable String id) {
            for (ApiName n : values())
                if (n.id.equalsIgnoreCase(id)) return n;
            return null;
        }
    }

    /** One version of one API. */
    public static class Api {
        private final ApiName name;
        private final int version;

        public Api(ApiName name, int version) {
            this.name = name;
            this.version = version;
        }

        public ApiName getName() {
            return name;
        }

        public int getVersion() {
            return version;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Api)) return false;
            Api api = (Api) o;
            return version == api.version && name == api.name;
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, version);
        }

        @Override
        public String toString() {
            return name.getId() + " v" + version;
        }
    }

    private static boolean matches(Service service, ApiName apiName, @Nullable Integer version) {
        if (service.getApi() == null || !service.getApi().equalsIgnoreCase(apiName.getId())) return false;
        if (version == null) return true;
        try {
            return service.getApiVersion() != null && Double.parseDouble(service.getApiVersion().trim()) == version;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The first service of the server with this API (any version if version is null), or null. */
    @Nullable
    public static Service findService(@Nullable Server server, ApiName apiName, @Nullable Integer version) {
        if (server == null || server.getServices() == null) return null;
        for (Service service : server.getServices())
            if (matches(service, apiName, version)) return service;
        return null;
    }

    public static boolean hasService(@Nullable Server server, ApiName apiName, int version) {
        return findService(server, apiName, version) != null;
    }

    public static boolean hasService(@Nullable Server server, ApiName apiName) {
        return findService(server, apiName, null) != null;
    }

    /** The URL of the server's service with this API and version, or null if it has none. */
    @Nullable
    public static URL findUrl(@Nullable Server server, ApiName apiName, int version) {
        final Service service = findService(server, apiName, version);
        if (service == null || service.getUrl() == null) return null;
        try {
            return new URL(service.getUrl());
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Invalid URL \"" + service.getUrl() + "\" for " + apiName + " v" + version + " at " + server.getName(), e);
        }
    }

    @Nullable
    public static URL findUrl(@Nullable Server server, Api api) {
        return findUrl(server, api.getName(), api.getVersion());
    }

    /** The default component manager URN of each server, in order. */
    public static List<String> getDefaultComponentManagerForEach(Collection<Server> servers) {
        return servers.stream().map(Server::getDefaultComponentManagerUrn).collect(Collectors.toList());
    }
}
