/*
 * Parses an XML string with StAX and builds one UserSpec for each user-ssh-keys element in the
 * document, in document order. call() opens an event reader and checks every event. Each matching
 * start element goes to parseJfedSshUserSshKeys, which reads events from the same shared reader up
 * to the matching end element, so call resumes scanning right after it. Failures are rethrown as
 * RspecParseException.
 */
package be.zalbera.ilabt.jfed.rspec.parser.extensions;

import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.rspec.parser.RspecParseException;
import be.zalbera.ilabt.jfed.rspec.parser.RspecXmlConstants;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserSpecParser implements Callable<List<UserSpec>> {
    private final static Logger LOG = LoggerFactory.getLogger(UserSpecParser.class);

    private final String input;

    public UserSpecParser(String input) {
        this.input = input;
    }

    @Override
    public List<UserSpec> call() throws Exception {
        XMLEventReader eventReader;

        try {
            XMLInputFactory xif = XMLInputFactory.newFactory();
            // Disabling external entities stops the parser from resolving external entity
            // references found in the input.
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            StreamSource xml = new StreamSource(new StringReader(input));
            eventReader = xif.createXMLEventReader(xml);

            XMLEvent e = eventReader.nextEvent();
            // These asserts only run when assertions are enabled; a failing one throws an
            // AssertionError, which the catch below wraps.
            assert (e.isStartDocument());
            assert(eventReader.hasNext());

            List<UserSpec> userSpecs = new ArrayList<>();
            while (eventReader.hasNext()) {
                e = eventReader.nextEvent();
                if (e.isStartElement() && Objects.equals(e.asStartElement().getName(), RspecXmlConstants.Q_JFEDSSH_USER_SSH_KEYS)) {
                    userSpecs.add(parseJfedSshUserSshKeys(e.asStartElement(), eventReader));
                }
            }

            return userSpecs;
        } catch (XMLStreamException e) {
            // XMLStreamException is caught first so that its parse location is kept; any other
            // failure is wrapped with a null location.
            throw new RspecParseException(e.getLocation(), "Problem parsing RSpec: " + e.getMessage(), e);
        } catch (AssertionError | Exception e) {
            throw new RspecParseException(null, "Problem parsing RSpec", e);
        }
    }

    public static UserSpec parseJfedSshUserSshKeys(StartElement startElement, XMLEventReader eventReader) throws XMLStreamException, RspecParseException {
        assert(Objects.equals(startElement.getName(), RspecXmlConstants.Q_JFEDSSH_USER_SSH_KEYS));

        Attribute attUser = startElement.getAttributeByName(RspecXmlConstants.Q_JFEDSSH_USER);
        // A missing user attribute is only logged, and the UserSpec is still built with a null
        // user.
        if (attUser == null)
            LOG.warn("Expected attribute user in user-ssh-keys, but got null");
        String user = (attUser != null ? attUser.getValue() : null);

        List<String> keys = new ArrayList<>();

        while (eventReader.hasNext()) {
            XMLEvent e = eventReader.nextEvent();
            if (e.isStartElement() && Objects.equals(e.asStartElement().getName(), RspecXmlConstants.Q_JFEDSSH_KEY)) {
                // The event right after a key start element must be text, so an empty key element
                // throws here. Adjacent character events are then joined, because a parser may
                // split one text node, e.g. "ssh-rsa AAA" and "B" become the single key "ssh-rsa
                // AAAB".
                e = eventReader.nextEvent();
                if (!e.isCharacters())
                    throw new RspecParseException(e.getLocation(), "Expected characters in sshkey");
                StringBuilder keyText = new StringBuilder(e.asCharacters().getData());
                while (eventReader.hasNext() && eventReader.peek().isCharacters())
                    keyText.append(eventReader.nextEvent().asCharacters().getData());
                keys.add(keyText.toString());
            }
            // Keys are matched by qualified name at any depth, and the loop stops at the first
            // user-ssh-keys end element.
            if (e.isEndElement() && Objects.equals(e.asEndElement().getName(), RspecXmlConstants.Q_JFEDSSH_USER_SSH_KEYS)) {
                return new UserSpec(
                        user,
                        keys
                );
            }
        }
        // Reached when the reader runs out before the user-ssh-keys end element appears.
        throw new RspecParseException(null, "Did not encounter end element for " + RspecXmlConstants.Q_JFEDSSH_USER_SSH_KEYS);
    }
}
