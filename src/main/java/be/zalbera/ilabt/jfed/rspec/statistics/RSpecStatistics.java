/*
 * Holds node counts taken from an RSpec and serves them through AdvertisementCounts. The scalar
 * counts come in two scopes: the plain fields hold what is available and the *Total fields hold
 * everything. The counted kinds are any node, raw PC, VM, IPv4 and OpenFlow. Per-hardware-type
 * totals and available counts sit in a map of CountPair values, beside the sets of hardware type
 * names and a skipped count. getCount and getHwCount pick one value by kind or type and scope, and
 * the entry methods flatten the same data into lists. The constructor stores the sets and map it
 * receives by reference, so a caller that keeps changing them changes what this object reports.
 */
package be.zalbera.ilabt.jfed.rspec.statistics;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.AdvertisementCounts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Statistics on an RSpec
 */
public class RSpecStatistics implements AdvertisementCounts {

    /**
     * These flags are not final, but only the constructor assigns them, so the false initializers
     * are always overwritten.
     */
    private boolean countWarnings = false;
    private boolean countErrors = false;

    /**
     * Available-scope counts, which getCount returns for CountScope.AVAILABLE.
     */
    private final int count;
    private final int countRaw;
    private final int countVm;
    private final int countIpv4;
    private final int countOpenflow;

    /**
     * All-scope counts, which getCount returns for CountScope.ALL.
     */
    private final int countTotal;
    private final int countRawTotal;
    private final int countVmTotal;
    private final int countIpv4Total;
    private final int countOpenflowTotal;

    /**
     * The skipped count has its own getter only; getCount and getCountEntries never include it.
     */
    private final int skippedCount;

    @Nullable
    private final Date date;

    @Nonnull
    private final Set<String> explicitSkippedHwTypes;
    @Nonnull
    private final Set<String> implicitSkippedHwTypes;
    @Nonnull
    private final Set<String> countedHwTypes;

    /**
     * Keys are hardware type names. A type absent from the map makes getHwCount return null rather
     * than 0.
     */
    @Nonnull
    private final Map<String, CountPair> countPerHwType;


    /**
     * An immutable pair, so each increment returns a new instance and pairs can be shared freely;
     * for example (total 3, available 1).newWithIncTotal(2) gives (5, 1).
     */
    public static class CountPair {
        private final int total;
        private final int available;

        public CountPair(int total, int available) {
            this.total = total;
            this.available = available;
        }

        public int getTotal() {
            return total;
        }

        public int getAvailable() {
            return available;
        }

        public CountPair newWithIncTotal(int extraTotal) {
            return new CountPair(total + extraTotal, available);
        }

        public CountPair newWithIncAvailable(int extraAvailable) {
            return new CountPair(total, available + extraAvailable);
        }

        /**
         * extraTotal is a boxed Integer, so it is unboxed for the sum and a null argument fails
         * with NullPointerException; total comes first, as in the constructor.
         */
        public CountPair newWithInc(Integer extraTotal, int extraAvailable) {
            return new CountPair(total + extraTotal, available + extraAvailable);
        }
    }

    /**
     * Callers pass arguments by position, and the order differs from the field layout: count,
     * countTotal, then the available raw, IPv4, OpenFlow and VM counts, then the raw, VM, IPv4 and
     * OpenFlow totals.
     */
    public RSpecStatistics(boolean countWarnings,
                           boolean countErrors,
                           int count,
                           int countTotal,
                           int countRaw,
                           int countIpv4,
                           int countOpenflow,
                           int countVm,
                           int countRawTotal,
                           int countVmTotal,
                           int countIpv4Total,
                           int countOpenflowTotal,
                           int skippedCount,
                           @Nullable Date date,
                           @Nonnull Set<String> explicitSkippedHwTypes,
                           @Nonnull Set<String> implicitSkippedHwTypes,
                           @Nonnull Set<String> countedHwTypes,
                           @Nonnull Map<String, CountPair> countPerHwType) {
        this.countWarnings = countWarnings;
        this.countErrors = countErrors;
        this.count = count;
        this.countTotal = countTotal;
        this.countRaw = countRaw;
        this.countIpv4 = countIpv4;
        this.countOpenflow = countOpenflow;
        this.countVm = countVm;
        this.countRawTotal = countRawTotal;
        this.countVmTotal = countVmTotal;
        this.countIpv4Total = countIpv4Total;
        this.countOpenflowTotal = countOpenflowTotal;
        this.skippedCount = skippedCount;
        this.date = date;
        this.explicitSkippedHwTypes = explicitSkippedHwTypes;
        this.implicitSkippedHwTypes = implicitSkippedHwTypes;
        this.countedHwTypes = countedHwTypes;
        this.countPerHwType = countPerHwType;
    }

    @Nullable
    @Override
    public Integer getCount(@Nonnull CountedObject countedObject, @Nonnull CountScope countScope) {
        // The assert only runs when assertions are enabled. Without it, any scope other than ALL
        // takes the available branch of each ternary below.
        assert countScope == CountScope.ALL || countScope == CountScope.AVAILABLE;

        // Each case returns an autoboxed int field, so this method never actually returns null.
        switch (countedObject) {
            case ANY:
                return (countScope == CountScope.ALL ? countTotal : count);
            case IPV4:
                return (countScope == CountScope.ALL ? countIpv4Total : countIpv4);
            case OPENFLOW:
                return (countScope == CountScope.ALL ? countOpenflowTotal : countOpenflow);
            case RAW_PC:
                return (countScope == CountScope.ALL ? countRawTotal : countRaw);
            case VM:
                return (countScope == CountScope.ALL ? countVmTotal : countVm);
        }
        // Reached only for a CountedObject constant that has no case above.
        throw new IllegalArgumentException("Unsupported countedObject=" + countedObject);
    }

