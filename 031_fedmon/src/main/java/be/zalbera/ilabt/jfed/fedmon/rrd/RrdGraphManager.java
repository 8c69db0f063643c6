/*
 * Turns the RRD files on disk into graph tasks. For each file named type-id.rrd it applies the
 * type and instance id filters, then looks up the test instance and its definition through the web
 * API client. It obtains the TestInstanceRrd for them from the inherited get. It then adds a
 * GraphTask for each graph of that RRD that is out of date, unless forced, and that passes the
 * period filter.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd;

import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RrdGraphManager extends RrdManager {
    private static final Logger LOG = LoggerFactory.getLogger(RrdGraphManager.class);
    private final FedmonWebApiClient fedmonWebApiClient;

    public RrdGraphManager(RrdConfig rrdConfig, FedmonWebApiClient fedmonWebApiClient) {
        super(rrdConfig);
        this.fedmonWebApiClient = fedmonWebApiClient;
    }

    /**
     * The cheap filters run before any web API lookup, so files excluded by type or id cost no
     * remote call.
     */
    public Collection<? extends GraphTask> getGraphTasks(GraphTaskFilter filter, boolean forceUpdate) throws FedmonWebApiClient.FedmonWebApiClientException {

        List<GraphTask> res = new ArrayList<GraphTask>();


        for (File f: getAllRrdFiles()) {
            String name = f.getName();

            if (!f.exists() || ! name.endsWith(".rrd"))
                continue; // no actual RRD file!

            name = name.substring(0, name.length() - ".rrd".length()); // strip .rrd

            // split rrdfilename into type and id
            String[] parts = name.split("-", 2);

            LOG.debug("Split RRD filename \"" + name + "\" into parts: " + Arrays.asList(parts));

            // The split happens at the first hyphen only. latency-17 gives [latency, 17]. A name
            // with no hyphen gives one part and is skipped here. latency-17-b gives [latency,
            // 17-b], which fails the number parse below.
            if (parts.length != 2) {
                continue;
            }

            String type = parts[0];

            // check filter
            Boolean matchType = filter.mustRunType(type);
            if (matchType != null && !matchType)
                continue; // won't run because of filter!

            int tid;
            // A non-numeric id skips just this file, with a warning.
            try {
                tid = Integer.parseInt(parts[1]);
                // check filter
                Boolean matchTid = filter.mustRunTid(tid);
                if (matchTid != null && !matchTid)
                    continue; // won't run because of filter!
            } catch (NumberFormatException e) {
                LOG.warn("Failure parsing number \"" + parts[1] + "\" in RRD filename \"" + name + "\" -> will ignore RRD file", e);
                continue;
            }

            Optional<TestInstance> tiOpt = fedmonWebApiClient.getById(TestInstance.class, tid);
            if (!tiOpt.isPresent()) {
                LOG.warn("No test instance " + tid + " for RRD filename \"" + name + "\" -> will ignore RRD file");
                continue;
            }
            TestInstance ti = tiOpt.get();
            // A missing definition, unlike a missing instance, is not skipped: Optional.get throws
            // NoSuchElementException, which ends the whole listing.
            TestDefinition td = fedmonWebApiClient.getById(TestDefinition.class, ti.getTestDefinitionId()).get();
            TestInstanceRrd rrd = get(ti, td, type);

            List<TestInstanceRrd.GraphInfo> graphInfos = rrd.getGraphInfo();

            for (TestInstanceRrd.GraphInfo graphInfo: graphInfos) {

                // check if graph is up to date
                if (! forceUpdate) {
                    // A graph with no file yet always goes on to the period filter. A graph at
                    // least as new as its RRD is skipped.
                    if (graphInfo.getGraphFile().exists()) {
                        // check if newer than rrd
                        if (graphInfo.getGraphFile().lastModified() >= f.lastModified()) {
                            LOG.debug("Graph file " + graphInfo.getGraphFile().getName() + " is younger than RRD file " + f.getName() + " -> not renewing graph");
                            continue; // skip, nothing changed so shouldn't change
                        }


                        // Reached only when the graph is older than the RRD. Example: with expireS
                        // 3600 and an RRD written 1,200,000 ms after the graph, the diff is 1,200
                        // s, which is within the limit. The graph is kept, and (3600 - 1200) / 60
                        // = 40 minutes are reported left.
                        long diffRddGraph = f.lastModified() - graphInfo.getGraphFile().lastModified();
                        LOG.debug("Graph is " + diffRddGraph + " ms older than RRD");
                        LOG.debug("Graph may be at max " + graphInfo.getExpireS() + " s older than RDD");

                        // expireS is in seconds and the diff is in milliseconds, hence the factor
                        // 1000; the L keeps the product in long arithmetic.
                        if (diffRddGraph <= graphInfo.getExpireS() * 1000L) {
                            long diffMin = (graphInfo.getExpireS() - (diffRddGraph / 1000)) / 60;
                            LOG.debug("Graph file " + graphInfo.getGraphFile().getName() + " is not yet expired (" + diffMin + " min left) -> not renewing graph");
                            continue; // not yet expired: skip
                        } else {
                            LOG.debug("Graph file " + graphInfo.getGraphFile().getName() + " expired");
                        }
                    }
                } else {
                    LOG.debug("Force update set: not checking if update needed, doing it anyway.");
                }


                // check filter
                Boolean matchPeriod = filter.mustRunPeriod(graphInfo.getPeriodS());
                // The period check comes after the age check, so graphs excluded by period still
                // produce the age debug logs above.
                if (matchPeriod != null && !matchPeriod)
                    continue; // won't run because of filter!

                GraphTask task = new GraphTask(rrd, graphInfo);
                LOG.debug("Graph file " + graphInfo.getGraphFile().getName() + " passed all filters");
                res.add(task);
            }
        }

        return res;
    }
}
