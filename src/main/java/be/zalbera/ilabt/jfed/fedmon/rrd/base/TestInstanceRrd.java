/*
 * Base class for the round robin database that stores one test instance's results over time. The
 * constructor finds the real file as <rrdDbDir>/<name>-<testInstanceId>.rrd, optionally redirects
 * all reads and writes to an alternative file, and builds an rrd4j definition only when
 * rrd_enabled is true. create() writes an empty file from that definition, and insert() then opens
 * that file for each result and adds one sample built from the values the subclass extracts.
 * RawDataInfo reads archive rows back and lets the subclass adjust them, while GraphInfo only
 * describes a graph for the subclass to draw. Subclasses supply the values, graphs, raw data
 * descriptions and statistics.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd.base;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Graph;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GraphBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.rrd4j.ConsolFun;
import org.rrd4j.core.ArcDef;
import org.rrd4j.core.DsDef;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.RrdDb;
import org.rrd4j.core.RrdDef;
import org.rrd4j.core.Sample;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The RRD (round robin database, rrd4j) that keeps the values of one test instance's results over time.
 * <p>
 * Its data sources, step and archives come from test instance parameters in rrdtool syntax (by default
 * {@code rrd_ds} like "DS:free_all:GAUGE:7200:0:U", {@code rrd_step} like "1h" and {@code rrd_rra} like
 * "RRA:AVERAGE:0.5:1:168", several separated by spaces); it is only kept when {@code rrd_enabled} is true.
 * The file is {@code <rrdDbDir>/<name>-<testInstanceId>.rrd}, or an alternative file (used when rebuilding an RRD).
 */
public abstract class TestInstanceRrd {
    private static final Logger LOG = LoggerFactory.getLogger(TestInstanceRrd.class);
    /**
     * colorByNr cycles through this palette, so a graph with more series than entries reuses
     * colours from the start.
     */
    private static final Color[] COLORS = {new Color(0x1f77b4), new Color(0x2ca02c), new Color(0xd62728), new Color(0xff7f0e),
            new Color(0x9467bd), new Color(0x8c564b), new Color(0xe377c2), new Color(0x7f7f7f)};

    protected final TestInstance testInstance;
    protected final Frequency testInstanceFrequency;
    protected final TestDefinition testDefinition;
    protected final RrdConfig rrdConfig;
    protected final String name;
    /**
     * Every read and write goes through this file: the alternative file if one was given,
     * otherwise realFile.
     */
    protected final File rrdFile;
    /**
     * When an alternative file is in use, copyToRealFile is the only method here that writes to
     * this file.
     */
    private final File realFile;
    /**
     * Null unless rrd_enabled was true at construction; create() refuses to run without it.
     */
    protected final RrdDef rrdDef;
    /**
     * When true, insert skips its debug log line after each stored sample.
     */
    private boolean disableInsertDebug;

    protected TestInstanceRrd(TestInstance testInstance, Frequency testInstanceFrequency, TestDefinition testDefinition, RrdConfig rrdConfig, String name) {
        this(testInstance, testInstanceFrequency, testDefinition, rrdConfig, name, null);
    }

    /**
     * realFile is computed even when altFile is given, so copyToRealFile can later put the rebuilt
     * file in place.
     */
    protected TestInstanceRrd(TestInstance testInstance, Frequency testInstanceFrequency, TestDefinition testDefinition, RrdConfig rrdConfig,
                              String name, File altFile) {
        this.testInstance = testInstance;
        this.testInstanceFrequency = testInstanceFrequency;
        this.testDefinition = testDefinition;
        this.rrdConfig = rrdConfig;
        this.name = name;
        // Example: directory /data/rrd, name "login" and instance id 17 give
        // /data/rrd/login-17.rrd.
        this.realFile = new File(rrdConfig.getRrdDbDir(), name + "-" + testInstance.getId() + ".rrd");
        this.rrdFile = altFile == null ? realFile : altFile;
        // Because this runs in the constructor, overrides of isEnabled, getDsLine, getStepLine and
        // getRraLine are called before any subclass field is assigned. The definition stores
        // rrdFile's path, so rrdFile has to be set first.
        this.rrdDef = isEnabled() ? makeRrdDef() : null;
    }

