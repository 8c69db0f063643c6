/*
 * Replaces the network transport of an SFA connection with an in-process one, so XML-RPC calls are
 * answered from a caller-supplied list of mock replies. The constructor builds an XmlRpcClient
 * whose transport factory returns one local transport. That transport writes each request into
 * httpSentHist and hands it to a mock server. The server walks mockReplies in order, uses the
 * first non-null answer, notifies history listeners, and then either throws the mocked exception
 * or parses the reply XML into the call result. The reply and listener lists are read at call
 * time, so they should be set before requests are sent.
 */
package be.zalbera.ilabt.jfed.lowlevel.lib;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.lowlevel.connection.ConnectionConfig;
import be.zalbera.ilabt.jfed.lowlevel.connection.HttpInfoXmlRpcTransportFactory;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.connection.SfaConnection;
import be.zalbera.ilabt.jfed.lowlevel.connection.XmlRpcTypeNil;
import be.zalbera.ilabt.jfed.util.debug_info.DebugInfoFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcLocalTransport;
import org.apache.xmlrpc.client.XmlRpcTransport;
import org.apache.xmlrpc.client.XmlRpcTransportFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcRequestProcessor;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.parser.XmlRpcResponseParser;
import org.apache.xmlrpc.serializer.XmlRpcWriter;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.util.SAXParsers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Mock variant of an sfa connection: user needs to provide mock replies
 */
@SuppressWarnings("UseOfSystemOutOrSystemErr")
public class MockSfaConnection extends SfaConnection {
    private static final Logger LOG = LoggerFactory.getLogger(MockSfaConnection.class);

    public MockSfaConnection(URL serverUrl, Service service, JFedConnection.ProxyInfo proxyInfo) throws JFedException {
        // Builds the debug info from the given service and delegates to the other constructor.
        this(serverUrl, proxyInfo, DebugInfoFactory.createFromService(null, service));
    }

    public MockSfaConnection(URL serverUrl, JFedConnection.ProxyInfo proxyInfo, JFedConnection.DebugInfo debugInfo) throws JFedException {
        super(new ConnectionConfig(
                serverUrl,
                debugInfo,
                proxyInfo,
                ConnectionConfig.Authentication.SSL_CLIENT_AUTH,
                null,
                null,
                null,
                ConnectionConfig.Protocol.HTTPS,
                null,
                null,
                ConnectionConfig.Type.SFA
        ));
        try {
            // The client and transport factory are kept in inherited fields, and close() clears
            // both.
            xmlRpcClient = new XmlRpcClient();
            // The type factory is set before the mock parts are built, because logRequest and
            // readResponse both fetch it through getClient(). Requests are written and replies
            // parsed with the same type handling.
            xmlRpcClient.setTypeFactory(new XmlRpcTypeNil(xmlRpcClient));
            MockXmlRpcTransportFactory mockXmlRpcTransportFactory = new MockXmlRpcTransportFactory(xmlRpcClient);
            xmlRpcTransportFactory = mockXmlRpcTransportFactory;
            xmlRpcClient.setTransportFactory(xmlRpcTransportFactory);
            XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
            config.setServerURL(serverUrl);
            // Extensions are enabled so the writer and parser accept Apache XML-RPC extension
            // types such as nil.
            config.setEnabledForExtensions(true);
            // XmlRpcLocalTransport hands each request to the request processor set here, which
            // routes every call to MockXmlRpcServer.execute instead of the network.
            config.setXmlRpcServer(mockXmlRpcTransportFactory.createServer(config));
            xmlRpcClient.setConfig(config);
            // Marks the connection usable. close() sets error back to true.
            error = false;
        } catch (Exception e) {
            // Any setup failure is wrapped in a JFedException that keeps the original message and
            // cause.
            throw new JFedException("Error creating XmlRpcClient in MockSfaConnection constructor: " + e.getMessage(), e);
        }
    }

    /**
     * Drops the client and factory and flags the connection as in error. Nothing here rebuilds
     * them afterwards.
     */
    public void close() {
        error = true;
        xmlRpcTransportFactory = null;
        xmlRpcClient = null;
    }

    /**
     * Order matters: execute uses the first reply whose matches() returns non-null. The setter
     * stores the given list itself, so later changes to it are seen by execute.
     */
    private List<MockXmlRpcReply> mockReplies = new ArrayList<>();

    public void setMockReplies(List<MockXmlRpcReply> mockReplies) {
        this.mockReplies = mockReplies;
    }

    /**
     * Notified only when no reply matched and no matcher threw.
     */
    private List<OnMockXmlRpcListener> noMockListeners = new ArrayList<>();

    public void setNoMockListeners(List<OnMockXmlRpcListener> noMockListeners) {
        this.noMockListeners = noMockListeners;
    }

    public interface OnMockXmlRpcListener {
        void onNoMockFor(XmlRpcRequest request);
    }


    /**
     * Notified once per matched request, before a mocked exception is thrown, so failing answers
     * are recorded too.
     */
    private List<MockXmlRpcHistoryListener> historyListeners = new ArrayList<>();

