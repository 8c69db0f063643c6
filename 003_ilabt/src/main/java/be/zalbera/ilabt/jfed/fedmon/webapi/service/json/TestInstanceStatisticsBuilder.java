/*
 * Builds immutable TestInstanceStatistics values, and the last-result, RRD and summation values
 * nested in them, through chained setters that each return the builder. Values sit in mutable
 * fields until create() or createMinimized() passes them to the value's constructor. The copy
 * constructors let a caller start from an existing value and change only some fields. Last result
 * infos are kept in a map keyed by filter, so a later entry for the same filter replaces an
 * earlier one, and only the map's values are handed on. References to a test instance, task or
 * result can be given as whole objects or built from an id and an optional URI, and the RRD and
 * summation builders can also be filled by parsing JSON with a strict Jackson mapper.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics.LastResultInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics.RrdStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics.SummationDetail;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.JsonLdObjectBuilderInfo;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.Minimization;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.ReferenceGetter;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.ReferenceListCallbackBasedAccessor;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.ReferenceSetter;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObjectBuilder;
import be.zalbera.ilabt.util.jsonld.impl.ForeignIdObjectBuilder;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * The JSON-LD annotations on this class and its accessors tell the JSON-LD metadata code which
 * type is built and which members get or set references to other objects.
 */
@JsonLdObjectBuilderInfo(objectClass = TestInstanceStatistics.class)
public class TestInstanceStatisticsBuilder extends ForeignIdObjectBuilder<TestInstanceStatistics, TestInstanceStatisticsBuilder> {
    private TestInstance testInstance;
    private Timestamp nextRun;
    private Timestamp lastRun;
    /**
     * Null means no infos were set, which differs from an empty map: create() then passes null
     * rather than an empty collection.
     */
    private Map<String, LastResultInfo> lastResultInfoByFilter;
    private Task activeTask;
    private RrdStatistics rrdStatistics;
    private TestInstanceStatistics.Summation summation;

    public TestInstanceStatisticsBuilder() {
    }

    /**
     * The map is copied, so puts through this builder do not reach the map of orig; the other
     * fields keep the same object references as orig, and the superclass constructor also receives
     * orig.
     */
    public TestInstanceStatisticsBuilder(TestInstanceStatistics orig) {
        super(orig);
        this.testInstance = orig.getTestInstance();
        this.nextRun = orig.getNextRun();
        this.lastRun = orig.getLastRun();
        this.lastResultInfoByFilter = orig.getLastResultInfoByFilter()==null
                ?null
                :new HashMap<>(orig.getLastResultInfoByFilter());
        this.activeTask = orig.getActiveTask();
        this.rrdStatistics = orig.getRrdStatistics();
        this.summation= orig.getSummation();
    }

    @ReferenceSetter(objectClass = TestInstance.class)
    public TestInstanceStatisticsBuilder setTestInstance(TestInstance testInstance) {
        this.testInstance = testInstance;
        // The assertion only runs with assertions enabled: a test instance given here must already
        // carry an id.
        assert this.testInstance == null || this.testInstance.getId() != null : "testInstance == null -> " + (this.testInstance == null) + "   <->   testInstance.getId() ->" + this.testInstance.getId();
        return this;
    }

    /**
     * Builds a reference-only TestInstance from the id and URI; a null id clears the reference,
     * and a URI given without an id fails the assertion.
     */
    public TestInstanceStatisticsBuilder setTestInstance(Integer testInstanceId, URI testInstanceUri) {
        if (testInstanceId == null) {
            assert testInstanceUri == null;
            this.testInstance = null;
        } else {
            this.testInstance = new TestInstanceBuilder().setId(testInstanceId).setUri(testInstanceUri).create();
        }
        assert testInstance == null || testInstance.getId() != null : "testInstance == null -> " + (testInstance == null) + "   <->   testInstance.getId() ->" + testInstance.getId();
        return this;
    }

    public TestInstanceStatisticsBuilder setTestInstanceId(Integer testInstanceId) {
        // Same as the two-argument form but without a URI, so the reference carries only the id.
        this.testInstance = testInstanceId==null?null:new TestInstanceBuilder().setId(testInstanceId).create();
        assert testInstance == null || testInstance.getId() != null : "testInstance == null -> " + (testInstance == null) + "   <->   testInstance.getId() ->" + testInstance.getId();
        return this;
    }

    public TestInstanceStatisticsBuilder setNextRun(Timestamp nextRun) {
        this.nextRun = nextRun;
        return this;
    }

    public TestInstanceStatisticsBuilder setLastRun(Timestamp lastRun) {
        this.lastRun = lastRun;
        return this;
    }