    private RrdDef makeRrdDef() {
        final String step = getStepLine();
        // The step defaults to 300 s when rrd_step is unset. Otherwise a value such as "1h"
        // becomes 3600 through RrdManager.rrdTimeToS, which throws IllegalArgumentException for an
        // unknown unit. The start time is converted from milliseconds to seconds.
        final RrdDef def = new RrdDef(rrdFile.getAbsolutePath(), getRrdStartTime().getTime() / 1000, step == null ? 300 : RrdManager.rrdTimeToS(step));
        // Each whitespace-separated token is passed to rrd4j in rrdtool syntax, and a null or
        // blank line adds nothing.
        for (String ds : split(getDsLine()))
            def.addDatasource(ds);
        for (String rra : split(getRraLine()))
            def.addArchive(rra);
        return def;
    }

    /**
     * Example: "  DS:a:GAUGE:600:0:U   DS:b:GAUGE:600:0:U " gives two entries, and null gives an
     * empty list.
     */
    private static List<String> split(String line) {
        final List<String> res = new ArrayList<>();
        if (line != null)
            for (String part : line.trim().split("\\s+"))
                if (!part.isEmpty())
                    res.add(part);
        return res;
    }

    protected String getDsLine() { return getStringParam("rrd_ds"); }

    protected String getStepLine() { return getStringParam("rrd_step"); }

    protected String getRraLine() { return getStringParam("rrd_rra"); }

    /**
     * rrd_ds, rrd_step and rrd_rra are all looked up here, together with the test definition. A
     * subclass can change where they come from by overriding this method or one of the three
     * getters.
     */
    protected String getStringParam(String paramName) {
        return testInstance.getStringParameterOrDefault(paramName, testDefinition);
    }

    /** Data source names are at most 20 characters in rrd4j. */
    protected String makeDsName(String s) {
        // Example: "free-all.nodes" becomes "free_all_nodes", and a 25-character result keeps only
        // its first 20 characters. Different inputs can end up with the same name after this
        // cleaning or cutting.
        final String clean = s.replaceAll("[^a-zA-Z0-9_]", "_");
        return clean.length() > 20 ? clean.substring(0, 20) : clean;
    }

    /**
     * Math.abs keeps negative numbers in range: nr -3 gives index 3, and nr 9 gives index 1.
     */
    protected Color colorByNr(int nr) { return COLORS[Math.abs(nr) % COLORS.length]; }

    protected Color brighterColorByNr(int nr) { return colorByNr(nr).brighter(); }

    protected Color darkerColorByNr(int nr) { return colorByNr(nr).darker(); }

    /** True if the result was made during a planned maintenance of the server the test ran against. */
    protected boolean wasTestInPlannedMaintenance(Result result) {
        // The sub-result can be any object, and its toString is parsed. So Boolean true and the
        // string "true" in any case both count, and anything else, or a missing entry, is false.
        final Object maintenance = result.getSubResult("maintenance");
        return maintenance != null && Boolean.parseBoolean(maintenance.toString());
    }

    public String getType() { return name; }

    public boolean isEnabled() {
        // A missing rrd_enabled parameter (null) counts as disabled.
        final Boolean enabled = testInstance.getBooleanParameterOrDefault("rrd_enabled", testDefinition);
        return enabled != null && enabled;
    }

    /** Time of the first value the RRD can hold (2000-01-01, before any stored result). */
    public java.util.Date getRrdStartTime() {
        return new java.util.Date(946684800000L);
    }

    /**
     * Checks rrdFile, so when an alternative file is in use this says nothing about the real file.
     */
    public boolean exists() { return rrdFile.exists(); }

    public void create() throws IOException {
        if (rrdDef == null)
            throw new IllegalStateException("RRD not enabled for test instance " + testInstance.getId());
        // getParentFile is null for a bare file name, and then no directory is created.
        if (rrdFile.getParentFile() != null)
            Files.createDirectories(rrdFile.getParentFile().toPath());
        // Building an RrdDb from the definition writes the new file, which is closed at once.
        // insert and fetchRawData open it again themselves.
        new RrdDb(rrdDef).close();
    }

