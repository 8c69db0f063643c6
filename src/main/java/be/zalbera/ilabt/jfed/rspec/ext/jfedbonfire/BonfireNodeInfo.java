package be.zalbera.ilabt.jfed.rspec.ext.jfedbonfire;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/** Extra settings of a BonFIRE node (instance type and location), stored in the node as a JAXB element. */
@XmlRootElement(name = "node_info")
@XmlAccessorType(XmlAccessType.FIELD)
public class BonfireNodeInfo {
    @XmlAttribute(name = "instance_type")
    private String instanceType;
    @XmlAttribute(name = "location")
    private String location;

    public BonfireNodeInfo() {
    }

    public BonfireNodeInfo(BonfireNodeInfo orig) {
        this.instanceType = orig.instanceType;
        this.location = orig.location;
    }

    public String getInstanceType() { return instanceType; }
    public void setInstanceType(String instanceType) { this.instanceType = instanceType; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
}
