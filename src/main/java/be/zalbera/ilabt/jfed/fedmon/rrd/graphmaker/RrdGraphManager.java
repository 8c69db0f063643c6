/*
 * Builds the list of graph jobs from the RRD files on disk, without rendering anything.
 * getGraphTasks takes each file named "type-tid.rrd" from the base RrdManager and applies the type
 * and tid filters before any web API call. It then looks up the test instance, its frequency and
 * its definition, and gets the matching TestInstanceRrd from the base get. Each graph of that RRD
 * becomes a GraphTask unless, without force, the server copy has not yet expired, or its period
 * fails the filter.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd.graphmaker;

import be.zalbera.ilabt.jfed.fedmon.rrd.base.RrdConfig;
import be.zalbera.ilabt.jfed.fedmon.rrd.base.RrdManager;
import be.zalbera.ilabt.jfed.fedmon.rrd.base.TestInstanceRrd;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Graph;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RrdGraphManager extends RrdManager {
	private static final Logger LOG =
			LoggerFactory.getLogger(RrdGraphManager.class);

	private final FedmonWebApiClient fedmonWebApiClient;

	public RrdGraphManager(RrdConfig rrdConfig, FedmonWebApiClient fedmonWebApiClient) {
		super(rrdConfig);
		this.fedmonWebApiClient = fedmonWebApiClient;
	}

	public Collection<? extends GraphTask> getGraphTasks(GraphTaskFilter filter, boolean forceUpdate) throws FedmonWebApiClient.FedmonWebApiClientException {
		List<GraphTask> res = new ArrayList<GraphTask>();

		for (File f : getAllRrdFiles()) {
			String name = f.getName();

			if (!f.exists())
				continue;

			if (!name.endsWith(".rrd"))
				continue;
			name = name.substring(0, name.length() - 4);

			// split name by "-"
			String[] parts = name.split("-", 2);
			LOG.debug("Split RRD filename \"" + name + "\" into parts: " + Arrays.asList(parts));

			// The split keeps at most two parts, so "ping-17" gives ["ping","17"]. A name with no
			// dash gives one part and is skipped here. "a-b-17" gives ["a","b-17"], and its number
			// then fails to parse below.
			if(parts.length != 2)
				continue; // not proper filename found

			String type = parts[0];
			// This compares the filename prefix and runs before any network lookup. Null means no
			// type list was given.
			Boolean matchType = filter.mustRunType(type);
			if (matchType != null && !matchType)
				continue;


			int tid;
			try {
				tid = Integer.parseInt(parts[1]);
				Boolean matchTid = filter.mustRunTid(tid);
				if (matchTid != null && !matchTid)
					continue;
			} catch (NumberFormatException e) {
				LOG.warn("Failure parsing number \"" + parts[1] + "\" in RRD filename \"" + name + "\" -> will ignore RRD file", e);
				continue;
			}

			final Optional<?> tiOpt = fedmonWebApiClient.getById(TestInstance.class, tid);
			if (!tiOpt.isPresent()) {
				LOG.warn("RRD file \"" + name + "\" refers to test instance " + tid + " which does not exist on the server -> will ignore RRD file");
				continue;
			}
			TestInstance ti = (TestInstance) tiOpt.get();
			// Optional.get throws if the server lacks the frequency or definition. That ends the
			// whole scan, and the CLI aborts.
			Frequency tiFreq = ti.getFrequencyId() == null ? null : fedmonWebApiClient.getById(Frequency.class, ti.getFrequencyId()).get();
			TestDefinition td = fedmonWebApiClient.getById(TestDefinition.class, ti.getTestDefinitionId()).get();

			// get the Rrd from the manager
			TestInstanceRrd rrd = get(ti, tiFreq, td, type);
			// get returns null when the definition has no RRD support for this type, and such a
			// file is skipped.
			if (rrd == null) {
				LOG.error("RRD file exists for ti " + ti.getId() + " (" + ti.getName() + ") td=" + td.getId() + " (type=" + td.getType() + ") but TD does not support RRD. Skipping!");
				continue;
			}
			assert rrd != null;
			List<TestInstanceRrd.GraphInfo> graphInfos = rrd.getGraphInfo();
			assert graphInfos != null;
			for (TestInstanceRrd.GraphInfo graphInfo : graphInfos) {
				final Optional<Graph> serverGraph = fedmonWebApiClient.get(Graph.class, graphInfo.getId());
				// Without force, an existing server graph is rebuilt only if its expire time is
				// null or in the past. A missing server graph is always built.
				if (!forceUpdate && serverGraph.isPresent()) { //non-force mode and previous graph exists
					final Timestamp expire = serverGraph.get().getExpire();
					boolean expired = expire == null || expire.before(new Date());
					if(!expired) {
						// This value is used only for logging and is computed from the local
						// expiry: 1800 s ahead gives 30 min.
						final long diffMin = (graphInfo.getExpireS() - ( System.currentTimeMillis() / 1000 ) ) / 60;
						LOG.debug("Graph " + graphInfo.getId() + " has not yet expired (" + diffMin + " min left) -> not renewing graph");
						continue;
					} else {
						LOG.debug("Graph has expired. Will update.");
					}

				} else {
					if(serverGraph.isPresent()) {
						LOG.debug("Force update set: not checking if update needed, doing it anyway.");
					} else {
						LOG.debug("No previous graph.");
					}
				}
				{
					// The period filter is applied last because the period belongs to each graph
					// rather than to the RRD file.
					Boolean matchPeriod = filter.mustRunPeriod(graphInfo.getPeriodInSeconds());
					if (matchPeriod != null && !matchPeriod)
						continue;
				}

				GraphTask task = new GraphTask(rrd, graphInfo, fedmonWebApiClient);
				LOG.debug("Graph file " + graphInfo.getId() + " passed all filters");
				res.add(task);
			}
		}
		return res;
	}
}
