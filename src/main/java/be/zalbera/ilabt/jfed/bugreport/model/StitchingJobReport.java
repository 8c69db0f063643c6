/*
 * JSON model of a stitching job: a name plus an ordered list of per-state reports. Jackson maps
 * both constructor parameters by property name, omits null fields on output and ignores "@context"
 * on input. StitchingJobReportBuilder builds instances in code.
 */
package be.zalbera.ilabt.jfed.bugreport.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
public class StitchingJobReport {
    private String name;
    /**
     * The constructor overwrites this initial empty list, so a null argument leaves the field
     * null, and the NON_NULL setting then drops it from JSON.
     */
    private List<StitchingJobStateReport> stitchingJobStateReports = new ArrayList<>();


    /**
     * Stores the list reference exactly as given.
     */
    public StitchingJobReport(@JsonProperty("name")
                              String name,
                              @JsonProperty("stitchingJobStateReports")
                              List<StitchingJobStateReport> stitchingJobStateReports) {
        this.name = name;
        this.stitchingJobStateReports = stitchingJobStateReports;
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    @JsonProperty
    public List<StitchingJobStateReport> getStitchingJobStateReports() {
        return stitchingJobStateReports;
    }

    /**
     * Null-safe comparison of the name and the state-report list. The list comparison is
     * order-sensitive and relies on StitchingJobStateReport equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StitchingJobReport)) return false;

        StitchingJobReport that = (StitchingJobReport) o;

        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return stitchingJobStateReports != null ? stitchingJobStateReports.equals(that.stitchingJobStateReports) : that.stitchingJobStateReports == null;
    }

    /**
     * Combines the same two fields as equals; a null field contributes 0.
     */
    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (stitchingJobStateReports != null ? stitchingJobStateReports.hashCode() : 0);
        return result;
    }

}
