/*
 * Turns one call element of a StAX event stream back into a SerializableApiCallDetails. readCall
 * collects the text of each child element into a map keyed by element name and hands proxy_info to
 * readProxyInfo. It builds the result when it meets the call's end element. readText consumes each
 * child through its own end element, so the only end element readCall sees at its own level is the
 * call's. Numbers, booleans and times are converted only at that last step, and every content
 * failure is reported as ApiCallDetailsParseException.
 */
package be.zalbera.ilabt.jfed.call_log_output;

import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import static be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetailsConstants.*;

/**
 * Reads back one call element as written by {@link SerializableApiCallDetailsWriter}. Empty and
 * missing elements both read as null; unknown child elements are skipped.
 */
public final class SerializableApiCallDetailsReader {
    private SerializableApiCallDetailsReader() {
    }

    /**
     * Checked exception for content that is not a usable call; XML syntax errors still surface as
     * XMLStreamException.
     */
    public static class ApiCallDetailsParseException extends Exception {
        public ApiCallDetailsParseException(String message, Location location) {
            super(location == null ? message : message + " (line " + location.getLineNumber() + ", column " + location.getColumnNumber() + ")");
        }

        public ApiCallDetailsParseException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * @param eventReader positioned just after callStart
     * @param callStart   the start event of the call element (carrying the id attribute)
     * @return the call; the reader is left just after the call's end element
     */
    public static SerializableApiCallDetails readCall(XMLEventReader eventReader, XMLEvent callStart)
            throws XMLStreamException, ApiCallDetailsParseException {
        // Guards the precondition: the caller must pass the call's own start event, already
        // consumed from the reader.
        if (!callStart.isStartElement() || !Q_CALL.equals(callStart.asStartElement().getName()))
            throw new ApiCallDetailsParseException("Expected start of element " + Q_CALL, callStart.getLocation());
        final Attribute idAttr = callStart.asStartElement().getAttributeByName(Q_CALL_ID);
        if (idAttr == null)
            throw new ApiCallDetailsParseException("Missing attribute " + Q_CALL_ID + " on " + Q_CALL, callStart.getLocation());
        final int id;
        try {
            // Trimmed so whitespace around the attribute value is accepted: " 7 " gives 7, while
            // "7a" becomes a parse exception wrapping the NumberFormatException.
            id = Integer.parseInt(idAttr.getValue().trim());
        } catch (NumberFormatException e) {
            throw new ApiCallDetailsParseException("Call id is not a number: \"" + idAttr.getValue() + "\"", e);
        }

        // If a child element appears twice, the later text replaces the earlier one. Unknown names
        // are stored but never looked up, which is how they are skipped.
        final Map<QName, String> values = new HashMap<>();
        JFedConnection.ProxyInfo proxyInfo = null;
        // Whitespace and other non-element events between children fall through both branches and
        // are ignored.
        while (eventReader.hasNext()) {
            final XMLEvent e = eventReader.nextEvent();
            if (e.isStartElement()) {
                final StartElement start = e.asStartElement();
                if (Q_PROXY_INFO.equals(start.getName())) {
                    proxyInfo = readProxyInfo(eventReader, start);
                } else {
                    values.put(start.getName(), readText(eventReader, start));
                }
            } else if (e.isEndElement() && Q_CALL.equals(e.asEndElement().getName())) {
                // A lookup for an absent or empty element yields null, and parseInteger and
                // parseDate pass null through, so missing fields stay null rather than failing.
                return new SerializableApiCallDetails(id,
                        values.get(Q_AUTHORITY_NAME),
                        values.get(Q_AUTHORITY_URN),
                        values.get(Q_BASE_SERVER_URL),
                        values.get(Q_CALL_SERVER_URL),
                        proxyInfo,
                        values.get(Q_CONNECTION_USER_URN),
                        values.get(Q_CONNECTION_HTTP_BASIC_AUTHENTICATION_USERNAME),
                        values.get(Q_CONNECTION_ID),
                        values.get(Q_CONNECTION_USER_CERTS),
                        values.get(Q_CONNECTION_CONFIG_AUTH_METHOD),
                        values.get(Q_CONNECTION_CONFIG_PROTOCOL),
                        values.get(Q_CONNECTION_CONFIG_TYPE),
                        values.get(Q_HTTP_REQUEST_LINE),
                        values.get(Q_HTTP_REQUEST_HEADERS),
                        values.get(Q_HTTP_REQUEST),
                        values.get(Q_HTTP_STATUS_LINE),
                        values.get(Q_HTTP_RESPONSE_HEADERS),
                        values.get(Q_HTTP_REPLY),
                        values.get(Q_API_NAME),
                        values.get(Q_JAVA_METHOD_NAME),
                        values.get(Q_GENI_METHOD_NAME),
                        values.get(Q_METHOD_PARAMETERS),
                        values.get(Q_XMLRPC_REQUEST),
                        values.get(Q_XMLRPC_REPLY),
                        values.get(Q_GENI_VALUE),
                        values.get(Q_GENI_OUTPUT),
                        values.get(Q_GENI_CODE),
                        parseInteger(values.get(Q_GENI_RESPONSE_CODE)),
                        values.get(Q_GENI_RESPONSE_CODE_DESCRIPTION),
                        values.get(Q_GENI_CODE_IS_SUCCESS) == null ? null : Boolean.valueOf(values.get(Q_GENI_CODE_IS_SUCCESS).trim()),
                        values.get(Q_GENI_RESPONSE_OUTPUT),
                        values.get(Q_RAW_RESPONSE),
                        parseDate(values.get(Q_START_TIME)),
                        parseDate(values.get(Q_END_TIME)),
                        values.get(Q_PROTOGENI_SPEW_LOG_URL),
                        values.get(Q_EXCEPTION));
            }
        }
        // Reached only when the stream ends before the call's end element. The reported location
        // is the call's start, not the end of input.
        throw new ApiCallDetailsParseException("Unexpected end of document inside " + Q_CALL + " " + id, callStart.getLocation());
    }

