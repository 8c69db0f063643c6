/*
 * Serializes one API call record into XML by pushing StAX events onto a writer the caller
 * supplies. The output is a single call element with an id attribute and a fixed sequence of child
 * elements. Element names come from the statically imported constants class, and values come from
 * the record's getters. Two rules decide how a missing value shows: some elements are left out
 * entirely when their getter returns null, while most others are always written and simply stay
 * empty. The method neither starts nor ends the document and never flushes or closes the writer,
 * so the caller owns that lifecycle and may write several calls inside one enclosing element.
 */
package be.zalbera.ilabt.jfed.call_log_output;

import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

import static be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetailsConstants.*;

/**
 * Holder for one static method with no fields, so calls share no state here. Each call still needs
 * a writer of its own, because events from two calls on one writer would interleave.
 */
public class SerializableApiCallDetailsWriter {
    /**
     * Events are emitted strictly in document order, so each start element must be matched by its
     * end element before the next sibling starts. An XMLStreamException from any add is not
     * caught; it propagates to the caller and leaves the output partly written, with the call
     * element possibly unclosed.
     */
    public static void writeApiCallDetails(SerializableApiCallDetails apiCallDetails, XMLEventWriter xtw, XMLEventFactory eventFactory) throws XMLStreamException {

        // Passing null for the attribute and namespace iterators gives a start element with no
        // attributes or namespace declarations of its own; the id attribute is added as a separate
        // event just after.
        xtw.add( eventFactory.createStartElement(Q_CALL, null, null) );
            // The attribute event has to follow the start element directly, before any child or
            // text event, for the writer to attach it to the open call element. The int id is
            // rendered in decimal, so an id of 42 becomes the attribute value "42".
            xtw.add( eventFactory.createAttribute(Q_CALL_ID, Integer.toString(apiCallDetails.getId())));
            {

                {
                    // Authority name and URN are written with no null check, unlike most later
                    // values, so the record is expected to carry both. These two elements always
                    // appear as the first children of the call element.
                    xtw.add( eventFactory.createStartElement(Q_AUTHORITY_NAME, null, null) );
                    xtw.add( eventFactory.createCharacters(apiCallDetails.getAuthorityName()));
                    xtw.add( eventFactory.createEndElement(Q_AUTHORITY_NAME, null));
                }

                {
                    xtw.add( eventFactory.createStartElement(Q_AUTHORITY_URN, null, null) );
                    xtw.add( eventFactory.createCharacters(apiCallDetails.getAuthorityUrn()));
                    xtw.add( eventFactory.createEndElement(Q_AUTHORITY_URN, null));
                }


                {
                    // Base and call server URLs are optional children. When a getter returns null
                    // the whole element is skipped rather than written empty, so these elements
                    // may be absent from a call record.
                    if( apiCallDetails.getBaseServerUrl() != null ) {
                        xtw.add(eventFactory.createStartElement(Q_BASE_SERVER_URL, null, null));
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getBaseServerUrl()));
                        xtw.add(eventFactory.createEndElement(Q_BASE_SERVER_URL, null));
                    }

                    if( apiCallDetails.getCallServerUrl() != null ) {
                        xtw.add(eventFactory.createStartElement(Q_CALL_SERVER_URL, null, null));
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getCallServerUrl()));
                        xtw.add(eventFactory.createEndElement(Q_CALL_SERVER_URL, null));
                    }

                    // Proxy details become a nested element with hostname and port children. The
                    // proxy object is held in a local for the field reads and the subtype test
                    // that follow.
                    if( apiCallDetails.getProxyInfo() != null ) {
                        JFedConnection.ProxyInfo proxyInfo = apiCallDetails.getProxyInfo();
                            xtw.add(eventFactory.createStartElement(Q_PROXY_INFO, null, null));
                                xtw.add(eventFactory.createStartElement(Q_HOSTNAME, null, null));
                                    xtw.add(eventFactory.createCharacters(proxyInfo.getHostname()));
                                xtw.add(eventFactory.createEndElement(Q_HOSTNAME, null));
                                xtw.add(eventFactory.createStartElement(Q_PORT, null, null));
                                    // The int port is turned into decimal text; for example, 3128
                                    // becomes "3128".
                                    xtw.add(eventFactory.createCharacters(Integer.toString(proxyInfo.getPort())));
                                xtw.add(eventFactory.createEndElement(Q_PORT, null));
                                // Only the SSH proxy subtype adds username and host key children.
                                // Any other ProxyInfo produces just hostname and port.
                                if( proxyInfo instanceof JFedConnection.SshProxyInfo ) {
                                    JFedConnection.SshProxyInfo sshProxyInfo = (JFedConnection.SshProxyInfo)proxyInfo;
                                    xtw.add(eventFactory.createStartElement(Q_USERNAME, null, null));
                                        xtw.add(eventFactory.createCharacters(sshProxyInfo.getUsername()));
                                    xtw.add(eventFactory.createEndElement(Q_USERNAME, null));
                                    xtw.add(eventFactory.createStartElement(Q_HOST_KEY, null, null));
                                        xtw.add(eventFactory.createCharacters(sshProxyInfo.getHostKey()));
                                    xtw.add(eventFactory.createEndElement(Q_HOST_KEY, null));
                                }
                            // The proxy element is closed inside the same null check that opened
                            // it, so its start and end events always come as a pair.
                            xtw.add(eventFactory.createEndElement(Q_PROXY_INFO, null));
                    }


                    //connection info
                    xtw.add(eventFactory.createStartElement(Q_CONNECTION_USER_URN, null, null));
                    // From here on most elements follow the other rule: the start and end tags are
                    // always written and only the text is conditional. A null value therefore
                    // yields an empty element, such as an empty connection user URN, which keeps
                    // these elements present in every call record.
                    if( apiCallDetails.getConnectionSslAuthUserUrn() != null ) {
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getConnectionSslAuthUserUrn()));
                    }
                    xtw.add(eventFactory.createEndElement(Q_CONNECTION_USER_URN, null));

                    // The next four connection values (basic-auth username, authentication method,
                    // protocol and type) switch back to the optional rule and are left out when
                    // null.
                    if( apiCallDetails.getConnectionBasicHttpAuthUsername() != null ) {
                        xtw.add(eventFactory.createStartElement(Q_CONNECTION_HTTP_BASIC_AUTHENTICATION_USERNAME, null, null));
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getConnectionBasicHttpAuthUsername()));
                        xtw.add(eventFactory.createEndElement(Q_CONNECTION_HTTP_BASIC_AUTHENTICATION_USERNAME, null));
                    }

                    if( apiCallDetails.getConnectionAuthenticationMethod() != null ) {
                        xtw.add(eventFactory.createStartElement(Q_CONNECTION_CONFIG_AUTH_METHOD, null, null));
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getConnectionAuthenticationMethod()));
                        xtw.add(eventFactory.createEndElement(Q_CONNECTION_CONFIG_AUTH_METHOD, null));
                    }

                    if( apiCallDetails.getConnectionProtocol() != null ) {
                        xtw.add(eventFactory.createStartElement(Q_CONNECTION_CONFIG_PROTOCOL, null, null));
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getConnectionProtocol()));
                        xtw.add(eventFactory.createEndElement(Q_CONNECTION_CONFIG_PROTOCOL, null));
                    }

                    if( apiCallDetails.getConnectionType() != null ) {
                        xtw.add(eventFactory.createStartElement(Q_CONNECTION_CONFIG_TYPE, null, null));
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getConnectionType()));
                        xtw.add(eventFactory.createEndElement(Q_CONNECTION_CONFIG_TYPE, null));
                    }

                    // Connection id and user certificates again use the always-present form and
                    // are written empty when the getter returns null.
                    xtw.add(eventFactory.createStartElement(Q_CONNECTION_ID, null, null));
                    if( apiCallDetails.getConnectionId() != null ) {
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getConnectionId()));
                    }
                    xtw.add(eventFactory.createEndElement(Q_CONNECTION_ID, null));

                    xtw.add(eventFactory.createStartElement(Q_CONNECTION_USER_CERTS, null, null));
                    if( apiCallDetails.getConnectionSslAuthUserCertificates() != null ) {
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getConnectionSslAuthUserCertificates()));
                    }
                    xtw.add(eventFactory.createEndElement(Q_CONNECTION_USER_CERTS, null));


                    //http info
                    xtw.add(eventFactory.createStartElement(Q_HTTP_REQUEST_LINE, null, null));
                    // All six HTTP elements (request line, request headers, request, response
                    // status line, response headers and response) are always present. Each holds
                    // its value as one text node, or nothing when the getter returns null.
                    if( apiCallDetails.getHttpRequestStatusLine() != null ) {
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getHttpRequestStatusLine()));
                    }
                    xtw.add(eventFactory.createEndElement(Q_HTTP_REQUEST_LINE, null));

                    xtw.add(eventFactory.createStartElement(Q_HTTP_REQUEST_HEADERS, null, null));
                    if( apiCallDetails.getHttpRequestHeaders() != null ) {
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getHttpRequestHeaders()));
                    }
                    xtw.add(eventFactory.createEndElement(Q_HTTP_REQUEST_HEADERS, null));

                    xtw.add(eventFactory.createStartElement(Q_HTTP_REQUEST, null, null));
                    if( apiCallDetails.getHttpRequest() != null ) {
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getHttpRequest()));
                    }
                    xtw.add(eventFactory.createEndElement(Q_HTTP_REQUEST, null));

                    xtw.add(eventFactory.createStartElement(Q_HTTP_STATUS_LINE, null, null));
                    if( apiCallDetails.getHttpResponseStatusLine() != null ) {
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getHttpResponseStatusLine()));
                    }
                    xtw.add(eventFactory.createEndElement(Q_HTTP_STATUS_LINE, null));

                    xtw.add(eventFactory.createStartElement(Q_HTTP_RESPONSE_HEADERS, null, null));
                    if( apiCallDetails.getHttpResponseHeaders() != null ) {
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getHttpResponseHeaders()));
                    }
                    xtw.add(eventFactory.createEndElement(Q_HTTP_RESPONSE_HEADERS, null));

                    xtw.add(eventFactory.createStartElement(Q_HTTP_REPLY, null, null));
                    if( apiCallDetails.getHttpResponse() != null ) {
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getHttpResponse()));
                    }
                    xtw.add(eventFactory.createEndElement(Q_HTTP_REPLY, null));


                    //GENIPublicClient stuff
                    xtw.add(eventFactory.createStartElement(Q_API_NAME, null, null));
                    // The API name, Java method name, GENI method name and method parameters
                    // elements are always present. They hold whatever string the record already
                    // has, with no formatting applied here.
                    if( apiCallDetails.getApiName() != null ) {
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getApiName()));
                    }
                    xtw.add(eventFactory.createEndElement(Q_API_NAME, null));

                    xtw.add(eventFactory.createStartElement(Q_JAVA_METHOD_NAME, null, null));
                    if( apiCallDetails.getJavaMethodName() != null ) {
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getJavaMethodName()));
                    }
                    xtw.add(eventFactory.createEndElement(Q_JAVA_METHOD_NAME, null));

                    xtw.add(eventFactory.createStartElement(Q_GENI_METHOD_NAME, null, null));
                    if( apiCallDetails.getGeniMethodName() != null ) {
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getGeniMethodName()));
                    }
                    xtw.add(eventFactory.createEndElement(Q_GENI_METHOD_NAME, null));

                    xtw.add(eventFactory.createStartElement(Q_METHOD_PARAMETERS, null, null));
                    if( apiCallDetails.getMethodParameters() != null ) {
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getMethodParameters()));
                    }
                    xtw.add(eventFactory.createEndElement(Q_METHOD_PARAMETERS, null));

                    //apache XMLRPCException stuff
                    xtw.add(eventFactory.createStartElement(Q_XMLRPC_REQUEST, null, null));
                    // The XML-RPC request and reply are written from their JSON string forms as
                    // character events. Any markup-like characters in them therefore become text
                    // content of these elements, not child elements.
                    if( apiCallDetails.getXmlRpcRequestJsonString() != null ) {
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getXmlRpcRequestJsonString()));
                    }
                    xtw.add(eventFactory.createEndElement(Q_XMLRPC_REQUEST, null));

                    xtw.add(eventFactory.createStartElement(Q_XMLRPC_REPLY, null, null));
                    if( apiCallDetails.getXmlRpcResponseJsonString() != null ) {
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getXmlRpcResponseJsonString()));
                    }
                    xtw.add(eventFactory.createEndElement(Q_XMLRPC_REPLY, null));

                    // The GENI value, output and code taken from the XML-RPC response are already
                    // strings and are written as they are. The numeric response code further down
                    // needs a conversion instead.
                    xtw.add(eventFactory.createStartElement(Q_GENI_VALUE, null, null));
                    if( apiCallDetails.getXmlRpcGeniResponseValue() != null ) {
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getXmlRpcGeniResponseValue()));
                    }
                    xtw.add(eventFactory.createEndElement(Q_GENI_VALUE, null));

                    xtw.add(eventFactory.createStartElement(Q_GENI_OUTPUT, null, null));
                    if( apiCallDetails.getXmlRpcGeniResponseOutput() != null ) {
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getXmlRpcGeniResponseOutput()));
                    }
                    xtw.add(eventFactory.createEndElement(Q_GENI_OUTPUT, null));

                    xtw.add(eventFactory.createStartElement(Q_GENI_CODE, null, null));
                    if( apiCallDetails.getXmlRpcGeniResponseCode() != null ) {
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getXmlRpcGeniResponseCode()));
                    }
                    xtw.add(eventFactory.createEndElement(Q_GENI_CODE, null));

                    //GENIResponse
                    xtw.add(eventFactory.createStartElement(Q_GENI_RESPONSE_CODE, null, null));
                    // The response code getter returns a boxed Integer, and this null check guards
                    // the unboxing inside Integer.toString. Without it, a missing code would throw
                    // a NullPointerException instead of leaving the element empty. A code of 0 is
                    // written as "0".
                    if( apiCallDetails.getGeniResponseCode() != null ) {
                        xtw.add(eventFactory.createCharacters(Integer.toString(apiCallDetails.getGeniResponseCode())));
                    }
                    xtw.add(eventFactory.createEndElement(Q_GENI_RESPONSE_CODE, null));

                    xtw.add(eventFactory.createStartElement(Q_GENI_RESPONSE_CODE_DESCRIPTION, null, null));
                    if( apiCallDetails.getGeniResponseCodeDescription() != null ) {
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getGeniResponseCodeDescription()));
                    }
                    xtw.add(eventFactory.createEndElement(Q_GENI_RESPONSE_CODE_DESCRIPTION, null));

                    // The success flag is likewise a boxed Boolean, so it has three outcomes:
                    // "true", "false", or an empty element when the record holds null.
                    xtw.add(eventFactory.createStartElement(Q_GENI_CODE_IS_SUCCESS, null, null));
                    if( apiCallDetails.getGeniResponseCodeIsSuccess() != null ) {
                        xtw.add(eventFactory.createCharacters(Boolean.toString(apiCallDetails.getGeniResponseCodeIsSuccess())));
                    }
                    xtw.add(eventFactory.createEndElement(Q_GENI_CODE_IS_SUCCESS, null));

                    xtw.add(eventFactory.createStartElement(Q_GENI_RESPONSE_OUTPUT, null, null));
                    if( apiCallDetails.getGeniResponseOutput() != null ) {
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getGeniResponseOutput()));
                    }
                    xtw.add(eventFactory.createEndElement(Q_GENI_RESPONSE_OUTPUT, null));

                    xtw.add(eventFactory.createStartElement(Q_RAW_RESPONSE, null, null));
                    if( apiCallDetails.getRawValue() != null ) {
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getRawValue()));
                    }
                    xtw.add(eventFactory.createEndElement(Q_RAW_RESPONSE, null));

                }


                //timing info
                {
                    // Start and stop times are always-present elements. When set, each instant is
                    // shifted into the JVM's default time zone and formatted with
                    // ISO_OFFSET_DATE_TIME, so the text carries both the local time and its offset
                    // from UTC.
                    xtw.add(eventFactory.createStartElement(Q_START_TIME, null, null));
                    if( apiCallDetails.getStartTime() != null ) {
                        // The offset in the output depends on the machine running the writer. The
                        // same instant logged under two different default zones yields different
                        // strings that still denote one moment, so comparing the text alone is not
                        // enough to compare times.
                        xtw.add(eventFactory.createCharacters(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(ZonedDateTime.ofInstant(apiCallDetails.getStartTime().toInstant(), java.time.ZoneId.systemDefault()))));
                    }
                    xtw.add(eventFactory.createEndElement(Q_START_TIME, null));

                    // The stop time is read through getStopTime but written under the end time
                    // element name, using the same zone conversion and format as the start time.
                    xtw.add(eventFactory.createStartElement(Q_END_TIME, null, null));
                    if( apiCallDetails.getStopTime() != null ) {
                        xtw.add(eventFactory.createCharacters(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(ZonedDateTime.ofInstant(apiCallDetails.getStopTime().toInstant(), java.time.ZoneId.systemDefault()))));
                    }
                    xtw.add(eventFactory.createEndElement(Q_END_TIME, null));
                }


                // extra paths
                {
                    // The spew log URL is optional and is skipped when null, like the server URLs.
                    if( apiCallDetails.getProtogeniSpewLogUrl() != null ) {
                        xtw.add(eventFactory.createStartElement(Q_PROTOGENI_SPEW_LOG_URL, null, null));
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getProtogeniSpewLogUrl()));
                        xtw.add(eventFactory.createEndElement(Q_PROTOGENI_SPEW_LOG_URL, null));
                    }
                }

                // exceptions
                {
                    // The exception text is optional too and is written only when the record holds
                    // one. Its absence therefore marks a call with no exception string.
                    if( apiCallDetails.getExceptionString() != null ) {
                        xtw.add(eventFactory.createStartElement(Q_EXCEPTION, null, null));
                        xtw.add(eventFactory.createCharacters(apiCallDetails.getExceptionString()));
                        xtw.add(eventFactory.createEndElement(Q_EXCEPTION, null));
                    }
                }
            }
        // Closing the call element ends this record. The writer remains open and positioned after
        // it, ready for the caller's next event.
        xtw.add( eventFactory.createEndElement(Q_CALL, null) );

    }
}
