package be.zalbera.jfed.gts_highlevel.model.helpers;

import be.zalbera.jfed.gts_highlevel.model.GtsXmlUser;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This wraps a users root element that holds repeated user elements. The list is empty when there are
 * none.
 */
@XmlRootElement(name = "users")
public class GtsUsers {
    private List<GtsXmlUser> users = new ArrayList<>();

    @XmlElement(name = "user")
    public List<GtsXmlUser> getUsers() {
        return users;
    }

    public void setUsers(List<GtsXmlUser> users) {
        this.users = users;
    }
}
