/*
 * Records one state of a stitching job: its name, start and end instants, status, log lines and
 * the task executions that ran in it. Jackson builds it through the constructor, and the getters
 * write it back out. Dates are read with the RFC 3339 deserializer declared on the constructor
 * parameters and written with the matching serializer declared on the getters. equals compares all
 * six fields null-safely, and hashCode is built from the same six fields.
 */
package be.zalbera.ilabt.jfed.bugreport.model;

import be.zalbera.ilabt.jfed.bugreport.LogLine;
import be.zalbera.ilabt.jfed.json.util.JsonInstantRFC3339Deserializer;
import be.zalbera.ilabt.jfed.json.util.JsonInstantRFC3339Serializer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

/** One state of a stitching job: its time span, final status, log lines and the tasks it ran. */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
public class StitchingJobStateReport {
    /**
     * Every field is final and set only in the constructor, but both lists are kept exactly as
     * passed in.
     */
    private final String name;
    private final Instant start;
    private final Instant end;
    private final String status;
    private final List<LogLine> logEntries;
    private final List<TaskExecutionReport> taskExecutions;

    /**
     * Absent JSON keys become null, and the object is built without checks.
     */
    @JsonCreator
    public StitchingJobStateReport(@JsonProperty("name") String name,
                                   @JsonProperty("start") @JsonDeserialize(using = JsonInstantRFC3339Deserializer.class) Instant start,
                                   @JsonProperty("end") @JsonDeserialize(using = JsonInstantRFC3339Deserializer.class) Instant end,
                                   @JsonProperty("status") String status,
                                   @JsonProperty("logEntries") List<LogLine> logEntries,
                                   @JsonProperty("taskExecutions") List<TaskExecutionReport> taskExecutions) {
        this.name = name;
        this.start = start;
        this.end = end;
        this.status = status;
        this.logEntries = logEntries;
        this.taskExecutions = taskExecutions;
    }

    @JsonProperty public String getName() { return name; }

    /**
     * Writing is declared here and reading on the constructor parameter, so a change to the date
     * format must be made in both places.
     */
    @JsonProperty
    @JsonSerialize(using = JsonInstantRFC3339Serializer.class)
    public Instant getStart() { return start; }

    @JsonProperty
    @JsonSerialize(using = JsonInstantRFC3339Serializer.class)
    public Instant getEnd() { return end; }

    @JsonProperty public String getStatus() { return status; }
    @JsonProperty public List<LogLine> getLogEntries() { return logEntries; }
    @JsonProperty public List<TaskExecutionReport> getTaskExecutions() { return taskExecutions; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StitchingJobStateReport)) return false;
        final StitchingJobStateReport r = (StitchingJobStateReport) o;
        // The lists are compared with List.equals, so the same log lines in a different order make
        // two reports unequal.
        return Objects.equals(name, r.name) && Objects.equals(start, r.start) && Objects.equals(end, r.end)
                && Objects.equals(status, r.status) && Objects.equals(logEntries, r.logEntries)
                && Objects.equals(taskExecutions, r.taskExecutions);
    }

    @Override
    public int hashCode() {
        // Objects.hash handles null fields, and its field order matches the order used in equals.
        return Objects.hash(name, start, end, status, logEntries, taskExecutions);
    }
}
