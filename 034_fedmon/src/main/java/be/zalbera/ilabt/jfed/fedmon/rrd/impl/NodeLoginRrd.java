/*
 * Records node login test outcomes in a round-robin database and renders them as stacked colour
 * graphs. getValues turns one test result into a single 1.0 sample for the data source matching
 * its status. getGraphInfo plans one PNG per archive of rrdDef, plus a one-month graph when there
 * is only one archive. makeGraph then draws each planned graph from rrdFile, using the archive's
 * consolidation function and colorByDs for the colours.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd.impl;

import be.zalbera.ilabt.jfed.fedmon.origins_service.model.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.origins_service.model.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.origins_service.model.TestResult;
import be.zalbera.ilabt.jfed.fedmon.rrd.RrdManager;
import be.zalbera.ilabt.jfed.fedmon.rrd.TestInstanceRrd;
import be.zalbera.ilabt.jfed.util.IOUtils;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.rrd4j.core.ArcDef;
import org.rrd4j.graph.RrdGraph;
import org.rrd4j.graph.RrdGraphDef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeLoginRrd extends TestInstanceRrd {

	/**
	 * Local data source names, one per result status. The same names are used for samples, graph
	 * sources and colour lookup.
	 */
	public static final String SUCCESS_COUNT_DS_NAME = "ok";
	public static final String WARNING_COUNT_DS_NAME = "warn";
	public static final String FAILURE_COUNT_DS_NAME = "fail";

	private final static Logger LOG = LoggerFactory.getLogger(NodeLoginRrd.class);

	/**
	 * Uses "login" as the base name for data sources and graph file names.
	 */
	public NodeLoginRrd(TestInstance testInstance,
						TestDefinition testDefinition,
						Properties originsServiceProperties) {
		super(testInstance,
			  testDefinition,
			  originsServiceProperties,
			  "login" );
	}

	public NodeLoginRrd(TestInstance testInstance,
			TestDefinition testDefinition,
			Properties originsServiceProperties,
			File altFile) {
		super(testInstance, testDefinition, originsServiceProperties, "login", altFile);
	}

	/**
	 * Returns at most one value, 1.0, under the name of the result's status. A summary other than
	 * SUCCESS, WARNING or FAILURE, or a null one, gives an empty list, so nothing is recorded for
	 * that result.
	 */
	@Override
	public List<Val> getValues(TestResult result) {

		boolean isSuccess = result.getSummary() == TestResult.ResultStatus.SUCCESS;
		boolean isWarning = result.getSummary() == TestResult.ResultStatus.WARNING;
		boolean isFailure = result.getSummary() == TestResult.ResultStatus.FAILURE;

		List<Val> res = new ArrayList<>();
		if (isSuccess) {
			res.add(new Val(SUCCESS_COUNT_DS_NAME, isSuccess ? 1.0 : 0.0) );
		}
		if (isWarning) {
			res.add(new Val(WARNING_COUNT_DS_NAME, isWarning ? 1.0 : 0.0) );
		}
		if (isFailure) {
			res.add(new Val(FAILURE_COUNT_DS_NAME, isFailure ? 1.0 : 0.0) );
		}
		return res;
	}

	@Override
	public List<GraphInfo> getGraphInfo() {
		// Seconds since the epoch, the unit rrd4j time stamps use.
		long now = System.currentTimeMillis()/1000; //in s
		List<GraphInfo> res = new ArrayList<>();
		LOG.debug("stored graph start=" + rrdDef.getStartTime());
		for(ArcDef arcDef: rrdDef.getArcDefs()) {
			// An archive spans rows × steps × base step seconds, for example 600 rows × 1 step ×
			// 300 s = 180000 s. The graph ends now and starts that far back, and the pretty span
			// becomes part of the file name.
			String totalTime = RrdManager.makeTimePretty(arcDef.getRows()*arcDef.getSteps()*rrdDef.getStep()); //in s
			long graphStart = now - arcDef.getRows()*arcDef.getSteps()*rrdDef.getStep(); //in s
			LOG.debug("graph start=" + graphStart + " stop=" + now + " diff=" + (now - graphStart));
			String filename = "graph-" + dsBaseName + "-" + totalTime + ".png";
			File graphFile = new File(RrdManager.getBaseGraphDir(originsServiceProperties), filename);
			res.add(new GraphInfo(graphFile,
								  "Login Test Result",
								  totalTime,
								  testInstance,
								  testDefinition,
								  name,
								  graphStart,
								  now,
								  rrdDef,
								  null,
								  arcDef));
		}
		// with a single archive, also add a 1 month graph based on that archive
		if (rrdDef.getArcDefs().length == 1) {
			// A single archive would otherwise give just one time range, so a second graph over
			// one month is drawn from the same archive.
			long interval = RrdManager.rrdTimeToS("1M"); //1 month
			String totalTime = RrdManager.makeTimePretty(interval); //in s
			long graphStart = now - interval; //in s
			LOG.debug("graph start=" + graphStart + " stop=" + now + " diff=" + (now - graphStart));
			String filename = "graph-" + dsBaseName + "-" + totalTime + ".png";
			File graphFile = new File(RrdManager.getBaseGraphDir(originsServiceProperties), filename);
			res.add(new GraphInfo(graphFile,
								  "Login Test Result",
								  totalTime,
								  testInstance,
								  testDefinition,
								  name,
								  graphStart,
								  now,
								  rrdDef,
								  null,
								  rrdDef.getArcDefs()[0]));
		}
		return res;
	}

	/**
	 * Matches names case-insensitively. An unknown name is logged and drawn in blue, not rejected.
	 */
	protected static Color colorByDs(String dsDetailName) {
		if (dsDetailName.equalsIgnoreCase(FAILURE_COUNT_DS_NAME)) {
			return Color.RED;
		}
		if (dsDetailName.equalsIgnoreCase(WARNING_COUNT_DS_NAME)) {
			return Color.ORANGE;
		}
		if (dsDetailName.equalsIgnoreCase(SUCCESS_COUNT_DS_NAME)) {
			return Color.GREEN;
		}
		LOG.warn("Unknown ds: "+dsDetailName);
		return Color.BLUE;
	}

	@Override
	public void makeGraph(GraphInfo graphInfo) throws IOException {

		// Must be checked before rendering, because rendering creates the file. This way read
		// permissions are set only on the first render.
		boolean newGraph = !graphInfo.getGraphFile().exists();

		RrdGraphDef gDef1 = new RrdGraphDef();
		gDef1.setWidth(500);
		gDef1.setHeight(300);
		gDef1.setFilename(graphInfo.getGraphFile().getAbsolutePath());
		gDef1.setStartTime(graphInfo.getGraphStartTime());
		gDef1.setEndTime(graphInfo.getGraphEndTime());
		// Exponent 0 keeps y-axis labels as plain counts with no unit prefixes, and the axis
		// starts at zero.
		gDef1.setUnitsExponent(0);
		gDef1.setMinValue(0);

		// area under the graph
		gDef1.datasource(SUCCESS_COUNT_DS_NAME, rrdFile.getAbsolutePath(), makeDsName(SUCCESS_COUNT_DS_NAME), graphInfo.getArcDef().getConsolFun());
		gDef1.area(SUCCESS_COUNT_DS_NAME, colorByDs(SUCCESS_COUNT_DS_NAME), "Login Success");

		gDef1.datasource(WARNING_COUNT_DS_NAME, rrdFile.getAbsolutePath(), makeDsName(WARNING_COUNT_DS_NAME), graphInfo.getArcDef().getConsolFun());
		gDef1.area(WARNING_COUNT_DS_NAME, colorByDs(WARNING_COUNT_DS_NAME), "Not Enough Resources");

		gDef1.datasource(FAILURE_COUNT_DS_NAME, rrdFile.getAbsolutePath(), makeDsName(FAILURE_COUNT_DS_NAME), graphInfo.getArcDef().getConsolFun());
		gDef1.area(FAILURE_COUNT_DS_NAME, colorByDs(FAILURE_COUNT_DS_NAME), "Login Failure");

		gDef1.setImageInfo("<img src='%s' width='%d' height='%d'>");
		gDef1.setImageFormat("png");

		LOG.debug("Rendering graph " + graphInfo.getGraphFile().getAbsolutePath());

		// Building the RrdGraph renders the image and writes it to the file set above.
		RrdGraph graph1 = new RrdGraph(gDef1);

		LOG.debug("Rendered graph has size " + graph1.getRrdGraphInfo().getByteCount());

		if (newGraph) {
			LOG.debug("Allowing everyone to read graph");
			IOUtils.setAllowAllRead(graphInfo.getGraphFile(), true, false);
		}
	}
}
