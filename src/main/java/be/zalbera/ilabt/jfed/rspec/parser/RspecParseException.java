/*
 * Exception whose message gains the line and column of the StAX Location given to it. The
 * constructor without a location passes null, which leaves the message unchanged.
 */
package be.zalbera.ilabt.jfed.rspec.parser;

import javax.xml.stream.Location;

/** An RSpec could not be parsed; carries the place in the XML where it went wrong, when known. */
public class RspecParseException extends Exception {
    private final Location staxLocation;

    public RspecParseException(Location location, String message) {
        super(message);
        this.staxLocation = location;
    }

    public RspecParseException(Location location, String message, Throwable cause) {
        super(message, cause);
        this.staxLocation = location;
    }

    public RspecParseException(String message, Throwable cause) {
        this(null, message, cause);
    }

    public Location getStaxLocation() {
        return staxLocation;
    }

    @Override
    public String getMessage() {
        return staxLocation == null ? super.getMessage() : super.getMessage() + " (at " + locationToString(staxLocation) + ")";
    }

    /**
     * Static so that callers can format any Location; null gives "unknown location".
     */
    public static String locationToString(Location location) {
        if (location == null)
            return "unknown location";
        return "line " + location.getLineNumber() + " column " + location.getColumnNumber();
    }
}
