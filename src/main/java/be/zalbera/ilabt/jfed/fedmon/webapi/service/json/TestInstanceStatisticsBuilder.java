/*
 * Assembles TestInstanceStatistics: a test instance reference, next and last run timestamps, last
 * results keyed by filter, an active task, RRD totals and a summation. References to test
 * instances, tasks and results can be given as objects or as ids with optional URIs, in which case
 * stub objects holding just that id and uri are built. Last-result infos sit in a map keyed by
 * filter, so a later info with the same filter replaces an earlier one, and create hands over the
 * map's values. Nested builders produce the parts; two of them can also parse JSON with a Jackson
 * mapper that rejects unknown properties.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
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
 * Builder for {@link TestInstanceStatistics} instances.
 */
@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = TestInstanceStatistics.class)
public class TestInstanceStatisticsBuilder extends ForeignIdObjectBuilder<TestInstanceStatistics, TestInstanceStatisticsBuilder> {

	private TestInstance testInstance;
	@SuppressWarnings("UseOfSqlTimestamps")
	private Timestamp nextRun;
	private Timestamp lastRun;
	/**
	 * Null means no infos were set, which differs from an empty map; each key equals its value's
	 * filter.
	 */
	private Map<String, TestInstanceStatistics.LastResultInfo> lastResultInfoByFilter;
	private Task activeTask;
	private TestInstanceStatistics.RrdStatistics rrdStatistics;
	private TestInstanceStatistics.Summation summation;

	public TestInstanceStatisticsBuilder() {

	}

	public TestInstanceStatisticsBuilder(final TestInstanceStatistics orig) {
		super(orig);
		this.testInstance = orig.getTestInstance();
		this.nextRun = orig.getNextRun();
		this.lastRun = orig.getLastRun();
		// The map is copied into a new HashMap so puts on this builder leave the original's map
		// alone; the LastResultInfo values themselves are shared.
		this.lastResultInfoByFilter = (orig.getLastResultInfoByFilter()==null) ? null : new HashMap<>(orig.getLastResultInfoByFilter());
		this.activeTask = orig.getActiveTask();
		this.rrdStatistics = orig.getRrdStatistics();
		this.summation = orig.getSummation();
	}

	@JsonLdObjectsMetaData.ReferenceSetter(objectClass = TestInstance.class)
	public TestInstanceStatisticsBuilder setTestInstance(final TestInstance testInstance) {
		this.testInstance = testInstance;
		// Checked only with assertions enabled; the message is built only when the check fails,
		// which means testInstance is non-null, so its getId() call cannot hit null.
		assert (this.testInstance == null) || (this.testInstance.getId() != null) :
			"testInstance == null -> "+(this.testInstance == null)+"   <->   testInstance.getId() ->"+this.testInstance.getId();
		return this;
	}

	/**
	 * A null id must come with a null uri (asserted); otherwise a stub test instance with that id
	 * and uri is built.
	 */
	public TestInstanceStatisticsBuilder setTestInstance(final Integer testInstanceId, final URI testInstanceUri) {
		if (testInstanceId == null) {
			assert testInstanceUri == null;
			this.testInstance = null;
		} else {
			this.testInstance = new TestInstanceBuilder().setId(testInstanceId).setUri(testInstanceUri).create();
		}
		assert (this.testInstance == null) || (this.testInstance.getId() != null) :
			"testInstance == null -> "+(this.testInstance == null)+"   <->   testInstance.getId() ->"+this.testInstance.getId();
		return this;
	}

	public TestInstanceStatisticsBuilder setTestInstanceId(final Integer testInstanceId) {
		this.testInstance = (testInstanceId == null) ? null : new TestInstanceBuilder().setId(testInstanceId).create();
		assert (this.testInstance == null) || (this.testInstance.getId() != null) :
			"testInstance == null -> "+(this.testInstance == null)+"   <->   testInstance.getId() ->"+this.testInstance.getId();
		return this;
	}

