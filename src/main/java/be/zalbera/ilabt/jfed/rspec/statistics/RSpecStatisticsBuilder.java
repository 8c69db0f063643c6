/*
 * Accumulates RSpec statistics while counting, through set methods that overwrite and inc/add
 * methods that add to the current value. Most of these methods return this so calls can be
 * chained. Per-hardware-type counts are merged into CountPair values with Map.compute, replacing
 * the pair on every increment. create() copies the scalar counts and the date as they are at that
 * moment, but it hands over the three sets and the map by reference. Later add or inc calls on the
 * builder therefore also change the hardware type data of an RSpecStatistics that was already
 * created. The getters show running values, and the collection getters return read-only views.
 */
package be.zalbera.ilabt.jfed.rspec.statistics;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

class RSpecStatisticsBuilder {

    /**
     * Both flags start false. They become true through the setters or through addCountWarning and
     * addCountError.
     */
    private boolean countWarnings;
    private boolean countErrors;

    /**
     * All counters start at 0. No method checks sign or bounds, so a negative increment lowers a
     * count and int overflow wraps.
     */
    private int count;
    private int countTotal;
    private int countRaw;
    private int countIpv4;
    private int countOpenflow;
    private int countVm;

    private int countRawTotal;
    private int countVmTotal;
    private int countIpv4Total;
    private int countOpenflowTotal;

    private int skippedCount;

    /**
     * Stays null until setDate, and create passes null through unchanged.
     */
    private Date date;

    /**
     * The collections start empty and mutable. The set* methods replace them with the caller's own
     * object, so later add* calls modify that object, and a read-only one makes them throw
     * UnsupportedOperationException.
     */
    @Nonnull
    private Set<String> explicitSkippedHwTypes = new HashSet<>();
    @Nonnull
    private Set<String> implicitSkippedHwTypes = new HashSet<>();
    @Nonnull
    private Set<String> countedHwTypes = new HashSet<>();

    @Nonnull
    private Map<String, RSpecStatistics.CountPair> countPerHwType = new HashMap<>();


    public RSpecStatisticsBuilder() {
    }

    public RSpecStatisticsBuilder setCountWarnings(boolean countWarnings) {
        this.countWarnings = countWarnings;
        return this;
    }

    public RSpecStatisticsBuilder setCountErrors(boolean countErrors) {
        this.countErrors = countErrors;
        return this;
    }

    /**
     * msg is ignored; only the flag changes. Once set, it is cleared only by
     * setCountWarnings(false).
     */
    public void addCountWarning(String msg) {
        countWarnings = true;
    }

    /**
     * As with warnings, the message is dropped and only the flag records that an error happened.
     */
    public void addCountError(String msg) {
        countErrors = true;
    }

    public RSpecStatisticsBuilder setCount(int count) {
        this.count = count;
        return this;
    }

    /**
     * Adds to the running value, whereas setCount replaces it; for example setCount(3), then
     * incCount(2), then incCount() leaves 6.
     */
    public RSpecStatisticsBuilder incCount(int extraCount) {
        this.count += extraCount;
        return this;
    }

    public RSpecStatisticsBuilder incCount() {
        this.count += 1;
        return this;
    }

    public RSpecStatisticsBuilder setCountTotal(int countTotal) {
        this.countTotal = countTotal;
        return this;
    }

    public RSpecStatisticsBuilder incCountTotal() {
        this.countTotal += 1;
        return this;
    }

    public RSpecStatisticsBuilder incCountTotal(int extraCountTotal) {
        this.countTotal += extraCountTotal;
        return this;
    }

    public RSpecStatisticsBuilder setCountRaw(int countRaw) {
        this.countRaw = countRaw;
        return this;
    }

    public RSpecStatisticsBuilder incCountRaw(int extraCountRaw) {
        this.countRaw += extraCountRaw;
        return this;
    }

    public RSpecStatisticsBuilder setCountIpv4(int countIpv4) {
        this.countIpv4 = countIpv4;
        return this;
    }

    public RSpecStatisticsBuilder incCountIpv4(int extraCountIpv4) {
        this.countIpv4 += extraCountIpv4;
        return this;
    }

    public RSpecStatisticsBuilder setCountOpenflow(int countOpenflow) {
        this.countOpenflow = countOpenflow;
        return this;
    }

