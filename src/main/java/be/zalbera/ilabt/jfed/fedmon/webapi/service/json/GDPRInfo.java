/*
 * Holds the settings for GDPR acceptance: a URL, an accept period in days, whether a user, project
 * or slice accepts, and a version string. Jackson reads and writes it directly. Null fields are
 * left out of the JSON, and unknown input properties are ignored. An "@type" property is written
 * as the class's simple name and checked when read. equals, hashCode and toString all work on the
 * same four fields.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Objects;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GDPRInfo {
    /**
     * Used only by toString to record serialization failures.
     */
    private final static Logger LOG = LoggerFactory.getLogger(GDPRInfo.class);

    /**
     * The JSON key is "grpdUrl", spelled exactly as the field.
     */
    @Nullable
    private final String grpdUrl;

    @Nullable
    private final Integer acceptPeriodInDays;

    @Nullable
    private final AcceptSubject acceptSubject;

    @Nullable
    private final String version;

    /**
     * Jackson reads and writes these by constant name, for example "PROJECT".
     */
    public enum AcceptSubject {
        USER, PROJECT, SLICE
    }

    /**
     * Any property missing from the input arrives here as null.
     */
    @JsonCreator
    public GDPRInfo(@Nullable @JsonProperty("grpdUrl") String grpdUrl,
        @Nullable @JsonProperty("acceptPeriodInDays") Integer acceptPeriodInDays,
        @Nullable @JsonProperty("acceptSubject") AcceptSubject acceptSubject,
        @Nullable @JsonProperty("version") String version) {
        this.grpdUrl = grpdUrl;
        this.acceptPeriodInDays = acceptPeriodInDays;
        this.acceptSubject = acceptSubject;
        this.version = version;
    }

    @Nullable
    @JsonProperty
    public String getGrpdUrl() {
        return grpdUrl;
    }

    @Nullable
    @JsonProperty
    public Integer getAcceptPeriodInDays() {
        return acceptPeriodInDays;
    }

    @Nullable
    @JsonProperty
    public AcceptSubject getAcceptSubject() {
        return acceptSubject;
    }

    @Nullable
    @JsonProperty
    public String getVersion() {
        return version;
    }

    /**
     * For a subclass this gives the subclass's simple name, because it uses the runtime class.
     */
    @JsonProperty("@type")
    public String getClassName() {
        return this.getClass().getSimpleName();
    }

    //noinspection unused
    @JsonProperty("@type")
    private void setClassName(String className) {
        // Rejects input whose "@type" names another class; if "@type" is absent this is never
        // called and the input is accepted.
        if (!getClass().getSimpleName().equals(className)) {
            throw new IllegalArgumentException("@type must be " + getClass().getSimpleName());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GDPRInfo gdprInfo = (GDPRInfo) o;
        // acceptSubject is an enum, so comparing with == is exact and also handles null.
        return Objects.equals(grpdUrl, gdprInfo.grpdUrl) &&
            Objects.equals(acceptPeriodInDays, gdprInfo.acceptPeriodInDays) &&
            acceptSubject == gdprInfo.acceptSubject &&
            Objects.equals(version, gdprInfo.version);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, keeping the two consistent.
        return Objects.hash(grpdUrl, acceptPeriodInDays, acceptSubject, version);
    }

    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // Logs the full stack trace, then returns the message as text instead of throwing.
            LOG.error("Exception converting " + this.getClass().getSimpleName() + " to JSON", e);
            return "Exception converting " + this.getClass().getSimpleName() + " to JSON: " + e.getMessage();
        }
    }
}
