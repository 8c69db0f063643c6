/*
 * Immutable geographic location that Jackson can read and write directly and that also converts to
 * and from a JSON string. The conversion uses one static ObjectMapper shared by every instance.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Objects;

/**
 * Geographic location of a server or organisation. Stored in the database as its JSON text
 * ({@link #encodeAsString()} / {@link #decodeFromString(String)}).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Location {
    /**
     * An ObjectMapper can be shared by threads once it is configured, and this one is never
     * reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String country;
    /**
     * Boxed so that a missing coordinate stays null and is left out of the JSON.
     */
    private final Double longitude;
    private final Double latitude;
    private final String address;

    @JsonCreator
    public Location(@JsonProperty("country") String country,
                    @JsonProperty("longitude") Double longitude,
                    @JsonProperty("latitude") Double latitude,
                    @JsonProperty("address") String address) {
        this.country = country;
        this.longitude = longitude;
        this.latitude = latitude;
        this.address = address;
    }

    @JsonProperty
    public String getCountry() { return country; }

    @JsonProperty
    public Double getLongitude() { return longitude; }

    @JsonProperty
    public Double getLatitude() { return latitude; }

    @JsonProperty
    public String getAddress() { return address; }

    /**
     * Null fields are omitted, so new Location("BE", null, null, null) encodes to
     * {"country":"BE"}; an IOException is rethrown unchecked.
     */
    public String encodeAsString() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (IOException e) {
            throw new RuntimeException("Cannot encode location", e);
        }
    }

    public static Location decodeFromString(String encoded) {
        // Null, empty or whitespace-only text counts as no location and gives null rather than an
        // error.
        if (encoded == null || encoded.trim().isEmpty())
            return null;
        try {
            return MAPPER.readValue(encoded, Location.class);
        } catch (IOException e) {
            // Wrapped so that callers get an unchecked error that includes the rejected text.
            throw new IllegalArgumentException("Invalid location \"" + encoded + "\"", e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Location)) return false;
        Location l = (Location) o;
        // Double.equals treats NaN as equal to NaN and 0.0 as different from -0.0.
        return Objects.equals(country, l.country) && Objects.equals(longitude, l.longitude)
                && Objects.equals(latitude, l.latitude) && Objects.equals(address, l.address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(country, longitude, latitude, address);
    }

    @Override
    public String toString() {
        // Returns the JSON text, so toString throws if encoding fails.
        return encodeAsString();
    }
}