    /**
     * Replaces the whole map: a null collection gives a null map, an empty one an empty map, and
     * for infos that share a filter the last one in iteration order wins, e.g. infos A and B both
     * with filter "x" leave only B.
     */
    public TestInstanceStatisticsBuilder setLastResultInfos(Collection<LastResultInfo> lastResultInfos) {
        this.lastResultInfoByFilter = lastResultInfos==null?null:new HashMap<>();
        if (lastResultInfos != null) {
            for (LastResultInfo lastResultInfo : lastResultInfos) {
                this.lastResultInfoByFilter.put(lastResultInfo.getFilter(),lastResultInfo);
            }
        }
        return this;
    }

    /**
     * Lets the JSON-LD code rewrite each Result held by the last result infos under the name
     * "lastResults"; each info is replaced with a new one rather than changed in place.
     */
    @ReferenceListCallbackBasedAccessor(objectClass = Result.class, name = "lastResults", builderReference = false)
    public TestInstanceStatisticsBuilder modifyLastResultInfoResults(UnaryOperator<Result> modifier) {
        if (lastResultInfoByFilter != null) {
            // The values are copied to a list first so the loop does not walk the map's live
            // values view while it writes into the same map.
            List<LastResultInfo> orig = new ArrayList<>(lastResultInfoByFilter.values());
            for (LastResultInfo lastResultInfo : orig) {
                assert lastResultInfo.getFilter() != null;
                // Filter and date are kept; a null result stays null and the modifier is never
                // called for it.
                lastResultInfo = new LastResultInfo(lastResultInfo.getFilter(), lastResultInfo.getDate(), lastResultInfo.getResult()==null?null:modifier.apply(lastResultInfo.getResult()));
                lastResultInfoByFilter.put(lastResultInfo.getFilter(), lastResultInfo);
            }
        }
        return this;
    }

    /**
     * Stores the given map itself, not a copy, so later setLastResultInfo calls put entries into
     * the caller's map.
     */
    public TestInstanceStatisticsBuilder setLastResultInfoByFilter(Map<String, LastResultInfo> lastResultInfoByFilter) {
        this.lastResultInfoByFilter = lastResultInfoByFilter;
        return this;
    }

    /**
     * Creates the map on first use; an existing entry for the same filter is replaced, and the
     * result becomes an id-only reference, or null when resultId is null.
     */
    public TestInstanceStatisticsBuilder setLastResultInfo(String filter, Long resultId, Timestamp date) {
        if (lastResultInfoByFilter == null) {
            lastResultInfoByFilter = new HashMap<>();
        }
        lastResultInfoByFilter.put(filter, new LastResultInfoBuilder().setFilter(filter).setResultId(resultId).setDate(date).create());
        return this;
    }

    public TestInstanceStatisticsBuilder setLastResultInfo(String filter, Long resultId, URI resultUri, Timestamp date) {
        if (lastResultInfoByFilter == null) {
            lastResultInfoByFilter = new HashMap<>();
        }
        // A result URI is only allowed together with a result id.
        assert resultId != null || resultUri == null;
        lastResultInfoByFilter.put(filter, new LastResultInfoBuilder().setFilter(filter).setResult(resultId == null ? null : new ResultBuilder().setId(resultId).setUri(resultUri).create()).setDate(date).create());
        return this;
    }

    @ReferenceSetter(objectClass = Task.class, name = "activeTask")
    public TestInstanceStatisticsBuilder setActiveTask(Task activeTask) {
        // With assertions enabled, a non-null task without an id is rejected before it is stored.
        assert activeTask == null || activeTask.getId() != null;
        this.activeTask = activeTask;
        return this;
    }

    public TestInstanceStatisticsBuilder setActiveTask(Long activeTaskId, URI activeTaskUri) {
        if (activeTaskId == null) {
            // A null id clears the task; a URI without an id breaks the rule stated in the
            // message.
            assert activeTaskUri == null : "Any Task MUST have an ID set";
            activeTask = null;
        } else {
            activeTask = new TaskBuilder().setId(activeTaskId).setUri(activeTaskUri).create();
        }
        return this;
    }

    public TestInstanceStatisticsBuilder setActiveTask(Long activeTaskId) {
        // Id-only task reference, without a URI; a null id clears the task.
        activeTask = activeTaskId == null ? null : new TaskBuilder().setId(activeTaskId).create();
        return this;
    }

    public TestInstanceStatisticsBuilder setRrdStatistics(RrdStatistics rrdStatistics) {
        this.rrdStatistics = rrdStatistics;
        return this;
    }

    public TestInstanceStatisticsBuilder setSummation(TestInstanceStatistics.Summation summation) {
        this.summation = summation;
        return this;
    }

