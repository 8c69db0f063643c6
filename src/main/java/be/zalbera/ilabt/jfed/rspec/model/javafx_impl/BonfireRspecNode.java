/*
 * Adds an optional, observable BonfireNodeInfo to an FX rspec node and writes it as an extra XML
 * element when the node's rspec is serialised. The copy constructors carry the info over only when
 * the source node is itself a BonfireRspecNode. getExtraXml extends the parent's extra XML list
 * with a JAXB-marshalled element, and only does so while info is set.
 */
package be.zalbera.ilabt.jfed.rspec.model.javafx_impl;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.bonfire.BonfireNodeInfo;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BonfireRspecNode extends FXRspecNode {
    private static final Logger LOG = LogManager.getLogger();
    /**
     * Holds null when the node has no Bonfire info; bonfireNodeInfoProperty exposes it so JavaFX
     * listeners can react to changes.
     */
    private final ObjectProperty<BonfireNodeInfo> bonfireNodeInfo = new SimpleObjectProperty<>();

    /**
     * Create new node
     * @param modelRspec Rspec containing this object
     * @param id Client id
     */
    public BonfireRspecNode(FXModelRspec modelRspec, String id) {
        super(modelRspec, id);
    }

    /**
     * copy-constructor for copying into a new modelRspec
     * @param newModelRspec New Rspec where this object will have been added to
     * @param rspecNode fromCopy
     * @param interfaceCopyMethod interface copy method
     */
    public BonfireRspecNode(FXModelRspec newModelRspec, FXRspecNode rspecNode, RspecNode.InterfaceCopyMethod interfaceCopyMethod) {
        super(newModelRspec, rspecNode, interfaceCopyMethod);
        // A source that is a plain FXRspecNode leaves the property at its default null.
        if (rspecNode instanceof BonfireRspecNode) {
            BonfireRspecNode bonfireRspecNode = (BonfireRspecNode) rspecNode;
            if (bonfireRspecNode.bonfireNodeInfo.get()!=null)
                this.bonfireNodeInfo.set(new BonfireNodeInfo(bonfireRspecNode.bonfireNodeInfo.get()));
            else
                this.bonfireNodeInfo.set(null);
        }
    }

    /**
     * copy-constructor for copying into a new modelRspec
     * @param newModelRspec New Rspec where this object will have been added to
     * @param node to copy interfaces etc from
     */
    public BonfireRspecNode(FXModelRspec newModelRspec, FXRspecNode node) {
        // Delegates with InterfaceCopyMethod.NO_COPY.
        this(newModelRspec, node, RspecNode.InterfaceCopyMethod.NO_COPY);
    }


    public BonfireNodeInfo getBonfireNodeInfo() {
        return bonfireNodeInfo.get();
    }

    public void setBonfireNodeInfo(BonfireNodeInfo value) {
        bonfireNodeInfo.set(value);
    }

    public ObjectProperty<BonfireNodeInfo> bonfireNodeInfoProperty() {
        return bonfireNodeInfo;
    }


    @Override
    public List<ExtraXml> getExtraXml() {

        // Builds a new list from the parent's result so that adding the Bonfire entry does not
        // modify the list the parent returned.
        List<ExtraXml> res = new ArrayList<>(super.getExtraXml());

        if (bonfireNodeInfo.get()!=null) {
            res.add(new ExtraXml() {
                public void writeEvents(XMLEventWriter w) throws XMLStreamException {
                    // The info is read when writeEvents runs, not when getExtraXml was called, so
                    // a later setBonfireNodeInfo changes what gets written.
                    JAXBElement<BonfireNodeInfo> je = new JAXBElement<>(FXRspecFactory.Q_BONFIRE_NODE_INFO, BonfireNodeInfo.class, bonfireNodeInfo.get());
                    try {
                        JAXBContext jc = JAXBContext.newInstance(BonfireNodeInfo.class);
                        Marshaller marshaller = jc.createMarshaller();
                        // Fragment mode keeps the marshaller from emitting start and end document
                        // events, so the element nests inside the surrounding rspec stream.
                        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
                        marshaller.marshal(je, w);
                    } catch (JAXBException e) {
                        // Wrapped unchecked because writeEvents may only declare
                        // XMLStreamException.
                        throw new RuntimeException("error writing BonfireNodeInfo", e);
                    }
                }

                @Override
                public QName getStartElementName() {
                    // Matches the QName used for the element written above.
                    return FXRspecFactory.Q_BONFIRE_NODE_INFO;
                }

                public Location getLocation() {
                    // Returns null because the element is generated from the model and has no
                    // parse location.
                    return null;
                }
            });
        }

        return res;
    }

}
