/*
 * Turns the StAX event stream of an RSpec into shaping and experiment-controller model objects.
 * Each public method is called with the reader placed so that its next event is the element's own
 * start tag. It then consumes events up to and including the matching end tag. Shaping is built by
 * collecting nested pipe elements, each read from its attributes alone. Experiment commands are
 * read from attributes plus command, duration and starting-time children, and the two time
 * children share one helper. Stream errors and missing end tags become RspecParseException with a
 * location.
 */
package be.zalbera.ilabt.jfed.rspec_fx;

import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.controller.Timestamp;
import be.zalbera.ilabt.jfed.rspec.parser.RspecParseException;
import be.zalbera.ilabt.jfed.rspec.request.ext.delay.Pipe;
import be.zalbera.ilabt.jfed.rspec.request.ext.delay.SliverTypeShaping;

import javax.xml.stream.Location;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static be.zalbera.ilabt.jfed.rspec.parser.RspecXmlConstants.*;

/**
 * Parses zalbeRa RSpec extensions
 */
public class StaxRspecFxParser {
	
	private static final Logger LOG = LoggerFactory.getLogger(StaxRspecFxParser.class);
	
	/**
	 * One shared instance; the parser keeps no per-call fields, and the private constructor forces
	 * callers through getInstance.
	 */
	private static final StaxRspecFxParser INSTANCE = new StaxRspecFxParser();
	
	public static StaxRspecFxParser getInstance() {
		return INSTANCE;
	}
	
	private StaxRspecFxParser() {
	}
	
	public SliverTypeShaping parseSliverTypeShaping(Location location, XMLEventReader eventReader) throws RspecParseException {
		try {
			XMLEvent e;
			
			// Consumes the element's opening tag itself; the asserts only run when assertions are
			// enabled, so otherwise any first event is accepted as the start tag.
			e = eventReader.nextEvent();
			assert(e.isStartElement());
			StartElement startElement = e.asStartElement();
			assert(startElement.getName().equals(Q_SLIVER_TYPE_SHAPING));
			
			
			SliverTypeShaping res = new SliverTypeShaping();
			
			// Only pipe start tags are acted on. Other start tags, and end tags other than the
			// closing shaping tag, are passed over silently, while text, comments and other event
			// kinds are logged and skipped. Because parsePipe consumes through the pipe's own end
			// tag, the loop resumes at the next sibling.
			while (eventReader.hasNext()) {
				e = eventReader.nextEvent();
				
				if (e.isStartElement()) {
					if (e.asStartElement().getName().equals(Q_PIPE))
						res.getPipe().add(parsePipe(e, eventReader));
				} else if (e.isEndElement()) {
					if (e.asEndElement().getName().equals(Q_SLIVER_TYPE_SHAPING))
						return res;
				} else
					LOG.warn("Ignoring event {} in SliverTypeShaping", e);
			}
		} catch (XMLStreamException e) {
			// The reported location is the one the caller passed in, not the position of the
			// failing event.
			throw new RspecParseException(location, "Could not parse SliverTypeShaping", e);
		}
		// Reached only when the stream runs out before the closing shaping tag.
		throw new RspecParseException(location, "Did not encounter end element for SliverTypeShaping");
	}
	
