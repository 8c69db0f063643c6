package be.zalbera.jfed.gts_highlevel.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An infrastructure (resource control agent) of GTS, known by its provider id.
 */
@XmlRootElement(name = "infrastructure")
public class GtsInfrastructure {
    private String providerId;

    @XmlElement
    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }
}