	public TestInstanceStatisticsBuilder setNextRun(final Timestamp nextRun) {
		this.nextRun = nextRun;
		return this;
	}

	public TestInstanceStatisticsBuilder setLastRun(final Timestamp lastRun) {
		this.lastRun = lastRun;
		return this;
	}

	/**
	 * A null collection leaves the map null, while an empty one gives an empty map; two infos with
	 * filter "x" keep only the second.
	 */
	public TestInstanceStatisticsBuilder setLastResultInfos(final Collection<TestInstanceStatistics.LastResultInfo> lastResultInfos) {
		this.lastResultInfoByFilter = (lastResultInfos == null) ? null : new HashMap<>();
		if (lastResultInfos != null) {
			for (TestInstanceStatistics.LastResultInfo lastResultInfo : lastResultInfos) {
				this.lastResultInfoByFilter.put(lastResultInfo.getFilter(), lastResultInfo);
			}
		}
		return this;
	}

	@JsonLdObjectsMetaData.ReferenceListCallbackBasedAccessor(objectClass = Result.class, name = "lastResults", builderReference = false)
	public TestInstanceStatisticsBuilder modifyLastResultInfoResults(UnaryOperator<Result> modifier) {
		if (this.lastResultInfoByFilter != null) {
			// The values are copied into a list first so the loop does not walk the live view of
			// the same map it writes to; each put replaces an entry under its own filter, so the
			// entry count stays the same.
			List<TestInstanceStatistics.LastResultInfo> orig = new ArrayList<>(lastResultInfoByFilter.values());
			for (TestInstanceStatistics.LastResultInfo lastResultInfo : orig) {
				assert lastResultInfo.getFilter() != null;
				lastResultInfo = new TestInstanceStatistics.LastResultInfo(
					lastResultInfo.getFilter(),
					lastResultInfo.getDate(),
					(lastResultInfo.getResult() == null) ? null : modifier.apply(lastResultInfo.getResult())
				);
				this.lastResultInfoByFilter.put(lastResultInfo.getFilter(), lastResultInfo);
			}
		}
		return this;
	}

	/**
	 * Stores the caller's map itself, so later setLastResultInfo or modify calls write into that
	 * caller's map.
	 */
	public TestInstanceStatisticsBuilder setLastResultInfoByFilter(final Map<String, TestInstanceStatistics.LastResultInfo> lastResultInfoByFilter) {
		this.lastResultInfoByFilter = lastResultInfoByFilter;
		return this;
	}

	/**
	 * Creates the map on first use and replaces any info already held under the same filter; a
	 * null resultId leaves the result null, otherwise an id-only Result stub is used.
	 */
	public TestInstanceStatisticsBuilder setLastResultInfo(final String filter, final Long resultId, final Timestamp date) {
		if (this.lastResultInfoByFilter == null) {
			this.lastResultInfoByFilter = new HashMap<>();
		}
		this.lastResultInfoByFilter.put(
			filter,
			new LastResultInfoBuilder()
				.setFilter(filter)
				.setResultId(resultId)
				.setDate(date)
				.create()
		);
		return this;
	}

	public TestInstanceStatisticsBuilder setLastResultInfo(final String filter, final Long resultId, final URI resultUri, final Timestamp date) {
		if (this.lastResultInfoByFilter == null) {
			this.lastResultInfoByFilter = new HashMap<>();
		}
		// A result URI is accepted only together with a result id.
		assert (resultId != null) || (resultUri == null);
		this.lastResultInfoByFilter.put(
			filter,
			new LastResultInfoBuilder()
				.setFilter(filter)
				.setResult(
					(resultId == null) ? null :
					new ResultBuilder()
					.setId(resultId)
					.setUri(resultUri)
					.create()
				)
				.setDate(date)
				.create()
		);
		return this;
	}

	@JsonLdObjectsMetaData.ReferenceSetter(objectClass = Task.class, name = "activeTask")
	public TestInstanceStatisticsBuilder setActiveTask(final Task activeTask) {
		assert (activeTask == null) || (activeTask.getId() != null);
		this.activeTask = activeTask;
		return this;
	}