    public RSpecStatisticsBuilder incCountOpenflow() {
        this.countOpenflow += 1;
        return this;
    }

    public RSpecStatisticsBuilder incCountOpenflow(int extraCountOpenflow) {
        this.countOpenflow += extraCountOpenflow;
        return this;
    }

    public RSpecStatisticsBuilder setCountVm(int countVm) {
        this.countVm = countVm;
        return this;
    }

    public RSpecStatisticsBuilder incCountVm(int extraCountVm) {
        this.countVm += extraCountVm;
        return this;
    }

    public RSpecStatisticsBuilder setCountRawTotal(int countRawTotal) {
        this.countRawTotal = countRawTotal;
        return this;
    }

    public RSpecStatisticsBuilder incCountRawTotal(int extraCountRawTotal) {
        this.countRawTotal += extraCountRawTotal;
        return this;
    }

    public RSpecStatisticsBuilder setCountVmTotal(int countVmTotal) {
        this.countVmTotal = countVmTotal;
        return this;
    }

    public RSpecStatisticsBuilder incCountVmTotal(int extraCountVmTotal) {
        this.countVmTotal += extraCountVmTotal;
        return this;
    }

    public RSpecStatisticsBuilder setCountIpv4Total(int countIpv4Total) {
        this.countIpv4Total = countIpv4Total;
        return this;
    }

    public RSpecStatisticsBuilder incCountIpv4Total(int extraCountIpv4Total) {
        this.countIpv4Total += extraCountIpv4Total;
        return this;
    }

    public RSpecStatisticsBuilder setCountOpenflowTotal(int countOpenflowTotal) {
        this.countOpenflowTotal = countOpenflowTotal;
        return this;
    }

    public RSpecStatisticsBuilder incCountOpenflowTotal(int extraCountOpenflowTotal) {
        this.countOpenflowTotal += extraCountOpenflowTotal;
        return this;
    }

    public RSpecStatisticsBuilder incCountOpenflowTotal() {
        this.countOpenflowTotal += 1;
        return this;
    }

    public RSpecStatisticsBuilder setSkippedCount(int skippedCount) {
        this.skippedCount = skippedCount;
        return this;
    }

    public RSpecStatisticsBuilder incSkippedCount() {
        this.skippedCount += 1;
        return this;
    }

    public RSpecStatisticsBuilder incSkippedCount(int extra) {
        this.skippedCount += extra;
        return this;
    }

    public RSpecStatisticsBuilder setDate(@Nonnull Date date) {
        this.date = date;
        return this;
    }

    /**
     * Replaces the set itself, so types added earlier through addExplicitSkippedHwType are
     * dropped.
     */
    public RSpecStatisticsBuilder setExplicitSkippedHwTypes(@Nonnull Set<String> explicitSkippedHwTypes) {
        this.explicitSkippedHwTypes = explicitSkippedHwTypes;
        return this;
    }

    public RSpecStatisticsBuilder addExplicitSkippedHwType(@Nonnull String explicitSkippedHwType) {
        this.explicitSkippedHwTypes.add(explicitSkippedHwType);
        return this;
    }

    public RSpecStatisticsBuilder addExplicitSkippedHwTypes(@Nonnull Collection<String> explicitSkippedHwTypes) {
        this.explicitSkippedHwTypes.addAll(explicitSkippedHwTypes);
        return this;
    }

    public RSpecStatisticsBuilder setImplicitSkippedHwTypes(@Nonnull Set<String> implicitSkippedHwTypes) {
        this.implicitSkippedHwTypes = implicitSkippedHwTypes;
        return this;
    }

    public RSpecStatisticsBuilder addImplicitSkippedHwType(@Nonnull String implicitSkippedHwType) {
        this.implicitSkippedHwTypes.add(implicitSkippedHwType);
        return this;
    }

    public RSpecStatisticsBuilder addImplicitSkippedHwTypes(@Nonnull Collection<String> implicitSkippedHwTypes) {
        this.implicitSkippedHwTypes.addAll(implicitSkippedHwTypes);
        return this;
    }

    public RSpecStatisticsBuilder setCountedHwTypes(@Nonnull Set<String> countedHwTypes) {
        this.countedHwTypes = countedHwTypes;
        return this;
    }

