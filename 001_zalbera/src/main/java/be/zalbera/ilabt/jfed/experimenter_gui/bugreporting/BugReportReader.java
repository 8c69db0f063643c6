/*
 * Parses a bug-report XML document from a byte or character stream into a BugReport, using a StAX
 * event reader and one reader method per element kind. call() handles the root's children and
 * passes each container element to a reader method. That method consumes events up to and
 * including its own end tag and returns the built object, so the caller's loop resumes right after
 * it. Calls from the calls section are registered in the ApiCallDetailsCache, and their serialized
 * ids are mapped to the new refs in newRefsMap. Task executions inside the stitching reports
 * resolve their call refs through that map as they are parsed, so calls must come first in the
 * stream. Unknown or stray events are logged and skipped, while empty required text and a
 * premature end of stream raise BugReportParseException.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import be.zalbera.ilabt.jfed.call_log_output.LogOutput;
import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetailsReader;
import be.zalbera.ilabt.jfed.connectivity_tester.ConnectivityTest;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsCache;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsRef;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.ErrorDetails;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static be.zalbera.ilabt.jfed.experimenter_gui.bugreporting.BugReportConstants.*;

/**
 * As a Callable, the whole parse can run on an executor thread: call() either returns the finished
 * report or throws. One instance wraps one stream, which the parse consumes.
 */
public class BugReportReader implements Callable<BugReport> {
    private final static Logger LOG = LoggerFactory.getLogger(BugReportReader.class);

    /**
     * Wraps either the byte stream or the character stream given to the constructor; the StAX
     * parser reads from it directly.
     */
    private final StreamSource streamSource;
    /**
     * Receives every call parsed in readCalls. The refs it returns are what task executions end up
     * holding, instead of the parsed call objects.
     */
    private final ApiCallDetailsCache cache;
    /**
     * Keys are the ids the calls carried in the report; values are the refs the cache issued for
     * them. Filled in readCalls and read in readTaskExecution, the map is never cleared. A
     * repeated id overwrites the earlier entry, so the last call with that id wins.
     */
    private Map<Integer, ApiCallDetailsRef> newRefsMap = new HashMap<>();

    /**
     * Only wraps the stream; nothing is read until call().
     */
    public BugReportReader(InputStream inputStream, ApiCallDetailsCache cache) {
        this.streamSource = new StreamSource(inputStream);
        this.cache = cache;
    }

    /**
     * Same as the byte-stream constructor; with a Reader, character decoding is already done by
     * the caller's Reader.
     */
    public BugReportReader(Reader reader, ApiCallDetailsCache cache) {
        this.streamSource = new StreamSource(reader);
        this.cache = cache;
    }

