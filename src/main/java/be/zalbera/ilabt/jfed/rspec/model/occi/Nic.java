/*
 * Wraps the single Network a network card attaches to, mapped to one network child element in
 * NS_OCCI. JAXB creates it through the no-argument constructor.
 */
package be.zalbera.ilabt.jfed.rspec.model.occi;

import be.zalbera.ilabt.jfed.rspec.parser.RspecXmlConstants;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** OCCI network card of a compute resource, attached to one network. */
@XmlAccessorType(XmlAccessType.FIELD)
public class Nic {
    @XmlElement(name = "network", namespace = RspecXmlConstants.NS_OCCI)
    private Network network;

    public Nic() {
    }

    public Nic(Network network) {
        this.network = network;
    }

    /**
     * Null when the element had no network child.
     */
    public Network getNetwork() {
        return network;
    }
}
