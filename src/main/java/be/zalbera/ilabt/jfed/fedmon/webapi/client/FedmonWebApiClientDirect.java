/*
 * Implements the FEDMON web API client over HTTP or HTTPS. Each public operation builds a URI from
 * the config's URI builders or from a given URI, and may serialize an object to JSON with the
 * shared Jackson mapper. It then sends the request through contactServer, checks the resulting
 * ServerResponse with its throwIf methods in an order that suits the operation, and parses the
 * reply with processResultHelper, processOptionalResultHelper or processListResultHelper.
 * contactServer builds a new connection for every call, adds TLS client authentication when the
 * config holds a key and a certificate chain, and reads the reply as a UTF-8 string unless a
 * ResponseHandler such as BinaryResponseHandler takes over. Non-2xx replies come back as a
 * ServerResponse, not as an exception, so each caller decides which codes are fatal. Every call,
 * successful or not, is reported to the config's logger through logFedmonReply.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.client;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Graph;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Log;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceMapping;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatisticsBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.User;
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
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectBuilder;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithId;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithIdBuilder;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUri;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUriBuilder;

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
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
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
import org.jetbrains.annotations.Contract;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to connect to the FEDMON server to fetch/update testbeds, resources and test instances.
 * User credentials are taken from the FedmonWebApiClientConfig.
 */
@SuppressWarnings("WeakerAccess")
public class FedmonWebApiClientDirect implements FedmonWebApiClient {
    /**
     * One mapper is shared by every instance and used for all JSON writing and reading; it is
     * configured once in the static block below, before any instance can use it.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    static {
        // Replies that carry properties the local JSON classes do not declare still parse; those
        // properties are dropped instead of causing a parse exception.
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    private static final Logger LOG = LoggerFactory.getLogger(FedmonWebApiClientDirect.class);

    /**
     * Resolves URIs to JSON-LD classes in getByUri and to ids in create, for the classes in
     * Testbed's package.
     */
    private final JsonLdObjectsMetaData jsonLdObjectsMetaData;

    /**
     * Supplies URI builders per class, the trust store, the client key and certificate chain, and
     * the optional call logger.
     */
    private final FedmonWebApiClientConfig config;

    /**
     * Factory for the per-call ConnectionBuilder used in contactServer; it is created once with a
     * fixed client string.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final BasicConnectionBuilderFactory connectionBuilderFactory;

    /**
     * @param config The FedmonWebApiClientConfig to use
     */
    public FedmonWebApiClientDirect(@Nonnull FedmonWebApiClientConfig config) {
        this.connectionBuilderFactory = new BasicConnectionBuilderFactory("FedmonWebApiClient/2.0");
        // Metadata is requested for the package name of Testbed's package, so
        // getObjectClassFromUri and getIdFromUri work within that package's classes.
        this.jsonLdObjectsMetaData = JsonLdObjectsMetaData.getInstance(Testbed.class.getPackage().getName());
        this.config = config;
    }

    /**
     * Fetches an object by its full URI. The target class is derived from the URI, not chosen by
     * the caller. A 404 gives an empty Optional, and any other non-2xx code throws.
     */
    @Override
    @Nonnull
    public <T extends JsonLdObjectWithUri> Optional<T> getByUri(@Nonnull URI uri) throws FedmonWebApiClientException {
        // Unchecked cast: if the URI maps to a class other than the caller's T, the mismatch only
        // shows up as a ClassCastException where the caller uses the result.
        @SuppressWarnings("unchecked") Class<T> objectClass = (Class<T>) jsonLdObjectsMetaData.getObjectClassFromUri(uri);

        // The (HttpEntity) cast picks between the two five-argument contactServer overloads, which
        // would otherwise be ambiguous for a null argument; the URI is used exactly as given, with
        // the default JSON accept header.
        ServerResponse serverResponse = contactServer(uri, (HttpEntity) null, HttpMethod.GET, null, null);

        // The status check runs before parsing so that a 404 passes through to
        // processOptionalResultHelper, which turns it into Optional.empty().
        serverResponse.throwIfNotOkOr404();

        return processOptionalResultHelper(serverResponse, objectClass);
    }

    /**
     * Fetches one object by class and id; 404 gives an empty Optional, and embedding of linked
     * objects is requested with a query parameter.
     */
    @Override
    @Nonnull
    public <I, T extends JsonLdObjectWithId<I> & JsonLdObjectWithUri> Optional<T> getById(@Nonnull Class<T> objectClass, @Nonnull I id, boolean withEmbeddedLinkObjects) throws FedmonWebApiClientException {
        assert objectClass != null;
        assert id != null;

        // Only User lookups pass false as the read flag to config.getUriBuilder; every other class
        // passes true.
        final boolean read = !objectClass.equals(User.class);

        // The id is turned into text with string concatenation, so an Integer id of 42 becomes the
        // path id "42".
        URIBuilder builder = config.getUriBuilder(objectClass, "" + id, read);
        if (withEmbeddedLinkObjects)
            builder.addParameter("embed", "true");
        // The three-argument contactServer builds the URI, sends no body and uses the default
        // accept header "application/json".
        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);

        serverResponse.throwIfNotOkOr404();

