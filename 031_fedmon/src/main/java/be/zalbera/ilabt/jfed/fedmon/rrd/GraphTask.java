/*
 * Wraps one graph of one RRD as a Runnable for the thread pool: run asks the TestInstanceRrd to
 * draw that graph and logs any failure with the target file path.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphTask implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(GraphTask.class);
    private final TestInstanceRrd.GraphInfo graphInfo;
    private final TestInstanceRrd rrd;

    public GraphTask(TestInstanceRrd rrd, TestInstanceRrd.GraphInfo graphInfo)
    {
        this.rrd = rrd;
        this.graphInfo = graphInfo;
    }


    @Override
    public void run() {
        // Exceptions and AssertionErrors are logged and swallowed, so one bad graph does not stop
        // the worker. Any other Throwable is logged and rethrown; under ExecutorService.submit it
        // ends up stored in the Future.
        try {
            rrd.makeGraph(graphInfo);
        } catch (Exception e) {
            LOG.error("Failed to make graph " + graphInfo.getGraphFile().getAbsolutePath(), e);
        } catch (AssertionError e) {
            LOG.error("Failed to make graph " + graphInfo.getGraphFile().getAbsolutePath(), e);
        } catch (Throwable t) {
            LOG.error("Failed to make graph " + graphInfo.getGraphFile().getAbsolutePath(), t);
            throw t;
        }
    }

    public TestInstanceRrd.GraphInfo getGraphInfo() {
        return graphInfo;
    }
}