	public TestInstanceStatisticsBuilder setActiveTask(final Long activeTaskId, final URI activeTaskUri) {
		// A null id must come with a null uri; otherwise a stub task with that id and uri is
		// built.
		if (activeTaskId == null) {
			assert activeTaskUri == null : "Any Task MUST have an ID set";
			this.activeTask = null;
		} else {
			this.activeTask = new TaskBuilder().setId(activeTaskId).setUri(activeTaskUri).create();
		}
		return this;
	}

	public TestInstanceStatisticsBuilder setActiveTask(final Long activeTaskId) {
		this.activeTask = (activeTaskId == null) ? null : new TaskBuilder().setId(activeTaskId).create();
		return this;
	}

	public TestInstanceStatisticsBuilder setRrdStatistics(final TestInstanceStatistics.RrdStatistics rrdStatistics) {
		this.rrdStatistics = rrdStatistics;
		return this;
	}

	public TestInstanceStatisticsBuilder setSummation(final TestInstanceStatistics.Summation summation) {
		this.summation = summation;
		return this;
	}

	@Override
	public TestInstanceStatistics create() {
		// Passes the map's values view itself, not a copy made here, and null when no infos were
		// set.
		return new TestInstanceStatistics(
			this.testInstance,
			this.nextRun,
			this.lastRun,
			(this.lastResultInfoByFilter==null) ? null : this.lastResultInfoByFilter.values(),
			this.activeTask,
			this.rrdStatistics,
			this.summation,
			super.uri
		);
	}

	@Override
	public TestInstanceStatistics createMinimized(JsonLdObjectsMetaData.Minimization minim) {
		// includeId governs the test instance and the uri, and includeOtherProperties governs
		// everything else; nested objects are passed as they are, without further minimization.
		return new TestInstanceStatistics(
			minim.includeId() ? this.testInstance : null,
			minim.includeOtherProperties() ? this.nextRun : null,
			minim.includeOtherProperties() ? this.lastRun : null,
			(minim.includeOtherProperties() && (this.lastResultInfoByFilter!=null)) ? this.lastResultInfoByFilter.values() : null,
			minim.includeOtherProperties() ? this.activeTask : null,
			minim.includeOtherProperties() ? this.rrdStatistics : null,
			minim.includeOtherProperties() ? this.summation : null,
			minim.includeId() ? super.uri : null
		);
	}

	@JsonLdObjectsMetaData.ReferenceGetter(objectClass = TestInstance.class)
	public TestInstance getTestInstance() {
		return this.testInstance;
	}
	public Integer getTestInstanceId() {
		// Gives null when no test instance is set instead of throwing.
		return (this.testInstance == null) ? null : this.testInstance.getId();
	}

	public Timestamp getNextRun()
	{
		return nextRun;
	}

	public Timestamp getLastRun()
	{
		return lastRun;
	}

	public Collection<TestInstanceStatistics.LastResultInfo> getLastResultInfos() {
		return (this.lastResultInfoByFilter == null) ? null : this.lastResultInfoByFilter.values();
	}
	public Map<String, TestInstanceStatistics.LastResultInfo> getLastResultInfoByFilter() {
		return this.lastResultInfoByFilter;
	}

	@JsonLdObjectsMetaData.ReferenceGetter(objectClass = Task.class, name = "activeTask")
	public Task getActiveTask() {
		return this.activeTask;
	}

	public TestInstanceStatistics.RrdStatistics getRrdStatistics() {
		return this.rrdStatistics;
	}

	public TestInstanceStatistics.Summation getSummation() {
		return this.summation;
	}


