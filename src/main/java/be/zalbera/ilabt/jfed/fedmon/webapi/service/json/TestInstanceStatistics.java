/*
 * Holds the run statistics of one test instance as an immutable JSON-LD object with a foreign id
 * and an id-based URI. Jackson builds it from a list of LastResultInfo entries, which the
 * constructor turns into a map keyed by filter, and getLastResultInfos turns that map back into a
 * list for writing. The test instance and the active task are written only as links and are
 * compared by id. The nested types RrdStatistics, Summation and LastResultInfo are JSON-LD objects
 * without id or URI, while SummationDetail is a plain JSON value. Every nested type is immutable
 * and compares by value.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Deserializer;
import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Serializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObject;
import be.zalbera.ilabt.util.jsonld.impl.ForeignIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Run statistics of one test instance (its URI is derived from the test instance ID): next and last run,
 * the last result per result filter ("any", "anyButCancelled", ...), the active task, RRD totals and summations.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "testinstancestatistics", builderClass = TestInstanceStatisticsBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.FOREIGN)
public class TestInstanceStatistics extends ForeignIdObject {
    /**
     * This filter key is what the no-argument getLastResultId() looks up.
     */
    public static final String FILTER_ANY = "any";

    /**
     * Written as a parent link that is never embedded, and read back through
     * TestInstanceDeserializer.
     */
    private final TestInstance testInstance;
    /**
     * The two run timestamps are read with the RFC 3339 deserializer on the constructor parameters
     * and written with the serializer on the getters.
     */
    private final Timestamp nextRun;
    private final Timestamp lastRun;
    /**
     * Keyed by LastResultInfo.getFilter() in the order the JSON list gave. It cannot be modified,
     * and it is null when the JSON had no "lastResults" at all.
     */
    private final Map<String, LastResultInfo> lastResultInfoByFilter;
    /**
     * Written as a child link that is never embedded, and read back through TaskDeserializer.
     */
    private final Task activeTask;
    private final RrdStatistics rrdStatistics;
    private final Summation summation;

    /**
     * There is no id parameter. Only the URI and the embedding flag from JsonLdObjectsMetaData go
     * to ForeignIdObject.
     */
    @JsonCreator
    TestInstanceStatistics(@JsonProperty("testInstance") TestInstance testInstance,
                           @JsonProperty("nextRun") @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class) Timestamp nextRun,
                           @JsonProperty("lastRun") @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class) Timestamp lastRun,
                           @JsonProperty("lastResults") Collection<LastResultInfo> lastResultInfos,
                           @JsonProperty("activeTask") Task activeTask,
                           @JsonProperty("rrdStatistics") RrdStatistics rrdStatistics,
                           @JsonProperty("summation") Summation summation,
                           @JsonProperty("@id") URI uri) {
        super(uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
        this.testInstance = testInstance;
        this.nextRun = nextRun;
        this.lastRun = lastRun;
        // Null and empty stay different: a missing list gives a null map, while an empty list
        // gives an empty map.
        if (lastResultInfos == null) {
            this.lastResultInfoByFilter = null;
        } else {
            // A LinkedHashMap keeps the list order. A repeated filter replaces the earlier entry
            // but keeps its first position. For example, [any#1, anyButCancelled#2, any#3] becomes
            // {any→#3, anyButCancelled→#2}. A null element in the list fails at getFilter().
            final Map<String, LastResultInfo> m = new LinkedHashMap<>();
            for (LastResultInfo info : lastResultInfos)
                m.put(info.getFilter(), info);
            // The wrapped map is local to this constructor, so the unmodifiable view is the only
            // way to reach it.
            this.lastResultInfoByFilter = Collections.unmodifiableMap(m);
        }
        this.activeTask = activeTask;
        this.rrdStatistics = rrdStatistics;
        this.summation = summation;
    }

    /**
     * Unlike Task, which embeds its test instance as an ordinary parent link, this getter uses a
     * parent link that is never embedded.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestInstanceDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
    public TestInstance getTestInstance() { return testInstance; }

    /**
     * Kept out of the JSON and null when there is no test instance; equals compares the test
     * instance through this id.
     */
    @JsonIgnore
    public Integer getTestInstanceId() { return testInstance == null ? null : testInstance.getId(); }

    @JsonProperty
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    public Timestamp getNextRun() { return nextRun; }

    @JsonProperty
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    public Timestamp getLastRun() { return lastRun; }

    /**
     * Builds a new list on each call in map order, so changing the list does not touch the map.
     * After duplicate filters, this list and the JSON hold fewer entries than the input did.
     */
    @JsonProperty("lastResults")
    public Collection<LastResultInfo> getLastResultInfos() {
        return lastResultInfoByFilter == null ? null : new ArrayList<>(lastResultInfoByFilter.values());
    }

    @JsonIgnore
    public Map<String, LastResultInfo> getLastResultInfoByFilter() { return lastResultInfoByFilter; }

    @JsonIgnore
    public LastResultInfo getLastResultInfo(String filter) {
        // Returns null both when there were no last results and when no entry has this filter.
        return lastResultInfoByFilter == null ? null : lastResultInfoByFilter.get(filter);
    }

    @JsonIgnore
    public Long getLastResultId(String filter) {
        // This yields null when the filter is missing or when the matching entry has no result.
        final LastResultInfo info = getLastResultInfo(filter);
        return info == null ? null : info.getResultId();
    }

    /** ID of the last result of any kind. */
    @JsonIgnore
    public Long getLastResultId() { return getLastResultId(FILTER_ANY); }

    /**
     * Only a link to the task is written, never the task itself.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TaskDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
    public Task getActiveTask() { return activeTask; }

    /**
     * Kept out of the JSON; equals compares the active task only through this id.
     */
    @JsonIgnore
    public Long getActiveTaskId() { return activeTask == null ? null : activeTask.getId(); }

    @JsonIgnore
    public URI getActiveTaskUri() { return activeTask == null ? null : activeTask.getUri(); }

    @JsonProperty
    public RrdStatistics getRrdStatistics() { return rrdStatistics; }

    @JsonProperty
    public Summation getSummation() { return summation; }

    @Override
    public boolean equals(Object o) {
        // The cast relies on super.equals having returned true.
        if (!super.equals(o)) return false;
        TestInstanceStatistics t = (TestInstanceStatistics) o;
        // The last-result maps are compared with Map.equals, which ignores order. The entries
        // themselves compare their results by id.
        return Objects.equals(getTestInstanceId(), t.getTestInstanceId()) && Objects.equals(nextRun, t.nextRun)
                && Objects.equals(lastRun, t.lastRun) && Objects.equals(lastResultInfoByFilter, t.lastResultInfoByFilter)
                && Objects.equals(getActiveTaskId(), t.getActiveTaskId()) && Objects.equals(rrdStatistics, t.rrdStatistics)
                && Objects.equals(summation, t.summation);
    }

    @Override
    public int hashCode() { return Objects.hash(super.hashCode(), getTestInstanceId(), nextRun, lastRun); }

    @Override
    public String toString() {
        // Prints ids instead of the linked test instance and task.
        return "TestInstanceStatistics{testInstanceId=" + getTestInstanceId() + ", nextRun=" + nextRun + ", lastRun=" + lastRun
                + ", lastResults=" + lastResultInfoByFilter + ", activeTaskId=" + getActiveTaskId() + ", rrdStatistics=" + rrdStatistics
                + ", summation=" + summation + "}";
    }

    /** The last result that matches a filter. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties("@context")
    @JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "lastresultinfo", builderClass = TestInstanceStatisticsBuilder.LastResultInfoBuilder.class,
            uriType = JsonLdObjectsMetaData.UriType.NONE, idType = JsonLdObjectsMetaData.IdType.NONE)
    public static class LastResultInfo extends BasicLdObject {
        /**
         * This is the key the entry gets in the enclosing map, for example FILTER_ANY.
         */
        private final String filter;
        private final Timestamp date;
        private final Result result;

        @JsonCreator
        public LastResultInfo(@JsonProperty("filter") String filter,
                              @JsonProperty("date") @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class) Timestamp date,
                              @JsonProperty("result") @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResultDeserializer.class) Result result) {
            this.filter = filter;
            this.date = date;
            this.result = result;
        }

        @JsonProperty
        public String getFilter() { return filter; }

        @JsonProperty
        @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
        public Timestamp getDate() { return date; }

        /**
         * Written as a child link that is never embedded, so the JSON holds a link to the result
         * rather than the result itself.
         */
        @JsonProperty
        @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
        public Result getResult() { return result; }

        /**
         * Null when there is no result; equals, hashCode and toString use this id instead of the
         * Result object.
         */
        @JsonIgnore
        public Long getResultId() { return result == null ? null : result.getId(); }

        @JsonIgnore
        public URI getResultUri() { return result == null ? null : result.getUri(); }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof LastResultInfo)) return false;
            LastResultInfo l = (LastResultInfo) o;
            // Two entries with the same filter and date that point at results with the same id are
            // equal.
            return Objects.equals(filter, l.filter) && Objects.equals(date, l.date) && Objects.equals(getResultId(), l.getResultId());
        }

        @Override
        public int hashCode() { return Objects.hash(filter, date, getResultId()); }

        @Override
        public String toString() { return "LastResultInfo{" + filter + ": result " + getResultId() + " at " + date + "}"; }
    }

    /** Totals of the RRD metric of the test instance over the last month, week and day. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties("@context")
    @JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "rrdstatistics", builderClass = TestInstanceStatisticsBuilder.RrdStatisticsBuilder.class,
            uriType = JsonLdObjectsMetaData.UriType.NONE, idType = JsonLdObjectsMetaData.IdType.NONE)
    public static class RrdStatistics extends BasicLdObject {
        /**
         * The totals are primitive doubles, so unlike SummationDetail they always have a value.
         */
        private final String metric;
        private final String unit;
        private final double monthTotal;
        private final double weekTotal;
        private final double dayTotal;

        @JsonCreator
        public RrdStatistics(@JsonProperty("metric") String metric, @JsonProperty("unit") String unit,
                             @JsonProperty("monthTotal") double monthTotal, @JsonProperty("weekTotal") double weekTotal,
                             @JsonProperty("dayTotal") double dayTotal) {
            this.metric = metric;
            this.unit = unit;
            this.monthTotal = monthTotal;
            this.weekTotal = weekTotal;
            this.dayTotal = dayTotal;
        }

        @JsonProperty public String getMetric() { return metric; }
        @JsonProperty public String getUnit() { return unit; }
        @JsonProperty public double getMonthTotal() { return monthTotal; }
        @JsonProperty public double getWeekTotal() { return weekTotal; }
        @JsonProperty public double getDayTotal() { return dayTotal; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof RrdStatistics)) return false;
            RrdStatistics r = (RrdStatistics) o;
            // The totals are compared with ==, and the metric and unit with Objects.equals.
            return Objects.equals(metric, r.metric) && Objects.equals(unit, r.unit) && monthTotal == r.monthTotal
                    && weekTotal == r.weekTotal && dayTotal == r.dayTotal;
        }

        @Override
        public int hashCode() { return Objects.hash(metric, unit, monthTotal, weekTotal, dayTotal); }

        @Override
        public String toString() { return "RrdStatistics{" + metric + " [" + unit + "] month=" + monthTotal + " week=" + weekTotal + " day=" + dayTotal + "}"; }
    }

    /** Counts of results (success, failure, ...) per period. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties("@context")
    @JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "summation", builderClass = TestInstanceStatisticsBuilder.SummationBuilder.class,
            uriType = JsonLdObjectsMetaData.UriType.NONE, idType = JsonLdObjectsMetaData.IdType.NONE)
    public static class Summation extends BasicLdObject {
        /**
         * A single unit applies to all four periods. Any period may be null, and a null period is
         * left out of the JSON.
         */
        private final String unit;
        private final SummationDetail year, month, week, day;

        @JsonCreator
        public Summation(@JsonProperty("unit") String unit, @JsonProperty("year") SummationDetail year, @JsonProperty("month") SummationDetail month,
                         @JsonProperty("week") SummationDetail week, @JsonProperty("day") SummationDetail day) {
            this.unit = unit;
            this.year = year;
            this.month = month;
            this.week = week;
            this.day = day;
        }

        @JsonProperty public String getUnit() { return unit; }
        @JsonProperty public SummationDetail getYear() { return year; }
        @JsonProperty public SummationDetail getMonth() { return month; }
        @JsonProperty public SummationDetail getWeek() { return week; }
        @JsonProperty public SummationDetail getDay() { return day; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Summation)) return false;
            Summation s = (Summation) o;
            // Each period is compared through SummationDetail.equals, which compares all six
            // counts.
            return Objects.equals(unit, s.unit) && Objects.equals(year, s.year) && Objects.equals(month, s.month)
                    && Objects.equals(week, s.week) && Objects.equals(day, s.day);
        }

        @Override
        public int hashCode() { return Objects.hash(unit, year, month, week, day); }
    }

    /** Result counts of one period; the percentages are optional. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class SummationDetail {
        /**
         * Each value can be null, and null values are left out of the JSON. The percentages are
         * stored as given and are not computed from the counts.
         */
        private final Double success, failure, warning, total, successPercentage, failurePercentage;

        /**
         * Leaves warning and both percentages null, so they are left out of the JSON. For example,
         * (8.0, 2.0, 10.0) writes only success, failure and total.
         */
        public SummationDetail(Double success, Double failure, Double total) {
            this(success, failure, null, total, null, null);
        }

        @JsonCreator
        public SummationDetail(@JsonProperty("success") Double success, @JsonProperty("failure") Double failure,
                               @JsonProperty("warning") Double warning, @JsonProperty("total") Double total,
                               @JsonProperty("successPercentage") Double successPercentage,
                               @JsonProperty("failurePercentage") Double failurePercentage) {
            this.success = success;
            this.failure = failure;
            this.warning = warning;
            this.total = total;
            this.successPercentage = successPercentage;
            this.failurePercentage = failurePercentage;
        }

        @JsonProperty public Double getSuccess() { return success; }
        @JsonProperty public Double getFailure() { return failure; }
        @JsonProperty public Double getWarning() { return warning; }
        @JsonProperty public Double getTotal() { return total; }
        @JsonProperty public Double getSuccessPercentage() { return successPercentage; }
        @JsonProperty public Double getFailurePercentage() { return failurePercentage; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SummationDetail)) return false;
            SummationDetail d = (SummationDetail) o;
            // Objects.equals treats two null counts as equal, and Double.equals also makes a NaN
            // equal to itself.
            return Objects.equals(success, d.success) && Objects.equals(failure, d.failure) && Objects.equals(warning, d.warning)
                    && Objects.equals(total, d.total) && Objects.equals(successPercentage, d.successPercentage)
                    && Objects.equals(failurePercentage, d.failurePercentage);
        }

        @Override
        public int hashCode() { return Objects.hash(success, failure, warning, total, successPercentage, failurePercentage); }
    }
}
