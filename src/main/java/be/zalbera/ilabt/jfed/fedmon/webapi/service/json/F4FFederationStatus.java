/*
 * Holds a set of optional check results and notes as an immutable value that Jackson reads and
 * writes as JSON. Thirteen nullable Boolean flags sit beside a summary text, its change timestamp
 * and free notes. The annotated constructor builds instances and the annotated getters write them.
 * A "@type" property carries the simple class name on output and is checked on input. equals and
 * hashCode cover all sixteen fields, and toString prints pretty JSON.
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
 * Null fields are left out of the JSON output, and unknown keys in the input are skipped instead
 * of failing the parse.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class F4FFederationStatus {

    /**
     * Used only when toString cannot serialize the object.
     */
    private final static Logger LOG = LoggerFactory.getLogger(F4FFederationStatus.class);
    
    /**
     * Each flag has three states (true, false and null); null is omitted from JSON and in equals
     * matches only another null, never false.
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
     * The getter declares RFC 3339 serializer and deserializer classes for this value.
     */
    @Nullable
    private final Timestamp summaryChangeDate;

    @Nullable
    private final String notes;

    @JsonCreator
    public F4FFederationStatus(
            @Nullable @JsonProperty("serverAdded")  Boolean serverAdded,
            @Nullable @JsonProperty("resourceAdded")  Boolean resourceAdded,
            @Nullable @JsonProperty("testsAdded")  Boolean testsAdded,
            @Nullable @JsonProperty("basicTestsPassedOnce")  Boolean basicTestsPassedOnce,
            @Nullable @JsonProperty("loginTestPassedOnce")  Boolean loginTestPassedOnce,
            @Nullable @JsonProperty("dbInfoComplete")  Boolean dbInfoComplete,
            @Nullable @JsonProperty("internalMonitoringAdded")  Boolean internalMonitoringAdded,
            @Nullable @JsonProperty("ipOK")  Boolean ipOK,
            @Nullable @JsonProperty("dnsOK")  Boolean dnsOK,
            @Nullable @JsonProperty("urnOK")  Boolean urnOK,
            @Nullable @JsonProperty("certificateOK")  Boolean certificateOK,
            @Nullable @JsonProperty("sshOK")  Boolean sshOK,
            @Nullable @JsonProperty("getVersionInfoOK")  Boolean getVersionInfoOK,
            @Nullable @JsonProperty("summary")  String summary,
            @Nullable @JsonProperty("summaryChangeDate")  Timestamp summaryChangeDate,
            @Nullable @JsonProperty("notes") String notes) {

        // No validation: any mix of nulls is accepted.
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

    //===========================================
    // getters
    //==========================================

    @Nullable
    @JsonProperty
    public Boolean getServerAdded() {
        // Each getter carries @JsonProperty, so Jackson writes the field under the getter-derived
        // name, which matches the constructor key.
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
        // Jackson strips the leading "get" and lowercases the next letter, so this getter yields
        // the property name getVersionInfoOK, which matches the constructor key.
        return getVersionInfoOK;
    }

    @Nullable
    @JsonProperty
    public String getSummary() {
        return summary;
    }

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

    //===========================================
    // @type
    //==========================================
    @JsonProperty("@type")
    public String getClassName() {
        // Writes the runtime class's simple name as "@type", so a subclass would write its own
        // name.
        return getClass().getSimpleName();
    }

    @JsonProperty("@type")
    private void setClassName(String className) {
        // Jackson calls this private setter when the input contains "@type"; it stores nothing and
        // only checks the name, so a payload typed for another class fails to parse, while a
        // missing "@type" is accepted.
        if (! getClass().getSimpleName().equals(className)) {
            throw new IllegalArgumentException("@type must be " + getClass().getSimpleName());
        }
    }


    //==== Overrides bottom of class
    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        // instanceof rather than a getClass comparison lets a subclass instance compare equal on
        // the same sixteen fields.
        if(!(o instanceof F4FFederationStatus)) return false;
        F4FFederationStatus that = (F4FFederationStatus) o;
        // Objects.equals treats two nulls as equal and never throws on a null field.
        return Objects.equals(serverAdded, that.serverAdded) && Objects.equals(resourceAdded, that.resourceAdded) && Objects.equals(testsAdded, that.testsAdded) && Objects.equals(basicTestsPassedOnce, that.basicTestsPassedOnce) && Objects.equals(loginTestPassedOnce, that.loginTestPassedOnce) && Objects.equals(dbInfoComplete, that.dbInfoComplete) && Objects.equals(internalMonitoringAdded, that.internalMonitoringAdded) && Objects.equals(ipOK, that.ipOK) && Objects.equals(dnsOK, that.dnsOK) && Objects.equals(urnOK, that.urnOK) && Objects.equals(certificateOK, that.certificateOK) && Objects.equals(sshOK, that.sshOK) && Objects.equals(getVersionInfoOK, that.getVersionInfoOK) && Objects.equals(summary, that.summary) && Objects.equals(summaryChangeDate, that.summaryChangeDate) && Objects.equals(notes, that.notes);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal objects get equal hash codes.
        return Objects.hash(serverAdded, resourceAdded, testsAdded, basicTestsPassedOnce, loginTestPassedOnce, dbInfoComplete, internalMonitoringAdded, ipOK, dnsOK, urnOK, certificateOK, sshOK, getVersionInfoOK, summary, summaryChangeDate, notes);
    }

    @Override
    public String toString() {
        // A fresh ObjectMapper per call applies the class annotations, so the text omits nulls and
        // includes "@type".
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // A JsonProcessingException is logged and turned into a message string instead of
            // escaping toString.
            LOG.error("Exception converting " + getClass().getSimpleName() + " to JSON", e);
            return "Exception converting " + getClass().getSimpleName() + " to JSON: " + e.getMessage();
        }
    }
}
