/*
 * Parses an XML bug report into a BugReport by pulling StAX events, with one reader method per
 * element kind; each method starts on its element's start event and consumes events up to and
 * including its own end tag, so its caller resumes right after that element. call() dispatches the
 * root's children, list readers loop over repeated children and hand each one to a single-item
 * reader, and leaf text is taken from the one Characters event that follows a start tag. Calls
 * read under the calls element are registered in the ApiCallDetailsCache and recorded in
 * newRefsMap, which task executions later consult to resolve their call references, so calls must
 * be read before those executions. Stray non-whitespace events are logged and skipped, while
 * missing text or a stream that ends before an end tag raises BugReportParseException carrying the
 * parser location.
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
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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

/**
 * Implements Callable so the parse can run on another thread and hand back the report, or surface
 * any parse exception, through the Callable contract; each instance wraps one input source and
 * keeps the call-id mapping of that one parse in its fields.
 */
public class BugReportReader implements Callable<BugReport> {
	private static final Logger LOG = LoggerFactory.getLogger(BugReportReader.class);
	/**
	 * Built once by a constructor and handed to the event reader created in call(); it holds
	 * either the byte stream or the character reader the caller supplied.
	 */
	private final StreamSource streamSource;
	/**
	 * Receives every call parsed from the report; the refs it returns are what task executions end
	 * up holding instead of the report's own call ids.
	 */
	private final ApiCallDetailsCache cache;
	/**
	 * Maps the numeric id a call carried inside the report to the ref the cache returned when that
	 * call was registered again here; filled by readCalls, read by readTaskExecution, and a
	 * repeated id keeps only the last ref registered.
	 */
	private final Map<Integer, ApiCallDetailsRef> newRefsMap = new HashMap<>();

	/**
	 * Byte-stream input leaves detection of the character encoding to the StAX parser, which reads
	 * it from the XML declaration or falls back to its default.
	 */
	public BugReportReader(InputStream inputStream,
	                       ApiCallDetailsCache cache) {
		streamSource = new StreamSource(inputStream);
		this.cache = cache;
	}

	/**
	 * Character input skips encoding detection, since the Reader already yields decoded
	 * characters.
	 */
	public BugReportReader(Reader reader,
	                       ApiCallDetailsCache cache) {
		streamSource = new StreamSource(reader);
		this.cache = cache;
	}

