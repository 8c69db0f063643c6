/*
 * Builders assemble TestInstanceStatistics values and their three nested parts: the last result
 * per filter, RRD metric totals and graph descriptions. Each setter returns the builder so calls
 * can be chained, and create() hands the current fields to the value constructor. The outer
 * builder keeps last results in a map keyed by filter string, so a later entry for the same filter
 * replaces an earlier one, and create() passes that map's values. References to a test instance,
 * task or result can be given as full objects or as stubs built from an id and an optional URI;
 * asserts require that any reference that is set carries an id. The JsonLdObjects annotations mark
 * the builder classes, reference setters and getters, and the result-modifying accessor for that
 * machinery.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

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

@JsonLdObjects.JsonLdObjectBuilderInfo(objectClass = TestInstanceStatistics.class)
public class TestInstanceStatisticsBuilder implements JsonLdObjects.BasicLdObjectBuilder<TestInstanceStatistics> {
    /**
     * Either a full object from setTestInstance(TestInstance) or a stub holding only an id, plus a
     * URI when one is given.
     */
    private TestInstance testInstance;
    private Timestamp nextRun;
    private Timestamp lastRun;
    /**
     * Keyed by each entry's filter; null means nothing was set, which create() passes on as null
     * rather than as an empty collection.
     */
    private Map<String, TestInstanceStatistics.LastResultInfo> lastResultInfoByFilter;
    private Task activeTask;
    private TestInstanceStatistics.RrdStatistics rrdStatistics;
    private List<TestInstanceStatistics.GraphInfo> graphInfos;
    private URI uri;


    public TestInstanceStatisticsBuilder() {
    }
    
    /**
     * The map and the list are copied shallowly, so adding or replacing entries here leaves the
     * original's collections alone, but the entry objects and all other fields stay shared.
     */
    public TestInstanceStatisticsBuilder(TestInstanceStatistics orig) {
        this.testInstance = orig.getTestInstance();
        this.nextRun = orig.getNextRun();
        this.lastRun = orig.getLastRun();
        this.lastResultInfoByFilter = orig.getLastResultInfoByFilter()==null ? null : new HashMap<>(orig.getLastResultInfoByFilter());
        this.activeTask = orig.getActiveTask();
        this.rrdStatistics = orig.getRrdStatistics();
        this.graphInfos = orig.getGraphInfo()==null ? null : new ArrayList<>(orig.getGraphInfo());
        this.uri = orig.getUri();
    }

    /**
     * The assert message calls getId() only when the check fails, and that needs a non-null
     * testInstance, so building the message cannot throw.
     */
    @JsonLdObjects.ReferenceSetter(objectClass = TestInstance.class)
    public TestInstanceStatisticsBuilder setTestInstance(TestInstance testInstance) {
        this.testInstance = testInstance;
        assert (this.testInstance == null || this.testInstance.getId() != null) :
                                        "testInstance == null -> " + (this.testInstance == null) + 
                                        "   <->   testInstance.getId() ->" + this.testInstance.getId();
        return this;
    }
    /**
     * A stub is built only when the id is non-null; a URI without an id trips the assert, and when
     * assertions are off that URI is silently dropped.
     */
    public TestInstanceStatisticsBuilder setTestInstance(Integer testInstanceId, URI testInstanceUri) {
        if (testInstanceId == null) {
            assert testInstanceUri == null;
            this.testInstance = null;
        } else {
            this.testInstance = new TestInstanceBuilder().setId(testInstanceId).setUri(testInstanceUri).create();
        }
        assert (testInstance == null || testInstance.getId() != null) :
                                        "testInstance == null -> " + (testInstance == null) + 
                                        "   <->   testInstance.getId() ->" + testInstance.getId();
        return this;
    }

    /**
     * Id-only variant: the stub gets no URI.
     */
    public TestInstanceStatisticsBuilder setTestInstanceId(Integer testInstanceId) {
        this.testInstance = testInstanceId==null ? null : new TestInstanceBuilder().setId(testInstanceId).create();
        assert (testInstance == null || testInstance.getId() != null) :
                                        "testInstance == null -> " + (testInstance == null) + 
                                        "   <->   testInstance.getId() ->" + testInstance.getId();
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
     * Replaces any previous map rather than merging into it. For infos with filters "a", "b", "a",
     * the map ends with two entries, and the second "a" info is kept.
     */
    public TestInstanceStatisticsBuilder setLastResultInfos(Collection<TestInstanceStatistics.LastResultInfo> lastResultInfos) {
        this.lastResultInfoByFilter = lastResultInfos==null ? null : new HashMap<>();
        if (lastResultInfos != null) {
            for (TestInstanceStatistics.LastResultInfo lastResultInfo : lastResultInfos) {
                lastResultInfoByFilter.put(lastResultInfo.getFilter(), lastResultInfo);
            }
        }
        return this;
    }
    @JsonLdObjects.ReferenceListCallbackBasedAccessor(objectClass= Result.class, name="lastResults", builderReference = false)
    public TestInstanceStatisticsBuilder modifyLastResultInfoResults(UnaryOperator<Result> modifier) {
        if (lastResultInfoByFilter != null) {
            // Iterating over a snapshot lets the loop write back into the map while it runs.
            List<TestInstanceStatistics.LastResultInfo> orig = new ArrayList<>(this.lastResultInfoByFilter.values());
            for (TestInstanceStatistics.LastResultInfo lastResultInfo : orig) {
                assert lastResultInfo.getFilter() != null;
                lastResultInfo = new TestInstanceStatistics.LastResultInfo(
                        lastResultInfo.getFilter(), lastResultInfo.getDate(), (lastResultInfo.getResult()==null ? null : modifier.apply(lastResultInfo.getResult())));
                // Written back under the info's own filter, which matches the key whenever the map
                // was filled by setLastResultInfos or setLastResultInfo.
                lastResultInfoByFilter.put(lastResultInfo.getFilter(), lastResultInfo);
            }
        }
        return this;
    }
    /**
     * Stores the caller's map itself, so later setLastResultInfo calls or modifications write into
     * that same map.
     */
    public TestInstanceStatisticsBuilder setLastResultInfoByFilter(Map<String, TestInstanceStatistics.LastResultInfo> lastResultInfoByFilter) {
        this.lastResultInfoByFilter = lastResultInfoByFilter;
        return this;
    }
    /**
     * Creates the map on first use and replaces any existing entry for the same filter; the result
     * is an id-only stub, or null when resultId is null.
     */
    public TestInstanceStatisticsBuilder setLastResultInfo(String filter, Long resultId, Timestamp date) {
        if (this.lastResultInfoByFilter == null) {
            this.lastResultInfoByFilter = new HashMap<>();
        }
        lastResultInfoByFilter.put(filter, new LastResultInfoBuilder().setFilter(filter).setResultId(resultId).setDate(date).create());
        return this;
    }
    /**
     * Same as the three-argument form, but the result stub also gets a URI; a URI paired with a
     * null id trips the assert, and with assertions off the result is simply null.
     */
    public TestInstanceStatisticsBuilder setLastResultInfo(String filter, Long resultId, URI resultUri, Timestamp date) {
        if (this.lastResultInfoByFilter == null) {
            this.lastResultInfoByFilter = new HashMap<>();
        }
        assert (resultId != null || resultUri==null);
        lastResultInfoByFilter.put(filter, new LastResultInfoBuilder().setFilter(filter)
                .setResult(resultId == null ? null : new ResultBuilder().setId(resultId).setUri(resultUri).create()).setDate(date).create());
        return this;
    }

    
    
    
    /**
     * Only tasks that carry an id are accepted when assertions are on.
     */
    @JsonLdObjects.ReferenceSetter(objectClass = Task.class, name="activeTask")
    public TestInstanceStatisticsBuilder setActiveTask(Task activeTask) {
        assert (activeTask == null || activeTask.getId() != null);
        this.activeTask = activeTask;
        return this;
    }

    /**
     * Mirrors setTestInstance(Integer, URI): a null id clears the task, and a URI without an id
     * fails the assert.
     */
    public TestInstanceStatisticsBuilder setActiveTask(Long activeTaskId, URI activeTaskUri) {
        if (activeTaskId == null) {
            assert activeTaskUri == null : "Any Task MUST have an ID set";
            this.activeTask = null;
        } else {
            this.activeTask = new TaskBuilder().setId(activeTaskId).setUri(activeTaskUri).create();
        }
        return this;
    }

    /**
     * Id-only stub, with no URI.
     */
    public TestInstanceStatisticsBuilder setActiveTask(Long activeTaskId) {
        this.activeTask = activeTaskId == null ? null : new TaskBuilder().setId(activeTaskId).create();
        return this;
    }

    public TestInstanceStatisticsBuilder setRrdStatistics(TestInstanceStatistics.RrdStatistics rrdStatistics) {
        this.rrdStatistics = rrdStatistics;
        return this;
    }
    /**
     * Keeps the caller's list itself, so a later addGraphInfo appends to that same list.
     */
    public TestInstanceStatisticsBuilder setGraphInfo(List<TestInstanceStatistics.GraphInfo> graphInfos) {
        this.graphInfos = graphInfos;
        return this;
    }
    /**
     * Creates the list on the first add when none was set.
     */
    public TestInstanceStatisticsBuilder addGraphInfo(TestInstanceStatistics.GraphInfo graphInfo) {
        if(graphInfos == null)
            graphInfos = new ArrayList<>();
        this.graphInfos.add(graphInfo);
        return this;
    }

    public TestInstanceStatisticsBuilder setUri(URI uri) {
        this.uri = uri;
        return this;
    }
    
    @Override
    public TestInstanceStatistics create() {
        return new TestInstanceStatistics(testInstance, nextRun, lastRun, lastResultInfoByFilter == null ? null : lastResultInfoByFilter.values(), activeTask, rrdStatistics, graphInfos, uri);
    }

    @JsonLdObjects.ReferenceGetter(objectClass = TestInstance.class)
    public TestInstance getTestInstance() {
        return testInstance;
    }
    /**
     * Reads through the stored reference, so it works for both full objects and id stubs and gives
     * null when no instance is set.
     */
    public Integer getTestInstanceId() {
        return testInstance==null ? null : testInstance.getId();
    }
    public Timestamp getNextRun() {
        return nextRun;
    }

    public Timestamp getLastRun() {
        return lastRun;
    }

    /**
     * Live view of the map's values: it reflects later setLastResultInfo calls.
     */
    public Collection<TestInstanceStatistics.LastResultInfo> getLastResultInfos() {
        return lastResultInfoByFilter==null ? null : lastResultInfoByFilter.values();
    }
    public Map<String, TestInstanceStatistics.LastResultInfo> getLastResultInfoByFilter() {
        return lastResultInfoByFilter;
    }

    @JsonLdObjects.ReferenceGetter(objectClass = Task.class, name="activeTask")
    public Task getActiveTask() {
        return activeTask;
    }

    public TestInstanceStatistics.RrdStatistics getRrdStatistics() {
        return rrdStatistics;
    }
    public List<TestInstanceStatistics.GraphInfo> getGraphInfo() {
        return graphInfos;
    }

    public URI getUri() {
        return uri;
    }

    @JsonLdObjects.JsonLdObjectBuilderInfo(objectClass = TestInstanceStatistics.LastResultInfo.class)
    public static class LastResultInfoBuilder implements JsonLdObjects.BasicLdObjectBuilder<TestInstanceStatistics.LastResultInfo> {
        private String filter;
        private Timestamp date;
        private Result result;

        public LastResultInfoBuilder() {
        }

        /**
         * Copies the three fields by reference.
         */
        public LastResultInfoBuilder(TestInstanceStatistics.LastResultInfo orig) {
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
        /**
         * Converts through epoch milliseconds into a Timestamp; a null Date throws
         * NullPointerException here, unlike the Timestamp overload.
         */
        public LastResultInfoBuilder setDate(Date date) {
            this.date = new Timestamp(date.getTime());
            return this;
        }

        public LastResultInfoBuilder setResult(Result result) {
            // A result without an id is rejected when assertions are on.
            assert (result == null || result.getId() != null);
            this.result = result;
            return this;
        }
        /**
         * A null id clears the result; otherwise the result is an id-only stub with no URI.
         */
        public LastResultInfoBuilder setResultId(Long resultId) {
            this.result = resultId == null ? null : new ResultBuilder().setId(resultId).create();
            return this;
        }

        @Override
        public TestInstanceStatistics.LastResultInfo create() {
            return new TestInstanceStatistics.LastResultInfo(filter, date, result);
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
    @JsonLdObjects.JsonLdObjectBuilderInfo(objectClass = TestInstanceStatistics.RrdStatistics.class)
    public static class RrdStatisticsBuilder implements JsonLdObjects.BasicLdObjectBuilder<TestInstanceStatistics.RrdStatistics> {
        private  String metricName;
        private  String unit;
        private  double monthTotal;
        private  double weekTotal;
        private  double dayTotal;

        public RrdStatisticsBuilder() {
        }

        public RrdStatisticsBuilder(TestInstanceStatistics.RrdStatistics orig) {
            // The value's getMetric() feeds the builder's metricName field.
            this.metricName = orig.getMetric();
            this.unit = orig.getUnit();
            this.monthTotal = orig.getMonthTotal();
            this.weekTotal = orig.getWeekTotal();
            this.dayTotal = orig.getDayTotal();
        }

        /**
         * One mapper shared by every instance, created through Dropwizard's Jackson helper.
         */
        private static final ObjectMapper MAPPER = Jackson.newObjectMapper();
        static {
            // With this flag, JSON that holds any property not known to RrdStatistics is rejected
            // instead of ignored.
            MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        }
        /**
         * Parses the JSON into an RrdStatistics and copies its fields; malformed JSON or an
         * unknown property throws an IOException, since Jackson's parse and mapping exceptions
         * extend it.
         */
        public RrdStatisticsBuilder(String testStatisticsJson) throws IOException {
            TestInstanceStatistics.RrdStatistics orig = MAPPER.readValue(testStatisticsJson, TestInstanceStatistics.RrdStatistics.class);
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
        public TestInstanceStatistics.RrdStatistics create() {
            return new TestInstanceStatistics.RrdStatistics(metricName, unit, monthTotal, weekTotal, dayTotal);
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
    @JsonLdObjects.JsonLdObjectBuilderInfo(objectClass = TestInstanceStatistics.GraphInfo.class)
    public static class GraphInfoBuilder implements JsonLdObjects.BasicLdObjectBuilder<TestInstanceStatistics.GraphInfo> {
        private  String metric;
        private  String period;
        private  String description;
        private URI image;

        public GraphInfoBuilder() {
        }

        /**
         * Copies the four fields by reference.
         */
        public GraphInfoBuilder(TestInstanceStatistics.GraphInfo orig) {
            this.metric = orig.getMetric();
            this.period = orig.getPeriod();
            this.description = orig.getDescription();
            this.image = orig.getImage();
        }

        public GraphInfoBuilder setMetric(String metric) {
            this.metric = metric;
            return this;
        }

        public GraphInfoBuilder setPeriod(String period) {
            this.period = period;
            return this;
        }

        public GraphInfoBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public GraphInfoBuilder setImage(URI image) {
            this.image = image;
            return this;
        }

        @Override
        public TestInstanceStatistics.GraphInfo create() {
            // Fields never set are passed as null.
            return new TestInstanceStatistics.GraphInfo(metric, period, description, image);
        }

        public String getMetric() {
            return metric;
        }

        public String getPeriod() {
            return period;
        }

        public String getDescription() {
            return description;
        }

        public URI getImage() {
            return image;
        }
    }
}
