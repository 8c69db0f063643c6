/*
 * Turns the RRD files found by the inherited getAllRrdFiles into GraphTasks. A file named like
 * type-tid.rrd is split into a type and a test instance id, checked against the filter, and looked
 * up through the web API. The inherited get then yields a TestInstanceRrd, and each of its graphs
 * is compared with the server copy. A graph becomes a task when forced, absent on the server or
 * expired there, and when its period passes the filter.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd;

import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Graph;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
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

    public Collection<? extends GraphTask> getGraphTasks(GraphTaskFilter filter, boolean forceUpdate) throws FedmonWebApiClient.FedmonWebApiClientException {
        List<GraphTask> res = new ArrayList<>();

        for (File f : getAllRrdFiles()) {
            String name = f.getName();

            if (!f.exists())
                continue;

            if (!name.endsWith(".rrd"))
                continue;

            // Drops the 4-character ".rrd" suffix, so "ping-17.rrd" becomes "ping-17".
            name = name.substring(0, name.length() - 4); // ".rrd"

            // A limit of 2 splits at the first hyphen only, so "ping-17" gives ["ping", "17"].
            // "a-b-3" gives ["a", "b-3"] and fails the number parse below, and a name with no
            // hyphen gives one part and is skipped.
            String[] parts = name.split("-", 2);

            LOG.debug("Split RRD filename \"" + name + "\" into parts: " + Arrays.asList(parts));

            if (parts.length != 2)
                continue; // will ignore RRD file as it is not valid

            String type = parts[0];
            // At this point the type is only the filename prefix, with no subtype, and it is
            // matched exactly against the filter's types.
            Boolean matchType = filter.mustRunType(type);
            if (matchType != null && !matchType)
                continue;


            {
                int tid;
                try {
                    tid = Integer.parseInt(parts[1]);
                    Boolean matchTid = filter.mustRunTid(tid);
                    // A continue inside the try still moves on to the next file.
                    if (matchTid != null && !matchTid)
                        continue;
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
                // Optional.get throws NoSuchElementException when the frequency or test definition
                // is missing, which aborts the whole scan rather than skipping this file.
                Frequency tiFreq = ti.getFrequencyId() == null ? null : fedmonWebApiClient.getById(Frequency.class, ti.getFrequencyId()).get();
                TestDefinition td = fedmonWebApiClient.getById(TestDefinition.class, ti.getTestDefinitionId()).get();

                TestInstanceRrd rrd = get(ti, tiFreq, td, type);

                List<TestInstanceRrd.GraphInfo> graphInfos = rrd.getGraphInfo();

                for (TestInstanceRrd.GraphInfo graphInfo : graphInfos) {
                    Optional<Graph> serverGraph = fedmonWebApiClient.get(Graph.class, graphInfo.getId());

                    // The else branch is taken both when forced and when the server has no graph
                    // yet; either way a task is built.
                    if (!forceUpdate && serverGraph.isPresent()) {

                        // A server graph without an expiry date counts as expired.
                        boolean expired = serverGraph.get().getExpire() == null || serverGraph.get().getExpire().before(new Date());

                        if (!expired) {
                            // Minutes left come from the local GraphInfo expiry, not the server's,
                            // so an expiry 1800 s from now logs 30.
                            long diffMin = ((graphInfo.getExpireS() - (System.currentTimeMillis() / 1000)) / 60);
                            LOG.debug("Graph " + graphInfo.getId() + " has not yet expired (" + diffMin + " min left) -> not renewing graph");
                            continue;
                        }
                        LOG.debug("Graph has expired. Will update.");
                    } else {
                        LOG.debug("Force update set: not checking if update needed, doing it anyway.");
                    }

                    // The period is checked only after the server lookup above, so graphs with
                    // filtered-out periods still go through that lookup.
                    Boolean matchPeriod = filter.mustRunPeriod(graphInfo.getPeriodInSeconds());
                    if (matchPeriod != null && !matchPeriod)
                        continue;

                    GraphTask task = new GraphTask(rrd, graphInfo, fedmonWebApiClient);
                    LOG.debug("Graph file " + graphInfo.getId() + " passed all filters");
                    res.add(task);

                }
            }
        }

        return res;

    }
}
