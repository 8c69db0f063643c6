package be.zalbera.ilabt.jfed.experiment.util;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentPart;

import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The first moment something of an experiment expires: one of its parts, or else its slice. Computed once, at
 * construction.
 */
public class NextExperimentExpiration {
    @Nullable private final Instant firstExpirationTime;
    @Nullable private final ExperimentPart firstExpiringPart;

    public NextExperimentExpiration(@Nonnull Experiment experiment) {
        Instant first = null;
        ExperimentPart firstPart = null;
        for (ExperimentPart part : experiment.getParts()) {
            Instant t = part.getExpirationTime();
            if (t != null && (first == null || t.isBefore(first))) {
                first = t;
                firstPart = part;
            }
        }
        Instant sliceExpiration = experiment.getSlice() == null ? null : experiment.getSlice().getExpirationDate();
        if (sliceExpiration != null && (first == null || sliceExpiration.isBefore(first))) {
            first = sliceExpiration;
            firstPart = null;
        }
        this.firstExpirationTime = first;
        this.firstExpiringPart = firstPart;
    }

    /** Null when nothing has a known expiration. */
    @Nullable
    public Instant getFirstExpirationTime() {
        return firstExpirationTime;
    }

    /** The part that expires first; null when that is the slice itself (or nothing is known). */
    @Nullable
    public ExperimentPart getFirstExpiringPart() {
        return firstExpiringPart;
    }

    public boolean hasPartExpired() {
        return firstExpirationTime != null && !firstExpirationTime.isAfter(Instant.now());
    }
}
