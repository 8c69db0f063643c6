/*
 * Builds and sends GET, POST and DELETE requests to a URL made from the connection's server URL
 * and a relative path, and wraps the answer in a RestReply. Every public-facing helper ends in
 * execute, which marks the connection in use, sends the request, reads the whole response body as
 * UTF-8 and records the request and response as text in RestCallDetails. Any HTTP status comes
 * back as a reply, and only an IOException becomes a JFedConnectivityException. Whether the call
 * succeeded or failed, execute frees the connection afterwards and, when a logger is set, reports
 * the call to it.
 */
package be.zalbera.ilabt.jfed.lowlevel.api;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.log.ApiCallDetails;
import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.ApiCallReply;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.GeniResponseCode;
import be.zalbera.ilabt.jfed.lowlevel.HttpCallDetails;
import be.zalbera.ilabt.jfed.lowlevel.JFedConnectivityException;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.ServerType;
import be.zalbera.ilabt.jfed.lowlevel.XMLRPCCallDetails;
import be.zalbera.ilabt.jfed.lowlevel.connection.HttpConnection;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Base of the REST API clients: GET/POST/DELETE on a path below the connection's URL, reported
 * to the call log. A reply with an error status is returned, not thrown: callers look at its
 * status code; only failing to reach the server throws.
 */
public abstract class RestApi extends AbstractApi {

    protected RestApi(@Nullable Logger logger, @Nonnull ApiInfo.Api api, @Nullable JFedPreferences jFedPreferences) {
        super(logger, api, jFedPreferences);
    }

    /** A REST service known only by its server role (not in the testbed directory's API list): a generic HTTPS API of that version. */
    protected RestApi(@Nullable Logger logger, @Nonnull ServerType serverType, @Nullable JFedPreferences jFedPreferences) {
        // The API version comes from the server type's version string, parsed by versionNumber.
        super(logger, new ApiInfo.Api(ApiInfo.ApiName.GENERIC_HTTPS_CLIENTAUTH, versionNumber(serverType.getVersion())), jFedPreferences);
    }

