/*
 * Serializes a CallReport to XML with StAX events, either into a file with a UTF-8 declaration or
 * into a string. Both public methods go through one write method. It emits a callreport element
 * with title and name attributes, then for each state its name, computed result, log entries and
 * calls. SerializableApiCallDetailsWriter writes each call. Call details are read from the
 * report's cache at write time, so calls it has dropped are missing from the output.
 */
package be.zalbera.ilabt.jfed.call_log_output;

import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsCache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.inject.Inject;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * Writes a {@link CallReport} as XML: per state its log entries and its calls (the call elements
 * of {@link SerializableApiCallDetailsWriter}).
 */
public class CallReportWriter {
    /**
     * Element and attribute names without a namespace; name is used as an attribute of both
     * callreport and state.
     */
    public static final QName Q_CALL_REPORT = new QName("callreport");
    public static final QName Q_TITLE = new QName("title");
    public static final QName Q_NAME = new QName("name");
    public static final QName Q_STATE = new QName("state");
    public static final QName Q_RESULT = new QName("result");
    public static final QName Q_LOGENTRIES = new QName("logentries");
    public static final QName Q_LOGENTRY = new QName("logentry");
    public static final QName Q_TYPE = new QName("type");
    public static final QName Q_TEXT = new QName("text");
    public static final QName Q_TIME_IN_MS = new QName("time_in_ms");
    public static final QName Q_EXCEPTION = new QName("exception");
    public static final QName Q_CALLS = new QName("calls");

    private final ApiCallDetailsCache cache;

    @Inject
    public CallReportWriter(ApiCallDetailsCache cache) {
        this.cache = cache;
    }