    @Override
    public TestInstanceStatistics create() {
        // Passes the map's values, in HashMap iteration order, or null when no infos were set; uri
        // is the field inherited from the superclass.
        return new TestInstanceStatistics(testInstance, nextRun, lastRun, lastResultInfoByFilter==null?null:lastResultInfoByFilter.values(), activeTask, rrdStatistics,summation, uri);
    }

    @Override
    public TestInstanceStatistics createMinimized(Minimization minimization) {
        // includeId() keeps only the test instance reference and the uri, while
        // includeOtherProperties() keeps every other field; with includeId() true and
        // includeOtherProperties() false the result holds just testInstance and uri, everything
        // else null.
        return new TestInstanceStatistics(
                minimization.includeId() ? testInstance : null,
                minimization.includeOtherProperties() ? nextRun : null,
                minimization.includeOtherProperties() ? lastRun : null,
                !minimization.includeOtherProperties() ?null: lastResultInfoByFilter==null?null:lastResultInfoByFilter.values(),
                minimization.includeOtherProperties() ? activeTask : null,
                minimization.includeOtherProperties() ? rrdStatistics : null,
                minimization.includeOtherProperties() ? summation : null,
                minimization.includeId()?uri:null
        );
    }

    @ReferenceGetter(objectClass = TestInstance.class)
    public TestInstance getTestInstance() {
        return testInstance;
    }

    /**
     * Returns null when no test instance is set instead of throwing.
     */
    public Integer getTestInstanceId() {
        return testInstance==null?null:testInstance.getId();
    }

    public Timestamp getNextRun() {
        return nextRun;
    }

    public Timestamp getLastRun() {
        return lastRun;
    }

    public Collection<LastResultInfo> getLastResultInfos() {
        // Returns the live values view of the map, not a copy, or null when no map exists.
        return lastResultInfoByFilter==null?null:lastResultInfoByFilter.values();
    }

    public Map<String, LastResultInfo> getLastResultInfoByFilter() {
        return lastResultInfoByFilter;
    }

    @ReferenceGetter(objectClass = Task.class, name = "activeTask")
    public Task getActiveTask() {
        return activeTask;
    }

    public RrdStatistics getRrdStatistics() {
        return rrdStatistics;
    }

    public TestInstanceStatistics.Summation getSummation() {
        return summation;
    }

    ////////////////////////// LastResultInfo /////////////////////////////

    @JsonLdObjectBuilderInfo(objectClass = TestInstanceStatistics.LastResultInfo.class)
    public static class LastResultInfoBuilder extends BasicLdObjectBuilder<LastResultInfo> {
        private String filter;
        private Timestamp date;
        private Result result;

        public LastResultInfoBuilder() {
        }

        /**
         * Copies the three fields straight from orig.
         */
        public LastResultInfoBuilder(LastResultInfo orig) {
            this.filter = orig.getFilter();
            this.date = orig.getDate();
            this.result = orig.getResult();
        }

        public LastResultInfoBuilder setFilter(String filter) {
            this.filter = filter;
            return this;
        }

        public LastResultInfoBuilder setDate(Timestamp date) {
            this.date = date;
            return this;
        }

        public LastResultInfoBuilder setDate(Date date) {
            // Converts through epoch milliseconds; a null Date throws NullPointerException here,
            // unlike the Timestamp overload, which accepts null.
            this.date = new Timestamp(date.getTime());
            return this;
        }

        public LastResultInfoBuilder setResult(Result result) {
            // A non-null result must already have an id when assertions are enabled.
            assert result == null || result.getId() != null;
            this.result = result;
            return this;
        }

        public LastResultInfoBuilder setResultId(Long resultId) {
            // Wraps the id in a reference-only Result without a URI; null clears the result.
            this.result = resultId == null ? null : new ResultBuilder().setId(resultId).create();
            return this;
        }

        @Override
        public LastResultInfo create() {
            return new LastResultInfo(filter, date, result);
        }

        public String getFilter() {
            return filter;
        }

        public Timestamp getDate() {
            return date;
        }

        public Result getResult() {
            return result;
        }
    }

    ////////////////////////// RRD aggregation /////////////////////////////

    @JsonLdObjectBuilderInfo(objectClass = TestInstanceStatistics.RrdStatistics.class)
    public static class RrdStatisticsBuilder extends BasicLdObjectBuilder<RrdStatistics> {
        private String metricName;
        private String unit;
        /**
         * The totals are primitives, so unset totals are 0.0 rather than null.
         */
        private double monthTotal;
        private double weekTotal;
        private double dayTotal;

        public RrdStatisticsBuilder() {
        }

