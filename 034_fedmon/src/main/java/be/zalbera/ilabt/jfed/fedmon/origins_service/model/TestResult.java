/*
 * Carries the outcome of one test run: a summary status, named string sub-results, log location
 * and testbeds, plus copies of the instance id, enabled flag and next run. When built locally from
 * a TestInstance and TestDefinition, the constructor computes nextRun from the instance's cron
 * line and expire from nextRun plus a timeout margin. When read from JSON, TestResultDeserializer
 * checks the required keys and passes every value to the full constructor. In that case the
 * instance and definition stay null until fillinTestInstanceAndDefinition is called, and
 * getTestInstance and getTestDefinition throw before then. TestResultSerializer writes the fields
 * back out.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.model;

import be.zalbera.ilabt.jfed.fedmon.origins_service.WebServiceAccess;
import be.zalbera.ilabt.jfed.fedmon.origins_service.spring_helpers.CronSequenceGenerator;
import be.zalbera.ilabt.jfed.util.RFC3339Util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A model class containing result data of one test. This class is used as an intermediate
 * in communication between the client and the web service.
 */
public class TestResult {
	
	private final static Logger LOG = LoggerFactory.getLogger(TestResult.class);

    public enum ResultStatus {
        SUCCESS, FAILURE, WARNING, CANCELLED
    }

    /**
     * Built with a null instance and definition, so the constructor skips the nextRun and expire
     * calculation: ids, nextRun, expire and the enabled flag are null and summary is unset, while
     * timestamp is the time the class was loaded.
     */
    public static final TestResult NO_TEST_RESULT = new TestResult(null, null);

    /**
     * Sub-result name to value; the log file and URL are kept out of this map (see addSubResult).
     */
    private Map<String, String> results;
    private final Long id;
    private final Long testInstanceId;//also in testInstance
    private final String testDefinitionId;
    /**
     * Set only by the local constructors; the JSON path always passes false.
     */
    private boolean isLoadTest;
    private ResultStatus summary;
    private final Date timestamp;
    private final Date nextRun; // also in testInstance
    /**
     * Time after which a missing follow-up result can be treated as never arriving; see
     * calculateExpire.
     */
    private final Date expire;
    private final Boolean testInstanceEnabled; // also in testInstance

    private String logFile;
    private String logUrl;
    /**
     * Never null: both constructors substitute an empty list.
     */
    private final List<String> testbeds;

    //not serialized, must be set using fillinTestInstanceAndDefinition()
    private TestInstance testInstance;
    private TestDefinition testDefinition;

    //used when deserializing json
    public TestResult(Long id, Long testInstanceId, String testDefinitionId, Date ts, Date nextRun, Date expire,
                      boolean isLoadTest, ResultStatus summary, Map<String, String> results,
                      String logFile, String logUrl, List<String> testbeds, Boolean testInstanceEnabled) {
        // Takes results as given, without a copy, so the caller's map becomes this object's
        // sub-result map.
        this.id = id;
        this.testInstanceId = testInstanceId;
        this.testDefinitionId = testDefinitionId;
        this.timestamp = ts;
        this.nextRun = nextRun;
        this.expire = expire;
        this.isLoadTest = isLoadTest;
        this.summary = summary;
        this.results = results;
        this.logFile = logFile;
        this.logUrl = logUrl;
        this.testInstanceEnabled = testInstanceEnabled;
        this.testbeds = testbeds == null ? new ArrayList<String>() : testbeds;
    }

    /**
     * Stamps the result with the current time; that time is also the base for the next cron run.
     */
    public TestResult(TestInstance testInstance, TestDefinition testDefinition) {
        this(testInstance, testDefinition, false, new Date());
    }


    public TestResult(TestInstance testInstance, TestDefinition testDefinition, boolean isLoadTest) {
        this(testInstance, testDefinition, isLoadTest, new Date());
    }

