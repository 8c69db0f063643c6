/*
 * Holds one immutable test instance as exchanged in JSON by the monitoring web API. Jackson builds
 * it through the annotated constructor and writes it through the annotated getters. The
 * constructor copies the parameters map, replaces any "testbed" or "user" entry with builder
 * output, rejects other shapes for those two keys, and then freezes the map. The typed parameter
 * accessors read that frozen map, optionally fall back to a TestDefinition default, and then
 * convert or reject each value by its runtime type. equals and hashCode compare linked objects by
 * their ids only, and toString renders the instance as pretty-printed JSON.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.util.TextUtil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@FedmonApiCommon.FedmonObjectInfo(pathName = "testinstance", builderClass = TestInstanceBuilder.class)
public class TestInstance implements FedmonApiCommon.FedmonFullObject<Integer> {
    private static final Logger LOG = LoggerFactory.getLogger(TestInstance.class);

    private final Integer id;
    private final String name;
    private final TestDefinition testDefinition;
    private final String testVersion;
    private final Boolean enabled;
    private final Boolean allowRestart;
    private final Frequency frequency;
    private final Timestamp nextRun;
    private final Timestamp lastRun;
    /**
     * Unmodifiable after construction, or null when the input had no parameters; the "testbed" and
     * "user" entries, when present, hold objects produced by the builders rather than the raw
     * input values.
     */
    private final Map<String, Object> parameters;
    /**
     * Filled from the JSON property "lastResultId" although it holds a whole Result; equals and
     * hashCode look only at its id.
     */
    private final Result lastResult;
    private final Result lastResultExcludingCancelled;
    /**
     * Filled from "activeTaskId" yet holds a Task; only its id takes part in equality.
     */
    private final Task activeTask;
    /**
     * The only field left out of both equals and hashCode, so two instances differing just in
     * statistics are equal.
     */
    private final TestStatistics testStatistics;
    private final URI uri;
    private final URI resultsUri;

    @JsonCreator
    TestInstance(@JsonProperty("id") Integer id,
                 @JsonProperty("name") String name,
                 @JsonProperty("testDefinition") TestDefinition testDefinition,
                 @JsonProperty("testVersion") String testVersion,
                 @JsonProperty("enabled") Boolean enabled,
                 @JsonProperty("allowRestart") Boolean allowRestart,
                 @JsonProperty("frequency") Frequency frequency,
                 @JsonProperty("nextRun") Timestamp nextRun,
                 @JsonProperty("lastRun") Timestamp lastRun,
                 @JsonProperty("parameters") Map<String, Object> parameters,
                 @JsonProperty("lastResultId") Result lastResult,
                 @JsonProperty("lastResultIdExcludingCancelled") Result lastResultExcludingCancelled,
                 @JsonProperty("activeTaskId") Task activeTask,
                 @JsonProperty("testStatistics") TestStatistics testStatistics,
                 @JsonProperty("@id") URI uri,
                 @JsonProperty("results") URI resultsUri) {
        this.id = id;
        this.name = name;
        this.testDefinition = testDefinition;
        this.testVersion = testVersion;
        this.enabled = enabled;
        this.allowRestart = allowRestart;
        this.frequency = frequency;
        this.nextRun = nextRun;
        this.lastRun = lastRun;
        this.lastResult = lastResult;
        this.lastResultExcludingCancelled = lastResultExcludingCancelled;
        this.activeTask = activeTask;
        this.testStatistics = testStatistics;

        this.uri = uri;
        this.resultsUri = resultsUri;

        // A missing parameters object stays null rather than becoming an empty map, so
        // getParameters can tell "absent" from "empty", and NON_NULL drops the null from the
        // output.
        if (parameters != null) {
            // The rewrite works on a copy, so the map handed in by the caller or by Jackson is
            // never modified.
            Map<String, Object> usedParameters = new HashMap<>(parameters);

            // containsKey is used rather than a null check, so a key explicitly mapped to null
            // still enters this block and falls through to the final else, which throws with the
            // text "not null".
            if (usedParameters.containsKey("testbed")) {
                Object o = usedParameters.get("testbed");
                if (o instanceof Testbed) {
                    usedParameters.put("testbed", new TestbedBuilder((Testbed) o)
                            .createMinimized(FedmonApiCommon.Minimization.ID_ONLY));
                } else if (o instanceof String) {
                    // A bare string is taken as the testbed id: for example "x" becomes a
                    // minimized Testbed whose id is "x".
                    Testbed newO = new TestbedBuilder().setId((String) o).createMinimized(FedmonApiCommon.Minimization.ID_ONLY);
                    usedParameters.put("testbed", newO);
                } else if (o instanceof Map) {
                    @SuppressWarnings("rawtypes") Map oMap = (Map) o;
                    Object type = oMap.get("@type");
                    Object testbedUri = oMap.get("@id");
                    Object testbedId = oMap.get("id");
                    // A map is accepted only when "@type" is exactly "Testbed" and "id" is a
                    // String; "@id" may be missing but must be a String if present. For example
                    // {"@type":"Testbed","id":5} is rejected because the id is a number.
                    if (type == null
                            || !type.equals("Testbed")
                            || !(testbedId instanceof String)
                            || ((testbedUri != null) && !(testbedUri instanceof String))) {
                        throw new IllegalArgumentException("parameters[\"testbed\"] must be a Testbed, not a Map containing: " + o);
                    }
                    usedParameters.put("testbed",
                            new TestbedBuilder(oMap).createMinimized(FedmonApiCommon.Minimization.ID_ONLY));

                } else {
                    throw new IllegalArgumentException("parameters[\"testbed\"] must be a Testbed, not " + (o == null ? "null" : "a " + o.getClass().getName()));
                }
            }
            // Unlike "testbed", a plain string is not accepted here; only a User or a map passes.
            if (usedParameters.containsKey("user")) {
                Object o = usedParameters.get("user");
                if (o instanceof User) {
                    usedParameters.put("user", new UserBuilder((User) o)
                            .createMinimized(FedmonApiCommon.Minimization.ID_ONLY));
                } else if (o instanceof Map) {
                    @SuppressWarnings("rawtypes") Map oMap = (Map) o;
                    Object type = oMap.get("@type");
                    Object userUri = oMap.get("@id");
                    Object userId = oMap.get("id");
                    Object username = oMap.get("username");
                    // Same shape check as for testbed, plus an optional "username" that must be a
                    // String when present, e.g. {"@type":"User","id":"u1"} passes with no
                    // username.
                    if (type == null
                            || !type.equals("User")
                            || !(userId instanceof String)
                            || ((username != null) && !(username instanceof String))
                            || ((userUri != null) && !(userUri instanceof String))) {
                        throw new IllegalArgumentException("parameters[\"user\"] must be a User, not a Map containing: " + o);
                    }
                    usedParameters.put("user",
                            new UserBuilder(oMap).createMinimized(FedmonApiCommon.Minimization.ID_ONLY));
                } else {
                    throw new IllegalArgumentException("parameters[\"user\"] must be a User, not " + (o == null ? "null" : "a " + o.getClass()));
                }
            }

            // Freezing the map makes getParameters return a view that throws on modification, so
            // the normalized testbed and user entries cannot be swapped for unchecked values
            // later.
            this.parameters = Collections.unmodifiableMap(usedParameters);

        } else {
            this.parameters = null;
        }
    }

    @Override
    @JsonProperty("id")
    public Integer getId() {
        return id;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    /**
     * Null-safe shortcut to the linked definition's id; equals and hashCode compare definitions
     * through this value only.
     */
    @JsonIgnore
    public String getTestDefinitionId() {
        return (testDefinition == null) ? null : testDefinition.getId();
    }

    @JsonProperty("testDefinition")
    public TestDefinition getTestDefinition() {
        return testDefinition;
    }

    @JsonProperty("testVersion")
    public String getTestVersion() {
        return testVersion;
    }

    @JsonProperty("enabled")
    public Boolean getEnabled() {
        return enabled;
    }

    @JsonProperty("allowRestart")
    public Boolean getAllowRestart() {
        return allowRestart;
    }

    @SuppressWarnings("unused")
    @JsonProperty("frequency")
    public Frequency getFrequency() {
        return frequency;
    }

    /**
     * Null when no frequency is linked; equality compares frequencies by this id.
     */
    @JsonIgnore
    public Integer getFrequencyId() {
        return frequency == null ? null : frequency.getId();
    }

    /**
     * Converted in both directions by the RFC 3339 timestamp serializer and deserializer classes
     * named on it.
     */
    @SuppressWarnings("unused")
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    @JsonProperty("nextRun")
    public Timestamp getNextRun() {
        return nextRun;
    }

    @SuppressWarnings("unused")
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    @JsonProperty("lastRun")
    public Timestamp getLastRun() {
        return lastRun;
    }

    @JsonProperty("parameters")
    public Map<String, Object> getParameters() {
        return parameters;
    }

    /**
     * Returns a fresh, modifiable HashMap, so callers may change it freely. When parameters is
     * null the result is an empty map, not null.
     */
    @JsonIgnore
    public Map<String, Object> getParametersExceptTestbedAndUser() {
        Map<String, Object> res = parameters == null ? new HashMap<>() : new HashMap<>(parameters);
        res.remove("testbed");
        res.remove("user");
        return res;
    }

    @JsonProperty("testStatistics")
    public TestStatistics getTestStatistics() {
        return testStatistics;
    }

    /**
     * Relies on the constructor having replaced any "testbed" value; the assert checks this only
     * when assertions are enabled, and otherwise a wrong type would fail at the cast.
     */
    @JsonIgnore
    public Testbed getTestbedParameter() {
        if (parameters == null) {
            return null;
        }
        Object o = parameters.get("testbed");
        if (o == null) {
            return null;
        }
        assert (o instanceof Testbed);
        return (Testbed) o;
    }

    @JsonIgnore
    public User getUserParameter() {
        if (parameters == null) {
            return null;
        }
        Object o = parameters.get("user");
        if (o == null) {
            return null;
        }
        assert (o instanceof User);
        return (User) o;
    }

    /**
     * Same lookup as getTestbedParameter but yields only the id, so null means either no
     * parameters or no testbed entry.
     */
    @JsonIgnore
    public String getTestbedIdParameter() {
        if (parameters == null) {
            return null;
        }
        Object o = parameters.get("testbed");
        if (o == null) {
            return null;
        }
        assert (o instanceof Testbed);
        return ((Testbed) o).getId();
    }

    /**
     * Yields the id of the normalized user entry, or null when there is no "user" key.
     */
    @JsonIgnore
    public String getUserIdParameter() {
        if (parameters == null) {
            return null;
        }
        Object o = parameters.get("user");
        if (o == null) {
            return null;
        }
        assert (o instanceof User);
        return ((User) o).getId();
    }

    /**
     * May return null even when a user entry exists, because the map form of a user accepts a
     * missing "username".
     */
    @JsonIgnore
    public String getUsernameParameter() {
        if (parameters == null) {
            return null;
        }
        Object o = parameters.get("user");
        if (o == null) {
            return null;
        }
        assert (o instanceof User);
        return ((User) o).getUsername();
    }

    @SuppressWarnings("unused")
    @JsonProperty
    public Result getLastResult() {
        return lastResult;
    }

    @SuppressWarnings("unused")
    @JsonProperty
    public Result getLastResultExcludingCancelled() {
        return lastResultExcludingCancelled;
    }

    /**
     * Reduces the Result to its id; equals and hashCode use this instead of comparing whole Result
     * objects.
     */
    @JsonIgnore
    public Long getLastResultId() {
        return lastResult == null ? null : lastResult.getId();
    }

    @JsonIgnore
    public Long getLastResultIdExcludingCancelled() {
        return lastResultExcludingCancelled == null ? null : lastResultExcludingCancelled.getId();
    }

    /**
     * Null when no task is active; otherwise the task's id, used in equality.
     */
    @JsonIgnore
    public Long getActiveTaskId() {
        return activeTask == null ? null : activeTask.getId();
    }

    @JsonProperty
    public Task getActiveTask() {
        return activeTask;
    }

    @Override
    @JsonProperty("@id")
    public URI getUri() {
        return uri;
    }

    @JsonProperty("results")
    public URI getResultsUri() {
        return resultsUri;
    }

    @Override
    @JsonProperty("@type")
    public String getClassName() {
        return this.getClass().getSimpleName();
    }

    @JsonProperty("@type")
    private void setClassName(String className) {
        if (!this.getClass().getSimpleName().equals(className)) {
            throw new IllegalArgumentException("@type must be " + this.getClass().getSimpleName());
        }
    }

    /**
     * Raw access with no type check; for "testbed" and "user" it returns the normalized builder
     * objects, not the original input.
     */
    @JsonIgnore
    public Object getParameter(String name) {
        if (parameters == null) {
            return null;
        }
        return parameters.get(name);
    }

    /**
     * The testbed and user names are rejected before any lookup, even when parameters is null; a
     * null name would throw a NullPointerException at the first equals call.
     */
    @JsonIgnore
    public String getStringParameter(String name) {
        if (name.equals("testbed")) {
            throw new IllegalArgumentException("testbed parameter may not be requested with this accessor.");
        }
        if (name.equals("user")) {
            throw new IllegalArgumentException("user parameter may not be requested with this accessor.");
        }
        if (parameters == null) {
            return null;
        }
        Object res = parameters.get(name);
        if (res == null) {
            return null;
        }
        // A present but non-String value is a hard error rather than being converted, e.g. an
        // Integer 5 throws IllegalStateException.
        if (!(res instanceof String)) {
            throw new IllegalStateException("Parameter " + name + " is not a String but a "
                    + res.getClass().getName());
        }
        return (String) res;
    }

    @JsonIgnore
    public Boolean getBooleanParameter(String name) {
        if (parameters == null) {
            return null;
        }
        Object raw = parameters.get(name);
        if (raw == null) {
            return null;
        }

        // A null from TextUtil.objectToBoolean is treated as "not convertible"; the two branches
        // below differ only in the message, quoting the text for strings and naming the class
        // otherwise.
        Boolean res = TextUtil.objectToBoolean(raw);
        if (res == null && raw instanceof String) {
            throw new IllegalStateException("Parameter " + name
                    + " is not a Boolean or parsable String but the String \"" + raw + "\"");
        } else if (res == null) {
            throw new IllegalStateException("Parameter " + name
                    + " is not a Boolean or parsable String but a "
                    + raw.getClass().getName());
        }
        return res;
    }

    /**
     * A stored non-String value throws before any default is consulted. The definition default is
     * used only when the stored value is null or the key is absent, and "testbed" or "user" keys
     * end up in the type error here because they hold objects.
     */
    @JsonIgnore
    public String getStringParameterOrDefault(String name, TestDefinition testDefinition) {
        Object res = (parameters == null) ? null : parameters.get(name);
        if (res != null && !(res instanceof String)) {
            throw new IllegalStateException("Parameter " + name + " is not a String but a "
                    + res.getClass().getName());
        }
        if (testDefinition != null && res == null) {
            return testDefinition.getParameterDefault(name);
        }
        return (String) res;
    }

    /**
     * The default is fetched before conversion, so a textual default such as "true" goes through
     * the same TextUtil.objectToBoolean parsing as a stored value. A null result means neither the
     * map nor the definition had a value.
     */
    @JsonIgnore
    public Boolean getBooleanParameterOrDefault(String name, TestDefinition testDefinition) {
        Object raw = (parameters == null) ? null : parameters.get(name);
        if (testDefinition != null && raw == null) {
            raw = testDefinition.getParameterDefault(name);
        }
        if (raw == null) {
            return null;
        }

        Boolean res = TextUtil.objectToBoolean(raw);
        if (res == null && raw instanceof String) {
            throw new IllegalStateException("Parameter " + name
                    + " is not a Boolean or parsable String but the String \"" + raw + "\"");
        } else if (res == null) {
            throw new IllegalStateException("Parameter " + name
                    + " is not a Boolean or parsable String but a "
                    + raw.getClass().getName());
        }
        return res;
    }

    /**
     * Looks up the stored value, then the definition default, and converts Integer, Long or
     * decimal text; any other type throws IllegalStateException.
     */
    @JsonIgnore
    public Integer getIntegerParameterOrDefault(String name, TestDefinition testDefinition) {
        Object raw = (parameters == null) ? null : parameters.get(name);
        if (testDefinition != null && raw == null) {
            raw = testDefinition.getParameterDefault(name);
        }
        if (raw == null) {
            return null;
        }
        if (raw instanceof Integer) {
            return (Integer) raw;
        } else if (raw instanceof Long) {
            return ((Long) raw).intValue();
        } else if (raw instanceof String) {
            // Parse failures are logged and then rethrown as IllegalStateException with the cause
            // attached, e.g. "12a" fails while "12" gives 12.
            try {
                return Integer.parseInt((String) raw);
            } catch (NumberFormatException e) {
                LOG.error("Error parsing integer parameter \"" + name + "\": \"" + raw + "\"", e);
                throw new IllegalStateException("Parameter " + name
                        + " is not an Integer or parsable String but the String \"" + raw + "\"", e);
            }
        } else {
            throw new IllegalStateException("Parameter " + name
                    + " is not an Integer or parsable String but a "
                    + raw.getClass().getName());
        }
    }

    /**
     * Mirrors getIntegerParameterOrDefault with Long first; an Integer widens without loss, and
     * text such as "42" becomes 42L.
     */
    @JsonIgnore
    public Long getLongParameterOrDefault(String name, TestDefinition testDefinition) {
        Object raw = (parameters == null) ? null : parameters.get(name);
        if (testDefinition != null && raw == null) {
            raw = testDefinition.getParameterDefault(name);
        }
        if (raw == null) {
            return null;
        }

        if (raw instanceof Long) {
            return (Long) raw;
        } else if (raw instanceof Integer) {
            return ((Integer) raw).longValue();
        } else if (raw instanceof String) {
            try {
                return Long.parseLong((String) raw);
            } catch (NumberFormatException e) {
                LOG.error("Error parsing integer parameter \"" + name + "\": \"" + raw + "\"", e);
                throw new IllegalStateException("Parameter " + name
                        + " is not an Long or parsable String but the String \"" + raw + "\"", e);
            }
        } else {
            throw new IllegalStateException("Parameter " + name
                    + " is not an Long or parsable String but a "
                    + raw.getClass().getName());
        }
    }

    /**
     * A null enabled flag counts as not enabled, so isEnabled and isDisabled always return
     * opposite values.
     */
    @JsonIgnore
    public boolean isEnabled() {
        if (enabled == null) {
            return false;
        }
        return enabled;
    }

    @JsonIgnore
    public boolean isDisabled() {
        if (enabled == null) {
            return true;
        }
        return !enabled;
    }

    /**
     * True only when enabled is TRUE, a frequency is set and is not "never", and nextRun is either
     * unset or already in the past.
     */
    @JsonIgnore
    public boolean isScheduled() {
        // Compares by reference against the cached Boolean.TRUE, so a null flag returns false
        // here.
        if (enabled != Boolean.TRUE) {
            return false;
        }

        if (frequency == null) {
            return false;
        }
        if (frequency.isNever()) {
            return false;
        }
        if (nextRun != null) {
            // TODO this currently uses Clock. Make this cleaner somehow
            long next = nextRun.getTime();
            // Clock supplies the current time, and the comparison is strict: with nextRun at 1000
            // ms, a clock at 1000 gives false and a clock at 1001 gives true.
            return next < Clock.currentTimeMillis();
        }
        return true;
    }

    /**
     * Requires the exact same class, so a subclass instance never equals a TestInstance. Linked
     * objects (definition, frequency, results, task) count as equal when their ids match, even if
     * their other contents differ, and testStatistics is ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TestInstance that = (TestInstance) o;

        if (allowRestart != null ? !allowRestart.equals(that.allowRestart) : that.allowRestart != null) {
            return false;
        }
        if (enabled != null ? !enabled.equals(that.enabled) : that.enabled != null) {
            return false;
        }
        if (getFrequencyId() != null ? !getFrequencyId().equals(that.getFrequencyId()) : that.getFrequencyId() != null) {
            return false;
        }
        if (id != null ? !id.equals(that.id) : that.id != null) {
            return false;
        }
        if (getLastResultId() != null ? !getLastResultId().equals(that.getLastResultId()) : that.getLastResultId() != null) {
            return false;
        }
        if (getLastResultIdExcludingCancelled() != null ? !getLastResultIdExcludingCancelled().equals(that.getLastResultIdExcludingCancelled()) : that.getLastResultIdExcludingCancelled() != null) {
            return false;
        }
        if (getActiveTaskId() != null ? !getActiveTaskId().equals(that.getActiveTaskId()) : that.getActiveTaskId() != null) {
            return false;
        }
        if (lastRun != null ? !lastRun.equals(that.lastRun) : that.lastRun != null) {
            return false;
        }
        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }
        if (nextRun != null ? !nextRun.equals(that.nextRun) : that.nextRun != null) {
            return false;
        }
        // The parameters maps are compared entry by entry, so the normalized testbed and user
        // objects take part through their own equals.
        if (parameters != null ? !parameters.equals(that.parameters) : that.parameters != null) {
            return false;
        }
        if (getTestDefinitionId() != null ? !getTestDefinitionId().equals(that.getTestDefinitionId()) : that.getTestDefinitionId() != null) {
            return false;
        }
        if (testVersion != null ? !testVersion.equals(that.testVersion) : that.testVersion != null) {
            return false;
        }
        if (uri != null ? !uri.equals(that.uri) : that.uri != null) {
            return false;
        }
        return resultsUri != null ? resultsUri.equals(that.resultsUri) : that.resultsUri == null;

    }

    /**
     * Hashes the same fields that equals compares, using ids for linked objects, so equal
     * instances always get equal hash codes; the 31 multiplier makes the result depend on field
     * order.
     */
    @Override
    public int hashCode() {
        int result = (uri != null ? uri.hashCode() : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (resultsUri != null ? resultsUri.hashCode() : 0);
        result = 31 * result + (getTestDefinitionId() != null ? getTestDefinitionId().hashCode() : 0);
        result = 31 * result + (testVersion != null ? testVersion.hashCode() : 0);
        result = 31 * result + (enabled != null ? enabled.hashCode() : 0);
        result = 31 * result + (allowRestart != null ? allowRestart.hashCode() : 0);
        result = 31 * result + (getFrequencyId() != null ? getFrequencyId().hashCode() : 0);
        result = 31 * result + (nextRun != null ? nextRun.hashCode() : 0);
        result = 31 * result + (lastRun != null ? lastRun.hashCode() : 0);
        result = 31 * result + (parameters != null ? parameters.hashCode() : 0);
        result = 31 * result + (getLastResultId() != null ? getLastResultId().hashCode() : 0);
        result = 31 * result + (getLastResultIdExcludingCancelled() != null ? getLastResultIdExcludingCancelled().hashCode() : 0);
        result = 31 * result + (getActiveTaskId() != null ? getActiveTaskId().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting TestInstance " + this.getId() + " to JSON", e);
            return "Exception converting TestInstance " + this.getId() + " to JSON: " + e.getMessage();
        }
    }
}
