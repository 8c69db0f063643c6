package be.zalbera.ilabt.jfed.log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out the ids of logged API calls: unique and increasing within this process.
 */
public final class ApiCallIdGenerator {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(0);

    private ApiCallIdGenerator() {
    }

    public static int nextId() {
        return NEXT_ID.getAndIncrement();
    }

    /**
     * @return the id the next call will get, without taking it
     */
    public static int peekId() {
        return NEXT_ID.get();
    }

    /**
     * Makes later ids larger than the given one, e.g. than the ids of calls saved by an earlier
     * run, so new calls never take their ids.
     */
    public static void skipPast(int id) {
        NEXT_ID.accumulateAndGet(id + 1, Math::max);
    }
}
