/*
 * Builds a call report from an in-memory call cache and feeds it a debug line, one failed API call
 * and a warning. The call reaches the report because a Logger has the report's current state as
 * its result listener. The test then checks the HTML rendering and the XML written by
 * CallReportWriter. The XML is scanned with StAX for a call element and parsed back with
 * SerializableApiCallDetailsReader, so a format change in the writer or the reader breaks this
 * test.
 */
package be.zalbera.ilabt.jfed.call_log_output;

import be.zalbera.ilabt.jfed.log.ApiCallDetails;
import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.log_cache.MemoryApiCallDetailsCache;
import be.zalbera.ilabt.jfed.lowlevel.connection.ConnectionConfig;

import java.io.StringReader;
import java.net.URL;
import java.util.Date;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.XMLEvent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A run logs lines and calls into a call report, which is written as HTML and as XML.
 */
public class CallReportTest {
    @Test
    public void callReportIsWrittenAsHtmlAndXml() throws Exception {
        // The same cache instance is later handed to the CallReportWriter, so both the report and
        // the writer work from one store of call details.
        final MemoryApiCallDetailsCache cache = new MemoryApiCallDetailsCache(new SerializableApiCallDetailsFactory());
        final CallReport report = new CallReportFactory(cache).createCallReport("ListResources Call Details", "ListResources");
        final CallReport.State state = report.getCurState();
        final Logger logger = new Logger();
        // Registering the state as a result listener routes logger.fireResult(call) into the
        // report; without it the HTML and XML checks below would find no call.
        logger.addResultListener(state);

        state.debug("Starting ListResources");
        // Only the URL, authentication, protocol and type are set; every other connection setting
        // is left null.
        final ConnectionConfig config = new ConnectionConfig(new URL("https://am.example/am/3.0"), null, null,
                ConnectionConfig.Authentication.SSL_CLIENT_AUTH, null, null, null,
                ConnectionConfig.Protocol.HTTPS, null, null, ConnectionConfig.Type.SFA);
        // The call has no response and carries an IOException, so it enters the report as a failed
        // call whose exception text must appear in both outputs.
        final ApiCallDetails call = new ApiCallDetails(null, null, config, "https://am.example/am/3.0", "1",
                "AM v3", "listResources", "ListResources", null, null, null, null, null, null, null,
                null, null, null, new Date(), new Date(), new java.io.IOException("connection refused"));
        logger.fireResult(call);
        // The "{}" is filled with 3, giving "Count problem: 3 nodes", which the HTML check looks
        // for.
        state.warn("Count problem: {} nodes", 3);

        // The expected result is WARN even though the fired call carried an exception.
        assertEquals(LogOutput.TestResultState.WARN, state.getResultState());
        final String html = report.toHtmlString(false);
        // Passing the whole page as the message shows the rendered HTML when any of the four
        // substrings is missing.
        assertTrue(html, html.contains("ListResources") && html.contains("Count problem: 3 nodes")
                && html.contains("Call #" + call.getId()) && html.contains("connection refused"));

        final String xml = new CallReportWriter(cache).writeCallReportToString(report, false);
        final XMLEventReader reader = XMLInputFactory.newInstance().createXMLEventReader(new StringReader(xml));
        // This stays null if no call element is found, and the getId call below then throws
        // NullPointerException instead of failing an assertion.
        SerializableApiCallDetails read = null;
        while (reader.hasNext()) {
            final XMLEvent e = reader.nextEvent();
            // If several call elements were written, the last one parsed is the one checked.
            if (e.isStartElement() && e.asStartElement().getName().equals(SerializableApiCallDetailsConstants.Q_CALL))
                read = SerializableApiCallDetailsReader.readCall(reader, e);
        }
        // An equal id ties the XML entry to the call fired above.
        assertEquals(call.getId(), read.getId());
        assertEquals("ListResources", read.getGeniMethodName());
        assertTrue(read.getExceptionString().contains("connection refused"));
    }
}
