package be.zalbera.ilabt.jfed.fedmon.rrd;

import java.util.ArrayList;
import java.util.List;

/**
 * Each list holds the accepted values for one criterion. An empty list means that criterion is not
 * constrained.
 */
public class GraphTaskFilter {
    private final List<Integer> tids = new ArrayList<Integer>();
    private final List<String> types = new ArrayList<String>();
    private final List<Long> periods = new ArrayList<Long>();

    // todo: consider splitting this class to 1) filter and 2) builder/validator (which parses strings and creates a filter)
    public GraphTaskFilter(String graphPeriodFilter, String graphTypeFilter, String testInstanceIdFilter) {
        // Entries equal to "all", in any case, are dropped, so "all" on its own leaves the
        // criterion unconstrained. Instance id parts are trimmed, so "17, 31" is accepted.
        if (graphPeriodFilter != null && !graphPeriodFilter.trim().isEmpty()) {
            String[] parts = graphPeriodFilter.split(",");
            for (String p: parts) {
                if (!p.equalsIgnoreCase("all"))
                    periods.add(RrdManager.rrdTimeToS(p));
            }
        }

        if (testInstanceIdFilter != null && !testInstanceIdFilter.trim().isEmpty()) {
            String[] parts = testInstanceIdFilter.split(",");
            for (String p: parts) {
                if (!p.equalsIgnoreCase("all"))
                    tids.add(Integer.parseInt(p.trim()));
            }
        }

        if (graphTypeFilter != null && !graphTypeFilter.trim().isEmpty()) {
            String[] parts = graphTypeFilter.split(",");
            for (String p: parts) {
                if (!p.equalsIgnoreCase("all"))
                    types.add(p);
            }
        }
    }

    public boolean mustRun(GraphTask task) {
        return mustRun(task.getGraphInfo());
    }
    /**
     * Every criterion that has constraints must match, checked in the order type, instance id,
     * period. Returns true when none is set.
     */
    public boolean mustRun(TestInstanceRrd.GraphInfo graphInfo) {


        Boolean typeRes = mustRunType(graphInfo.getType());
        if (typeRes != null && !typeRes)
            return typeRes;

        Boolean tidRes = mustRunTid(graphInfo.getTestInstance().getId());
        if (tidRes != null && !tidRes)
            return tidRes;

        Boolean periodRes = mustRunPeriod(graphInfo.getPeriodS());
        if (periodRes != null)
            return periodRes;

        return true;
    }

    /**
     * Returns null when there is no constraint, and true or false otherwise. Callers must treat
     * null as a match.
     */
    public Boolean mustRunTid(int tid) {
        if (! tids.isEmpty()) {
            for (Integer t: tids) {
                if (tid == t)
                    return true; // specific instance_id was given, and this is it!
            }
            return false; // specific instance_id was given, but that was not the one currently being checked
        }
        return null; // no instance_id constraints
    }

    public Boolean mustRunPeriod(long period) {
        if (! periods.isEmpty()) {
            for (Long p: periods) {
                // p is unboxed because period is a primitive long, so values are compared, not
                // references.
                if (p == period)
                    return true; // specific period was given, and this is it!
            }
            return false; // specific period was given, but that was not the one currently being checked
        }
        return null; // no periods constraints
    }

    public Boolean mustRunType(String type) {
        if (! types.isEmpty()) {
            for (String t: types) {
                // Case-sensitive, unlike the "all" check in the constructor.
                if (t.equals(type)) {
                    return true;
                }
            }
            return false;
        }
        return null; // no type constraints!
    }
}
