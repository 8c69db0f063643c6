/*
 * Converts each monitoring result into one uptime value in milliseconds and draws that series as a
 * graph scaled to days. getValues prefers an "okTimeMs" sub-result sent with the result. When that
 * is absent, it derives the time since the last failure itself, keeping the start of the current
 * successful run in a field, so the fallback depends on which results were passed earlier to the
 * same instance. getGraphInfo offers one graph per data source and archive, each ending now, and
 * makeGraph renders one of them to a temporary PNG file.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd.impl;

import be.zalbera.ilabt.jfed.fedmon.rrd.base.RrdConfig;
import be.zalbera.ilabt.jfed.fedmon.rrd.base.TestInstanceRrd;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.util.RFC3339Util;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

import org.rrd4j.core.ArcDef;
import org.rrd4j.core.DsDef;
import org.rrd4j.graph.RrdGraph;
import org.rrd4j.graph.RrdGraphDef;
import org.rrd4j.graph.RrdGraphInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggregateStatusUptimeRrd extends TestInstanceRrd {

    public static final String UPTIME_DS_NAME = "uptime";

    private static final Logger LOG = LoggerFactory.getLogger(AggregateStatusUptimeRrd.class);

    public AggregateStatusUptimeRrd(TestInstance testInstance, Frequency testInstanceFrequency, TestDefinition testDefinition, RrdConfig rrdConfig) {
        super(testInstance, testInstanceFrequency, testDefinition, rrdConfig, UPTIME_DS_NAME);
    }

    public AggregateStatusUptimeRrd(TestInstance testInstance, Frequency testInstanceFrequency, TestDefinition testDefinition, RrdConfig rrdConfig, File altFile) {
        super(testInstance, testInstanceFrequency, testDefinition, rrdConfig, UPTIME_DS_NAME, altFile);
    }

    @Override
    protected String getDsLine() {
        return getStringParam("rrd_uptime_ds");
    }

    @Override
    protected String getStepLine() {
        return getStringParam("rrd_uptime_step");
    }

    @Override
    protected String getRraLine() {
        return getStringParam("rrd_uptime_rra");
    }

    /**
     * Created time of the first successful result since the last non-successful one; it is null
     * before any success and after a failure. Only the fallback path of getValues reads or writes
     * it.
     */
    private Date hackUptime;

    @Override
	public List<Val> getValues(@Nonnull Result result) {

		// Results taken during planned maintenance produce no value at all, rather than a zero
		// uptime.
		if(wasTestInPlannedMaintenance(result))
			return Collections.emptyList();

        Object okTimeMsObj = result.getSubResult("okTimeMs");
        if (okTimeMsObj == null) {
            // in case of older results, calculate uptime ourself

            if(result.getSummaryStatus().equals(Result.ResultStatus.SUCCESS)) {
                // calculate uptime...
                if (hackUptime == null) {
                    // if no failure was detected yet, start uptime from this result's timestamp
                    hackUptime = result.getCreated();
                }

                try {
                    // Uptime is the gap between this result's created time and the last failure;
                    // hackUptime stands in when no lastFailDate is given.
                    String lastFailStr = result.getStringSubResult("lastFailDate");
                    Date lastFail;
                    if(lastFailStr==null) {
                        lastFail = hackUptime;
                        // hackUptime was just set from this result if it was null, so this branch
                        // is reached only when the result has no created time.
                        if(lastFail==null)
                            return Collections.singletonList(new Val(Double.NaN)); // no fail detected, but we don't know yet when uptime started...
                    }
                    else
                        lastFail = RFC3339Util.rfc3339StringToDate(lastFailStr);

                    Date timeStamp = result.getCreated();

                    // Example: created at 12:00:00 with last failure at 11:30:00 gives 1,800,000
                    // ms. On the first success of a run without lastFailDate, lastFail equals
                    // created and the value is 0.
                    long okTimeMs = timeStamp.getTime() - lastFail.getTime();
                    return Collections.singletonList(new Val((double) okTimeMs));
                } catch (ParseException e) {
                    return Collections.singletonList(new Val(Double.NaN)); // uptime in case of old results...
                }
            }
            else {
                // reset hackUptime, since test did not run OK
                hackUptime = null;

                // uptime is 0 because test result was not OK
                return Collections.singletonList(new Val(0.));
            }
        }

        // A string is read as a whole number of milliseconds by Long.parseLong before being
        // widened to double.
        if(okTimeMsObj instanceof String) {
            return Collections.singletonList(new Val((double) Long.parseLong(((String)okTimeMsObj))));
        }

        if(okTimeMsObj instanceof Number) {
            Number n = (Number)okTimeMsObj;
            return Collections.singletonList(new Val(n.doubleValue()));
        }

        // Any other type is logged, and no value is recorded for this result.
        LOG.error("Result contains unsupported type for \"okTimeMs\": "+okTimeMsObj.getClass().getName());
        return Collections.emptyList();
    }

    @Override
    public TestInstanceStatistics.RrdStatistics getTestStatistics() {
        return null;
    }

    @Override
    public TestInstanceStatistics.Summation getSummation() {
        return null;
    }

    @Override
    public List<GraphInfo> getGraphInfo() {
        long now = System.currentTimeMillis()/1000;

        List<GraphInfo> res = new ArrayList<>();

        LOG.debug("stored graph start="+rrdDef.getStartTime());

        for(DsDef dsDef : rrdDef.getDsDefs()) {
            for (ArcDef arcDef : rrdDef.getArcDefs()) {
                long periodS = arcDef.getRows() * arcDef.getSteps() * rrdDef.getStep();
                // The archive covers rows × steps × base step seconds. For example, 600 rows of 12
                // steps at a 300 s step span 2,160,000 s (25 days), so the graph starts that far
                // before now.
                long graphStart = now - arcDef.getRows() * arcDef.getSteps() * rrdDef.getStep();

                LOG.debug("graph start="+graphStart+" stop="+now+" diff="+(now-graphStart));
                res.add(new GraphInfo(name, null, periodS, "Time without failure", testInstance, testDefinition, graphStart, now, rrdDef, dsDef, arcDef));
            }
        }

        return res;
    }

	@Nonnull
	@Override
	public List<RawDataInfo> getRawDataInfo(String baseUri) {
		// no raw data info available from RRD
		return Collections.emptyList();
	}

    @Override
    public File makeGraph(GraphInfo graphInfo) throws IOException {
        // Created here and returned to the caller; this method never deletes it.
        final File tmpFile = File.createTempFile(graphInfo.getId(), ".png");

        final RrdGraphDef graphDef = new RrdGraphDef();
        graphDef.setWidth(500);
        graphDef.setHeight(300);

        // store the created png here...
        graphDef.setFilename(tmpFile.getAbsolutePath());

        graphDef.setStartTime(graphInfo.getGraphStartTimeInSecondsSinceEpoch());
        graphDef.setEndTime(graphInfo.getGraphEndTimeInSecondsSinceEpoch());

        // Exponent 0 keeps axis labels as plain numbers instead of SI prefixes such as k or M.
        graphDef.setUnitsExponent(0);
        graphDef.setAltAutoscale(true);

        graphDef.setVerticalLabel("days");

        // Define datasources:
        final String dsNickName = "uptime_ms";
        graphDef.datasource(dsNickName, rrdFile.getAbsolutePath(), graphInfo.getDsDef().getDsName(), graphInfo.getArcDef().getConsolFun());
        // RPN expression dividing the stored milliseconds by 86,400,000, the milliseconds in a
        // day, so 172,800,000 ms plots as 2, matching the "days" label.
        graphDef.datasource("uptime_days", dsNickName+",86400000.0,/");

        graphDef.area("uptime_days", colorByNr(0), graphInfo.getDsDef().getDsName());

        graphDef.setImageInfo("<img src='%s' width='%d' height='%d'>");
        graphDef.setImageFormat("png");
        LOG.debug("Rendering graph \""+graphInfo.getId()+"\" to temp file \""+tmpFile+"\"");
        // Constructing RrdGraph renders and writes the PNG to the filename set above; the info is
        // read only for the size log.
        final RrdGraph graph = new RrdGraph(graphDef);
        final RrdGraphInfo info = graph.getRrdGraphInfo();
        LOG.debug("Rendered graph has size "+info.getByteCount());

        return tmpFile;
    }


}
