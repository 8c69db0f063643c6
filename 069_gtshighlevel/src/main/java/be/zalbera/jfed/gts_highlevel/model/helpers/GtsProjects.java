package be.zalbera.jfed.gts_highlevel.model.helpers;

import be.zalbera.jfed.gts_highlevel.model.GtsXmlProject;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This wraps a projects root element that holds repeated project elements. The list is null until
 * it is set.
 */
@XmlRootElement(name = "projects")
public class GtsProjects {
    private List<GtsXmlProject> projects;

    @XmlElement(name = "project")
    public List<GtsXmlProject> getProjects() {
        return projects;
    }

    public void setProjects(List<GtsXmlProject> projects) {
        this.projects = projects;
    }
}
