/*
 * Implements a typed client for a JSON-over-HTTP backend, turning get, search, create, update and
 * delete calls on model objects into GET, POST, PUT and DELETE requests. Each public method gets a
 * URIBuilder for the object class from the config, adds any query parameters, and passes the built
 * URI (plus an optional body) to contactServer. contactServer builds a fresh HTTP or HTTPS
 * connection, sends the request, reports the call to the configured logger, and returns a
 * ServerResponse with the status code and reply text. The caller then runs the throwIf checks it
 * needs, in its chosen order, before handing the response to one of three parse helpers. State
 * shared across calls is limited to the static, pre-configured Jackson mapper and the connection
 * builder factory.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.client;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FedmonApiCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Log;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceMapping;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfo;
import be.zalbera.ilabt.jfed.log.ApiCallDetails;
import be.zalbera.ilabt.jfed.lowlevel.ApiCallReply;
import be.zalbera.ilabt.jfed.lowlevel.GeniResponseCode;
import be.zalbera.ilabt.jfed.lowlevel.HttpCallDetails;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.connection.BasicConnectionBuilderFactory;
import be.zalbera.ilabt.jfed.lowlevel.connection.ConnectionBuilder;
import be.zalbera.ilabt.jfed.lowlevel.connection.HttpConnection;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.util.IOUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.ByteStreams;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Does JSON HTTP requests to call the backend.
 */
public class FedmonWebApiClientDirect implements FedmonWebApiClient {
    private static final Logger LOG = LoggerFactory.getLogger(FedmonWebApiClientDirect.class);

    /**
     * Shared by every instance and call, for both writing request bodies and reading replies; the
     * static block below configures it before the class is first used.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    static {
        // Reply properties that have no matching field are skipped instead of failing the parse,
        // so extra fields in a server reply do not break deserialization.
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Source of the per-class URI builders, the trust store, the optional client key and
     * certificate chain, and the call logger used by logFedmonReply.
     */
    private final FedmonWebApiClientConfig config;
    /**
     * Each contactServer call asks this factory for a new ConnectionBuilder, so no connection
     * object is reused between requests.
     */
    private final BasicConnectionBuilderFactory connectionBuilderFactory = new BasicConnectionBuilderFactory();

    public FedmonWebApiClientDirect(FedmonWebApiClientConfig config) {
        this.config = config;
    }

    /**
     * The target class is derived from the URI itself, and the unchecked cast means a URI that
     * maps to a different class than the caller's T fails only later, when the caller uses the
     * result. A 404 becomes an empty Optional, and any other non-2xx code throws.
     */
    @Override
    public <I, T extends FedmonApiCommon.FedmonFullObject<I>> Optional<T> getByUri(URI uri) throws FedmonWebApiClientException {
        @SuppressWarnings("unchecked")
        Class<T> objectClass = (Class<T>) FedmonApiCommon.getObjectClassFromUri(uri);

        // Casting null to HttpEntity selects the entity overload of contactServer; a bare null
        // would match both the String and the HttpEntity overloads and would not compile.
        ServerResponse serverResponse = contactServer(uri, (HttpEntity) null, HttpMethod.GET, null, null);
        // This must run before processOptionalResultHelper, which only special-cases 404 and
        // otherwise parses the body as JSON.
        serverResponse.throwIfNotOkOr404();

        return processOptionalResultHelper(serverResponse, objectClass);
    }

    /**
     * The id becomes the last path segment of the class's URI, and embed=true is added only when
     * linked objects are requested inline. A 404 gives an empty Optional; other error codes throw.
     */
    @Override
    public <I, T extends FedmonApiCommon.FedmonFullObject<I>> java.util.Optional<T> getById(final Class<T> objectClass, final I id, boolean withEmbeddedLinkObjects) throws FedmonWebApiClientException {
        assert objectClass != null;
        assert id != null;

        // String concatenation turns any id type into its text form, so an Integer 42 becomes the
        // segment "42".
        URIBuilder builder = config.getUriBuilder(objectClass, "" + id, false);
        if (withEmbeddedLinkObjects)
            builder.addParameter("embed", "true");

        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);
        serverResponse.throwIfNotOkOr404();

