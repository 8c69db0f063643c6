package be.zalbera.jfed.gts_highlevel.model.helpers;

import be.zalbera.jfed.gts_highlevel.model.GtsXmlComposite;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlResource;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name= "resourceBases")
public class GtsResources {
    private List<GtsXmlResource> resources = new ArrayList<>();

    /**
     * Elements are mapped by name: resourceBase becomes GtsXmlResource and composite becomes
     * GtsXmlComposite. Both are kept in this one list. The list is empty when there are none.
     */
    @XmlElements({
            @XmlElement(name = "resourceBase", type = GtsXmlResource.class),
            @XmlElement(name = "composite", type = GtsXmlComposite.class)
    })
    public List<GtsXmlResource> getResources() {
        return resources;
    }

    public void setResources(List<GtsXmlResource> resources) {
        this.resources = resources;
    }
}
