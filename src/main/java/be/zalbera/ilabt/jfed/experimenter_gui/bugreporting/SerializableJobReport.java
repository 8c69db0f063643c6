/*
 * Bean-style copy of a job report holding its name and a list of per-state copies; the no-argument
 * constructor and setters let it be created empty and filled in property by property.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import be.zalbera.ilabt.jfed.highlevel.jobs.report.JobReport;
import be.zalbera.ilabt.jfed.highlevel.jobs.report.JobStateReport;

import java.util.ArrayList;
import java.util.List;

public class SerializableJobReport {
    private String name;
    private List<SerializableJobStateReport> jobStateReports = new ArrayList<>();

    public SerializableJobReport(JobReport jobReport) {
        this.name = jobReport.getName();
        // Each state report is wrapped in turn, so the list keeps the source's order of states.
        for (JobStateReport jobStateReport : jobReport.getJobStateReports()) {
            this.jobStateReports.add(new SerializableJobStateReport(jobStateReport));
        }
    }

    public SerializableJobReport() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<SerializableJobStateReport> getJobStateReports() {
        return jobStateReports;
    }

    public void setJobStateReports(List<SerializableJobStateReport> jobStateReports) {
        this.jobStateReports = jobStateReports;
    }
}