    /**
     * @param discardLargeData leave out the HTTP bodies and the XML-RPC data of the calls
     */
    public void writeCallReport(CallReport report, File file, boolean discardLargeData) throws IOException {
        // try-with-resources closes the file stream even when writing fails, and an existing file
        // is overwritten.
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            final XMLEventWriter xtw = XMLOutputFactory.newInstance().createXMLEventWriter(out, "UTF-8");
            // true writes encoding UTF-8 in the declaration, matching the encoding the writer was
            // created with.
            write(report, xtw, discardLargeData, true);
        } catch (XMLStreamException e) {
            throw new IOException("Error writing call report to " + file, e);
        }
    }

    public String writeCallReportToString(CallReport report, boolean discardLargeData) throws IOException {
        final Writer sw = new StringWriter();
        try {
            // A string has no byte encoding, so the declaration carries none.
            write(report, XMLOutputFactory.newInstance().createXMLEventWriter(sw), discardLargeData, false);
        } catch (XMLStreamException e) {
            throw new IOException("Error writing call report", e);
        }
        return sw.toString();
    }

    private void write(CallReport report, XMLEventWriter xtw, boolean discardLargeData, boolean utf8Declaration) throws XMLStreamException {
        final XMLEventFactory ef = XMLEventFactory.newInstance();
        // The start-document event must come first, before the root element.
        xtw.add(utf8Declaration ? ef.createStartDocument(StandardCharsets.UTF_8.name(), "1.0") : ef.createStartDocument());
        xtw.add(ef.createStartElement(Q_CALL_REPORT, null, null));
        // Attribute events must directly follow their start element; adding one after a child
        // element fails.
        xtw.add(ef.createAttribute(Q_TITLE, report.getTitle()));
        xtw.add(ef.createAttribute(Q_NAME, report.getName()));
        for (CallReport.State state : report.getStates()) {
            xtw.add(ef.createStartElement(Q_STATE, null, null));
            xtw.add(ef.createAttribute(Q_NAME, state.getName()));
            // The result is computed while writing, so it reflects the lines and calls present at
            // this moment.
            xtw.add(ef.createAttribute(Q_RESULT, state.getResultState().name()));

            xtw.add(ef.createStartElement(Q_LOGENTRIES, null, null));
            final List<LogOutput.LogEntry> entries;
            // getLogLines returns the live synchronized list, so it is copied under its lock
            // before iterating.
            synchronized (state.getLogLines()) {
                entries = new java.util.ArrayList<>(state.getLogLines());
            }
            for (LogOutput.LogEntry entry : entries) {
                xtw.add(ef.createStartElement(Q_LOGENTRY, null, null));
                // element() writes nothing for null, so an entry with no type gets no type element
                // and one without a stack trace gets no exception element.
                element(xtw, ef, Q_TYPE, entry.getType() == null ? null : entry.getType().name());
                element(xtw, ef, Q_TEXT, entry.getText());
                // Epoch milliseconds as a decimal string.
                element(xtw, ef, Q_TIME_IN_MS, Long.toString(entry.getTimeMs()));
                element(xtw, ef, Q_EXCEPTION, entry.getExceptionStackTrace());
                xtw.add(ef.createEndElement(Q_LOGENTRY, null));
            }
            xtw.add(ef.createEndElement(Q_LOGENTRIES, null));

            xtw.add(ef.createStartElement(Q_CALLS, null, null));
            for (SerializableApiCallDetails call : report.getCalls(state)) {
                // With discardLargeData each call is replaced by a trimmed copy, and the cached
                // object itself is not changed.
                SerializableApiCallDetailsWriter.writeApiCallDetails(discardLargeData ? withoutLargeData(call) : call, xtw, ef);
            }
            xtw.add(ef.createEndElement(Q_CALLS, null));
            xtw.add(ef.createEndElement(Q_STATE, null));
        }
        xtw.add(ef.createEndElement(Q_CALL_REPORT, null));
        xtw.add(ef.createEndDocument());
        // Flush before close so buffered events reach the output; writeCallReport's
        // try-with-resources then closes the file stream.
        xtw.flush();
        xtw.close();
    }

    private static void element(XMLEventWriter xtw, XMLEventFactory ef, QName name, String text) throws XMLStreamException {
        // Null text yields no element at all rather than an empty one.
        if (text == null)
            return;
        xtw.add(ef.createStartElement(name, null, null));
        xtw.add(ef.createCharacters(text));
        xtw.add(ef.createEndElement(name, null));
    }

    private static SerializableApiCallDetails withoutLargeData(SerializableApiCallDetails c) {
        // Copies every field through the full constructor except five, which are set to null: the
        // HTTP request and response bodies, the XML-RPC request and response JSON strings, and the
        // raw value. Status lines, headers and method parameters stay. Arguments are positional,
        // so a new field must go here at its exact position.
        return new SerializableApiCallDetails(c.getId(), c.getAuthorityName(), c.getAuthorityUrn(), c.getBaseServerUrl(),
                c.getCallServerUrl(), c.getProxyInfo(), c.getConnectionSslAuthUserUrn(), c.getConnectionBasicHttpAuthUsername(),
                c.getConnectionId(), c.getConnectionSslAuthUserCertificates(), c.getConnectionAuthenticationMethod(),
                c.getConnectionProtocol(), c.getConnectionType(),
                c.getHttpRequestStatusLine(), c.getHttpRequestHeaders(), null,
                c.getHttpResponseStatusLine(), c.getHttpResponseHeaders(), null,
                c.getApiName(), c.getJavaMethodName(), c.getGeniMethodName(), c.getMethodParameters(),
                null, null, c.getXmlRpcGeniResponseValue(), c.getXmlRpcGeniResponseOutput(), c.getXmlRpcGeniResponseCode(),
                c.getGeniResponseCode(), c.getGeniResponseCodeDescription(), c.getGeniResponseCodeIsSuccess(),
                c.getGeniResponseOutput(), null, c.getStartTime(), c.getStopTime(), c.getProtogeniSpewLogUrl(),
                c.getExceptionString());
    }
}
