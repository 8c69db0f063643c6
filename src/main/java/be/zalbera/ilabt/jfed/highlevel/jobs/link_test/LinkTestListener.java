package be.zalbera.ilabt.jfed.highlevel.jobs.link_test;

import be.zalbera.ilabt.jfed.highlevel.jobs.TestLinksJob;

import java.util.List;

import javax.annotation.Nonnull;

/** Told about the results of the link test of an experiment ({@link TestLinksJob}). */
public interface LinkTestListener {
    /** One link (from one node to another) was tested. */
    void onReport(@Nonnull TestLinksJob.LinkTestReport report);

    /** The link test ended: all its reports and the worst result among them. */
    void onAllReports(@Nonnull List<TestLinksJob.LinkTestReport> reports, @Nonnull TestLinksJob.LinkTestResult worstResult);
}