    public TestResult(TestInstance testInstance, TestDefinition testDefinition, boolean isLoadTest, Date ts) {
        this.results = new HashMap<String, String>();
        this.testbeds = new ArrayList<String>();
        // Instances not yet stored have id -1, which is kept here as -1L.
        this.testInstanceId = testInstance == null ? null : new Long(testInstance.getId());
        this.testDefinitionId = testDefinition == null ? null : testDefinition.getName();
        this.testInstance = testInstance;
        this.testDefinition = testDefinition;
        this.isLoadTest = isLoadTest;
        // timestamp has to be set before calculateNextrun runs, because the next cron date is
        // computed from it.
        this.timestamp = ts;
        this.id = null;
        this.testInstanceEnabled = testInstance == null ? null : testInstance.isEnabled();
        // Must come after testInstance and testDefinition are assigned: calculateNextrun goes
        // through getTestInstance, which throws IllegalStateException if either is null. A
        // non-null instance therefore needs a non-null definition.
        this.nextRun = testInstance == null ? null : calculateNextrun();
        // Runs after nextRun is set, because the expiry is derived from it.
        this.expire = testInstance == null ? null : calculateExpire();
    }

    public Long getId() {
        return id;
    }

    public ResultStatus getSummary() {
        return summary;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setSummary(ResultStatus summary) {
        this.summary = summary;
    }

    public Boolean isTestInstanceEnabled() {
        return testInstanceEnabled;
    }

    public Long getTestInstanceId() {
        return testInstanceId;
    }

    public String getTestDefinitionName() {
        return testDefinitionId;
    }

    public String getTestDefinitionId() {
        return testDefinitionId;
    }

    /**
     * Works only when the definition was supplied to a local constructor or attached by
     * fillinTestInstanceAndDefinition; results built from JSON throw until then.
     */
    public TestDefinition getTestDefinition() {
        if (testInstance == null || testDefinition == null)
            throw new IllegalStateException("need to call fillinTestInstanceAndDefinition first");
        return testDefinition;
    }

    public String getLogFile() {
        return logFile;
    }

    public void setLogFile(String logFile) {
        this.logFile = logFile;
    }

    public String getLogUrl() {
        return logUrl;
    }

    public void setLogUrl(String logUrl) {
        this.logUrl = logUrl;
    }

    /**
     * Returns null when there is no frequency, no cron line, the never-run line, or no next match.
     * Otherwise the first cron match after timestamp is computed in UTC.
     */
    private Date calculateNextrun() {
    	if (getTestInstance() == null)	return  null;
    	Frequency frequency = getTestInstance().getFrequency();
    	if (frequency == null)			return  null;
        String cronline = frequency.getCron();
        if (cronline == null)		    return  null;

        //"3 3 31 2 0" (February 31) means the test never runs
        if (cronline.trim().equals("3 3 31 2 0"))
            return null;

        try {
            CronSequenceGenerator cronSequenceGenerator = new CronSequenceGenerator("0 " + cronline, TimeZone.getTimeZone("UTC"));
            return cronSequenceGenerator.next(timestamp);
        } catch (IllegalStateException e) {
            LOG.warn("Error finding next cron sequence data. Assuming the expression has no next date. (Because this occurs for example for February 31)");
            return null;
        }
    }

    /*
     * Calculate how long the test result could be missing w.r.t. when it should appear in the model
     * in other word: give in timestamp after which you know (assume) this test will never appear in the model ...
     */
    private Date calculateExpire() {
        if (testInstance == null || testDefinition == null) {
            throw new IllegalStateException("need to call fillinTestInstanceAndDefinition first");
        }

        // A test with no next run never expires.
        if (nextRun == null) {
            return null;
        }

        if (testDefinition == null) {
            return null;
        }
        // Margin is twice the definition's maximum duration, with a 10-minute (600000 ms) floor.
        // For example, a 5-minute maximum is raised to 600000, giving nextRun + 1200000 ms (20
        // min); a 30-minute maximum gives nextRun + 60 min.
        long timeoutMs = testDefinition.getMaxTestDurationMs();
        if (timeoutMs < 10 * 60 * 1000) {
            timeoutMs = 10 * 60 * 1000; //min time to wait is 10min
        }
        // wait 2x the timeout time
        return new Date(nextRun.getTime() + 2 * timeoutMs);
    }

    public Date getExpire() {
        return expire;
    }

    public Date getNextRun() {
        return nextRun;
    }

    /**
     * logFile and logUrl are kept in their own fields and written as separate top-level JSON keys.
     * Rejecting them here, in any letter case, keeps them from also appearing inside the results
     * map. The name must be non-null.
     */
    public void addSubResult(String subResultName, String subResultValue) {
        if (subResultName.equalsIgnoreCase("logFile") || subResultName.equalsIgnoreCase("logUrl")) {
            throw new RuntimeException(subResultName + " is not a sub result. Use setLogFile() and setLogUrl() instead");
        }
        results.put(subResultName, subResultValue);
    }

    public String getSubResult(String subResultName) {
        return results.get(subResultName);
    }

    /**
     * Uses the same fallback for an absent value and for an unparsable one.
     */
    public Long getLongSubResult(String subResultName, Long fallback) {
        return getLongSubResult(subResultName, fallback, fallback);
    }

    /**
     * "42" returns 42; an absent key returns notPresentFallback; "4.2" is logged and returns
     * parseFallback.
     */
    public Long getLongSubResult(String subResultName, Long notPresentFallback, Long parseFallback) {
        String raw = getSubResult(subResultName);
        if(raw == null) {
            return notPresentFallback;
        }
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException e) {
            LOG.error("Error parsing Long subresult \"" + subResultName + "\": \"" + raw + "\"", e);
            return parseFallback;
        }
    }

