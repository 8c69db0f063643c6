package be.zalbera.jfed.gts_highlevel.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A type defined in a project: its name and the DSL script that defines it.
 */
@XmlRootElement(name = "type")
public class GtsXmlType {
    private String name;
    private String script;

    public GtsXmlType() {
    }

    public GtsXmlType(String name) {
        this.name = name;
    }

    @XmlElement
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlElement
    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }
}
