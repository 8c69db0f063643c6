/*
 * Collects the statuses of the slivers and components of a slice and folds them into one global
 * status, which only moves toward the worse end of the SliverStatus order. Each setter merges into
 * its map and into the global status at once. add folds a whole other StatusDetails into this one,
 * and the static merge operator builds a new object from two. Together with identityStatus, that
 * operator suits stream reduction over several aggregate managers.
 */
package be.zalbera.ilabt.jfed.lowlevel.api_wrapper;

import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BinaryOperator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The status of the slivers of a slice at one or more aggregate managers: a status per sliver URN
 * and per component URN (node), the merged global status, the errors reported and the earliest
 * expiration seen.
 */
public class StatusDetails {
    /**
     * Sliver status, from best to worst for merging: a merge of several statuses is the "most
     * urgent" one (FAIL wins, then CHANGING, UNKNOWN, UNINITIALISED, UNALLOCATED, READY).
     */
    public enum SliverStatus {
        /**
         * The order of these constants is the merge order: a higher ordinal wins. Reordering them
         * changes every merged status.
         */
        READY, UNALLOCATED, UNINITIALISED, UNKNOWN, CHANGING, FAIL;

        /**
         * Returns the status with the higher ordinal. For example, merge(READY, CHANGING) gives
         * CHANGING. One null argument gives the other status, and two nulls give UNKNOWN.
         */
        @Nonnull
        public static SliverStatus merge(@Nullable SliverStatus a, @Nullable SliverStatus b) {
            if (a == null)
                return b == null ? UNKNOWN : b;
            if (b == null)
                return a;
            return a.ordinal() >= b.ordinal() ? a : b;
        }
    }

    /** Merging with this changes nothing: it holds no slivers and a READY global status. */
    public static final StatusDetails identityStatus = new StatusDetails(SliverStatus.READY);
    /**
     * Leaves a and b unchanged and returns a new object. Starting from a's global status and then
     * adding a is harmless, since merging a status with itself changes nothing.
     * merge(identityStatus, x) copies x, because READY loses to every other status.
     */
    public static final BinaryOperator<StatusDetails> merge = (a, b) -> {
        StatusDetails res = new StatusDetails(a.globalStatus);
        res.add(a);
        res.add(b);
        return res;
    };

    @Nonnull
    private SliverStatus globalStatus;
    /**
     * Keyed by URN. Setting the same URN twice keeps the worse of the two statuses.
     */
    private final Map<GeniUrn, SliverStatus> statusBySliverUrn = new HashMap<>();
    private final Map<GeniUrn, SliverStatus> statusByComponentUrn = new HashMap<>();
    private final List<ErrorDetails> errors = new ArrayList<>();
    @Nullable
    private Date earliestKnownExpires;

    public StatusDetails(@Nonnull SliverStatus globalStatus) {
        this.globalStatus = globalStatus;
    }

    /** @param globalStatusName the name of a {@link SliverStatus} */
    public StatusDetails(@Nonnull String globalStatusName) {
        // SliverStatus.valueOf throws IllegalArgumentException for a name that is not a constant,
        // for example "ready" in lower case.
        this(SliverStatus.valueOf(globalStatusName));
    }

    public void setSliverStatus(@Nonnull GeniUrn sliverUrn, @Nonnull SliverStatus status) {
        // For example, setting a sliver to READY and then to CHANGING leaves it at CHANGING. A
        // later READY does not lower it again.
        statusBySliverUrn.merge(sliverUrn, status, SliverStatus::merge);
        globalStatus = SliverStatus.merge(globalStatus, status);
    }

    public void setComponentStatus(@Nonnull GeniUrn componentUrn, @Nonnull SliverStatus status) {
        statusByComponentUrn.merge(componentUrn, status, SliverStatus::merge);
        globalStatus = SliverStatus.merge(globalStatus, status);
    }

    public void addError(@Nonnull ErrorDetails error) {
        errors.add(error);
    }

    public void addExpires(@Nullable Date expires) {
        // Keeps the earliest date seen. A null date, or one later than the current earliest, is
        // ignored.
        if (expires != null && (earliestKnownExpires == null || expires.before(earliestKnownExpires)))
            earliestKnownExpires = expires;
    }

    /** Merges other into this: its statuses, errors and expiration. */
    public void add(@Nullable StatusDetails other) {
        if (other == null)
            return;
        // The other's global status is merged first, so it counts even when the other has no
        // slivers or components.
        globalStatus = SliverStatus.merge(globalStatus, other.globalStatus);
        // Entries go through the setters, so a URN present in both objects keeps the worse status.
        other.statusBySliverUrn.forEach(this::setSliverStatus);
        other.statusByComponentUrn.forEach(this::setComponentStatus);
        // Errors are appended without removing duplicates, so adding the same object twice lists
        // its errors twice.
        errors.addAll(other.errors);
        addExpires(other.earliestKnownExpires);
    }

    @Nonnull
    public SliverStatus getGlobalStatus() {
        return globalStatus;
    }

    @Nonnull
    public Map<GeniUrn, SliverStatus> getStatusBySliverUrn() {
        // A read-only view that also reflects later changes to this object.
        return Collections.unmodifiableMap(statusBySliverUrn);
    }

    @Nonnull
    public Map<GeniUrn, SliverStatus> getStatusByComponentUrn() {
        return Collections.unmodifiableMap(statusByComponentUrn);
    }

    @Nullable
    public SliverStatus getStatusBySliverUrn(@Nullable GeniUrn sliverUrn) {
        return sliverUrn == null ? null : statusBySliverUrn.get(sliverUrn);
    }

    @Nullable
    public SliverStatus getNodeStatusByComponentUrn(@Nullable GeniUrn componentUrn) {
        return componentUrn == null ? null : statusByComponentUrn.get(componentUrn);
    }

    public boolean hasSliverStatus(@Nullable GeniUrn sliverUrn) {
        return sliverUrn != null && statusBySliverUrn.containsKey(sliverUrn);
    }

    public boolean hasComponentStatus(@Nullable GeniUrn componentUrn) {
        return componentUrn != null && statusByComponentUrn.containsKey(componentUrn);
    }

    @Nonnull
    public List<ErrorDetails> getAllErrors() {
        return Collections.unmodifiableList(errors);
    }

    @Nullable
    public Date getEarliestKnownExpires() {
        return earliestKnownExpires;
    }

    public String detailedToString() {
        return "StatusDetails{global=" + globalStatus + ", slivers=" + statusBySliverUrn + ", components=" + statusByComponentUrn
                + ", errors=" + errors + ", earliestExpires=" + earliestKnownExpires + "}";
    }

    @Override
    public String toString() {
        return "StatusDetails{" + globalStatus + "}";
    }
}