    public void setHistoryListeners(List<MockXmlRpcHistoryListener> historyListeners) {
        this.historyListeners = historyListeners;
    }

    public interface MockXmlRpcHistoryListener {
        void onMockXmlRpcHistory(MockXmlRpcHistoryItem h);
    }

    public static class MockXmlRpcHistoryItem {
        public final XmlRpcRequest request;
        public final MockXmlRpcAnswer reply;

        public MockXmlRpcHistoryItem(XmlRpcRequest request, MockXmlRpcAnswer reply) {
            this.request = request;
            this.reply = reply;
        }
    }



    /**
     * Holds either reply XML or a throwable. Each constructor sets one of them and leaves the
     * other null, and isException() checks only the throwable.
     */
    public static class MockXmlRpcAnswer {
        private final String reply;
        private final Throwable ex;

        public MockXmlRpcAnswer(String reply) {
            this.reply = reply;
            this.ex = null;
        }

        public MockXmlRpcAnswer(Throwable ex) {
            this.reply = null;
            this.ex = ex;
        }

        public boolean isException() {
            return ex != null;
        }

        public String getString() {
            return reply;
        }

        public Throwable getEx() {
            return ex;
        }
    }

    /**
     * Reply matcher consulted by execute. Returning null passes the request on to the next reply.
     * Exceptions and AssertionErrors thrown from matches() are logged and remembered rather than
     * stopping the search.
     */
    public interface MockXmlRpcReply {
        /**
         * Match and get the mock reply. May intentionally throw exception for testing purposes
         *
         * @param request the request
         * @return the mock answer if the request matches, null otherwise
         */
        MockXmlRpcAnswer matches(XmlRpcRequest request);

        void registerUsage();

        int usageCount();

    }

    /**
     * Counts how many requests this reply answered. execute calls registerUsage() once for each
     * request the reply matched.
     */
    public static abstract class AbstractMockXmlRpcReply implements MockXmlRpcReply {
        private int usages = 0;

        @Override
        public void registerUsage() {
            usages++;
        }

        @Override
        public int usageCount() {
            return usages;
        }
    }

    private class MockXmlRpcTransportFactory extends XmlRpcTransportFactoryImpl implements HttpInfoXmlRpcTransportFactory {
        public MockXmlRpcTransportFactory(XmlRpcClient pClient) {
            super(pClient);
        }

        /**
         * Created once with the factory's client and returned for every call, so all requests
         * share one transport.
         */
        private final XmlRpcTransport LOCAL_TRANSPORT = new MockXmlRpcLocalTransport(getClient());

        @Override
        public XmlRpcTransport getTransport() {
            return LOCAL_TRANSPORT;
        }

        /**
         * The mock sets only the sent history, the received history and the status line. The
         * request line and header fields stay null.
         */
        public String httpRecvHist = null;
        public String httpSentHist = null;
        public StatusLine httpStatusLine = null;
        public String httpRequestLine = null;
        public String httpRequestHeaders = null;
        public String httpResponseHeaders = null;

        @Override
        public String getHttpReceivedHistory() {
            return httpRecvHist;
        }

        @Override
        public String getHttpSentHistory() {
            return httpSentHist;
        }

        @Override
        public StatusLine getHttpStatusLine() {
            return httpStatusLine;
        }

        @Override
        public String getHttpRequestLine() {
            return httpRequestLine;
        }

        @Override
        public String getHttpRequestHeaders() {
            return httpRequestHeaders;
        }

        @Override
        public String getHttpResponseHeaders() {
            return httpResponseHeaders;
        }

        @Override
        public List<Header> getRawHttpResponseHeaders() {
            // There is no real HTTP exchange, so there are never raw headers.
            return Collections.emptyList();
        }

        @Override
        public void clearLastCallData() {
            // The histories reset to empty strings rather than null, unlike the other fields.
            httpRecvHist = "";
            httpSentHist = "";
            httpStatusLine = null;
            httpRequestLine = null;
            httpRequestHeaders = null;
            httpResponseHeaders = null;
        }

        @Override
        public void close() {

        }

        @Override
        public void setProperty(String name, Object value) {

        }

        public XmlRpcRequestProcessor createServer(XmlRpcClientConfigImpl config) {
            return new MockXmlRpcServer(config);
        }

        private class MockXmlRpcLocalTransport extends XmlRpcLocalTransport {
            public MockXmlRpcLocalTransport(XmlRpcClient pClient) {
                super(pClient);
            }

            /**
             * Serializes the request with the client's writer factory and type factory into a byte
             * buffer. httpSentHist is assigned even after a write error, so it may hold partial or
             * empty output. toString() decodes with the platform default charset.
             */
            private void logRequest(XmlRpcRequest request) {
                ByteArrayOutputStream pStream = new ByteArrayOutputStream();
                XmlRpcStreamConfig config = (XmlRpcStreamConfig) request.getConfig();
                try {
                    ContentHandler h = getClient().getXmlWriterFactory().getXmlWriter(config, pStream);
                    XmlRpcWriter xw = new XmlRpcWriter(config, h, getClient().getTypeFactory());
                    try {
                        xw.write(request);
                    } catch (SAXException e) {
                        e.printStackTrace();
                    }
                } catch (XmlRpcException ex) {
                    LOG.error("Error while writing mock request", ex);
                }
                httpSentHist = pStream.toString();
            }

