/*
 * Records one client API call (its request, response, start and stop times, stack trace and
 * connection details) as an immutable object that Jackson maps to and from JSON. On reading,
 * Jackson builds each object through the @JsonCreator constructors, and then checks "@type"
 * through the private setter. On writing, it uses the annotated getters, with the same pattern in
 * the nested SentData, ReceivedData and ConnectionDD. Timestamps, the server link and the URN each
 * pass through their own converters instead of Jackson's defaults. toString renders the whole
 * graph as pretty-printed JSON.
 */
package be.zalbera.ilabt.jfed.restapi.debugdata;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FedmonFullObjectLinkDeserializers;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.connection.ConnectionConfig;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.RFC3339Util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Null properties are left out when writing. Reading that JSON back gives null again through the
 * constructor, so a round trip keeps absent parts absent.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
public class ClientApiCallDD implements DebugData {
    /**
     * Used only by toString to log a serialization failure.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ClientApiCallDD.class);

    private final String api;
    private final String apiVersion;
    /**
     * Nothing here checks that stop is after start, or that either one is set.
     */
    private final Timestamp start;
    private final Timestamp stop;
    private final SentData sent;
    private final ReceivedData received;
    /**
     * Held as one preformatted string, not as a Throwable, so it serializes as plain text.
     */
    private final String stacktrace;
    private final ConnectionDD connection;

    /**
     * Jackson builds instances through this constructor, so any property missing from the JSON
     * ends up null.
     */
    @JsonCreator
    public ClientApiCallDD(@JsonProperty("api") String api,
                           @JsonProperty("apiVersion") String apiVersion,
                           @JsonProperty("start") Timestamp start,
                           @JsonProperty("stop") Timestamp stop,
                           @JsonProperty("sent") SentData sent,
                           @JsonProperty("received") ReceivedData received,
                           @JsonProperty("stacktrace") String stacktrace,
                           @JsonProperty("connection") ConnectionDD connection
    ) {
        this.api = api;
        this.apiVersion = apiVersion;
        this.start = start;
        this.stop = stop;
        this.sent = sent;
        this.received = received;
        this.stacktrace = stacktrace;
        this.connection = connection;
    }

    @JsonProperty public String getApi() {
        return api;
    }

    @JsonProperty public String getApiVersion() {
        return apiVersion;
    }
    /**
     * start and stop use RFC 3339 strings in both directions instead of Jackson's default numeric
     * Timestamp form.
     */
    @JsonProperty
    @JsonDeserialize(using = RFC3339Util.TimeStampJsonDeserializer.class)
    @JsonSerialize(using = RFC3339Util.TimeStampJsonSerializer.class)
    public Timestamp getStart() {
        return start;
    }
    @JsonProperty
    @JsonDeserialize(using = RFC3339Util.TimeStampJsonDeserializer.class)
    @JsonSerialize(using = RFC3339Util.TimeStampJsonSerializer.class)
    public Timestamp getStop() {
        return stop;
    }
    @JsonProperty public SentData getSent() {
        return sent;
    }
    @JsonProperty public ReceivedData getReceived() {
        return received;
    }
    @JsonProperty public String getStacktrace() {
        return stacktrace;
    }
    @JsonProperty public ConnectionDD getConnection() {
        return connection;
    }

    /**
     * Reports the runtime simple name, so a subclass writes its own name.
     */
    @JsonProperty("@type") public String getClassName(){
        return getClass().getSimpleName();
    }
    @JsonProperty("@type") private void setClassName(String className){
        // Only the simple name is compared, so the package is not checked. For example,
        // "@type":"Other" read into ClientApiCallDD throws, and the JSON read fails.
        if (!getClass().getSimpleName().equals(className))
            throw new IllegalArgumentException("@type must be "+getClass().getSimpleName());
    }

    /**
     * Request side of the call. xmlRpcData is typed Object, so on reading Jackson fills it with
     * generic maps, lists or scalars.
     */
    public static class SentData {
        /**
         * The request line, headers and body are kept as raw strings; all headers share one
         * string.
         */
        private final String httpRequestLine;
        private final String httpHeaders;
        private final String httpData;
        private final String xmlRpcMethod;
        private final Object xmlRpcData;

        /**
         * As in the outer class, a property missing from the JSON becomes null here.
         */
        @JsonCreator
        public SentData(@JsonProperty("httpRequestLine") String httpRequestLine,
                        @JsonProperty("httpHeaders") String httpHeaders,
                        @JsonProperty("httpData") String httpData,
                        @JsonProperty("xmlRpcMethod") String xmlRpcMethod,
                        @JsonProperty("xmlRpcData") Object xmlRpcData) {
            this.httpRequestLine = httpRequestLine;
            this.httpHeaders = httpHeaders;
            this.httpData = httpData;
            this.xmlRpcMethod = xmlRpcMethod;
            this.xmlRpcData = xmlRpcData;
        }

        @JsonProperty public String getHttpRequestLine() {
            return httpRequestLine;
        }
        @JsonProperty public String getHttpHeaders() {
            return httpHeaders;
        }
        @JsonProperty public String getHttpData() {
            return httpData;
        }
        @JsonProperty public String getXmlRpcMethod() {
            return xmlRpcMethod;
        }
        /**
         * On writing, Jackson serializes this value by its runtime type, so a value read back as
         * maps and lists is written the same way.
         */
        @JsonProperty public Object getXmlRpcData() {
            return xmlRpcData;
        }
    }