        public RrdStatisticsBuilder(RrdStatistics orig) {
            // The value's getMetric() feeds the builder's metricName field.
            this.metricName = orig.getMetric();
            this.unit = orig.getUnit();
            this.monthTotal = orig.getMonthTotal();
            this.weekTotal = orig.getWeekTotal();
            this.dayTotal = orig.getDayTotal();
        }

        /**
         * One mapper is shared by every instance of this builder and configured once in the static
         * block before any use.
         */
        private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

        static {
            // JSON holding a property RrdStatistics does not know makes readValue throw instead of
            // skipping it.
            MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        }

        /**
         * Parses the JSON into an RrdStatistics first, then copies its fields, so malformed JSON
         * or an unknown property throws IOException and no builder is made.
         */
        public RrdStatisticsBuilder(String testStatisticsJson) throws IOException {
            RrdStatistics orig = MAPPER.readValue(testStatisticsJson, RrdStatistics.class);
            this.metricName = orig.getMetric();
            this.unit = orig.getUnit();
            this.monthTotal = orig.getMonthTotal();
            this.weekTotal = orig.getWeekTotal();
            this.dayTotal = orig.getDayTotal();
        }

        public RrdStatisticsBuilder setMetricName(String metricName) {
            this.metricName = metricName;
            return this;
        }

        public RrdStatisticsBuilder setUnit(String unit) {
            this.unit = unit;
            return this;
        }

        public RrdStatisticsBuilder setMonthTotal(double monthTotal) {
            this.monthTotal = monthTotal;
            return this;
        }

        public RrdStatisticsBuilder setWeekTotal(double weekTotal) {
            this.weekTotal = weekTotal;
            return this;
        }

        public RrdStatisticsBuilder setDayTotal(double dayTotal) {
            this.dayTotal = dayTotal;
            return this;
        }

        @Override
        public RrdStatistics create() {
            // Argument order must match the RrdStatistics constructor: name, unit, then month,
            // week and day totals.
            return new RrdStatistics(metricName, unit, monthTotal, weekTotal, dayTotal);
        }

        public String getMetricName() {
            return metricName;
        }

        public String getUnit() {
            return unit;
        }

        public double getMonthTotal() {
            return monthTotal;
        }

        public double getWeekTotal() {
            return weekTotal;
        }

        public double getDayTotal() {
            return dayTotal;
        }
    }


    ////////////////////////// summation aggregate /////////////////////////////


    @JsonLdObjectBuilderInfo(objectClass = TestInstanceStatistics.Summation.class)
    public static class SummationBuilder extends BasicLdObjectBuilder<TestInstanceStatistics.Summation> {
        private String unit;
        /**
         * Each period detail stays null until set, and create() passes such nulls through
         * unchanged.
         */
        private SummationDetail year;
        private SummationDetail month;
        private SummationDetail week;
        private SummationDetail day;

        public SummationBuilder() {
        }

        public SummationBuilder(TestInstanceStatistics.Summation orig) {
            this.unit = orig.getUnit();
            this.day = orig.getDay();
            this.week = orig.getWeek();
            this.month = orig.getMonth();
            this.year = orig.getYear();
        }

        /**
         * Separate strict mapper with the same setup as the RRD builder's, shared by all instances
         * of this builder.
         */
        private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

        static {
            MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        }

        /**
         * Parses the JSON into a Summation, then copies its unit and the four period details; a
         * parse failure or an unknown property throws IOException.
         */
        public SummationBuilder(String aggJson) throws IOException {
            TestInstanceStatistics.Summation orig = MAPPER.readValue(aggJson, TestInstanceStatistics.Summation.class);
            this.unit = orig.getUnit();
            this.day = orig.getDay();
            this.week = orig.getWeek();
            this.month = orig.getMonth();
            this.year = orig.getYear();
        }

        public SummationBuilder setUnit(String unit) {
            this.unit = unit;
            return this;
        }

        public SummationBuilder setYear(SummationDetail year) {
            this.year = year;
            return this;
        }

        public SummationBuilder setMonth(SummationDetail month) {
            this.month = month;
            return this;
        }

        public SummationBuilder setWeek(SummationDetail week) {
            this.week = week;
            return this;
        }

        public SummationBuilder setDay(SummationDetail day) {
            this.day = day;
            return this;
        }

        @Override
        public TestInstanceStatistics.Summation create() {
            // The constructor takes the periods from longest to shortest, year, month, week, day,
            // which is not the order the copy constructors assign them in.
            return new TestInstanceStatistics.Summation(unit, year, month, week, day);
        }

        public String getUnit() {
            return unit;
        }

        public SummationDetail getYear() {
            return year;
        }

        public SummationDetail getMonth() {
            return month;
        }

        public SummationDetail getWeek() {
            return week;
        }

        public SummationDetail getDay() {
            return day;
        }
    }

}