    /**
     * This is the map's live key view, so removing keys from it removes the sub-results.
     */
    public Set<String> getSubResultKeys() {
        return results.keySet();
    }

    public List<String> getTestbeds() {
        return testbeds;
    }

    /**
     * Returns the internal map itself, so changes made through it change this result.
     */
    public Map<String, String> getResults() {
        return results;
    }

    /**
     * Same precondition as getTestDefinition: both references must be attached, even though only
     * the instance is returned.
     */
    public TestInstance getTestInstance() {
        if (testInstance == null || testDefinition == null)
            throw new IllegalStateException("need to call fillinTestInstanceAndDefinition first");

        return testInstance;
    }

    public boolean isLoadTest() {
        return isLoadTest;
    }

    /**
     * Attaches the objects that JSON does not carry. The checks on nulls, the matching instance id
     * and the matching definition name run only when Java assertions are enabled. nextRun and
     * expire are final and are not recomputed here.
     */
    public void fillinTestInstanceAndDefinition(TestInstance testInstance, TestDefinition testDefinition) {
        assert this.testInstance == null;
        assert this.testDefinition == null;
        assert testInstance != null;
        assert testDefinition != null;
        assert testInstance.getId() == testInstanceId;
        assert testDefinition.getName().equals(testDefinitionId);
        this.testInstance = testInstance;
        this.testDefinition = testDefinition;
    }


    //deserialisation where json is input
    public static class TestResultDeserializer implements JsonDeserializer<TestResult> {

        @Override
        public TestResult deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        	LOG.debug("got \"" + type + "\"");
            JsonObject trJ = jsonElement.getAsJsonObject();

            if (!trJ.has("testinstance"))
                throw new JsonParseException("parsed TestResult has no 'testinstance'");
            if (!trJ.has("timestamp"))
                throw new JsonParseException("parsed TestResult has no 'timestamp'");
            if (!trJ.has("summary"))
                throw new JsonParseException("parsed TestResult has no 'summary'");
            if (!trJ.has("testdefinitionname"))
                throw new JsonParseException("parsed TestResult has no 'testdefinitionname'");
            if (!trJ.has("results"))
                throw new JsonParseException("parsed TestResult has no 'results'");

            Long id = !trJ.has("id") ? null : trJ.get("id").getAsLong();
            Long testInstanceId = trJ.get("testinstance").getAsLong();
            String testDefinitionId = trJ.get("testdefinitionname").getAsString();

