/*
 * Immutable record of one phase with its start and stop times, keeping the duration in
 * milliseconds for printing.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.time_debugging;

import java.util.Date;

public class PhaseTiming<T extends PhaseTiming.PhaseEnum> {
    final T phase;
    final Date start;
    final Date stop;
    final long diffMs;
    public PhaseTiming(T phase, Date start, Date stop) {
        assert(!stop.before(start));
        this.phase = phase;
        this.start = start;
        this.stop = stop;
        this.diffMs = stop.getTime() - start.getTime();
    }

    @Override
    public String toString() {
        // Example: a diffMs of 1500 prints as "INIT (1.5s)".
        double s = diffMs/1000.0;
        return phase+" ("+s+"s)";
    }

    /**
     * Marker interface that bounds PhaseTimer's type parameter, so only enums that implement it
     * can be timed.
     */
    public interface PhaseEnum {
    }
}
