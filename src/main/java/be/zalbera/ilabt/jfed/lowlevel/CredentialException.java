package be.zalbera.ilabt.jfed.lowlevel;

/**
 * A credential that cannot be parsed or used.
 */
public class CredentialException extends Exception {
    public CredentialException(String message) {
        super(message);
    }

    public CredentialException(String message, Throwable cause) {
        super(message, cause);
    }
}
