/*
 * Makes XML-RPC calls over the HTTP client and context that HttpConnection sets up, by plugging a
 * custom transport factory into an Apache XmlRpcClient. The library serialises each request into
 * the transport, which posts it in one HTTP exchange, buffers the whole reply and hands it back as
 * a stream for parsing. The factory keeps the request body, request line and headers, and the
 * status line, response headers and body of the latest exchange, where the call log can read them
 * until the next call or clearLastCallData replaces them.
 */
package be.zalbera.ilabt.jfed.lowlevel.connection;

import be.zalbera.ilabt.jfed.lowlevel.JFedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcHttpTransport;
import org.apache.xmlrpc.client.XmlRpcHttpTransportException;
import org.apache.xmlrpc.client.XmlRpcStreamTransport;
import org.apache.xmlrpc.client.XmlRpcTransport;
import org.apache.xmlrpc.common.XmlRpcStreamRequestConfig;

/**
 * An XML-RPC connection to an SFA/GENI server (aggregate manager, slice or member authority),
 * carried over the HTTPS client of {@link HttpConnection}, so it authenticates with the user's
 * client certificate. The transport keeps the HTTP exchange of the last call for the call log.
 */
public class SfaConnection extends HttpConnection {
    protected XmlRpcClient xmlRpcClient;
    protected HttpInfoXmlRpcTransportFactory xmlRpcTransportFactory;

    public SfaConnection(@Nonnull ConnectionConfig connectionConfig) throws JFedException {
        super(connectionConfig);
        // Client, type factory, config and transport factory must all be set before the first
        // call; the transport factory reads this connection's HTTP client and server URL.
        xmlRpcClient = new XmlRpcClient();
        xmlRpcClient.setTypeFactory(new XmlRpcTypeNil(xmlRpcClient));
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(connectionConfig.getServerUrl());
        // Turns on Apache XML-RPC's vendor extensions, which the library otherwise refuses to
        // write or parse.
        config.setEnabledForExtensions(true);
        xmlRpcClient.setConfig(config);
        xmlRpcTransportFactory = new HttpClientXmlRpcTransportFactory();
        xmlRpcClient.setTransportFactory(xmlRpcTransportFactory);
    }

    public XmlRpcClient getXmlRpcClient() {
        return xmlRpcClient;
    }

    public HttpInfoXmlRpcTransportFactory getXmlRpcTransportFactory() {
        return xmlRpcTransportFactory;
    }

    @Override
    public boolean isFatalError() {
        // A null client field also counts as broken, so the pool replaces this connection instead
        // of reusing it.
        return error || xmlRpcClient == null;
    }

    /**
     * Writes one "Name: value" line per header, each ending in a newline; an empty array gives an
     * empty string.
     */
    private static String headersToString(Header[] headers) {
        StringBuilder sb = new StringBuilder();
        for (Header h : headers)
            sb.append(h.getName()).append(": ").append(h.getValue()).append('\n');
        return sb.toString();
    }

    /** Sends each XML-RPC request as one POST through this connection's HttpClient. */
    private class HttpClientXmlRpcTransportFactory implements HttpInfoXmlRpcTransportFactory {
        /**
         * These fields describe only the latest exchange: each writeRequest overwrites the ones it
         * reaches, and clearLastCallData resets them.
         */
        private String httpRecvHist;
        private String httpSentHist;
        private StatusLine httpStatusLine;
        private String httpRequestLine;
        private String httpRequestHeaders;
        private String httpResponseHeaders;
        private List<Header> rawHttpResponseHeaders = new ArrayList<>();

        @Override
        public XmlRpcTransport getTransport() {
            // Returns a new transport for each call, so the headers and response body buffered for
            // one request never mix with another's.
            return new Transport();
        }

        @Override public String getHttpReceivedHistory() { return httpRecvHist; }
        @Override public String getHttpSentHistory() { return httpSentHist; }
        @Override public StatusLine getHttpStatusLine() { return httpStatusLine; }
        @Override public String getHttpRequestLine() { return httpRequestLine; }
        @Override public String getHttpRequestHeaders() { return httpRequestHeaders; }
        @Override public String getHttpResponseHeaders() { return httpResponseHeaders; }
        @Override public List<Header> getRawHttpResponseHeaders() { return rawHttpResponseHeaders; }

