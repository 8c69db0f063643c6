/*
 * Accepts log line builders; implementations return a ServerResourceMethodDDBuilder for chained
 * calls.
 */
package be.zalbera.ilabt.jfed.restapi.debugdata;

public interface LogLineDDCollector {
    ServerResourceMethodDDBuilder addLogLine(LogLineDDBuilder logLineDDBuilder);
}
