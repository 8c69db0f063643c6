/*
 * Stores free and total resource counts from a test result in an RRD and draws PNG graphs from
 * that RRD. getValues turns the result's count sub-results into named values: free_all, plus free_
 * and tota_ pairs for four resource kinds. getGraphInfo plans an "all" graph and a "detail" graph
 * for each AVERAGE archive in the RRD definition. makeGraph later draws one such plan by reading
 * the RRD file, so the type string built in getGraphInfo must be one that makeGraph can split back
 * into its sub type.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd.impl;

import be.zalbera.ilabt.jfed.fedmon.rrd.RrdConfig;
import be.zalbera.ilabt.jfed.fedmon.rrd.RrdManager;
import be.zalbera.ilabt.jfed.fedmon.rrd.TestInstanceRrd;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.util.IOUtils;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.rrd4j.ConsolFun;
import org.rrd4j.core.ArcDef;
import org.rrd4j.core.Archive;
import org.rrd4j.core.Robin;
import org.rrd4j.core.RrdDb;
import org.rrd4j.graph.RrdGraph;
import org.rrd4j.graph.RrdGraphDef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListResourcesRrd extends TestInstanceRrd {
    private static final Logger LOG = LoggerFactory.getLogger(ListResourcesRrd.class);

    public ListResourcesRrd(TestInstance testInstance, Frequency testInstanceFrequency, TestDefinition testDefinition,
                            RrdConfig rrdConfig) {
        // Every instance passes the fixed "resrc" identifier to the superclass; the alternate
        // constructor below does the same but also passes an explicit file.
        super(testInstance, testInstanceFrequency, testDefinition, rrdConfig, "resrc");
    }

    public ListResourcesRrd(TestInstance testInstance, Frequency testInstanceFrequency, TestDefinition testDefinition, RrdConfig rrdConfig, File altFile) {
        super(testInstance, testInstanceFrequency, testDefinition, rrdConfig, "resrc", altFile);
    }

    /**
     * Adds up to two values for one resource kind. For example, jsonName "Vm" and dsSubName "vm"
     * read "countVmAvailable" into "free_vm" and "countVmTotal" into "tota_vm". A missing or blank
     * sub-result is skipped quietly. A non-numeric one is logged at debug and skipped. Each key is
     * parsed in its own try, so a bad available count does not stop the total from being stored.
     */
    private void helper(Result result, List<Val> res, String jsonName, String dsSubName) {
        String countAvailString = result.getSubResult("count" + jsonName + "Available");
        try {
            if ((countAvailString != null) && (!countAvailString.trim().isEmpty())) {
                res.add(new Val("free_" + dsSubName, (double) Long.parseLong(countAvailString)));
            }
        } catch (NumberFormatException e) {
            LOG.debug("Invalid number in result for \"count" + jsonName + "Available" + "\": \"" + countAvailString + "\"");
        }
        String countTotString = result.getSubResult("count" + jsonName + "Total");
        try {
            if ((countTotString != null) && (!countTotString.trim().isEmpty())) {
                res.add(new Val("tota_" + dsSubName, (double) Long.parseLong(countTotString)));
            }
        } catch (NumberFormatException e) {
            LOG.debug("Invalid number in result for \"count" + jsonName + "Total" + "\": \"" + countTotString + "\"");
        }
    }

    @Override
    public List<Val> getValues(Result result) {
        List<Val> res = new ArrayList<>();
        String countString = result.getSubResult("count");
        try {
            // Unlike helper, this check does not test for blank text; an empty "count" fails to
            // parse and is logged instead of being added.
            if (countString != null) {
                res.add(new Val("free_all", (double) Long.parseLong(countString)));
            }
        } catch (NumberFormatException e) {
            LOG.debug("Invalid number in result for \"count\": \"" + countString + "\"", e);
        }

        helper(result, res, "Ipv4", "ip4");
        helper(result, res, "Openflow", "oflw");
        helper(result, res, "Raw", "raw");
        helper(result, res, "Vm", "vm");

        return res;
    }

    @Override
    public TestInstanceStatistics.RrdStatistics getTestStatistics() {
        // Returns null, so this test type supplies no RRD statistics.
        return null;
    }

    @Override
    public List<GraphInfo> getGraphInfo() {
        // RRD times are in seconds, so the millisecond clock is divided by 1000.
        final long now = System.currentTimeMillis() / 1000L;

        List<GraphInfo> res = new ArrayList<>();

        LOG.debug("stored graph start=" + rrdDef.getStartTime());
        for (ArcDef arcDef : rrdDef.getArcDefs()) {
            // Only AVERAGE archives produce graphs; their MIN and MAX siblings are read later
            // while drawing.
            if (arcDef.getConsolFun() == ConsolFun.AVERAGE) {
                // The span is rows × steps × base step, in seconds. For example, 600 rows of 1
                // step at a 60 s base step span 36000 s, and the graph then starts ten hours
                // before now.
                String totalTime = RrdManager.makeTimePretty(arcDef.getRows() * arcDef.getSteps() * rrdDef.getStep());
                long graphStart = now - (arcDef.getRows() * arcDef.getSteps() * rrdDef.getStep());
                LOG.debug("graph start=" + graphStart + " stop=" + now + " diff=" + (now-graphStart));

                String subType = "all";
                String filename = "graph-" + dsBaseName + "-" + subType + "-" + totalTime + ".png";
                File graphFile = new File(RrdManager.getBaseGraphDir(rrdConfig), filename);
                // The type "name-all" is split on "-" in makeGraph, which expects exactly two
                // parts; this only holds while name itself contains no hyphen.
                res.add(new GraphInfo(graphFile, "Available Resources", totalTime, testInstance, testDefinition, name + "-" + subType, graphStart, now, rrdDef, null, arcDef));

                subType = "detail";
                filename = "graph-" + dsBaseName + "-" + subType + "-" + totalTime + ".png";
                graphFile = new File(RrdManager.getBaseGraphDir(rrdConfig), filename);
                // The detail graph shares the file-name pattern, time span and archive with the
                // "all" graph, and differs only in its sub type.
                res.add(new GraphInfo(graphFile, "Resource Overview", totalTime, testInstance, testDefinition, name + "-" + subType, graphStart, now, rrdDef, null, arcDef));
            }
        }

        return res;
    }

    @Override
    public void makeGraph(GraphInfo graphInfo) throws IOException {
        String[] typeParts = graphInfo.getType().split("-");
        assert (typeParts.length == 2);

        String subType = typeParts[1];

        // This is checked before drawing, because RrdGraph writes the file and it would always
        // exist afterwards.
        boolean newGraph = !graphInfo.getGraphFile().exists();

        RrdGraphDef gDef = new RrdGraphDef();
        gDef.setWidth(500);
        gDef.setHeight(300);
        gDef.setFilename(graphInfo.getGraphFile().getAbsolutePath());
        gDef.setStartTime(graphInfo.getGraphStartTime());
        gDef.setEndTime(graphInfo.getGraphEndTime());

        boolean knownSybType = false;

        if (subType.equals("all")) {
            knownSybType = true;

            // An exponent of 0 keeps axis labels as plain counts instead of scaled units such as
            // k.
            gDef.setUnitsExponent(0);
            gDef.setAltAutoscale(true);

            gDef.setVerticalLabel("available resources");

            String dsNickName = "free_all";

            gDef.datasource(dsNickName + "_avg", rrdFile.getAbsolutePath(), makeDsName("free_all"), ConsolFun.AVERAGE);
            gDef.datasource(dsNickName + "_min", rrdFile.getAbsolutePath(), makeDsName("free_all"), ConsolFun.MIN);
            gDef.line(dsNickName + "_min", colorByNr(0));
            // A transparent area up to the minimum acts as the base for the stack below. Because
            // of it, the stacked max − min band (RPN "max,min,-") is drawn from min up to max.
            gDef.area(dsNickName + "_min", new Color(0, 0, 0, 0));
            gDef.datasource(dsNickName + "_max", rrdFile.getAbsolutePath(), makeDsName("free_all"), ConsolFun.MAX);
            gDef.datasource(dsNickName + "_maxoff", dsNickName + "_max" + "," + dsNickName + "_min" + ",-");
            gDef.stack(dsNickName + "_maxoff", colorByNr(0), "Free Resources (min/max)");
            gDef.line(dsNickName + "_avg", brighterColorByNr(0), "Free Resources (average)");
        }

        if (subType.equals("detail")) {
            knownSybType = true;

            gDef.setUnitsExponent(0);
            gDef.setMinValue(0);

            List<String> dsDetailNames = Arrays.asList("raw", "vm", "ip4", "oflw");
            List<String> fullDetailNames = Arrays.asList("Raw Nodes", "VM Nodes", "IPv4 Addresses", "Openflow Controllers");

            // Opened read-only and closed again once the detail data has been read.
            final RrdDb graphRrdDb = new RrdDb(rrdFile.getAbsolutePath(), true);

            int nonZeroDetailCount = 0;
            try {
            for (int i = 0; i < dsDetailNames.size(); i++) {
                String dsDetailName = dsDetailNames.get(i);
                String fullDetailName = fullDetailNames.get(i);

                //get total data
                int dsIndex = graphRrdDb.getDsIndex(makeDsName("tota_" + dsDetailName));
                // It looks for the MAX archive whose step count matches the graph's AVERAGE
                // archive, so the scan covers the same time resolution. If there is no match, the
                // exception is thrown, and the finally block still closes the database.
                Archive archive = graphRrdDb.getArchive(ConsolFun.MAX, graphInfo.getArcDef().getSteps());
                if (archive == null) {
                    throw new RuntimeException("Could not find RRA for MAX " + graphInfo.getArcDef().getSteps());
                }
                Robin robin = archive.getRobin(dsIndex);

                // check for non-zero data
                boolean hasNonZero = false;
                // The scan stops at the first stored total greater than zero. Kinds that never
                // reach zero-plus are left out of the graph entirely.
                for (int r = 0; r < robin.getSize(); r++) {
                    double v = robin.getValue(r);
                    if (v != Double.NaN && v > 0) {
                        hasNonZero = true;
                        break;
                    }
                }

                if (hasNonZero) {
                    nonZeroDetailCount++;

                    gDef.datasource("free_" + dsDetailName + "_avg",
                            rrdFile.getAbsolutePath(), makeDsName("free_" + dsDetailName), ConsolFun.AVERAGE);
                    gDef.datasource("free_" + dsDetailName + "_min", rrdFile.getAbsolutePath(), makeDsName("free_" + dsDetailName), ConsolFun.MIN);
                    gDef.datasource("free_" + dsDetailName + "_max", rrdFile.getAbsolutePath(), makeDsName("free_" + dsDetailName), ConsolFun.MAX);
                    gDef.datasource("tota_" + dsDetailName, rrdFile.getAbsolutePath(), makeDsName("tota_" + dsDetailName), ConsolFun.MAX);
                    // Colours are chosen by the kind's position in dsDetailNames, not by how many
                    // kinds were drawn, so each kind keeps the same colour even when others are
                    // skipped.
                    gDef.line("tota_" + dsDetailName, darkerColorByNr(i), "Total " + fullDetailName);
                    gDef.datasource("free_" + dsDetailName + "_maxoff", "free_" + dsDetailName + "_max" + "," + "free_" + dsDetailName + "_min" + ",-");
                    // As in the "all" graph, a transparent base at the minimum makes the stacked
                    // band span from min to max for this kind.
                    gDef.area("free_" + dsDetailName + "_min", new Color(0, 0, 0, 0), null);

                    gDef.stack("free_" + dsDetailName + "_maxoff", colorByNr(i), "Free " + fullDetailName + " (min/max)");
                    gDef.line("free_" + dsDetailName + "_avg", brighterColorByNr(i), "Free " + fullDetailName + " (average)");
                }
            }
            } finally {
                graphRrdDb.close();
            }

            // Without this note, a detail graph with no plotted kinds would render only empty
            // axes.
            if (nonZeroDetailCount == 0) {
                gDef.comment("Note: There are no detailed statistics that have non zero data.");
            }
        }

        // Any sub type other than "all" or "detail" is rejected here, before anything is rendered
        // or written.
        if (!knownSybType) {
            throw new RuntimeException("Unknown graph sub type: \"" + subType + "\" in graph type \"" + graphInfo.getType() + "\"");
        }

        gDef.setImageInfo("<img src='%s' width='%d' height='%d'>");
        gDef.setImageFormat("png");

        LOG.debug("Rendering graph " + graphInfo.getGraphFile().getAbsolutePath());

        // Constructing RrdGraph draws the image and writes it to the file set above.
        RrdGraph graph = new RrdGraph(gDef);

        LOG.debug("Rendered graph has size " + graph.getRrdGraphInfo().getByteCount());

        // Read access is opened only on first creation; a graph that is redrawn keeps the
        // permissions its file already has.
        if (newGraph) {
            // new graph was created --> make it accessible for everyone
            LOG.debug("Allowing everyone to read graph");
            IOUtils.setAllowAllRead(graphInfo.getGraphFile(), true, false);
        }
    }
}
