/*
 * Holds the optional restrictions parsed from the command-line filter strings and answers whether
 * a graph may run. An empty list means no restriction on that criterion. The per-criterion methods
 * return null for an empty list, true on a match and false otherwise. This lets callers apply one
 * criterion at a time, as the manager does while scanning RRD files, or all of them through
 * mustRun.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd;

import java.util.ArrayList;
import java.util.List;

public class GraphTaskFilter {

    /**
     * When empty, every test instance passes.
     */
    private final List<Integer> tids = new ArrayList<>();
    private final List<String> types = new ArrayList<>();
    private final List<Long> periods = new ArrayList<>();

    public GraphTaskFilter(String graphPeriodFilter, String graphTypeFilter, String testInstanceIdFilter) {

        if (!(graphPeriodFilter == null || graphPeriodFilter.trim().isEmpty())) {
            // Parts are not trimmed here, so any spaces around a period are passed to rrdTimeToS
            // as written.
            String[] parts = graphPeriodFilter.split(",");
            for (String p : parts) {
                // "all" in any case is skipped. So "all,17" still restricts to 17 alone, while
                // "all" by itself leaves the list empty and applies no restriction.
                if (p.equalsIgnoreCase("all")) {
                    //all
                } else {
                    periods.add(RrdManager.rrdTimeToS(p));
                }
            }
        }

        if (!(testInstanceIdFilter == null || testInstanceIdFilter.trim().isEmpty())) {
            String[] parts = testInstanceIdFilter.split(",");
            for (String p : parts) {
                if (p.equalsIgnoreCase("all")) {
                    //all
                } else {
                    // Parts are trimmed, so "17, 31" is accepted.
                    tids.add(Integer.parseInt(p.trim()));
                }
            }
        }

        if (!(graphTypeFilter == null || graphTypeFilter.trim().isEmpty())) {
            String[] parts = graphTypeFilter.split(",");
            for (String p : parts) {
                if (p.equalsIgnoreCase("all")) {
                    //all
                } else {
                    // Types are kept untrimmed and later compared with equals, so a match must be
                    // exact and case-sensitive.
                    types.add(p);
                }
            }
        }

    }

    public boolean mustRun(GraphTask task) {
        return mustRun(task.getGraphInfo());
    }

    /**
     * The filters are tried in the order type, tid, period, and every one that has values must
     * match. The result is true when no filter has values.
     */
    public boolean mustRun(TestInstanceRrd.GraphInfo graphInfo) {
        // The key is the definition id alone, or the definition id, a hyphen and the subtype, so
        // id "a" with subtype "b" gives "a-b". Only that full string is compared.
        Boolean typeRes = mustRunType(graphInfo.getSubType() == null ? graphInfo.getGraphDefinitionId() : graphInfo.getGraphDefinitionId() + "-" + graphInfo.getSubType());
        if (typeRes != null && !typeRes) return typeRes;

        Boolean tidRes = mustRunTid(graphInfo.getTestInstance().getId());
        if (tidRes != null && !tidRes) return tidRes;

        Boolean periodRes = mustRunPeriod(graphInfo.getPeriodInSeconds());
        // The period answer is returned whether it is true or false, since it is the last filter
        // tried.
        if (periodRes != null) return periodRes;

        return true; //no filters normally
    }

    public Boolean mustRunTid(int tid) {
        if (!tids.isEmpty()) {
            for (Integer t : tids) {
                // t unboxes against the int, so this compares values.
                if (tid == t) {
                    return true;
                }
            }
            return false;
        } else {
            return null;
        }
    }

    public Boolean mustRunPeriod(long period) {
        if (!periods.isEmpty()) {
            for (Long p : periods) {
                // p unboxes to long, so this compares values rather than Long identities.
                if (p == period) {
                    return true;
                }
            }
            return false;
        } else {
            return null;
        }
    }

    public Boolean mustRunType(String type) {
        if (!types.isEmpty()) {
            for (String t : types) {
                if (t.equals(type)) {
                    return true;
                }
            }
            return false;
        } else {
            return null;
        }
    }
}
