/*
 * Keeps a compute resource's disk and nic children in one mixed list, so JAXB preserves their
 * relative order on reading and writing. The typed getters derive separate views by filtering that
 * list.
 */
package be.zalbera.ilabt.jfed.rspec.model.occi;

import be.zalbera.ilabt.jfed.rspec.parser.RspecXmlConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/** OCCI (BonFIRE) compute resource: its disks and network cards, in document order. */
@XmlRootElement(name = "compute", namespace = RspecXmlConstants.NS_OCCI)
@XmlAccessorType(XmlAccessType.FIELD)
public class Compute {
    /**
     * Each child element in NS_OCCI is mapped by its name to Disk or Nic, so after unmarshalling
     * the list holds instances of only those two classes, in document order.
     */
    @XmlElements({
            @XmlElement(name = "disk", namespace = RspecXmlConstants.NS_OCCI, type = Disk.class),
            @XmlElement(name = "nic", namespace = RspecXmlConstants.NS_OCCI, type = Nic.class)
    })
    private List<Object> content;

    /** The disk and nic children, in document order. */
    public List<Object> getContent() {
        // Created on first use, so callers always get the field's own list; anything they add to
        // it is marshalled.
        if (content == null)
            content = new ArrayList<>();
        return content;
    }

    /**
     * Returns a new list, so adding to it does not change content.
     */
    public List<Disk> getDisks() {
        return getContent().stream().filter(o -> o instanceof Disk).map(o -> (Disk) o).collect(Collectors.toList());
    }

    public List<Nic> getNics() {
        return getContent().stream().filter(o -> o instanceof Nic).map(o -> (Nic) o).collect(Collectors.toList());
    }
}
