/*
 * Client for the Fedmon web API that sends JSON over HTTP with Apache HttpClient and reads and
 * writes tasks, test instances, results, testbeds, test definitions, users, frequencies and admin
 * settings. Each public method gets a URIBuilder from the config, adds query parameters, and
 * passes it to contactServer, which sends one request on a fresh client and wraps the status code
 * and body in a ServerResponse. The caller then runs the ServerResponse throw checks to decide
 * which statuses and body states it accepts. One of three helpers then decodes the reply: a single
 * object, an Optional that is empty on 404, or a typed list. Several getters re-key those lists
 * into HashMaps by id or name. The only state is the injected config plus a static mapper and
 * logger that every call shares.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.client;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FedmonApiObject;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.User;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.RFC3339Util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FedmonWebApiClientDirect implements FedmonWebApiClient {
    private static final Logger LOG = LoggerFactory.getLogger(FedmonWebApiClientDirect.class);
    /**
     * One Jackson mapper serves every request, both for writing request bodies and for reading
     * replies; ObjectMapper can be shared across threads once configured.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    /**
     * Source of the URIBuilder for each FedmonApiObject endpoint; every request URI in this class
     * starts from it.
     */
    private final FedmonWebApiClientConfig config;

    public FedmonWebApiClientDirect(FedmonWebApiClientConfig config) {
        this.config = config;
    }

    @Override
    public Optional<Task> getTask(final Long id) throws FedmonWebApiClientException {
        // The id is turned into text by concatenation, so a null Long becomes the path segment
        // "null".
        URIBuilder builder = config.getUriBuilder(FedmonApiObject.TASK, id + "", true);
        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);
        // A 404 passes this check so that processOptionalResultHelper can turn it into
        // Optional.empty(); any other non-2xx status throws.
        serverResponse.throwIfNotOkOr404();
        return processOptionalResultHelper(serverResponse, Task.class);
    }

    @Override
    public Collection<Task> createTasks(int maxCount, final String runInfo, final TestInstanceFilter filter) throws FedmonWebApiClientException {
        URIBuilder builder = config.getUriBuilder(FedmonApiObject.TASK, false);

        // add query parameters
        if (filter != null)
            builder = filter.addToUriParameters(builder);

        // The filter parameters go first, then maxCount and runInfo; with maxCount 5 the query
        // ends in maxCount=5&runInfo=....
        builder = builder.addParameter("maxCount", maxCount + "");

        builder = builder.addParameter("runInfo", runInfo);

        // POST with no body: the query string alone tells the server which tasks to create, and
        // the reply lists the created tasks.
        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.POST);
        // Every non-2xx response is built with noData set, so a failing status is reported here
        // with its code and reason phrase, before throwIf404 and throwIfNotOk are reached.
        serverResponse.throwIfNoData();
        serverResponse.throwIf404();
        serverResponse.throwIfNotOk();
        return processListResultHelper(serverResponse, Task.class);
    }

    @Override
    public void updateTask(final Task task) throws FedmonWebApiClientException {
        // The id is needed for the resource path; the assert is checked only when assertions are
        // enabled.
        assert (task.getId() != null);

        URIBuilder builder = config.getUriBuilder(FedmonApiObject.TASK, task.getId() + "", false);

        LOG.debug("updateTask " + task);
        String json = null;
        try {
            // The whole Task is serialized as the PUT body; a serialization failure is wrapped so
            // callers see only FedmonWebApiClientException.
            json = MAPPER.writer().writeValueAsString(task);
        }
        catch (JsonProcessingException e) {
            throw new FedmonWebApiClientException("Bug: could not create JSON for Task", e);
        }

        // The update counts as successful only if the reply is 2xx and carries a body; the body
        // itself is not read.
        ServerResponse serverResponse = contactServer(builder, json, HttpMethod.PUT);
        serverResponse.throwIfNoData();
        serverResponse.throwIf404();
        serverResponse.throwIfNotOk();
    }

    @Override
    public void deleteTask(final Task task) throws FedmonWebApiClientException {
        assert (task.getId() != null);
        // The boxed id is unboxed into the long overload, which builds the task path and sends the
        // DELETE.
        deleteTask(task.getId());
    }

    @Override
    public void deleteTask(final long taskid) throws FedmonWebApiClientException {
        LOG.debug("deleteTask " + taskid);

        URIBuilder builder = config.getUriBuilder(FedmonApiObject.TASK, taskid + "", false);

        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.DELETE);
        // A delete must return 2xx and, through throwIfData, no entity; a 2xx reply with any body
        // throws.
        serverResponse.throwIfNotOk();
        serverResponse.throwIfData();
    }

    @Override
    public Optional<TestInstance> getTestInstance(final int id) throws FedmonWebApiClientException {
        URIBuilder builder = config.getUriBuilder(FedmonApiObject.TESTINSTANCE, id + "", true);
        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);
        serverResponse.throwIfNotOkOr404();
        return processOptionalResultHelper(serverResponse, TestInstance.class);
    }

    @Override
    public Map<Integer, Frequency> getFrequencies() throws FedmonWebApiClientException {
        // GET of the whole frequency collection; the reply is a JSON array of Frequency objects.
        URIBuilder builder = config.getUriBuilder(FedmonApiObject.FREQUENCY, true);
        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);
        serverResponse.throwIfNoData();
        serverResponse.throwIf404();
        serverResponse.throwIfNotOk();
        List<Frequency> frequencies = processListResultHelper(serverResponse, Frequency.class);

        // Keyed by frequency id; if two entries share an id, the later one in the array replaces
        // the earlier one.
        Map<Integer, Frequency> res = new HashMap<>();
        for (Frequency f : frequencies)
            res.put(f.getId(), f);
        return res;
    }

    @Override
    public Optional<Frequency> getFrequency(final int id) throws FedmonWebApiClientException {
        URIBuilder builder = config.getUriBuilder(FedmonApiObject.FREQUENCY, "" + id, true);
        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);
        serverResponse.throwIfNotOkOr404();
        return processOptionalResultHelper(serverResponse, Frequency.class);
    }

    @Override
    public Admin getAdminConfig() throws FedmonWebApiClientException {
        // An empty id string is passed, so the admin resource is addressed without a trailing id
        // segment.
        URIBuilder builder = config.getUriBuilder(FedmonApiObject.ADMIN, "", true);
        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);
        // Unlike the other single-object getters, a 404 throws here, so processResultHelper's
        // null-on-404 branch is not reached from this method.
        serverResponse.throwIfNotOk();
        return processResultHelper(serverResponse, Admin.class);
    }

    @Override
    public void changeAdminKeyValue(final String key, final boolean value) throws FedmonWebApiClientException {
        // The JSON is assembled by hand: key "maintenance" with value true gives the body {
        // "maintenance" : true }.
        String jsonData = "{ \"" + key + "\" : " + value + " }";
        ServerResponse serverResponse = contactServer(config.getUriBuilder(FedmonApiObject.ADMIN, false), jsonData, HttpMethod.PUT);
        serverResponse.throwIfNotOk();
        serverResponse.throwIfData();
    }

    @Override
    public Map<Integer, TestInstance> getTestInstances() throws FedmonWebApiClientException {
        // fetch
        List<TestInstance> testinstances = getTestInstances(null, Optional.empty(), Optional.empty());

        // put in map
        Map<Integer, TestInstance> res = new HashMap<>();
        // Keyed by test instance id; a duplicate id keeps the last entry.
        for (TestInstance ti : testinstances)
            res.put(ti.getId(), ti);

        return res;
    }

    @Override
    public List<TestInstance> getTestInstances(final TestInstanceFilter filter, final Optional<Boolean> needsToRun, final Optional<Boolean> hasActiveTasks) throws FedmonWebApiClientException {
        // Both Optionals must be non-null; Optional.empty() means the matching query parameter is
        // left out.
        assert (needsToRun != null);
        assert (hasActiveTasks != null);

        URIBuilder builder = config.getUriBuilder(FedmonApiObject.TESTINSTANCE, true);

        // add query parameters
        if (filter != null)
            builder = filter.addToUriParameters(builder);

        // The flags are sent as "true" or "false" text, e.g. nextrun=true&activeTasks=false.
        if (needsToRun.isPresent())
            builder = builder.addParameter("nextrun", needsToRun.get() + "");

        if (hasActiveTasks.isPresent())
            builder = builder.addParameter("activeTasks", hasActiveTasks.get() + "");

        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);
        serverResponse.throwIfNoData();
        serverResponse.throwIf404();
        serverResponse.throwIfNotOk();
        return processListResultHelper(serverResponse, TestInstance.class);
    }

    @Override
    public Optional<Result> getResult(final Long id) throws FedmonWebApiClientException {
        URIBuilder builder = config.getUriBuilder(FedmonApiObject.RESULT, "" + id, true);
        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);
        serverResponse.throwIfNotOkOr404();
        return processOptionalResultHelper(serverResponse, Result.class);
    }

    @Override
    public List<Result> getResultHistory(int testInstanceId, Integer limit, Date before, Date after) throws FedmonWebApiClientException {
        URIBuilder builder = config.getUriBuilder(FedmonApiObject.RESULT, true);
        // testinstanceid is always sent; the other three parameters are added only when non-null.
        builder = builder.addParameter("testinstanceid", testInstanceId + "");
        // URIBuilder.addParameter changes the builder in place, so its return value need not be
        // reassigned here.
        if (limit != null)
            builder.addParameter("last", limit + "");
        // Both dates go through RFC3339Util before being sent as the till and from bounds.
        if (before != null)
            builder.addParameter("till", RFC3339Util.dateToRFC3339String(before, true, true, true));
        if (after != null)
            builder.addParameter("from", RFC3339Util.dateToRFC3339String(after, true, true, true));

        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);
        serverResponse.throwIfNoData();
        serverResponse.throwIf404();
        serverResponse.throwIfNotOk();
        List<Result> res = processListResultHelper(serverResponse, Result.class);

        //check data validity
        for (Result testResult : res) {
            // Each returned Result must carry an id, a test definition name and a test instance
            // id; the first one missing any of these makes the whole call throw, with the raw
            // reply in the message.
            if (testResult.getId() == null)
                throw new FedmonWebApiClientException("Received a test result without id: " + serverResponse.getJsonReply());
            if (testResult.getTestDefinitionName() == null)
                throw new FedmonWebApiClientException("Received a test result without TestDefinitionName: " + serverResponse.getJsonReply());
            if (testResult.getTestInstanceId() == null)
                throw new FedmonWebApiClientException("Received a test result without TestInstanceId: " + serverResponse.getJsonReply());
        }

        return res;
    }

    @Override
    public List<Result> getLastResults(TestInstanceFilter testInstanceFilter, boolean excludeCancelled, Optional<Boolean> expired, List<String> summary) throws FedmonWebApiClientException {
        assert (expired != null);

        URIBuilder builder = config.getUriBuilder(FedmonApiObject.RESULT, true);
        // A null value makes URIBuilder write the bare name with no "=value", so the query holds a
        // flag such as ?last.
        builder.addParameter("last", null);

        if (testInstanceFilter != null)
            builder = testInstanceFilter.addToUriParameters(builder);

        if (expired.isPresent())
            builder.addParameter("expired", expired.get() + "");

        // Exactly one of the two value-less flags is always sent, so the cancelled handling is
        // always stated explicitly.
        if (excludeCancelled) {
            builder.addParameter("cancelled_excluded", null);
        } else {
            builder.addParameter("cancelled_included", null);
        }

        // The summary fields are joined into one comma-separated value: ["a","b"] becomes
        // summary=a,b. A null or empty list sends nothing.
        if (summary != null && !summary.isEmpty()) {
            builder.addParameter("summary", String.join(",", summary));
        }
        
        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);
        serverResponse.throwIfNoData();
        serverResponse.throwIf404();
        serverResponse.throwIfNotOk();
        List<Result> res = processListResultHelper(serverResponse, Result.class);

        //check data validity
        for (Result testResult : res) {
            // The same per-result validation as in getResultHistory; the first invalid entry
            // aborts the whole list.
            if (testResult.getId() == null)
                throw new FedmonWebApiClientException("Received a test result without id: " + serverResponse.getJsonReply());
            if (testResult.getTestDefinitionName() == null)
                throw new FedmonWebApiClientException("Received a test result without TestDefinitionName: " + serverResponse.getJsonReply());
            if (testResult.getTestInstanceId() == null)
                throw new FedmonWebApiClientException("Received a test result without TestInstanceId: " + serverResponse.getJsonReply());
        }

        return res;
    }

    @Override
    public Map<String, Testbed> getTestbeds() throws FedmonWebApiClientException {
        URIBuilder builder = config.getUriBuilder(FedmonApiObject.TESTBED, true);
        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);
        serverResponse.throwIfNoData();
        serverResponse.throwIf404();
        serverResponse.throwIfNotOk();
        List<Testbed> testbeds = processListResultHelper(serverResponse, Testbed.class);

        // Keyed by testbed id; a later entry with the same id replaces an earlier one.
        Map<String, Testbed> res = new HashMap<>();
        for (Testbed tb : testbeds) {
            res.put(tb.getId(), tb);
        }
        return res;
    }

    @Override
    public Optional<Testbed> getTestbed(final String id) throws FedmonWebApiClientException {
        URIBuilder builder = config.getUriBuilder(FedmonApiObject.TESTBED, "" + id, true);
        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);
        serverResponse.throwIfNotOkOr404();
        return processOptionalResultHelper(serverResponse, Testbed.class);
    }

    /**
     * Joins the elements' string forms with commas, e.g. [1, 2, 3] gives "1,2,3". A null or empty
     * list gives null, though the callers below add a parameter only for non-empty lists.
     */
    private static String asArg(List<?> l) {
        if (l == null || l.isEmpty())
            return null;

        String res = "";
        for (int i = 0; i < l.size(); i++) {
            if (i > 0)
                res += ",";
            res += l.get(i) + "";
        }
        return res;
    }

    @Override
    public List<Testbed> getTestbeds(final List<String> id, final List<String> urn, final List<String> geniId, final List<String> category) throws FedmonWebApiClientException {
        URIBuilder builder = config.getUriBuilder(FedmonApiObject.TESTBED, true);
        // Each list becomes one comma-separated parameter; geniId is sent under the name
        // geni_name.
        if (urn != null && !urn.isEmpty())
            builder = builder.addParameter("urn", asArg(urn));

        if (id != null && !id.isEmpty())
            builder = builder.addParameter("id", asArg(id));

        if (geniId != null && !geniId.isEmpty())
            builder = builder.addParameter("geni_name", asArg(geniId));

        if (category != null && !category.isEmpty())
            builder = builder.addParameter("category", asArg(category));

        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);
        serverResponse.throwIfNoData();
        serverResponse.throwIf404();
        serverResponse.throwIfNotOk();
        return processListResultHelper(serverResponse, Testbed.class);
    }

    @Override
    public Map<String, TestDefinition> getTestDefinitions() throws FedmonWebApiClientException {
        URIBuilder builder = config.getUriBuilder(FedmonApiObject.TESTDEFINITION, true);
        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);
        serverResponse.throwIfNoData();
        serverResponse.throwIf404();
        serverResponse.throwIfNotOk();
        List<TestDefinition> testDefinitions = processListResultHelper(serverResponse, TestDefinition.class);

        Map<String, TestDefinition> res = new HashMap<>();
        // Test definitions are keyed by name, not by id.
        for (TestDefinition td : testDefinitions)
            res.put(td.getName(), td);

        return res;
    }

    @Override
    public Optional<TestDefinition> getTestDefinition(final String id) throws FedmonWebApiClientException {
        URIBuilder builder = config.getUriBuilder(FedmonApiObject.TESTDEFINITION, id +"", true);
        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);
        serverResponse.throwIfNotOkOr404();
        return processOptionalResultHelper(serverResponse, TestDefinition.class);
    }

    @Override
    public Map<String, User> getUsers() throws FedmonWebApiClientException {
        URIBuilder builder = config.getUriBuilder(FedmonApiObject.USER, true);
        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);
        serverResponse.throwIfNoData();
        serverResponse.throwIf404();
        serverResponse.throwIfNotOk();
        List<User> users = processListResultHelper(serverResponse, User.class);

        Map<String, User> res = new HashMap<>();
        // Users are keyed by name; a later entry with the same name replaces an earlier one.
        for (User td : users)
            res.put(td.getName(), td);

        return res;
    }

    @Override
    public Optional<User> getUser(final String username) throws FedmonWebApiClientException {
        URIBuilder builder = config.getUriBuilder(FedmonApiObject.USER, username + "", true);
        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);
        serverResponse.throwIfNotOkOr404();
        return processOptionalResultHelper(serverResponse, User.class);
    }

    @Override
    public Long addResult(final Result result) throws FedmonWebApiClientException {
        String jsonData = null;
        try {
            // The Result is serialized whole and POSTed to the result collection URI.
            jsonData = MAPPER.writer().writeValueAsString(result);
        }
        catch (JsonProcessingException e) {
            throw new FedmonWebApiClientException("Error converting result to JSON", e);
        }

        // The reply must be 2xx with a body; that body is a JSON array holding the URI of the new
        // result.
        ServerResponse serverResponse = contactServer(config.getUriBuilder(FedmonApiObject.RESULT, true), jsonData, HttpMethod.POST);
        serverResponse.throwIfNotOk();
        serverResponse.throwIfNoData();
        try {
            // Read as a raw List; it must contain exactly one entry, or the call throws.
            List<String> uris = MAPPER.readValue(serverResponse.getJsonReply(), List.class);
            if (uris.size() != 1)
                throw new FedmonWebApiClientException("Unexpected uri array received: " + uris);
            String uriStr = uris.get(0);
            URI uri = null;
            try {
                uri = new URI(uriStr);
            }
            catch (URISyntaxException e) {
                throw new FedmonWebApiClientException("Unexpected uri received (URI is invalid): \"" + uriStr + "\"");
            }

            String path = uri.getPath();
            if (path == null)
                throw new FedmonWebApiClientException("Unexpected uri received (path is null): \"" + uri + "\"");
            if (!path.contains("result/"))
                throw new FedmonWebApiClientException("Unexpected uri received (path has no \"result/\"): \"" + uri + "\"");
            if(path.endsWith("/"))
                path = path.substring(0, path.length()-1);
            // If the last path segment is not a number, parseLong throws NumberFormatException,
            // which the catch below wraps with the raw reply.
            String idPart = path.substring(path.lastIndexOf('/')+1, path.length());
            return Long.parseLong(idPart);
        }
        catch (NumberFormatException ex) {
            throw new FedmonWebApiClientException("Failed to parse ID from Result URI. reply: " + serverResponse.getJsonReply(), ex);
        }
        catch (java.io.IOException ex) {
            // A reply that is not a JSON array ends up here, with the reply text in the message.
            throw new FedmonWebApiClientException("Json parse exception processing Result URI array. reply: " + serverResponse.getJsonReply(), ex);
        }
    }

    @Override
    public Integer addTestInstance(final TestInstance testInstance) throws FedmonWebApiClientException {
        String jsonData = null;
        try {
            jsonData = MAPPER.writer().writeValueAsString(testInstance);
        }
        catch (JsonProcessingException e) {
            throw new FedmonWebApiClientException("Error converting testInstance to JSON", e);
        }

        ServerResponse serverResponse = contactServer(config.getUriBuilder(FedmonApiObject.TESTINSTANCE, true), jsonData, HttpMethod.POST);
        serverResponse.throwIfNotOk();
        serverResponse.throwIfNoData();
        // The created instance is echoed back as JSON; a JSON literal null makes readValue return
        // null, which is rejected below.
        TestInstance res = processResultHelper(serverResponse, TestInstance.class);
        if (res == null)
            throw new FedmonWebApiClientException("JSON reply after creating testInstance was unexpected: \"" + serverResponse.getJsonReply() + "\"");
        return res.getId();
    }

    @Override
    public void deleteTestInstance(TestInstance ti) throws FedmonWebApiClientException {
        // Delegates using only the instance's id.
        deleteTestInstance(ti.getId());
    }

    @Override
    public void deleteTestInstance(int id) throws FedmonWebApiClientException {
        // The same contract as deleteTask: a 2xx status and no reply entity.
        ServerResponse serverResponse = contactServer(config.getUriBuilder(FedmonApiObject.TESTINSTANCE, id + "", false), null, HttpMethod.DELETE);
        serverResponse.throwIfNotOk();
        serverResponse.throwIfData();
    }

    @Override
    public void updateTestInstance(TestInstance testInstance) throws FedmonWebApiClientException {
        String jsonData = null;
        try {
            jsonData = MAPPER.writer().writeValueAsString(testInstance);
        }
        catch (JsonProcessingException e) {
            throw new FedmonWebApiClientException("Error converting testInstance to JSON", e);
        }

        // PUT to the instance's own path; a 2xx reply without a body throws through throwIfNoData.
        ServerResponse serverResponse = contactServer(config.getUriBuilder(FedmonApiObject.TESTINSTANCE, testInstance.getId() + "", false),
                jsonData,
                HttpMethod.PUT);
        serverResponse.throwIfNotOk();
        serverResponse.throwIfNoData();
    }

    /**
     * Immutable result of one HTTP exchange: the status code, whether a body was read, and either
     * the body text (2xx) or the reason phrase (other statuses).
     */
    private static class ServerResponse {
        private final int httpCode;
        /**
         * Holds the body on success and the HTTP reason phrase on failure, so getJsonReply returns
         * the reason phrase for non-2xx responses.
         */
        private final String jsonReplyOrErrorMessage;
        /**
         * True for every non-2xx response, and for a 2xx response that has no entity or content
         * stream.
         */
        private final boolean noData;

        public ServerResponse(int httpCode, boolean noData, String jsonReplyOrErrorMessage) {
            this.httpCode = httpCode;
            this.jsonReplyOrErrorMessage = jsonReplyOrErrorMessage;
            this.noData = noData;
        }

        public int getHttpCode() {
            return httpCode;
        }

        public boolean is404() {
            return httpCode == 404;
        }

        public boolean isOk() {
            // Any 2xx code counts as success, for example 200, 201 or 204.
            return httpCode >= 200 && httpCode < 300;
        }

        public boolean hasData() {
            return !this.noData;
        }

        public boolean hasNoData() {
            return this.noData;
        }

        public String getJsonReply() {
            return jsonReplyOrErrorMessage;
        }

        /**
         * Used after DELETE and admin PUT, where a body in the reply is treated as an error.
         */
        public void throwIfData() throws FedmonWebApiClientException {
            if (hasData())
                throw new FedmonWebApiClientException("HTTP request unexpectedly returned data");
        }

        /**
         * The message carries the status code and, when present, the stored text, which is the
         * reason phrase for a failed request.
         */
        public void throwIfNoData() throws FedmonWebApiClientException {
            if (hasNoData())
                throw new FedmonWebApiClientException("HTTP request unexpectedly returned no data. code="
                        + httpCode
                        + (jsonReplyOrErrorMessage == null ? "" : " msg=" + jsonReplyOrErrorMessage));
        }

        public void throwIf404() throws FedmonWebApiClientException {
            if (is404())
                throw new FedmonWebApiClientException("HTTP request returned unexpected 404 (" + httpCode + ")"
                        + " code=" + httpCode
                        + (jsonReplyOrErrorMessage == null ? "" : " msg=" + jsonReplyOrErrorMessage));
        }

        public void throwIfNotOk() throws FedmonWebApiClientException {
            if (!isOk())
                throw new FedmonWebApiClientException("HTTP request returned unexpected code. code=" + httpCode
                        + (jsonReplyOrErrorMessage != null ? (" message=" + jsonReplyOrErrorMessage) : ""));
        }

        /**
         * Lets both 2xx and 404 through, so single-object getters can map 404 to "not found"
         * instead of an exception.
         */
        public void throwIfNotOkOr404() throws FedmonWebApiClientException {
            if (!is404() && !isOk())
                throw new FedmonWebApiClientException("HTTP request returned unexpected code. "
                        + " code=" + httpCode
                        + (jsonReplyOrErrorMessage == null ? "" : " msg=" + jsonReplyOrErrorMessage));
        }

    }

    /**
     * The four verbs contactServer can send; only POST and PUT attach a JSON body.
     */
    private static enum HttpMethod {
        GET,
        DELETE,
        POST,
        PUT
    }

    /**
     * Only builds the URI; a malformed builder state becomes a FedmonWebApiClientException before
     * any network use.
     */
    private static ServerResponse contactServer(URIBuilder builder, String jsonData, HttpMethod httpMethod) throws FedmonWebApiClientException {
        try {
            URI uri = builder.build();
            return contactServer(uri, jsonData, httpMethod);
        }
        catch (URISyntaxException e) {
            throw new FedmonWebApiClientException("Error constructing URI", e);
        }
    }

    /**
     * Sends the request and folds the outcome into a ServerResponse. A 2xx reply carries the body
     * text; any other status carries only the reason phrase, with noData set to true. Transport
     * and TLS failures become FedmonWebApiClientException, as does a failure reading a 2xx body.
     */
    private static ServerResponse contactServer(URI uri, String jsonData, HttpMethod httpMethod) throws FedmonWebApiClientException {
        HttpParams params = new BasicHttpParams();
        // Read timeout of 120000 ms (two minutes) per socket wait and connect timeout of 10000 ms
        // (ten seconds).
        params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 120000);
        params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);

        // A new client and connection manager is made for every call and shut down before this
        // method returns.
        DefaultHttpClient httpClient = new DefaultHttpClient(params);

        // The body is labelled application/json in UTF-8; with null jsonData no entity is made.
        StringEntity myEntity = (jsonData == null) ? null : new StringEntity(jsonData, ContentType.create("application/json", "UTF-8"));

        HttpRequestBase httpSend;
        // GET and DELETE ignore jsonData even when it is non-null.
        switch (httpMethod) {
            case POST:
                HttpPost httpPost = new HttpPost(uri);
                httpSend = httpPost;
                if (myEntity != null)
                    httpPost.setEntity(myEntity);
                break;
            case PUT:
                HttpPut httpPut = new HttpPut(uri);
                httpSend = httpPut;
                if (myEntity != null)
                    httpPut.setEntity(myEntity);
                break;
            case DELETE:
                httpSend = new HttpDelete(uri);
                break;
            case GET:
                httpSend = new HttpGet(uri);
                break;
            default:
                throw new FedmonWebApiClientException("Operation not supported: " + httpMethod);
        }

        // Stays false on every path that leaves the try early, so the finally block shuts the
        // client down; it is set to true only once a 2xx reply still needs its body read.
        boolean replyPending = false;
        HttpResponse response = null;
        try {
            if (LOG.isDebugEnabled()) {
                String httpRequestLine = httpSend.getRequestLine().toString();
                StringBuilder httpRequestHeaders = new StringBuilder(200);
                for (Header header : httpSend.getAllHeaders()) {
                    httpRequestHeaders.append(header.toString() + "\n");
                }
                httpRequestHeaders.append("\n");
                LOG.debug("sendJsonToUrl(" + httpMethod + ") request: httpRequestLine=" + httpRequestLine);
                LOG.debug("sendJsonToUrl(" + httpMethod + ") request: httpRequestHeaders=" + httpRequestHeaders);
            }

            if (LOG.isDebugEnabled())
                LOG.debug("sendJsonToUrl(" + httpMethod + ") is sending " + ((myEntity == null) ? "no content" : (myEntity.getContentLength() + " bytes")));

            // Timeouts, refused connections and TLS failures surface as the IOException subclasses
            // caught below.
            response = httpClient.execute(httpSend);

            if (LOG.isDebugEnabled())
                LOG.debug("sendJsonToUrl(" + httpMethod + ") has sent. response.getStatusLine()=" + response.getStatusLine());

            if (LOG.isDebugEnabled()) {
                StatusLine httpResultStatusLine = null;
                StringBuilder httpResponseHeaders = null;
                List<Header> rawHttpResponseHeaders = null;
                if ((response != null) && (response.getStatusLine() != null)) {
                    httpResultStatusLine = response.getStatusLine();
                }
                if ((response != null) && (response.getAllHeaders() != null)) {
                    httpResponseHeaders = new StringBuilder(100);
                    for (Header header : response.getAllHeaders()) {
                        httpResponseHeaders.append(header.toString() + "\n");
                    }
                    httpResponseHeaders.append("\n");

                    rawHttpResponseHeaders = new ArrayList<>(Arrays.asList(response.getAllHeaders()));
                }

                LOG.debug("sendJsonToUrl(" + httpMethod + ") reply: httpResultStatusLine=" + httpResultStatusLine);
                LOG.debug("sendJsonToUrl(" + httpMethod + ") reply: httpResponseHeaders=" + httpResponseHeaders);
            }

            // A null status line means no status code can be read, so the call fails at once.
            if (response.getStatusLine() == null)
                throw new FedmonWebApiClientException("HTTP error: no response StatusLine");

            // Any status outside 200..299 returns here with noData set and only the reason phrase,
            // e.g. 404 "Not Found".
            if ((response.getStatusLine() != null) && ((response.getStatusLine().getStatusCode() < 200) || (response.getStatusLine().getStatusCode() >= 300))) {

                if (LOG.isDebugEnabled()) {
                    LOG.debug("sendJsonToUrl(" + httpMethod + ") has sent the following data:\n" + jsonData);
                    LOG.error("Call failed: Got HTTP " + response.getStatusLine().getStatusCode() + ": " + response.getStatusLine().getReasonPhrase());
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        InputStream replyContent = entity.getContent();
                        if (replyContent != null) {
                            Scanner replyScanner = new Scanner(replyContent, "UTF-8").useDelimiter("\\A");
                            String replyString = replyScanner.hasNext() ? replyScanner.next() : "";
                            LOG.debug("reply:\n" + replyString);
                        }
                        else {
                            LOG.debug("no stream from response.getEntity()");
                        }
                    }
                    else {
                        LOG.debug("no reply");
                    }
                }

                // The error body is read through and its stream closed before the client is shut
                // down, but only the reason phrase goes into the ServerResponse.
                String replyString = "";
                if (response != null) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        InputStream replyContent = entity.getContent();
                        if (replyContent != null) {
                            try {
                                replyString = IOUtils.streamToString(replyContent, "UTF-8");
                            }
                            finally {
                                replyContent.close();
                            }
                        }
                    }
                }
                return new ServerResponse(response.getStatusLine().getStatusCode(), true, response.getStatusLine().getReasonPhrase());
            }
            // Marks that the 2xx body still has to be read, which keeps the connection manager
            // open past the finally block.
            replyPending = true;
        }
        catch (SSLPeerUnverifiedException ex) {
            // log extra debug info
            LOG.error("SSLPeerUnverifiedException exception.\n"
                    + "Will also call LogDebugInfoCallback to retrieve connection debug info.", ex);

            // create clear exception message
            throw new FedmonWebApiClientException("The server certificate for '" + httpSend.getURI() + "' could not be verified. "
                    + "Error message \"" + ex.getMessage() + "\". "
                    + "Possible causes:\n"
                    + "  - The server's self-signed certificate is not in our trust store. \n"
                    + "  - The server's certificate \"CN\" field is not the server hostname or a known alias. \n"
                    + "  - The server is not accepting our client login certificate+key pair (perhaps is is not federated with our \"login provider\"). \n"
                    + "  - If the server's certificate is not self signed, we might not have the root certificate of the trust chain in our trust store.",
                    ex);
        }
        catch (SSLException ex) {
            // SSLPeerUnverifiedException is a subclass of SSLException and is caught first;
            // SSLException and ClientProtocolException are in turn subclasses of IOException, so
            // this catch order is needed for each handler to be reached.
            throw new FedmonWebApiClientException("SSLException: " + ex.getMessage(), ex);
        }
        catch (ClientProtocolException ex) {
            throw new FedmonWebApiClientException("ClientProtocolException: " + ex.getMessage(), ex);
        }
        catch (IOException ex) {
            throw new FedmonWebApiClientException("IOException: " + ex.getMessage(), ex);
        }
        finally {
            // Shuts down on every exit but the 2xx one; on the 2xx path the block below reads the
            // body and then shuts down itself.
            if (!replyPending)
                httpClient.getConnectionManager().shutdown();
        }

        if (response != null) {
            try {
                InputStream replyContent = null;
                String replyString = null;
                if (response != null) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        replyContent = entity.getContent();
                        if (replyContent != null) {
                            try {
                                // The body is read as UTF-8 text; the stream close is wrapped so
                                // that an error while closing does not replace the result.
                                replyString = IOUtils.streamToString(replyContent, "UTF-8");
                            }
                            finally {
                                try {
                                    replyContent.close();
                                }
                                catch (IOException e) {
                                }
                            }
                        }
                    }
                }


                // noData is true only when there was no entity or content stream; an empty body
                // still counts as data.
                return new ServerResponse(response.getStatusLine().getStatusCode(), (replyString == null), replyString);
            }
            catch (IOException e) {
                // A read failure while consuming a 2xx body is logged and wrapped; the finally
                // block below still shuts the client down.
                LOG.error("Error consuming reply content");
                throw new FedmonWebApiClientException("Error consuming reply content", e);
            }
            finally {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return null;
    }

    private static <T> T processResultHelper(ServerResponse serverResponse, Class<T> resClass) throws FedmonWebApiClientException {
        // 404 maps to null; other replies are parsed as one JSON object of resClass, and a parse
        // failure throws with the raw reply.
        if (serverResponse.is404())
            return null;
        try {
            T res = MAPPER.readValue(serverResponse.getJsonReply(), resClass);
            return res;
        }
        catch (IOException ex) {
            throw new FedmonWebApiClientException("Json parse exception fetching " + resClass.getName() + ". reply: " + serverResponse.getJsonReply(), ex);
        }
    }

    private static <T> Optional<T> processOptionalResultHelper(ServerResponse serverResponse, Class<T> resClass) throws FedmonWebApiClientException {
        // 404 maps to Optional.empty(); otherwise the reply is parsed, and Optional.of requires
        // the parsed value to be non-null.
        if (serverResponse.is404())
            return Optional.empty();
        try {
            T res = MAPPER.readValue(serverResponse.getJsonReply(), resClass);
            return Optional.of(res);
        }
        catch (IOException ex) {
            throw new FedmonWebApiClientException("Json parse exception fetching " + resClass.getName() + ". reply: " + serverResponse.getJsonReply(), ex);
        }
    }

    private static <T> List<T> processListResultHelper(ServerResponse serverResponse, Class<T> resClass) throws FedmonWebApiClientException {
        try {
            // A collection type is built from resClass so that the elements become resClass
            // instances rather than generic maps, which a plain List.class would give because of
            // type erasure.
            List<T> res = MAPPER.readValue(serverResponse.getJsonReply(), MAPPER.getTypeFactory().constructCollectionType(List.class, resClass));
            return res;
        }
        catch (IOException ex) {
            throw new FedmonWebApiClientException("Json parse exception fetching List of " + resClass.getName() + ". reply: " + serverResponse.getJsonReply(), ex);
        }
    }

}