	/**
	 * Receives the pipe's start event already consumed by the caller, fills a Pipe from its
	 * attributes, then reads on to the matching end tag.
	 */
	private Pipe parsePipe(XMLEvent e, XMLEventReader eventReader) throws RspecParseException {
		try {
			Pipe pipe = new Pipe();
			
			assert(e.isStartElement());
			StartElement startElement = e.asStartElement();
			assert(startElement.getName().equals(Q_PIPE));
			
			// Every attribute is optional; an absent one leaves the matching Pipe field at its
			// default.
			Attribute sourceAtt = startElement.getAttributeByName(Q_ATT_SOURCE);
			if (sourceAtt != null)
				pipe.setSource(sourceAtt.getValue());
			
			Attribute destAtt = startElement.getAttributeByName(Q_ATT_DEST);
			if (destAtt != null)
				pipe.setDest(destAtt.getValue());
			
			Attribute capacityAtt = startElement.getAttributeByName(Q_ATT_CAPACITY);
			// A value such as "10.5" or "" makes Integer.parseInt throw NumberFormatException,
			// which passes out of the method unchanged, since only XMLStreamException is caught
			// here.
			if (capacityAtt != null)
				pipe.setCapacity(Integer.parseInt(capacityAtt.getValue()));
			
			Attribute latencyAtt = startElement.getAttributeByName(Q_ATT_LATENCY);
			if (latencyAtt != null)
				pipe.setLatency(Integer.parseInt(latencyAtt.getValue()));
			
			Attribute packetLossAtt = startElement.getAttributeByName(Q_ATT_PACKET_LOSS);
			if (packetLossAtt != null)
				pipe.setPacketLoss(Float.parseFloat(packetLossAtt.getValue()));
			
			Attribute gentleAtt = startElement.getAttributeByName(Q_ATT_GENTLE);
			// Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
			// such as "yes" or "1", gives false without an error.
			if (gentleAtt != null)
				pipe.setGentle(Boolean.parseBoolean(gentleAtt.getValue()));
			
			Attribute redAtt = startElement.getAttributeByName(Q_ATT_RED);
			if (redAtt != null)
				pipe.setRed(Boolean.parseBoolean(redAtt.getValue()));
			
			Attribute queueInBytesAtt = startElement.getAttributeByName(Q_ATT_QUEUE_IN_BYTES);
			if (queueInBytesAtt != null)
				pipe.setQueueInBytes(Boolean.parseBoolean(queueInBytesAtt.getValue()));
			
			
			Attribute limitAtt = startElement.getAttributeByName(Q_ATT_LIMIT);
			if (limitAtt != null)
				pipe.setLimit(Integer.parseInt(limitAtt.getValue()));
			
			Attribute maxtreshAtt = startElement.getAttributeByName(Q_ATT_MAXTRESH);
			if (maxtreshAtt != null)
				pipe.setMaxthresh(Integer.parseInt(maxtreshAtt.getValue()));
			
			Attribute treshAtt = startElement.getAttributeByName(Q_ATT_TRESH);
			if (treshAtt != null)
				pipe.setThresh(Integer.parseInt(treshAtt.getValue()));
			
			Attribute lintermAtt = startElement.getAttributeByName(Q_ATT_LINTERM);
			if (lintermAtt != null)
				pipe.setLinterm(Integer.parseInt(lintermAtt.getValue()));
			
			Attribute qWeightAtt = startElement.getAttributeByName(Q_ATT_Q_WEIGHT);
			if (qWeightAtt != null)
				pipe.setQWeight(Float.parseFloat(qWeightAtt.getValue()));
			
			
			// A pipe carries no expected content. Any non-end event, including whitespace text, is
			// logged. Nested end tags with other names are skipped until the pipe's own end tag.
			while (eventReader.hasNext()) {
				e = eventReader.nextEvent();
				
				if (e.isEndElement()) {
					if (e.asEndElement().getName().equals(Q_PIPE))
						return pipe;
				} else
					LOG.warn("Ignoring event {} in pipe", e);
			}
		} catch (XMLStreamException e1) {
			// Here e is the last event read, so the location points near where reading stopped.
			throw new RspecParseException(e.getLocation(), "Could not parse Pipe", e1);
		}
		throw new RspecParseException(e.getLocation(), "Did not encounter end element for Pipe");
	}
	
	
	/**
	 * Expects a barrier segment written as an element with attributes and no content. It returns a
	 * new segment built from the required order number and the optional tag.
	 */
	public ExperimentBarrierSegment parseExperimentBarrierSegment(Location location, XMLEventReader eventReader) throws RspecParseException {
		// This empty default is returned only on the early exit below.
		ExperimentBarrierSegment res = new ExperimentBarrierSegment();
		try {
			XMLEvent e;
			
			e = eventReader.nextEvent();
			assert (e.isStartElement());
			StartElement startElement = e.asStartElement();
			assert (startElement.getName().equals(Q_JFEDCOMMAND_EXP_BARRIER_SEG));
			
			Attribute orderNumberAtt = startElement.getAttributeByName(Q_ATT_ORDER_NUMBER);
			if (orderNumberAtt == null)
				throw new RspecParseException(startElement.getLocation(), "OrderNumber is a required attribute");
			int orderNumber = Integer.parseInt(orderNumberAtt.getValue());
			String tag = null;
			Attribute tagAtt = startElement.getAttributeByName(Q_ATT_TAG);
			if (tagAtt != null) {
				tag = tagAtt.getValue();
			}
			
			if (!eventReader.hasNext())
				// should not happen, empty element as last is not allowed in XML!
				return res;
			
			e = eventReader.nextEvent();
			// The very next event must be the end tag. So <seg .../> and <seg ...></seg> pass, but
			// <seg ...> </seg> fails, because the space is a characters event.
			if (!e.isEndElement())
				throw new RspecParseException(location, "Unexpected content in ExperimentBarrierSegment");
			
			return new ExperimentBarrierSegment(tag, orderNumber);
		} catch (XMLStreamException e) {
			throw new RspecParseException(location, "Could not parse ExperimentBarrierSegment", e);
		}
	}
	
