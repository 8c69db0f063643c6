/*
 * JAXB bean for a GTS user holding only its login, read and written as a login element inside a
 * user root.
 */
package be.zalbera.jfed.gts_highlevel.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A GTS user, known by its login.
 */
@XmlRootElement(name = "user")
public class GtsXmlUser {
    private String login;

    @XmlElement
    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }
}
