/*
 * Immutable JSON-LD value for a proxy entry, holding an integer id, five string properties and an
 * @id URI, which Jackson reads through the annotated constructor and writes through the getters.
 * On output the class-level NON_NULL rule drops every null field, so the copies ProxyBuilder makes
 * with some fields blanked serialize to shorter JSON. The @type value is written from the runtime
 * simple class name and checked on input by a private setter, and incoming @context is ignored.
 * Equality and hashing cover all seven fields, while toString prints a pretty JSON form of a
 * minimized copy.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjects.JsonLdObjectInfo(pathName = "proxy",
                  builderClass = ProxyBuilder.class)
public class Proxy implements JsonLdObjects.LdObjectWithId<Integer> {
    private static final Logger LOG = LoggerFactory.getLogger(Proxy.class);

    private final Integer id;
    private final String name;
    private final String type;
    private final String hostname;
    private final String portRange;
    private final String hostKey;

    private final URI uri;

    /**
     * The constructor is package-private, so outside this package instances come from Jackson or
     * ProxyBuilder. Each argument is stored as given, and any of them may be null.
     */
    @JsonCreator
    Proxy(
            @JsonProperty(value = "id") Integer id,
            @JsonProperty(value = "name") String name,
            @JsonProperty(value = "type") String type,
            @JsonProperty(value = "hostname") String hostname,
            @JsonProperty(value = "portRange") String portRange,
            @JsonProperty(value = "hostKey") String hostKey,
            @JsonProperty(value = "@id") URI uri
    ) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.hostname = hostname;
        this.portRange = portRange;
        this.hostKey = hostKey;
        this.uri = uri;
    }

    @Override
    @JsonProperty
    public Integer getId() {
        return id;
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    @JsonProperty
    public String getType() {
        return type;
    }

    @JsonProperty
    public String getHostname() {
        return hostname;
    }

    @JsonProperty
    public String getPortRange() {
        return portRange;
    }

    @JsonProperty
    public String getHostKey() {
        return hostKey;
    }

    @Override
    @JsonProperty(value = "@id")
    public URI getUri() {
        return uri;
    }

    @Override
    public boolean getSerializeAsEmbeddedObject() {
        return true;
    }

    @JsonProperty(value = "@type")
    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    // only accepts this class's own simple name as @type
    @JsonProperty(value = "@type")
    private void setClassName(String className) {
        // Jackson calls this only when the input has an @type key. A different value, or a null
        // one, throws IllegalArgumentException and aborts the read, while input with no @type is
        // accepted.
        if (! getClass().getSimpleName().equals(className)) {
            throw new IllegalArgumentException("@type must be " + getClass().getSimpleName());
        }
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Classes must match exactly, so an instance of a subclass never equals a Proxy.
        if (o == null || getClass() != o.getClass()) return false;

        Proxy proxy = (Proxy) o;

        // Each field is compared null-safely: two nulls count as equal, but null against a value
        // does not.
        if (hostKey != null ? !hostKey.equals(proxy.hostKey) : proxy.hostKey != null) return false;
        if (hostname != null ? !hostname.equals(proxy.hostname) : proxy.hostname != null) return false;
        if (id != null ? !id.equals(proxy.id) : proxy.id != null) return false;
        if (name != null ? !name.equals(proxy.name) : proxy.name != null) return false;
        if (portRange != null ? !portRange.equals(proxy.portRange) : proxy.portRange != null) return false;
        if (type != null ? !type.equals(proxy.type) : proxy.type != null) return false;
        if (uri != null ? !uri.equals(proxy.uri) : proxy.uri != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Int arithmetic wraps on overflow. For example, with only id 5 set, the six later steps
        // each multiply by 31 and add 0, giving 5 × 887503681 = 4437518405, which wraps to
        // 142551109.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (hostname != null ? hostname.hashCode() : 0);
        result = 31 * result + (portRange != null ? portRange.hashCode() : 0);
        result = 31 * result + (hostKey != null ? hostKey.hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()  {
        // A fresh ObjectMapper is built on every call, so no mapper state carries over between
        // calls.
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Serializes a copy minimized with FULL_WITH_LINK_IDS rather than this object itself,
            // and NON_NULL then omits whatever that copy leaves null.
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(ProxyBuilder.minimize(JsonLdObjects.Minimization.FULL_WITH_LINK_IDS, this));
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting " + getClass().getSimpleName() + " " + id + " to JSON", e);
            return "Exception converting " + getClass().getSimpleName() + " " + id + " to JSON: " + e.getMessage();
        }
    }
}
