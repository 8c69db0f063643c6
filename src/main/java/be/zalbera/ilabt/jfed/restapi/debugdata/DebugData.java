package be.zalbera.ilabt.jfed.restapi.debugdata;

/**
 * Marker for the debug data records kept per experiment (experiment, server call, log line, client API call).
 */
public interface DebugData {
}
