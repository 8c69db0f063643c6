/*
 * Holds the href of an OCCI storage, mapped to an unqualified href attribute. JAXB instantiates it
 * through the no-argument constructor.
 */
package be.zalbera.ilabt.jfed.rspec.model.occi;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/** Reference to an OCCI storage resource. */
@XmlAccessorType(XmlAccessType.FIELD)
public class Storage {
    @XmlAttribute(name = "href")
    private String href;

    public Storage() {
    }

    public Storage(String href) {
        this.href = href;
    }

    public String getHref() {
        return href;
    }
}
