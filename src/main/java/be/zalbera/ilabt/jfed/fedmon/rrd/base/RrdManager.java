package be.zalbera.ilabt.jfed.fedmon.rrd.base;

import be.zalbera.ilabt.jfed.fedmon.rrd.impl.AggregateStatusUptimeRrd;
import be.zalbera.ilabt.jfed.fedmon.rrd.impl.ListResourcesRrd;
import be.zalbera.ilabt.jfed.fedmon.rrd.impl.NodeLoginRrd;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the RRDs of test instances. An RRD file is {@code <rrdDbDir>/<type>-<testInstanceId>.rrd}; the types are
 * "resrc" (list resources tests), "login" (login tests) and "uptime" (aggregate testbed status).
 */
public class RrdManager {
    private static final Pattern TIME = Pattern.compile("\\s*(\\d+)\\s*([a-zA-Z]*)\\s*");

    protected final RrdConfig rrdConfig;

    public RrdManager(RrdConfig rrdConfig) {
        this.rrdConfig = rrdConfig;
    }

    /** All .rrd files in the RRD directory. */
    public List<File> getAllRrdFiles() {
        final File[] files = new File(rrdConfig.getRrdDbDir()).listFiles((dir, name) -> name.endsWith(".rrd"));
        return files == null ? Collections.emptyList() : Arrays.asList(files);
    }

    /** The RRD types kept for tests of this type. */
    private static List<String> typesFor(TestDefinition testDefinition) {
        final String t = testDefinition.getType() == null ? "" : testDefinition.getType().toLowerCase();
        if (t.contains("listresources"))
            return Collections.singletonList("resrc");
        if (t.contains("login"))
            return Collections.singletonList("login");
        if (t.contains("aggregatetestbedstatus"))
            return Collections.singletonList("uptime");
        return Collections.emptyList();
    }

    /** The RRD of the given type for this test instance, or null for an unknown type. */
    public TestInstanceRrd get(TestInstance ti, Frequency frequency, TestDefinition td, String type) {
        switch (type) {
            case "resrc":
                return new ListResourcesRrd(ti, frequency, td, rrdConfig);
            case "login":
                return new NodeLoginRrd(ti, frequency, td, rrdConfig);
            case "uptime":
                return new AggregateStatusUptimeRrd(ti, frequency, td, rrdConfig);
            default:
                return null;
        }
    }

    /**
     * The RRDs kept for this test instance (none if its test definition has no "rrd_enabled" parameter).
     * @param includeDisabled also return the RRDs of test instances that do not have rrd_enabled set
     */
    public List<TestInstanceRrd> get(TestInstance ti, Frequency frequency, TestDefinition td, boolean includeDisabled) {
        final List<TestInstanceRrd> res = new ArrayList<>();
        if (td.getParameters() == null || td.getParameters().stream().noneMatch(p -> "rrd_enabled".equals(p.getName())))
            return res;
        for (String type : typesFor(td)) {
            final TestInstanceRrd rrd = get(ti, frequency, td, type);
            if (rrd != null && (includeDisabled || rrd.isEnabled()))
                res.add(rrd);
        }
        return res;
    }

    /** e.g. 604800 -> "1 week" */
    public static String makeTimePretty(long seconds) {
        return TestInstanceRrd.periodDescription(seconds);
    }

    /** Converts an RRD time like "30s", "5m", "12h", "1d", "1w", "1M" (month) or "1y" to seconds. */
    public static long rrdTimeToS(String time) {
        final Matcher m = TIME.matcher(time);
        if (!m.matches())
            throw new IllegalArgumentException("Invalid time \"" + time + "\"");
        final long n = Long.parseLong(m.group(1));
        final String unit = m.group(2);
        switch (unit) {
            case "": case "s": case "sec":
                return n;
            case "m": case "min":
                return n * 60;
            case "h": case "hour": case "hours":
                return n * 3600;
            case "d": case "day": case "days":
                return n * 86400;
            case "w": case "week": case "weeks":
                return n * 7 * 86400;
            case "M": case "month": case "months":
                return n * 30 * 86400;
            case "y": case "year": case "years":
                return n * 365 * 86400;
            default:
                throw new IllegalArgumentException("Invalid time unit in \"" + time + "\"");
        }
    }
}