	public ExperimentCommand parseExperimentCommand(Location location, XMLEventReader eventReader) throws RspecParseException {
		try {
			XMLEvent e;
			
			e = eventReader.nextEvent();
			assert (e.isStartElement());
			StartElement startElement = e.asStartElement();
			// Either of the two element names is accepted, and the closing check below accepts the
			// same two.
			assert (startElement.getName().equals(Q_JFEDCOMMAND_EXP_COMMAND) || startElement.getName().equals(Q_JFEDCOMMAND_EXP_COMMAND_OLDERROR));
			
			// The order number comes from a different attribute name than the one a barrier
			// segment uses.
			Attribute orderNumberAtt = startElement.getAttributeByName(Q_ATT_BARRIER_SEGMENT_ORDER_NUMBER);
			if (orderNumberAtt == null)
				throw new RspecParseException(startElement.getLocation(), "OrderNumber is a required attribute");
			int orderNumber = Integer.parseInt(orderNumberAtt.getValue());
			String tag = null;
			Attribute tagAtt = startElement.getAttributeByName(Q_ATT_TAG);
			if (tagAtt != null) {
				tag = tagAtt.getValue();
			}
			String command = null;
			Timestamp duration = null;
			Timestamp startingTime = null;
			
			// getElementText and parseCommandTime consume through the child's text, so the loop
			// continues past it. Unknown children and non-element events are skipped without
			// logging. If a child appears twice, the later value wins.
			while (eventReader.hasNext()) {
				e = eventReader.nextEvent();
				
				if (e.isStartElement()) {
					if (e.asStartElement().getName().equals(Q_JFEDCOMMAND_COMMAND))
						command = eventReader.getElementText();
					if (e.asStartElement().getName().equals(Q_JFEDCOMMAND_DURATION))
						duration = parseCommandTime(e, eventReader);
					if (e.asStartElement().getName().equals(Q_JFEDCOMMAND_STARTING_TIME))
						startingTime = parseCommandTime(e, eventReader);
				} else if (e.isEndElement()) {
					// The end tags of duration and starting-time children also pass through here
					// and are skipped because their names do not match.
					if (e.asEndElement().getName().equals(Q_JFEDCOMMAND_EXP_COMMAND)
							|| e.asEndElement().getName().equals(Q_JFEDCOMMAND_EXP_COMMAND_OLDERROR))
						return new ExperimentCommand(tag, null, orderNumber, command, startingTime, duration);
				}
			}
		} catch (XMLStreamException e1) {
			throw new RspecParseException(location, "Could not parse ExperimentCommand", e1);
		}
		throw new RspecParseException(location, "Did not encounter end element for ExperimentCommand");
	}
	
	/**
	 * Scans forward for the first time element inside a duration or starting-time child and
	 * returns its text as a number. The parameter e is only the fallback for the error location
	 * when no event remains.
	 */
	private Timestamp parseCommandTime(XMLEvent e, XMLEventReader eventReader) throws XMLStreamException, RspecParseException {
		while (eventReader.hasNext()) {
			e = eventReader.nextEvent();
			// Example: <duration><time>2.5</time></duration> gives Timestamp(2.5). The reader then
			// sits after </time>, so </duration> is left for the caller's loop, which skips it.
			if (e.isStartElement() && e.asStartElement().getName().equals(Q_JFEDCOMMAND_TIME)) {
				try {
					return new Timestamp(Double.parseDouble(eventReader.getElementText()));
				} catch (NumberFormatException ex) {
					// This exception carries no location, unlike the other errors in this class.
					throw new RspecParseException("Expected a number as time", ex);
				}
			}
			// Any end tag seen before a time element, for example from an empty <duration/>, ends
			// the search with an error.
			if (e.isEndElement())
				throw new RspecParseException(e.getLocation(), "Could not find timestamp to parse");
		}
		//ended?
		throw new RspecParseException(e.getLocation(), "Could not find timestamp to parse");
	}
	
}
