/*
 * Describes a test type: its type and name, a maximum run time in milliseconds, and its parameters
 * and return values as lists of string maps. Each parameter lookup scans the list for the first
 * map whose "name" entry equals the requested name and returns one of its entries, or null when no
 * map matches.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.model;

import java.util.List;
import java.util.Map;

public class TestDefinition {

    private final String type;
    private final String name;
    private final long maxTestDurationMs;
    private final List<Map<String, String>> parameters;
    private final List<Map<String, String>> returnValues;

    /**
     * Defaults to a 5-minute limit (300000 ms); TestResult raises anything below 10 minutes to 10
     * minutes when computing an expiry.
     */
    public TestDefinition() {
        type = null;
        name = null;
        maxTestDurationMs = 5 * 60 * 1000;
        parameters = null;
        returnValues = null;
    }

    /**
     * Keeps the given lists themselves, without copying them.
     */
    public TestDefinition(String type, String name, long maxTestDurationMs, List<Map<String, String>> parameters, List<Map<String, String>> returnValues) {
        this.type = type;
        this.name = name;
        this.maxTestDurationMs = maxTestDurationMs;
        this.parameters = parameters;
        this.returnValues = returnValues;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public long getMaxTestDurationMs() {
        return maxTestDurationMs;
    }

    public List<Map<String, String>> getParameters() {
        return parameters;
    }

    /**
     * parameters must be non-null, which the no-argument constructor does not provide. With
     * duplicate names the first map in the list wins.
     */
    public Map<String, String> getParameter(String name) {
        for (Map<String, String> m : parameters) {
            if (name.equals(m.get("name"))) {
                return m;
            }
        }
        return null;
    }

    public String getParameterType(String name) {
        for (Map<String, String> m : parameters) {
            if (name.equals(m.get("name"))) {
                return m.get("type");
            }
        }
        return null;
    }

    public String getParameterDescription(String name) {
        for (Map<String, String> m : parameters) {
            if (name.equals(m.get("name"))) {
                return m.get("description");
            }
        }
        return null;
    }

    /**
     * Supplies the fallback used by TestInstance.getParameterOrDefault. It returns null both when
     * the parameter is unknown and when its map has no "default" entry.
     */
    public String getParameterDefault(String name) {
        for (Map<String, String> m : parameters) {
            if (name.equals(m.get("name"))) {
                return m.get("default");
            }
        }
        return null;
    }

    public List<Map<String, String>> getReturnValues() {
        return returnValues;
    }
}
