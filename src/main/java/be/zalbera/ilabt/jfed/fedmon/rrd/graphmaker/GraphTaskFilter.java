package be.zalbera.ilabt.jfed.fedmon.rrd.graphmaker;

import be.zalbera.ilabt.jfed.fedmon.rrd.base.RrdManager;
import be.zalbera.ilabt.jfed.fedmon.rrd.base.TestInstanceRrd;

import java.util.ArrayList;
import java.util.List;

/**
 * Restricts graphs by period, type and test instance id, each given as a comma-separated list. An
 * empty list places no restriction on that criterion.
 */
public class GraphTaskFilter {
	private final List<Integer> tids = new ArrayList<>();
	private final List<String> types = new ArrayList<>();
	private final List<Long> periods = new ArrayList<>();

	public GraphTaskFilter(String graphPeriodFilter, String graphTypeFilter, String testInstanceIdFilter) {
		if (graphPeriodFilter != null && !graphPeriodFilter.trim().isEmpty()) {
			// "all" entries (any case) are dropped, so "all" on its own leaves the list empty.
			// Period and type entries are not trimmed.
			for (String p : graphPeriodFilter.split(",")) {
				if (!p.equalsIgnoreCase("all"))
					periods.add(RrdManager.rrdTimeToS(p));
			}
		}
		if (testInstanceIdFilter!=null && !testInstanceIdFilter.trim().isEmpty()) {
			for (String p : testInstanceIdFilter.split(",")) {
				if (!p.equalsIgnoreCase("all"))
					tids.add(Integer.parseInt(p.trim()));
			}
		}
		if (graphTypeFilter != null && !graphTypeFilter.trim().isEmpty()) {
			for (String p : graphTypeFilter.split(",")) {
				if (!p.equalsIgnoreCase("all"))
					types.add(p);
			}
		}
	}

	public boolean mustRun(GraphTask task) {
		return mustRun(task.getGraphInfo());
	}

	/**
	 * Every criterion that has a list must match, checked in the order type, tid, period. The type
	 * string is the definition id, or "id-subType" when there is a subtype: "x" with subtype "y"
	 * gives "x-y".
	 */
	public boolean mustRun(TestInstanceRrd.GraphInfo graphInfo) {
		// type
		final Boolean typeRes = mustRunType(graphInfo.getSubType() == null ?
				graphInfo.getGraphDefinitionId() :
				graphInfo.getGraphDefinitionId() + "-" + graphInfo.getSubType());
		if (typeRes != null && !typeRes)
			return typeRes;

		// tid
		final Boolean tidRes = mustRunTid(graphInfo.getTestInstance().getId());
		if (tidRes != null && !tidRes)
			return tidRes;

		// period
		final Boolean periodRes = mustRunPeriod(graphInfo.getPeriodInSeconds());
		if (periodRes != null)
			return periodRes;

		// Every list that is set has matched, or none is set.
		return true;
	}

	/**
	 * Returns true or false when a list is set, and null when there is no list to judge by.
	 */
	public Boolean mustRunTid(int tid) {
		if (!tids.isEmpty()) {
			for (Integer t : tids) {
				if (tid == t)
					return true;
			}
			return false;
		}
		return null;
	}

	public Boolean mustRunPeriod(long period) {
		if (!periods.isEmpty()) {
			for (Long p : periods) {
				// Long p is unboxed, so this compares values, not references.
				if (p == period)
					return true;
			}
			return false;
		}
		return null;
	}

	public Boolean mustRunType(String type) {
		if (!types.isEmpty()) {
			for (String t : types) {
				if (t.equals(type))
					return true;
			}
			return false;
		}
		return null;
	}
}
