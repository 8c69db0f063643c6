/*
 * One Runnable unit of work per graph. It renders the graph image into a temporary file through
 * the TestInstanceRrd, reads the bytes, sends the graph's metadata to the web API, and uploads the
 * image against the Graph that update returned. Exceptions and AssertionErrors are logged with the
 * graph id and end the task. Any other Throwable is logged and rethrown, and the temporary file is
 * deleted in every case.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd.graphmaker;

import be.zalbera.ilabt.jfed.fedmon.rrd.base.TestInstanceRrd;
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
		File tmpGraphFile=null;
		try {
			tmpGraphFile = rrd.makeGraph(graphInfo);
			tmpGraphFile.deleteOnExit();
			final byte[] graphBytes = IOUtils.fileToByteArray(tmpGraphFile);
			// These checks run only with assertions enabled (-ea). An image of 20 bytes or fewer
			// then raises an AssertionError, which the handler below logs.
			assert graphBytes != null;
			assert graphBytes.length > 20;
			Graph graph = graphInfo.getGraph();
			// The Graph returned by update replaces the local one, so the image upload and the
			// logged URIs refer to the server's copy.
			graph = fedmonWebApiClient.update(graph);
			fedmonWebApiClient.setImageData(graph, graphBytes);
			LOG.debug("Created graph " + graph.getUri() + " with image data at " + graph.getImageUri());
		} catch (Exception e) {
			LOG.error("Failed to make graph " + graphInfo.getId(), e);
		} catch (AssertionError e) {
			LOG.error("Failed to make graph " + graphInfo.getId(), e);
		} catch (Throwable t) {
			LOG.error("Failed to make graph " + graphInfo.getId(), t);
			throw t;
		} finally {
			if (tmpGraphFile != null && tmpGraphFile.exists()) {
				//noinspection ResultOfMethodCallIgnored
				tmpGraphFile.delete();
			}
		}
	}

	public TestInstanceRrd.GraphInfo getGraphInfo() {
		return graphInfo;
	}
}
