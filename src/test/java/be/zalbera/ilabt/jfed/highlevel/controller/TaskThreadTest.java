/*
 * Runs small LogTask tasks on a TaskThread and checks execution order, callback states, dependency
 * handling and cancellation. Each LogTask appends its name to the shared ran list, which the
 * assertions compare with the expected order.
 */
package be.zalbera.ilabt.jfed.highlevel.controller;

import be.zalbera.ilabt.jfed.lowlevel.JFedException;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.*;

public class TaskThreadTest {
    /**
     * A copy-on-write list, because the tasks add to it while the test thread reads it.
     */
    private final List<String> ran = new CopyOnWriteArrayList<>();

    private class LogTask extends Task {
        private final boolean fail;
        private final List<Task> deps;

        LogTask(String name, boolean fail, Task... deps) {
            super(name);
            this.fail = fail;
            // List.of copies the varargs array and rejects null dependencies.
            this.deps = List.of(deps);
        }

        @Override
        protected void doTask(TaskExecution taskExecution) throws JFedException {
            // The name is recorded before the failure is thrown, so a failing task still shows up
            // in ran.
            ran.add(getName());
            if (fail)
                throw new JFedException("failing " + getName());
        }

        @Override
        public List<Task> initDependsOn() {
            return deps;
        }
    }

    @Test
    public void tasksRunInOrderAndReportFinishedOrFailed() throws Exception {
        TaskThread tt = new TaskThread();
        // One count per callback, so the test waits until all three tasks have reported.
        CountDownLatch latch = new CountDownLatch(3);
        List<TaskExecution.TaskState> states = new CopyOnWriteArrayList<>();
        TaskFinishedCallback<Task> cb = (t, te, state) -> { states.add(state); latch.countDown(); };
        TaskExecution<Task> a = tt.addTask(new LogTask("a", false), cb);
        TaskExecution<Task> b = tt.addTask(new LogTask("b", true), cb);
        TaskExecution<Task> c = tt.addTask(new LogTask("c", false), cb);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        // Tasks added one after another run in that order, and the failure of b does not stop c.
        assertEquals(List.of("a", "b", "c"), ran);
        assertEquals(List.of(TaskExecution.TaskState.SUCCESS, TaskExecution.TaskState.FAILED, TaskExecution.TaskState.SUCCESS), states);
        assertTrue(a.isCompleted() && b.isCompleted() && c.isCompleted());
        assertEquals("failing b", b.getException().getMessage());
        assertNotNull(b.getRunStart());
        tt.requestStop();
    }

    @Test
    public void dependencyRunsOnceFirstAndItsFailureFailsTheTask() throws Exception {
        TaskThread tt = new TaskThread();
        LogTask cred = new LogTask("cred", false);
        TaskExecution<LogTask> first = tt.addTask(new LogTask("first", false, cred));
        TaskExecution<LogTask> second = tt.addTask(new LogTask("second", false, cred));
        LogTask badDep = new LogTask("bad", true);
        TaskExecution<LogTask> third = tt.addTask(new LogTask("third", false, badDep));
        third.waitUntilCompleted();
        // cred runs once although two tasks depend on it, and third never runs because its
        // dependency bad failed.
        assertEquals(List.of("cred", "first", "second", "bad"), ran);
        assertEquals(TaskExecution.TaskState.SUCCESS, second.getState());
        assertEquals(TaskExecution.TaskState.FAILED, third.getState());
        // third fails with a JFedHighLevelException rather than the JFedException that bad threw.
        assertTrue(third.getException() instanceof JFedHighLevelException);
        assertFalse(third.getTask().isActive());
        tt.requestStop();
    }

    @Test
    public void stoppingCancelsDelayedAndLaterTasks() throws Exception {
        TaskThread tt = new TaskThread();
        TaskExecution<LogTask> delayed = tt.scheduleTask(new LogTask("delayed", false), 60_000);
        tt.requestStop();
        // Checked right after requestStop with no waiting, so the delayed task must already be
        // cancelled when requestStop returns.
        assertEquals(TaskExecution.TaskState.CANCELLED, delayed.getState());
        TaskExecution<LogTask> late = tt.addTask(new LogTask("late", false));
        // After a stop, addTask returns an execution that is already completed as cancelled, and
        // nothing runs.
        assertTrue(late.isCompleted());
        assertEquals(TaskExecution.TaskState.CANCELLED, late.getState());
        assertTrue(ran.isEmpty());
    }
}
