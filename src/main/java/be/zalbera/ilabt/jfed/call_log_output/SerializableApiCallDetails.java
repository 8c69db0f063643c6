/*
 * Holds one API call as an immutable set of nullable values that Jackson can turn into JSON and
 * back. Writing goes through the getters, so each getter name gives a JSON property, and the
 * @JsonCreator constructor maps the same names back. NON_NULL drops null properties, and a missing
 * property reads back as null. The proxy has its own serializer and deserializer pair because it
 * may be the SSH subtype, and dates are written by the RFC 3339 serializer. The two shorter
 * constructors delegate to the full one, which alone assigns the fields.
 */
package be.zalbera.ilabt.jfed.call_log_output;

import be.zalbera.ilabt.jfed.json.util.JsonDateRFC3339Serializer;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;

import java.io.IOException;
import java.util.Date;

import javax.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * The details of one API call in plain, serializable form (strings, numbers, dates): what the call
 * log caches, the XML call logs and the bug reports (also as JSON) hold. Null means "not known" (left out of the JSON).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SerializableApiCallDetails {
    /**
     * A primitive, so it is always written, even as 0, and JSON without an id reads back as 0.
     */
    private final int id;
    /**
     * writeCall shows the authority name and falls back to the URN when the name is null.
     */
    @Nullable private final String authorityName;
    @Nullable private final String authorityUrn;
    @Nullable private final String baseServerUrl;
    /**
     * callServerUrl is what writeCall prints as the URL; the base URL is only carried along.
     */
    @Nullable private final String callServerUrl;
    /**
     * Written by ProxyInfoSerializer on its getter and read by ProxyInfoDeserializer in the
     * creator; may hold the SSH subtype.
     */
    @Nullable private final JFedConnection.ProxyInfo proxyInfo;
    /**
     * The connection details are carried into the JSON and the copies, but writeCall does not show
     * them.
     */
    @Nullable private final String connectionSslAuthUserUrn;
    @Nullable private final String connectionBasicHttpAuthUsername;
    @Nullable private final String connectionId;
    @Nullable private final String connectionSslAuthUserCertificates;
    @Nullable private final String connectionAuthenticationMethod;
    @Nullable private final String connectionProtocol;
    @Nullable private final String connectionType;
    /**
     * Each HTTP side comes in three pieces: status line, headers and body. writeCall joins them in
     * that order, and withoutLargeData drops only the bodies.
     */
    @Nullable private final String httpRequestStatusLine;
    @Nullable private final String httpRequestHeaders;
    @Nullable private final String httpRequest;
    @Nullable private final String httpResponseStatusLine;
    @Nullable private final String httpResponseHeaders;
    @Nullable private final String httpResponse;
    /**
     * apiName and geniMethodName form the call header in writeCall; javaMethodName is only
     * carried.
     */
    @Nullable private final String apiName;
    @Nullable private final String javaMethodName;
    @Nullable private final String geniMethodName;
    /**
     * Set only through the full constructor; the 35-argument one leaves it null.
     */
    @Nullable private final String methodParameters;
    /**
     * The XML-RPC request and response as JSON text. withoutLargeData drops them, and the HTML
     * hides them when large data is discarded.
     */
    @Nullable private final String xmlRpcRequestJsonString;
    @Nullable private final String xmlRpcResponseJsonString;
    @Nullable private final String xmlRpcGeniResponseValue;
    @Nullable private final String xmlRpcGeniResponseOutput;
    /**
     * Kept as text, unlike the numeric geniResponseCode below.
     */
    @Nullable private final String xmlRpcGeniResponseCode;
    @Nullable private final Integer geniResponseCode;
    @Nullable private final String geniResponseCodeDescription;
    /**
     * Only FALSE marks the call as failed, both in the state result and in the HTML class; null is
     * neutral.
     */
    @Nullable private final Boolean geniResponseCodeIsSuccess;
    @Nullable private final String geniResponseOutput;
    /**
     * Like methodParameters, only the full constructor sets it, and withoutLargeData drops it.
     */
    @Nullable private final String rawValue;
    /**
     * writeCall prints the start and, when both times are set, their difference as the duration.
     */
    @Nullable private final Date startTime;
    @Nullable private final Date stopTime;
    @Nullable private final String protogeniSpewLogUrl;
    /**
     * A non-null value marks the call as failed in both the HTML and the state's result.
     */
    @Nullable private final String exceptionString;

    public SerializableApiCallDetails(SerializableApiCallDetails o) {
        // A shallow copy: the Date and ProxyInfo objects are shared with the source, not
        // duplicated.
        this(o.id, o.authorityName, o.authorityUrn, o.baseServerUrl, o.callServerUrl, o.proxyInfo, o.connectionSslAuthUserUrn, o.connectionBasicHttpAuthUsername, o.connectionId, o.connectionSslAuthUserCertificates, o.connectionAuthenticationMethod, o.connectionProtocol, o.connectionType, o.httpRequestStatusLine, o.httpRequestHeaders, o.httpRequest, o.httpResponseStatusLine, o.httpResponseHeaders, o.httpResponse, o.apiName, o.javaMethodName, o.geniMethodName, o.methodParameters, o.xmlRpcRequestJsonString, o.xmlRpcResponseJsonString, o.xmlRpcGeniResponseValue, o.xmlRpcGeniResponseOutput, o.xmlRpcGeniResponseCode, o.geniResponseCode, o.geniResponseCodeDescription, o.geniResponseCodeIsSuccess, o.geniResponseOutput, o.rawValue, o.startTime, o.stopTime, o.protogeniSpewLogUrl, o.exceptionString);
    }

    public SerializableApiCallDetails(int id,
            @Nullable String authorityName,
            @Nullable String authorityUrn,
            @Nullable String baseServerUrl,
            @Nullable String callServerUrl,
            @Nullable JFedConnection.ProxyInfo proxyInfo,
            @Nullable String connectionSslAuthUserUrn,
            @Nullable String connectionBasicHttpAuthUsername,
            @Nullable String connectionId,
            @Nullable String connectionSslAuthUserCertificates,
            @Nullable String connectionAuthenticationMethod,
            @Nullable String connectionProtocol,
            @Nullable String connectionType,
            @Nullable String httpRequestStatusLine,
            @Nullable String httpRequestHeaders,
            @Nullable String httpRequest,
            @Nullable String httpResponseStatusLine,
            @Nullable String httpResponseHeaders,
            @Nullable String httpResponse,
            @Nullable String apiName,
            @Nullable String javaMethodName,
            @Nullable String geniMethodName,
            @Nullable String xmlRpcRequestJsonString,
            @Nullable String xmlRpcResponseJsonString,
            @Nullable String xmlRpcGeniResponseValue,
            @Nullable String xmlRpcGeniResponseOutput,
            @Nullable String xmlRpcGeniResponseCode,
            @Nullable Integer geniResponseCode,
            @Nullable String geniResponseCodeDescription,
            @Nullable Boolean geniResponseCodeIsSuccess,
            @Nullable String geniResponseOutput,
            @Nullable Date startTime,
            @Nullable Date stopTime,
            @Nullable String protogeniSpewLogUrl,
            @Nullable String exceptionString) {
        // Passes null for methodParameters and for rawValue, and keeps every other argument in
        // order. Many arguments are adjacent Strings, so a swapped position still compiles and
        // silently fills the wrong field.
        this(id, authorityName, authorityUrn, baseServerUrl, callServerUrl, proxyInfo, connectionSslAuthUserUrn, connectionBasicHttpAuthUsername, connectionId, connectionSslAuthUserCertificates, connectionAuthenticationMethod, connectionProtocol, connectionType, httpRequestStatusLine, httpRequestHeaders, httpRequest, httpResponseStatusLine, httpResponseHeaders, httpResponse, apiName, javaMethodName, geniMethodName, null, xmlRpcRequestJsonString, xmlRpcResponseJsonString, xmlRpcGeniResponseValue, xmlRpcGeniResponseOutput, xmlRpcGeniResponseCode, geniResponseCode, geniResponseCodeDescription, geniResponseCodeIsSuccess, geniResponseOutput, null, startTime, stopTime, protogeniSpewLogUrl, exceptionString);
    }

    @JsonCreator
    public SerializableApiCallDetails(@JsonProperty("id") int id,
            @JsonProperty("authorityName") @Nullable String authorityName,
            @JsonProperty("authorityUrn") @Nullable String authorityUrn,
            @JsonProperty("baseServerUrl") @Nullable String baseServerUrl,
            @JsonProperty("callServerUrl") @Nullable String callServerUrl,
            @JsonProperty("proxyInfo") @JsonDeserialize(using = ProxyInfoDeserializer.class) @Nullable JFedConnection.ProxyInfo proxyInfo,
            @JsonProperty("connectionSslAuthUserUrn") @Nullable String connectionSslAuthUserUrn,
            @JsonProperty("connectionBasicHttpAuthUsername") @Nullable String connectionBasicHttpAuthUsername,
            @JsonProperty("connectionId") @Nullable String connectionId,
            @JsonProperty("connectionSslAuthUserCertificates") @Nullable String connectionSslAuthUserCertificates,
            @JsonProperty("connectionAuthenticationMethod") @Nullable String connectionAuthenticationMethod,
            @JsonProperty("connectionProtocol") @Nullable String connectionProtocol,
            @JsonProperty("connectionType") @Nullable String connectionType,
            @JsonProperty("httpRequestStatusLine") @Nullable String httpRequestStatusLine,
            @JsonProperty("httpRequestHeaders") @Nullable String httpRequestHeaders,
            @JsonProperty("httpRequest") @Nullable String httpRequest,
            @JsonProperty("httpResponseStatusLine") @Nullable String httpResponseStatusLine,
            @JsonProperty("httpResponseHeaders") @Nullable String httpResponseHeaders,
            @JsonProperty("httpResponse") @Nullable String httpResponse,
            @JsonProperty("apiName") @Nullable String apiName,
            @JsonProperty("javaMethodName") @Nullable String javaMethodName,
            @JsonProperty("geniMethodName") @Nullable String geniMethodName,
            @JsonProperty("methodParameters") @Nullable String methodParameters,
            @JsonProperty("xmlRpcRequestJsonString") @Nullable String xmlRpcRequestJsonString,
            @JsonProperty("xmlRpcResponseJsonString") @Nullable String xmlRpcResponseJsonString,
            @JsonProperty("xmlRpcGeniResponseValue") @Nullable String xmlRpcGeniResponseValue,
            @JsonProperty("xmlRpcGeniResponseOutput") @Nullable String xmlRpcGeniResponseOutput,
            @JsonProperty("xmlRpcGeniResponseCode") @Nullable String xmlRpcGeniResponseCode,
            @JsonProperty("geniResponseCode") @Nullable Integer geniResponseCode,
            @JsonProperty("geniResponseCodeDescription") @Nullable String geniResponseCodeDescription,
            @JsonProperty("geniResponseCodeIsSuccess") @Nullable Boolean geniResponseCodeIsSuccess,
            @JsonProperty("geniResponseOutput") @Nullable String geniResponseOutput,
            @JsonProperty("rawValue") @Nullable String rawValue,
            @JsonProperty("startTime") @Nullable Date startTime,
            @JsonProperty("stopTime") @Nullable Date stopTime,
            @JsonProperty("protogeniSpewLogUrl") @Nullable String protogeniSpewLogUrl,
            @JsonProperty("exceptionString") @Nullable String exceptionString) {
        // The only place fields are assigned; the other constructors delegate here.
        this.id = id;
        this.authorityName = authorityName;
        this.authorityUrn = authorityUrn;
        this.baseServerUrl = baseServerUrl;
        this.callServerUrl = callServerUrl;
        this.proxyInfo = proxyInfo;
        this.connectionSslAuthUserUrn = connectionSslAuthUserUrn;
        this.connectionBasicHttpAuthUsername = connectionBasicHttpAuthUsername;
        this.connectionId = connectionId;
        this.connectionSslAuthUserCertificates = connectionSslAuthUserCertificates;
        this.connectionAuthenticationMethod = connectionAuthenticationMethod;
        this.connectionProtocol = connectionProtocol;
        this.connectionType = connectionType;
        this.httpRequestStatusLine = httpRequestStatusLine;
        this.httpRequestHeaders = httpRequestHeaders;
        this.httpRequest = httpRequest;
        this.httpResponseStatusLine = httpResponseStatusLine;
        this.httpResponseHeaders = httpResponseHeaders;
        this.httpResponse = httpResponse;
        this.apiName = apiName;
        this.javaMethodName = javaMethodName;
        this.geniMethodName = geniMethodName;
        this.methodParameters = methodParameters;
        this.xmlRpcRequestJsonString = xmlRpcRequestJsonString;
        this.xmlRpcResponseJsonString = xmlRpcResponseJsonString;
        this.xmlRpcGeniResponseValue = xmlRpcGeniResponseValue;
        this.xmlRpcGeniResponseOutput = xmlRpcGeniResponseOutput;
        this.xmlRpcGeniResponseCode = xmlRpcGeniResponseCode;
        this.geniResponseCode = geniResponseCode;
        this.geniResponseCodeDescription = geniResponseCodeDescription;
        this.geniResponseCodeIsSuccess = geniResponseCodeIsSuccess;
        this.geniResponseOutput = geniResponseOutput;
        this.rawValue = rawValue;
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.protogeniSpewLogUrl = protogeniSpewLogUrl;
        this.exceptionString = exceptionString;
    }

    /**
     * Jackson writes each getter below as a property of the same name, leaving out nulls.
     */
    public int getId() { return id; }
    @Nullable public String getAuthorityName() { return authorityName; }
    @Nullable public String getAuthorityUrn() { return authorityUrn; }
    @Nullable public String getBaseServerUrl() { return baseServerUrl; }
    @Nullable public String getCallServerUrl() { return callServerUrl; }
    /**
     * Runs only for non-null values, because NON_NULL drops a null proxy before any serializer is
     * used.
     */
    @JsonSerialize(using = ProxyInfoSerializer.class)
    @Nullable public JFedConnection.ProxyInfo getProxyInfo() { return proxyInfo; }
    @Nullable public String getConnectionSslAuthUserUrn() { return connectionSslAuthUserUrn; }
    @Nullable public String getConnectionBasicHttpAuthUsername() { return connectionBasicHttpAuthUsername; }
    @Nullable public String getConnectionId() { return connectionId; }
    @Nullable public String getConnectionSslAuthUserCertificates() { return connectionSslAuthUserCertificates; }
    @Nullable public String getConnectionAuthenticationMethod() { return connectionAuthenticationMethod; }
    @Nullable public String getConnectionProtocol() { return connectionProtocol; }
    @Nullable public String getConnectionType() { return connectionType; }
    @Nullable public String getHttpRequestStatusLine() { return httpRequestStatusLine; }
    @Nullable public String getHttpRequestHeaders() { return httpRequestHeaders; }
    @Nullable public String getHttpRequest() { return httpRequest; }
    @Nullable public String getHttpResponseStatusLine() { return httpResponseStatusLine; }
    @Nullable public String getHttpResponseHeaders() { return httpResponseHeaders; }
    @Nullable public String getHttpResponse() { return httpResponse; }
    @Nullable public String getApiName() { return apiName; }
    @Nullable public String getJavaMethodName() { return javaMethodName; }
    @Nullable public String getGeniMethodName() { return geniMethodName; }
    @Nullable public String getMethodParameters() { return methodParameters; }
    @Nullable public String getXmlRpcRequestJsonString() { return xmlRpcRequestJsonString; }
    @Nullable public String getXmlRpcResponseJsonString() { return xmlRpcResponseJsonString; }
    @Nullable public String getXmlRpcGeniResponseValue() { return xmlRpcGeniResponseValue; }
    @Nullable public String getXmlRpcGeniResponseOutput() { return xmlRpcGeniResponseOutput; }
    @Nullable public String getXmlRpcGeniResponseCode() { return xmlRpcGeniResponseCode; }
    @Nullable public Integer getGeniResponseCode() { return geniResponseCode; }
    @Nullable public String getGeniResponseCodeDescription() { return geniResponseCodeDescription; }
    @Nullable public Boolean getGeniResponseCodeIsSuccess() { return geniResponseCodeIsSuccess; }
    @Nullable public String getGeniResponseOutput() { return geniResponseOutput; }
    @Nullable public String getRawValue() { return rawValue; }
    /**
     * Both times are written as RFC 3339 text instead of Jackson's default numeric timestamp.
     */
    @JsonSerialize(using = JsonDateRFC3339Serializer.class) @Nullable public Date getStartTime() { return startTime; }
    @JsonSerialize(using = JsonDateRFC3339Serializer.class) @Nullable public Date getStopTime() { return stopTime; }
    @Nullable public String getProtogeniSpewLogUrl() { return protogeniSpewLogUrl; }
    @Nullable public String getExceptionString() { return exceptionString; }

    @Override
    public String toString() {
        // Only five identifying fields, which keeps log output short; the bulky HTTP and XML-RPC
        // text is left out.
        return "SerializableApiCallDetails{id=" + id + ", authorityUrn='" + authorityUrn + "', apiName='" + apiName
                + "', geniMethodName='" + geniMethodName + "', geniResponseCode=" + geniResponseCode + "}";
    }

    /** JSON form of a proxy: hostname and port, plus username and hostKey for an SSH proxy. */
    public static class ProxyInfoSerializer extends JsonSerializer<JFedConnection.ProxyInfo> {
        @Override
        public void serialize(JFedConnection.ProxyInfo value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            // A plain proxy gives an object with just hostname and port; the SSH subtype adds
            // username and hostKey.
            gen.writeStartObject();
            gen.writeStringField("hostname", value.getHostname());
            gen.writeNumberField("port", value.getPort());
            // The subtype is checked at run time because the property is declared with the base
            // type.
            if (value instanceof JFedConnection.SshProxyInfo) {
                gen.writeStringField("username", ((JFedConnection.SshProxyInfo) value).getUsername());
                gen.writeStringField("hostKey", ((JFedConnection.SshProxyInfo) value).getHostKey());
            }
            gen.writeEndObject();
        }
    }

    public static class ProxyInfoDeserializer extends JsonDeserializer<JFedConnection.ProxyInfo> {
        @Override
        public JFedConnection.ProxyInfo deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Reads the whole object as a tree so the fields can be checked in any order.
            final JsonNode node = p.getCodec().readTree(p);
            // A missing hostname gives null and a missing port gives 0.
            final String hostname = node.path("hostname").asText(null);
            final int port = node.path("port").asInt();
            // A non-null username alone selects the SSH subtype, while a username that is JSON
            // null yields a plain proxy. The fourth constructor argument has no JSON field and is
            // passed as null, and a missing hostKey becomes null.
            if (node.hasNonNull("username"))
                return new JFedConnection.SshProxyInfo(hostname, port, node.get("username").asText(), null, node.path("hostKey").asText(null));
            return new JFedConnection.ProxyInfo(hostname, port);
        }
    }

    /** The call as JSON, as the bug-report service stores it (its DAO binds it as {@code :asJsonString}). */
    @JsonIgnore
    public String getAsJsonString() {
        try {
            // A new ObjectMapper on each call, with default settings plus this class's
            // annotations. @JsonIgnore keeps this getter from becoming a property itself.
            return new ObjectMapper().writeValueAsString(this);
        } catch (IOException e) {
            // Jackson's checked processing exception is an IOException, so it is caught here and
            // rethrown unchecked with the call id.
            throw new RuntimeException("Error converting call " + id + " to JSON", e);
        }
    }
}
