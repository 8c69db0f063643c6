/*
 * Fans link test results out to every registered listener: each single report as it comes, then
 * the full list with its worst result. A RuntimeException from one listener is logged and the loop
 * goes on to the next.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs.link_test;

import be.zalbera.ilabt.jfed.highlevel.jobs.TestLinksJob;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Passes the link test results of one experiment on to its listeners (a failing listener does not stop the others). */
public class LinkTestLogger {
    private static final Logger LOG = LoggerFactory.getLogger(LinkTestLogger.class);
    /**
     * Copy-on-write, so listeners may be added or removed while a fire loop runs, even from inside
     * a callback; each loop walks the snapshot taken when it starts.
     */
    private final List<LinkTestListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Adding the same listener twice makes it called twice per event; removal drops one
     * occurrence.
     */
    public void addListener(@Nonnull LinkTestListener listener) {
        listeners.add(listener);
    }

    public void removeListener(@Nonnull LinkTestListener listener) {
        listeners.remove(listener);
    }

    public void fireReport(@Nonnull TestLinksJob.LinkTestReport report) {
        for (LinkTestListener l : listeners) {
            try {
                l.onReport(report);
            } catch (RuntimeException e) {
                LOG.warn("Link test listener failed", e);
            }
        }
    }

    public void fireAllReports(@Nonnull List<TestLinksJob.LinkTestReport> reports, @Nonnull TestLinksJob.LinkTestResult worstResult) {
        for (LinkTestListener l : listeners) {
            try {
                l.onAllReports(reports, worstResult);
            } catch (RuntimeException e) {
                LOG.warn("Link test listener failed", e);
            }
        }
    }
}
