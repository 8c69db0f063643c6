/*
 * Holds one maintenance period as JSON. Jackson builds it through the annotated constructor,
 * reading the three timestamps with the RFC 3339 deserializer, and writes it through the getters
 * with the matching serializer, leaving out null fields. The ZonedDateTime getters are ignored by
 * Jackson and convert the stored timestamps to UTC on each call through one shared helper.
 * Equality and hashing cover all five fields.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Deserializer;
import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Serializer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.sql.Timestamp;
import java.util.Objects;

/**
 * A (planned or unplanned) maintenance period of a server: when it was announced, its start and end, and a message.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MaintenanceInfo {
    private final Timestamp announced;
    private final Timestamp start;
    private final Timestamp end;
    private final String message;
    /**
     * A Boolean rather than a boolean, so a missing flag stays null and, with NON_NULL inclusion,
     * is left out when written instead of turning into false.
     */
    private final Boolean planned;

    @JsonCreator
    public MaintenanceInfo(@JsonProperty("announced") @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class) Timestamp announced,
                           @JsonProperty("start") @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class) Timestamp start,
                           @JsonProperty("end") @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class) Timestamp end,
                           @JsonProperty("message") String message,
                           @JsonProperty("planned") Boolean planned) {
        this.announced = announced;
        this.start = start;
        this.end = end;
        this.message = message;
        this.planned = planned;
    }

    @JsonProperty
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    public Timestamp getAnnounced() { return announced; }

    @JsonProperty
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    public Timestamp getStart() { return start; }

    @JsonProperty
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    public Timestamp getEnd() { return end; }

    /** The start as a UTC date-time (null without start). */
    @JsonIgnore
    public java.time.ZonedDateTime getStartTime() { return utc(start); }

    /** The end as a UTC date-time (null without end). */
    @JsonIgnore
    public java.time.ZonedDateTime getEndTime() { return utc(end); }

    /** When the maintenance was reported (announced), as a UTC date-time (null if unknown). */
    @JsonIgnore
    public java.time.ZonedDateTime getReported() { return utc(announced); }

    /**
     * Converts through the instant the Timestamp holds, so the result does not depend on the JVM
     * default time zone; a timestamp for the instant 10:00 UTC gives 10:00 with offset Z wherever
     * this runs. Null in gives null out, which the three getters above rely on.
     */
    private static java.time.ZonedDateTime utc(Timestamp t) {
        return t == null ? null : t.toInstant().atZone(java.time.ZoneOffset.UTC);
    }

    @JsonProperty
    public String getMessage() { return message; }

    @JsonProperty
    public Boolean getPlanned() { return planned; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MaintenanceInfo)) return false;
        MaintenanceInfo m = (MaintenanceInfo) o;
        // Null-safe comparison of all five fields; the instanceof test also lets instances of
        // subclasses compare equal.
        return Objects.equals(announced, m.announced) && Objects.equals(start, m.start) && Objects.equals(end, m.end)
                && Objects.equals(message, m.message) && Objects.equals(planned, m.planned);
    }

    @Override
    public int hashCode() { return Objects.hash(announced, start, end, message, planned); }

    @Override
    public String toString() { return "MaintenanceInfo{" + start + " - " + end + ", " + message + ", planned=" + planned + "}"; }
}
