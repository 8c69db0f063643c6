/*
 * Immutable Jackson value with three optional lists: GTS location strings, external domains and
 * VLAN entries that map a GTS external domain to a testbed URN. It is read through the
 * @JsonCreator constructor, and any incoming "@context" or "@type" key is ignored. Output always
 * carries a constant "@type" of "GtsConfig" from getClassName, and null lists are omitted. The two
 * nested value classes follow the same pattern, and all three compare field by field.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

/**
 * GTS settings of a GUI config set: the GTS locations, the external domains (location + port) and
 * which GTS external domain is reached through which testbed VLAN (by URN).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(value = {"@context", "@type"}, allowGetters = true)
public class GtsConfig {
    // Plain location strings; nothing here checks them against the external domains.
    private final List<String> locations;
    private final List<ExternalDomain> externalDomains;
    // Entries that map a GTS external domain to a testbed VLAN URN.
    private final List<VlanInfo> gtsToFed4FIREVlans;

    // The lists are stored as passed, without copying; any of them may be null and is then left
    // out of the JSON.
    @JsonCreator
    public GtsConfig(@JsonProperty("locations") List<String> locations,
                     @JsonProperty("externalDomains") List<ExternalDomain> externalDomains,
                     @JsonProperty("gtsToFed4FIREVlans") List<VlanInfo> gtsToFed4FIREVlans) {
        this.locations = locations;
        this.externalDomains = externalDomains;
        this.gtsToFed4FIREVlans = gtsToFed4FIREVlans;
    }

    // Because allowGetters is true, this getter is still written even though "@type" is ignored on
    // input, so a read/write round trip keeps the tag.
    @JsonProperty("@type")
    public String getClassName() { return "GtsConfig"; }

    @JsonProperty
    public List<String> getLocations() { return locations; }

    @JsonProperty
    public List<ExternalDomain> getExternalDomains() { return externalDomains; }

    // Explicit name so the key written matches the one the constructor reads.
    @JsonProperty("gtsToFed4FIREVlans")
    public List<VlanInfo> getGtsToFed4FIREVlans() { return gtsToFed4FIREVlans; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof lets a subclass instance compare equal to a GtsConfig with the same lists.
        if (!(o instanceof GtsConfig)) return false;
        GtsConfig g = (GtsConfig) o;
        // Lists are compared with List.equals, so the same entries in a different order are not
        // equal.
        return Objects.equals(locations, g.locations) && Objects.equals(externalDomains, g.externalDomains)
                && Objects.equals(gtsToFed4FIREVlans, g.gtsToFed4FIREVlans);
    }

    @Override
    public int hashCode() { return Objects.hash(locations, externalDomains, gtsToFed4FIREVlans); }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ExternalDomain {
        private final String id, location, port, name, description;

        @JsonCreator
        public ExternalDomain(@JsonProperty("id") String id, @JsonProperty("location") String location, @JsonProperty("port") String port,
                              @JsonProperty("name") String name, @JsonProperty("description") String description) {
            this.id = id;
            this.location = location;
            this.port = port;
            this.name = name;
            this.description = description;
        }

        @JsonProperty public String getId() { return id; }
        @JsonProperty public String getLocation() { return location; }
        @JsonProperty public String getPort() { return port; }
        @JsonProperty public String getName() { return name; }
        @JsonProperty public String getDescription() { return description; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ExternalDomain)) return false;
            ExternalDomain e = (ExternalDomain) o;
            return Objects.equals(id, e.id) && Objects.equals(location, e.location) && Objects.equals(port, e.port)
                    && Objects.equals(name, e.name) && Objects.equals(description, e.description);
        }

        @Override
        public int hashCode() { return Objects.hash(id, location, port, name, description); }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class VlanInfo {
        private final String id, gtsExternalDomain, urn;

        @JsonCreator
        public VlanInfo(@JsonProperty("id") String id, @JsonProperty("gtsExternalDomain") String gtsExternalDomain, @JsonProperty("urn") String urn) {
            this.id = id;
            this.gtsExternalDomain = gtsExternalDomain;
            this.urn = urn;
        }

        @JsonProperty public String getId() { return id; }
        @JsonProperty public String getGtsExternalDomain() { return gtsExternalDomain; }
        @JsonProperty public String getUrn() { return urn; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof VlanInfo)) return false;
            VlanInfo v = (VlanInfo) o;
            // All three fields must match, so two entries for the same URN with different ids are
            // not equal.
            return Objects.equals(id, v.id) && Objects.equals(gtsExternalDomain, v.gtsExternalDomain) && Objects.equals(urn, v.urn);
        }

        @Override
        public int hashCode() { return Objects.hash(id, gtsExternalDomain, urn); }
    }
}
