/*
 * Fluent builder for StitchingJobReport: each setter returns this so calls can be chained, and
 * create hands over whatever name and list have been collected.
 */
package be.zalbera.ilabt.jfed.bugreport.model;

import java.util.ArrayList;
import java.util.List;

public class StitchingJobReportBuilder {
    private String name;
    private List<StitchingJobStateReport> stitchingJobStateReports;

    public StitchingJobReportBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public StitchingJobReportBuilder setStitchingJobStateReports(List<StitchingJobStateReport> stitchingJobStateReports) {
        this.stitchingJobStateReports = stitchingJobStateReports;
        return this;
    }

    /**
     * Creates the list on first use. After setStitchingJobStateReports, it appends to the caller's
     * list instead.
     */
    public StitchingJobReportBuilder addStitchingJobStateReport(StitchingJobStateReport stitchingJobStateReport) {
        if (stitchingJobStateReports == null) {
            stitchingJobStateReports = new ArrayList<>();
        }
        stitchingJobStateReports.add(stitchingJobStateReport);
        return this;
    }

    /**
     * Passes the builder's own list, so reports added after this call also appear in the created
     * report.
     */
    public StitchingJobReport create() {
        return new StitchingJobReport(name, stitchingJobStateReports);
    }
}