    @Nullable
    @Override
    public Integer getHwCount(@Nonnull String hwType, @Nonnull CountScope countScope) {
        CountPair countPair = countPerHwType.get(hwType);

        // null marks a type with no recorded counts, which keeps it apart from a type whose count
        // is 0.
        if (countPair == null)
            return null;

        switch (countScope) {
            case ALL:
                return countPair.getTotal();
            case AVAILABLE:
                return countPair.getAvailable();
        }
        // Reached only for a CountScope other than ALL or AVAILABLE.
        throw new IllegalArgumentException("Unsupported CountScope: " + countScope);
    }

    @Nonnull
    @Override
    public Collection<AdvertisementCountEntry> getCountEntries() {
        // Gives ten entries, two per kind, with ALL before AVAILABLE. Arrays.asList returns a
        // fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList(
                new AdvertisementCountEntry(CountedObject.ANY, CountScope.ALL, countTotal),
                new AdvertisementCountEntry(CountedObject.ANY, CountScope.AVAILABLE, count),
                new AdvertisementCountEntry(CountedObject.IPV4, CountScope.ALL, countIpv4Total),
                new AdvertisementCountEntry(CountedObject.IPV4, CountScope.AVAILABLE, countIpv4),
                new AdvertisementCountEntry(CountedObject.OPENFLOW, CountScope.ALL, countOpenflowTotal),
                new AdvertisementCountEntry(CountedObject.OPENFLOW, CountScope.AVAILABLE, countOpenflow),
                new AdvertisementCountEntry(CountedObject.RAW_PC, CountScope.ALL, countRawTotal),
                new AdvertisementCountEntry(CountedObject.RAW_PC, CountScope.AVAILABLE, countRaw),
                new AdvertisementCountEntry(CountedObject.VM, CountScope.ALL, countVmTotal),
                new AdvertisementCountEntry(CountedObject.VM, CountScope.AVAILABLE, countVm)
        );
    }

    @Override
    public int getCountEntriesSize() {
        // Computed from the enum rather than from the list above. It equals the 10 entries of
        // getCountEntries only when CountedObject has exactly the five constants handled there.
        return CountedObject.values().length * 2;
    }

    @Nonnull
    @Override
    public Collection<AdvertisementHwCountEntry> getHwCountEntries() {
        List<AdvertisementHwCountEntry> res = new ArrayList<>();

        // Each hardware type adds an ALL entry and then an AVAILABLE entry. The order of types
        // follows the map's iteration order.
        for (Map.Entry<String, CountPair> e : countPerHwType.entrySet()) {
            assert e.getKey() != null;
            assert e.getValue() != null;

            res.add(new AdvertisementHwCountEntry(e.getKey(), CountScope.ALL, e.getValue().getTotal()));
            res.add(new AdvertisementHwCountEntry(e.getKey(), CountScope.AVAILABLE, e.getValue().getAvailable()));
        }

        return res;
    }

    @Override
    public int getHwCountEntriesSize() {
        // Counts hardware types (map keys), while getHwCountEntries returns twice this many
        // entries.
        return countPerHwType.size();
    }

    @Override
    public List<String> getHwCountKeys() {
        // A new list, so callers can change it without touching the map.
        return new ArrayList<>(countPerHwType.keySet());
    }


    @Nullable
    @Override
    public Date getCountDate() {
        return date;
    }

    public boolean isCountWarnings() {
        return countWarnings;
    }

    public boolean isCountErrors() {
        return countErrors;
    }

    public int getCount() {
        return count;
    }

    public int getCountRaw() {
        return countRaw;
    }

    public int getCountVm() {
        return countVm;
    }

    public int getCountIpv4() {
        return countIpv4;
    }

    public int getCountOpenflow() {
        return countOpenflow;
    }

    public int getCountTotal() {
        return countTotal;
    }

    public int getCountRawTotal() {
        return countRawTotal;
    }

    public int getCountVmTotal() {
        return countVmTotal;
    }

    public int getCountIpv4Total() {
        return countIpv4Total;
    }

    public int getCountOpenflowTotal() {
        return countOpenflowTotal;
    }

    public int getSkippedCount() {
        return skippedCount;
    }

    @Nullable
    public Date getDate() {
        return date;
    }


    @Nonnull
    public Set<String> getExplicitSkippedHwTypes() {
        return explicitSkippedHwTypes;
    }

    @Nonnull
    public Set<String> getImplicitSkippedHwTypes() {
        return implicitSkippedHwTypes;
    }

    @Nonnull
    public Set<String> getCountedHwTypes() {
        return countedHwTypes;
    }

    /**
     * Returns the stored map itself, so changes made through it also change what getHwCount and
     * getHwCountEntries report.
     */
    @Nonnull
    public Map<String, CountPair> getCountPerHwType() {
        return countPerHwType;
    }
}
