/*
 * Runs one ConnectivityTest on a fresh daemon thread and waits at most timeoutMs for its result,
 * so a hanging test cannot block the caller. Each call starts a new thread and a new task; a
 * timeout, an exception from the test or an interrupt all give an empty Optional.
 */
package be.zalbera.ilabt.jfed.connectivity_tester;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Runs a test on its own daemon thread with a time limit; empty when it timed out or threw. */
public class SafeConnectivityTest<T extends ConnectivityTest> {
    private final T test;
    private final long timeoutMs;

    public SafeConnectivityTest(T test, long timeoutMs) {
        this.test = test;
        this.timeoutMs = timeoutMs;
    }

    public T getTest() {
        return test;
    }

    public Optional<ConnectivityTest.ConnectivityTestResult> call() {
        FutureTask<ConnectivityTest.ConnectivityTestResult> task = new FutureTask<>(test);
        Thread thread = new Thread(task, "SafeConnectivityTest-" + test.getName());
        // Daemon, so a test still stuck after the timeout does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
        try {
            // A null result also becomes empty; ExecutionException means the test itself threw.
            return Optional.ofNullable(task.get(timeoutMs, TimeUnit.MILLISECONDS));
        } catch (TimeoutException | ExecutionException e) {
            // Interrupts the worker thread so it can stop after the caller has given up on it.
            task.cancel(true);
            return Optional.empty();
        } catch (InterruptedException e) {
            task.cancel(true);
            // Restores the interrupt flag that get cleared, so the caller can still see the
            // interrupt.
            Thread.currentThread().interrupt();
            return Optional.empty();
        }
    }
}
