package be.zalbera.jfed.gts_highlevel.model.helpers;

import be.zalbera.jfed.gts_highlevel.model.GtsXmlType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This wraps a types root element that holds repeated type elements. The list is empty when there are
 * none.
 */
@XmlRootElement(name = "types")
public class GtsTypes {
    private List<GtsXmlType> types = new ArrayList<>();

    @XmlElement(name = "type")
    public List<GtsXmlType> getTypes() {
        return types;
    }

    public void setTypes(List<GtsXmlType> types) {
        this.types = types;
    }
}
