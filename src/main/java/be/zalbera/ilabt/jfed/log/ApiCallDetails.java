/*
 * Holds one API call as a fixed record. Every field is final and set once in the constructor, and
 * any of them except the id may be null when that part of the call did not exist or was not
 * recorded. The id is taken from the generator when the object is built, so ids follow creation
 * order rather than call start time. The server name and URN are derived from the server on each
 * request, and toString shows only a short summary.
 */
package be.zalbera.ilabt.jfed.log;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.lowlevel.ApiCallReply;
import be.zalbera.ilabt.jfed.lowlevel.connection.ConnectionConfig;

import java.util.Date;

import javax.annotation.Nullable;

/**
 * Everything known about one API call: where it went, over which connection, the HTTP and XML-RPC
 * traffic, the parsed reply or the exception, and when it ran. Each instance gets a new id from
 * {@link ApiCallIdGenerator}.
 */
public class ApiCallDetails {
    /**
     * Not a constructor parameter: it is drawn from ApiCallIdGenerator when the object is created.
     */
    private final int id;
    @Nullable private final Service service;
    @Nullable private final Server server;
    @Nullable private final ConnectionConfig connectionConfig;
    /**
     * Stored separately from server, so it can be set even when server is null.
     */
    @Nullable private final String serverUrl;
    @Nullable private final String connectionId;
    @Nullable private final String apiName;
    @Nullable private final String javaMethodName;
    @Nullable private final String geniMethodName;
    /**
     * Paired with exception further down; the constructor stores both as given, without checking
     * that only one is set.
     */
    @Nullable private final ApiCallReply<?> reply;
    @Nullable private final String httpRequestStatusLine;
    @Nullable private final String httpRequestHeaders;
    @Nullable private final String httpRequest;
    @Nullable private final String httpResponseStatusLine;
    @Nullable private final String httpResponseHeaders;
    @Nullable private final String httpResponse;
    /**
     * Typed as Object, so the holder does not fix the form of the XML-RPC request or response.
     */
    @Nullable private final Object xmlRpcRequest;
    @Nullable private final Object xmlRpcResponse;
    @Nullable private final Object methodParameters;
    /**
     * The Date objects are kept as passed in, and the getters return those same instances.
     */
    @Nullable private final Date startTime;
    @Nullable private final Date stopTime;
    @Nullable private final Throwable exception;

    /**
     * All 21 arguments are positional, and 11 of them are Strings, so swapping two String
     * arguments still compiles. Callers must keep exactly this order.
     */
    public ApiCallDetails(@Nullable Service service,
                          @Nullable Server server,
                          @Nullable ConnectionConfig connectionConfig,
                          @Nullable String serverUrl,
                          @Nullable String connectionId,
                          @Nullable String apiName,
                          @Nullable String javaMethodName,
                          @Nullable String geniMethodName,
                          @Nullable ApiCallReply<?> reply,
                          @Nullable String httpRequestStatusLine,
                          @Nullable String httpRequestHeaders,
                          @Nullable String httpRequest,
                          @Nullable String httpResponseStatusLine,
                          @Nullable String httpResponseHeaders,
                          @Nullable String httpResponse,
                          @Nullable Object xmlRpcRequest,
                          @Nullable Object xmlRpcResponse,
                          @Nullable Object methodParameters,
                          @Nullable Date startTime,
                          @Nullable Date stopTime,
                          @Nullable Throwable exception) {
        // Every construction takes a new id, even when most arguments are null or the call failed.
        this.id = ApiCallIdGenerator.nextId();
        this.service = service;
        this.server = server;
        this.connectionConfig = connectionConfig;
        this.serverUrl = serverUrl;
        this.connectionId = connectionId;
        this.apiName = apiName;
        this.javaMethodName = javaMethodName;
        this.geniMethodName = geniMethodName;
        this.reply = reply;
        this.httpRequestStatusLine = httpRequestStatusLine;
        this.httpRequestHeaders = httpRequestHeaders;
        this.httpRequest = httpRequest;
        this.httpResponseStatusLine = httpResponseStatusLine;
        this.httpResponseHeaders = httpResponseHeaders;
        this.httpResponse = httpResponse;
        this.xmlRpcRequest = xmlRpcRequest;
        this.xmlRpcResponse = xmlRpcResponse;
        this.methodParameters = methodParameters;
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.exception = exception;
    }

    /**
     * Unique per instance only as far as ApiCallIdGenerator gives distinct values.
     */
    public int getId() { return id; }
    @Nullable public Service getService() { return service; }
    @Nullable public Server getServer() { return server; }

    /** The name of the server called, or null when the call was not made to a known server. */
    @Nullable
    public String getServerName() {
        return server == null ? null : server.getName();
    }

    /** The URN (component manager URN) of the server called, or null when unknown. */
    @Nullable
    public String getServerUrnString() {
        // Comes from the server's default component manager URN, not from serverUrl, so it is null
        // whenever server is null even if a URL was recorded.
        return server == null ? null : server.getDefaultComponentManagerUrn();
    }

    /**
     * The URL actually recorded for the call, independent of the server entry.
     */
    @Nullable public String getServerUrl() { return serverUrl; }
    @Nullable public ConnectionConfig getConnectionConfig() { return connectionConfig; }
    @Nullable public String getConnectionId() { return connectionId; }
    @Nullable public String getApiName() { return apiName; }
    @Nullable public String getJavaMethodName() { return javaMethodName; }
    @Nullable public String getGeniMethodName() { return geniMethodName; }
    @Nullable public ApiCallReply<?> getReply() { return reply; }
    @Nullable public String getHttpRequestStatusLine() { return httpRequestStatusLine; }
    @Nullable public String getHttpRequestHeaders() { return httpRequestHeaders; }
    @Nullable public String getHttpRequest() { return httpRequest; }
    @Nullable public String getHttpResponseStatusLine() { return httpResponseStatusLine; }
    @Nullable public String getHttpResponseHeaders() { return httpResponseHeaders; }
    @Nullable public String getHttpResponse() { return httpResponse; }
    @Nullable public Object getXmlRpcRequest() { return xmlRpcRequest; }
    @Nullable public Object getXmlRpcResponse() { return xmlRpcResponse; }
    @Nullable public Object getMethodParameters() { return methodParameters; }
    @Nullable public Date getStartTime() { return startTime; }
    @Nullable public Date getStopTime() { return stopTime; }
    @Nullable public Throwable getException() { return exception; }

    @Override
    public String toString() {
        // Shows only four fields. A null value prints as 'null' inside the quotes, for example
        // apiName='null'.
        return "ApiCallDetails{id=" + id + ", apiName='" + apiName + "', geniMethodName='" + geniMethodName
                + "', serverUrl='" + serverUrl + "'}";
    }
}