        return processOptionalResultHelper(serverResponse, objectClass);
    }

    /**
     * The filter's parameters are added after the optional embed parameter, and the reply body
     * must be a JSON array of the filter's object class.
     */
    @Override
    public <I, T extends FedmonApiCommon.FedmonFullObject<I>> java.util.List<T> search(FedmonFilter<I, T> filter, boolean withEmbeddedLinkObjects) throws FedmonWebApiClientException {
        assert filter != null;

        Class<T> objectClass = filter.getObjectClass();
        URIBuilder builder = config.getUriBuilder(objectClass, false);
        if (withEmbeddedLinkObjects)
            builder.addParameter("embed", "true");
        // addToUriParameters may return a different builder, so its result replaces the local
        // variable instead of being discarded.
        builder = filter.addToUriParameters(builder);
        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);
        // contactServer marks every non-2xx reply as having no data, so for error codes this first
        // check is the one that throws, and its message still carries the code and reason phrase.
        serverResponse.throwIfNoData();
        serverResponse.throwIf404();
        serverResponse.throwIfNotOk();
        return processListResultHelper(serverResponse, objectClass);
    }

    /**
     * Builds a HashMap keyed by each object's getId(). If two objects share an id, the one later
     * in the server's list replaces the earlier one, and the map keeps no order.
     */
    @Override
    public <I, T extends FedmonApiCommon.FedmonFullObject<I>> java.util.Map<I, T> getAllIndexedById(final Class<T> objectClass, boolean withEmbeddedLinkObjects) throws FedmonWebApiClientException {
        List<T> all = getAll(objectClass, withEmbeddedLinkObjects);
        Map<I, T> res = new HashMap<>();
        for (T r : all) {
            //noinspection unchecked
            res.put(r.getId(), r);
        }
        return res;
    }

    /**
     * Fetches the whole collection for the class in a single GET. Unlike search and getById, the
     * bound here is only FedmonBasicObject, so it also serves classes without a typed id.
     */
    @Override
    public <T extends FedmonApiCommon.FedmonBasicObject> java.util.List<T> getAll(final Class<T> objectClass, boolean withEmbeddedLinkObjects) throws FedmonWebApiClientException {
        URIBuilder builder = config.getUriBuilder(objectClass, true);
        if (withEmbeddedLinkObjects)
            builder.addParameter("embed", "true");

        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);
        serverResponse.throwIfNoData();
        serverResponse.throwIf404();
        serverResponse.throwIfNotOk();
        List<T> all = processListResultHelper(serverResponse, objectClass);

        return all;
    }

    /**
     * Serializes a minimized form of the object and POSTs it to the collection URI. The object the
     * server sends back is returned, and it is expected to carry the id the server assigned.
     */
    @Override
    public <I, T extends FedmonApiCommon.FedmonFullObject<I>> T create(T object) throws FedmonWebApiClientException {
        assert object != null;
        @SuppressWarnings("unchecked")
        Class<T> objectClass = (Class<T>) object.getClass();
        // The JSON body is built from the minimized object made by this builder, not from the
        // argument itself.
        FedmonApiCommon.FedmonFullObjectBuilder<I, T> builder = FedmonApiCommon.createBuilderCopy(object);
        final T minimized;
        // Testbed gets FULL_NO_CHILDREN_PARENT_ID_ONLY. Every other class gets FULL_WITH_LINK_IDS,
        // so the choice is made by exact class equality, and a subclass of Testbed takes the
        // second branch.
        if (objectClass.equals(Testbed.class))
            minimized = builder.createMinimized(FedmonApiCommon.Minimization.FULL_NO_CHILDREN_PARENT_ID_ONLY);
        else
            minimized = builder.createMinimized(FedmonApiCommon.Minimization.FULL_WITH_LINK_IDS);

        final String jsonData;
        try {
            jsonData = MAPPER.writer().writeValueAsString(minimized);
        } catch (JsonProcessingException e) {
            throw new FedmonWebApiClientException("Error converting testbed to JSON", e);
        }

        ServerResponse serverResponse = contactServer(config.getUriBuilder(objectClass, false), jsonData, HttpMethod.POST);
        // Here the status check runs before the data check, so an error reply fails with the
        // unexpected-code message rather than the no-data message.
        serverResponse.throwIfNotOk();
        serverResponse.throwIfNoData();

        // processResultHelper returns null only on 404, which throwIfNotOk has already excluded; a
        // null can still come back when the body is the JSON literal null, and the check below
        // rejects that.
        T reply = processResultHelper(serverResponse, objectClass);

        if (reply == null)
            throw new FedmonWebApiClientException("Got no reply on POST Testbed");
        // The id check is an assert, so it has effect only when the JVM runs with assertions
        // enabled.
        assert reply.getId() != null;
        return reply;
    }

    /**
     * Uses the same minimization choice as create, but PUTs to the object's own URI (its id as
     * path segment) and returns the server's reply as the updated object.
     */
    @Override
    public <I, T extends FedmonApiCommon.FedmonFullObject<I>> T update(T object) throws FedmonWebApiClientException {
        assert object != null;
        assert object.getId() != null;
        @SuppressWarnings("unchecked")
        Class<T> objectClass = (Class<T>) object.getClass();
        FedmonApiCommon.FedmonFullObjectBuilder<I, T> builder = FedmonApiCommon.createBuilderCopy(object);
        final T minimized;
        if (objectClass.equals(Testbed.class))
            minimized = builder.createMinimized(FedmonApiCommon.Minimization.FULL_NO_CHILDREN_PARENT_ID_ONLY);
        else
            minimized = builder.createMinimized(FedmonApiCommon.Minimization.FULL_WITH_LINK_IDS);

        final String jsonData;
        try {
            jsonData = MAPPER.writer().writeValueAsString(minimized);
        } catch (JsonProcessingException e) {
            throw new FedmonWebApiClientException("Error converting testbed to JSON", e);
        }

        // object.getId() + "" gives the path segment, so an object with id 7 is PUT to the class
        // URI extended with "7".
        ServerResponse serverResponse = contactServer(config.getUriBuilder(objectClass, object.getId() + "", false), jsonData, HttpMethod.PUT);
        serverResponse.throwIfNotOk();
        serverResponse.throwIfNoData();

        return processResultHelper(serverResponse, objectClass);
    }

    /**
     * Only the object's class and id are used; the rest of its fields are ignored. Success needs a
     * 2xx code and a reply with no entity, because any body text read by contactServer counts as
     * data and makes throwIfData throw.
     */
    @Override
    public <I, T extends FedmonApiCommon.FedmonFullObject<I>> void delete(T object) throws FedmonWebApiClientException {
        assert object != null;
        assert object.getId() != null;
        @SuppressWarnings("unchecked")
        Class<T> objectClass = (Class<T>) object.getClass();

        URIBuilder builder = config.getUriBuilder(objectClass, "" + object.getId(), false);

        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.DELETE);
        serverResponse.throwIfNotOk();
        serverResponse.throwIfData();
    }

    /**
     * Same request as delete, but from a class and id. There is no null check, so a null id is
     * concatenated into the path segment "null".
     */
    @Override
    public <I, T extends FedmonApiCommon.FedmonFullObject<I>> void deleteById(Class<T> objectClass, I id) throws FedmonWebApiClientException {
        URIBuilder builder = config.getUriBuilder(objectClass, "" + id, false);

        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.DELETE);
        serverResponse.throwIfNotOk();
        serverResponse.throwIfData();
    }

    /**
     * Sends DELETE to an absolute URI such as a link held by another object, with the same
     * 2xx-and-no-body rule as delete.
     */
    @Override
    public void deleteByUri(URI uri) throws FedmonWebApiClientException {
        ServerResponse serverResponse = contactServer(uri, (HttpEntity) null, HttpMethod.DELETE, null, null);
        serverResponse.throwIfNotOk();
        serverResponse.throwIfData();
    }

    /**
     * POSTs with no body; everything the server needs goes into query parameters. The filter's
     * parameters are added first, then maxCount and runInfo, so maxCount 5 is sent as maxCount=5.
     * The reply must be a JSON array of Task objects.
     */
    @Override
    public Collection<Task> createTasks(int maxCount, String runInfo, TestInstanceFilter filter) throws FedmonWebApiClientException {
        URIBuilder builder = config.getUriBuilder(Task.class, false);
        if (filter != null)
            builder = filter.addToUriParameters(builder);
        builder = builder.addParameter("maxCount", maxCount + "");
        builder = builder.addParameter("runInfo", runInfo);

        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.POST);
        serverResponse.throwIfNoData();
        serverResponse.throwIf404();
        serverResponse.throwIfNotOk();
        return processListResultHelper(serverResponse, Task.class);
    }

    /**
     * Like createTasks but aimed at one test instance: testinstanceid, stresstestCount and runInfo
     * go in the query string of a bodyless POST, and the reply is parsed as a list of Task.
     */
    @Override
    public Collection<Task> createStressTestTasks(int stresstestCount, int testInstanceId, String runInfo) throws FedmonWebApiClientException {
        URIBuilder builder = config.getUriBuilder(Task.class, false);
        builder = builder.addParameter("testinstanceid", testInstanceId + "");
        builder = builder.addParameter("stresstestCount", stresstestCount + "");
        builder = builder.addParameter("runInfo", runInfo);

        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.POST);
        serverResponse.throwIfNoData();
        serverResponse.throwIf404();
        serverResponse.throwIfNotOk();
        return processListResultHelper(serverResponse, Task.class);
    }

    /**
     * GETs the Admin resource with an empty id segment. A 404 fails in throwIfNotOk before
     * parsing, so a null result can come only from a JSON null body.
     */
    @Override
    public Admin getAdminConfig() throws FedmonWebApiClientException {
        URIBuilder builder = config.getUriBuilder(Admin.class, "", true);
        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);
        serverResponse.throwIfNotOk();
        return processResultHelper(serverResponse, Admin.class);
    }

    /**
     * Each entry of the user info's parameter map becomes a query parameter whose value is text
     * from String concatenation, so an entry with value 3 is sent as "3" and a null value as
     * "null".
     */
    @Override
    public JFedExperimenterGuiConfig getJFedExperimenterGuiConfig(UserInfo userInfo) throws FedmonWebApiClientException {
        Map<String, Object> queryParameters = userInfo.getQueryParameters();

        URIBuilder builder = config.getUriBuilder(JFedExperimenterGuiConfig.class, "", true);
        for (Map.Entry<String, Object> e : queryParameters.entrySet())
            builder.addParameter(e.getKey(), e.getValue() + "");

        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);
        serverResponse.throwIfNotOk();
        return processResultHelper(serverResponse, JFedExperimenterGuiConfig.class);
    }

    /**
     * The body is assembled by hand. For key k and value true it is { "k" : true }. The key is
     * inserted verbatim, so it must not contain quotes or other characters that need JSON
     * escaping. The server must answer with a 2xx and no body.
     */
    @Override
    public void changeAdminKeyValue(String key, boolean value) throws FedmonWebApiClientException {
        final String jsonData = "{ \"" + key + "\" : " + value + " }";

        ServerResponse serverResponse = contactServer(config.getUriBuilder(Admin.class, false), jsonData, HttpMethod.PUT);
        serverResponse.throwIfNotOk();
        serverResponse.throwIfData();
    }

    /**
     * Unlike create, the mapping is serialized whole, with no minimization step, and the server
     * must reply 2xx with no body.
     */
    @Override
    public void createResourceMapping(ResourceMapping mapping) throws FedmonWebApiClientException {
        final String jsonData;
        try {
            jsonData = MAPPER.writer().writeValueAsString(mapping);
        } catch (JsonProcessingException e) {
            throw new FedmonWebApiClientException("Error converting ResourceMapping to JSON", e);
        }

        ServerResponse serverResponse = contactServer(config.getUriBuilder(ResourceMapping.class, false), jsonData, HttpMethod.POST);
        serverResponse.throwIfNotOk();
        serverResponse.throwIfData();
    }

    @Override
    public void deleteResourceMapping(ResourceMapping mapping) throws FedmonWebApiClientException {
        // The mapping has no single id; its three ids are joined with slashes into one id
        // argument, so resource 1, class 2 and config set 3 give the path "1/2/3".
        ServerResponse serverResponse = contactServer(
                config.getUriBuilder(ResourceMapping.class,
                        mapping.getResourceId() + "/" + mapping.getResourceClassId() + "/" + mapping.getConfigSetId(),
                        false),
                        null,
                HttpMethod.DELETE);
        serverResponse.throwIfNotOk();
        serverResponse.throwIfData();
    }

    /**
     * Looks up one glimpse by server id. A 404 yields an empty Optional rather than an exception.
     */
    @Override
    public Optional<ServerGlimpse> getServerGlimpseByServerId(Integer serverId) throws FedmonWebApiClientException {
        assert serverId != null;

        URIBuilder builder = config.getUriBuilder(ServerGlimpse.class, "" + serverId, true);

        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);
        serverResponse.throwIfNotOkOr404();

        return processOptionalResultHelper(serverResponse, ServerGlimpse.class);
    }

    /**
     * PUTs the whole glimpse to the URI of its server id, whether or not one exists yet, and
     * returns the object the server sends back, which must be a non-empty 2xx reply.
     */
    @Override
    public ServerGlimpse upsert(ServerGlimpse serverGlimpse) throws FedmonWebApiClientException {
        assert serverGlimpse != null : "serverGlimpse is null";
        assert serverGlimpse.getServerId() != null : "serverGlimpse has no serverId";

        final String jsonData;
        try {
            jsonData = MAPPER.writer().writeValueAsString(serverGlimpse);
        } catch (JsonProcessingException e) {
            throw new FedmonWebApiClientException("Error converting ServerGlimpse to JSON", e);
        }

        ServerResponse serverResponse = contactServer(config.getUriBuilder(ServerGlimpse.class, serverGlimpse.getServerId() + "", false), jsonData, HttpMethod.PUT);
        serverResponse.throwIfNotOk();
        serverResponse.throwIfNoData();
        return processResultHelper(serverResponse, ServerGlimpse.class);
    }

    /**
     * Same 404-to-empty pattern as getServerGlimpseByServerId, keyed by test instance id.
     */
    @Override
    public Optional<TestInstanceStatistics> getTestInstanceStatisticsByTestInstanceId(Integer testInstanceId) throws FedmonWebApiClientException {
        assert testInstanceId != null;

        URIBuilder builder = config.getUriBuilder(TestInstanceStatistics.class, "" + testInstanceId, false);

        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);
        serverResponse.throwIfNotOkOr404();

        return processOptionalResultHelper(serverResponse, TestInstanceStatistics.class);
    }

    /**
     * The filter's parameters narrow the statistics collection, and the reply must be a JSON
     * array.
     */
    @Override
    public List<TestInstanceStatistics> searchTestInstanceStatistics(TestInstanceFilter testInstanceFilter) throws FedmonWebApiClientException {
        assert testInstanceFilter != null;

        URIBuilder builder = config.getUriBuilder(TestInstanceStatistics.class, false);
        builder = testInstanceFilter.addToUriParameters(builder);

        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);
        serverResponse.throwIfNoData();
        serverResponse.throwIf404();
        serverResponse.throwIfNotOk();
        return processListResultHelper(serverResponse, TestInstanceStatistics.class);
    }

    /**
     * Fetches log content as raw text. The body string is returned unparsed, and the accept header
     * is the log's own media type instead of application/json.
     */
    @Override
    public String getStringContent(Log log) throws FedmonWebApiClientException {
        URI contentUri = log.getContent();
        if (contentUri == null)
            throw new IllegalArgumentException("The provided log does not have content URI information. The server should not have given you such Log.");
        assert !log.getMediaType().equals(Log.LogMediaType.BINARY);
        ServerResponse serverResponse = contactServer(contentUri, (HttpEntity) null, HttpMethod.GET, null, log.getMediaType().getHttpMediaTypeString());
        serverResponse.throwIfNotOk();
        // The body text of a 2xx reply, or null when the reply had no entity.
        return serverResponse.getJsonReply();
    }

    /**
     * Passes a BinaryResponseHandler so the reply is captured as bytes. The ServerResponse it
     * yields carries no text, only the status and whether any bytes arrived.
     */
    @Override
    public byte[] getBinaryContent(Log log) throws FedmonWebApiClientException {
        URI contentUri = log.getContent();
        if (contentUri == null)
            throw new IllegalArgumentException("The provided log does not have content URI information. The server should not have given you such Log.");
        assert log.getMediaType().equals(Log.LogMediaType.BINARY);
        // A new handler per call: it keeps the bytes in a field, so sharing one across calls would
        // mix up their data.
        BinaryResponseHandler binaryResponseHandler = new BinaryResponseHandler();
        ServerResponse serverResponse = contactServer(contentUri, (HttpEntity) null, HttpMethod.GET, binaryResponseHandler, log.getMediaType().getHttpMediaTypeString());
        serverResponse.throwIfNotOk();
        // An empty byte array counts as no data, just like a missing entity or a read failure, so
        // all three throw here.
        serverResponse.throwIfNoData();
        // The bytes come from the handler instance, not from serverResponse, which holds only the
        // status and the no-data flag.
        return binaryResponseHandler.getData();
    }

    /**
     * Validates the log before sending: it needs a content URI and a non-binary media type,
     * checked in that order. The content is then POSTed to that URI and the server must answer 2xx
     * with no body. A null content sends a POST with no entity.
     */
    @Override
    public void appendStringContent(final Log log, final String content, boolean complete) throws FedmonWebApiClientException {
        URI contentUri = log.getContent();
        if (contentUri == null)
            throw new IllegalArgumentException("The provided log does not have content URI information. The server should not have given you such Log.");
        if (log.getMediaType() == null)
            throw new IllegalArgumentException("The provided log does not have content mediaType information. The server should not have given you such Log.");
        if (log.getMediaType().equals(Log.LogMediaType.BINARY))
            throw new IllegalArgumentException("You can not send String content to a binary Log");

        // For a media type string of text/plain, the entity's Content-Type becomes text/plain with
        // charset UTF-8.
        StringEntity stringEntity = content == null ? null : new StringEntity(content, ContentType.create(log.getMediaType().getHttpMediaTypeString(), "UTF-8"));

        ServerResponse serverResponse = contactServer(contentUri, stringEntity, HttpMethod.POST, null, null);
        serverResponse.throwIfNotOk();
        serverResponse.throwIfData();
    }

    /**
     * Mirror of appendStringContent for binary logs: the media type must be exactly BINARY, and
     * the bytes are sent with that media type and no charset.
     */
    @Override
    public void appendBinaryContent(final Log log, final byte[] content, boolean complete) throws FedmonWebApiClientException {
        URI contentUri = log.getContent();
        if (contentUri == null)
            throw new IllegalArgumentException("The provided log does not have content URI information. The server should not have given you such Log.");
        if (log.getMediaType() == null)
            throw new IllegalArgumentException("The provided log does not have content mediaType information. The server should not have given you such Log.");
        if (!log.getMediaType().equals(Log.LogMediaType.BINARY))
            throw new IllegalArgumentException("You can not send binary content to a " + log.getMediaType() + " Log");



        ByteArrayEntity binaryEntity = content == null ? null : new ByteArrayEntity(content, ContentType.create(log.getMediaType().getHttpMediaTypeString()));

        ServerResponse serverResponse = contactServer(contentUri, binaryEntity, HttpMethod.POST, null, null);
        serverResponse.throwIfNotOk();
        serverResponse.throwIfData();
    }

    // **************************************************************************

    private static class ServerResponse {
        /**
         * Holds one reply's outcome: the status code, a text that is the body on 2xx, the reason
         * phrase on other codes, or null from the binary handler, and a separate no-data flag. The
         * throwIf methods let each caller choose which outcomes are failures.
         */
        private final int httpCode;
        private final String jsonReplyOrErrorMessage;
        /**
         * Set apart from the text: error replies have noData true even though the text holds their
         * reason phrase.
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
            // Only codes from 200 to 299 count, so 204 passes and 301 or 404 does not.
            return httpCode >= 200 && httpCode < 300;
        }

        public boolean hasData() { //but if 404 -> will give false...
            return !noData;
        }
        public boolean hasNoData() {
            return noData;
        }

        public String getJsonReply() {
            return jsonReplyOrErrorMessage;
        }

        /**
         * Used after calls whose success reply is meant to be empty, such as deletes and appends.
         */
        public void throwIfData() throws FedmonWebApiClientException {
            if (hasData())
                throw new FedmonWebApiClientException("HTTP request unexpectedly returned data");
        }

        /**
         * Appends the code and, when present, the text, so an error reply caught here still shows
         * its reason phrase.
         */
        public void throwIfNoData() throws FedmonWebApiClientException {
            if (hasNoData())
                throw new FedmonWebApiClientException("HTTP request unexpectedly returned no data. code=" + httpCode + (jsonReplyOrErrorMessage == null ? "" : " msg=" + jsonReplyOrErrorMessage));
        }

        public void throwIf404() throws FedmonWebApiClientException {
            if (is404())
                throw new FedmonWebApiClientException("HTTP request returned unexpected 404 (" + httpCode + ")" + " code=" + httpCode + (jsonReplyOrErrorMessage == null ? "" : " msg=" + jsonReplyOrErrorMessage));
        }

        public void throwIfNotOk() throws FedmonWebApiClientException {
            if (!isOk()) {
                throw new FedmonWebApiClientException(
                        "HTTP request returned unexpected code. code=" + httpCode + (jsonReplyOrErrorMessage != null ? (" message=" + jsonReplyOrErrorMessage) : ""));
            }
        }

        /**
         * Lets 404 through so processOptionalResultHelper can turn it into an empty Optional. For
         * example 500 throws, while 404 and 200 pass.
         */
        public void throwIfNotOkOr404() throws FedmonWebApiClientException {
            if (!is404()) // 404 is ok in this case: Optional will be empty.
                if (!isOk()) {
                    throw new FedmonWebApiClientException(
                            "HTTP request returned unexpected code.  code=" + httpCode + (jsonReplyOrErrorMessage == null ? "" : " msg=" + jsonReplyOrErrorMessage));
                }
        }
    }


    private enum HttpMethod {
        GET,
        DELETE,
        POST,
        PUT
    }

    /**
     * Builds the URI and sends jsonData, if any, as an application/json body. A URISyntaxException
     * from the builder is wrapped in the client's own exception type.
     */
    private ServerResponse contactServer(final URIBuilder builder, String jsonData, HttpMethod httpMethod) throws FedmonWebApiClientException {
        try {
            final URI uri = builder.build();
            return contactServer(uri, jsonData, httpMethod, null, null);
        } catch (URISyntaxException e) {
            throw new FedmonWebApiClientException("Error constructing URI", e);
        }
    }

    /**
     * Lets a caller take over reading the reply instead of the default UTF-8 string read.
     * contactServer calls it only after confirming a 2xx status.
     */
    private interface ResponseHandler {
        ServerResponse handleOkResponse(HttpResponse response);
    }

    /**
     * Stateful and single-use: handleOkResponse stores the bytes, and the caller reads them
     * through getData once contactServer returns.
     */
    private static class BinaryResponseHandler implements ResponseHandler {
        private byte[] data = null;

        @Override
        public ServerResponse handleOkResponse(HttpResponse response) {
            assert response != null;
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // try-with-resources closes the stream whether the read succeeds or fails.
                try (InputStream replyContent = entity.getContent()) {
                    data = ByteStreams.toByteArray(replyContent);
                } catch (IOException e) {
                    // A read failure is logged and leaves data null, which the returned
                    // ServerResponse reports as no data instead of raising an exception here.
                    data = null;
                    LOG.error("Error reading server response", e);
                }
            } else {
                LOG.debug("No response entity -> no data");
                data = null;
            }
            // Text is null because the bytes stay in the handler. For example, a 2xx with 0 bytes
            // gives noData true.
            return new ServerResponse(response.getStatusLine().getStatusCode(), data == null || data.length == 0, null);
        }

        public byte[] getData() {
            return data;
        }
    }

    /**
     * Wraps non-null JSON text in a UTF-8 application/json entity; a null jsonData sends no entity
     * at all.
     */
    private ServerResponse contactServer(URI uri, String jsonData, HttpMethod httpMethod, ResponseHandler alternateResponseHandler, String alternateAcceptHeader) throws FedmonWebApiClientException {
        final StringEntity myEntity = jsonData == null ? null : new StringEntity(jsonData, ContentType.create("application/json", "UTF-8"));
        return contactServer(uri, myEntity, httpMethod, alternateResponseHandler, alternateAcceptHeader);
    }

    /**
     * Builds a new connection for the URI, sends one request, and turns the outcome into a
     * ServerResponse or an exception. Start and stop time, headers and content go into the call
     * details, which are passed to logFedmonReply on every path that returns or throws after the
     * request is built. Non-2xx replies return without reading the body; 2xx replies go to the
     * alternate handler or are read as UTF-8 text.
     */
    private ServerResponse contactServer(URI uri, HttpEntity dataEntity, HttpMethod httpMethod, ResponseHandler alternateResponseHandler, String alternateAcceptHeader) throws FedmonWebApiClientException {
        MutableHttpCallDetails mutableHttpCallDetails = new MutableHttpCallDetails();
        mutableHttpCallDetails.setServerUrl(uri.toASCIIString());

        ConnectionBuilder connectionBuilder = connectionBuilderFactory.createConnectionBuilder();
        final HttpConnection con;
        try {
            connectionBuilder.setUrl(uri.toURL());
            // Scheme names are compared exactly, so only lowercase "http" and "https" are accepted
            // and any other scheme ends in the unsupported-scheme exception.
            if(uri.getScheme().equals("http")) {
                connectionBuilder.useHttp();
                connectionBuilder.useNoAuthentication();
            } else if(uri.getScheme().equals("https")) {
                // Server certificates are checked against the configured trust store.
                connectionBuilder.useHttps(config.getTrustStore(), null);
                // A client certificate is used only if the private key is present and the chain is
                // non-null and non-empty; otherwise the TLS connection is made without one.
                if(config.getUserPrivateKey() != null && config.getUserCertificateChain() != null && !config.getUserCertificateChain().isEmpty()) {
                    connectionBuilder.useSslClientAuthentication(config.getUserCertificateChain(), config.getUserPrivateKey());
                } else {
                    connectionBuilder.useNoAuthentication();// attempt to do SSL with no client certificate.
                }
            } else {
                throw new FedmonWebApiClientException("Unsupported scheme \"" + uri.getScheme() + "\" in URI \"" + uri.toASCIIString() + "\"");
            }
            connectionBuilder.setDebugInfo(new JFedConnection.DebugInfo(null, null)); // no service or server
            // Fixed for every request: server certificates are not all accepted, and no proxy is
            // set.
            connectionBuilder.setHackAllowAllServerCertificates(false);
            connectionBuilder.setProxy(null, false);
            con = connectionBuilder.buildHttpConnection();
            mutableHttpCallDetails.setConnection(con);
            mutableHttpCallDetails.setConnectionConfig(con.getConnectionConfig());
            assert con != null;
        } catch (JFedException e) {
            throw new FedmonWebApiClientException("Problem creating connection", e);
        } catch
                (MalformedURLException e) {
            throw new FedmonWebApiClientException("MalformedURLException for \"" + uri.toASCIIString() + "\"", e);
        }
        // The HttpClient comes from the connection, so it carries that connection's TLS and
        // authentication settings.
        final HttpClient httpClient = con.getHttpClient();

        final HttpRequestBase httpSend;
        // POST and PUT attach the entity when there is one. DELETE and GET never send a body, so
        // an entity passed with them is dropped. Only GET sets an accept header.
        switch (httpMethod) {
            case POST:{
                final HttpPost httpPost = new HttpPost(uri);
                httpSend = httpPost;
                if (dataEntity != null)
                    httpPost.setEntity(dataEntity);
                break;
            }
            case PUT:{
                final HttpPut httpPut = new HttpPut(uri);
                httpSend = httpPut;
                if (dataEntity != null)
                    httpPut.setEntity(dataEntity);
                break;
            }
            case DELETE:{
                httpSend = new HttpDelete(uri);
                // no data possible
                break;
            }
            case GET:{
                // The accept header is application/json unless the caller passes another, as
                // getStringContent and getBinaryContent do with the log's media type.
                httpSend = new HttpGet(uri);
                // no data possible
                httpSend.addHeader("accept", alternateAcceptHeader == null ? "application/json" : alternateAcceptHeader);
                break;
            }
            default:
                throw new FedmonWebApiClientException("Operation not supported: " + httpMethod);
        }

        // Headers are captured before execution, so for GET they include the accept header set
        // above.
        if (httpSend != null) { // extra info
            mutableHttpCallDetails.setRequestHttpHeaders(httpSend.getAllHeaders());
            mutableHttpCallDetails.setRequestHttpRequestLine(httpSend.getRequestLine());
        }

        HttpResponse response = null; // might come in handy in exception cleanup...
        try {
            if (LOG.isDebugEnabled())
                LOG.debug("contactServer(" + httpMethod + ") is sending " + (dataEntity == null ? "no content" : dataEntity.getContentLength() + " bytes"));

            mutableHttpCallDetails.setStartTime(new Date());
            // markInUse and the markNotInUse in the finally clause bracket only the execute call,
            // which runs before the body is read further down.
            con.markInUse();
            // The connection's own HttpContext is used when it has one.
            response = con.getHttpContext() != null ? httpClient.execute(httpSend, con.getHttpContext())
                    : httpClient.execute(httpSend);
            mutableHttpCallDetails.setStopTime(new Date());

            // The entity object itself is recorded, not a text copy of it.
            mutableHttpCallDetails.setRequestHttpContent(dataEntity); // Note: not really converting to JSON string...

            if (response != null) { // extra info
                mutableHttpCallDetails.setResultHttpHeaders(response.getAllHeaders());
                mutableHttpCallDetails.setResultHttpStatusLine(response.getStatusLine());
            }

            if (response.getStatusLine() == null) {
                mutableHttpCallDetails.setResultHttpContent(response == null ? null : response.getEntity());
                logFedmonReply(mutableHttpCallDetails, null, null, httpMethod.name(), con, null);
                throw new FedmonWebApiClientException("HTTP error: no response StatusLine");
            }
            // For a non-2xx code the body is not read. For example, a 404 with reason "Not Found"
            // becomes code 404, noData true and text "Not Found", and the caller's throwIf checks
            // decide what happens next.
            if (response.getStatusLine() != null && (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300)) {
                if (LOG.isDebugEnabled())
                    LOG.error("Call failed: Got HTTP " + response.getStatusLine().getStatusCode() + ": " + response.getStatusLine().getReasonPhrase());
                mutableHttpCallDetails.setRequestHttpContent(dataEntity);
                mutableHttpCallDetails.setResultHttpContent(response == null ? null : response.getEntity());
                logFedmonReply(mutableHttpCallDetails, null, null, httpMethod.name(), con, null);
                return new ServerResponse(
                        response.getStatusLine().getStatusCode(),
                        true,
                        response.getStatusLine().getReasonPhrase());
            }
        } catch (SSLPeerUnverifiedException ex) {
            // SSLPeerUnverifiedException is a subclass of SSLException, which is a subclass of
            // IOException, as is ClientProtocolException. The catch clauses must stay from most to
            // least specific, or the later ones would be unreachable and fail to compile.
            LOG.error("SSLPeerUnverifiedException exception.\nWill also call LogDebugInfoCallback to retrieve connection debug info.", ex);
            mutableHttpCallDetails.setStopTime(new Date());
            mutableHttpCallDetails.setRequestHttpContent(dataEntity);
            mutableHttpCallDetails.setResultHttpContent(response == null ? null : response.getEntity());
            logFedmonReply(mutableHttpCallDetails, null, null, httpMethod.name(), con, ex);
            throw new FedmonWebApiClientException("The server certificate for '" + httpSend.getURI() + "' could not be verified. " +
                    "Error message \"" + ex.getMessage() + "\". Possible causes:\n" +
                    "  - The server's self-signed certificate is not in our trust store. \n" +
                    "  - The server's certificate \"CN\" field is not the server hostname or a known alias. \n" +
                    "  - The server is not accepting our client login certificate+key pair (perhaps is is not federated with our \"login provider\"). \n" +
                    "  - If the server's certificate is not self signed, we might not have the root certificate of the trust chain in our trust store.",
                    ex);
        } catch (SSLException ex) {
            // Every transport failure follows the same steps: record the stop time and content,
            // log the call with the exception, then wrap it.
            mutableHttpCallDetails.setStopTime(new Date());
            mutableHttpCallDetails.setRequestHttpContent(dataEntity);
            mutableHttpCallDetails.setResultHttpContent(response == null ? null : response.getEntity());
            logFedmonReply(mutableHttpCallDetails, null, null, httpMethod.name(), con, ex);
            throw new FedmonWebApiClientException("SSLException: " + ex.getMessage(), ex);
        } catch (ClientProtocolException ex) {
            mutableHttpCallDetails.setStopTime(new Date());
            mutableHttpCallDetails.setRequestHttpContent(dataEntity);
            mutableHttpCallDetails.setResultHttpContent(response == null ? null : response.getEntity());
            logFedmonReply(mutableHttpCallDetails, null, null, httpMethod.name(), con, ex);
            throw new FedmonWebApiClientException("ClientProtocolException: " + ex.getMessage(), ex);
        } catch (IOException ex) {
            mutableHttpCallDetails.setStopTime(new Date());
            mutableHttpCallDetails.setRequestHttpContent(dataEntity);
            mutableHttpCallDetails.setResultHttpContent(response == null ? null : response.getEntity());
            logFedmonReply(mutableHttpCallDetails, null, null, httpMethod.name(), con, ex);
            throw new FedmonWebApiClientException("IOException: " + ex.getMessage(), ex);
        } finally {
            // Runs on success and on every exception path.
            con.markNotInUse();
        }

        // Reached only for a 2xx status, since every other status returned or threw above.
        if (response != null) {
            if (alternateResponseHandler != null) {
                ServerResponse res = alternateResponseHandler.handleOkResponse(response);
                mutableHttpCallDetails.setResultHttpContent(response.getEntity());
                // With the binary handler the reply text is null, so the logged call carries no
                // reply value object.
                logFedmonReply(mutableHttpCallDetails, res.getJsonReply(), null, httpMethod.name(), con, null);
                return res;
            } else {

                try {
                    // consume output
                    String replyString = null;
                    // replyString stays null when there is no entity or no content stream, and
                    // that null is what marks the response as having no data; any string that was
                    // read counts as data.
                    if(response != null) {
                        final HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            final InputStream replyContent = entity.getContent();
                            if (replyContent != null) {
                                try {
                                    replyString = IOUtils.streamToString(replyContent, "UTF-8");
                                } finally {
                                    try {
                                        // A failure while closing is ignored so that a body
                                        // already read is still returned.
                                        replyContent.close();
                                    } catch (IOException ex) {
                                        //   ignore closing exception
                                    }
                                }
                            }
                        }
                    }
                    mutableHttpCallDetails.setResultHttpContent(replyString);
                    logFedmonReply(mutableHttpCallDetails, replyString, null, httpMethod.name(), con, null);
                    // For example, a 200 with body [] gives code 200, noData false and text "[]".
                    return new ServerResponse(response.getStatusLine().getStatusCode(), replyString == null, replyString);

                } catch (IOException e) {
                    // consider as failure
                    LOG.error("Error consuming reply content");
                    mutableHttpCallDetails.setResultHttpContent(response.getEntity());
                    logFedmonReply(mutableHttpCallDetails, null, null, httpMethod.name(), con, e);
                    throw new FedmonWebApiClientException("Error consuming reply content", e);
                }
            }
        }
        return null;
    }

    /**
     * A 404 gives null without parsing. Any other reply text is parsed as one object of resClass,
     * and a parse failure is wrapped with the raw reply in the message.
     */
    private static <T> T processResultHelper(ServerResponse serverResponse, Class<T> resClass) throws FedmonWebApiClientException {
        if (serverResponse.is404())
            return null;

        try {
            T res = MAPPER.readValue(serverResponse.getJsonReply(), resClass);
            return res;
        } catch (IOException ex) {
            throw new FedmonWebApiClientException("Json parse exception fetching " + resClass.getName() + ". reply: " + serverResponse.getJsonReply(), ex);
        }
    }

    private static <T> Optional<T> processOptionalResultHelper(ServerResponse serverResponse, Class<T> resClass) throws FedmonWebApiClientException {
        // A 404 gives an empty Optional whatever the body held; any other response is parsed as
        // one object.
        if (serverResponse.is404())
            return Optional.<T>empty();

        try {
            final String jsonReply = serverResponse.getJsonReply();
            // Checked only when assertions are enabled; the message shows the code and no-data
            // flag to help tell why the text is missing.
            assert jsonReply != null : "JSON reply is unexpectedly null. code=" + serverResponse.getHttpCode() + " nodata=" + serverResponse.hasNoData();
            T res = MAPPER.readValue(jsonReply, resClass);
            return Optional.of(res);
        } catch (IOException ex) {
            throw new FedmonWebApiClientException("Json parse exception fetching " + resClass.getName() + ". reply: " + serverResponse.getJsonReply(), ex);
        }
    }

    /**
     * There is no 404 case here, so callers must reject 404 before calling. The target type is
     * built through the TypeFactory because List<T>.class cannot carry the element type past
     * erasure.
     */
    private static <T> List<T> processListResultHelper(ServerResponse serverResponse, Class<T> resClass) throws FedmonWebApiClientException {
        try {
            List<T> res = MAPPER.readValue(serverResponse.getJsonReply(), MAPPER.getTypeFactory().constructCollectionType(List.class, resClass));
            return res;
        } catch (IOException ex) {
            throw new FedmonWebApiClientException("Json parse exception fetching List of " + resClass.getName() + ". reply: " + serverResponse.getJsonReply(), ex);
        }
    }

    /**
     * Does nothing when the config has no logger. Otherwise it packs the connection, call details,
     * reply and exception into one ApiCallDetails and fires it. All callers in this class pass
     * null for javaMethodName and the HTTP method name, such as "GET", for apiMethodName.
     */
    protected void logFedmonReply(HttpCallDetails httpCallDetails,
                                 String replyValue,
                                 String javaMethodName,
                                 String apiMethodName,
                                 JFedConnection con,
                                 Exception exception) {
        if (config.getLogger() == null)
            return;

        // Service and its server are passed as null when the connection has no debug info.
        Service service = con.getDebugInfo() != null ? con.getDebugInfo().getService() : null;
        con.getServerUrl();
        String nsBinding = "Fedmon REST API";

        // The server URL comes from the call details when present, else from the connection
        // config. A reply object is built only for non-null reply text, so error and exception
        // calls are logged without one.
        ApiCallDetails res = new ApiCallDetails(
                service,
                service == null ? null : service.getServer(),
                con.getConnectionConfig(),
                httpCallDetails != null ? httpCallDetails.getServerUrl() : con.getConnectionConfig().getServerUrlString(),
                con.getConnectionId() + "",
                nsBinding,
                javaMethodName,
                apiMethodName,
                replyValue == null ? null : new FedmonReply<>(httpCallDetails, replyValue),
                httpCallDetails == null ? null : httpCallDetails.getRequestHttpRequestLine(),
                httpCallDetails == null ? null : httpCallDetails.getRequestHttpHeaders(),
                httpCallDetails == null ? null : httpCallDetails.getRequestHttpContent(),
                httpCallDetails == null ? null : httpCallDetails.getResultHttpStatusLine(),
                httpCallDetails == null ? null : httpCallDetails.getResultHttpHeaders(),
                httpCallDetails == null ? null : httpCallDetails.getResultHttpContent(),
                null, null, null,
                httpCallDetails == null ? null : httpCallDetails.getStartTime(),
                httpCallDetails == null ? null : httpCallDetails.getStopTime(),
                exception);
        config.getLogger().fireResult(res);
    }

    /**
     * Wraps logged reply text with its call details so log consumers can read it as an
     * ApiCallReply. The code and status line are copied from the call details at construction, so
     * the details must not be null. getOutput and getRawResult always return null.
     */
    public static class FedmonReply<T> implements ApiCallReply<T>
    {
        private T value;
        private HttpCallDetails httpCallDetails;
        private int httpCode;
        private String httpCodeDescription;
        private boolean busy;

        public FedmonReply(HttpCallDetails httpCallDetails, T value) {
            this.httpCallDetails = httpCallDetails;
            // Status code and status line are captured once, so later changes to the call details
            // do not alter this reply's code.
            httpCode = httpCallDetails.getResultHttpStatusCode();
            httpCodeDescription = httpCallDetails.getResultHttpStatusLine();
            this.value = value;
        }

        @Override
        public GeniResponseCode getGeniResponseCode() {
            // Maps the HTTP status onto the generic response code interface: 2xx is success, and
            // 500 or 503 is busy. For example, 503 is busy and not success, while 404 is neither.
            return new GeniResponseCode(){
                @Override
                public boolean isSuccess() {
                    return httpCode >= 200 && httpCode < 300;
                }
                @Override
                public boolean isBusy() {
                    return httpCode == 500 || httpCode == 503;
                }
                @Override
                public int getCode() {
                    return httpCode;
                }
                @Override
                public String getDescription() {
                    return httpCodeDescription;
                }
            };
        }

        @Override
        public T getValue() {
            return value;
        }

        @Override
        public String getOutput() {
            return null;
        }

        @Override
        public Object getRawResult() {
            return null;
        }

        public HttpCallDetails getHttpCallDetails() {
            return httpCallDetails;
        }


        @Override
        public String toString() {
            // Used for debug output, and prints the label RestReply followed by each field.
            return "RestReply{" +
                    "value=" + value +
                    ", httpCallDetails=" + httpCallDetails +
                    ", httpCode=" + httpCode +
                    ", httpCodeDescription='" + httpCodeDescription + '\'' +
                    ", busy=" + busy +
                    '}';
        }
    }
}
