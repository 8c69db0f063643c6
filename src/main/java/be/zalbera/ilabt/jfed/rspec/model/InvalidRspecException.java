package be.zalbera.ilabt.jfed.rspec.model;

/** Thrown when an RSpec is not valid for what the caller wants to do with it. */
public class InvalidRspecException extends Exception {
    public InvalidRspecException(String message) { super(message); }
    public InvalidRspecException(String message, Throwable cause) { super(message, cause); }
}
