/*
 * Extracts resource counts from a result's nested "count" sub-results and plots them as graphs of
 * free and total resources. getValues emits a free_all summary plus free_ and tota_ values for
 * four resource kinds, skipping any count that is absent or unreadable. getGraphInfo offers an
 * "all" and a "detail" graph for each AVERAGE archive, and makeGraph builds the chosen one. For
 * "detail", makeGraph first opens the RRD file read-only to find which kinds have any positive
 * total, and draws only those. getRawDataInfo exposes every archive with all data sources.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd.impl;

import be.zalbera.ilabt.jfed.fedmon.rrd.base.RrdConfig;
import be.zalbera.ilabt.jfed.fedmon.rrd.base.TestInstanceRrd;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.rrd4j.ConsolFun;
import org.rrd4j.core.ArcDef;
import org.rrd4j.core.Archive;
import org.rrd4j.core.Robin;
import org.rrd4j.core.RrdDb;
import org.rrd4j.graph.RrdGraph;
import org.rrd4j.graph.RrdGraphDef;
import org.rrd4j.graph.RrdGraphInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListResourcesRrd extends TestInstanceRrd {
    private static final Logger LOG = LoggerFactory.getLogger(ListResourcesRrd.class);

    public ListResourcesRrd(TestInstance testInstance, Frequency testInstanceFrequency, TestDefinition testDefinition, RrdConfig rrdConfig) {
        super(testInstance, testInstanceFrequency, testDefinition, rrdConfig, "resrc");
    }

    public ListResourcesRrd(TestInstance testInstance, Frequency testInstanceFrequency, TestDefinition testDefinition, RrdConfig rrdConfig, File altFile) {
        super(testInstance, testInstanceFrequency, testDefinition, rrdConfig, "resrc", altFile);
    }

    /**
     * Reads count.<jsonName>.available and count.<jsonName>.total into values named
     * "free_"+dsSubName and "tota_"+dsSubName. Each read has its own try, so a bad available count
     * still lets the total be recorded, and a null count adds nothing.
     */
    private void helper(Result result, List<Val> res, String jsonName, String dsSubName) {
        try {
            Long countAvailable = result.getNestedLongSubResult("count", jsonName, "available");
            if(countAvailable != null)
                res.add(new Val("free_"+dsSubName, countAvailable.doubleValue()));
        }
        catch(Exception e) {
            LOG.debug("Invalid number in result for count "+jsonName+" available", e);
        }
        try {
            Long countTotal = result.getNestedLongSubResult("count", jsonName, "total");
            if(countTotal != null)
                res.add(new Val("tota_"+dsSubName, countTotal.doubleValue()));
        }
        catch(Exception e) {
            LOG.debug("Invalid number in result for count "+jsonName+" total", e);
        }
    }

    @Override
    public List<Val> getValues(@Nonnull Result result) {

		if(wasTestInPlannedMaintenance(result))
			return Collections.emptyList();

        // Holds at most nine values: free_all plus a free and a total value for each of the four
        // kinds. A result lacking some counts yields a shorter list.
        List<Val> res = new ArrayList<>();

        try {
            Long countSummary = result.getNestedLongSubResult("count", "summary",   "available");
            if(countSummary != null)
                res.add(new Val("free_all", countSummary.doubleValue()));
        }
        catch(Exception e) {
            LOG.debug("Invalid number in result for count summary available", e);
        }

        // The second argument is the JSON key and the third is the short suffix in value names,
        // which makeGraph looks up again as ip4, oflw, raw and vm.
        this.helper(result, res, "ipv4",     "ip4");
        this.helper(result, res, "openflow", "oflw");
        this.helper(result, res, "raw",      "raw");
        this.helper(result, res, "vm",       "vm");

        return res;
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

        for (ArcDef arcDef : rrdDef.getArcDefs()) {
            if(arcDef.getConsolFun() != ConsolFun.AVERAGE)
                continue; // only AVERAGE archives get a graph
            // Each graph spans the archive's whole length, rows × steps × base step seconds,
            // ending now. For example, 600 rows of 12 steps at 300 s gives 2,160,000 s.
            long periodS = arcDef.getRows() * arcDef.getSteps() * rrdDef.getStep();
            long graphStart = now - arcDef.getRows() * arcDef.getSteps() * rrdDef.getStep();

            LOG.debug("graph start="+graphStart+" stop="+now+" diff="+(now-graphStart));
            String subType = "all";
            // Both views combine several data sources, so no single one is passed. The "detail"
            // view uses this archive's step count to find the matching MAX archive.
            res.add(new GraphInfo(name, subType, periodS, "Available Resources", testInstance, testDefinition, graphStart, now, rrdDef, null, arcDef));
            subType = "detail";
            res.add(new GraphInfo(name, subType, periodS, "Resource Overview", testInstance, testDefinition, graphStart, now, rrdDef, null, arcDef));
        }

        return res;
    }

	@Nonnull
	@Override
	public List<RawDataInfo> getRawDataInfo(String baseUri) {
        List<RawDataInfo> res = new ArrayList<>();
        // Unlike getGraphInfo, archives of every consolidation function are listed here, each with
        // all data sources.
        for (ArcDef arcDef : rrdDef.getArcDefs()) {
            RawDataInfo rawDataInfo = new RawDataInfo(this, testInstance, testDefinition, rrdDef, Arrays.asList(rrdDef.getDsDefs()), arcDef, baseUri);
            res.add(rawDataInfo);
        }
        return res;
	}

    @Override
    public File makeGraph(GraphInfo graphInfo) throws IOException {
        final File tmpFile = File.createTempFile(graphInfo.getId(), ".png");

        final String subType = graphInfo.getSubType();
        // "all" or "detail"

        final RrdGraphDef graphDef = new RrdGraphDef();
        graphDef.setWidth(500);
        graphDef.setHeight(300);

        // store the created png here...
        graphDef.setFilename(tmpFile.getAbsolutePath());

        graphDef.setStartTime(graphInfo.getGraphStartTimeInSecondsSinceEpoch());
        graphDef.setEndTime(graphInfo.getGraphEndTimeInSecondsSinceEpoch());

        // Set by whichever branch matches; a sub type matching neither reaches the exception
        // below.
        boolean knownSybType = false;

        if (subType.equals("all")) {
            knownSybType = true;

            graphDef.setUnitsExponent(0);
            graphDef.setAltAutoscale(true);

            graphDef.setVerticalLabel("available resources");

            final String dsNickName = "free_all";
            // The same free_all source is fetched once per consolidation function, so min, max and
            // average each come from their own archive.
            graphDef.datasource(dsNickName+"_avg", rrdFile.getAbsolutePath(), this.makeDsName("free_all"), ConsolFun.AVERAGE);
            graphDef.datasource(dsNickName+"_min", rrdFile.getAbsolutePath(), this.makeDsName("free_all"), ConsolFun.MIN);
            graphDef.line(dsNickName+"_min", colorByNr(0));

            // A transparent area up to the minimum gives the following stack a base, so the
            // coloured band runs from min to max. With min 20 and max 35, the invisible area
            // reaches 20 and the stacked difference of 15 fills up to 35.
            graphDef.area(dsNickName+"_min", new Color(0, 0, 0, 0));


            graphDef.datasource(dsNickName+"_max", rrdFile.getAbsolutePath(), this.makeDsName("free_all"), ConsolFun.MAX);
            graphDef.datasource(dsNickName + "_maxoff", dsNickName + "_max," + dsNickName + "_min,-");
            graphDef.stack(dsNickName + "_maxoff", colorByNr(0), "Free Resources (min/max)");

            // Drawn last, so the average line lies over the band.
            graphDef.line(dsNickName+"_avg", brighterColorByNr(0), "Free Resources (average)");
        }

        if (subType.equals("detail")) {
            knownSybType = true;

            graphDef.setUnitsExponent(0);
            // The axis starts at zero regardless of the data.
            graphDef.setMinValue(0);

            // The two lists are parallel, and index i also picks the colours, so each kind keeps
            // its colours when others are skipped.
            List<String> dsDetailNames = Arrays.asList("raw", "vm", "ip4", "oflw");
            List<String> fullDetailNames = Arrays.asList("Raw Nodes", "VM Nodes", "IPv4 Addresses", "Openflow Controllers");

            // Opened read-only for this graph, and closed once the data sources are checked.
            final RrdDb graphRrdDb = new RrdDb(rrdFile.getAbsolutePath(), true);

            // Total/available number depends on type of Test: not all these datasources are always present...
            //  => we will first check which DS have valid values, then make the graph while ignoring DS's with only unknown values

            int nonZeroDetailCount = 0;
            try {
            for (int i = 0; i < dsDetailNames.size(); i++) {
                String dsDetailName = dsDetailNames.get(i);
                String fullDetailName = fullDetailNames.get(i);

                // -- check if data values are present...
                int dsIndex = graphRrdDb.getDsIndex(makeDsName("tota_"+dsDetailName));
                // The check uses the MAX archive with the same step count as the graphed AVERAGE
                // archive. Each AVERAGE archive offered by getGraphInfo therefore needs such a MAX
                // twin, or this graph fails here.
                Archive archive = graphRrdDb.getArchive(ConsolFun.MAX, graphInfo.getArcDef().getSteps());
                if(archive == null) throw new RuntimeException("Could not find RRA for MAX "+graphInfo.getArcDef().getSteps());
                Robin robin = archive.getRobin(dsIndex);
                boolean hasNonZero = false;
                // Stops at the first value above zero. A kind whose totals are all NaN, zero or
                // negative is left out of the graph, whatever its free values.
                for(int r = 0 ; r < robin.getSize() ; ++r) {
                    // get value and check if it is NaN or zero
                    double v = robin.getValue(r);
                    if(Double.isNaN(v) || v <= 0.)
                        continue;
                    // not NaN and > 0, so there is a data value to be plotted
                    hasNonZero = true;
                    break;
                }

                if(!hasNonZero)
                    continue;
                nonZeroDetailCount++;

                graphDef.datasource("free_"+dsDetailName+"_avg", rrdFile.getAbsolutePath(), this.makeDsName("free_"+dsDetailName), ConsolFun.AVERAGE);
                graphDef.datasource("free_"+dsDetailName+"_min", rrdFile.getAbsolutePath(), this.makeDsName("free_"+dsDetailName), ConsolFun.MIN);
                graphDef.datasource("free_"+dsDetailName+"_max", rrdFile.getAbsolutePath(), this.makeDsName("free_"+dsDetailName), ConsolFun.MAX);
                // Totals use only MAX and are drawn as a darker line beside the free band.
                graphDef.datasource("tota_"+dsDetailName, rrdFile.getAbsolutePath(), this.makeDsName("tota_"+dsDetailName), ConsolFun.MAX);


                graphDef.line("tota_"+dsDetailName, darkerColorByNr(i), "Total "+fullDetailName);

                graphDef.datasource("free_"+dsDetailName+"_maxoff", "free_"+dsDetailName+"_max,free_"+dsDetailName+"_min,-");
                graphDef.area("free_"+dsDetailName+"_min", new Color(0, 0, 0, 0), null);
                graphDef.stack("free_"+dsDetailName+"_maxoff", colorByNr(i), "Free "+fullDetailName+" (min/max)");

                graphDef.line("free_"+dsDetailName+"_avg", brighterColorByNr(i), "Free "+fullDetailName+" (average)");
            }
            } finally {
                // Runs even when the loop throws, for example when no matching MAX archive exists.
                graphRrdDb.close();
            }

            // With no kinds plotted, the graph still renders and shows only this note.
            if(nonZeroDetailCount == 0) {
                graphDef.comment("Note: There are no detailed statistics that have non zero data.");
            }
        }

        // Any sub type other than the two created by getGraphInfo ends here, before rendering.
        if(!knownSybType) {
            throw new RuntimeException("Unknown graph sub type: \""+subType+"\" in graph of type \""+graphInfo.getGraphDefinitionId()+"\"");
        }

        graphDef.setImageInfo("<img src='%s' width='%d' height='%d'>");
        graphDef.setImageFormat("png");
        LOG.debug("Rendering graph \""+graphInfo.getId()+"\" to temp file \""+tmpFile+"\"");
        // Constructing RrdGraph renders the PNG into tmpFile, which is returned and left for the
        // caller.
        final RrdGraph graph = new RrdGraph(graphDef);
        final RrdGraphInfo info = graph.getRrdGraphInfo();
        LOG.debug("Rendered graph has size "+info.getByteCount());

        return tmpFile;
    }
}
