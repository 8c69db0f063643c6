/*
 * Holds a user's URN, a list of extra strings and a VersionInfo as an immutable value. Jackson
 * builds it through the annotated constructor and writes it back as JSON, leaving out null fields
 * and ignoring an incoming "@context". getQueryParameters flattens the same data, including the
 * nested VersionInfo fields, into a flat name-to-value map, while equals, hashCode and toString
 * all work over the three fields.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName="userinfo",
        builderClass=UserInfoBuilder.class,
        uriType= JsonLdObjectsMetaData.UriType.NONE,
        idType= JsonLdObjectsMetaData.IdType.NONE
)
public class UserInfo extends BasicLdObject {
    private final static Logger LOG = LoggerFactory.getLogger(UserInfo.class);

    private final String urn;
    private final List<String> extra;
    private final VersionInfo version;

    /**
     * Jackson passes null for any property missing from the input, so each field may be null.
     */
    @JsonCreator
    UserInfo(@JsonProperty("urn") String urn,
             @JsonProperty("extra") List<String> extra,
             @JsonProperty("version") VersionInfo version)  {
        this.urn = urn;
        // Wraps a non-null list in a read-only view so callers of getExtra cannot change it; null
        // stays null, so the field is still dropped from JSON output.
        this.extra = (extra == null) ? extra : Collections.unmodifiableList(extra);
        this.version = version;
    }

    @JsonProperty
    public String getUrn() {
        return urn;
    }

    @JsonProperty
    public List<String> getExtra() {
        return extra;
    }

    @JsonProperty
    public VersionInfo getVersion() {
        return version;
    }

    @JsonIgnore
    public Map<String,Object> getQueryParameters() {
        // Only non-null values are added, and an empty extra list is skipped, so absent data
        // produces no key at all. Example: urn "u", extra ["a","b"] and a version with only os
        // "Linux" give {userurn=u, extra=a,b, version-os=Linux}; being a HashMap, the result keeps
        // no key order.
        Map<String,Object> res = new HashMap<>();
        if (getUrn() != null)
            res.put("userurn",getUrn());
        if (getExtra() != null && ! getExtra().isEmpty())
            res.put("extra", String.join(",", getExtra()));
        if (getVersion() != null) {
            VersionInfo version = getVersion();
            if (version.getArch() != null)
                res.put("version-arch", version.getArch());
            if (version.getJava() != null)
                res.put("version-java", version.getJava());
            if (version.getJavaVendor() != null)
                res.put("version-java-vendor", version.getJavaVendor());
            if (version.getJavaSpec() != null)
                res.put("version-java-spec", version.getJavaSpec());
            if (version.getjFed() != null)
                res.put("version-jfed", version.getjFed());
            if (version.getOs() != null)
                res.put("version-os", version.getOs());
        }
        return res;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserInfo userInfo = (UserInfo) o;

        // Null-aware comparison of all three fields, the same fields that hashCode combines.
        if (extra != null ? !extra.equals(userInfo.extra) : userInfo.extra != null) return false;
        if (urn != null ? !urn.equals(userInfo.urn) : userInfo.urn != null) return false;
        return !(version != null ? !version.equals(userInfo.version) : userInfo.version != null);

    }

    @Override
    public int hashCode() {
        int result = urn != null ? urn.hashCode() : 0;
        result = 31 * result + (extra != null ? extra.hashCode() : 0);
        result = 31 * result + (version != null ? version.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Pretty-prints the getters as JSON; a JsonProcessingException is logged and turned into
        // an error text instead of being thrown.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting UserInfo to JSON", e);
            return "Exception converting UserInfo to JSON: "+e.getMessage();
        }
    }
}
