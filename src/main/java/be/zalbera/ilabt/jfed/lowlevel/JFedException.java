/*
 * Holds the server reply of a failed call, if there was one. Every constructor passes on to the
 * three-argument one, so the reply stays null unless it is given, and the getters then return null
 * instead of throwing.
 */
package be.zalbera.ilabt.jfed.lowlevel;

/**
 * A failed call to a testbed or another jFed service. When the server replied, the reply is kept.
 */
public class JFedException extends Exception {
    private final ApiCallReply<?> sfaReply;

    public JFedException(String message) {
        this(message, null, null);
    }

    public JFedException(String message, Throwable cause) {
        this(message, cause, null);
    }

    /**
     * Takes the cause's message as it is, not the cause's toString as Exception(Throwable) would,
     * and leaves the message null for a null cause.
     */
    public JFedException(Throwable cause) {
        this(cause == null ? null : cause.getMessage(), cause, null);
    }

    public JFedException(String message, ApiCallReply<?> sfaReply) {
        this(message, null, sfaReply);
    }

    public JFedException(String message, Throwable cause, ApiCallReply<?> sfaReply) {
        super(message, cause);
        this.sfaReply = sfaReply;
    }

    public ApiCallReply<?> getSfaReply() {
        return sfaReply;
    }

    /**
     * Returns the same single stored reply as getSfaReply.
     */
    public ApiCallReply<?> getXmlRpcReply() {
        return sfaReply;
    }

    public Object getXmlRpcResult() {
        return sfaReply == null ? null : sfaReply.getRawResult();
    }

    public GeniResponseCode getGeniResponseCode() {
        return sfaReply == null ? null : sfaReply.getGeniResponseCode();
    }
}
