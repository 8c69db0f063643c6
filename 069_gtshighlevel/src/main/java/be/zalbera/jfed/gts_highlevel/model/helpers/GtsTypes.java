package be.zalbera.jfed.gts_highlevel.model.helpers;

import be.zalbera.jfed.gts_highlevel.model.GtsXmlType;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This wraps a types root element that holds repeated type elements. The list is null until it is
 * set.
 */
@XmlRootElement(name = "types")
public class GtsTypes {
    private List<GtsXmlType> types;

    @XmlElement(name = "type")
    public List<GtsXmlType> getTypes() {
        return types;
    }

    public void setTypes(List<GtsXmlType> types) {
        this.types = types;
    }
}
