package be.zalbera.ilabt.jfed.lowlevel.userloginmodel;

/**
 * The given login information does not give a usable user (no key, no certificate, no user URN, ...).
 */
public class InvalidLoginException extends Exception {
    public InvalidLoginException(String message) {
        super(message);
    }

    public InvalidLoginException(String message, Throwable cause) {
        super(message, cause);
    }
}
