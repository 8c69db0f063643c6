/*
 * JAXB bean for a GTS project, written and read with its elements in the fixed order id, vpnUser,
 * vpnPassword, then one user element per login.
 */
package be.zalbera.jfed.gts_highlevel.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A GTS project: its id (name), the VPN account of its hosts and the logins of its users.
 */
@XmlRootElement(name = "project")
@XmlType(propOrder = {"id", "vpnUser", "vpnPassword", "userLogins"})
public class GtsXmlProject {
    private String id;
    private String vpnUser;
    private String vpnPassword;
    // Starts empty, so a project without users gives no user elements, and the getter returns a
    // list rather than null unless setUserLogins is given null.
    private List<String> userLogins = new ArrayList<>();

    @XmlElement
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @XmlElement
    public String getVpnUser() {
        return vpnUser;
    }

    public void setVpnUser(String vpnUser) {
        this.vpnUser = vpnUser;
    }

    @XmlElement
    public String getVpnPassword() {
        return vpnPassword;
    }

    public void setVpnPassword(String vpnPassword) {
        this.vpnPassword = vpnPassword;
    }

    // There is no wrapper annotation, so each login becomes its own repeated user element directly
    // inside the project.
    @XmlElement(name = "user")
    public List<String> getUserLogins() {
        return userLogins;
    }

    public void setUserLogins(List<String> userLogins) {
        this.userLogins = userLogins;
    }

    @Override
    public String toString() {
        // Leaves out vpnPassword, so logging a project does not show it.
        return "GtsXmlProject{id='" + id + "', vpnUser='" + vpnUser + "', users=" + userLogins + '}';
    }
}
