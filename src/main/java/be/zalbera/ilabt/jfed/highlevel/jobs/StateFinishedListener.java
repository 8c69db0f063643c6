/*
 * A State calls this after it finishes, whether it succeeded, failed or threw.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

@FunctionalInterface
public interface StateFinishedListener<S extends State> {
    void onStateFinished(S state);
}
