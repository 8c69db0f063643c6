/*
 * Carries the client's user URN, free-form extra entries and version details as a JSON-LD object
 * with no id or URI. It is built by UserInfoBuilder or read by Jackson through the annotated
 * constructor. The same data can leave as pretty-printed JSON via toString or getAsJsonString, or
 * as a flat map of query parameters from getQueryParameters. Null fields are left out of JSON by
 * the class-level NON_NULL rule.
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

import io.dropwizard.jackson.Jackson;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({ "@context" })
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "userinfo", builderClass = UserInfoBuilder.class, uriType = JsonLdObjectsMetaData.UriType.NONE, idType = JsonLdObjectsMetaData.IdType.NONE)
public class UserInfo extends BasicLdObject {
    private static final Logger LOG = LoggerFactory.getLogger(UserInfo.class);

    private final String urn;
    private final List<String> extra;
    private final VersionInfo version;

    @JsonCreator
    UserInfo(
            @JsonProperty(value = "urn") String urn,
            @JsonProperty(value = "extra") List<String> extra,
            @JsonProperty(value = "version") VersionInfo version) {
        this.urn = urn;
        // Wraps rather than copies: the list stays backed by the caller's list, so later changes
        // there, such as addExtra on the builder that supplied it, show through here.
        this.extra = extra == null ? extra : Collections.unmodifiableList(extra);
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

    // Only non-null values get a key, with version fields under keys prefixed "version-"; the
    // result is a new HashMap with no defined order.
    @JsonIgnore
    public Map<String, Object> getQueryParameters() {
        Map<String, Object> res = new HashMap<>();
        if (getUrn() != null)
            res.put("userurn", getUrn());
        // An empty list is dropped here although JSON would still write it as []; entries are
        // joined with commas, e.g. ["a", "b"] becomes "a,b".
        if (getExtra() != null && !getExtra().isEmpty()) {
            res.put("extra", String.join(",", getExtra()));
        }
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
        if (this == o)
            return true;
        // Uses getClass rather than instanceof, so an instance of a subclass is never equal to a
        // UserInfo.
        if (o == null || getClass() != o.getClass())
            return false;

        UserInfo userInfo = (UserInfo) o;

        return !(extra != null ? !extra.equals(userInfo.extra) : userInfo.extra != null)
                && !(urn != null ? !urn.equals(userInfo.urn) : userInfo.urn != null)
                && !(version != null ? !version.equals(userInfo.version) : userInfo.version != null);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping the two consistent.
        int result = urn != null ? urn.hashCode() : 0;
        result = 31 * result + (extra != null ? extra.hashCode() : 0);
        result = 31 * result + (version != null ? version.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting UserInfo to JSON", e);
            return "Exception converting UserInfo to JSON: " + e.getMessage();
        }
    }

    @Nonnull
    @JsonIgnore
    public String getAsJsonString() {
        // Unlike toString, this uses Dropwizard's preconfigured mapper and throws a
        // RuntimeException on failure, so the result is never null.
        ObjectMapper mapper = Jackson.newObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting triggeredMessages into JSON", e);
            throw new RuntimeException("Exception converting triggeredMessages into JSON");
        }
    }
}
