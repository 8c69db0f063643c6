/*
 * Models a proxy as an immutable JSON-LD object that Jackson can read and write. Jackson builds it
 * through the annotated constructor, which delegates to the package-access constructor that
 * ProxyBuilder also uses, while id and uri are handed to the superclass. equals and hashCode
 * compare those two inherited values alongside the six string fields. transformUsername shortens a
 * user name and can insert it into usernamePattern. toString prints pretty JSON of a copy
 * minimized through ProxyBuilder.minimize.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Immutable POJO for a Proxy
 */
@JsonInclude(JsonInclude.Include.NON_NULL) // do not serialize null values
@JsonIgnoreProperties("@context") // ignore the jsonld @context property
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "proxy",
        builderClass = ProxyBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
        idType = JsonLdObjectsMetaData.IdType.PRIMARY
)
public class Proxy extends PrimaryIdObject<Integer> {
    private static final Logger LOG = LoggerFactory.getLogger(Proxy.class);

    /**
     * Any of these six strings may be null; the class-level NON_NULL setting then leaves that
     * property out of the serialized JSON.
     */
    private final String name;
    private final String type;
    private final String hostname;
    private final String portRange;
    private final String hostKey;
    private final String usernamePattern;

    @JsonCreator
    Proxy(
            @JsonProperty("id") Integer id,
            @JsonProperty("name") String name,
            @JsonProperty("type") String type,
            @JsonProperty("hostname") String hostname,
            @JsonProperty("portRange") String portRange,
            @JsonProperty("hostKey") String hostKey,
            @JsonProperty("usernamePattern") String usernamePattern,
            @JsonProperty("@id") URI uri
    ) {
        // On the Jackson path the embedded-object flag is not read from the JSON; it comes from
        // JsonLdObjectsMetaData instead.
        this(id, name, type, hostname, portRange, hostKey, usernamePattern, uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    //package-access: construct with builder class
    Proxy(Integer id, String name, String type, String hostname, String portRange,
                 String hostKey,
                 String usernamePattern,
                 URI uri, boolean serializeAsEmbeddedObject) {
        super(id, uri, serializeAsEmbeddedObject);
        this.name = name;
        this.type = type;
        this.hostname = hostname;
        this.portRange = portRange;
        this.hostKey = hostKey;
        this.usernamePattern = usernamePattern;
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

    @JsonProperty
    public String getUsernamePattern() {
        return usernamePattern;
    }

    @JsonIgnore
    public String transformUsername(@Nonnull String origUsername) {
        // A null pattern, or one made only of whitespace, means no pattern, so the caller gets
        // just the shortened name.
        if (usernamePattern==null || usernamePattern.trim().isEmpty()) {
            return limitUsername(origUsername); //default is short username
        } else {
            // Pattern.quote makes "%u" a literal placeholder, and every occurrence is replaced.
            // For example, pattern "proxy_%u" with "John_Smith_X" gives "proxy_johnsmit".
            return usernamePattern.replaceAll(Pattern.quote("%u"), limitUsername(origUsername));
        }
    }

    @JsonIgnore
    public static String limitUsername(String username) {
        // Short names are returned untouched, keeping case and separators, so "Jo_Doe" stays
        // "Jo_Doe"; null also passes through.
        if (username==null || username.length()<=8)
            return username;

        // Underscores, spaces and hyphens are removed and the result is lowercased. This can
        // already bring it to eight characters or fewer, for example "ab-cd-ef-g" (10) becomes
        // "abcdefg" (7).
        String shortUsername = username.replaceAll("[_ -]","").toLowerCase();
        if (shortUsername.length()>8) {
            // Otherwise the name is cut to its first eight characters, so "JohnSmithX" becomes
            // "johnsmit".
            shortUsername = shortUsername.substring(0,8);
        }
        return shortUsername;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class must match, so an instance of a subclass is never equal to a Proxy.
        if (o == null || getClass() != o.getClass()) return false;

        Proxy proxy = (Proxy) o;

        // The inherited id and uri are compared too, so two proxies with the same settings but
        // different ids are not equal.
        if (hostKey != null ? !hostKey.equals(proxy.hostKey) : proxy.hostKey != null) return false;
        if (hostname != null ? !hostname.equals(proxy.hostname) : proxy.hostname != null) return false;
        if (id != null ? !id.equals(proxy.id) : proxy.id != null) return false;
        if (name != null ? !name.equals(proxy.name) : proxy.name != null) return false;
        if (portRange != null ? !portRange.equals(proxy.portRange) : proxy.portRange != null) return false;
        if (usernamePattern != null ? !usernamePattern.equals(proxy.usernamePattern) : proxy.usernamePattern != null) return false;
        if (type != null ? !type.equals(proxy.type) : proxy.type != null) return false;
        if (uri != null ? !uri.equals(proxy.uri) : proxy.uri != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, keeping the two consistent.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (hostname != null ? hostname.hashCode() : 0);
        result = 31 * result + (portRange != null ? portRange.hashCode() : 0);
        result = 31 * result + (usernamePattern != null ? usernamePattern.hashCode() : 0);
        result = 31 * result + (hostKey != null ? hostKey.hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // A new ObjectMapper is created on each call. The object is first minimized with
        // FULL_WITH_MINIMAL_LINK_IDS and then pretty-printed.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(
                    ProxyBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS, this)
            );
        } catch (JsonProcessingException e) {
            // On failure the error is logged and returned as text instead of being thrown, so
            // toString itself never fails on serialization errors.
            final String errStr = "Exception converting " + getClass().getSimpleName() + " " + id + " to JSON";
            LOG.error(errStr, e);
            return errStr + ": " + e.getMessage();
        }
    }

}