    @Override
    public BugReport call() throws Exception {
        // A fresh factory is made for each parse and configured before the event reader is created
        // from it.
        XMLInputFactory xif = XMLInputFactory.newFactory();
        //bug reports never need DTDs or external entities
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // Coalescing makes the parser deliver all adjacent text of an element, including CDATA
        // sections and entity references, as one Characters event. Every text field below reads
        // exactly one event after its start tag, so without this a value containing, say, an
        // escaped ampersand could be cut at the first chunk.
        xif.setProperty(XMLInputFactory.IS_COALESCING, true);

        XMLEventReader eventReader = xif.createXMLEventReader(streamSource);

        // A stream starts with START_DOCUMENT. The assert only checks this when assertions are
        // enabled, and either way the event is consumed so the loop begins at the root element.
        XMLEvent e = eventReader.nextEvent();
        assert e.isStartDocument();

        // Stays null until the root start tag is seen; the child branches assert it has been
        // created by then.
        BugReport res = null;

        // Every event that no helper consumed lands in this loop. A known element name nested
        // inside an unknown element is still dispatched, because unknown elements are logged but
        // their content is not skipped.
        while (eventReader.hasNext()) {
            e = eventReader.nextEvent();
            if (e.isStartElement()) {
                // A second root-named start tag would replace the report built so far with a new
                // empty one.
                if (e.asStartElement().getName().equals(Q_BUGREPORT)) {
                    res = new BugReport();
                } else if (e.asStartElement().getName().equals(Q_DESCRIPTION)) {
                    assert res != null;
                    assert eventReader.hasNext();
                    // The text value is the single next event. An empty description element yields
                    // an end element instead, and the parse fails with the location of that event.
                    // The child's own end tag then comes back to this loop and is silently ignored
                    // by logUnexpectedElement.
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at description", e.getLocation());
                    }
                    res.setDescription(e.asCharacters().getData());
                } else if (e.asStartElement().getName().equals(Q_EMAIL)) {
                    assert res != null;
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at mail", e.getLocation());
                    }
                    // Same pattern as the description: exactly one text event is required, and its
                    // content is stored as is, without trimming.
                    res.setMail(e.asCharacters().getData());
                } else if (e.asStartElement().getName().equals(Q_VERSION)) {
                    assert res != null;
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at version", e.getLocation());
                    }
                    res.setVersion(e.asCharacters().getData());
                } else if (e.asStartElement().getName().equals(Q_ENVIRONMENT)) {
                    assert res != null;
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at environment", e.getLocation());
                    }
                    res.setEnvironment(e.asCharacters().getData());
                } else if (e.asStartElement().getName().equals(Q_REPORTER_CREDENTIAL)) {
                    assert res != null;
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at reporter credential", e.getLocation());
                    }
                    // The credential is stored as raw text; nothing here parses or inspects it.
                    res.setReporterCredential(e.asCharacters().getData());
                } else if (e.asStartElement().getName().equals(Q_LOGGEDIN_USER_INFO)) {
                    assert res != null;
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at loggedInUserInfo", e.getLocation());
                    }
                    res.setLoggedInUserInfo(e.asCharacters().getData());
                } else if (e.asStartElement().getName().equals(Q_PREFERENCES)) {
                    assert res != null;
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    // Unlike the fields above, an empty preferences element is accepted. Its end
                    // tag is consumed right here and setPreferences is not called.
                    if (e.isCharacters()) {
                        res.setPreferences(e.asCharacters().getData());
                    } else {
                        assert e.isEndElement();
                        //empty preferences is no problem
                        continue;
                    }
                } else if (e.asStartElement().getName().equals(Q_CALLS)) {
                    assert res != null;
                    // readCalls consumes everything through its end tag and fills newRefsMap on
                    // the way. Task executions look up that map when they are parsed, so a calls
                    // section placed after the stitching reports leaves their refs unresolved.
                    res.setCalls(readCalls(eventReader, e));
                } else if (e.asStartElement().getName().equals(Q_STITCHING_REPORTS)) {
                    assert res != null;
                    // The stitching-reports wrapper holds job-report entries directly and is read
                    // by readStitchingReports; readJobReports expects a different wrapper name.
                    res.setJobReports(readStitchingReports(eventReader, e));
                } else if (e.asStartElement().getName().equals(Q_LOG)) {
                    assert res != null;
                    // Each log line is parsed into a LogLine; the list keeps document order.
                    res.setLogLines(readLogLines(eventReader, e));
                } else if (e.asStartElement().getName().equals(Q_CONNECTIVITY_TESTS)) {
                    assert res != null;
                    // Yields a list of BRConnectivityTest values, in document order.
                    res.setConnectivityTests(readConnectivityTests(eventReader, e));
                } else if (e.asStartElement().getName().equals(Q_SLICES)) {
                    assert res != null;
                    // Slices carry their slivers, components and error details, all built inside
                    // readSlices.
                    res.setSlices(readSlices(eventReader, e));
                } else if (e.asStartElement().getName().equals(Q_SCREENSHOT)) {
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    // The screenshot is stored exactly as the element's text. An empty element is
                    // allowed and leaves the screenshot unset, but any other event in this
                    // position is an error.
                    if (e.isCharacters()) {
                        res.setScreenshot(e.asCharacters().getData());
                    } else {
                        if (!e.isEndElement()) {
                            throw new BugReportParseException("Expected characters or end-element at " + Q_SCREENSHOT, e.getLocation());
                        } else {
                            //empty screenshot is OK
                        }
                    }
                } else {
                    // Unknown child of the root: it is logged, and its children are then read by
                    // this same loop.
                    logUnexpectedElement(Q_BUGREPORT, e);
                }
            } else if (e.isEndElement()) {
                // End tags of simple child elements also arrive here after their text was read.
                // They fall to the else branch, where logUnexpectedElement ignores all end
                // elements.
                if (e.asEndElement().getName().equals(Q_BUGREPORT)) {
                    return res;
                } else {
                    logUnexpectedElement(Q_BUGREPORT, e);
                }
            } else {
                // Whitespace between elements, comments and processing instructions reach this
                // branch. Whitespace-only text is dropped silently; anything else is logged as a
                // warning.
                logUnexpectedElement(Q_BUGREPORT, e);
            }
        }

        // Reached only if the stream ends before the root end tag; the location reported is that
        // of the last event read.
        throw createUnexpectedEndException(Q_BUGREPORT, e.getLocation());
    }

    /**
     * Each call is read by SerializableApiCallDetailsReader, which consumes through that call's
     * end tag, and is then registered in the cache. The returned list holds the parsed details,
     * while the cache refs go only into newRefsMap, keyed by the call's id.
     */
    private List<SerializableApiCallDetails> readCalls(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
        assert(e.isStartElement());
        assert (e.asStartElement().getName().equals(Q_CALLS));

        List<SerializableApiCallDetails> res = new ArrayList<>();

        while (eventReader.hasNext()) {
            e = eventReader.nextEvent();

            if (e.isStartElement() && e.asStartElement().getName().equals(Q_CALL)) {
                try {
                    SerializableApiCallDetails apiCallDetails = SerializableApiCallDetailsReader.readCall(eventReader, e);
                    res.add(apiCallDetails);
                    // Registering happens during parsing, so a report that fails later in the
                    // stream has still added its earlier calls to the cache.
                    ApiCallDetailsRef apiCallDetailsRef = cache.registerApiCallDetails(apiCallDetails);
                    this.newRefsMap.put(apiCallDetails.getId(), apiCallDetailsRef);
                } catch (SerializableApiCallDetailsReader.ApiCallDetailsParseException ex) {
                    // The call reader's own error is wrapped with the location of the call's start
                    // tag, not the point inside the call where reading failed.
                    throw new BugReportParseException("Error while reading call", ex, e.getLocation());
                }
            } else if (e.isEndElement() && e.asEndElement().getName().equals(Q_CALLS)) {
                return res;
            } else {
                logUnexpectedElement(Q_CALLS, e);
            }
        }

        throw createUnexpectedEndException(Q_CALLS, e.getLocation());
    }

    /**
     * Collects job reports until the wrapper's end tag; anything else between them is logged and
     * skipped.
     */
    private List<SerializableJobReport> readStitchingReports(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
        assert (e.isStartElement());
        assert (e.asStartElement().getName().equals(Q_STITCHING_REPORTS));

        List<SerializableJobReport> res = new ArrayList<>();

        while (eventReader.hasNext()) {
            e = eventReader.nextEvent();

            if (e.isStartElement() && e.asStartElement().getName().equals(Q_JOB_REPORT)) {
                res.add(readJobReport(eventReader, e));
            } else if (e.isEndElement() && e.asEndElement().getName().equals(Q_STITCHING_REPORTS)) {
                return res;
            } else {
                logUnexpectedElement(Q_STITCHING_REPORTS, e);
            }
        }

        throw createUnexpectedEndException(Q_STITCHING_REPORTS, e.getLocation());
    }

    /**
     * Same loop as readStitchingReports, but for a job-reports wrapper; the entries inside are
     * read the same way by readJobReport.
     */
    private List<SerializableJobReport> readJobReports(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
        assert (e.isStartElement());
        assert (e.asStartElement().getName().equals(Q_JOB_REPORTS));

        List<SerializableJobReport> res = new ArrayList<>();

        while (eventReader.hasNext()) {
            e = eventReader.nextEvent();

            if (e.isStartElement() && e.asStartElement().getName().equals(Q_JOB_REPORT)) {
                res.add(readJobReport(eventReader, e));
            } else if (e.isEndElement() && e.asEndElement().getName().equals(Q_JOB_REPORTS)) {
                return res;
            } else {
                logUnexpectedElement(Q_JOB_REPORTS, e);
            }
        }

        throw createUnexpectedEndException(Q_JOB_REPORTS, e.getLocation());
    }

    /**
     * A job report carries a title, stored as its name, and a list of states. Either may be
     * absent, leaving that field unset on the result.
     */
    private SerializableJobReport readJobReport(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
        assert (e.isStartElement());
        assert (e.asStartElement().getName().equals(Q_JOB_REPORT));

        SerializableJobReport res = new SerializableJobReport();

        while (eventReader.hasNext()) {
            e = eventReader.nextEvent();

            if (e.isStartElement()) {
                if (e.asStartElement().getName().equals(Q_TITLE)) {
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at " + Q_TITLE, e.getLocation());
                    }
                    res.setName(e.asCharacters().getData());
                } else if (e.asStartElement().getName().equals(Q_STATES)) {
                    // readJobStateReports consumes through the states end tag, so the next event
                    // seen here is whatever follows it.
                    res.setJobStateReports(readJobStateReports(eventReader, e));
                } else {
                    logUnexpectedElement(Q_JOB_REPORT, e);
                }
            } else if (e.isEndElement() && e.asEndElement().getName().equals(Q_JOB_REPORT)) {
                return res;
            } else {
                logUnexpectedElement(Q_JOB_REPORT, e);
            }
        }

        throw createUnexpectedEndException(Q_JOB_REPORT, e.getLocation());
    }

    /**
     * Collects one SerializableJobStateReport per state element, in document order, until the
     * states end tag.
     */
    private List<SerializableJobStateReport> readJobStateReports(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
        assert (e.isStartElement());
        assert (e.asStartElement().getName().equals(Q_STATES));

        List<SerializableJobStateReport> res = new ArrayList<>();

        while (eventReader.hasNext()) {
            e = eventReader.nextEvent();

            if (e.isStartElement() && e.asStartElement().getName().equals(Q_STATE)) {
                res.add(readJobStateReport(eventReader, e));
            } else if (e.isEndElement() && e.asEndElement().getName().equals(Q_STATES)) {
                return res;
            } else {
                logUnexpectedElement(Q_JOB_REPORTS, e);
            }
        }

        throw createUnexpectedEndException(Q_STATES, e.getLocation());
    }

    /**
     * Fields of a job state come from child elements: name, status, start and end times, log
     * entries and task executions. A child that is missing leaves the field unset, and a repeated
     * one overwrites the earlier value.
     */
    private SerializableJobStateReport readJobStateReport(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
        assert (e.isStartElement());
        assert (e.asStartElement().getName().equals(Q_STATE));

        SerializableJobStateReport res = new SerializableJobStateReport();

        while (eventReader.hasNext()) {
            e = eventReader.nextEvent();

            if (e.isStartElement()) {
                if (e.asStartElement().getName().equals(Q_NAME)) {
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at " + Q_TITLE, e.getLocation());
                    }
                    res.setName(e.asCharacters().getData());
                } else if (e.asStartElement().getName().equals(Q_STATESTATE)) {
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at " + Q_STATESTATE, e.getLocation());
                    }
                    // The text must match an ExperimentTaskStatus constant name exactly, case
                    // included. Otherwise valueOf throws IllegalArgumentException, which is not
                    // wrapped and ends the whole parse.
                    res.setStatus(ExperimentTaskStatus.valueOf(e.asCharacters().getData()));
                } else if (e.asStartElement().getName().equals(Q_START)) {
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at " + Q_START, e.getLocation());
                    }
                    // ISO_OFFSET_DATE_TIME requires an explicit offset: a time of 10:00:00+01:00
                    // becomes the instant 09:00:00Z. Text without an offset makes the parse throw
                    // DateTimeParseException out of call().
                    res.setStart(Instant.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(e.asCharacters().getData())));
                } else if (e.asStartElement().getName().equals(Q_END)) {
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at " + Q_END, e.getLocation());
                    }
                    res.setEnd(Instant.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(e.asCharacters().getData())));
                } else if (e.asStartElement().getName().equals(Q_LOGENTRIES)) {
                    // Log entries here use LogOutput.LogEntry, a different type from the LogLine
                    // records of the root log section.
                    res.setLogEntries(readLogEntries(eventReader, e));
                } else if (e.asStartElement().getName().equals(Q_TASK_EXECUTIONS)) {
                    res.setTaskExecutions(readTaskExecutions(eventReader, e));
                } else {
                    logUnexpectedElement(Q_STATE, e);
                }
            } else if (e.isEndElement() && e.asEndElement().getName().equals(Q_STATE)) {
                return res;
            } else {
                logUnexpectedElement(Q_STATE, e);
            }
        }

        throw createUnexpectedEndException(Q_STATE, e.getLocation());
    }

    /**
     * Collects task executions until the wrapper's end tag, keeping document order.
     */
    private List<SerializableTaskExecution> readTaskExecutions(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
        assert (e.isStartElement());
        assert (e.asStartElement().getName().equals(Q_TASK_EXECUTIONS));

        List<SerializableTaskExecution> res = new ArrayList<>();

        while (eventReader.hasNext()) {
            e = eventReader.nextEvent();

            if (e.isStartElement() && e.asStartElement().getName().equals(Q_TASK_EXECUTION)) {
                res.add(readTaskExecution(eventReader, e));
            } else if (e.isEndElement() && e.asEndElement().getName().equals(Q_TASK_EXECUTIONS)) {
                return res;
            } else {
                logUnexpectedElement(Q_TASK_EXECUTIONS, e);
            }
        }

        throw createUnexpectedEndException(Q_TASK_EXECUTIONS, e.getLocation());
    }

    /**
     * Scalar fields come from attributes on the start tag, each optional. The body holds only
     * call-ref elements that point back at calls read earlier in the stream.
     */
    private SerializableTaskExecution readTaskExecution(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
        assert (e.isStartElement());
        assert (e.asStartElement().getName().equals(Q_TASK_EXECUTION));

        SerializableTaskExecution res = new SerializableTaskExecution();

        // The attributes are read before the loop advances, because e is reassigned to later
        // events below.
        Attribute idAtt = e.asStartElement().getAttributeByName(Q_ID);
        Attribute nameAtt = e.asStartElement().getAttributeByName(Q_NAME);
        Attribute statusAtt = e.asStartElement().getAttributeByName(Q_STATUS);
        Attribute taskClassAtt = e.asStartElement().getAttributeByName(Q_TASK_CLASS);
        Attribute startAtt = e.asStartElement().getAttributeByName(Q_START);
        Attribute endAtt = e.asStartElement().getAttributeByName(Q_END);

        if (idAtt != null) {
            res.setId(idAtt.getValue());
        }
        if (nameAtt != null) {
            res.setName(nameAtt.getValue());

        }
        if (statusAtt != null) {
            // Status text must be an exact TaskExecution.TaskState constant name, or valueOf
            // throws IllegalArgumentException, which ends the parse.
            res.setState(TaskExecution.TaskState.valueOf(statusAtt.getValue()));
        }
        if (taskClassAtt != null) {
            res.setTaskClass(taskClassAtt.getValue());
        }
        if (startAtt != null) {
            // Start and end attributes need an offset, as in readJobStateReport; absent attributes
            // leave the fields unset.
            res.setStart(Instant.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(startAtt.getValue())));
        }
        if (endAtt != null) {
            res.setEnd(Instant.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(endAtt.getValue())));
        }

        while (eventReader.hasNext()) {
            e = eventReader.nextEvent();

            if (e.isStartElement()) {
                if (e.asStartElement().getName().equals(Q_CALL_REF)) {
                    // The attribute holds the id the call had in the report and must be present
                    // and a decimal int. A missing attribute makes getAttributeByName return null,
                    // and a non-numeric value makes parseInt throw; neither case becomes a
                    // BugReportParseException.
                    int oldId = Integer.parseInt(e.asStartElement().getAttributeByName(Q_CALL_REF_ID).getValue());

                    // Looks up the ref registered in readCalls: an id of 7 resolves only if a call
                    // with id 7 was read earlier in this same stream.
                    ApiCallDetailsRef newRef = this.newRefsMap.get(oldId);
                    if (newRef == null) {
                        LOG.warn("Could not retrieve ApiCallDetails with ref {}", oldId);
                    }

                    // The ref is added even when it is null, so the list has one entry per
                    // call-ref element, in document order.
                    res.getApiCallDetails().add(newRef);
                } else {
                    logUnexpectedElement(Q_TASK_EXECUTION, e);
                }
            } else if (e.isEndElement() && e.asEndElement().getName().equals(Q_TASK_EXECUTION)) {
                return res;
            } else {
                logUnexpectedElement(Q_TASK_EXECUTION, e);
            }
        }

        throw createUnexpectedEndException(Q_TASK_EXECUTION, e.getLocation());
    }

    /**
     * Each child element fills one LogLine field; unknown children are logged, and the result is
     * returned at the log line's end tag.
     */
    private LogLine readLogLine(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
        assert (e.isStartElement());
        assert (e.asStartElement().getName().equals(Q_LOGLINE));

        LogLine res = new LogLine();

        while (eventReader.hasNext()) {
            e = eventReader.nextEvent();

            if (e.isStartElement()) {
                if (e.asStartElement().getName().equals(Q_LEVEL)) {
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at " + Q_LEVEL, e.getLocation());
                    }
                    res.setLevel(e.asCharacters().getData());
                } else if (e.asStartElement().getName().equals(Q_CLASSNAME)) {
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at " + Q_CLASSNAME, e.getLocation());
                    }
                    res.setClassName(e.asCharacters().getData());
                } else if (e.asStartElement().getName().equals(Q_DATETIME)) {
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at " + Q_CLASSNAME, e.getLocation());
                    }
                    // The text must carry an offset, as ISO_OFFSET_DATE_TIME demands. The parsed
                    // moment is converted through ZonedDateTime to an Instant and then to a
                    // java.util.Date.
                    res.setDateTime(Date.from(ZonedDateTime.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneId.systemDefault()).parse(e.asCharacters().getData())).toInstant()));
                } else if (e.asStartElement().getName().equals(Q_TIME)) {
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at " + Q_TIME, e.getLocation());
                    }
                    // A plain long parsed from decimal text; a non-numeric value throws
                    // NumberFormatException out of call().
                    res.setTime(Long.parseLong(e.asCharacters().getData()));
                } else if (e.asStartElement().getName().equals(Q_THREADNAME)) {
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at " + Q_THREADNAME, e.getLocation());
                    }
                    res.setThreadName(e.asCharacters().getData());
                } else if (e.asStartElement().getName().equals(Q_MESSAGE)) {
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    // An empty message element is allowed: its end tag is consumed here and the
                    // message stays unset.
                    if (e.isCharacters()) {
                        res.setMessage(e.asCharacters().getData());
                    } else {
                        assert e.isEndElement();
                        //message is optional
                        continue;
                    }
                } else if (e.asStartElement().getName().equals(Q_EXCEPTION)) {
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at " + Q_EXCEPTION, e.getLocation());
                    }
                    res.setException(e.asCharacters().getData());
                } else {
                    logUnexpectedElement(Q_LOGLINE, e);
                }
            } else if (e.isEndElement()) {
                if (e.asEndElement().getName().equals(Q_LOGLINE)) {
                    return res;
                } else {
                    logUnexpectedElement(Q_LOGLINE, e);
                }
            } else {
                logUnexpectedElement(Q_LOGLINE, e);
            }

        }

        throw createUnexpectedEndException(Q_LOGLINE, e.getLocation());
    }

    /**
     * Collects log lines until the log end tag, keeping their order.
     */
    private List<LogLine> readLogLines(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
        assert (e.isStartElement());
        assert (e.asStartElement().getName().equals(Q_LOG));

        List<LogLine> res = new ArrayList<>();

        while (eventReader.hasNext()) {
            e = eventReader.nextEvent();
            if (e.isStartElement() && e.asStartElement().getName().equals(Q_LOGLINE)) {
                res.add(readLogLine(eventReader, e));
            } else if (e.isEndElement() && e.asEndElement().getName().equals(Q_LOG)) {
                return res;
            } else {
                logUnexpectedElement(Q_LOG, e);
            }
        }

        throw createUnexpectedEndException(Q_LOG, e.getLocation());
    }

    /**
     * Collects log entries until the wrapper's end tag, keeping their order.
     */
    private List<LogOutput.LogEntry> readLogEntries(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
        assert (e.isStartElement());
        assert (e.asStartElement().getName().equals(Q_LOGENTRIES));

        List<LogOutput.LogEntry> res = new ArrayList<>();

        while (eventReader.hasNext()) {
            e = eventReader.nextEvent();
            if (e.isStartElement() && e.asStartElement().getName().equals(Q_LOGENTRY)) {
                res.add(readLogEntry(eventReader, e));
            } else if (e.isEndElement() && e.asEndElement().getName().equals(Q_LOGENTRIES)) {
                return res;
            } else {
                logUnexpectedElement(Q_LOGENTRIES, e);
            }
        }

        throw createUnexpectedEndException(Q_LOGENTRIES, e.getLocation());
    }

    private LogOutput.LogEntry readLogEntry(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
        assert (e.isStartElement());
        assert (e.asStartElement().getName().equals(Q_LOGENTRY));

        LogOutput.LogEntry res = new LogOutput.LogEntry();
        while (eventReader.hasNext()) {
            e = eventReader.nextEvent();

            // Unrecognized child start tags are ignored without any log entry here, unlike in the
            // other readers. Any non-blank text inside them still reaches the else branch below
            // and is logged.
            if (e.isStartElement()) {
                if (e.asStartElement().getName().equals(Q_TYPE)) {
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at " + Q_TYPE, e.getLocation());
                    }
                    // The type text must be an exact LogOutput.LogLineType constant name;
                    // otherwise valueOf throws, unwrapped.
                    res.setType(LogOutput.LogLineType.valueOf(e.asCharacters().getData()));
                } else if (e.asStartElement().getName().equals(Q_TEXT)) {
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at " + Q_TEXT, e.getLocation());
                    }
                    res.setText(e.asCharacters().getData());
                } else if (e.asStartElement().getName().equals(Q_TIME_IN_MS)) {
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at " + Q_TEXT, e.getLocation());
                    }
                    // Milliseconds parsed as a decimal long; non-numeric text throws
                    // NumberFormatException.
                    res.setTimeMs(Long.parseLong(e.asCharacters().getData()));
                } else if (e.asStartElement().getName().equals(Q_EXCEPTION)) {
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at " + Q_EXCEPTION, e.getLocation());
                    }
                    res.setException(e.asCharacters().getData());
                }
            } else if (e.isEndElement() && e.asEndElement().getName().equals(Q_LOGENTRY)) {
                return res;
            } else {
                logUnexpectedElement(Q_LOGENTRY, e);
            }
        }

        throw createUnexpectedEndException(Q_LOGENTRY, e.getLocation());
    }

    /**
     * Collects the four values in locals and builds the BRConnectivityTest only at the end tag. A
     * child that never appears leaves its value null, and a repeated child overwrites the earlier
     * value.
     */
    private BRConnectivityTest readConnectivityTest(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
        assert (e.isStartElement());
        assert (e.asStartElement().getName().equals(Q_CONNECTIVITY_TEST));

        String name = null;
        ConnectivityTest.Status status = null;
        String message = null;
        String exceptionString = null;

        while (eventReader.hasNext()) {
            e = eventReader.nextEvent();

            if (e.isStartElement()) {
                if (e.asStartElement().getName().equals(Q_NAME)) {
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at " + Q_NAME, e.getLocation());
                    }
                    name = e.asCharacters().getData();
                } else if (e.asStartElement().getName().equals(Q_STATUS)) {
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at " + Q_STATUS, e.getLocation());
                    }
                    try {
                        // This is the only enum lookup in this reader that turns a bad constant
                        // name into a BugReportParseException, carrying both the offending text
                        // and its location.
                        status = ConnectivityTest.Status.valueOf(e.asCharacters().getData());
                    } catch (IllegalArgumentException ex) {
                        throw new BugReportParseException("Could not parse connectivity status '" + e.asCharacters().getData() + "'", ex, e.getLocation());
                    }
                } else if (e.asStartElement().getName().equals(Q_MESSAGE)) {
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at " + Q_MESSAGE, e.getLocation());
                    }
                    message = e.asCharacters().getData();
                } else if (e.asStartElement().getName().equals(Q_EXCEPTION)) {
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at " + Q_EXCEPTION, e.getLocation());
                    }
                    exceptionString = e.asCharacters().getData();
                } else {
                    logUnexpectedElement(Q_CONNECTIVITY_TEST, e);
                }
            } else if (e.isEndElement()) {
                if (e.asEndElement().getName().equals(Q_CONNECTIVITY_TEST)) {
                    return new BRConnectivityTest(name, status, message, exceptionString);
                } else {
                    logUnexpectedElement(Q_CONNECTIVITY_TEST, e);
                }
            } else {
                logUnexpectedElement(Q_CONNECTIVITY_TEST, e);
            }
        }

        throw createUnexpectedEndException(Q_CONNECTIVITY_TEST, e.getLocation());
    }

    /**
     * Collects connectivity tests until the wrapper's end tag, in document order.
     */
    private List<BRConnectivityTest> readConnectivityTests(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
        assert (e.isStartElement());
        assert (e.asStartElement().getName().equals(Q_CONNECTIVITY_TESTS));

        List<BRConnectivityTest> res = new ArrayList<>();

        while (eventReader.hasNext()) {
            e = eventReader.nextEvent();

            if (e.isStartElement() && e.asStartElement().getName().equals(Q_CONNECTIVITY_TEST)) {
                res.add(readConnectivityTest(eventReader, e));
            } else if (e.isEndElement() && e.asEndElement().getName().equals(Q_CONNECTIVITY_TESTS)) {
                return res;
            } else {
                logUnexpectedElement(Q_CONNECTIVITY_TESTS, e);
            }
        }

        throw createUnexpectedEndException(Q_CONNECTIVITY_TESTS, e.getLocation());
    }

    /**
     * Like readConnectivityTest, this keeps the slice's values in locals until the end tag. Each
     * sliver child is appended as it is read.
     */
    private BRSlice readSlice(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
        assert (e.isStartElement());
        assert (e.asStartElement().getName().equals(Q_SLICE));

        String sliceUrn = null;
        String status = null;
        List<BRSliver> slivers = new ArrayList<>();

        while (eventReader.hasNext()) {
            e = eventReader.nextEvent();

            if (e.isStartElement()) {
                if (e.asStartElement().getName().equals(Q_SLICE_URN)) {
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at " + Q_SLICE_URN, e.getLocation());
                    }
                    sliceUrn = e.asCharacters().getData();
                } else if (e.asStartElement().getName().equals(Q_CURRENT_STATUS)) {
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at " + Q_CURRENT_STATUS, e.getLocation());
                    }
                    status = e.asCharacters().getData();
                } else if (e.asStartElement().getName().equals(Q_SLIVER)) {
                    assert eventReader.hasNext();
                    slivers.add(readSliver(eventReader, e));
                } else {
                    logUnexpectedElement(Q_SLICE, e);
                }
            } else if (e.isEndElement()) {
                if (e.asEndElement().getName().equals(Q_SLICE)) {
                    // An empty sliver list is passed on as null rather than as an empty list, so a
                    // slice without slivers carries no list at all.
                    return new BRSlice(sliceUrn, status, slivers.isEmpty() ? null : slivers);
                } else {
                    logUnexpectedElement(Q_SLICE, e);
                }
            } else {
                logUnexpectedElement(Q_SLICE, e);
            }
        }

        throw createUnexpectedEndException(Q_SLICE, e.getLocation());
    }

    /**
     * Collects slices until the wrapper's end tag, keeping their order.
     */
    private List<BRSlice> readSlices(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
        assert (e.isStartElement());
        assert (e.asStartElement().getName().equals(Q_SLICES));

        List<BRSlice> res = new ArrayList<>();

        while (eventReader.hasNext()) {
            e = eventReader.nextEvent();

            if (e.isStartElement() && e.asStartElement().getName().equals(Q_SLICE)) {
                res.add(readSlice(eventReader, e));
            } else if (e.isEndElement() && e.asEndElement().getName().equals(Q_SLICES)) {
                return res;
            } else {
                logUnexpectedElement(Q_SLICES, e);
            }
        }

        throw createUnexpectedEndException(Q_SLICES, e.getLocation());
    }

    /**
     * Builds one BRSliver from its child elements. Error elements accumulate into the list handed
     * to setErrorDetails up front, so a sliver without errors gets an empty list.
     */
    private BRSliver readSliver(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
        assert (e.isStartElement());
        assert (e.asStartElement().getName().equals(Q_SLIVER));

        List<ErrorDetails> errorDetails = new ArrayList<>();
        BRSliver res = new BRSliver();
        res.setErrorDetails(errorDetails);

        while (eventReader.hasNext()) {
            e = eventReader.nextEvent();

            if (e.isStartElement()) {
                if (e.asStartElement().getName().equals(Q_SLIVER_URN)) {
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at " + Q_SLICE_URN, e.getLocation());
                    }
                    res.setSliverUrn(e.asCharacters().getData());
                } else if (e.asStartElement().getName().equals(Q_CURRENT_STATUS)) {
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at " + Q_SLICE_URN, e.getLocation());
                    }
                    res.setCurrentStatus(e.asCharacters().getData());
                } else if (e.asStartElement().getName().equals(Q_COMPONENTS)) {
                    // readComponents consumes through the components end tag and returns the
                    // component texts in order.
                    res.setComponents(readComponents(eventReader, e));
                } else if (e.asStartElement().getName().equals(Q_SLIVER_STATUS)) {
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at " + Q_SLICE_URN, e.getLocation());
                    }
                    res.setSliverStatus(e.asCharacters().getData());
                } else if (e.asStartElement().getName().equals(Q_ERROR)) {
                    // The timestamp attribute is required and must carry an offset. It is reduced
                    // to whole epoch seconds, so 10:00:00.750+01:00 gives the epoch second of
                    // 09:00:00Z and the fraction is dropped.
                    long timestamp = ZonedDateTime.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneId.systemDefault()).parse(e.asStartElement().getAttributeByName(Q_TIMESTAMP).getValue())).toEpochSecond();

                    GeniUrn sliverUrn = null;
                    // Sliver and component URNs are optional attributes. If one is present but
                    // GeniUrn.parse gives null, a warning is logged and the error is still
                    // recorded, with a null URN.
                    if (e.asStartElement().getAttributeByName(Q_SLIVER_URN) != null) {
                        sliverUrn = GeniUrn.parse(e.asStartElement().getAttributeByName(Q_SLIVER_URN).getValue());
                        if (sliverUrn == null) {
                            LOG.warn("Could not parse {} into a URN", e.asStartElement().getAttributeByName(Q_SLIVER_URN).getValue());
                        }
                    }

                    GeniUrn componentUrn = null;
                    if (e.asStartElement().getAttributeByName(Q_COMPONENT_URN) != null) {
                        componentUrn = GeniUrn.parse(e.asStartElement().getAttributeByName(Q_COMPONENT_URN).getValue());
                        if (componentUrn == null) {
                            LOG.warn("Could not parse {} into a URN", e.asStartElement().getAttributeByName(Q_COMPONENT_URN).getValue());
                        }
                    }


                    // The error text is the element's content and must not be empty; the
                    // attributes were read first because e moves on here.
                    assert eventReader.hasNext();
                    e = eventReader.nextEvent();
                    if (!e.isCharacters()) {
                        throw new BugReportParseException("Expected characters at " + Q_SLICE_URN, e.getLocation());
                    }
                    String error = e.asCharacters().getData();

                    // Each error element adds one ErrorDetails, in document order; duplicates are
                    // kept.
                    errorDetails.add(new ErrorDetails(error, sliverUrn, componentUrn, timestamp));
                } else {
                    logUnexpectedElement(Q_SLIVER, e);
                }
            } else if (e.isEndElement()) {
                if (e.asEndElement().getName().equals(Q_SLIVER)) {
                    return res;
                } else {
                    logUnexpectedElement(Q_SLIVER, e);
                }
            } else {
                logUnexpectedElement(Q_SLIVER, e);
            }
        }

        throw createUnexpectedEndException(Q_SLIVER, e.getLocation());
    }

    /**
     * Each component element must contain text, which is added as is; order and duplicates are
     * kept.
     */
    private List<String> readComponents(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
        assert (e.isStartElement());
        assert (e.asStartElement().getName().equals(Q_COMPONENTS));

        List<String> res = new ArrayList<>();

        while (eventReader.hasNext()) {
            e = eventReader.nextEvent();
            if (e.isStartElement() && e.asStartElement().getName().equals(Q_COMPONENT)) {
                assert eventReader.hasNext();
                e = eventReader.nextEvent();
                if (!e.isCharacters()) {
                    throw new BugReportParseException("Expected characters at " + Q_COMPONENT, e.getLocation());
                }
                res.add(e.asCharacters().getData());
            } else if (e.isEndElement() && e.asEndElement().getName().equals(Q_COMPONENTS)) {
                return res;
            } else {
                logUnexpectedElement(Q_COMPONENTS, e);
            }
        }

        throw createUnexpectedEndException(Q_COMPONENTS, e.getLocation());
    }

    /**
     * Checked parse failure that carries the StAX Location of the offending event, so a message
     * can point at where in the input the problem was.
     */
    public static class BugReportParseException extends Exception {
        /**
         * May be null, and getMessage handles that case.
         */
        private final Location location;

        public BugReportParseException(Location location) {
            this.location = location;
        }

        public BugReportParseException(Throwable cause, Location location) {
            super(cause);
            this.location = location;
        }

        public BugReportParseException(String message, Location location) {
            super(message);
            this.location = location;
        }

        public BugReportParseException(String message, Throwable cause, Location location) {
            super(message, cause);
            this.location = location;
        }

        public BugReportParseException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace, Location location) {
            super(message, cause, enableSuppression, writableStackTrace);
            this.location = location;
        }

        public Location getLocation() {
            return location;
        }

        @Override
        public String getMessage() {
            // Appends the location to the message. For example, the message Expected characters at
            // mail becomes that text, then " @ ", then the location's toString, whose format
            // depends on the StAX implementation.
            if (location != null) {
                return super.getMessage() + " @ " + location;
            } else {
                return super.getMessage();
            }
        }

    }

    /**
     * Uses only the local part of the name, so any namespace is left out of the message.
     */
    private static BugReportParseException createUnexpectedEndException(QName name, Location location) {
        return new BugReportParseException("Expected to encounter end-tag of " + name.getLocalPart() + ", but never found it before end of stream.", location);
    }

    /**
     * Shared handler for events a reader loop does not expect: it either drops them silently or
     * logs a warning with the parent element's name and the event's location.
     */
    private void logUnexpectedElement(QName parent, XMLEvent event) {
        // Whitespace-only text is the indentation between elements and is dropped; otherwise every
        // pretty-printed report would fill the log with warnings.
        if (event.isCharacters() && event.asCharacters().getData().trim().isEmpty()) {
            return;
        }
        // End elements are always ignored. After a text field is read, the child's own end tag
        // returns to the parent loop and must pass silently; the same holds for end tags of
        // unknown elements.
        if (event.isEndElement()) {
            return;
        }
        // Serializes the event back to markup for the warning. If that fails, the stack trace is
        // printed and the warning still goes out with whatever was written.
        StringWriter stringWriter = new StringWriter();
        try {
            event.writeAsEncodedUnicode(stringWriter);
        } catch (XMLStreamException e) {
            e.printStackTrace();
        }
        String eventContents = stringWriter.toString().trim();
        // Logged at warn level and parsing continues, so unknown content never aborts the parse on
        // its own.
        LOG.warn("Encountered unexpected event {} ({}) while parsing {}@{}", event, eventContents, parent.getLocalPart(), event.getLocation());
    }
}
