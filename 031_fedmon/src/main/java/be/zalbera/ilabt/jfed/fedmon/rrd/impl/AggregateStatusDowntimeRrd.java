/*
 * Turns each test Result into a single downtime sample in milliseconds for an RRD file, then reads
 * that file back to report downtime totals and to draw PNG graphs. getValues supplies the sample:
 * the reported fail time, zero on success, or one schedule interval inferred from the cron string.
 * getTestStatistics opens the RRD read-only, fetches TOTAL-consolidated data for three
 * back-to-back windows and reports them in seconds. getGraphInfo describes one graph per data
 * source and archive pair over the archive's full span, and makeGraph renders one such
 * description, scaled from milliseconds to hours.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd.impl;

import be.zalbera.ilabt.jfed.fedmon.rrd.RrdConfig;
import be.zalbera.ilabt.jfed.fedmon.rrd.RrdManager;
import be.zalbera.ilabt.jfed.fedmon.rrd.TestInstanceRrd;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestStatisticsBuilder;
import be.zalbera.ilabt.jfed.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.rrd4j.ConsolFun;
import org.rrd4j.core.ArcDef;
import org.rrd4j.core.DsDef;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.FetchRequest;
import org.rrd4j.core.RrdDb;
import org.rrd4j.graph.RrdGraph;
import org.rrd4j.graph.RrdGraphDef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public  class AggregateStatusDowntimeRrd extends TestInstanceRrd {
    private static final Logger LOG = LoggerFactory.getLogger(AggregateStatusDowntimeRrd.class);


    public AggregateStatusDowntimeRrd(TestInstance testInstance, TestDefinition testDefinition, RrdConfig rrdConfig ) {
        super(testInstance, testDefinition, rrdConfig, "downtime"); //TODO: hardcoded "downtime" for now
    }

    public AggregateStatusDowntimeRrd(TestInstance testInstance, TestDefinition testDefinition, RrdConfig rrdConfig, File altFile) {
        super(testInstance, testDefinition, rrdConfig, "downtime", altFile); //TODO: hardcoded "downtime" for now
    }

    @Override
    protected String getDsLine() {
        return getStringParam("rrd_downtime_ds"); //TODO: hardcoded "downtime" for now
    }

    @Override
    protected String getStepLine() {
        return getStringParam("rrd_downtime_step"); //TODO: hardcoded "downtime" for now
    }

    @Override
    protected String getRraLine() {
        return getStringParam("rrd_downtime_rra"); //TODO: hardcoded "downtime" for now
    }

    @Override
    public List<Val> getValues(Result result){
        // A reported thisFailTimeMs sub result is used as the measured duration; Long.parseLong
        // throws NumberFormatException if it is not a plain integer.
        String failTimeMsString = result.getSubResult("thisFailTimeMs");

        if( failTimeMsString == null ){
            if( result.getSummary().equals(Result.ResultStatus.SUCCESS)) {
                return Arrays.asList(
                        new Val(0d));
            } else {
                // NaN is stored by rrd4j as an unknown value, so a failure with no usable schedule
                // leaves a gap instead of a guessed duration.
                if (testInstance.getFrequency() == null)
                    return Arrays.asList(
                            new Val(Double.NaN));
                if( testInstance.getFrequency().getCron() == null)
                    return Arrays.asList(
                            new Val(Double.NaN));

                // assume the failure lasted one test interval, for simple "every N minutes" schedules
                String cron = testInstance.getFrequency().getCron();
                for(int i = 2; i <= 30; i++){
                    if( cron.equals("*/" + i + " * * * *") )
                        return Arrays.asList(
                                new Val(i*60*1000.0));
                }
                return Arrays.asList(
                        new Val(Double.NaN));
            }
        } else {
            return Arrays.asList(
                    new Val((double) Long.parseLong(failTimeMsString))
            );
        }
    }

    @Override
    public TestStatistics getTestStatistics() {
        // Null means no statistics, both when this RRD is disabled and when its file has not been
        // created yet.
        if(!isEnabled() )
            return null;
        if(!exists())
            return null;

        // RRD timestamps are in seconds, so the millisecond clock is divided by 1000 before the
        // window starts are subtracted.
        long now = System.currentTimeMillis() / 1000;
        long startMonth = now - RrdManager.rrdTimeToS("1M");
        long startWeek = now - RrdManager.rrdTimeToS("1w");
        long startDay = now - RrdManager.rrdTimeToS("1d");

        //fetch data from RRD
        try {
            RrdDb rrdDb = new RrdDb(rrdFile.getAbsolutePath(), true);

            // The three windows do not overlap: the month one runs from a month ago to a week ago,
            // the week one from a week ago to a day ago, and the day one from a day ago to now.
            FetchRequest fetchRequestAggMonth = rrdDb.createFetchRequest(ConsolFun.TOTAL, startMonth, startWeek);
            FetchRequest fetchRequestAggWeek = rrdDb.createFetchRequest(ConsolFun.TOTAL, startWeek, startDay);
            FetchRequest fetchRequestAggDay = rrdDb.createFetchRequest(ConsolFun.TOTAL, startDay, now);
            FetchData dataMonth = fetchRequestAggMonth.fetchData();
            FetchData dataWeek = fetchRequestAggWeek.fetchData();
            FetchData dataDay = fetchRequestAggDay.fetchData();
            // The fetched data is held in the FetchData objects, so the database can be closed
            // before the aggregates are computed.
            rrdDb.close();

            LOG.debug("getTestStatistics() agg dataMonth.getColumnCount=" + dataMonth.getColumnCount());
            LOG.debug("getTestStatistics() agg dataMonth.getRowCount=" + dataMonth.getRowCount());
            LOG.debug("getTestStatistics() agg dataWeek.getColumnCount=" + dataWeek.getColumnCount());
            LOG.debug("getTestStatistics() agg dataWeek.getRowCount=" + dataWeek.getRowCount());
            LOG.debug("getTestStatistics() agg dataDay.getColumnCount=" + dataDay.getColumnCount());
            LOG.debug("getTestStatistics() agg dataDay.getRowCount=" + dataDay.getRowCount());
            LOG.debug("getTestStatistics() agg dataMonth.getDsNames=" + Arrays.asList(dataMonth.getDsNames()));

            String downTimeDsName = null;
            // The DS name is looked up rather than fixed; if several names contain "downtime", the
            // last one in definition order is used.
            for(DsDef dsDef : rrdDef.getDsDefs()){
                if( dsDef.getDsName().contains("downtime")){
                    downTimeDsName = dsDef.getDsName();
                }
            }
            if( downTimeDsName == null ){
                LOG.warn("Using Fallback to get DS name");
                // The fallback searches the names present in the fetched month data; if it also
                // fails, the RuntimeException is caught below and null is returned.
                for(String dsName : dataMonth.getDsNames()){
                    if( dsName.contains("downtime")){
                        downTimeDsName = dsName;
                    }
                }
                if( downTimeDsName == null ){
                    throw new RuntimeException("no DS name found");
                }

            }

            LOG.debug("getTestStatistics() agg downTimeDsNames=" + downTimeDsName);

            double totalDownTimeMonth = dataMonth.getAggregate(downTimeDsName, ConsolFun.TOTAL);
            double totalDownTimeWeek = dataWeek.getAggregate(downTimeDsName, ConsolFun.TOTAL);
            double totalDownTimeDay = dataDay.getAggregate(downTimeDsName, ConsolFun.TOTAL);

            // Samples are in milliseconds and the unit is "s", so each total is divided by 1000; a
            // total of 300000 ms becomes 300 s.
            return new TestStatisticsBuilder().setMetricName("downtime").setUnit("s")
                    .setDayTotal(totalDownTimeDay / 1000.0)
                    .setWeekTotal(totalDownTimeWeek / 1000.0)
                    .setMonthTotal(totalDownTimeMonth / 1000.0)
                    .create();
        } catch (Exception e){
            // Any failure while opening, fetching or aggregating is logged and gives no statistics
            // rather than an exception.
            LOG.error("Failed to fetch statistics data from RRD", e);
            return null;
        }

    }

    @Override
    public List<GraphInfo> getGraphInfo() {
        long now = System.currentTimeMillis() / 1000;

        List<GraphInfo> res = new ArrayList<>();

        LOG.debug("stored graph start=" + rrdDef.getStartTime());
        int graphNr = 0;
        for( DsDef dsDef : rrdDef.getDsDefs()) {
            for (ArcDef arcDef : rrdDef.getArcDefs()) {
                // An archive spans rows × steps × base step seconds; for example 288 rows of 1
                // step at a 300 s base step cover 86400 s, which becomes both the label and part
                // of the file name.
                String totalTime = RrdManager.makeTimePretty(arcDef.getRows() * arcDef.getSteps() * rrdDef.getStep());
                long graphStart = now - arcDef.getRows() * arcDef.getSteps() * rrdDef.getStep();
                LOG.debug("graph start=" + graphStart + " stop=" + now + " diff=" + (now - graphStart));

                // The file name holds only dsBaseName and the pretty span, so the same inputs map
                // to the same file and later renders overwrite it.
                String filename = "graph-"+dsBaseName+"-" + totalTime + ".png";
                File graphFile = new File( RrdManager.getBaseGraphDir(rrdConfig) , filename );

                res.add(new GraphInfo(graphFile, "Time with failure", totalTime,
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
        // Existence is checked before rendering, because rendering creates the file and the
        // permission change below should only happen on first creation.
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
        gDef1.setVerticalLabel("hours");

        // One graph step equals one row of the chosen archive, so the graph reads the data at that
        // archive's resolution.
        long stepS = graphInfo.getArcDef().getSteps() * graphInfo.getRrdDef().getStep();

        // Datasource definitions
        gDef1.setStep(stepS);
        String dsNickName = "downtime_ms";
        gDef1.datasource(dsNickName, rrdFile.getAbsolutePath(), graphInfo.getDsDef().getDsName(),
                graphInfo.getArcDef().getConsolFun());
        // RPN expression dividing the millisecond values by 3600000 to give hours; 300000 ms plots
        // as about 0.083 h.
        gDef1.datasource("downtime_hours", dsNickName + ",3600000.0,/");

        gDef1.area("downtime_hours", colorByNr(0), graphInfo.getDsDef().getDsName());

        // Set Image export info
        gDef1.setImageInfo("<img src='%s' width='%d' height='%d'>");
        gDef1.setImageFormat("png");

        // Create a RrdGraph using graph definition, which renders the graph file
        LOG.debug("Rendering graph " + graphInfo.getGraphFile().getAbsolutePath());
        // Building the RrdGraph is what renders and writes the PNG; the object itself is not kept.
        new RrdGraph(gDef1);

        if(newGraph) {
            LOG.debug("Allowing everyone to read graph");
            // Only a newly created file has its permissions widened; files that already existed
            // keep their current permissions.
            IOUtils.setAllowAllRead(graphInfo.getGraphFile(), true, false);
        }
    }
}
