package be.zalbera.ilabt.jfed.lowlevel.connection;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.StatusLine;
import org.apache.xmlrpc.client.XmlRpcTransportFactory;

/**
 * An XML-RPC transport factory that remembers the HTTP exchange of the last call, so the call
 * log can show what went over the wire.
 */
public interface HttpInfoXmlRpcTransportFactory extends XmlRpcTransportFactory {
    String getHttpReceivedHistory();

    String getHttpSentHistory();

    StatusLine getHttpStatusLine();

    String getHttpRequestLine();

    String getHttpRequestHeaders();

    String getHttpResponseHeaders();

    List<Header> getRawHttpResponseHeaders();

    void clearLastCallData();

    void close();

    void setProperty(String name, Object value);
}
