package be.zalbera.jfed.gts_highlevel.model.helpers;

import be.zalbera.jfed.gts_highlevel.model.GtsXmlProject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This wraps a projects root element that holds repeated project elements. The list is empty when
 * there are none.
 */
@XmlRootElement(name = "projects")
public class GtsProjects {
    private List<GtsXmlProject> projects = new ArrayList<>();

    @XmlElement(name = "project")
    public List<GtsXmlProject> getProjects() {
        return projects;
    }

    public void setProjects(List<GtsXmlProject> projects) {
        this.projects = projects;
    }
}