            @Override
            public Object sendRequest(XmlRpcRequest pRequest) throws XmlRpcException {
                // The request is logged before dispatch so the sent history is kept even when the
                // mock server throws.
                logRequest(pRequest);
                return super.sendRequest(pRequest);
            }
        }

        private class MockXmlRpcServer extends XmlRpcServer {
            private final XmlRpcClientConfigImpl config;

            public MockXmlRpcServer(XmlRpcClientConfigImpl config) {
                this.config = config;
            }

            @Override
            public Object execute(XmlRpcRequest pRequest) throws XmlRpcException {
                // Remembers the last matcher failure. It is used only if no later reply matches.
                Throwable seenException = null;
                MockXmlRpcAnswer reply = null;
                // Example: with replies [A, B], if A throws and B answers, B's answer is used and
                // A's error is dropped. If A throws and B returns null, the call fails with A's
                // error as cause. reply stays null across a throwing matcher because the loop
                // stops at the first non-null answer.
                for (MockXmlRpcReply mockXmlRpcReply : mockReplies) {
                    try {
                        reply = mockXmlRpcReply.matches(pRequest);
                    } catch (AssertionError e) {
                        LOG.error("AssertionError while matching for mock reply", e);
                        seenException = e;
                    } catch (Exception e) {
                        LOG.error("Exception while matching for mock reply", e);
                        seenException = e;
                    }
                    if (reply == null)
                        continue;
                    // The usage count and history are updated only for the matching reply, then
                    // the search stops.
                    mockXmlRpcReply.registerUsage();
                    MockXmlRpcHistoryItem historyItem = new MockXmlRpcHistoryItem(pRequest, reply);
                    for (MockXmlRpcHistoryListener histListener : historyListeners) {
                        histListener.onMockXmlRpcHistory(historyItem);
                    }
                    break;
                }
                // With no match and no matcher failure, the no-mock listeners run and the call
                // fails. With a matcher failure, the listeners are skipped and that failure
                // becomes the cause.
                if (reply == null && seenException == null) {
                    for (OnMockXmlRpcListener l : noMockListeners) {
                        l.onNoMockFor(pRequest);
                    }
                    throw new XmlRpcClientException("No mock answer for this request: " + pRequest, null);
                } else if (reply == null) {
                    throw new XmlRpcClientException("Got exception while looking for mock answer for " + pRequest, seenException);
                }


                // A mocked exception is thrown wrapped, after the usage count and history were
                // already updated. The received history and status line are left untouched.
                if (reply.isException()) {
                    LOG.trace("Mocked exception", reply.getEx());
                    throw new XmlRpcClientException("Mocked exception", reply.getEx());
                }

                httpRecvHist = reply.getString();
                // Every non-exception answer gets a synthetic HTTP/1.1 200 OK status line, even
                // when its XML carries a fault.
                httpStatusLine = new StatusLine() {
                    @Override
                    public ProtocolVersion getProtocolVersion() {
                        return new HttpVersion(1, 1);
                    }

                    @Override
                    public int getStatusCode() {
                        return 200;
                    }

                    @Override
                    public String getReasonPhrase() {
                        return "OK";
                    }
                };
                return readResponse(reply.getString());
            }

            /**
             * Protected so a subclass can supply a differently configured SAX reader.
             */
            protected XMLReader newXMLReader() throws XmlRpcException {
                return SAXParsers.newXMLReader();
            }

            /**
             * Parses the reply string with the stored client config and the client's type factory.
             * Fault responses surface as exceptions rather than return values.
             */
            private Object readResponse(String responseString) throws XmlRpcException {
                XMLReader xr = newXMLReader();
                XmlRpcResponseParser xp;
                try {
                    xp = new XmlRpcResponseParser(config, getClient().getTypeFactory());
                    xr.setContentHandler(xp);
                    xr.parse(new InputSource(new StringReader(responseString)));
                } catch (SAXException e) {
                    // Malformed XML and read failures are reported as client exceptions whose
                    // message carries the parser's text.
                    throw new XmlRpcClientException("Failed to parse mock response: " + e.getMessage(), e);
                } catch (IOException e) {
                    throw new XmlRpcClientException("Failed to read mock response: " + e.getMessage(), e);
                }

                if (xp.isSuccess()) {
                    return xp.getResult();
                }
                // Without a cause, a fault becomes an XmlRpcException with the fault's code and
                // message. An XmlRpcException or RuntimeException cause is rethrown as is, and any
                // other cause is wrapped with the fault code and message.
                Throwable t = xp.getErrorCause();
                if (t == null) {
                    throw new XmlRpcException(xp.getErrorCode(), xp.getErrorMessage());
                }

                if (t instanceof XmlRpcException) {
                    throw (XmlRpcException) t;
                }
                if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                }
                throw new XmlRpcException(xp.getErrorCode(), xp.getErrorMessage(), t);
            }
        }
    }
}