    /**
     * Takes the whole-number part of a numeric version string, falling back to 1. For example,
     * "2.0" gives 2 and " 3.5 " gives 3, while null or a non-numeric string such as "v2" gives 1.
     */
    private static int versionNumber(@Nullable String version) {
        try {
            return version == null ? 1 : (int) Double.parseDouble(version.trim());
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** REST calls report busy through their HTTP status (503, see {@link RestReply}), not through XML-RPC. */
    @Override
    protected boolean isBusyReply(XMLRPCCallDetails res) {
        return false;
    }

    /** What was sent and received in one REST call. */
    public static class RestCallDetails implements HttpCallDetails {
        /**
         * Text forms of the request and response, kept only for display and logging. Header fields
         * hold one "Name: value" line per header.
         */
        private final String serverUrl, requestLine, requestHeaders, requestContent, statusLine, resultHeaders, resultContent;
        private final int statusCode;
        private final Date startTime, stopTime;

        public RestCallDetails(String serverUrl, String requestLine, String requestHeaders, String requestContent, int statusCode,
                               String statusLine, String resultHeaders, String resultContent, Date startTime, Date stopTime) {
            this.serverUrl = serverUrl;
            this.requestLine = requestLine;
            this.requestHeaders = requestHeaders;
            this.requestContent = requestContent;
            this.statusCode = statusCode;
            this.statusLine = statusLine;
            this.resultHeaders = resultHeaders;
            this.resultContent = resultContent;
            this.startTime = startTime;
            this.stopTime = stopTime;
        }

        @Override public String getServerUrl() { return serverUrl; }
        @Override public String getRequestHttpRequestLine() { return requestLine; }
        @Override public String getRequestHttpHeaders() { return requestHeaders; }
        @Override public String getRequestHttpContent() { return requestContent; }
        @Override public int getResultHttpStatusCode() { return statusCode; }
        @Override public String getResultHttpStatusLine() { return statusLine; }
        @Override public String getResultHttpHeaders() { return resultHeaders; }
        @Override public String getResultHttpContent() { return resultContent; }
        @Override public Date getStartTime() { return startTime; }
        @Override public Date getStopTime() { return stopTime; }
    }

    /** The reply of a REST call: the body text, with the HTTP status as response code (2xx success, 503 busy). */
    public static class RestReply<T> implements ApiCallReply<T> {
        /**
         * The response body text for the replies that execute builds. It is null when the response
         * had no entity.
         */
        @Nullable
        private final T value;
        @Nonnull
        private final HttpCallDetails httpCallDetails;

        public RestReply(@Nullable T value, @Nonnull HttpCallDetails httpCallDetails) {
            this.value = value;
            this.httpCallDetails = httpCallDetails;
        }

        @Override
        public GeniResponseCode getGeniResponseCode() {
            // The code and line are read once here and captured by the anonymous class, so each
            // call returns a new object. For example, 204 counts as success, 503 as busy but not
            // success, and 404 as neither.
            final int code = httpCallDetails.getResultHttpStatusCode();
            final String description = httpCallDetails.getResultHttpStatusLine();
            return new GeniResponseCode() {
                @Override public boolean isSuccess() { return code >= 200 && code < 300; }
                @Override public boolean isBusy() { return code == 503; }
                @Override public int getCode() { return code; }
                @Override public String getDescription() { return description; }
                @Override public String toString() { return description; }
            };
        }

        @Override @Nullable public T getValue() { return value; }
        /**
         * REST replies carry no separate output text.
         */
        @Override public String getOutput() { return null; }
        /**
         * For the RestReply<String> built by execute, the raw result and the value are the same
         * body string.
         */
        @Override public Object getRawResult() { return httpCallDetails.getResultHttpContent(); }
        @Override public Object getRawValue() { return value; }

        @Nonnull
        public HttpCallDetails getHttpCallDetails() {
            return httpCallDetails;
        }
    }

    /**
     * Same as the next overload, but with no extra headers.
     */
    protected RestReply<String> internalGet(@Nonnull HttpConnection con, String javaMethodName, String relUrl,
                                            @Nullable Map<String, Object> methodParams, @Nullable Map<String, Object> urlParams) throws JFedException {
        return internalGet(con, javaMethodName, relUrl, methodParams, urlParams, null);
    }

    /**
     * Sends a GET with no body to the full URL. methodParams reach only the call log.
     */
    protected RestReply<String> internalGet(@Nonnull HttpConnection con, String javaMethodName, String relUrl,
                                            @Nullable Map<String, Object> methodParams, @Nullable Map<String, Object> urlParams,
                                            @Nullable Map<String, String> extraHeaders) throws JFedException {
        return execute(con, javaMethodName, new HttpGet(url(con, relUrl)), null, methodParams, extraHeaders);
    }

    protected RestReply<String> internalPost(@Nonnull HttpConnection con, String javaMethodName, String relUrl,
                                             @Nullable Map<String, Object> methodParams, @Nullable Map<String, Object> urlParams,
                                             @Nullable HttpEntity body, @Nullable Map<String, String> extraHeaders) throws JFedException {
        // HttpPost is entity-enclosing, so execute can attach body. A null body sends a POST
        // without content.
        return execute(con, javaMethodName, new HttpPost(url(con, relUrl)), body, methodParams, extraHeaders);
    }

    protected RestReply<String> internalPost(@Nonnull HttpConnection con, String javaMethodName, String relUrl,
                                             @Nullable Map<String, Object> methodParams, @Nullable Map<String, Object> urlParams,
                                             @Nonnull ContentType contentType, @Nonnull String body) throws JFedException {
        // StringEntity is repeatable, so execute can also copy this body text into the log.
        return internalPost(con, javaMethodName, relUrl, methodParams, urlParams, new StringEntity(body, contentType), null);
    }

    /** DELETE, with a body when one is given. */
    protected RestReply<String> internalDelete(@Nonnull HttpConnection con, String javaMethodName, String relUrl,
                                               @Nullable Map<String, Object> methodParams, @Nullable Map<String, Object> urlParams,
                                               @Nullable HttpEntity body, @Nullable Map<String, String> extraHeaders) throws JFedException {
        // HttpDelete cannot carry an entity, so a DELETE with a body needs an anonymous
        // entity-enclosing request whose method is "DELETE". That request has no URI yet, which is
        // why the next step sets it.
        HttpRequestBase req = body == null ? new HttpDelete(url(con, relUrl)) : new HttpEntityEnclosingRequestBase() {
            @Override
            public String getMethod() {
                return "DELETE";
            }
        };
        if (body != null)
            req.setURI(java.net.URI.create(url(con, relUrl)));
        return execute(con, javaMethodName, req, body, methodParams, extraHeaders);
    }

    private static String url(HttpConnection con, String relUrl) {
        String base = con.getConnectionConfig().getServerUrlString();
        if (base.endsWith("/") && relUrl.startsWith("/"))
            return base + relUrl.substring(1);
        return base + relUrl;
    }

    /**
     * Formats headers as "Name: value" lines, each ending in a newline. An empty array gives "".
     */
    private static String headers(Header[] headers) {
        StringBuilder sb = new StringBuilder();
        for (Header h : headers)
            sb.append(h.getName()).append(": ").append(h.getValue()).append('\n');
        return sb.toString();
    }

    /**
     * The single path through which every REST call is made and logged. The request must already
     * hold its URI. When body is non-null, req must be an HttpEntityEnclosingRequestBase, as the
     * callers above ensure.
     */
    private RestReply<String> execute(HttpConnection con, String javaMethodName, HttpRequestBase req, @Nullable HttpEntity body,
                                      @Nullable Map<String, Object> methodParams, @Nullable Map<String, String> extraHeaders) throws JFedException {
        final Date start = new Date();
        // setHeader replaces any header with the same name. Headers are set before sending, so
        // they also show up in the logged request headers.
        if (extraHeaders != null)
            extraHeaders.forEach(req::setHeader);
        String requestContent = null;
        if (body != null) {
            ((HttpEntityEnclosingRequestBase) req).setEntity(body);
            // Only a repeatable entity is copied for the log, since writing a non-repeatable one
            // would use up its content before it is sent. If copying fails, only the log text is
            // lost and the call still goes out.
            if (body.isRepeatable()) {
                try {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    body.writeTo(b);
                    requestContent = b.toString(StandardCharsets.UTF_8.name());
                } catch (IOException e) {
                    requestContent = null;
                }
            }
        }
        RestReply<String> reply = null;
        Throwable failure = null;
        RestCallDetails details = null;
        try {
            // The matching markNotInUse is in the finally block, so the connection is released
            // even when execute throws.
            con.markInUse();
            HttpResponse response = con.getHttpClient().execute(req, con.getHttpContext());
            // EntityUtils reads and consumes the whole entity. The content stays null when the
            // response has no entity.
            String content = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            details = new RestCallDetails(req.getURI().toString(), req.getRequestLine().toString(), headers(req.getAllHeaders()), requestContent,
                    response.getStatusLine().getStatusCode(), response.getStatusLine().toString(), headers(response.getAllHeaders()), content, start, new Date());
            reply = new RestReply<>(content, details);
            // Error statuses such as 404 or 503 are returned here too. Callers inspect the status
            // through getGeniResponseCode.
            return reply;
        } catch (IOException e) {
            failure = e;
            // The IOException is kept in failure so the log entry in the finally block can show
            // it.
            throw new JFedConnectivityException("Could not reach " + req.getURI() + ": " + e.getMessage(), e);
        } finally {
            con.markNotInUse();
            if (logger != null) {
                // The service and its server are null when the connection has no debug info.
                Service service = con.getDebugInfo() == null ? null : con.getDebugInfo().getService();
                // When the call failed, reply and details are still null, so the log gets null for
                // the status line, response headers and response body, together with the failure.
                logger.fireResult(new ApiCallDetails(service, service == null ? null : service.getServer(), con.getConnectionConfig(),
                        req.getURI().toString(), con.getConnectionId(), getName(), javaMethodName, req.getMethod() + " " + req.getURI().getPath(), reply,
                        req.getRequestLine().toString(), headers(req.getAllHeaders()), requestContent,
                        details == null ? null : details.getResultHttpStatusLine(), details == null ? null : details.getResultHttpHeaders(),
                        details == null ? null : details.getResultHttpContent(), null, null, methodParams, start, new Date(), failure));
            }
        }
    }
}