	/**
	 * Builds one LastResultInfo from a filter, a date and a result reference.
	 */
	@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = TestInstanceStatistics.LastResultInfo.class)
	public static class LastResultInfoBuilder extends BasicLdObjectBuilder<TestInstanceStatistics.LastResultInfo> {

		private String filter;
		private Timestamp date;
		private Result result;

		public LastResultInfoBuilder() {
		}

		public LastResultInfoBuilder(final TestInstanceStatistics.LastResultInfo orig) {
			this.filter = orig.getFilter();
			this.date = orig.getDate();
			this.result = orig.getResult();
		}

		public TestInstanceStatisticsBuilder.LastResultInfoBuilder setFilter(final String filter) {
			this.filter = filter;
			return this;
		}

		public TestInstanceStatisticsBuilder.LastResultInfoBuilder setDate(final Timestamp date) {
			this.date = date;
			return this;
		}

		public TestInstanceStatisticsBuilder.LastResultInfoBuilder setDate(final Date date) {
			// Converts through epoch milliseconds, so sub-millisecond precision is zero; a null
			// date throws NullPointerException.
			this.date = new Timestamp(date.getTime());
			return this;
		}

		public TestInstanceStatisticsBuilder.LastResultInfoBuilder setResult(final Result result) {
			// A result set here must carry an id, matching the id-only stubs built by setResultId.
			assert (result == null) || (result.getId() != null);
			this.result = result;
			return this;
		}

		public TestInstanceStatisticsBuilder.LastResultInfoBuilder setResultId(final Long resultId) {
			this.result = (resultId == null) ? null : new ResultBuilder().setId(resultId).create();
			return this;
		}

		@Override
		public TestInstanceStatistics.LastResultInfo create() {
			return new TestInstanceStatistics.LastResultInfo(
				this.filter,
				this.date,
				this.result
			);
		}

		public String getFilter()
		{
			return filter;
		}

		public Timestamp getDate()
		{
			return date;
		}

		public Result getResult()
		{
			return result;
		}

	}

	/**
	 * Builds RRD totals for one metric and unit; the three totals are primitive doubles, so any
	 * left unset become 0.0.
	 */
	@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = TestInstanceStatistics.RrdStatistics.class)
	public static class RrdStatisticsBuilder extends BasicLdObjectBuilder<TestInstanceStatistics.RrdStatistics> {

		private String metricName;
		private String unit;
		private double monthTotal;
		private double weekTotal;
		private double dayTotal;

		public RrdStatisticsBuilder() {
		}

		public RrdStatisticsBuilder(final TestInstanceStatistics.RrdStatistics orig) {
			this.metricName = orig.getMetric();
			this.unit = orig.getUnit();
			this.monthTotal = orig.getMonthTotal();
			this.weekTotal = orig.getWeekTotal();
			this.dayTotal = orig.getDayTotal();
		}

		/**
		 * One mapper is shared by every instance of this builder; the static block makes parsing
		 * fail when the JSON holds a field RrdStatistics does not know.
		 */
		private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

		static {
			MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
		}

		/**
		 * Parses the JSON into an RrdStatistics and copies its fields; malformed JSON or an
		 * unknown field raises IOException, since Jackson's parse errors extend it.
		 */
		public RrdStatisticsBuilder(String testStatisticsJson) throws IOException {
			TestInstanceStatistics.RrdStatistics orig = MAPPER.readValue(testStatisticsJson, TestInstanceStatistics.RrdStatistics.class);
			this.metricName = orig.getMetric();
			this.unit = orig.getUnit();
			this.monthTotal = orig.getMonthTotal();
			this.weekTotal = orig.getWeekTotal();
			this.dayTotal = orig.getDayTotal();
		}

		public TestInstanceStatisticsBuilder.RrdStatisticsBuilder setMetricName(final String metricName) {
			this.metricName = metricName;
			return this;
		}

		public TestInstanceStatisticsBuilder.RrdStatisticsBuilder setUnit(final String unit) {
			this.unit = unit;
			return this;
		}

		public TestInstanceStatisticsBuilder.RrdStatisticsBuilder setMonthTotal(final double monthTotal) {
			this.monthTotal = monthTotal;
			return this;
		}

		public TestInstanceStatisticsBuilder.RrdStatisticsBuilder setWeekTotal(final double weekTotal) {
			this.weekTotal = weekTotal;
			return this;
		}

		public TestInstanceStatisticsBuilder.RrdStatisticsBuilder setDayTotal(final double dayTotal) {
			this.dayTotal = dayTotal;
			return this;
		}

		@Override
		public TestInstanceStatistics.RrdStatistics create() {
			return new TestInstanceStatistics.RrdStatistics(
				this.metricName,
				this.unit,
				this.monthTotal,
				this.weekTotal,
				this.dayTotal
			);
		}

		public String getMetricName()
		{
			return metricName;
		}

		public String getUnit()
		{
			return unit;
		}

		public double getMonthTotal()
		{
			return monthTotal;
		}

		public double getWeekTotal()
		{
			return weekTotal;
		}

		public double getDayTotal()
		{
			return dayTotal;
		}
	}

	/**
	 * Builds a Summation from a unit and four per-period details, any of which may stay null.
	 */
	@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = TestInstanceStatistics.Summation.class)
	public static class SummationBuilder extends BasicLdObjectBuilder<TestInstanceStatistics.Summation> {

		private String unit;
		private TestInstanceStatistics.SummationDetail year;
		private TestInstanceStatistics.SummationDetail month;
		private TestInstanceStatistics.SummationDetail week;
		private TestInstanceStatistics.SummationDetail day;

		public SummationBuilder() {
		}

		public SummationBuilder(final TestInstanceStatistics.Summation orig) {
			this.unit = orig.getUnit();
			this.day = orig.getDay();
			this.week = orig.getWeek();
			this.month = orig.getMonth();
			this.year = orig.getYear();
		}

		/**
		 * This mapper is separate from the one in RrdStatisticsBuilder but set up the same way, so
		 * unknown fields also fail here.
		 */
		private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

		static {
			MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
		}

		/**
		 * Parses the JSON into a Summation and copies the unit and the four periods; malformed
		 * JSON or an unknown field raises IOException.
		 */
		public SummationBuilder(String aggJson) throws IOException {
			final TestInstanceStatistics.Summation orig = MAPPER.readValue(aggJson, TestInstanceStatistics.Summation.class);
			this.unit = orig.getUnit();
			this.day = orig.getDay();
			this.week = orig.getWeek();
			this.month = orig.getMonth();
			this.year = orig.getYear();
		}

		public TestInstanceStatisticsBuilder.SummationBuilder setUnit(final String unit) {
			this.unit = unit;
			return this;
		}

		public TestInstanceStatisticsBuilder.SummationBuilder setYear(final TestInstanceStatistics.SummationDetail year) {
			this.year = year;
			return this;
		}

		public TestInstanceStatisticsBuilder.SummationBuilder setMonth(final TestInstanceStatistics.SummationDetail month) {
			this.month = month;
			return this;
		}

		public TestInstanceStatisticsBuilder.SummationBuilder setWeek(final TestInstanceStatistics.SummationDetail week) {
			this.week = week;
			return this;
		}

		public TestInstanceStatisticsBuilder.SummationBuilder setDay(final TestInstanceStatistics.SummationDetail day) {
			this.day = day;
			return this;
		}

		@Override
		public TestInstanceStatistics.Summation create() {
			// The constructor takes the periods from longest to shortest: year, month, week, day.
			return new TestInstanceStatistics.Summation(
				this.unit,
				this.year,
				this.month,
				this.week,
				this.day
			);
		}

		public String getUnit()
		{
			return this.unit;
		}

		public TestInstanceStatistics.SummationDetail getYear()
		{
			return this.year;
		}

		public TestInstanceStatistics.SummationDetail getMonth()
		{
			return this.month;
		}

		public TestInstanceStatistics.SummationDetail getWeek()
		{
			return this.week;
		}

		public TestInstanceStatistics.SummationDetail getDay()
		{
			return this.day;
		}
	}
}
