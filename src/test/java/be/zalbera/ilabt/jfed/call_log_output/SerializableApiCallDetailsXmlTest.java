/*
 * Round-trips SerializableApiCallDetails through XML. roundTrip wraps the writer's output in a
 * calls element, serialises it to a string, then scans that string with StAX for the first call
 * element and hands it to SerializableApiCallDetailsReader. One test fills most fields, including
 * an SSH proxy, multi-line text and XML-special characters, and checks they read back equal. The
 * other leaves nearly every field null and checks that absent values read back as null.
 */
package be.zalbera.ilabt.jfed.call_log_output;

import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.events.XMLEvent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A call's details are written to XML (as in a bug report's "calls" element) and read back.
 */
public class SerializableApiCallDetailsXmlTest {

    /**
     * Returns the call parsed from the first call element found; if the writer emitted none, it
     * throws an AssertionError that includes the written XML, so a failure shows what was
     * produced.
     */
    private static SerializableApiCallDetails roundTrip(SerializableApiCallDetails call) throws Exception {
        final StringWriter sw = new StringWriter();
        final XMLEventFactory ef = XMLEventFactory.newInstance();
        final XMLEventWriter xtw = XMLOutputFactory.newInstance().createXMLEventWriter(sw);
        xtw.add(ef.createStartDocument());
        // The calls element is the document root, and writeApiCallDetails adds its events between
        // the root's start and end events.
        xtw.add(ef.createStartElement(new QName("calls"), null, null));
        SerializableApiCallDetailsWriter.writeApiCallDetails(call, xtw, ef);
        xtw.add(ef.createEndElement(new QName("calls"), null));
        xtw.add(ef.createEndDocument());
        // Closing flushes any buffered events into the StringWriter; reading sw before this could
        // give truncated XML.
        xtw.close();

        final XMLEventReader reader = XMLInputFactory.newInstance().createXMLEventReader(new StringReader(sw.toString()));
        while (reader.hasNext()) {
            final XMLEvent e = reader.nextEvent();
            // QName equality compares namespace URI and local part, so both must match Q_CALL.
            if (e.isStartElement() && e.asStartElement().getName().equals(SerializableApiCallDetailsConstants.Q_CALL))
                return SerializableApiCallDetailsReader.readCall(reader, e);
        }
        throw new AssertionError("no call element written: " + sw);
    }

    @Test
    public void callWrittenToXmlIsReadBack() throws Exception {
        // The values exercise the format: a multi-line certificate and header block, markup inside
        // the request body, and "out & <more>", which must be escaped on write and restored on
        // read. The two timestamps have millisecond remainders 123 and 456, so a format that kept
        // only whole seconds would fail the time assertions.
        final SerializableApiCallDetails call = new SerializableApiCallDetails(42,
                "wall2", "urn:publicid:IDN+wall2.example+authority+cm", "https://am.example:8443/", "https://am.example:8443/am/3.0",
                new JFedConnection.SshProxyInfo("proxy.example", 2222, "fwuser", null, "ssh-rsa AAAAB3"),
                "urn:publicid:IDN+wall2.example+user+alice", null, "7", "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----",
                "SSL_CLIENT_AUTH", "HTTPS", "SFA",
                "POST /am/3.0 HTTP/1.1", "Content-Type: text/xml", "<methodCall><methodName>GetVersion</methodName></methodCall>",
                "HTTP/1.1 200 OK", "Content-Type: text/xml; charset=utf-8\nServer: stub", "<methodResponse/>",
                "AM v3", "getVersion", "GetVersion", "{}",
                "[]", "{\"code\":{\"geni_code\":0}}", "{\"geni_api\":3}", "", "{\"geni_code\":0}",
                0, "SUCCESS", true, "out & <more>", "raw",
                new Date(1_700_000_000_123L), new Date(1_700_000_001_456L), "https://am.example/spew", null);

        final SerializableApiCallDetails read = roundTrip(call);

        assertEquals(42, read.getId());
        assertEquals(call.getAuthorityUrn(), read.getAuthorityUrn());
        assertEquals(call.getCallServerUrl(), read.getCallServerUrl());
        // The proxy must come back as the SshProxyInfo subtype; the username exists only there,
        // hence the cast.
        assertTrue(read.getProxyInfo() instanceof JFedConnection.SshProxyInfo);
        assertEquals("fwuser", ((JFedConnection.SshProxyInfo) read.getProxyInfo()).getUsername());
        assertEquals(2222, read.getProxyInfo().getPort());
        assertEquals(call.getConnectionSslAuthUserCertificates(), read.getConnectionSslAuthUserCertificates());
        assertEquals(call.getHttpRequest(), read.getHttpRequest());
        assertEquals(call.getHttpResponseStatusLine(), read.getHttpResponseStatusLine());
        assertEquals(call.getHttpResponseHeaders(), read.getHttpResponseHeaders());
        assertEquals(call.getGeniMethodName(), read.getGeniMethodName());
        assertEquals(call.getMethodParameters(), read.getMethodParameters());
        // The code 0 is compared as a boxed Integer, so the reader must return a value and must
        // not treat zero as absent.
        assertEquals(Integer.valueOf(0), read.getGeniResponseCode());
        assertEquals(Boolean.TRUE, read.getGeniResponseCodeIsSuccess());
        assertEquals(call.getGeniResponseOutput(), read.getGeniResponseOutput());
        assertEquals(call.getStartTime(), read.getStartTime());
        assertEquals(call.getStopTime(), read.getStopTime());
        assertEquals(call.getProtogeniSpewLogUrl(), read.getProtogeniSpewLogUrl());
        // Both values were given as null, so the reader must leave them null rather than produce
        // empty strings.
        assertNull(read.getExceptionString());
        assertNull(read.getConnectionBasicHttpAuthUsername());
    }

    @Test
    public void unknownValuesReadBackAsNull() throws Exception {
        // Only the id, two call fields and the exception are set. "Fedmon REST API" takes the
        // place of "AM v3" above, and "GET" the place of "GetVersion", which is read back as the
        // method name.
        final SerializableApiCallDetails call = new SerializableApiCallDetails(3,
                null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, "Fedmon REST API", null, "GET",
                null, null, null, null, null, null, null, null, null, null, null, null, "java.io.IOException: refused");

        final SerializableApiCallDetails read = roundTrip(call);

        assertEquals(3, read.getId());
        assertNull(read.getAuthorityName());
        assertNull(read.getProxyInfo());
        // Response code and success flag are boxed; since they were null, the reader must not
        // default them to 0 or false.
        assertNull(read.getGeniResponseCode());
        assertNull(read.getGeniResponseCodeIsSuccess());
        // A missing start time must stay null, not become a parsed default date.
        assertNull(read.getStartTime());
        assertEquals("GET", read.getGeniMethodName());
        assertEquals("java.io.IOException: refused", read.getExceptionString());
    }
}
