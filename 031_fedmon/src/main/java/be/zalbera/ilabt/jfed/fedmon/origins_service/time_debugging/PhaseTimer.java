/*
 * Records a sequence of named phases and how long each lasted, for debugging timings. The timer
 * starts in the initial phase when it is constructed. Each start, switch or stop closes the
 * current phase into a PhaseTiming with its start and end Dates, then makes the new phase current.
 * The same instant serves as the end of one phase and the start of the next. All methods
 * synchronize on the timer, so several threads can report phases to one instance.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.time_debugging;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhaseTimer<T extends PhaseTiming.PhaseEnum> {

    private T initialPhase;
    /**
     * Current phase; null after a stop, when no phase is running.
     */
    private T phase;
    private Date phaseStart;

    private List<PhaseTiming<T>> phaseTimingList = new ArrayList<>();

    public PhaseTimer(T initialPhase) {
        this.initialPhase = initialPhase;
        this.phase = initialPhase;
        this.phaseStart = new Date();
    }

    public synchronized void timeStartPhase(T phase) {
        // Checked only when assertions are enabled; a start is expected right after construction
        // or after a stop.
        assert this.phase == initialPhase || this.phase == null;
        Date now = new Date();
        if (this.phase != null) {
            phaseTimingList.add(new PhaseTiming<>(this.phase, phaseStart, now));
        }
        this.phase = phase;
        phaseStart = now;
    }

    public synchronized void timeSwitchPhase(T fromPhase, T toPhase) {
        assert fromPhase == phase;
        Date now = new Date();
        phaseTimingList.add(new PhaseTiming<>(fromPhase, phaseStart, now));
        phase = toPhase;
        phaseStart = now;
    }

    public synchronized void timeStopPhase(T phase) {
        Date now = new Date();
        phaseTimingList.add(new PhaseTiming<>(this.phase, phaseStart, now));
        this.phase = null;
        phaseStart = now;
    }

    public synchronized void timeStopAnyPhase() {
        if (phase != null) {
            Date now = new Date();
            phaseTimingList.add(new PhaseTiming<>(phase, phaseStart, now));
            phase = null;
            phaseStart = now;
        }
    }

    public synchronized String phaseTimingToString() {
        String res = "";
        for (PhaseTiming pt: phaseTimingList) {
            if (!res.isEmpty())
                res += " | ";
            res += pt.toString();
        }
        if (phase != null) {
            PhaseTiming current = new PhaseTiming<>(phase, phaseStart, new Date());
            if (!res.isEmpty())
                res += " | ";
            res += current.toString() + " (STILL RUNNING)";
        }
        return res;
    }

}