    /**
     * Response side of the call, with the same untyped xmlRpcData.
     */
    public static class ReceivedData{
        private final String httpResponseLine;
        private final String httpHeaders;
        private final String httpData;
        private final Object xmlRpcData;

        @JsonCreator
        public ReceivedData(@JsonProperty("httpResponseLine") String httpResponseLine,
                        @JsonProperty("httpHeaders") String httpHeaders,
                        @JsonProperty("httpData") String httpData,
                        @JsonProperty("xmlRpcData") Object xmlRpcData) {
            this.httpResponseLine = httpResponseLine;
            this.httpHeaders = httpHeaders;
            this.httpData = httpData;
            this.xmlRpcData = xmlRpcData;
        }

        @JsonProperty public String getHttpResponseLine() {
            return httpResponseLine;
        }
        @JsonProperty public String getHttpHeaders() {
            return httpHeaders;
        }
        @JsonProperty public String getHttpData() {
            return httpData;
        }
        @JsonProperty public Object getXmlRpcData() {
            return xmlRpcData;
        }
    }

    /**
     * Unlike the other classes, this one has public, non-final fields, so code that holds an
     * instance can change them after construction. The getters return whatever the fields hold at
     * that moment.
     */
    public static class ConnectionDD{
        public ConnectionConfig.Authentication auth;
        public ConnectionConfig.Protocol proto;
        public ConnectionConfig.Type type;
        public URI url;
        public Server server;
        /**
         * The JSON property is spelled "sslUSer". Renaming the field or getter changes the wire
         * format.
         */
        public GeniUrn sslUSer;



        /**
         * Stores the typed values as given, with no conversion or null check.
         */
        public ConnectionDD(@JsonProperty("auth") ConnectionConfig.Authentication auth,
                            @JsonProperty("proto") ConnectionConfig.Protocol proto,
                            @JsonProperty("type") ConnectionConfig.Type type,
                            @JsonProperty("url") URI url,
                            @JsonProperty("server") Server server,
                            @JsonProperty("sslUSer") GeniUrn sslUSer) {
            this.auth = auth;
            this.proto = proto;
            this.type = type;
            this.url = url;
            this.server = server;
            this.sslUSer = sslUSer;
        }

        /**
         * Takes enum names as strings. Null stays null, and a name that doesn't exactly match a
         * constant throws IllegalArgumentException from valueOf.
         */
        public ConnectionDD(@JsonProperty("auth") String auth,
                            @JsonProperty("proto") String proto,
                            @JsonProperty("type") String type,
                            @JsonProperty("url") URI url,
                            @JsonProperty("server") Server server,
                            @JsonProperty("sslUSer") GeniUrn sslUSer) throws IllegalArgumentException{
            // The three enum conversions run one after another. The first bad name throws before
            // the later fields are assigned, and no object is returned.
            this.auth = auth == null ? null : ConnectionConfig.Authentication.valueOf(auth);
            this.proto = proto == null ? null : ConnectionConfig.Protocol.valueOf(proto);
            this.type = type == null ? null : ConnectionConfig.Type.valueOf(type);
            // url, server and sslUSer are stored the same way as in the typed constructor.
            this.url = url;
            this.server = server;
            this.sslUSer = sslUSer;
        }

        @JsonProperty public ConnectionConfig.Authentication getAuth() {
            return auth;
        }
        @JsonProperty public ConnectionConfig.Protocol getProto() {
            return proto;
        }
        @JsonProperty public ConnectionConfig.Type getType() {
            return type;
        }
        /**
         * Jackson writes a URI as its string form and parses it back from that string.
         */
        @JsonProperty public URI getUrl() {
            return url;
        }
        /**
         * Server goes through the Fedmon JSON-LD link serializer and deserializer rather than
         * Jackson's default bean handling.
         */
        @JsonProperty
        @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerDeserializer.class)
        @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
        public Server getServer() {
            return server;
        }
        /**
         * The URN travels as text through GeniUrn's own serializer and deserializer.
         */
        @JsonProperty
        @JsonDeserialize(using = GeniUrn.JsonDeserializer.class)
        @JsonSerialize(using = GeniUrn.JsonSerializer.class)
        public GeniUrn getSslUSer() {
            return sslUSer;
        }
    }

    /**
     * Uses a fresh, unconfigured ObjectMapper; only the annotations on these classes shape the
     * output. A serialization failure is logged and returned as text, so toString does not throw
     * JsonProcessingException.
     */
    @Override
    public String toString(){
        ObjectMapper mapper = new ObjectMapper();
        try {
            // The output shape comes from the getters, so "@type" appears next to the data fields
            // and null properties are omitted. The pretty printer spreads the JSON over several
            // indented lines.
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // The log entry keeps the full exception, while the returned text keeps only its
            // message.
            LOG.error("Exception converting "+this.getClass().getSimpleName()+" to JSON", e);
            // Callers get a String either way, so only its content shows whether serialization
            // failed; this text is not valid JSON.
            return "Exception converting "+this.getClass().getSimpleName()+" to JSON: "+e.getMessage();
        }
    }
}
