/*
 * Records a sequence of phases with their wall-clock durations. Each transition closes the current
 * phase as a PhaseTiming that ends at the same instant the next phase starts, so the recorded
 * intervals are contiguous. The methods are synchronized, so several threads can report
 * transitions to one timer.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.time_debugging;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class PhaseTimer<T extends PhaseTiming.PhaseEnum> {
    private T initialPhase;
    private T phase;
    private Date phaseStart;
    private List<PhaseTiming<T>> phaseTimingList = new ArrayList<>();

    public PhaseTimer(T initialPhase) {
        this.initialPhase = initialPhase;
        this.phase = initialPhase;
        this.phaseStart = new Date();
    }

    /**
     * The assert, checked only with -ea, expects a call only from the initial phase or after a
     * stop. Any open phase is closed before the new one begins.
     */
    public synchronized void timeStartPhase(T phase) {
        assert(Objects.equals(this.phase, this.initialPhase) || this.phase == null);
        Date now = new Date();
        if (this.phase != null)
            this.phaseTimingList.add(new PhaseTiming<>(this.phase, this.phaseStart, now));
        this.phase = phase;
        this.phaseStart = now;
    }

    public synchronized void timeSwitchPhase(T fromPhase, T toPhase) {
        assert(Objects.equals(fromPhase, phase));
        Date now = new Date();
        this.phaseTimingList.add(new PhaseTiming<>(fromPhase, this.phaseStart, now));
        this.phase = toPhase;
        this.phaseStart = now;
    }

    /**
     * The argument is not read: whatever phase is current gets closed, and no phase is open
     * afterwards until timeStartPhase is called again.
     */
    public synchronized void timeStopPhase(T phase) {
        Date now = new Date();
        this.phaseTimingList.add(new PhaseTiming<>(this.phase, this.phaseStart, now));
        this.phase = null;
        this.phaseStart = now;
    }

    public synchronized void timeStopAnyPhase() {
        if(phase!=null) {
            Date now = new Date();
            this.phaseTimingList.add(new PhaseTiming<>(phase, this.phaseStart, now));
            this.phase = null;
            this.phaseStart = now;
        }
    }

    /**
     * Example output: "INIT (0.5s) | EXECUTE_TASKS (12.3s) (STILL RUNNING)", where the open phase
     * is measured up to now.
     */
    public synchronized String phaseTimingToString() {
        String res = "";
        for (PhaseTiming pt: phaseTimingList) {
            if (!res.isEmpty()) res += " | ";
            res += pt;
        }
        if (this.phase!= null) {
            PhaseTiming current = new PhaseTiming<>(this.phase, this.phaseStart, new Date());
            if (!res.isEmpty()) res += " | ";
            res += current + " (STILL RUNNING)";
        }
        return res;
    }
}