        return processOptionalResultHelper(serverResponse, objectClass);
    }


    /**
     * Same as the three-argument search with full set to false.
     */
    @Override
    @Nonnull
    public <I, T extends JsonLdObjectWithUri & JsonLdObjectWithId<I>> List<T> search(@Nonnull FedmonFilter<I, T> filter, boolean withEmbeddedLinkObjects) throws FedmonWebApiClientException {
        return search(filter, withEmbeddedLinkObjects, false);
    }

    /**
     * Lists the objects matching a filter. The filter supplies the class and its own query
     * parameters, and the reply must be a JSON array.
     */
    @Override
    @Nonnull
    public <I, T extends JsonLdObjectWithUri & JsonLdObjectWithId<I>> List<T> search(@Nonnull FedmonFilter<I, T> filter, boolean withEmbeddedLinkObjects, boolean full) throws FedmonWebApiClientException {
        assert filter != null;

        Class<T> objectClass = filter.getObjectClass();

        // As in getById, only the User class gets read=false.
        final boolean read = !objectClass.equals(User.class);

        URIBuilder builder = config.getUriBuilder(objectClass, read);
        if (withEmbeddedLinkObjects)
            builder.addParameter("embed", "true");
        if (full)
            builder.addParameter("full", "true");
        // Filter parameters are appended after embed and full; the returned builder is kept
        // because addToUriParameters hands back the builder to use.
        builder = filter.addToUriParameters(builder);
        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);

        // contactServer marks every non-2xx reply as having no data, so this first check already
        // rejects error replies; its message carries the code and the server's error text.
        serverResponse.throwIfNoData();

        serverResponse.throwIf404();
        serverResponse.throwIfNotOk();

        return processListResultHelper(serverResponse, objectClass);
    }

    /**
     * Fetches all objects of a class and indexes them by id. When two entries share an id, the
     * later one in the reply list overwrites the earlier one in the HashMap.
     */
    @Override
    @Nonnull
    public <I, T extends JsonLdObjectWithUri & JsonLdObjectWithId<I>>
    Map<I, T> getAllIndexedById(@Nonnull Class<T> objectClass, boolean withEmbeddedLinkObjects) throws FedmonWebApiClientException {
        final List<T> all = getAll(objectClass, withEmbeddedLinkObjects);

        final Map<I, T> res = new HashMap<>();
        for (T r : all) {
            //noinspection unchecked
            res.put(r.getId(), r);
        }
        return res;
    }

    /**
     * Lists every object of a class from the class's collection URI. Error handling is the same as
     * in search, and the reply must be a JSON array.
     */
    @Override
    @Nonnull
    public <T extends JsonLdObjectWithUri> List<T> getAll(@Nonnull Class<T> objectClass, boolean withEmbeddedLinkObjects) throws FedmonWebApiClientException {
        // Only the User class gets read=false here, matching getById and search.
        final boolean read = !objectClass.equals(User.class);

        URIBuilder builder = config.getUriBuilder(objectClass, read);
        if (withEmbeddedLinkObjects)
            builder.addParameter("embed", "true");
        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);

        serverResponse.throwIfNoData();

        serverResponse.throwIf404();
        serverResponse.throwIfNotOk();
        return processListResultHelper(serverResponse, objectClass);
    }

    /**
     * Creates an object with a POST to the class's collection URI. The object is first reduced by
     * a class-specific minimization and serialized as pretty-printed JSON. On 201 CREATED the
     * result is built from the Location header and carries only the new URI and, where supported,
     * the id. Other 2xx replies must carry a JSON body, which is parsed as the result.
     */
    @Override
    @Nonnull
    public <T extends JsonLdObjectWithUri> T create(@Nonnull T object) throws FedmonWebApiClientException {
        assert object != null;

        // The runtime class is used, and the Testbed and Server branches below use exact equals.
        // An instance of a subclass of either falls through to the default minimization.
        @SuppressWarnings("unchecked") Class<T> objectClass = (Class<T>) object.getClass();

        // The minimized object, not the caller's object, is what gets serialized.
        JsonLdObjectBuilder<T> builder = JsonLdObjectsMetaData.createBuilderCopy(object);

        T minimized;
        // Testbed, Server and all other classes each get their own Minimization mode, which
        // controls how parent, child and linked objects appear in the POSTed JSON.
        if (objectClass.equals(Testbed.class)) {
            minimized = builder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_EMBEDDING_PARENT_AND_CHILDREN_NOBACKLINK);
        } else if (objectClass.equals(Server.class)) {
            minimized = builder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_EMBED_CHILDREN_LINK_PARENT);
        } else {
            minimized = builder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS);
        }

        final String jsonData;
        try {
            jsonData = MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(minimized);
        } catch (JsonProcessingException e) {
            throw new FedmonWebApiClientException("Error converting testbed to JSON", e);
        }

        LOG.debug("Sending insert of: " + jsonData);

        // Writes pass read=false to config.getUriBuilder; the body is sent as application/json in
        // UTF-8.
        ServerResponse serverResponse = contactServer(config.getUriBuilder(objectClass, false), jsonData, HttpMethod.POST);

        // This check runs first, so any non-2xx code throws before the 201 handling and the body
        // checks below.
        serverResponse.throwIfNotOk();

        if (serverResponse.isCreated()) {
            LOG.debug("create() got 201 CREATED reply. msg=\"" + serverResponse.getJsonReply() + "\" location=\"" + serverResponse.getLocation() + "\"");
            // A 201 with a missing or blank Location header cannot yield the created object's URI,
            // so it is rejected.
            if (serverResponse.getLocation() == null || serverResponse.getLocation().trim().isEmpty()) {
                throw new FedmonWebApiClientException("HTTP create reply CREATED response unexpectedly " +
                        "contained no/empty \"Location\" header. code=" + serverResponse.getHttpCode() +
                        " msg=\"" + serverResponse.getJsonReply() + "\" location=\"" + serverResponse.getLocation() + "\"");
            }

            final URI createdURI;
            try {
                // Only a string that fails java.net.URI syntax parsing ends up in the catch; a
                // relative Location still parses.
                createdURI = new URI(serverResponse.getLocation());
            } catch (URISyntaxException e) {
                throw new FedmonWebApiClientException("Did not get expected URI. Got: \"" + serverResponse.getJsonReply() + "\"");
            }

            final JsonLdObjectWithUriBuilder<T> resBuilder = JsonLdObjectsMetaData.createJsonLdObjectWithUriBuilder(objectClass);
            resBuilder.setUri(createdURI);
            // The id is set only when the class's builder supports ids. It is derived from the
            // created URI by the JSON-LD metadata, not read from the reply body.
            if (resBuilder instanceof JsonLdObjectWithIdBuilder) {
                final JsonLdObjectWithIdBuilder jsonLdObjectWithIdBuilder = (JsonLdObjectWithIdBuilder) resBuilder;
                jsonLdObjectWithIdBuilder.setId(jsonLdObjectsMetaData.getIdFromUri(createdURI));
            }
            // The returned object carries only identifying data; callers that need the full server
            // state must fetch it again, for example with getByUri.
            return resBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
        }

        // For a 2xx other than 201, a body is required: a missing body fails here, and a body of
        // only whitespace fails just below.
        serverResponse.throwIfNoData();
        if (serverResponse.getJsonReply().trim().isEmpty()) {
            throw new FedmonWebApiClientException("HTTP request unexpectedly returned empty data. code=" + serverResponse.getHttpCode() + " msg=\"" + serverResponse.getJsonReply() + "\"");
        }

        // With nullOn404 set to true, processResultHelper can return null, and that case is turned
        // into an exception below.
        T reply = processResultHelper(serverResponse, objectClass, true);
        if (reply == null)
            throw new FedmonWebApiClientException("Got no reply on POST Testbed");

        return reply;
    }


    /**
     * Replaces an object on the server with a PUT. Testbed is minimized without children and with
     * a parent id only; other classes are sent with link ids. The JSON is compact, and the reply
     * must be 2xx with a body, which is parsed as the updated object.
     */
    @Override
    @Nonnull
    public <T extends JsonLdObjectWithUri> T update(@Nonnull T object) throws FedmonWebApiClientException {
        assert object != null;
        // Objects that carry an id must have a non-null id, because the id, not the URI,
        // determines the target below. This is only checked when assertions are enabled.
        assert !(object instanceof JsonLdObjectWithId) || ((JsonLdObjectWithId) object).getId() != null;

        @SuppressWarnings("unchecked") Class<T> objectClass = (Class<T>) object.getClass();

        JsonLdObjectBuilder<T> builder = JsonLdObjectsMetaData.createBuilderCopy(object);

        final T minimized;
        if (objectClass.equals(Testbed.class)) {
            minimized = builder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_NO_CHILDREN_PARENT_ID_ONLY);
        } else {
            minimized = builder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_LINK_IDS);
        }


        final String jsonData;
        try {
            // writer() gives compact JSON, unlike the pretty printer used in create.
            jsonData = MAPPER.writer().writeValueAsString(minimized);
        } catch (JsonProcessingException e) {
            throw new FedmonWebApiClientException("Error converting " + objectClass.getName() + " to JSON", e);
        }


        final URIBuilder uriBuilder;

        //if object has id: use it to create update URI
        if (object instanceof JsonLdObjectWithId) {
            final JsonLdObjectWithId jsonLdObjectWithId = (JsonLdObjectWithId) object;
            assert jsonLdObjectWithId.getId() != null;
            uriBuilder = config.getUriBuilder(objectClass, "" + jsonLdObjectWithId.getId(), false);
        } else {
            assert object.getUri() != null;

            try {
                // toASCIIString percent-encodes any non-ASCII characters, so URIBuilder receives a
                // pure ASCII string.
                uriBuilder = new URIBuilder(object.getUri().toASCIIString());
            } catch (URISyntaxException e) {
                // An unparsable URI is raised as an unchecked RuntimeException, not as
                // FedmonWebApiClientException.
                throw new RuntimeException("Object had invalid URI: \"" + object.getUri().toASCIIString() + "\"", e);
            }
        }

        ServerResponse serverResponse = contactServer(uriBuilder, jsonData, HttpMethod.PUT);

        // The order requires a 2xx code first and then a non-null body.
        serverResponse.throwIfNotOk();
        serverResponse.throwIfNoData();

        // nullOn404 is false, so the result is non-null as the @Contract on processResultHelper
        // states.
        return processResultHelper(serverResponse, objectClass, false);
    }

    /**
     * Deletes an object, choosing the target URI the same way update does. The server must answer
     * 2xx without a body.
     */
    @Override
    public <T extends JsonLdObjectWithUri> void delete(@Nonnull T object) throws FedmonWebApiClientException {
        assert object != null;

        @SuppressWarnings("unchecked") Class<T> objectClass = (Class<T>) object.getClass();

        URIBuilder builder;
        //if object has id: use it to create delete URI
        if (object instanceof JsonLdObjectWithId) {
            final JsonLdObjectWithId jsonLdObjectWithId = (JsonLdObjectWithId) object;
            assert jsonLdObjectWithId.getId() != null;
            builder = config.getUriBuilder(objectClass, "" + jsonLdObjectWithId.getId(), false);
        } else {
            assert object.getUri() != null;

            try {
                builder = new URIBuilder(object.getUri().toASCIIString());
            } catch (URISyntaxException e) {
                throw new RuntimeException("Object had invalid URI: \"" + object.getUri().toASCIIString() + "\"", e);
            }
        }

        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.DELETE);

        serverResponse.throwIfNotOk();
        // Data here means contactServer read a non-null reply string; a reply with no entity, such
        // as a 204, passes.
        serverResponse.throwIfData();
    }

    /**
     * Deletes by class and id without building an object first; the id is turned into text by
     * concatenation, as in getById.
     */
    @Override
    public <I, T extends JsonLdObjectWithUri & JsonLdObjectWithId<I>> void deleteById(@Nonnull Class<T> objectClass, @Nonnull I id) throws FedmonWebApiClientException {
        final URIBuilder builder = config.getUriBuilder(objectClass, "" + id, false);
        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.DELETE);

        serverResponse.throwIfNotOk();
        serverResponse.throwIfData();
    }

    /**
     * The URI is used exactly as given, with no rewriting through the config.
     */
    @Override
    public void deleteByUri(@Nonnull URI uri) throws FedmonWebApiClientException {
        ServerResponse serverResponse = contactServer(uri, (HttpEntity) null, HttpMethod.DELETE, null, null);

        serverResponse.throwIfNotOk();
        serverResponse.throwIfData();
    }

    /**
     * Asks the server to create tasks with a body-less POST whose inputs are all query parameters.
     * Filter parameters come first, then maxCount and runInfo; for example, maxCount 5 is sent as
     * maxCount=5. The reply must be a JSON array of Task.
     */
    @Override
    @Nonnull
    public Collection<Task> createTasks(int maxCount, @Nonnull String runInfo, @Nullable TestInstanceFilter filter) throws FedmonWebApiClientException {
        URIBuilder builder = config.getUriBuilder(Task.class, false);
        if (filter != null)
            builder = filter.addToUriParameters(builder);
        builder = builder.addParameter("maxCount", "" + maxCount);
        builder = builder.addParameter("runInfo", runInfo);
        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.POST);

        serverResponse.throwIfNoData();

        serverResponse.throwIf404();
        serverResponse.throwIfNotOk();
        return processListResultHelper(serverResponse, Task.class);
    }
    @Override
    @Nonnull
    public Collection<Task> createStressTestTasks(int stresstestCount, int testInstanceId, @Nonnull String runInfo) throws FedmonWebApiClientException {
        URIBuilder builder = config.getUriBuilder(Task.class, false);        
        builder = builder.addParameter("testinstanceid", "" + testInstanceId);
        builder = builder.addParameter("stresstestCount", "" + stresstestCount);
        builder = builder.addParameter("runInfo", runInfo);
        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.POST);

        serverResponse.throwIfNoData();

        serverResponse.throwIf404();
        serverResponse.throwIfNotOk();
        return processListResultHelper(serverResponse, Task.class);
    }

    /**
     * Reads the admin configuration from the Admin URI with an empty id. A 404 is not tolerated:
     * throwIfNotOk rejects it, and processResultHelper would also throw on it.
     */
    @Override
    public Admin getAdminConfig() throws FedmonWebApiClientException {
        URIBuilder builder = config.getUriBuilder(Admin.class, "", true);
        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);

        serverResponse.throwIfNotOk();
        return processResultHelper(serverResponse, Admin.class, false);
    }

    /**
     * Fetches the experimenter GUI configuration for a user. Each entry of the user's
     * query-parameter map becomes one query parameter.
     */
    @Override
    @Nonnull
    public JFedExperimenterGuiConfig getJFedExperimenterGuiConfig(@Nonnull UserInfo userInfo) throws FedmonWebApiClientException {
        final Map<String, Object> queryParameters = userInfo.getQueryParameters();
        URIBuilder builder = config.getUriBuilder(JFedExperimenterGuiConfig.class, "", true);
        for(Map.Entry<String, Object> e : queryParameters.entrySet())
            builder.addParameter(e.getKey(), ""+ e.getValue());
        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);

        serverResponse.throwIfNotOk();
        return processResultHelper(serverResponse, JFedExperimenterGuiConfig.class, false);
    }

    /**
     * Sets one boolean admin setting with a PUT of a one-field JSON object; the server must answer
     * 2xx without a body.
     */
    @Override
    public void changeAdminKeyValue(@Nonnull String key, boolean value) throws FedmonWebApiClientException {
        // Built by string concatenation: key "x" with value true yields { "x" : true }.
        final String jsonData = "{ \"" + key + "\" : " + value + " }";

        ServerResponse serverResponse = contactServer(config.getUriBuilder(Admin.class, false), jsonData, HttpMethod.PUT);

        serverResponse.throwIfNotOk();
        serverResponse.throwIfData();
    }


    /**
     * Serializes the mapping as it is, with no minimization, POSTs it, and requires a 2xx reply
     * without a body.
     */
    @Override
    public void createResourceMapping(@Nonnull ResourceMapping mapping) throws FedmonWebApiClientException {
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

    /**
     * A mapping is addressed by a three-part path. For example, resource 3, resource class 7 and
     * config set 12 give the id "3/7/12" under the ResourceMapping URI.
     */
    @Override
    public void deleteResourceMapping(@Nonnull ResourceMapping mapping) throws FedmonWebApiClientException {
        ServerResponse serverResponse = contactServer(
                config.getUriBuilder(ResourceMapping.class, mapping.getResourceId() + "/" + mapping.getResourceClassId() + "/" + mapping.getConfigSetId(), false),
                null,
                HttpMethod.DELETE);

        serverResponse.throwIfNotOk();
        serverResponse.throwIfData();
    }

    /**
     * Fetches the glimpse of one server by server id; 404 gives an empty Optional.
     */
    @Override
    @Nonnull
    public Optional<ServerGlimpse> getServerGlimpseByServerId(@Nonnull Integer serverId) throws FedmonWebApiClientException {
        assert serverId != null;

        URIBuilder builder = config.getUriBuilder(ServerGlimpse.class, "" + serverId, true);
        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);

        serverResponse.throwIfNotOkOr404();

        return processOptionalResultHelper(serverResponse, ServerGlimpse.class);
    }

    /**
     * Sends the whole glimpse with a PUT to its server-id URI, so the same call creates or
     * replaces it. The reply must be 2xx with a body, which is parsed as the stored glimpse.
     */
    @Override
    @Nonnull
    public ServerGlimpse upsert(@Nonnull ServerGlimpse serverGlimpse) throws FedmonWebApiClientException {
        assert serverGlimpse != null : "serverGlimpse is null";
        assert serverGlimpse.getServerId() != null : "serverGlimpse has no serverId";

        final String jsonData;
        try {
            jsonData = MAPPER.writer().writeValueAsString(serverGlimpse);
        } catch (JsonProcessingException e) {
            throw new FedmonWebApiClientException("Error converting ServerGlimpse to JSON", e);
        }

        ServerResponse serverResponse = contactServer(config.getUriBuilder(ServerGlimpse.class, "" + serverGlimpse.getServerId(), false), jsonData, HttpMethod.PUT);

        serverResponse.throwIfNotOk();
        serverResponse.throwIfNoData();

        return processResultHelper(serverResponse, ServerGlimpse.class, false);
    }

    /**
     * Fetches one test instance's statistics; 404 gives an empty Optional.
     */
    @Override
    @Nonnull
    public Optional<TestInstanceStatistics> getTestInstanceStatisticsByTestInstanceId(@Nonnull Integer testInstanceId) throws FedmonWebApiClientException {
        assert testInstanceId != null;

        URIBuilder builder = config.getUriBuilder(TestInstanceStatistics.class, "" + testInstanceId, true);
        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);

        serverResponse.throwIfNotOkOr404();

        return processOptionalResultHelper(serverResponse, TestInstanceStatistics.class);
    }

    /**
     * Searches statistics with a test-instance filter. Error handling matches search, and the
     * reply must be a JSON array.
     */
    @Override
    @Nonnull
    public List<TestInstanceStatistics> searchTestInstanceStatistics(@Nonnull TestInstanceFilter testInstanceFilter) throws FedmonWebApiClientException {
        assert testInstanceFilter != null;

        URIBuilder builder = config.getUriBuilder(TestInstanceStatistics.class, true);
        builder = testInstanceFilter.addToUriParameters(builder);
        ServerResponse serverResponse = contactServer(builder, null, HttpMethod.GET);

        serverResponse.throwIfNoData();

        serverResponse.throwIf404();
        serverResponse.throwIfNotOk();

        return processListResultHelper(serverResponse, TestInstanceStatistics.class);
    }

    /**
     * Builds a statistics object holding only the test instance id and the next-run time and PUTs
     * it to that instance's statistics URI. Any other fields are serialized as the builder leaves
     * them. The reply must be 2xx with a body, which is parsed as the stored statistics.
     */
    @Nonnull
    @Override
    public TestInstanceStatistics updateTestInstanceStatisticsNextRun(@Nonnull Integer testInstanceId, @Nonnull Timestamp nextRun) throws FedmonWebApiClientException {
        final TestInstanceStatistics testInstanceStatistics =
                new TestInstanceStatisticsBuilder()
                        .setTestInstanceId(testInstanceId)
                        .setNextRun(nextRun)
                        .create();

        assert testInstanceStatistics != null;

        Class<TestInstanceStatistics> objectClass = TestInstanceStatistics.class;

        final String jsonData;
        try {
            jsonData = MAPPER.writer().writeValueAsString(testInstanceStatistics);
        } catch (JsonProcessingException e) {
            throw new FedmonWebApiClientException("Error converting testbed to JSON", e);
        }

        ServerResponse serverResponse = contactServer(config.getUriBuilder(objectClass, "" + testInstanceId, false), jsonData, HttpMethod.PUT);

        serverResponse.throwIfNotOk();
        serverResponse.throwIfNoData();

        return processResultHelper(serverResponse, objectClass, false);
    }

    @Nonnull
    @Override
    public TestInstanceStatistics setTestInstanceStatisticsRunNow(@Nonnull Integer testInstanceId) throws FedmonWebApiClientException {
        // "Now" is the client's wall-clock time in milliseconds, wrapped as a Timestamp.
        return updateTestInstanceStatisticsNextRun(testInstanceId, new Timestamp(System.currentTimeMillis()));
    }

    /**
     * Rebuilds a content URI onto the configured Log base URI. Scheme, host, port and any query
     * parameters come from config.getUriBuilder for Log with an empty id. Only the path is copied
     * from contentUri, so a query or fragment on contentUri is dropped. All log-content and
     * graph-image calls go through this method.
     */
    @Nonnull
    private URI modifyUri(@Nonnull URI contentUri, boolean read) {
        try {
            final URIBuilder uriBuilder = config.getUriBuilder(Log.class, "", read);
            uriBuilder.setPath(contentUri.getPath());
            final URI res = uriBuilder.build();
            LOG.debug("modifyUri(" + contentUri.toASCIIString() + ", read=" + read + ") = " + res.toASCIIString());
            return res;
        } catch (URISyntaxException e) {
            // config.getUriBuilder output plus a path from an already valid URI is expected to
            // build, so a failure here is reported as an unchecked internal error.
            throw new RuntimeException("Bug: Unexpected internal error while building URI", e);
        }
    }

    /**
     * Reads text log content. The log must have a content URI and a non-binary media type; the
     * binary check is only an assertion. The log's media type is sent as the Accept header, and
     * the raw reply string is returned without JSON parsing.
     */
    @Override
    @Nonnull
    public String getStringContent(@Nonnull Log log) throws FedmonWebApiClientException {
        URI contentUri = log.getContent();
        if (contentUri == null) {
            throw new IllegalArgumentException("The provided log does not have content URI information. The server should not have given you such Log.");
        }

        assert !log.getMediaType().equals(Log.LogMediaType.BINARY);

        contentUri = modifyUri(contentUri, true);
        ServerResponse serverResponse = contactServer(contentUri, (HttpEntity) null, HttpMethod.GET, null, log.getMediaType().getHttpMediaTypeString());

        // Only the status is checked, so a 2xx reply without an entity returns null from
        // getJsonReply.
        serverResponse.throwIfNotOk();

        return serverResponse.getJsonReply();
    }

    /**
     * Reads binary log content through a fresh BinaryResponseHandler. The handler both produces
     * the ServerResponse and keeps the bytes, which are returned after the checks.
     */
    @Override
    @Nonnull
    public byte[] getBinaryContent(@Nonnull Log log) throws FedmonWebApiClientException {
        URI contentUri = log.getContent();
        if (contentUri == null) {
            throw new IllegalArgumentException("The provided log does not have content URI information. The server should not have given you such Log.");
        }

        assert log.getMediaType().equals(Log.LogMediaType.BINARY);

        //Contact the server
        final BinaryResponseHandler binaryResponseHandler = new BinaryResponseHandler();

        contentUri = modifyUri(contentUri, true);
        ServerResponse serverResponse = contactServer(contentUri, (HttpEntity) null, HttpMethod.GET, binaryResponseHandler, log.getMediaType().getHttpMediaTypeString());

        serverResponse.throwIfNotOk();
        // Rejects an empty byte array as well as a missing or unreadable body, because the handler
        // reports either as no data.
        serverResponse.throwIfNoData();

        return binaryResponseHandler.getData();
    }

    /**
     * Appends text to a log with a POST to the rewritten content URI. The text is sent with the
     * log's media type and UTF-8 charset, and the server must answer 2xx without a body.
     */
    @Override
    public void appendStringContent(@Nonnull Log log, @Nonnull String content,
                                    @SuppressWarnings("unused") boolean complete) throws FedmonWebApiClientException {
        URI contentUri = log.getContent();
        if (contentUri == null) {
            throw new IllegalArgumentException("The provided log does not have content URI information. The server should not have given you such Log.");
        }

        // The checks run in order: missing URI, missing media type, then a binary log. The null
        // check has to come before equals and getHttpMediaTypeString are called on the media type.
        if (log.getMediaType() == null) {
            throw new IllegalArgumentException("The provided log does not have content mediaType information. The server should not have given you such Log.");
        }

        if (log.getMediaType().equals(Log.LogMediaType.BINARY)) {
            throw new IllegalArgumentException("You can not send String content to a binary Log");
        }

        final StringEntity stringEntity = new StringEntity(content, ContentType.create(log.getMediaType().getHttpMediaTypeString(), "UTF-8"));

        contentUri = modifyUri(contentUri, false);
        ServerResponse serverResponse = contactServer(contentUri, stringEntity, HttpMethod.POST, null, null);

        serverResponse.throwIfNotOk();
        serverResponse.throwIfData();
    }

    /**
     * Appends raw bytes to a binary log; only logs whose media type is BINARY are accepted. The
     * bytes are POSTed to the rewritten content URI, and the server must answer 2xx without a
     * body.
     */
    @Override
    public void appendBinaryContent(@Nonnull Log log, @Nonnull byte[] content, @SuppressWarnings("unused") boolean complete) throws FedmonWebApiClientException {
        URI contentUri = log.getContent();
        if (contentUri == null) {
            throw new IllegalArgumentException("The provided log does not have content URI information. The server should not have given you such Log.");
        }

        if (log.getMediaType() == null) {
            throw new IllegalArgumentException("The provided log does not have content mediaType information. The server should not have given you such Log.");
        }

        if (!log.getMediaType().equals(Log.LogMediaType.BINARY)) {
            throw new IllegalArgumentException("You can not send binary content to a " + log.getMediaType() + " Log");
        }

        // No charset is attached here, unlike the text variant, because the body is raw bytes.
        final ByteArrayEntity binaryEntity = new ByteArrayEntity(content, ContentType.create(log.getMediaType().getHttpMediaTypeString()));

        contentUri = modifyUri(contentUri, false);
        ServerResponse serverResponse = contactServer(contentUri, binaryEntity, HttpMethod.POST, null, null);

        serverResponse.throwIfNotOk();
        serverResponse.throwIfData();
    }

    /**
     * Downloads a graph image as PNG bytes through a BinaryResponseHandler. A 2xx reply with no or
     * zero-length bytes, or one whose body could not be read, returns null rather than throwing.
     */
    @Override
    @Nullable
    public byte[] getImageData(@Nonnull Graph graph) throws FedmonWebApiClientException {
        URI imageDataUri = graph.getImageUri();
        if (imageDataUri == null) {
            throw new IllegalArgumentException("The provided Graph does not have image URI information. The server should not have given you such Graph.");
        }

        //Contact the server
        final BinaryResponseHandler binaryResponseHandler = new BinaryResponseHandler();

        imageDataUri = modifyUri(imageDataUri, true);
        ServerResponse serverResponse = contactServer(imageDataUri, (HttpEntity) null, HttpMethod.GET, binaryResponseHandler, "image/png");

        serverResponse.throwIfNotOk();

        if (serverResponse.hasNoData()) {
            return null;
        }

        return binaryResponseHandler.getData();
    }

    /**
     * Uploads or clears a graph image with a PUT to the rewritten image URI. A null imageData
     * sends a PUT with no body; otherwise the bytes go out as image/png. The server must answer
     * 2xx without a body.
     */
    @Override
    public void setImageData(@Nonnull Graph graph, byte[] imageData) throws FedmonWebApiClientException {
        URI imageDataUri = graph.getImageUri();
        if (imageDataUri == null) {
            throw new IllegalArgumentException("The provided Graph does not have image URI information. The server should not have given you such Graph.");
        }

        //Contact the server
        final ByteArrayEntity binaryEntity = (imageData == null) ? null : new ByteArrayEntity(imageData, ContentType.create("image/png"));

        imageDataUri = modifyUri(imageDataUri, false);
        ServerResponse serverResponse = contactServer(imageDataUri, binaryEntity, HttpMethod.PUT, null, null);

        serverResponse.throwIfNotOk();
        serverResponse.throwIfData();
    }


    /**
     * The four verbs contactServer can send; only GET gets an Accept header, and DELETE never
     * carries a body.
     */
    public enum HttpMethod {
        GET,
        DELETE,
        POST,
        PUT
    }


    /**
     * Convenience overload for JSON callers: it builds the URI, maps a URI syntax error to a
     * FedmonWebApiClientException, and uses the default reply handling and Accept header.
     */
    private ServerResponse contactServer(URIBuilder builder, String jsonData, HttpMethod httpMethod) throws FedmonWebApiClientException {
        try {
            final URI uri = builder.build();
            return contactServer(uri, jsonData, httpMethod, null, null);
        } catch (URISyntaxException e) {
            throw new FedmonWebApiClientException("Error constructing URI", e);
        }
    }

    /**
     * Collects a successful reply body as bytes instead of a string. Instances are per call,
     * because the bytes stay in the data field until getData is read after contactServer returns.
     */
    private static class BinaryResponseHandler implements ResponseHandler {
        private byte[] data = null;

        @Override
        @SuppressWarnings("AccessToStaticFieldLockedOnInstance")
        public ServerResponse handleOkResponse(HttpResponse response) {
            assert response != null;

            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                try (final InputStream replyContent = entity.getContent()) {
                    data = ByteStreams.toByteArray(replyContent);
                } catch (IOException e) {
                    data = null;
                    LOG.error("Error reading server response", e);
                }
            } else {
                LOG.debug("No response entity -> no data");
                data = null;
            }

            final Header locationHeader = response.getFirstHeader("Location");

            // A null or zero-length byte array counts as no data; the text field is always null
            // for binary replies.
            return new ServerResponse(response.getStatusLine().getStatusCode(), data == null || data.length == 0, null, locationHeader == null ? null : locationHeader.getValue());
        }

        public byte[] getData() {
            return data;
        }
    }

    /**
     * Immutable result of one HTTP exchange: the status code, whether a body was read, the body
     * text or, on failure, the error text or reason phrase, and the Location header.
     */
    private static class ServerResponse {
        private final int httpCode;
        private final String jsonReplyOrErrorMessage;
        private final String location;
        private final boolean noData;

        public ServerResponse(int httpCode, boolean noData, String jsonReplyOrErrorMessage, String location) {
            this.httpCode = httpCode;
            this.jsonReplyOrErrorMessage = jsonReplyOrErrorMessage;
            this.noData = noData;
            this.location = location;
        }

        public int getHttpCode() {
            return httpCode;
        }

        public boolean is404() {
            return httpCode == 404;
        }

        public boolean isOk() {
            // Any 2xx counts, so 201 and 204 are both OK.
            return httpCode >= 200 && httpCode < 300;
        }

        public boolean isCreated() {
            return httpCode == 201;
        }

        public String getLocation() {
            return location;
        }

        public boolean hasData() {
            return !noData;
        }

        public boolean hasNoData() {
            return noData;
        }

        public String getJsonReply() {
            return jsonReplyOrErrorMessage;
        }

        /**
         * Used after operations that must not return a body, such as delete and append.
         */
        public void throwIfData() throws FedmonWebApiClientException {
            if (hasData()) {
                throw new FedmonWebApiClientException("HTTP request unexpectedly returned data");
            }
        }

        /**
         * The message adds the server text only when there is any, for example "code=404 msg=Not
         * Found".
         */
        public void throwIfNoData() throws FedmonWebApiClientException {
            if (hasNoData()) {
                throw new FedmonWebApiClientException("HTTP request unexpectedly returned no data. code=" + httpCode + (jsonReplyOrErrorMessage == null ? "" : " msg=" + jsonReplyOrErrorMessage));
            }
        }

        public void throwIf404() throws FedmonWebApiClientException {
            if (is404()) {
                throw new FedmonWebApiClientException("HTTP request returned unexpected 404 (" + httpCode +
                        ") code=" + httpCode + (jsonReplyOrErrorMessage == null ? "" : " msg=" + jsonReplyOrErrorMessage));
            }
        }

        public void throwIfNotOk() throws FedmonWebApiClientException {
            if (!isOk()) {
                throw new FedmonWebApiClientException(
                        "HTTP request returned unexpected code. " +
                                "code=" + httpCode +
                                (jsonReplyOrErrorMessage != null ? " message=" + jsonReplyOrErrorMessage : ""));
            }
        }

        /**
         * Lets a 404 through so that processOptionalResultHelper can map it to an empty Optional.
         */
        public void throwIfNotOkOr404() throws FedmonWebApiClientException {
            if (!(is404() || isOk())) {
                throw new FedmonWebApiClientException("HTTP request returned unexpected code.  code=" + httpCode + (jsonReplyOrErrorMessage == null ? "" : " msg=" + jsonReplyOrErrorMessage));
            }
        }
    }

    /**
     * Wraps a JSON string as an application/json UTF-8 entity; a null string means no request
     * body.
     */
    public ServerResponse contactServer(URI uri, String jsonData, HttpMethod httpMethod,
                                        ResponseHandler alternateResponseHandler,
                                        String alternateAcceptHeader) throws FedmonWebApiClientException {
        final StringEntity myEntity = (jsonData == null) ? null : new StringEntity(jsonData, ContentType.create("application/json", "UTF-8"));
        return contactServer(uri, myEntity, httpMethod, alternateResponseHandler, alternateAcceptHeader);
    }

    /**
     * Sends a single request. It builds a new connection, sends the request and records request
     * and reply details for logging. A non-2xx reply comes back as a no-data ServerResponse
     * holding the error text, while transport, TLS and body-reading failures throw
     * FedmonWebApiClientException. A 2xx body goes to the alternate handler when one is given;
     * otherwise it is read as a UTF-8 string.
     */
    @Nonnull
    public ServerResponse contactServer(URI uri, HttpEntity dataEntity, HttpMethod httpMethod,
                                        ResponseHandler alternateResponseHandler,
                                        String alternateAcceptHeader) throws FedmonWebApiClientException {

        // Collects URL, connection, headers, bodies and timings of this call for every
        // logFedmonReply call below.
        final MutableHttpCallDetails mutableHttpCallDetails = new MutableHttpCallDetails();

        assert uri != null;
        assert uri.toASCIIString() != null;
        assert !uri.toASCIIString().trim().isEmpty();

        mutableHttpCallDetails.setServerUrl(uri.toASCIIString());

        LOG.debug("Building connection with URI \"" + uri.toASCIIString() + "\"");

        // No connection is reused between calls; each call gets its own builder and connection.
        final ConnectionBuilder connectionBuilder = connectionBuilderFactory.createConnectionBuilder();
        final HttpConnection con;
        try {
            connectionBuilder.setUrl(uri.toURL());
            // The scheme match is case-sensitive, so only lowercase "http" and "https" are
            // accepted; anything else throws.
            if (uri.getScheme().equals("http")) {
                connectionBuilder.useHttp();
                connectionBuilder.useNoAuthentication();
            } else if (uri.getScheme().equals("https")) {
                connectionBuilder.useHttps(config.getTrustStore(), null);
                // Client certificate login is used only when a private key and a non-empty
                // certificate chain are both configured; otherwise HTTPS runs without client
                // authentication against the configured trust store.
                if ((config.getUserPrivateKey() == null) || (config.getUserCertificateChain() == null) || (config.getUserCertificateChain().isEmpty())) {
                    connectionBuilder.useNoAuthentication();
                } else {
                    connectionBuilder.useSslClientAuthentication(config.getUserCertificateChain(), config.getUserPrivateKey());
                }
            } else {
                throw new FedmonWebApiClientException("Unsupported scheme \"" + uri.getScheme() + "\" in URI \"" + uri.toASCIIString() + "\"");
            }

            connectionBuilder.setDebugInfo(new JFedConnection.DebugInfo(null, null));
            // The all-certificates option is explicitly disabled, so server certificates go
            // through normal verification against the trust store.
            connectionBuilder.setHackAllowAllServerCertificates(false);
            connectionBuilder.setProxy(null, false);
            con = connectionBuilder.buildHttpConnection();
            mutableHttpCallDetails.setConnection(con);
            mutableHttpCallDetails.setConnectionConfig(con.getConnectionConfig());

            assert con != null;
        } catch (JFedException e) {
            throw new FedmonWebApiClientException("Problem creating connection", e);
        } catch (MalformedURLException e) {
            throw new FedmonWebApiClientException("MalformedURLException for \"" + uri.toASCIIString() + "\"", e);
        }

        final HttpClient httpClient = con.getHttpClient();

        final HttpRequestBase req;
        // POST and PUT attach the entity only when one is given. DELETE ignores any entity, and
        // GET sends Accept "application/json" unless the caller passes another type, such as
        // "image/png" in getImageData.
        switch (httpMethod) {
            case POST:
                final HttpPost httpPost = new HttpPost(uri);
                req = httpPost;
                if (dataEntity != null)
                    httpPost.setEntity(dataEntity);
                break;
            case PUT:
                final HttpPut httpPut = new HttpPut(uri);
                req = httpPut;
                if (dataEntity != null)
                    httpPut.setEntity(dataEntity);
                break;
            case DELETE:
                req = new HttpDelete(uri);
                break;
            case GET:
                req = new HttpGet(uri);
                req.addHeader("accept", (alternateAcceptHeader != null) ? alternateAcceptHeader : "application/json");
                break;
            default:
                throw new FedmonWebApiClientException("Operation not supported: " + httpMethod);
        }
        assert req != null;

        // Request headers and the request line are recorded before execution, so failed calls are
        // still logged with them.
        mutableHttpCallDetails.setRequestHttpHeaders(req.getAllHeaders());
        mutableHttpCallDetails.setRequestHttpRequestLine(req.getRequestLine());

        HttpResponse response = null;
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("contactServer - " + httpMethod + " - " + (dataEntity == null ? "no content" : dataEntity.getContentLength() + " bytes") + " - " + uri.toASCIIString());
            }

            mutableHttpCallDetails.setStartTime(new Date());

            // The connection is marked in use for the execute call and marked not in use in the
            // finally block, whether the call succeeds or throws.
            con.markInUse();

            if (con.getHttpContext() != null) {
                response = httpClient.execute(req, con.getHttpContext());
            } else {
                response = httpClient.execute(req);
            }

            mutableHttpCallDetails.setStopTime(new Date());

            // The request body is recorded here for successful executes and separately in each
            // catch block.
            mutableHttpCallDetails.setRequestHttpContent(dataEntity);
            if (response == null) {
                throw new RuntimeException("Got unexpected null response from httpClient.execute");
            }
            mutableHttpCallDetails.setResultHttpHeaders(response.getAllHeaders());
            mutableHttpCallDetails.setResultHttpStatusLine(response.getStatusLine());

            if (response.getStatusLine() == null) {
                mutableHttpCallDetails.setResultHttpContent(response.getEntity());
                logFedmonReply(mutableHttpCallDetails, null, null, httpMethod.name(), con, null); //this already handles null checks
                throw new FedmonWebApiClientException("HTTP error: no response StatusLine");
            }
            // For any non-2xx code the reply is logged and returned with noData set to true, not
            // thrown; callers turn it into an error with their throwIf checks. The message is the
            // recorded result content when there is any, otherwise the reason phrase.
            if (response.getStatusLine() != null && (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300)) {
                if (LOG.isDebugEnabled()) {
                    LOG.error("Call failed: Got HTTP " + response.getStatusLine().getStatusCode() + ": " + response.getStatusLine().getReasonPhrase());
                }

                mutableHttpCallDetails.setRequestHttpContent(dataEntity);
                mutableHttpCallDetails.setResultHttpContent(response.getEntity());
                logFedmonReply(mutableHttpCallDetails, null, null, httpMethod.name(), con, null); //this already handles null checks

                final Header locationHeader = response.getFirstHeader("Location");

                return new ServerResponse(
                        response.getStatusLine().getStatusCode(),
                        true, //no data when HTTP error
                        (mutableHttpCallDetails.getResultHttpContent() != null) ?
                                mutableHttpCallDetails.getResultHttpContent() :
                                response.getStatusLine().getReasonPhrase()
                        , locationHeader == null ? null : locationHeader.getValue());
            }
        } catch (SSLPeerUnverifiedException ex) {
            LOG.error("SSLPeerUnverifiedException exception.\n" +
                    "Will also call LogDebugInfoCallback to retrieve connection debug info.", ex);

            mutableHttpCallDetails.setStopTime(new Date());

            mutableHttpCallDetails.setRequestHttpContent(dataEntity);
            mutableHttpCallDetails.setResultHttpContent(response == null ? null : response.getEntity());

            logFedmonReply(mutableHttpCallDetails, null, null, httpMethod.name(), con, ex); //this already handles null checks
            throw new FedmonWebApiClientException("The server certificate for '" + req.getURI() + "' could not be verified. Error message \"" + ex.getMessage() + "\". Possible causes:\n" +
                    "  - The server's self-signed certificate is not in our trust store. \n" +
                    "  - The server's certificate \"CN\" field is not the server hostname or a known alias. \n" +
                    "  - The server is not accepting our client login certificate+key pair (perhaps is is not federated with our \"login provider\"). \n" +
                    "  - If the server's certificate is not self signed, we might not have the root certificate of the trust chain in our trust store.", ex);
        } catch (SSLException ex) {
            mutableHttpCallDetails.setStopTime(new Date());

            mutableHttpCallDetails.setRequestHttpContent(dataEntity);
            mutableHttpCallDetails.setResultHttpContent(response == null ? null : response.getEntity());

            logFedmonReply(mutableHttpCallDetails, null, null, httpMethod.name(), con, ex); //this already handles null checks
            throw new FedmonWebApiClientException("SSLException for '" + req.getURI() + "': " + ex.getMessage(), ex);
        } catch (ClientProtocolException ex) {
            mutableHttpCallDetails.setStopTime(new Date());

            mutableHttpCallDetails.setRequestHttpContent(dataEntity);
            mutableHttpCallDetails.setResultHttpContent(response == null ? null : response.getEntity());

            logFedmonReply(mutableHttpCallDetails, null, null, httpMethod.name(), con, ex); //this already handles null checks
            throw new FedmonWebApiClientException("ClientProtocolException for '" + req.getURI() + "': " + ex.getMessage(), ex);
        } catch (IOException ex) {
            mutableHttpCallDetails.setStopTime(new Date());

            mutableHttpCallDetails.setRequestHttpContent(dataEntity);
            mutableHttpCallDetails.setResultHttpContent(response == null ? null : response.getEntity());

            logFedmonReply(mutableHttpCallDetails, null, null, httpMethod.name(), con, ex); //this already handles null checks
            throw new FedmonWebApiClientException("IOException for '" + req.getURI() + "': " + ex.getMessage(), ex);
        } finally {
            con.markNotInUse();
        }

        // Past the try block, response is non-null and its status is 2xx.
        assert response != null;

        // The alternate handler reads the entity itself. The log gets the handler's text, which is
        // null for binary replies, so no reply value is attached in that case.
        if (alternateResponseHandler != null) {
            final ServerResponse res = alternateResponseHandler.handleOkResponse(response);

            logFedmonReply(mutableHttpCallDetails, res.getJsonReply(), null, httpMethod.name(), con, null); //this already handles null checks
            return res;
        }

        // The body is decoded as UTF-8 whatever charset the server declares. The stream is closed
        // in a finally block, and errors during closing are ignored.
        try {
            String replyString = null;
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                final InputStream replyContent = entity.getContent();
                if (replyContent != null) {
                    try {
                        replyString = IOUtils.streamToString(replyContent, "UTF-8");
                    } finally {
                        try {
                            replyContent.close();
                        } catch (IOException ignored) {
                            // ignore because we are closing
                        }
                    }
                }
            }

            mutableHttpCallDetails.setResultHttpContent(replyString);

            logFedmonReply(mutableHttpCallDetails, replyString, null, httpMethod.name(), con, null); //this already handles null checks

            final Header locationHeader = response.getFirstHeader("Location");

            // No data means there was no entity or no content stream; an empty body yields "" with
            // noData false.
            return new ServerResponse(response.getStatusLine().getStatusCode(),
                    replyString == null,
                    replyString,
                    locationHeader == null ? null : locationHeader.getValue());
        } catch (IOException e) {
            LOG.error("Error consuming reply content");

            mutableHttpCallDetails.setResultHttpContent(response.getEntity());
            logFedmonReply(mutableHttpCallDetails, null, null, httpMethod.name(), con, e); //this already handles null checks
            throw new FedmonWebApiClientException("IOException while consuming " + response.getStatusLine().getStatusCode() + " reply content", e);
        }
    }

    /**
     * Alternative reply reader that contactServer calls only for 2xx replies; it returns the
     * ServerResponse for the call.
     */
    private interface ResponseHandler {
        ServerResponse handleOkResponse(HttpResponse response);
    }

    @Contract("_, _, false -> !null")
    @Nullable
    private static <T> T processResultHelper(ServerResponse serverResponse, Class<T> resClass, boolean nullOn404) throws FedmonWebApiClientException {
        if (serverResponse.is404()) {
            if (nullOn404) {
                return null;
            }
            throw new FedmonWebApiClientException("Not found");
        }

        try {
            return MAPPER.readValue(serverResponse.getJsonReply(), resClass);
        } catch (IOException ex) {
            throw new FedmonWebApiClientException("Json parse exception fetching " + resClass.getName() + ". reply: " + serverResponse.getJsonReply(), ex);
        }
    }

    /**
     * Maps a 404 to Optional.empty(); any other reply text is parsed as one object. Callers check
     * beforehand that the code is 2xx or 404.
     */
    private static <T> Optional<T> processOptionalResultHelper(ServerResponse serverResponse, Class<T> resClass) throws FedmonWebApiClientException {
        if (serverResponse.is404()) {
            return Optional.empty();
        }

        try {
            final String jsonReply = serverResponse.getJsonReply();
            assert jsonReply != null : "JSON reply is unexpectedly null. code=" + serverResponse.getHttpCode() + " nodata=" + serverResponse.hasNoData();
            final T res = MAPPER.readValue(jsonReply, resClass);
            return Optional.of(res);
        } catch (IOException ex) {
            throw new FedmonWebApiClientException("Json parse exception fetching " + resClass.getName() + ". reply: " + serverResponse.getJsonReply(), ex);
        }
    }

    /**
     * Parses the reply as a JSON array into a List of resClass; a JSON object or bad element data
     * throws a parse exception with the reply text.
     */
    private static <T> List<T> processListResultHelper(ServerResponse serverResponse, Class<T> resClass) throws FedmonWebApiClientException {
        try {
            return MAPPER.readValue(serverResponse.getJsonReply(), MAPPER.getTypeFactory().constructCollectionType(List.class, resClass));
        } catch (IOException ex) {
            throw new FedmonWebApiClientException("Json parse exception fetching List of " + resClass.getName() + ". reply: " + serverResponse.getJsonReply(), ex);
        }
    }

    /**
     * Reports one HTTP exchange to the config's logger and does nothing when no logger is set. The
     * server URL comes from the call details, falling back to the connection config. The reply is
     * wrapped in a FedmonReply only when replyValue is non-null. Callers in this class always pass
     * null for javaMethodName and the verb name, such as "GET", as apiMethodName.
     */
    protected void logFedmonReply(HttpCallDetails httpCallDetails, String replyValue, String javaMethodName, String apiMethodName, JFedConnection con, Exception exception) {
        if (config.getLogger() == null)
            return;

        // The service, and therefore the server, is null whenever the connection's debug info or
        // its service is absent.
        Service service = con.getDebugInfo() == null ? null : con.getDebugInfo().getService();
        final String apiName = "Fedmon REST API";
        final ApiCallDetails res = new ApiCallDetails(
                service, service == null ? null : service.getServer(),
                con.getConnectionConfig(), (httpCallDetails != null) ? httpCallDetails.getServerUrl() : con.getConnectionConfig().getServerUrlString(),
                "" + con.getConnectionId(),
                apiName,
                javaMethodName,
                apiMethodName,
                replyValue == null ? null : new FedmonReply<String>(httpCallDetails, replyValue),
                (httpCallDetails == null) ? null : httpCallDetails.getRequestHttpRequestLine(),
                (httpCallDetails == null) ? null : httpCallDetails.getRequestHttpHeaders(),
                (httpCallDetails == null) ? null : httpCallDetails.getRequestHttpContent(),
                (httpCallDetails == null) ? null : httpCallDetails.getResultHttpStatusLine(),
                (httpCallDetails == null) ? null : httpCallDetails.getResultHttpHeaders(),
                (httpCallDetails == null) ? null : httpCallDetails.getResultHttpContent(),
                null,
                null,
                null,
                (httpCallDetails == null) ? null : httpCallDetails.getStartTime(),
                (httpCallDetails == null) ? null : httpCallDetails.getStopTime(),
                exception);

        config.getLogger().fireResult(res);
    }

    /**
     * ApiCallReply for the logger that wraps a reply value together with the HTTP call details.
     */
    public static class FedmonReply<T> implements ApiCallReply<T> {
        private T value;
        private HttpCallDetails httpCallDetails;
        private int httpCode;
        private String httpCodeDescription;

        @SuppressWarnings("unused")
        public FedmonReply(HttpCallDetails httpCallDetails, T value) {
            this.httpCallDetails = httpCallDetails;
            this.httpCode = httpCallDetails.getResultHttpStatusCode();
            this.httpCodeDescription = httpCallDetails.getResultHttpStatusLine();
            this.value = value;
        }

        @SuppressWarnings("unused")
        @Nonnull
        public GeniResponseCode getGeniResponseCode() {
            // Maps the HTTP status onto GeniResponseCode: success for 2xx, busy only for 503, and
            // the status code and status line as code and description.
            return new GeniResponseCode() {
                @Override
                public boolean isSuccess() {
                    return (httpCode >= 200 && httpCode < 300);
                }

                @Override
                public boolean isBusy() {
                    return (httpCode == 503);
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

        public T getValue() {
            return value;
        }

        /**
         * This reply type always returns null for output and raw result; getRawValue returns the
         * same value as getValue.
         */
        @SuppressWarnings("unused")
        public String getOutput() {
            return null;
        }

        @SuppressWarnings("unused")
        public Object getRawResult() {
            return null;
        }

        public Object getRawValue() {
            return value;
        }

        public HttpCallDetails getHttpCallDetails() {
            return httpCallDetails;
        }

        @SuppressWarnings("StringBufferReplaceableByString")
        @Override
        public String toString() {
            // The printed form starts with "RestReply{" and lists value, call details, code and
            // description.
            final StringBuilder sb = new StringBuilder("RestReply{");
            sb.append("value=").append(value);
            sb.append(", httpCallDetails=").append(httpCallDetails);
            sb.append(", httpCode=").append(httpCode);
            sb.append(", httpCodeDescription='").append(httpCodeDescription).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

}
