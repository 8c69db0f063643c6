/*
 * Wraps a double count of milliseconds, orders and compares by it, and prints it as hours,
 * minutes, seconds and milliseconds.
 */
package be.zalbera.ilabt.jfed.rspec.model.controller;

/** A point or length of time on the experiment timeline, in milliseconds. */
public class Timestamp implements Comparable<Timestamp> {
    private final double time;

    public Timestamp(double time) {
        this.time = time;
    }

    public double getTime() {
        return time;
    }

    public long toMillis() {
        return Math.round(time);
    }

    @Override
    public int compareTo(Timestamp o) {
        return Double.compare(time, o.time);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Timestamp && Double.compare(((Timestamp) o).time, time) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(time);
    }

    /** As h:mm:ss.mmm. */
    @Override
    public String toString() {
        long ms = toMillis();
        // 3723004.4 rounds to 3723004 ms and prints 1:02:03.004. Hours do not wrap, so 90000000 ms
        // prints 25:00:00.000.
        return String.format("%d:%02d:%02d.%03d", ms / 3600000, (ms / 60000) % 60, (ms / 1000) % 60, ms % 1000);
    }
}
