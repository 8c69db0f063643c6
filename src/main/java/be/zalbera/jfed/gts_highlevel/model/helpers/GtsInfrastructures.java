package be.zalbera.jfed.gts_highlevel.model.helpers;

import be.zalbera.jfed.gts_highlevel.model.GtsInfrastructure;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This wraps an infrastructures root element that holds repeated infrastructure elements. The list
 * is empty when there are none.
 */
@XmlRootElement(name= "infrastructures")
public class GtsInfrastructures {
    private List<GtsInfrastructure> infrastructures = new ArrayList<>();

    @XmlElement(name = "infrastructure")
    public List<GtsInfrastructure> getInfrastructures() {
        return infrastructures;
    }

    public void setInfrastructures(List<GtsInfrastructure> infrastructures) {
        this.infrastructures = infrastructures;
    }
}
