/*
 * Mutable holder for the details of one HTTP call, filled in through setters and read through the
 * HttpCallDetails interface. It holds the server URL, the request line, headers and body, the
 * response status, headers and body, the start and stop times, any exception and the connection
 * used. Several setters take Apache HttpClient objects and turn them into text, so everything
 * stored is a string except the status line, times, exception and connection. There is no
 * synchronisation, and every field is a plain reference that its setter overwrites.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.client;

import be.zalbera.ilabt.jfed.lowlevel.HttpCallDetails;
import be.zalbera.ilabt.jfed.lowlevel.connection.ConnectionConfig;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.RequestLine;
import org.apache.http.StatusLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MutableHttpCallDetails implements HttpCallDetails {
    private static final Logger LOG = LoggerFactory.getLogger(MutableHttpCallDetails.class);
    private ConnectionConfig connectionConfig;
    private String serverUrl;

    private String requestHttpRequestLine;
    private String requestHttpHeaders;
    private String requestHttpContent;

    private StatusLine resultHttpStatusLine;
    private String resultHttpHeaders;
    private String resultHttpContent;

    private Date startTime;
    private Date stopTime;

    /**
     * getException is not marked as an override, unlike most getters here, so this value is
     * reachable only through this class.
     */
    private Throwable exception;

    private JFedConnection connection;

    public void setConnectionConfig(ConnectionConfig connectionConfig) {
        this.connectionConfig = connectionConfig;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setRequestHttpRequestLine(String requestHttpRequestLine) {
        this.requestHttpRequestLine = requestHttpRequestLine;
    }

    public void setRequestHttpRequestLine(RequestLine requestLine) {
        // Stores the text form of the request line; a null line clears the field.
        setRequestHttpRequestLine(requestLine == null ? null : requestLine.toString());
    }

    public void setRequestHttpHeaders(String requestHttpHeaders) {
        this.requestHttpHeaders = requestHttpHeaders;
    }

    public void setRequestHttpContent(HttpEntity requestHttpEntity) {
        // A null entity leaves any earlier content unchanged, whereas the String overload would
        // store null.
        if (requestHttpEntity != null) {
            String requestHttpContentHelper;

            try {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Writing the entity reads its whole content into memory, with no size limit here;
                // the content of a non-repeatable entity cannot be read a second time after this.
                requestHttpEntity.writeTo(baos);
                baos.close();
                // The bytes are always decoded as UTF-8, whatever charset the entity declares.
                requestHttpContentHelper = baos.toString("UTF-8");
            } catch (IOException e) {
                LOG.warn("Error writing requestHttpEntity for logging.", e);
                // A failed write stores null, which replaces any earlier content.
                requestHttpContentHelper = null;
            }

            this.requestHttpContent = requestHttpContentHelper;
        }
    }

    public void setRequestHttpContent(String requestHttpContent) {
        this.requestHttpContent = requestHttpContent;
    }

    public void setResultHttpStatusLine(StatusLine resultHttpStatusLine) {
        this.resultHttpStatusLine = resultHttpStatusLine;
    }

    public void setResultHttpHeaders(String resultHttpHeaders) {
        this.resultHttpHeaders = resultHttpHeaders;
    }

    public void setResultHttpContent(String resultHttpContent) {
        this.resultHttpContent = resultHttpContent;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setStopTime(Date stopTime) {
        this.stopTime = stopTime;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public void setConnection(JFedConnection connection) {
        this.connection = connection;
    }

    public ConnectionConfig getConnectionConfig() {
        return connectionConfig;
    }

    @Override
    public String getServerUrl() {
        return serverUrl;
    }

    @Override
    public String getRequestHttpRequestLine() {
        return requestHttpRequestLine;
    }

    @Override
    public String getRequestHttpHeaders() {
        return requestHttpHeaders;
    }

    @Override
    public String getRequestHttpContent() {
        return requestHttpContent;
    }

    @Override
    public int getResultHttpStatusCode() {
        // Returns -1 when no status line has been recorded.
        return resultHttpStatusLine == null ? -1 : resultHttpStatusLine.getStatusCode();
    }

    public String getResultHttpStatusReasonPhrase() {
        return resultHttpStatusLine == null ? null : resultHttpStatusLine.getReasonPhrase();
    }

    @Override
    public String getResultHttpStatusLine() {
        return resultHttpStatusLine == null ? null : resultHttpStatusLine.toString();
    }

    public StatusLine getResultHttpStatusLineObject() {
        return resultHttpStatusLine;
    }

    @Override
    public String getResultHttpHeaders() {
        return resultHttpHeaders;
    }

    @Override
    public String getResultHttpContent() {
        return resultHttpContent;
    }

    @Override
    public Date getStartTime() {
        return startTime;
    }

    @Override
    public Date getStopTime() {
        return stopTime;
    }

    public Throwable getException() {
        return exception;
    }

    /**
     * Returns the same field as getConnection.
     */
    public JFedConnection getLastConnection() {
        return connection;
    }

    public JFedConnection getConnection() {
        return connection;
    }

    /**
     * Turns a response entity into loggable text. The body is read through getContent, so this
     * call consumes the entity's stream.
     */
    public void setResultHttpContent(HttpEntity entity) {
        if (entity == null) {
            resultHttpContent = null;
        } else if (entity.getContentLength() > 1000000L) {
            setResultHttpContent("Result content is too long to log. Size is " + entity.getContentLength() + " bytes.");
        } else {
            try {
                setResultHttpContent(IOUtils.streamToString(entity.getContent(), "UTF-8"));
            } catch (Exception e) {
                LOG.error("Error logging result content", e);
                setResultHttpContent("Error logging result content of size " + entity.getContentLength() + " bytes. error=" + e.getMessage());
            }
        }
    }

    public void setResultHttpHeaders(Header[] allHeaders) {
        if (allHeaders == null) {
            // The cast selects the String overload; a bare null would be ambiguous between it and
            // the Header[] overload.
            setResultHttpHeaders((String)null);
        } else {
            String httpResponseHeaders = "";
            // Each header's text is followed by a newline, and one more newline closes the block.
            // Two headers therefore give the first header, a newline, the second header and two
            // newlines, and an empty array gives a single newline.
            for (Header header : allHeaders) {
                httpResponseHeaders = httpResponseHeaders + header +"\n";
            }
            httpResponseHeaders = httpResponseHeaders + "\n";
            setResultHttpHeaders(httpResponseHeaders);
        }
    }

    /**
     * Same layout as setResultHttpHeaders(Header[]), but the text is stored as the request
     * headers.
     */
    public void setRequestHttpHeaders(Header[] allHeaders) {
        if (allHeaders == null) {
            setRequestHttpHeaders((String)null);
        } else {
            String httpRequestHeaders = "";
            for (Header header : allHeaders) {
                httpRequestHeaders = httpRequestHeaders + header +"\n";
            }
            httpRequestHeaders = httpRequestHeaders + "\n";
            setRequestHttpHeaders(httpRequestHeaders);
        }
    }
}
