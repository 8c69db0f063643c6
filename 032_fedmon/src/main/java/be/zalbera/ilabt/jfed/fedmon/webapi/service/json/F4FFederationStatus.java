/*
 * Carries one federation status record as JSON: thirteen nullable Boolean check results, plus a
 * summary string, the time the summary changed and free-text notes. Jackson builds instances
 * through the annotated constructor and writes them through the annotated getters. Null values are
 * left out of the output, and unknown input properties are skipped. An extra "@type" property
 * holding the simple class name is written on output and checked on input. equals and hashCode
 * both cover all sixteen values, and toString renders the same JSON in pretty-printed form.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Deserializer;
import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Serializer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.sql.Timestamp;
import java.util.Objects;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NON_NULL drops every null field from the written JSON, so an unset check and an absent property
 * read back the same way, as null; ignoreUnknown lets input carry extra properties without
 * failing.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class F4FFederationStatus {
    /**
     * Used only by toString, to log serialization failures.
     */
    private static final Logger LOG = LoggerFactory.getLogger(F4FFederationStatus.class);

    /**
     * Boxed Booleans give each check three states: true, false, or null when no value was
     * supplied.
     */
    @Nullable
    private final Boolean serverAdded;
    @Nullable
    private final Boolean resourceAdded;
    @Nullable
    private final Boolean testsAdded;
    @Nullable
    private final Boolean basicTestsPassedOnce;
    @Nullable
    private final Boolean loginTestPassedOnce;
    @Nullable
    private final Boolean dbInfoComplete;
    @Nullable
    private final Boolean internalMonitoringAdded;
    @Nullable
    private final Boolean ipOK;
    @Nullable
    private final Boolean dnsOK;
    @Nullable
    private final Boolean urnOK;
    @Nullable
    private final Boolean certificateOK;
    @Nullable
    private final Boolean sshOK;
    @Nullable
    private final Boolean getVersionInfoOK;
    @Nullable
    private final String summary;

    /**
     * Converted to and from RFC 3339 text by the serializer and deserializer named on its getter.
     */
    @Nullable
    private final Timestamp summaryChangeDate;
    @Nullable
    private final String notes;

    /**
     * Each parameter is bound by its JSON name, so a property missing from the input arrives as
     * null.
     */
    @JsonCreator
    public F4FFederationStatus(@Nullable @JsonProperty("serverAdded") Boolean serverAdded,
                               @Nullable @JsonProperty("resourceAdded") Boolean resourceAdded,
                               @Nullable @JsonProperty("testsAdded") Boolean testsAdded,
                               @Nullable @JsonProperty("basicTestsPassedOnce") Boolean basicTestsPassedOnce,
                               @Nullable @JsonProperty("loginTestPassedOnce") Boolean loginTestPassedOnce,
                               @Nullable @JsonProperty("dbInfoComplete") Boolean dbInfoComplete,
                               @Nullable @JsonProperty("internalMonitoringAdded") Boolean internalMonitoringAdded,
                               @Nullable @JsonProperty("ipOK") Boolean ipOK,
                               @Nullable @JsonProperty("dnsOK") Boolean dnsOK,
                               @Nullable @JsonProperty("urnOK") Boolean urnOK,
                               @Nullable @JsonProperty("certificateOK") Boolean certificateOK,
                               @Nullable @JsonProperty("sshOK") Boolean sshOK,
                               @Nullable @JsonProperty("getVersionInfoOK") Boolean getVersionInfoOK,
                               @Nullable @JsonProperty("summary") String summary,
                               @Nullable @JsonProperty("summaryChangeDate") Timestamp summaryChangeDate,
                               @Nullable @JsonProperty("notes") String notes) {
        // Fields are assigned straight from the parameters; nothing is defaulted, copied or
        // validated.
        this.serverAdded = serverAdded;
        this.resourceAdded = resourceAdded;
        this.testsAdded = testsAdded;
        this.basicTestsPassedOnce = basicTestsPassedOnce;
        this.loginTestPassedOnce = loginTestPassedOnce;
        this.dbInfoComplete = dbInfoComplete;
        this.internalMonitoringAdded = internalMonitoringAdded;
        this.ipOK = ipOK;
        this.dnsOK = dnsOK;
        this.urnOK = urnOK;
        this.certificateOK = certificateOK;
        this.sshOK = sshOK;
        this.getVersionInfoOK = getVersionInfoOK;

        this.summary = summary;
        this.summaryChangeDate = summaryChangeDate;
        this.notes = notes;
    }

    @Nullable
    @JsonProperty
    public Boolean getServerAdded() {
        return serverAdded;
    }

    @Nullable
    @JsonProperty
    public Boolean getResourceAdded() {
        return resourceAdded;
    }

    @Nullable
    @JsonProperty
    public Boolean getTestsAdded() {
        return testsAdded;
    }

    @Nullable
    @JsonProperty
    public Boolean getBasicTestsPassedOnce() {
        return basicTestsPassedOnce;
    }

    @Nullable
    @JsonProperty
    public Boolean getLoginTestPassedOnce() {
        return loginTestPassedOnce;
    }

    @Nullable
    @JsonProperty
    public Boolean getDbInfoComplete() {
        return dbInfoComplete;
    }

    @Nullable
    @JsonProperty
    public Boolean getInternalMonitoringAdded() {
        return internalMonitoringAdded;
    }

    @Nullable
    @JsonProperty
    public Boolean getIpOK() {
        return ipOK;
    }

    @Nullable
    @JsonProperty
    public Boolean getDnsOK() {
        return dnsOK;
    }

    @Nullable
    @JsonProperty
    public Boolean getUrnOK() {
        return urnOK;
    }

    @Nullable
    @JsonProperty
    public Boolean getCertificateOK() {
        return certificateOK;
    }

    @Nullable
    @JsonProperty
    public Boolean getSshOK() {
        return sshOK;
    }

    @Nullable
    @JsonProperty
    public Boolean getGetVersionInfoOK() {
        return getVersionInfoOK;
    }

    @Nullable
    @JsonProperty
    public String getSummary() {
        return summary;
    }


    /**
     * Both annotations sit on the getter; on output the serializer writes the Timestamp as an RFC
     * 3339 string.
     */
    @Nullable
    @JsonProperty
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    public Timestamp getSummaryChangeDate() {
        return summaryChangeDate;
    }

    @Nullable
    @JsonProperty
    public String getNotes() {
        return notes;
    }

    @JsonProperty("@type")
    public String getClassName() {
        return this.getClass().getSimpleName();
    }

    @JsonProperty("@type")
    @SuppressWarnings("unused")
    private void setClassName(String className) {
        if (!this.getClass().getSimpleName().equals(className)) {
            throw new IllegalArgumentException("@type must be " + this.getClass().getSimpleName());
        }
    }

    /**
     * Using instanceof rather than a class comparison lets a subclass instance compare equal when
     * all sixteen values match; each comparison goes through Objects.equals, so two nulls count as
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof F4FFederationStatus)) {
            return false;
        }
        F4FFederationStatus that = (F4FFederationStatus) o;
        return Objects.equals(serverAdded, that.serverAdded) &&
                Objects.equals(resourceAdded, that.resourceAdded) &&
                Objects.equals(testsAdded, that.testsAdded) &&
                Objects.equals(basicTestsPassedOnce, that.basicTestsPassedOnce) &&
                Objects.equals(loginTestPassedOnce, that.loginTestPassedOnce) &&
                Objects.equals(dbInfoComplete, that.dbInfoComplete) &&
                Objects.equals(internalMonitoringAdded, that.internalMonitoringAdded) &&
                Objects.equals(ipOK, that.ipOK) &&
                Objects.equals(dnsOK, that.dnsOK) &&
                Objects.equals(urnOK, that.urnOK) &&
                Objects.equals(certificateOK, that.certificateOK) &&
                Objects.equals(sshOK, that.sshOK) &&
                Objects.equals(getVersionInfoOK, that.getVersionInfoOK) &&
                Objects.equals(summary, that.summary) &&
                Objects.equals(summaryChangeDate, that.summaryChangeDate) &&
                Objects.equals(notes, that.notes);
    }

    /**
     * Hashes the same sixteen values that equals compares, so equal objects get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(serverAdded, resourceAdded, testsAdded, basicTestsPassedOnce, loginTestPassedOnce, dbInfoComplete, internalMonitoringAdded, ipOK, dnsOK, urnOK, certificateOK, sshOK, getVersionInfoOK, summary, summaryChangeDate, notes);
    }

    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting " + this.getClass().getSimpleName() + " to JSON", e);
            return "Exception converting " + this.getClass().getSimpleName() + " to JSON: " + e.getMessage();
        }
    }
}
