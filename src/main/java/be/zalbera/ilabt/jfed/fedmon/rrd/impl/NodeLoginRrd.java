/*
 * Turns node-login test results into three per-result counters (ok, warn, fail) kept in an RRD
 * file, and reads them back for statistics, summations, graphs and raw-data exports. getValues
 * turns one result's summary status into a one-hot set of values for the base class to store.
 * getTestStatistics and getSummation open the file read-only and reduce the stored samples to
 * totals over day, week, month and year windows. getGraphInfo describes one graph per archive,
 * which makeGraph later renders to a PNG. The RRD definition, file, test instance and name all
 * come from TestInstanceRrd.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd.impl;

import be.zalbera.ilabt.jfed.fedmon.rrd.base.RrdConfig;
import be.zalbera.ilabt.jfed.fedmon.rrd.base.RrdManager;
import be.zalbera.ilabt.jfed.fedmon.rrd.base.TestInstanceRrd;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatisticsBuilder;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.rrd4j.ConsolFun;
import org.rrd4j.core.ArcDef;
import org.rrd4j.core.DsDef;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.FetchRequest;
import org.rrd4j.core.RrdDb;
import org.rrd4j.data.DataProcessor;
import org.rrd4j.data.Variable;
import org.rrd4j.graph.RrdGraph;
import org.rrd4j.graph.RrdGraphDef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeLoginRrd extends TestInstanceRrd {
	/**
	 * The lookup loops match DS names by substring, so any stored DS name containing one of these
	 * three strings counts as that data source.
	 */
	public static final String SUCCESS_COUNT_DS_NAME = "ok";
	public static final String WARNING_COUNT_DS_NAME = "warn";
	public static final String FAILURE_COUNT_DS_NAME = "fail";
	
	private static final Logger LOG = LoggerFactory.getLogger(NodeLoginRrd.class);

	/**
	 * Both constructors pass "login" as the fixed extra base argument; the second one also
	 * forwards altFile.
	 */
	public NodeLoginRrd(final TestInstance testInstance,
						final Frequency testInstanceFrequency,
						TestDefinition testDefinition,
						RrdConfig rrdConfig) {
		super(testInstance, testInstanceFrequency, testDefinition, rrdConfig
				, "login");
	}

	public NodeLoginRrd(final TestInstance testInstance,
						final Frequency testInstanceFrequency,
						TestDefinition testDefinition,
						RrdConfig rrdConfig,
						File altFile) {
		super(testInstance, testInstanceFrequency, testDefinition, rrdConfig
				, "login"
				, altFile
		);
	}

	@Override
	public List<TestInstanceRrd.Val> getValues(@Nonnull Result result) {
		// With no test instance or id, tid is -1, so the extra debug logging stays off.
		int tid = (testInstance == null || testInstance.getId() == null) ? -1 : testInstance.getId().intValue();
		boolean debugHack = tid == 7 || tid==653;
		if (debugHack) {
			LOG.info("debugHack " + tid + " NodeLoginRrd.getValues()");
		}

		// Results from planned maintenance produce no values, the same as a null status or
		// CANCELLED.
		if (wasTestInPlannedMaintenance(result)) {
			return Collections.emptyList();
		}

		Result.ResultStatus status = result.getSummaryStatus();
		if (debugHack) {
			LOG.info("getValues() debugHack ti={} processing status {}", testInstance.getId(), status);
		}

		if (status == null) {
			return Collections.emptyList();
		}

		// Every accepted status yields all three values, with exactly one of them set to 1. For
		// example, WARNING gives ok=0, warn=1, fail=0, so summing one DS counts the results of
		// that kind.
		switch (status) {
			case SUCCESS:
			case WARNING:
			case FAILURE:
				return Arrays.asList(
						new Val(SUCCESS_COUNT_DS_NAME, (status == Result.ResultStatus.SUCCESS) ? 1d : 0d),
						new Val(WARNING_COUNT_DS_NAME, (status == Result.ResultStatus.WARNING) ? 1d : 0d),
						new Val(FAILURE_COUNT_DS_NAME, (status == Result.ResultStatus.FAILURE) ? 1d : 0d)
				);
			case CANCELLED:
				return Collections.emptyList();
			// Any other status is logged and skipped, so nothing comes back for it.
			default:
				LOG.warn("Node Login result has unsupported SummaryStatus {}", status);
				return Collections.emptyList();
		}
	}

	@Override
	public TestInstanceStatistics.RrdStatistics getTestStatistics() {
		// Returns null when the RRD is disabled or its file is missing, so callers must handle
		// null.
		if(!this.isEnabled() || !this.exists()) {
			return null;
		}
		int tid = (testInstance == null || testInstance.getId() == null) ? -1 : testInstance.getId().intValue();
		boolean debugHack = tid == 7 || tid==653;
		if (debugHack) {
			LOG.info("debugHack " + tid + " NodeLoginRrd.getTestStatistics()");
		}
		// Times are in epoch seconds. The three windows do not overlap: month runs from now-1M to
		// now-1w, week from now-1w to now-1d, and day from now-1d to now+12h. So the month and
		// week figures leave out the more recent periods.
		long now = System.currentTimeMillis() / 1000;
		long startMonth = now - RrdManager.rrdTimeToS("1M");
		long startWeek = now - RrdManager.rrdTimeToS("1w");
		long startDay = now - RrdManager.rrdTimeToS("1d");
		long endDay = now + RrdManager.rrdTimeToS("12h");

		// Calculate statistics
		try (RrdDb rrdDb = new RrdDb(rrdFile.getAbsolutePath(), true)) {
			// All three fetches use MAX consolidation, and rrd4j picks the archive that fits each
			// time range.
			FetchRequest fetchRequestLoginMonth = rrdDb.createFetchRequest(ConsolFun.MAX, startMonth, startWeek);
			FetchRequest fetchRequestLoginWeek = rrdDb.createFetchRequest(ConsolFun.MAX, startWeek, startDay);
			FetchRequest fetchRequestLoginDay = rrdDb.createFetchRequest(ConsolFun.MAX, startDay, endDay);

			FetchData dataMonth = fetchRequestLoginMonth.fetchData();
			FetchData dataWeek = fetchRequestLoginWeek.fetchData();
			FetchData dataDay = fetchRequestLoginDay.fetchData();

			if (debugHack) LOG.info("debugHack "+tid+" dataMonth.getColumnCount=" + dataMonth.getColumnCount());
			if (debugHack) LOG.info("debugHack "+tid+" dataWeek.getColumnCount=" + dataWeek.getColumnCount());
			if (debugHack) LOG.info("debugHack "+tid+" dataDay.getColumnCount=" + dataDay.getColumnCount());
			if (debugHack) LOG.info("debugHack "+tid+" dataMonth.getDsNames=" + Arrays.asList(dataMonth.getDsNames()));

			String loginFailureDsName = null;

			// Keeps the last DS definition whose name contains "fail". If none matches, it falls
			// back to the names in the fetched month data. If that also fails, it throws, and the
			// catch below turns that into a null result.
			for (DsDef dsDef : rrdDef.getDsDefs()) {
				if (dsDef.getDsName().contains(FAILURE_COUNT_DS_NAME)) {
					loginFailureDsName = dsDef.getDsName();
				}
			}

			if (loginFailureDsName == null) {
				LOG.warn("(also debugHack "+tid+") Using Fallback to get DS name");
				for (String dsName : dataMonth.getDsNames()) {
					if (dsName.contains(FAILURE_COUNT_DS_NAME)) {
						loginFailureDsName = dsName;
					}
				}
				if (loginFailureDsName == null) throw new RuntimeException("no DS name found");
			}

			if (debugHack) LOG.info("debugHack "+tid+" getTestStatistics() loginFailureDsName=" + loginFailureDsName);

			// Each window's failure column is reduced to a single TOTAL aggregate, which is
			// reported with the unit "times".
			double totalDownTimeMonth = dataMonth.getAggregate(loginFailureDsName, ConsolFun.TOTAL);
			double totalDownTimeWeek = dataWeek.getAggregate(loginFailureDsName, ConsolFun.TOTAL);
			double totalDownTimeDay = dataDay.getAggregate(loginFailureDsName, ConsolFun.TOTAL);

			if (debugHack) LOG.info("debugHack "+tid+" totalDownTimeMonth=" + totalDownTimeMonth);
			if (debugHack) LOG.info("debugHack "+tid+" totalDownTimeWeek=" + totalDownTimeWeek);
			if (debugHack) LOG.info("debugHack "+tid+" totalDownTimeDay=" + totalDownTimeDay);

			return (new TestInstanceStatisticsBuilder.RrdStatisticsBuilder())
					.setMetricName("failure")
					.setUnit("times")
					.setDayTotal(totalDownTimeDay)
					.setWeekTotal(totalDownTimeWeek)
					.setMonthTotal(totalDownTimeMonth)
					.create();

		} catch (Exception e) {
			// Any failure is logged, including a missing DS, an I/O error or a fetch error, and
			// the method then returns null.
			LOG.error("(also triggers debugHack "+tid+") Failed to fetch statistics data from RRD", e);
		}
		return null;
	}

	/**
	 * Computes success, failure and overall totals for one time range using an RRD that the caller
	 * has already opened. getSummation calls it once per window and shares the same rrdDb.
	 * Exceptions are passed on to the caller.
	 */
	public TestInstanceStatistics.SummationDetail calcAggregateDetail(RrdDb rrdDb, long startPeriod, long endPeriod) throws IOException {
		FetchRequest fetchRequestLogin = rrdDb.createFetchRequest(ConsolFun.MAX, startPeriod, endPeriod);

		FetchData data = fetchRequestLogin.fetchData();

		String loginFailureDsName = null;
		String loginSuccessDsName = null;
		String loginWarnDsName = null;
		// Resolves the three DS names the same way getTestStatistics does, first from the
		// definition and then from the fetched data.
		for (DsDef dsDef : rrdDef.getDsDefs()) {
			if (dsDef.getDsName().contains(FAILURE_COUNT_DS_NAME)) {
				loginFailureDsName = dsDef.getDsName();
			}
			if (dsDef.getDsName().contains(SUCCESS_COUNT_DS_NAME)) {
				loginSuccessDsName = dsDef.getDsName();
			}
			if (dsDef.getDsName().contains(WARNING_COUNT_DS_NAME)) {
				loginWarnDsName = dsDef.getDsName();
			}
		}
		if (loginFailureDsName == null) {
			for (String dsName : data.getDsNames()) {
				if (dsName.contains(FAILURE_COUNT_DS_NAME)) {
					loginFailureDsName = dsName;
				}
				if (dsName.contains(SUCCESS_COUNT_DS_NAME)) {
					loginSuccessDsName = dsName;
				}
				if (dsName.contains(WARNING_COUNT_DS_NAME)) {
					loginWarnDsName = dsName;
				}
			}
		// These three checks sit inside the fallback block, so they only run when the failure name
		// was not found in the definition.
		if (loginFailureDsName == null) throw new RuntimeException("no DS name found");
		if (loginWarnDsName == null) throw new RuntimeException("no DS name found");
		if (loginSuccessDsName == null) throw new RuntimeException("no DS name found");
		}

		DataProcessor dp = null;
		try {
			// A DataProcessor reads the file by path over [startPeriod, endPeriod] with MAX
			// consolidation, and Variable.TOTAL reduces the series to one number. Only this first
			// lookup has an error handler, which adds the file's defined DS names to the message
			// and then rethrows.
			dp = new DataProcessor(startPeriod, endPeriod);
			dp.addDatasource("tmpSuccess", rrdDb.getPath(), SUCCESS_COUNT_DS_NAME, ConsolFun.MAX);
			dp.addDatasource("totalSuccess", "tmpSuccess", new Variable.TOTAL());
			dp.processData();
		} catch (Exception e) {
			String errorMsg = "Failed to get DS "+ SUCCESS_COUNT_DS_NAME + " from " + rrdDb.getPath() + ". ";
			try {
				errorMsg += "Datasources known:" + Arrays.stream(rrdDb.getRrdDef().getDsDefs()).map(DsDef::getDsName).collect(Collectors.joining(", "));
			} catch (IOException e1) {
				LOG.error("Exception while generating erorr message: not all info will be included", e1);
			}
			LOG.error(errorMsg, e);
			throw new RuntimeException(errorMsg, e);
		}
		double success = dp.getVariable("totalSuccess").value;

		// The failure and warning totals repeat the same steps, each with a new DataProcessor.
		// Errors here go straight to the caller.
		dp = new DataProcessor(startPeriod, endPeriod);
		dp.addDatasource("tmpFail", rrdDb.getPath(), FAILURE_COUNT_DS_NAME, ConsolFun.MAX);
		dp.addDatasource("totalFail", "tmpFail", new Variable.TOTAL());
		dp.processData();
		double failure = dp.getVariable("totalFail").value;

		dp = new DataProcessor(startPeriod, endPeriod);
		dp.addDatasource("tmpWarn", rrdDb.getPath(), WARNING_COUNT_DS_NAME, ConsolFun.MAX);
		dp.addDatasource("totalWarn", "tmpWarn", new Variable.TOTAL());
		dp.processData();
		double warn = dp.getVariable("totalWarn").value;


		// Warnings only count in the third argument, the overall total. For example, totals of
		// success 10, failure 2 and warn 1 give (10, 2, 13).
		return new TestInstanceStatistics.SummationDetail(success, failure, failure+success+warn);
	}

	@Override
	public TestInstanceStatistics.Summation getSummation() {
		if(!this.isEnabled() || !this.exists()) {
			return null;
		}
		// Unlike getTestStatistics, these windows overlap. All of them end at now+12h and start
		// 1d, 1w, 1M or 1y earlier.
		long now = System.currentTimeMillis() / 1000;
		long startYear = now - RrdManager.rrdTimeToS("1y");
		long startMonth = now - RrdManager.rrdTimeToS("1M");
		long startWeek = now - RrdManager.rrdTimeToS("1w");
		long startDay = now - RrdManager.rrdTimeToS("1d");
		long endDay = now + RrdManager.rrdTimeToS("12h");

		// Calculate statistics
		// The database is opened read-only.
		try (RrdDb rrdDb = new RrdDb(rrdFile.getAbsolutePath(), true)) {
			// If any one window fails, the whole summation is lost, because the catch below
			// returns null.
			return (new TestInstanceStatisticsBuilder.SummationBuilder())
					.setUnit("times")
					.setDay(calcAggregateDetail(rrdDb, startDay, endDay))
					.setWeek(calcAggregateDetail(rrdDb, startWeek, endDay))
					.setMonth(calcAggregateDetail(rrdDb, startMonth, endDay))
					.setYear(calcAggregateDetail(rrdDb, startYear, endDay))
					.create();
		} catch (Exception e) {
			LOG.error("Failed to fetch Summation data from RRD", e);
			return null;
		}
	}

	@Override
	public List<GraphInfo> getGraphInfo() {
		final long now = System.currentTimeMillis() / 1000; // epoch to seconds since epoch
		List<GraphInfo> res = new ArrayList<>();
		LOG.debug("stored graph start=" + rrdDef.getStartTime());

		// make one graph per ArcDef
		for (ArcDef arcDef : rrdDef.getArcDefs()) {
			// An archive covers rows*steps*step seconds. For example, a step of 300 with 1 step
			// per row and 288 rows gives 86400 s, which is one day. The graph runs from now minus
			// that period up to now.
			long periodS = arcDef.getRows()*arcDef.getSteps()*rrdDef.getStep();
			long graphStart = now - arcDef.getRows() * arcDef.getSteps() * rrdDef.getStep();
			LOG.debug("graph start="+graphStart+" stop="+now+" diff=" + (now-graphStart));
			res.add(new GraphInfo(name, null, periodS, "Login Test Result", testInstance, testDefinition, graphStart, now, rrdDef, null, arcDef));
		}

		// if only a single ArcDef is available, then also show a graph of last month
		if (rrdDef.getArcDefs().length == 1) {
			long interval = RrdManager.rrdTimeToS("1M");
			RrdManager.makeTimePretty(interval);
			long graphStart = now - interval;
			LOG.debug("graph start="+graphStart+" stop="+now+" diff=" + (now-graphStart));
			res.add(new GraphInfo(name, null, interval, "Login Test Result", testInstance, testDefinition, graphStart, now, rrdDef, null, rrdDef.getArcDefs()[0]));
		}
		return res;
	}

	@Override
	@Nonnull
	public List<RawDataInfo> getRawDataInfo(String baseUri) {
		// Each archive gets one RawDataInfo export, and every export includes all DS definitions.
		List<RawDataInfo> res = new ArrayList<>();
		// make one raw data export per ArcDef
		for (ArcDef arcDef : rrdDef.getArcDefs()) {
			RawDataInfo rdi = new RawDataInfo(
					this,
					testInstance, testDefinition, rrdDef, Arrays.asList(rrdDef.getDsDefs()), arcDef, baseUri);
			res.add(rdi);
		}
		return res;
	}
	@Override
	protected void postProcessRawValues(Map<String, Double> values, boolean hasNonNull) {
		super.postProcessRawValues(values, hasNonNull);
		if (! hasNonNull) return;
		// replace missing values by 0
		for (Map.Entry<String, Double> e : values.entrySet()) {
			String key = e.getKey();
			Double val = e.getValue();
			if (val == null) {
				values.put(key, 0.0);
			}
		}
	}

	/**
	 * Matches a name exactly but ignores case. Unknown names are logged and drawn in blue.
	 */
	protected static Color colorByDs(String dsDetailName) {
		if(dsDetailName.equalsIgnoreCase(NodeLoginRrd.FAILURE_COUNT_DS_NAME))
			return Color.RED;
		if(dsDetailName.equalsIgnoreCase(NodeLoginRrd.WARNING_COUNT_DS_NAME))
			return Color.ORANGE;
		if(dsDetailName.equalsIgnoreCase(NodeLoginRrd.SUCCESS_COUNT_DS_NAME))
			return Color.GREEN;
		LOG.warn("Unknown ds: "+dsDetailName);
		return Color.BLUE;
	}
	@Override
	public File makeGraph(GraphInfo graphInfo) throws IOException {
		// The image goes to a temp PNG whose name prefix is the graph id, and that file is
		// returned to the caller.
		File tmpFile = File.createTempFile(graphInfo.getId(), ".png");
		RrdGraphDef gDef1 = new RrdGraphDef();
		gDef1.setWidth(500);
		gDef1.setHeight(300);
		gDef1.setFilename(tmpFile.getAbsolutePath());
		gDef1.setStartTime(graphInfo.getGraphStartTimeInSecondsSinceEpoch());
		gDef1.setEndTime(graphInfo.getGraphEndTimeInSecondsSinceEpoch());
		// An exponent of 0 keeps plain numbers on the axis without unit prefixes, and the minimum
		// of 0 anchors the axis at zero.
		gDef1.setUnitsExponent(0);

		gDef1.setMinValue(0);

		// TODO: proper reference to DS
		gDef1.datasource("ok", rrdFile.getAbsolutePath(), makeDsName("ok"), graphInfo.getArcDef().getConsolFun());
		gDef1.area("ok", colorByDs("ok"), "Login Success");

		gDef1.datasource("warn", rrdFile.getAbsolutePath(), makeDsName("warn"), graphInfo.getArcDef().getConsolFun());
		gDef1.area("warn", colorByDs("warn"), "Not Enough Resources");

		gDef1.datasource("fail", rrdFile.getAbsolutePath(), makeDsName("fail"), graphInfo.getArcDef().getConsolFun());
		gDef1.area("fail", colorByDs("fail"), "Login Failure");

		gDef1.setImageInfo("<img src='%s' width='%d' height='%d'>");
		gDef1.setImageFormat("png");
		LOG.debug("Rendering graph \"" + graphInfo.getId() + "\" to temp file \"" + tmpFile + "\"");
		// create new graph and render it
		RrdGraph graph1 = new RrdGraph(gDef1);
		LOG.debug("Rendered graph has size " + graph1.getRrdGraphInfo().getByteCount());
		return tmpFile;
	}
}
