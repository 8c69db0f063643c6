/*
 * Captures, once at construction, the earliest upcoming expiration among a slice and its slivers,
 * the sliver it belongs to, and whether any date has already passed.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;

import java.time.Instant;

import javax.annotation.Nonnull;

/**
 * Immutable class wrapping an expiration time of a slice/experiment, retrieved at a certain time.
 */
public class NextExperimentExpiration {
    private final Sliver firstExpiringSliver;
    private final Instant firstExpirationTime;
    private final boolean hasPartExpired;

    public NextExperimentExpiration(@Nonnull Slice slice) {
        Sliver firstExpiringSliver = null;
        Instant firstExpirationTime = slice.getExpirationDate();
        // The slice's own date seeds the search; if it is already past it stays the result,
        // because no unexpired sliver date can be earlier.
        boolean hasPartExpired = (firstExpirationTime != null && firstExpirationTime.isBefore(Instant.now()));

        for (Sliver sliver : slice.getSlivers()) {
            if (sliver.getExpirationDate() == null)
                /* skip this time, as it doesn't have an expiration field */
                continue;

            if (sliver.getExpirationDate().isBefore(Instant.now())) {
                /* ignore as it is already expired */
                hasPartExpired = true;
                continue;
            }

            // Only strictly earlier dates win: slice 12:00, slivers 11:00 and 13:00, now 10:00
            // gives 11:00 and the first sliver.
            if (firstExpirationTime == null || sliver.getExpirationDate().isBefore(firstExpirationTime)) {
                firstExpiringSliver = sliver;
                firstExpirationTime = sliver.getExpirationDate();
            }
        }

        this.firstExpirationTime = firstExpirationTime;
        this.firstExpiringSliver = firstExpiringSliver;
        this.hasPartExpired = hasPartExpired;
    }

    public Instant getFirstExpirationTime() {
        return firstExpirationTime;
    }

    /**
     * Null when the slice's own date is earliest or no sliver has an unexpired date.
     */
    public Sliver getFirstExpiringSliver() {
        return firstExpiringSliver;
    }

    public boolean hasPartExpired() {
        return hasPartExpired;
    }
}
