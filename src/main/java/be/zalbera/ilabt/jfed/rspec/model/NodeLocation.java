/*
 * Keeps a node's country, latitude and longitude as the strings read, without parsing the
 * coordinates, and compares locations by all three.
 */
package be.zalbera.ilabt.jfed.rspec.model;

import java.util.Objects;

/** The location element of a node. */
public class NodeLocation {
    private final String country;
    private final String latitude;
    private final String longitude;

    public NodeLocation(String country, String latitude, String longitude) {
        this.country = country;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getCountry() { return country; }
    public String getLatitude() { return latitude; }
    public String getLongitude() { return longitude; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NodeLocation)) return false;
        NodeLocation l = (NodeLocation) o;
        // The strings are compared as text, so "51.0" and "51.00" make different locations; null
        // matches null.
        return Objects.equals(country, l.country) && Objects.equals(latitude, l.latitude) && Objects.equals(longitude, l.longitude);
    }

    @Override
    public int hashCode() { return Objects.hash(country, latitude, longitude); }
}
