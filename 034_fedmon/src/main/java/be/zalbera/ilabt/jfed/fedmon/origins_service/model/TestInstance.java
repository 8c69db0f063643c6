/*
 * Holds one configured test run: its name, test definition, version, cron-based frequency, enabled
 * flag, last and next run times, and string parameters. The typed accessors read a raw parameter
 * string and convert it. When a TestDefinition is passed in, they first fall back to that
 * definition's default for the same name. Integer and long parse failures are logged and reported
 * as null. isScheduled compares nextrun with the current clock to decide whether the run is due.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.model;

import be.zalbera.ilabt.jfed.util.TextUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A test instance: a named, scheduled configuration of a test definition with its parameters.
 */
public class TestInstance {

    /**
     * Used only to log integer and long parameter values that fail to parse.
     */
    private final static Logger LOG = LoggerFactory.getLogger(TestInstance.class);

    private final int id;
    private final String name;
    private final String testdefinition;
    private final String testversionname;
    private final Frequency frequency;
    /**
     * The only non-final field: setParameter changes this map, and so can any caller of
     * getParameters, since that returns the map itself.
     */
    private HashMap<String, String> parameters;
    private final boolean enabled;
    private final Date lastrun;
    private final Date nextrun;

    /**
     * Leaves every field at an empty marker (id -1, nulls, disabled) and leaves parameters null,
     * so parameter lookups need the map to be filled in first.
     */
    public TestInstance() {
        id = -1;
        name = null;
        testdefinition = null;
        testversionname = null;
        frequency = null;
        enabled = false;
        lastrun = null;
        nextrun = null;
    }

    //define test-instance (webserver will set id)
    public TestInstance(String name, String testdefinition, Frequency frequency, boolean enabled, HashMap<String, String> parameters, String testversionname) {
        // lastrun and nextrun start as null, so isScheduled on a freshly defined instance returns
        // true.
        this.id = -1;
        this.name = name;
        this.testdefinition = testdefinition;
        this.testversionname = testversionname;
        this.frequency = frequency;
        this.enabled = enabled;
        // Copies the caller's map, so later changes to either map do not affect the other; a null
        // map makes the HashMap copy constructor throw NullPointerException.
        this.parameters = new HashMap<String, String>(parameters);
        this.lastrun = null;
        this.nextrun = null;
    }

    public TestInstance(int id, String name, String testdefinition, Frequency frequency, boolean enabled, Date lastrun, Date nextrun, Map<String, String> parameters, String testversionname) {
        this.id = id;
        this.name = name;
        this.testdefinition = testdefinition;
        this.testversionname = testversionname;
        this.frequency = frequency;
        this.enabled = enabled;
        this.lastrun = lastrun;
        this.nextrun = nextrun;
        this.parameters = new HashMap<String, String>(parameters);
    }


    public Date getNextrun() {
        return nextrun;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getId() {
        return id;
    }

    /**
     * Due when there is no nextrun or nextrun is strictly before now. For example, a nextrun one
     * second ago gives true, while a nextrun exactly at the current millisecond gives false.
     */
    public boolean isScheduled() {
        if (nextrun != null) {
            long next = nextrun.getTime();
            return next < System.currentTimeMillis();
        } else {
            return true;
        }
    }

    public String getTestname() {
        return name;
    }

    public String getTestDefinitionName() {
        return testdefinition;
    }

    public String getTestVersionName() {
        return testversionname;
    }

    public Frequency getFrequency() {
        return frequency;
    }

    public HashMap<String, String> getParameters() {
        return parameters;
    }

    /**
     * Returns null both when the name is absent and when it is mapped to null.
     */
    public String getParameter(String name) {
        return parameters.get(name);
    }

    public void setParameter(String name, String val) {
        parameters.put(name, val);
    }

    public Boolean getBooleanParameter(String name) {
        String raw = parameters.get(name);
        if (raw == null) {
            return null;
        }
        return TextUtil.objectToBoolean(raw);
    }

    /**
     * The instance value wins; the definition's default is used only if the instance has no
     * non-null value and a definition is given. For example, instance {} with a definition default
     * "30" gives "30", and instance {timeout: "5"} gives "5".
     */
    public String getParameterOrDefault(String name, TestDefinition testDefinition) {
        String res = parameters.get(name);
        if (testDefinition != null && res == null) {
            return testDefinition.getParameterDefault(name);
        }
        return res;
    }

    public Boolean getBooleanParameterOrDefault(String name, TestDefinition testDefinition) {
        String raw = getParameterOrDefault(name, testDefinition);
        if (raw == null) {
            return null;
        }
        return TextUtil.objectToBoolean(raw);
    }

    /**
     * Works like getParameterOrDefault and then parses the value: "42" gives 42, while "4.2" or
     * "abc" is logged and gives null, the same as an absent value.
     */
    public Integer getIntegerParameterOrDefault(String name, TestDefinition testDefinition) {
        String raw = getParameterOrDefault(name, testDefinition);
        if (raw == null) {
            return null;
        }
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException e) {
            LOG.error("Error parsing integer parameter \"" + name + "\": \"" + raw + "\"", e);
            return null;
        }
    }

    /**
     * Like the integer variant, but parses with Long.parseLong, so values beyond the int range
     * such as "3000000000" succeed.
     */
    public Long getLongParameterOrDefault(String name, TestDefinition testDefinition) {
        String raw = getParameterOrDefault(name, testDefinition);
        if (raw == null) {
            return null;
        }
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException e) {
            LOG.error("Error parsing Long parameter \"" + name + "\": \"" + raw + "\"", e);
            return null;
        }
    }

    public Date getLastrun() {
        return lastrun;
    }

    @Override
    public String toString() {
        // Shows only id, name and testdefinition; parameters and schedule are left out.
        return "TestInstance{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", testdefinition='" + testdefinition + '\'' +
                '}';
    }
}