            // The summary string must exactly match an enum constant such as "SUCCESS"; any other
            // value makes Enum.valueOf throw IllegalArgumentException.
            ResultStatus summary = ResultStatus.valueOf(trJ.get("summary").getAsString());

            // NON ESSENTIAL, do not throw if missing:
            String logFile = trJ.has("logFile") ? trJ.get("logFile").getAsString() : null;
            String logUrl = trJ.has("logUrl") ? trJ.get("logUrl").getAsString() : null;
            Boolean testInstanceEnabled = trJ.has("testInstanceEnabled") ? trJ.get("testInstanceEnabled").getAsBoolean() : null;

            String dateS;
            Date timestamp = null, nextrun = null, expire = null;

            // Each date key is optional, but when present it must be valid RFC 3339, or the whole
            // result is rejected with JsonParseException.
            dateS = !trJ.has("nextrun") ? null : trJ.get("nextrun").getAsString();
            if (dateS != null) {
                try {
                    nextrun = RFC3339Util.rfc3339StringToDate(dateS);
                } catch (ParseException e) {
                    throw new JsonParseException("parsed TestResult nextrun is not a valid RFC3339 date: \"" + dateS + "\"");
                }
            }

            dateS = !trJ.has("expire") ? null : trJ.get("expire").getAsString();
            if (dateS != null) {
                try {
                    expire = RFC3339Util.rfc3339StringToDate(dateS);
                } catch (ParseException e) {
                    throw new JsonParseException("parsed TestResult expire is not a valid RFC3339 date: \"" + dateS + "\"");
                }
            }

            dateS = !trJ.has("timestamp") ? null : trJ.get("timestamp").getAsString();
            if (dateS != null) {
                try {
                    timestamp = RFC3339Util.rfc3339StringToDate(dateS);
                } catch (ParseException e) {
                    throw new JsonParseException("parsed TestResult timestamp is not a valid RFC3339 date: \"" + dateS + "\"");
                }
            }

            // ////////// Everything from here is just optional
            List<String> testbeds = new ArrayList<>();
            // Accepts each entry either as a plain string or as an object with a "name" primitive,
            // so ["a", {"name": "b"}] yields [a, b]. Anything else is logged and skipped.
            if (trJ.has("testbeds")) {
                JsonArray testbedsJ = trJ.getAsJsonArray("testbeds");
                for (int i = 0; i < testbedsJ.size(); i++) {
                    JsonElement testbedEl = testbedsJ.get(i);
                    if (testbedEl != null && testbedEl.isJsonPrimitive()) {
                        testbeds.add(testbedEl.getAsString());
                    } else if (testbedEl.isJsonObject() && testbedEl.getAsJsonObject().has("name")) {
                        JsonElement testbedNameEl = testbedEl.getAsJsonObject().get("name");
                        if (testbedNameEl != null && testbedNameEl.isJsonPrimitive()) {
                            testbeds.add(testbedNameEl.getAsString());
                        } else {
                            LOG.warn("A testbed in the testbeds array was not a string, nor an object with a 'name': " + testbedEl);
                        }
                    } else {
                        LOG.warn("A testbed in the testbeds array was not a string, nor an object with a 'name': " + testbedEl);
                    }
                }
            }

            HashMap<String, String> results = new HashMap<String, String>();
            if (trJ.has("results")) {
                if (trJ.get("results").isJsonObject()) {
                    JsonObject resultsJ = trJ.getAsJsonObject("results");
                    Iterator<Map.Entry<String, JsonElement>> it = resultsJ.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, JsonElement> e = it.next();
                        String key = e.getKey();
                        // Values are read as strings, so a JSON number 5 is stored as "5"; values
                        // are expected to be primitives.
                        String val = e.getValue().getAsString();
                        results.put(key, val);
                    }
                } else {
                    throw new JsonParseException("Results is not an object as it should be, but is " + trJ.get("results") + " in: " + jsonElement.toString());
                }
            }

            // isLoadTest is neither written by the serializer nor read here, so every deserialized
            // result has it false.
            boolean isLoadTest = false;

