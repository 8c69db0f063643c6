/*
 * Runs one graph job on a pool thread. It renders the graph for its GraphInfo to a file through
 * TestInstanceRrd, reads the file into bytes, pushes the Graph record to the web API and then
 * uploads the image bytes for it. Exceptions and assertion failures are logged and swallowed, so
 * one bad graph does not stop the others.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd;

import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Graph;
import be.zalbera.ilabt.jfed.util.IOUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphTask implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(GraphTask.class);
    private final TestInstanceRrd.GraphInfo graphInfo;
    private final TestInstanceRrd rrd;
    private final FedmonWebApiClient fedmonWebApiClient;

    public GraphTask(TestInstanceRrd rrd, TestInstanceRrd.GraphInfo graphInfo, FedmonWebApiClient fedmonWebApiClient) {
        this.rrd = rrd;
        this.graphInfo = graphInfo;
        this.fedmonWebApiClient = fedmonWebApiClient;
    }

    @Override
    public void run() {

        try {

            File tmpGraphFile = rrd.makeGraph(graphInfo);

            byte[] graphBytes = IOUtils.fileToByteArray(tmpGraphFile);

            // These checks run only when assertions are enabled with -ea; otherwise even an empty
            // or tiny image is uploaded as is.
            assert (graphBytes != null);
            assert (graphBytes.length > 20);

            Graph graph = graphInfo.getGraph();
            // The Graph record is updated before its image data is set.
            fedmonWebApiClient.update(graph);
            fedmonWebApiClient.setImageData(graph, graphBytes);

        } catch (Exception e) {
            LOG.error("Failed to make graph " + graphInfo.getId(), e);
        } catch (AssertionError e) {
            LOG.error("Failed to make graph " + graphInfo.getId(), e);
        } catch (Throwable t) {
            LOG.error("Failed to make graph " + graphInfo.getId(), t);
            // Only Errors other than AssertionError can reach this point, so the rethrow needs no
            // throws clause.
            throw t;
        }
    }

    public TestInstanceRrd.GraphInfo getGraphInfo() {
        return graphInfo;
    }
}
