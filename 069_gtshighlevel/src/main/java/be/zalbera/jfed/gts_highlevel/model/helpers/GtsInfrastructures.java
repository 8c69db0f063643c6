package be.zalbera.jfed.gts_highlevel.model.helpers;

import be.zalbera.jfed.gts_highlevel.model.GtsInfrastructure;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This wraps an infrastructures root element that holds repeated infrastructure elements. The list
 * is null until it is set.
 */
@XmlRootElement(name= "infrastructures")
public class GtsInfrastructures {
    private List<GtsInfrastructure> infrastructures;

    @XmlElement(name = "infrastructure")
    public List<GtsInfrastructure> getInfrastructures() {
        return infrastructures;
    }

    public void setInfrastructures(List<GtsInfrastructure> infrastructures) {
        this.infrastructures = infrastructures;
    }
}