        @Override
        public void clearLastCallData() {
            httpRecvHist = null;
            httpSentHist = null;
            httpStatusLine = null;
            httpRequestLine = null;
            httpRequestHeaders = null;
            httpResponseHeaders = null;
            // Resets the list to an empty one rather than null, so getRawHttpResponseHeaders never
            // returns null.
            rawHttpResponseHeaders = new ArrayList<>();
        }

        @Override
        public void close() {
            // Closing the factory closes the whole connection.
            SfaConnection.this.close();
        }

        @Override
        public void setProperty(String name, Object value) {
            // no transport properties
        }

        private class Transport extends XmlRpcHttpTransport {
            private final Map<String, String> headers = new LinkedHashMap<>();
            private byte[] responseBody;

            Transport() {
                super(xmlRpcClient, USER_AGENT);
            }

            @Override
            protected void setRequestHeader(String header, String value) {
                // The body goes out as a ByteArrayEntity that carries its own length, and Apache
                // HttpClient rejects a request that already has a Content-Length header, so the
                // library's value is dropped; other headers keep the order they were set in.
                if (!"Content-Length".equalsIgnoreCase(header))
                    headers.put(header, value);
            }

            @Override
            protected void close() throws XmlRpcClientException {
                responseBody = null;
            }

            @Override
            protected boolean isResponseGzipCompressed(XmlRpcStreamRequestConfig config) {
                return false;
            }

            @Override
            protected InputStream getInputStream() {
                // Only valid once writeRequest has filled responseBody; the library asks for this
                // stream after writing the request.
                return new ByteArrayInputStream(responseBody);
            }

            @Override
            protected void writeRequest(XmlRpcStreamTransport.ReqWriter reqWriter) throws XmlRpcException, IOException, org.xml.sax.SAXException {
                // Serialises the whole request into memory first, so the same bytes can be sent as
                // one entity and kept for the call log.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                reqWriter.write(out);
                HttpPost post = new HttpPost(getConnectionConfig().getServerUrlString());
                for (Map.Entry<String, String> h : headers.entrySet())
                    post.setHeader(h.getKey(), h.getValue());
                post.setEntity(new ByteArrayEntity(out.toByteArray()));
                // Logged as UTF-8 text. The request line and headers are read from the finished
                // HttpPost before it is sent.
                httpSentHist = out.toString(StandardCharsets.UTF_8.name());
                httpRequestLine = post.getRequestLine().toString();
                httpRequestHeaders = headersToString(post.getAllHeaders());
                HttpResponse response;
                try {
                    // Marks the connection in use only for the exchange and clears the mark in
                    // finally, even when execute throws, so the pool's expiry thread skips this
                    // connection only while a request is running.
                    markInUse();
                    response = getHttpClient().execute(post, getHttpContext());
                    // Reads the whole body inside the try, while the connection is still marked in
                    // use; a reply without an entity becomes an empty array rather than null.
                    responseBody = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
                } catch (IOException e) {
                    // Network failures surface as an XmlRpcClientException that names the server
                    // URL and keeps the IOException as its cause.
                    throw new XmlRpcClientException("Failed to reach " + getConnectionConfig().getServerUrlString() + ": " + e.getMessage(), e);
                } finally {
                    markNotInUse();
                }
                // Records the exchange before the status check, so the log also shows error
                // replies.
                httpStatusLine = response.getStatusLine();
                rawHttpResponseHeaders = new ArrayList<>(Arrays.asList(response.getAllHeaders()));
                httpResponseHeaders = headersToString(response.getAllHeaders());
                httpRecvHist = new String(responseBody, StandardCharsets.UTF_8);
                int code = httpStatusLine.getStatusCode();
                // Only 2xx passes. A 204 reaches the parser with its empty body, while a 302 or a
                // 503 throws with its code and reason phrase.
                if (code < 200 || code > 299)
                    throw new XmlRpcHttpTransportException(code, httpStatusLine.getReasonPhrase());
            }
        }
    }
}
