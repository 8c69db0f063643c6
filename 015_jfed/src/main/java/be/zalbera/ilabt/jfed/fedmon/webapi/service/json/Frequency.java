/*
 * Describes how often a test instance runs: an id, a free-text description and a five-field cron
 * line. Jackson maps it to JSON with null fields omitted and the type name under @type.
 * FedmonLogic reads getCron() to compute the next run, and isNever() gives a quick check for
 * schedules that never fire.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;

/**
 * POJO used for jackson based de/serialization
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Frequency {
    private URI uri;

    private Integer id;
    private String description;
    private String cron;

    public Frequency() {
        //no-arg constructor (used by jackson)
    }

    public Frequency(Integer id, String description, String cron) {
        this.id = id;
        this.description = description;
        this.cron = cron;
    }

    @JsonProperty
    public Integer getId() {
        return id;
    }

    @JsonProperty
    public String getDescription() {
        return description;
    }

    @JsonProperty
    public String getCron() {
        return cron;
    }

    @JsonProperty("@id")
    public URI getUri() {
        return uri;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    @JsonProperty("@type")
    public String getClassName() {
        return this.getClass().getSimpleName();
    }

    @JsonProperty("@type")
    private void setClassName(String className) {
        if (!this.getClass().getSimpleName().equals(className)) {
            throw new IllegalArgumentException("@type must be " + this.getClass().getSimpleName());
        }
    }

    /**
     * Ignored by Jackson so it is not written as a "never" property. Returns true in three cases:
     * a description starting with "never" in any letter case (e.g. "Never (manual)"), the February
     * 31 cron line, or no cron at all. Otherwise it returns false, e.g. for cron "0 * * * *" with
     * description "hourly".
     */
    @JsonIgnore
    public boolean isNever() {
        if (description != null && description.toLowerCase().startsWith("never")) {
            return true;
        }
        //31 February never occurs
        if (cron != null && cron.equals("3 3 31 2 0")) {
            return true;
        }
        if (cron == null) {
            //no cron means it never runs
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Frequency frequency = (Frequency) o;

        if (cron != null ? !cron.equals(frequency.cron) : frequency.cron != null) return false;
        if (description != null ? !description.equals(frequency.description) : frequency.description != null)
            return false;
        if (id != null ? !id.equals(frequency.id) : frequency.id != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (cron != null ? cron.hashCode() : 0);
        return result;
    }
}
