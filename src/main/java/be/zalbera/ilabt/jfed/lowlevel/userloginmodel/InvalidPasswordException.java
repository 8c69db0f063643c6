package be.zalbera.ilabt.jfed.lowlevel.userloginmodel;

/**
 * The private key is encrypted and the password is missing or wrong.
 */
public class InvalidPasswordException extends InvalidLoginException {
    public InvalidPasswordException(String message) {
        super(message);
    }

    public InvalidPasswordException(String message, Throwable cause) {
        super(message, cause);
    }
}
