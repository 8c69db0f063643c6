/*
 * Turns each test Result into a single uptime sample in milliseconds, the time since the last
 * failure, for an RRD file, and draws PNG graphs of it in days. getValues uses a reported okTimeMs
 * if present; otherwise, on success it measures from lastFailDate or from hackUptime, the creation
 * time of the first success it has seen in the current run, and any non-success records zero and
 * clears hackUptime. Because hackUptime is per-object state, results have to be passed to
 * getValues in chronological order for the derived values to make sense. getTestStatistics offers
 * nothing, and getGraphInfo and makeGraph build one graph per data source and archive pair.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd.impl;

import be.zalbera.ilabt.jfed.fedmon.rrd.RrdConfig;
import be.zalbera.ilabt.jfed.fedmon.rrd.RrdManager;
import be.zalbera.ilabt.jfed.fedmon.rrd.TestInstanceRrd;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestStatistics;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.RFC3339Util;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.rrd4j.core.ArcDef;
import org.rrd4j.core.DsDef;
import org.rrd4j.graph.RrdGraph;
import org.rrd4j.graph.RrdGraphDef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public  class AggregateStatusUptimeRrd extends TestInstanceRrd {
    private static final Logger LOG = LoggerFactory.getLogger(AggregateStatusUptimeRrd.class);

    /**
     * Holds the creation time of the first success since this object was created or since the last
     * non-success result; null outside such a run.
     */
    private Date hackUptime; //hack to set a time for first success in case no failure yet

    public AggregateStatusUptimeRrd(TestInstance testInstance, TestDefinition testDefinition, RrdConfig rrdConfig ) {
        super(testInstance, testDefinition, rrdConfig, "uptime"); //TODO: hardcoded "uptime" for now
    }

    public AggregateStatusUptimeRrd(TestInstance testInstance, TestDefinition testDefinition, RrdConfig rrdConfig, File altFile) {
        super(testInstance, testDefinition, rrdConfig, "uptime", altFile); //TODO: hardcoded "uptime" for now
    }

    @Override
    protected String getDsLine() {
        return getStringParam("rrd_uptime_ds"); //TODO: hardcoded "uptime" for now
    }

    @Override
    protected String getStepLine() {
        return getStringParam("rrd_uptime_step"); //TODO: hardcoded "uptime" for now
    }

    @Override
    protected String getRraLine() {
        return getStringParam("rrd_uptime_rra"); //TODO: hardcoded "uptime" for now
    }

    @Override
    public List<Val> getValues(Result result){
        String okTimeMsString = result.getSubResult("okTimeMs");

        if( okTimeMsString == null ){
            if( result.getSummary().equals(Result.ResultStatus.SUCCESS)) {

                // Set only at the start of a run of successes, so later successes keep measuring
                // from that first one.
                if(hackUptime == null){
                    hackUptime = result.getCreated();
                }

                try {
                    // lastFailDate is parsed as RFC 3339; a ParseException gives NaN, which rrd4j
                    // stores as unknown.
                    String lastFailStr = result.getSubResult("lastFailDate");
                    Date lastFail;
                    if( lastFailStr == null ){
                        lastFail = hackUptime;
                        // Without a lastFailDate, a success whose created date is null cannot be
                        // measured and gives NaN.
                        if( lastFail == null ) {
                            return Arrays.asList(
                                    new Val(Double.NaN));
                        }
                    } else {
                        lastFail = RFC3339Util.rfc3339StringToDate(lastFailStr);
                    }

                    Date timeStamp = result.getCreated();
                    // Uptime is the gap between this result and the last failure; a last failure
                    // at 10:00 and a result created at 10:30 give 1800000 ms.
                    long okTimeMs = timeStamp.getTime() - lastFail.getTime();
                    return Arrays.asList(
                            new Val((double) okTimeMs));
                } catch(ParseException e){
                    return Arrays.asList(
                            new Val(Double.NaN));
                }
            } else {
                // Any non-success ends the run, so the next success starts a new hackUptime and
                // the value recorded now is zero.
                hackUptime = null; //reset this hack
                return Arrays.asList(
                        new Val(0d));
            }
        } else {
            // Long.parseLong throws NumberFormatException if okTimeMs is not a plain integer.
            return Arrays.asList(
                    new Val((double) Long.parseLong(okTimeMsString))
            );
        }
    }

    @Override
    public TestStatistics getTestStatistics() {
        // Always null, so callers get no day, week or month totals for uptime.
        return null;
    }

    @Override
    public List<GraphInfo> getGraphInfo() {
        long now = System.currentTimeMillis() / 1000;

        List<GraphInfo> res = new ArrayList<>();

        LOG.debug("stored graph start=" + rrdDef.getStartTime());
        int graphNr = 0;
        for( DsDef dsDef : rrdDef.getDsDefs()) {
            for (ArcDef arcDef : rrdDef.getArcDefs()) {
                // The graph covers the archive's full span of rows × steps × base step seconds,
                // ending now.
                String totalTime = RrdManager.makeTimePretty(arcDef.getRows() * arcDef.getSteps() * rrdDef.getStep());
                long graphStart = now - arcDef.getRows() * arcDef.getSteps() * rrdDef.getStep();
                LOG.debug("graph start=" + graphStart + " stop=" + now + " diff=" + (now - graphStart));

                // Same inputs give the same file name, so later renders overwrite the earlier
                // graph.
                String filename = "graph-"+dsBaseName+"-" + totalTime + ".png";
                File graphFile = new File( RrdManager.getBaseGraphDir(rrdConfig) , filename );

                res.add(new GraphInfo(graphFile, "Time without failure", totalTime,
                        testInstance, testDefinition, name,
                        graphStart, now,
                        rrdDef, dsDef, arcDef));
                graphNr++;
            }
        }
        return res;
    }

    @Override
    public void makeGraph(GraphInfo graphInfo) throws IOException {
        // Checked before rendering, since rendering creates the file and permissions are only
        // widened on first creation.
        boolean newGraph = !graphInfo.getGraphFile().exists();

        // First, create a RrdGraphDef object
        RrdGraphDef gDef1 = new RrdGraphDef();

        // Basic graph info
        gDef1.setWidth(500);
        gDef1.setHeight(300);
        gDef1.setFilename(graphInfo.getGraphFile().getAbsolutePath());

        // Time related stuff
        gDef1.setStartTime(graphInfo.getGraphStartTime());
        gDef1.setEndTime(graphInfo.getGraphEndTime());

        // Vertical label
        gDef1.setUnitsExponent(0);
        gDef1.setAltAutoscale(true);
        gDef1.setVerticalLabel("days");

        // Datasource definitions
        String dsNickName = "uptime_ms";
        gDef1.datasource(dsNickName, rrdFile.getAbsolutePath(), graphInfo.getDsDef().getDsName(),
                graphInfo.getArcDef().getConsolFun());
        // RPN expression dividing the millisecond values by 86400000 to give days; 1800000 ms
        // plots as about 0.021 days.
        gDef1.datasource("uptime_days", dsNickName + ",86400000.0,/");

        gDef1.area("uptime_days", colorByNr(0), graphInfo.getDsDef().getDsName());

        // Set Image export info
        gDef1.setImageInfo("<img src='%s' width='%d' height='%d'>");
        gDef1.setImageFormat("png");

        // Create a RrdGraph using graph definition, which renders the graph file
        LOG.debug("Rendering graph " + graphInfo.getGraphFile().getAbsolutePath());
        // Constructing the RrdGraph renders and writes the PNG; the result is kept only to log its
        // byte count.
        RrdGraph graph1 = new RrdGraph(gDef1);
        LOG.debug("Rendered graph has size " + graph1.getRrdGraphInfo().getByteCount());

        if(newGraph) {
            LOG.debug("Allowing everyone to read graph");
            // Only a newly created file has its permissions widened; files that already existed
            // keep their current permissions.
            IOUtils.setAllowAllRead(graphInfo.getGraphFile(), true, false);
        }
    }

}