	@Override
	public BugReport call() throws Exception {
		// A new factory is made on every call, so the properties set below apply only to this
		// parse and are not shared with other users of StAX.
		XMLInputFactory xif = XMLInputFactory.newFactory();
		// bug reports need no DTDs or external entities
		xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		// Coalescing makes adjacent text, CDATA sections and text split around entity references
		// arrive as a single Characters event. Every text field below reads exactly one event
		// after its start tag, so without this a value such as "a &amp; b" could come back as only
		// its first chunk, and the rest would be logged as unexpected.
		xif.setProperty(XMLInputFactory.IS_COALESCING, true);
		XMLEventReader eventReader = xif.createXMLEventReader(streamSource);

		// The first event of a well-formed stream is StartDocument; it is consumed here so the
		// loop starts at the root element, and the assert checks that only when assertions are
		// enabled.
		XMLEvent e = eventReader.nextEvent();
		assert (e.isStartDocument());

		// Stays null until the bugreport start tag is seen; every child branch below writes into
		// it, so they rely on the root start tag coming first.
		BugReport res = null;

		// One pass over the root's children: nested structures are delegated to reader methods
		// that return after their own end tag, while single-text fields are read inline.
		while (eventReader.hasNext()) {
			e = eventReader.nextEvent();

			if (e.isStartElement()) {
				if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_BUGREPORT)) {
					// A second bugreport start tag would replace the report built so far with a
					// fresh, empty one.
					res = new BugReport();
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_DESCRIPTION)) {
					// Single-text pattern used for most leaf fields: take the very next event and
					// demand text. For <description>Crash</description> the next event is
					// Characters "Crash" and is stored; for an empty <description/> the next event
					// is the end tag, and parsing fails with the location of that end tag. The end
					// tag after the text is then seen by the loop and passed silently through
					// logUnexpectedElement.
					assert(res != null);
					assert(eventReader.hasNext());
					e = eventReader.nextEvent();
					if (! e.isCharacters()) {
						throw new BugReportParseException("Expected characters at description", e.getLocation());
					}
					res.setDescription(e.asCharacters().getData());
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_EMAIL)) {
					assert(res != null);
					assert(eventReader.hasNext());
					e = eventReader.nextEvent();
					if (! e.isCharacters()) {
						throw new BugReportParseException("Expected characters at mail", e.getLocation());
					}
					res.setMail(e.asCharacters().getData());
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_VERSION)) {
					assert(res != null);
					assert(eventReader.hasNext());
					e = eventReader.nextEvent();
					if (! e.isCharacters()) {
						throw new BugReportParseException("Expected characters at version", e.getLocation());
					}
					res.setVersion(e.asCharacters().getData());
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_ENVIRONMENT)) {
					assert(res != null);
					assert(eventReader.hasNext());
					e = eventReader.nextEvent();
					if (! e.isCharacters()) {
						throw new BugReportParseException("Expected characters at environment", e.getLocation());
					}
					res.setEnvironment(e.asCharacters().getData());
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_REPORTER_CREDENTIAL)) {
					assert(res != null);
					assert(eventReader.hasNext());
					e = eventReader.nextEvent();
					if (! e.isCharacters()) {
						throw new BugReportParseException("Expected characters at reporter credential", e.getLocation());
					}
					res.setReporterCredential(e.asCharacters().getData());
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_LOGGEDIN_USER_INFO)) {
					assert(res != null);
					assert(eventReader.hasNext());
					e = eventReader.nextEvent();
					if (! e.isCharacters()) {
						throw new BugReportParseException("Expected characters at loggedInUserInfo", e.getLocation());
					}
					res.setLoggedInUserInfo(e.asCharacters().getData());
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_PREFERENCES)) {
					// Unlike the fields above, preferences may be empty: an end tag right after
					// the start tag is accepted and leaves the preferences unset.
					assert(res != null);
					assert(eventReader.hasNext());
					e = eventReader.nextEvent();
					if (e.isCharacters()) {
						res.setPreferences(e.asCharacters().getData());
					} else {
						assert(e.isEndElement());
					}
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_CALLS)) {
					// readCalls registers each call in the cache and fills newRefsMap as a side
					// effect, besides returning the list stored in the report.
					assert(res != null);
					res.setCalls(readCalls(eventReader, e));
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_STITCHING_REPORTS)) {
					assert(res != null);
					// Stitching reports are stored on the report as its job reports.
					res.setJobReports(readStitchingReports(eventReader, e));
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_LOG)) {
					assert(res != null);
					res.setLogLines(readLogLines(eventReader, e));
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_CONNECTIVITY_TESTS)) {
					assert(res != null);
					res.setConnectivityTests(readConnectivityTests(eventReader, e));
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_SLICES)) {
					assert(res != null);
					res.setSlices(readSlices(eventReader, e));
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_SCREENSHOT)) {
					// The screenshot may be empty, so either text or an immediate end tag is
					// accepted; any other event, such as a nested element, is an error.
					assert(eventReader.hasNext());
					e = eventReader.nextEvent();
					if (e.isCharacters()) {
						res.setScreenshot(e.asCharacters().getData());
					} else if (! e.isEndElement()) {
						throw new BugReportParseException("Expected characters or end-element at " + BugReportConstants.Q_SCREENSHOT, e.getLocation());
					}
				} else {
					// Only the unknown start tag itself is logged; its content is not skipped, so
					// its nested events come back through this same loop and are handled or logged
					// one by one.
					logUnexpectedElement(BugReportConstants.Q_BUGREPORT, e);
				}
			} else if (e.isEndElement()) {
				// Returning at the root end tag leaves any events after it, such as EndDocument,
				// unread.
				if (Objects.equals(e.asEndElement().getName(), BugReportConstants.Q_BUGREPORT)) {
					// finished reading...
					return res;
				} else {
					logUnexpectedElement(BugReportConstants.Q_BUGREPORT, e);
				}
			} else {
				logUnexpectedElement(BugReportConstants.Q_BUGREPORT, e);
			}
		}
		// Reached only when the stream runs out before the root end tag; e is the last event read,
		// so the exception points at where input stopped.
		throw createUnexpectedEndException(BugReportConstants.Q_BUGREPORT, e.getLocation());
	}




	/**
	 * Reads every call element until the calls end tag, parsing each with
	 * SerializableApiCallDetailsReader.readCall on the same event reader. Each parsed call is
	 * added to the returned list, registered in the cache, and its report id mapped to the new
	 * ref. Example: a call with id 7 is registered, the cache returns ref r, and newRefsMap gets 7
	 * to r, which a later call-ref with id 7 resolves to.
	 */
	private List<SerializableApiCallDetails> readCalls(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
		assert (e.isStartElement() && Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_CALLS));
		List<SerializableApiCallDetails> res = new ArrayList<>();

		while (eventReader.hasNext()) {
			e = eventReader.nextEvent();
			if (e.isStartElement() && Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_CALL)) {
				try {
					SerializableApiCallDetails apiCallDetails = SerializableApiCallDetailsReader.readCall(eventReader, e);
					res.add(apiCallDetails);

					ApiCallDetailsRef apiCallDetailsRef = cache.registerApiCallDetails(apiCallDetails);
					newRefsMap.put(apiCallDetails.getId(), apiCallDetailsRef);
				} catch (SerializableApiCallDetailsReader.ApiCallDetailsParseException ex) {
					// Here e is still the call's start event, because readCall received it as an
					// argument and the local variable was not reassigned, so the error is reported
					// at the start tag of the failing call.
					throw new BugReportParseException("Error while reading call", ex, e.getLocation());
				}

			} else if (e.isEndElement() && Objects.equals(e.asEndElement().getName(), BugReportConstants.Q_CALLS)) {
				return res;
			} else {
				logUnexpectedElement(BugReportConstants.Q_CALLS, e);
			}
		}
		throw createUnexpectedEndException(BugReportConstants.Q_CALLS, e.getLocation());
	}

	/**
	 * Collects job-report elements in document order until the stitching-reports end tag; a
	 * wrapper with no job reports yields an empty list, not null.
	 */
	private List<SerializableJobReport> readStitchingReports(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
		assert (e.isStartElement() && Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_STITCHING_REPORTS));
		List<SerializableJobReport> res = new ArrayList<>();

		while (eventReader.hasNext()) {
			e = eventReader.nextEvent();
			if (e.isStartElement() && Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_JOB_REPORT)) {
				res.add(readJobReport(eventReader, e));
			} else if (e.isEndElement() && Objects.equals(e.asEndElement().getName(), BugReportConstants.Q_STITCHING_REPORTS)) {
				return res;
			} else {
				logUnexpectedElement(BugReportConstants.Q_STITCHING_REPORTS, e);
			}
		}
		throw createUnexpectedEndException(BugReportConstants.Q_STITCHING_REPORTS, e.getLocation());
	}

	/**
	 * Same loop as readStitchingReports, but bounded by the job-reports wrapper element; each
	 * job-report child goes to readJobReport.
	 */
	@SuppressWarnings("UnusedReturnValue")
	private List<SerializableJobReport> readJobReports(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
		assert (e.isStartElement() && Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_JOB_REPORTS));
		List<SerializableJobReport> res = new ArrayList<>();

		while (eventReader.hasNext()) {
			e = eventReader.nextEvent();
			if (e.isStartElement() && Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_JOB_REPORT)) {
				res.add(readJobReport(eventReader, e));
			} else if (e.isEndElement() && Objects.equals(e.asEndElement().getName(), BugReportConstants.Q_JOB_REPORTS)) {
				return res;
			} else {
				logUnexpectedElement(BugReportConstants.Q_JOB_REPORTS, e);
			}
		}
		throw createUnexpectedEndException(BugReportConstants.Q_JOB_REPORTS, e.getLocation());
	}

	/**
	 * Builds one job report: the title text becomes its name and the states element becomes its
	 * list of state reports; other child start tags are logged and skipped.
	 */
	private SerializableJobReport readJobReport(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
		assert (e.isStartElement() && Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_JOB_REPORT));

		SerializableJobReport res = new SerializableJobReport();

		while (eventReader.hasNext()) {
			e = eventReader.nextEvent();
			if (e.isStartElement()) {
				if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_TITLE)) {
					assert (eventReader.hasNext());
					e = eventReader.nextEvent();
					if (!e.isCharacters()) {
						throw new BugReportParseException("Expected characters at " + BugReportConstants.Q_TITLE, e.getLocation());
					}
					res.setName(e.asCharacters().getData());
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_STATES)) {
					res.setJobStateReports(readJobStateReports(eventReader, e));
				} else {
					logUnexpectedElement(BugReportConstants.Q_JOB_REPORT, e);
				}
			} else if (e.isEndElement() && Objects.equals(e.asEndElement().getName(), BugReportConstants.Q_JOB_REPORT)) {
				return res;
			} else {
				logUnexpectedElement(BugReportConstants.Q_JOB_REPORT, e);
			}
		}
		throw createUnexpectedEndException(BugReportConstants.Q_JOB_REPORT, e.getLocation());
	}

	/**
	 * Collects each state element, in order, into a list via readJobStateReport, ending at the
	 * states end tag.
	 */
	private List<SerializableJobStateReport> readJobStateReports(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
		assert (e.isStartElement() && Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_STATES));
		List<SerializableJobStateReport> res = new ArrayList<>();

		while (eventReader.hasNext()) {
			e = eventReader.nextEvent();
			if (e.isStartElement() && Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_STATE)) {
				res.add(readJobStateReport(eventReader, e));
			} else if (e.isEndElement() && Objects.equals(e.asEndElement().getName(), BugReportConstants.Q_STATES)) {
				return res;
			} else {
				logUnexpectedElement(BugReportConstants.Q_JOB_REPORTS, e);
			}
		}
		throw createUnexpectedEndException(BugReportConstants.Q_STATES, e.getLocation());
	}

	/**
	 * Builds one job state report from its name, status, start, end, log-entry and task-execution
	 * children; any child that is absent leaves that field unset.
	 */
	private SerializableJobStateReport readJobStateReport(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
		assert (e.isStartElement() && Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_STATE));

		SerializableJobStateReport res = new SerializableJobStateReport();

		while (eventReader.hasNext()) {
			e = eventReader.nextEvent();
			if (e.isStartElement()) {
				if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_NAME)) {
					assert (eventReader.hasNext());
					e = eventReader.nextEvent();
					if (!e.isCharacters()) {
						throw new BugReportParseException("Expected characters at " + BugReportConstants.Q_TITLE, e.getLocation());
					}
					res.setName(e.asCharacters().getData());
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_STATESTATE)) {
					assert (eventReader.hasNext());
					e = eventReader.nextEvent();
					if (!e.isCharacters()) {
						throw new BugReportParseException("Expected characters at " + BugReportConstants.Q_STATESTATE, e.getLocation());
					}
					// The text must equal an ExperimentTaskStatus constant name exactly, case
					// included; anything else makes valueOf throw IllegalArgumentException, which
					// leaves this method without being wrapped in a BugReportParseException.
					res.setStatus(ExperimentTaskStatus.valueOf(e.asCharacters().getData()));
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_START)) {
					assert (eventReader.hasNext());
					e = eventReader.nextEvent();
					if (!e.isCharacters()) {
						throw new BugReportParseException("Expected characters at " + BugReportConstants.Q_START, e.getLocation());
					}
					// The text must be an ISO offset date-time, a date and time followed by an
					// offset such as +01:00 or Z; Instant.from applies that offset, so the stored
					// instant does not depend on the reader's time zone.
					res.setStart(java.time.Instant.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(e.asCharacters().getData())));
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_END)) {
					assert (eventReader.hasNext());
					e = eventReader.nextEvent();
					// The end time may be an empty element, which leaves the end unset; otherwise
					// it is parsed the same way as the start.
					if (e.isCharacters()) {
						res.setEnd(java.time.Instant.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(e.asCharacters().getData())));
					} else if(!e.isEndElement()){
						throw new BugReportParseException("Expected characters at " + BugReportConstants.Q_END, e.getLocation());
					}
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_LOGENTRIES)) {
					res.setLogEntries(readLogEntries(eventReader, e));
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_TASK_EXECUTIONS)) {
					res.setTaskExecutions(readTaskExecutions(eventReader, e));
				} else {
					logUnexpectedElement(BugReportConstants.Q_STATE, e);
				}
			} else if (e.isEndElement() && Objects.equals(e.asEndElement().getName(), BugReportConstants.Q_STATE)) {
				return res;
			} else {
				logUnexpectedElement(BugReportConstants.Q_STATE, e);
			}
		}
		throw createUnexpectedEndException(BugReportConstants.Q_STATE, e.getLocation());
	}

	/**
	 * Collects each task-execution element, in order, via readTaskExecution until the
	 * task-executions end tag.
	 */
	private List<SerializableTaskExecution> readTaskExecutions(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
		assert (e.isStartElement() && Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_TASK_EXECUTIONS));
		List<SerializableTaskExecution> res = new ArrayList<>();

		while (eventReader.hasNext()) {
			e = eventReader.nextEvent();
			if (e.isStartElement() && Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_TASK_EXECUTION)) {
				res.add(readTaskExecution(eventReader, e));
			} else if (e.isEndElement() && Objects.equals(e.asEndElement().getName(), BugReportConstants.Q_TASK_EXECUTIONS)) {
				return res;
			} else {
				logUnexpectedElement(BugReportConstants.Q_TASK_EXECUTIONS, e);
			}
		}
		throw createUnexpectedEndException(BugReportConstants.Q_TASK_EXECUTIONS, e.getLocation());
	}

	/**
	 * Fills a task execution from the start tag's attributes, then resolves its call-ref children
	 * through newRefsMap into the refs of the already registered calls.
	 */
	private SerializableTaskExecution readTaskExecution(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
		assert (e.isStartElement() && Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_TASK_EXECUTION));

		SerializableTaskExecution res = new SerializableTaskExecution();


		// Each attribute is optional: getAttributeByName returns null when it is absent, and the
		// matching field is then left unset.
		Attribute idAtt = e.asStartElement().getAttributeByName(BugReportConstants.Q_ID);
		Attribute nameAtt = e.asStartElement().getAttributeByName(BugReportConstants.Q_NAME);
		Attribute statusAtt = e.asStartElement().getAttributeByName(BugReportConstants.Q_STATUS);
		Attribute taskClassAtt = e.asStartElement().getAttributeByName(BugReportConstants.Q_TASK_CLASS);
		Attribute startAtt = e.asStartElement().getAttributeByName(BugReportConstants.Q_START);
		Attribute endAtt = e.asStartElement().getAttributeByName(BugReportConstants.Q_END);

		if (idAtt != null)
			res.setId(idAtt.getValue());
		if (nameAtt != null)
			res.setName(nameAtt.getValue());
		if (statusAtt != null)
			res.setState(TaskExecution.TaskState.valueOf(statusAtt.getValue()));
		if (taskClassAtt != null)
			res.setTaskClass(taskClassAtt.getValue());
		// Start and end attributes use the same ISO offset date-time format as the state start and
		// end elements.
		if (startAtt != null)
			res.setStart(java.time.Instant.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(startAtt.getValue())));
		if (endAtt != null)
			res.setEnd(java.time.Instant.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(endAtt.getValue())));

		while (eventReader.hasNext()) {
			e = eventReader.nextEvent();
			if (e.isStartElement()) {
				if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_CALL_REF)) {
					// The call-ref id attribute is read unconditionally and parsed as a decimal
					// int, then looked up among the ids that readCalls recorded.
					int oldId = Integer.parseInt(e.asStartElement().getAttributeByName(BugReportConstants.Q_CALL_REF_ID).getValue());
					ApiCallDetailsRef newRef = newRefsMap.get(oldId);
					// A ref that cannot be resolved, for example id 9 when only calls 7 and 8 were
					// read, is logged, and the null is still added below.
					if (newRef == null) {
						LOG.warn("Could not retrieve ApiCallDetails with ref {}", oldId);
					}
					// Adding even an unresolved ref keeps one list entry per call-ref element, in
					// document order, so positions match the report.
					res.getApiCallDetails().add(newRef);
				} else {
					logUnexpectedElement(BugReportConstants.Q_TASK_EXECUTION, e);
				}
			} else if (e.isEndElement() && Objects.equals(e.asEndElement().getName(), BugReportConstants.Q_TASK_EXECUTION)) {
				return res;
			} else {
				logUnexpectedElement(BugReportConstants.Q_TASK_EXECUTION, e);
			}
		}
		throw createUnexpectedEndException(BugReportConstants.Q_TASK_EXECUTION, e.getLocation());
	}

	/**
	 * Builds one log line from its level, class name, date-time, time, thread name, message and
	 * exception children; the end tags after each text are passed silently by the loop.
	 */
	private LogLine readLogLine(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
		assert (e.isStartElement() && Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_LOGLINE));

		LogLine res = new LogLine();

		while (eventReader.hasNext()) {
			e = eventReader.nextEvent();
			if (e.isStartElement()) {
				if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_LEVEL)) {
					assert (eventReader.hasNext());
					e = eventReader.nextEvent();
					if (! e.isCharacters()) {
						throw new BugReportParseException("Expected characters at " + BugReportConstants.Q_LEVEL, e.getLocation());
					}
					res.setLevel(e.asCharacters().getData());
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_CLASSNAME)) {
					assert (eventReader.hasNext());
					e = eventReader.nextEvent();
					if (! e.isCharacters()) {
						throw new BugReportParseException("Expected characters at " + BugReportConstants.Q_CLASSNAME, e.getLocation());
					}
					res.setClassName(e.asCharacters().getData());
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_DATETIME)) {
					assert (eventReader.hasNext());
					e = eventReader.nextEvent();
					if (! e.isCharacters()) {
						throw new BugReportParseException("Expected characters at " + BugReportConstants.Q_CLASSNAME, e.getLocation());
					}
					// The text is parsed as an ISO offset date-time; the instant comes from the
					// date, time and offset in the text and is converted through ZonedDateTime and
					// Instant into a java.util.Date.
					res.setDateTime(java.util.Date.from(ZonedDateTime.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneId.systemDefault()).parse(e.asCharacters().getData())).toInstant()));
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_TIME)) {
					assert (eventReader.hasNext());
					e = eventReader.nextEvent();
					if (! e.isCharacters()) {
						throw new BugReportParseException("Expected characters at " + BugReportConstants.Q_TIME, e.getLocation());
					}
					// The time text must be a plain decimal long; anything else makes parseLong
					// throw NumberFormatException out of this method.
					res.setTime(Long.parseLong(e.asCharacters().getData()));
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_THREADNAME)) {
					assert (eventReader.hasNext());
					e = eventReader.nextEvent();
					if (! e.isCharacters()) {
						throw new BugReportParseException("Expected characters at " + BugReportConstants.Q_THREADNAME, e.getLocation());
					}
					res.setThreadName(e.asCharacters().getData());
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_MESSAGE)) {
					assert (eventReader.hasNext());
					e = eventReader.nextEvent();
					// The message may be an empty element: an end tag right after the start tag is
					// accepted and leaves the message unset.
					if (e.isCharacters()) {
						res.setMessage(e.asCharacters().getData());
					} else {
						assert (e.isEndElement());
					}
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_EXCEPTION)) {
					assert (eventReader.hasNext());
					e = eventReader.nextEvent();
					if (!e.isCharacters()) {
						throw new BugReportParseException("Expected characters at " + BugReportConstants.Q_EXCEPTION, e.getLocation());
					}
					res.setException(e.asCharacters().getData());
				} else {
					logUnexpectedElement(BugReportConstants.Q_LOGLINE, e);
				}
			} else if (e.isEndElement()) {
				if (Objects.equals(e.asEndElement().getName(), BugReportConstants.Q_LOGLINE)) {
					return res;
				} else {
					logUnexpectedElement(BugReportConstants.Q_LOGLINE, e);
				}
			} else {
				logUnexpectedElement(BugReportConstants.Q_LOGLINE, e);
			}
		}
		throw createUnexpectedEndException(BugReportConstants.Q_LOGLINE, e.getLocation());
	}

	/**
	 * Collects each log-line element, in order, via readLogLine until the log end tag; a log with
	 * no lines yields an empty list.
	 */
	private List<LogLine> readLogLines(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
		assert (e.isStartElement() && Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_LOG));
		List<LogLine> res = new ArrayList<>();

		while (eventReader.hasNext()) {
			e = eventReader.nextEvent();
			if (e.isStartElement() && Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_LOGLINE)) {
				res.add(readLogLine(eventReader, e));
			} else if (e.isEndElement() && Objects.equals(e.asEndElement().getName(), BugReportConstants.Q_LOG)) {
				return res;
			} else {
				logUnexpectedElement(BugReportConstants.Q_LOG, e);
			}
		}
		throw createUnexpectedEndException(BugReportConstants.Q_LOG, e.getLocation());
	}

	/**
	 * Collects each log-entry element, in order, via readLogEntry until the log-entries end tag.
	 */
	private List<LogOutput.LogEntry> readLogEntries(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
		assert (e.isStartElement() && Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_LOGENTRIES));
		List<LogOutput.LogEntry> res = new ArrayList<LogOutput.LogEntry>();

		while (eventReader.hasNext()) {
			e = eventReader.nextEvent();
			if (e.isStartElement() && Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_LOGENTRY)) {
				res.add(readLogEntry(eventReader, e));
			} else if (e.isEndElement() && Objects.equals(e.asEndElement().getName(), BugReportConstants.Q_LOGENTRIES)) {
				return res;
			} else {
				logUnexpectedElement(BugReportConstants.Q_LOGENTRIES, e);
			}
		}
		throw createUnexpectedEndException(BugReportConstants.Q_LOGENTRIES, e.getLocation());
	}

	/**
	 * Builds one call-log entry from its type, text, time and exception children.
	 */
	private LogOutput.LogEntry readLogEntry(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
		assert (e.isStartElement() && Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_LOGENTRY));

		LogOutput.LogEntry res = new LogOutput.LogEntry();

		while (eventReader.hasNext()) {
			e = eventReader.nextEvent();
			if (e.isStartElement()) {
				if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_TYPE)) {
					assert (eventReader.hasNext());
					e = eventReader.nextEvent();
					if (! e.isCharacters()) {
						throw new BugReportParseException("Expected characters at " + BugReportConstants.Q_TYPE, e.getLocation());
					}
					// The type text must be a LogOutput.LogLineType constant name, or valueOf
					// throws IllegalArgumentException.
					res.setType(LogOutput.LogLineType.valueOf(e.asCharacters().getData()));
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_TEXT)) {
					assert (eventReader.hasNext());
					e = eventReader.nextEvent();
					if (! e.isCharacters()) {
						throw new BugReportParseException("Expected characters at " + BugReportConstants.Q_TEXT, e.getLocation());
					}
					res.setText(e.asCharacters().getData());
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_TIME_IN_MS)) {
					assert (eventReader.hasNext());
					e = eventReader.nextEvent();
					if (! e.isCharacters()) {
						throw new BugReportParseException("Expected characters at " + BugReportConstants.Q_TEXT, e.getLocation());
					}
					// The time text is parsed as a decimal long and stored as the entry's time in
					// milliseconds.
					res.setTimeMs(Long.parseLong(e.asCharacters().getData()));
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_EXCEPTION)) {
					assert (eventReader.hasNext());
					e = eventReader.nextEvent();
					if (!e.isCharacters()) {
						throw new BugReportParseException("Expected characters at " + BugReportConstants.Q_EXCEPTION, e.getLocation());
					}
					res.setException(e.asCharacters().getData());
				}
				// unexpected child elements are ignored
			} else if (e.isEndElement() && Objects.equals(e.asEndElement().getName(), BugReportConstants.Q_LOGENTRY)) {
				return res;
			} else {
				logUnexpectedElement(BugReportConstants.Q_LOGENTRY, e);
			}
		}
		throw createUnexpectedEndException(BugReportConstants.Q_LOGENTRY, e.getLocation());
	}

	/**
	 * Gathers name, status, message and exception into locals and only builds the result at the
	 * end tag, because BRConnectivityTest takes them all in its constructor; any child that is
	 * missing is passed as null.
	 */
	private BRConnectivityTest readConnectivityTest(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
		assert (e.isStartElement() && Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_CONNECTIVITY_TEST));

		String name = null;
		ConnectivityTest.Status status = null;
		String message = null;
		String exceptionString = null;

		while (eventReader.hasNext()) {
			e = eventReader.nextEvent();
			if (e.isStartElement()) {
				if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_NAME)) {
					assert(eventReader.hasNext());
					e = eventReader.nextEvent();
					if (! e.isCharacters()) {
						throw new BugReportParseException("Expected characters at " + BugReportConstants.Q_NAME, e.getLocation());
					}
					name = e.asCharacters().getData();
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_STATUS)) {
					assert(eventReader.hasNext());
					e = eventReader.nextEvent();
					if (! e.isCharacters()) {
						throw new BugReportParseException("Expected characters at " + BugReportConstants.Q_STATUS, e.getLocation());
					}
					// Unlike the other enum fields, a bad status here is wrapped in a
					// BugReportParseException that carries the offending text and the stream
					// location.
					try {
						status = ConnectivityTest.Status.valueOf(e.asCharacters().getData());
					} catch (IllegalArgumentException ex) {
						throw new BugReportParseException("Could not parse connectivity status '" + e.asCharacters().getData() + "'", ex, e.getLocation());
					}
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_MESSAGE)) {
					assert(eventReader.hasNext());
					e = eventReader.nextEvent();
					if (! e.isCharacters()) {
						throw new BugReportParseException("Expected characters at " + BugReportConstants.Q_MESSAGE, e.getLocation());
					}
					message = e.asCharacters().getData();
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_EXCEPTION)) {
					assert(eventReader.hasNext());
					e = eventReader.nextEvent();
					if (! e.isCharacters()) {
						throw new BugReportParseException("Expected characters at " + BugReportConstants.Q_EXCEPTION, e.getLocation());
					}
					exceptionString = e.asCharacters().getData();
				} else {
					logUnexpectedElement(BugReportConstants.Q_CONNECTIVITY_TEST, e);
				}
			} else if (e.isEndElement()) {
				if (Objects.equals(e.asEndElement().getName(), BugReportConstants.Q_CONNECTIVITY_TEST)) {
					return new BRConnectivityTest(name, status, message, exceptionString);
				} else {
					logUnexpectedElement(BugReportConstants.Q_CONNECTIVITY_TEST, e);
				}
			} else {
				logUnexpectedElement(BugReportConstants.Q_CONNECTIVITY_TEST, e);
			}
		}
		throw createUnexpectedEndException(BugReportConstants.Q_CONNECTIVITY_TEST, e.getLocation());
	}

	/**
	 * Collects each connectivity-test element, in order, via readConnectivityTest until the
	 * wrapper's end tag.
	 */
	private List<BRConnectivityTest> readConnectivityTests(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
		assert (e.isStartElement() && Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_CONNECTIVITY_TESTS));
		List<BRConnectivityTest> res = new ArrayList<>();

		while (eventReader.hasNext()) {
			e = eventReader.nextEvent();
			if (e.isStartElement() && Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_CONNECTIVITY_TEST)) {
				res.add(readConnectivityTest(eventReader, e));
			} else if (e.isEndElement() && Objects.equals(e.asEndElement().getName(), BugReportConstants.Q_CONNECTIVITY_TESTS)) {
				return res;
			} else {
				logUnexpectedElement(BugReportConstants.Q_CONNECTIVITY_TESTS, e);
			}
		}
		throw createUnexpectedEndException(BugReportConstants.Q_CONNECTIVITY_TESTS, e.getLocation());
	}

	/**
	 * Reads one slice from its URN, current-status and sliver children, building the BRSlice only
	 * at the end tag because its constructor takes all three values.
	 */
	private BRSlice readSlice(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
		assert (e.isStartElement() && Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_SLICE));

		String sliceUrn = null;
		String status = null;
		List<BRSliver> slivers = new ArrayList<>();

		while (eventReader.hasNext()) {
			e = eventReader.nextEvent();
			if (e.isStartElement()) {
				if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_SLICE_URN)) {
					assert(eventReader.hasNext());
					e = eventReader.nextEvent();
					if (! e.isCharacters()) {
						throw new BugReportParseException("Expected characters at " + BugReportConstants.Q_SLICE_URN, e.getLocation());
					}
					sliceUrn = e.asCharacters().getData();
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_CURRENT_STATUS)) {
					assert(eventReader.hasNext());
					e = eventReader.nextEvent();
					if (! e.isCharacters()) {
						throw new BugReportParseException("Expected characters at " + BugReportConstants.Q_CURRENT_STATUS, e.getLocation());
					}
					status = e.asCharacters().getData();
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_SLIVER)) {
					assert(eventReader.hasNext());
					slivers.add(readSliver(eventReader, e));
				} else {
					logUnexpectedElement(BugReportConstants.Q_SLICE, e);
				}
			} else if (e.isEndElement()) {
				if (Objects.equals(e.asEndElement().getName(), BugReportConstants.Q_SLICE)) {
					// A slice without any sliver element is built with null slivers rather than an
					// empty list, so readers of BRSlice must handle null; a slice with two slivers
					// gets the list of two.
					return new BRSlice(sliceUrn, status, (!slivers.isEmpty()) ? slivers : null);
				} else {
					logUnexpectedElement(BugReportConstants.Q_SLICE, e);
				}
			} else {
				logUnexpectedElement(BugReportConstants.Q_SLICE, e);
			}
		}
		throw createUnexpectedEndException(BugReportConstants.Q_SLICE, e.getLocation());
	}

	/**
	 * Collects each slice element, in order, via readSlice until the slices end tag.
	 */
	private List<BRSlice> readSlices(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
		assert (e.isStartElement() && Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_SLICES));
		List<BRSlice> res = new ArrayList<>();

		while (eventReader.hasNext()) {
			e = eventReader.nextEvent();
			if (e.isStartElement() && Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_SLICE)) {
				res.add(readSlice(eventReader, e));
			} else if (e.isEndElement() && Objects.equals(e.asEndElement().getName(), BugReportConstants.Q_SLICES)) {
				return res;
			} else {
				logUnexpectedElement(BugReportConstants.Q_SLICES, e);
			}
		}
		throw createUnexpectedEndException(BugReportConstants.Q_SLICES, e.getLocation());
	}

	/**
	 * Reads one sliver from its URN, current status, components, sliver status and error children.
	 */
	private BRSliver readSliver(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
		assert (e.isStartElement() && Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_SLIVER));

		List<ErrorDetails> errorDetails = new ArrayList<>();

		BRSliver res = new BRSliver();
		// The error list is attached before the loop and filled in place, so every error read
		// below ends up on the sliver; a sliver with no errors gets an empty list, unlike the null
		// slivers of a slice.
		res.setErrorDetails(errorDetails);

		while (eventReader.hasNext()) {
			e = eventReader.nextEvent();
			if (e.isStartElement()) {
				if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_SLIVER_URN)) {
					assert(eventReader.hasNext());
					e = eventReader.nextEvent();
					if (! e.isCharacters()) {
						throw new BugReportParseException("Expected characters at " + BugReportConstants.Q_SLICE_URN, e.getLocation());
					}
					res.setSliverUrn(e.asCharacters().getData());
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_CURRENT_STATUS)) {
					assert(eventReader.hasNext());
					e = eventReader.nextEvent();
					if (! e.isCharacters()) {
						throw new BugReportParseException("Expected characters at " + BugReportConstants.Q_SLICE_URN, e.getLocation());
					}
					res.setCurrentStatus(e.asCharacters().getData());
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_COMPONENTS)) {
					res.setComponents(readComponents(eventReader, e));
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_SLIVER_STATUS)) {
					assert(eventReader.hasNext());
					e = eventReader.nextEvent();
					if (! e.isCharacters()) {
						throw new BugReportParseException("Expected characters at " + BugReportConstants.Q_SLICE_URN, e.getLocation());
					}
					res.setSliverStatus(e.asCharacters().getData());
				} else if (Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_ERROR)) {
					// The timestamp attribute is read unconditionally as an ISO offset date-time
					// and reduced to whole epoch seconds, so a value with fractional seconds such
					// as 12:00:05.750 is stored as the second for 12:00:05.
					long timestamp = ZonedDateTime.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME
							.withZone(ZoneId.systemDefault())
							.parse(e.asStartElement().getAttributeByName(BugReportConstants.Q_TIMESTAMP).getValue()))
							.toEpochSecond();

					// Both URN attributes are optional; a URN that is present but that
					// GeniUrn.parse returns null for is logged and passed on as null, so the error
					// is still recorded.
					GeniUrn sliverUrn = null;
					if (e.asStartElement().getAttributeByName(BugReportConstants.Q_SLIVER_URN) != null) {
						sliverUrn = GeniUrn.parse(e.asStartElement().getAttributeByName(BugReportConstants.Q_SLIVER_URN).getValue());
						if (sliverUrn == null)
							LOG.warn("Could not parse {} into a URN", e.asStartElement().getAttributeByName(BugReportConstants.Q_SLIVER_URN).getValue());
					}
					GeniUrn componentUrn = null;
					if (e.asStartElement().getAttributeByName(BugReportConstants.Q_COMPONENT_URN) != null) {
						componentUrn = GeniUrn.parse(e.asStartElement().getAttributeByName(BugReportConstants.Q_COMPONENT_URN).getValue());
						if (componentUrn == null)
							LOG.warn("Could not parse {} into a URN", e.asStartElement().getAttributeByName(BugReportConstants.Q_COMPONENT_URN).getValue());
					}

					// After the attributes the error element must hold text, which becomes the
					// error message stored with its URNs and timestamp.
					assert(eventReader.hasNext());
					e = eventReader.nextEvent();
					if (! e.isCharacters()) {
						throw new BugReportParseException("Expected characters at " + BugReportConstants.Q_SLICE_URN, e.getLocation());
					}
					String error = e.asCharacters().getData();

					errorDetails.add(new ErrorDetails(error, sliverUrn, componentUrn, timestamp));
				} else {
					logUnexpectedElement(BugReportConstants.Q_SLIVER, e);
				}
			} else if (e.isEndElement()) {
				if (Objects.equals(e.asEndElement().getName(), BugReportConstants.Q_SLIVER)) {
					return res;
				} else {
					logUnexpectedElement(BugReportConstants.Q_SLIVER, e);
				}
			} else {
				logUnexpectedElement(BugReportConstants.Q_SLIVER, e);
			}
		}
		throw createUnexpectedEndException(BugReportConstants.Q_SLIVER, e.getLocation());
	}

	/**
	 * Collects the text of each component element, in order; an empty component element is an
	 * error, and the end tag after each text is passed silently by the loop.
	 */
	private List<String> readComponents(XMLEventReader eventReader, XMLEvent e) throws XMLStreamException, BugReportParseException {
		assert(e.isStartElement() && Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_COMPONENTS));
		List<String> res = new ArrayList<>();

		while (eventReader.hasNext()) {
			e = eventReader.nextEvent();
			if (e.isStartElement() && Objects.equals(e.asStartElement().getName(), BugReportConstants.Q_COMPONENT)) {
				assert(eventReader.hasNext());
				e = eventReader.nextEvent();
				if (! e.isCharacters()) {
					throw new BugReportParseException("Expected characters at " + BugReportConstants.Q_COMPONENT, e.getLocation());
				}
				res.add(e.asCharacters().getData());
			} else if  (e.isEndElement() && Objects.equals(e.asEndElement().getName(), BugReportConstants.Q_COMPONENTS)) {
				return res;
			} else {
				logUnexpectedElement(BugReportConstants.Q_COMPONENTS, e);
			}
		}
		throw createUnexpectedEndException(BugReportConstants.Q_COMPONENTS, e.getLocation());
	}



	/**
	 * Parse failure that keeps the StAX location where it happened; the location may be null, in
	 * which case the message is left as is.
	 */
	public static class BugReportParseException extends Exception {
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
			// Appends the location's own text to the message, so "Expected characters at mail"
			// becomes that message followed by " @ " and the location. With only a cause,
			// Throwable takes the cause's toString as the message; with no message and no cause
			// the base text is "null".
			if (location != null) {
				return super.getMessage() + " @ " + location;
			} else {
				return super.getMessage();
			}
		}
	}

	/**
	 * Only the local part of the name goes into the message, so the namespace of the missing end
	 * tag is not shown.
	 */
	private static BugReportParseException createUnexpectedEndException(QName name, Location location) {
		return new BugReportParseException("Expected to encounter end-tag of " + name.getLocalPart() + ", but never found it before end of stream.", location);
	}

	/**
	 * Shared fallback for every reader method: it drops whitespace between elements and end tags,
	 * which the loops see after each text field, and logs anything else with its parent element
	 * and location.
	 */
	private void logUnexpectedElement(QName parent, XMLEvent event) {
		// ignored characters event does not have to be logged. Idea is to skip whitespace between elements
		if (event.isCharacters() && event.asCharacters().getData().trim().isEmpty()) {
			return;

		}
		// end element events are already checked elsewhere
		if (event.isEndElement()) {
			return;
		}
		// The event is serialized back to XML text for the log; if writing it fails, the stack
		// trace is printed and the log shows whatever text was written before the failure.
		StringWriter stringWriter = new StringWriter();
		try {
			event.writeAsEncodedUnicode(stringWriter);
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
		String eventContents = stringWriter.toString().trim();
		LOG.warn("Encountered unexpected event {} ({}) while parsing {}@{}", event, eventContents, parent.getLocalPart(), event.getLocation());
	}
}