    public RSpecStatisticsBuilder addCountedHwType(@Nonnull String countedHwType) {
        this.countedHwTypes.add(countedHwType);
        return this;
    }

    public RSpecStatisticsBuilder addCountedHwTypes(@Nonnull Collection<String> countedHwTypes) {
        this.countedHwTypes.addAll(countedHwTypes);
        return this;
    }

    /**
     * The given map must be mutable, because the *ForHwType methods call compute on it.
     */
    public RSpecStatisticsBuilder setCountPerHwType(@Nonnull Map<String, RSpecStatistics.CountPair> countPerHwType) {
        this.countPerHwType = countPerHwType;
        return this;
    }

    /**
     * If the type is absent, the new pair is (extra, 0); otherwise only its total grows. For
     * example, incTotalForHwType("pc", 2) followed by incAvailableForHwType("pc", 1) gives total
     * 2, available 1.
     */
    public RSpecStatisticsBuilder incTotalForHwType(@Nonnull String hwType, int extra) {
        countPerHwType.compute(hwType, (k, pair) -> pair == null ? new RSpecStatistics.CountPair(extra, 0) : pair.newWithIncTotal(extra));
        return this;
    }

    public RSpecStatisticsBuilder incAvailableForHwType(@Nonnull String hwType, int extra) {
        countPerHwType.compute(hwType, (k, pair) -> pair == null ? new RSpecStatistics.CountPair(0, extra) : pair.newWithIncAvailable(extra));
        return this;
    }

    /**
     * The parameters take available first, while CountPair takes total first, so the lambda swaps
     * them. incForHwType("x", 1, 4) on an absent type stores total 4, available 1.
     */
    public RSpecStatisticsBuilder incForHwType(@Nonnull String hwType, int extraAvailable, int extraTotal) {
        countPerHwType.compute(hwType, (k, pair) -> pair == null ? new RSpecStatistics.CountPair(extraTotal, extraAvailable) : pair.newWithInc(extraTotal,extraAvailable));
        return this;
    }

    /**
     * Can be called more than once. Each result gets the current scalar values, but all results
     * share the builder's current sets and map.
     */
    public RSpecStatistics create() {
        return new RSpecStatistics(
                countWarnings,
                countErrors,
                count,
                countTotal,
                countRaw,
                countIpv4,
                countOpenflow,
                countVm,
                countRawTotal,
                countVmTotal,
                countIpv4Total,
                countOpenflowTotal,
                skippedCount,
                date,
                explicitSkippedHwTypes,
                implicitSkippedHwTypes,
                countedHwTypes,
                countPerHwType
        );
    }

    /**
     * The running values can be read while counting is still in progress, before create is called.
     */
    public int getCount() {
        return count;
    }

    public int getCountTotal() {
        return countTotal;
    }

    public int getCountRaw() {
        return countRaw;
    }

    public int getCountIpv4() {
        return countIpv4;
    }

    public int getCountOpenflow() {
        return countOpenflow;
    }

    public int getCountVm() {
        return countVm;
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

    public boolean isCountWarnings() {
        return countWarnings;
    }

    public boolean isCountErrors() {
        return countErrors;
    }

    public int getSkippedCount() {
        return skippedCount;
    }

    /**
     * Returns null when setDate was never called.
     */
    public Date getDate() {
        return date;
    }


    /**
     * A read-only view, not a copy, so it still reflects later add calls made on the builder.
     */
    @Nonnull
    public Set<String> getExplicitSkippedHwTypes() {
        return Collections.unmodifiableSet(explicitSkippedHwTypes);
    }

    @Nonnull
    public Set<String> getImplicitSkippedHwTypes() {
        return Collections.unmodifiableSet(implicitSkippedHwTypes);
    }

    @Nonnull
    public Set<String> getCountedHwTypes() {
        return Collections.unmodifiableSet(countedHwTypes);
    }

    @Nonnull
    public Map<String, RSpecStatistics.CountPair> getCountPerHwType() {
        // The view blocks put and remove, and the CountPair values cannot be changed either, so
        // the counts can only change through the builder's inc methods.
        return Collections.unmodifiableMap(countPerHwType);
    }
}