            TestResult res = new TestResult(id, testInstanceId, testDefinitionId, timestamp, nextrun, expire, isLoadTest,
                    summary, results, logFile, logUrl, testbeds, testInstanceEnabled);
            return res;
        }
    }

    //serialisation where json is output
    public static class TestResultSerializer implements JsonSerializer<TestResult> {

        @Override
        public JsonElement serialize(TestResult src, Type typeOfSrc, JsonSerializationContext context) {
            // Null fields are omitted rather than written as JSON null. isLoadTest and the
            // attached instance and definition are never written.
            JsonObject res = new JsonObject();
            if (src.id != null) res.add("id", new JsonPrimitive(src.id));
            if (src.testInstanceId != null) res.add("testinstance", new JsonPrimitive(src.testInstanceId));
            if (src.testDefinitionId != null) res.add("testdefinitionname", new JsonPrimitive(src.testDefinitionId));

            if (src.timestamp != null)
                res.add("timestamp", new JsonPrimitive(WebServiceAccess.dateToString(src.timestamp)));

            Date nextrun = src.getNextRun();
            if (nextrun != null)
                res.add("nextrun", new JsonPrimitive(WebServiceAccess.dateToString(nextrun)));

            Date expire = src.getExpire();
            if (expire != null)
                res.add("expire", new JsonPrimitive(WebServiceAccess.dateToString(expire)));

            if (src.getLogFile() != null)
                res.add("logFile", new JsonPrimitive(src.getLogFile()));
            if (src.getLogUrl() != null)
                res.add("logUrl", new JsonPrimitive(src.getLogUrl()));

            if (src.summary != null)
                res.add("summary", new JsonPrimitive(src.summary.toString()));

            // The results object is always present, even when empty, because the deserializer
            // requires it. Adding keys in sorted order gives the same key order in the output for
            // equal maps.
            JsonObject r = new JsonObject();
            List<String> resultKeys = new ArrayList<>(src.results.keySet());
            Collections.sort(resultKeys);
            for (String key : resultKeys) {
                String val = src.results.get(key);
                r.add(key, new JsonPrimitive(val));
            }

            res.add("results", r);

            // An empty testbed list is omitted entirely; the deserializer then produces an empty
            // list again.
            if (src.testbeds != null && !src.testbeds.isEmpty()) {
                JsonArray testBedsJ = new JsonArray();
                for (String tb : src.testbeds) {
                    testBedsJ.add(new JsonPrimitive(tb));
                }
                res.add("testbeds", testBedsJ);
            }

            if (src.isTestInstanceEnabled() != null)
                res.add("testInstanceEnabled", new JsonPrimitive(src.isTestInstanceEnabled()));

            return res;
        }
    }

    public String toJson() {
        // The output depends on the adapters registered on the Gson instance from
        // WebServiceAccess.
        Gson gson = WebServiceAccess.getGson();
        return gson.toJson(this);
    }

    /**
     * Equal when the summary matches and the results maps match after dropping lastOkDate and
     * lastFailDate. Id, timestamps, log fields and testbeds are ignored. For example, two results
     * that differ only in timestamp and lastOkDate compare as the same.
     */
    public boolean mostlyTheSame(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TestResult that = (TestResult) o;

        if (results == null && that.results != null) return false;

        if (results != null) {
            // Works on copies so that removing the two date keys leaves both objects' maps
            // untouched.
            HashMap<String, String> theseresults = new HashMap<>(results);
            HashMap<String, String> thatresults = new HashMap<>(that.results);
            theseresults.remove("lastOkDate");
            theseresults.remove("lastFailDate");
            thatresults.remove("lastOkDate");
            thatresults.remove("lastFailDate");

            if (!theseresults.equals(thatresults)) return false;
        }
        return summary == that.summary;

    }

    @Override
    public String toString() {
        // Leaves out summary and results, so two results that differ only in outcome print the
        // same way.
        return "TestResult{" +
                "id=" + id +
                ", testInstanceId=" + testInstanceId +
                ", testDefinitionId='" + testDefinitionId + '\'' +
                ", testbeds=" + testbeds +
                '}';
    }
}