    /** Replaces the real RRD file by the alternative file this RRD was made with. */
    public void copyToRealFile() throws IOException {
        // Without an alternative file, rrdFile is realFile and nothing is copied. Otherwise the
        // real file is overwritten and the alternative file is kept.
        if (!rrdFile.equals(realFile))
            Files.copy(rrdFile.toPath(), realFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public void setDisableInsertDebug(boolean disableInsertDebug) { this.disableInsertDebug = disableInsertDebug; }

    /**
     * Stores the values of a result at the result's creation time.
     * @return the number of values stored (0 if the result is not newer than the last update)
     */
    public int insert(Result result) throws IOException {
        // Values are extracted first, so a result the subclass has nothing for never opens the
        // file.
        final List<Val> values = getValues(result);
        if (values.isEmpty())
            return 0;
        // A result without a creation time is stored at the current time. Milliseconds are cut to
        // whole seconds, for example 90500 ms becomes 90 s.
        final long time = (result.getCreated() == null ? System.currentTimeMillis() : result.getCreated().getTime()) / 1000;
        try (RrdDb db = new RrdDb(rrdFile.getAbsolutePath())) {
            // rrd4j only accepts an update strictly after the last one. An equal or older time is
            // therefore skipped and reported as 0 values stored.
            if (time <= db.getLastUpdateTime()) {
                LOG.debug("Not inserting result {}: not newer than last RRD update", result.getId());
                return 0;
            }
            final Sample sample = db.createSample(time);
            int count = 0;
            for (Val v : values) {
                // A Val without a data source name goes to the first data source of the file.
                final String ds = v.getDsName() == null ? db.getDatasource(0).getName() : v.getDsName();
                // An unknown name is logged and skipped, so the returned count can be smaller than
                // values.size().
                if (db.getDatasource(ds) == null) {
                    LOG.warn("RRD {} has no data source {}", rrdFile, ds);
                    continue;
                }
                sample.setValue(ds, v.getValue());
                count++;
            }
            // The sample is written even when count is 0, and it still moves the last update time
            // that is checked above.
            sample.update();
            if (!disableInsertDebug)
                LOG.debug("Inserted {} values of result {} into {}", count, result.getId(), rrdFile);
            return count;
        }
    }

    /** Hook to change the raw values of one time before they are served (e.g. unknown counts to 0). */
    protected void postProcessRawValues(Map<String, Double> values, boolean hasNonNull) {
    }

    /**
     * Turns a result into the values to store; returning an empty list makes insert store nothing
     * for that result.
     */
    @Nonnull
    public abstract List<Val> getValues(@Nonnull Result result);

    public abstract List<GraphInfo> getGraphInfo();

    public abstract File makeGraph(GraphInfo graphInfo) throws IOException;

    public abstract List<RawDataInfo> getRawDataInfo(String baseUri);

    public abstract TestInstanceStatistics.RrdStatistics getTestStatistics();

    public abstract TestInstanceStatistics.Summation getSummation();

    /** One value for a data source (null = the first data source). */
    public static class Val {
        private final String dsName;
        private final double value;

        public Val(double value) { this(null, value); }

        public Val(String dsName, double value) {
            this.dsName = dsName;
            this.value = value;
        }

        public String getDsName() { return dsName; }

        public double getValue() { return value; }
    }

    /**
     * Picks the largest unit that divides the period exactly, checking year (365 days), month (30
     * days), week, day and hour in that order. Examples: 604800 gives "1 week", 2592000 gives "1
     * month" and 5400 gives "5400 s". The unit is never pluralised, and 0 gives "0 year".
     */
    static String periodDescription(long seconds) {
        if (seconds % (365 * 86400L) == 0) return (seconds / (365 * 86400L)) + " year";
        if (seconds % (30 * 86400L) == 0) return (seconds / (30 * 86400L)) + " month";
        if (seconds % (7 * 86400L) == 0) return (seconds / (7 * 86400L)) + " week";
        if (seconds % 86400L == 0) return (seconds / 86400L) + " day";
        if (seconds % 3600L == 0) return (seconds / 3600L) + " hour";
        return seconds + " s";
    }

    /** A graph that can be made from this RRD (one archive, optionally one data source). */
    public static class GraphInfo {
        private final String graphDefinitionId, subType, description;
        private final long periodInSeconds, startS, endS;
        private final TestInstance testInstance;
        private final TestDefinition testDefinition;
        private final RrdDef rrdDef;
        /**
         * Null when the graph covers all data sources; getId then has no data source part.
         */
        private final DsDef dsDef;
        private final ArcDef arcDef;

        public GraphInfo(String graphDefinitionId, String subType, long periodInSeconds, String description, TestInstance testInstance,
                         TestDefinition testDefinition, long graphStartS, long graphEndS, RrdDef rrdDef, DsDef dsDef, ArcDef arcDef) {
            this.graphDefinitionId = graphDefinitionId;
            this.subType = subType;
            this.periodInSeconds = periodInSeconds;
            this.description = description;
            this.testInstance = testInstance;
            this.testDefinition = testDefinition;
            this.startS = graphStartS;
            this.endS = graphEndS;
            this.rrdDef = rrdDef;
            this.dsDef = dsDef;
            this.arcDef = arcDef;
        }

        /** e.g. "login-17-1week" or "resrc-17-free-1day" */
        public String getId() {
            // Example: definition "login", instance 17, no subtype, no data source and a period of
            // 604800 give "login-17-1week". The space in the period text is removed.
            return graphDefinitionId + "-" + testInstance.getId() + (subType == null ? "" : "-" + subType)
                    + (dsDef == null ? "" : "-" + dsDef.getDsName()) + "-" + getPeriodPretty().replace(" ", "");
        }

        public String getGraphDefinitionId() { return graphDefinitionId; }
        public String getSubType() { return subType; }
        public String getDescription() { return description; }
        public long getPeriodInSeconds() { return periodInSeconds; }
        public String getPeriodPretty() { return periodDescription(periodInSeconds); }
        public TestInstance getTestInstance() { return testInstance; }
        public TestDefinition getTestDefinition() { return testDefinition; }
        public long getGraphStartTimeInSecondsSinceEpoch() { return startS; }
        public long getGraphEndTimeInSecondsSinceEpoch() { return endS; }
        public RrdDef getRrdDef() { return rrdDef; }
        public DsDef getDsDef() { return dsDef; }
        public ArcDef getArcDef() { return arcDef; }

        /** A graph expires after one archive step (then it has a new value to show). */
        public long getExpireS() { return endS + arcDef.getSteps() * rrdDef.getStep(); }

        public Graph getGraph() {
            // Times are kept in seconds and multiplied by 1000 because Timestamp takes
            // milliseconds. Expiry is the end time plus one archive row, for example a 300 s step
            // with 12 steps per row gives end + 3600.
            return new GraphBuilder()
                    .setId(getId())
                    .setGraphDefinitionId(graphDefinitionId)
                    .setSubType(subType)
                    .setPeriodString(getPeriodPretty())
                    .setDescription(description)
                    .setPeriodInSeconds(periodInSeconds)
                    .setTestInstanceId(testInstance.getId())
                    .setTestDefinitionId(testDefinition.getId())
                    .setGraphStartTime(new Timestamp(startS * 1000))
                    .setGraphEndTime(new Timestamp(endS * 1000))
                    .setExpire(new Timestamp(getExpireS() * 1000))
                    .create();
        }
    }

    /** Describes the raw values of one archive of an RRD, served as /rrd/{id} with the data at /rrd/{id}/data. */
    public static class RawDataInfo {
        /**
         * The owning RRD: fetchRawData reads its file and calls its postProcessRawValues hook.
         */
        private final TestInstanceRrd rrd;
        private final TestInstance testInstance;
        private final RrdDef rrdDef;
        private final List<DsDef> dsDefs;
        private final ArcDef arcDef;
        private final String baseUri;

        public RawDataInfo(TestInstanceRrd rrd, TestInstance testInstance, TestDefinition testDefinition, RrdDef rrdDef, List<DsDef> dsDefs,
                           ArcDef arcDef, String baseUri) {
            this.rrd = rrd;
            this.testInstance = testInstance;
            this.rrdDef = rrdDef;
            this.dsDefs = dsDefs;
            this.arcDef = arcDef;
            // Normalised to be empty or end in "/" so getData can append "rrd/..." directly;
            // "/api" becomes "/api/".
            this.baseUri = baseUri == null ? "" : baseUri.endsWith("/") ? baseUri : baseUri + "/";
        }

        @JsonProperty
        public String getId() {
            // Example: instance 17 and an AVERAGE archive of 168 rows at one 3600 s step give a
            // period of 604800 and the id "17-1week-avg".
            return testInstance.getId() + "-" + getPeriodDescription().replace(" ", "") + "-" + getConsolidationFunction();
        }

        @JsonProperty
        public Integer getTestInstanceId() { return testInstance.getId(); }

        @JsonProperty
        public List<String> getMetrics() { return dsDefs.stream().map(DsDef::getDsName).collect(Collectors.toList()); }

        /**
         * The time the archive spans: rows × steps per row × base step, for example 168 × 1 × 3600
         * = 604800.
         */
        @JsonProperty
        public long getPeriodSeconds() { return arcDef.getRows() * arcDef.getSteps() * rrdDef.getStep(); }

        @JsonProperty
        public String getPeriodDescription() { return periodDescription(getPeriodSeconds()); }

        /**
         * Seconds covered by one archive row; fetchRawData passes this to rrd4j as the fetch
         * resolution.
         */
        @JsonProperty
        public long getResolutionSeconds() { return arcDef.getSteps() * rrdDef.getStep(); }

        /** "avg", "min", "max", "last", ... */
        @JsonProperty
        public String getConsolidationFunction() {
            final ConsolFun cf = arcDef.getConsolFun();
            // AVERAGE is the only function that is shortened; MIN, MAX, LAST and the others are
            // just lower-cased.
            return cf == ConsolFun.AVERAGE ? "avg" : cf.name().toLowerCase();
        }

        /**
         * Example: baseUri "/api/" and id "17-1week-avg" give "/api/rrd/17-1week-avg/data".
         */
        @JsonProperty
        public String getData() { return baseUri + "rrd/" + getId() + "/data"; }

        @JsonIgnore
        public List<RawData> fetchRawData() {
            // The window ends now and reaches back one archive period, so older rows in the file
            // are not returned.
            final long end = System.currentTimeMillis() / 1000;
            // Opened read-only (second argument) and closed by the try block.
            try (RrdDb db = new RrdDb(rrd.rrdFile.getAbsolutePath(), true)) {
                final FetchData data = db.createFetchRequest(arcDef.getConsolFun(), end - getPeriodSeconds(), end, getResolutionSeconds()).fetchData();
                final long[] times = data.getTimestamps();
                final List<RawData> res = new ArrayList<>();
                for (int i = 0; i < times.length; i++) {
                    // LinkedHashMap keeps the metrics in the order of the data source definitions
                    // when they are serialised.
                    final Map<String, Double> values = new LinkedHashMap<>();
                    boolean hasNonNull = false;
                    for (String metric : getMetrics()) {
                        // rrd4j marks unknown values as NaN; they are turned into null so the JSON
                        // shows null.
                        final double v = data.getValues(metric)[i];
                        values.put(metric, Double.isNaN(v) ? null : v);
                        // Tells the hook whether any metric had data at this time, as opposed to
                        // every one being unknown.
                        hasNonNull |= !Double.isNaN(v);
                    }
                    // The hook may change the map in place before it is stored; the default does
                    // nothing.
                    rrd.postProcessRawValues(values, hasNonNull);
                    res.add(new RawData(times[i], values));
                }
                return res;
            } catch (IOException e) {
                // A missing or unreadable file surfaces as an unchecked RuntimeException that
                // names the file.
                throw new RuntimeException("Could not read RRD " + rrd.rrdFile, e);
            }
        }
    }

    /** The values of all metrics at one time (seconds since epoch); null for unknown values. */
    public static class RawData {
        private final long time;
        private final Map<String, Double> values;

        public RawData(long time, Map<String, Double> values) {
            this.time = time;
            this.values = values;
        }

        @JsonProperty public long getTime() { return time; }
        @JsonProperty public Map<String, Double> getValues() { return values; }
    }
}
