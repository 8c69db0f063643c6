package be.zalbera.jfed.gts_highlevel.model.helpers;

import be.zalbera.jfed.gts_highlevel.model.GtsXmlReservation;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This wraps a reservations root element that holds repeated reservation elements. The list is
 * empty when there are none.
 */
@XmlRootElement(name = "reservations")
public class GtsReservations {
    private List<GtsXmlReservation> reservations = new ArrayList<>();

    @XmlElement(name = "reservation")
    public List<GtsXmlReservation> getReservations() {
        return reservations;
    }

    public void setReservations(List<GtsXmlReservation> reservations) {
        this.reservations = reservations;
    }
}