    /** Only SSH proxies (those with a username) can be rebuilt; any other proxy reads as null. */
    private static JFedConnection.ProxyInfo readProxyInfo(XMLEventReader eventReader, StartElement proxyStart)
            throws XMLStreamException, ApiCallDetailsParseException {
        // Any child name is accepted here; only hostname, port, username and host_key are looked
        // up below.
        final Map<QName, String> values = new HashMap<>();
        while (eventReader.hasNext()) {
            final XMLEvent e = eventReader.nextEvent();
            if (e.isStartElement()) {
                values.put(e.asStartElement().getName(), readText(eventReader, e.asStartElement()));
            } else if (e.isEndElement()) {
                final Integer port = parseInteger(values.get(Q_PORT));
                // A proxy missing its username, its hostname or a port yields null, so the call is
                // still read but without proxy information.
                if (values.get(Q_USERNAME) == null || values.get(Q_HOSTNAME) == null || port == null)
                    return null;
                // host_key may be null here, and the fourth argument is always passed as null.
                return new JFedConnection.SshProxyInfo(values.get(Q_HOSTNAME), port, values.get(Q_USERNAME), null, values.get(Q_HOST_KEY));
            }
        }
        throw new ApiCallDetailsParseException("Unexpected end of document inside " + Q_PROXY_INFO, proxyStart.getLocation());
    }

    /** The text of a simple element, or null when it is empty. Leaves the reader after its end. */
    private static String readText(XMLEventReader eventReader, StartElement start)
            throws XMLStreamException, ApiCallDetailsParseException {
        final StringBuilder text = new StringBuilder();
        // depth counts the elements nested inside start. Text directly in start is kept and text
        // inside deeper elements is dropped, so <x>a<y>b</y>c</x> reads as "ac".
        int depth = 0;
        while (eventReader.hasNext()) {
            final XMLEvent e = eventReader.nextEvent();
            if (e.isCharacters()) {
                if (depth == 0)
                    text.append(e.asCharacters().getData());
            } else if (e.isStartElement()) {
                depth++;
            } else if (e.isEndElement()) {
                if (depth == 0)
                    return text.length() == 0 ? null : text.toString();
                depth--;
            }
        }
        throw new ApiCallDetailsParseException("Unexpected end of document inside " + start.getName(), start.getLocation());
    }

    private static Integer parseInteger(String s) throws ApiCallDetailsParseException {
        if (s == null)
            return null;
        try {
            // Whitespace around the number is allowed, so " 42 " gives 42; a decimal such as "4.2"
            // throws.
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            throw new ApiCallDetailsParseException("Not a number: \"" + s + "\"", e);
        }
    }

    private static Date parseDate(String s) throws ApiCallDetailsParseException {
        if (s == null)
            return null;
        try {
            // The offset is required because OffsetDateTime.parse uses the ISO offset date-time
            // format. The instant is then turned into a Date, which keeps the moment but not the
            // offset.
            return Date.from(OffsetDateTime.parse(s.trim()).toInstant());
        } catch (DateTimeParseException e) {
            throw new ApiCallDetailsParseException("Not an ISO-8601 date-time with offset: \"" + s + "\"", e);
        }
    }
}
