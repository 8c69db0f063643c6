/*
 * Checked exception for GTS operations that can carry the REST reply involved in the failure. Each
 * constructor mirrors one of Exception's and either stores the given reply or sets it to null.
 * getMessage and getLocalizedMessage append the reply's string form when a reply is present, so
 * logs and displayed errors include the server response.
 */
package be.zalbera.jfed.gts_highlevel.controller;

import be.zalbera.ilabt.jfed.lowlevel.api.RestApi;

public class GtsException extends Exception {
    /**
     * Null whenever the exception was built with one of the constructors that take no reply.
     */
    private final RestApi.RestReply<String> reply;

    public GtsException(RestApi.RestReply<String> reply) {
        super();
        this.reply = reply;
    }

    public GtsException(String message, RestApi.RestReply<String> reply) {
        super(message);
        this.reply = reply;
    }

    public GtsException(String message, Throwable cause, RestApi.RestReply<String> reply) {
        super(message, cause);
        this.reply = reply;
    }

    public GtsException(Throwable cause, RestApi.RestReply<String> reply) {
        super(cause);
        this.reply = reply;
    }

    public GtsException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace, RestApi.RestReply<String> reply) {
        super(message, cause, enableSuppression, writableStackTrace);
        this.reply = reply;
    }

    public GtsException() {
        super();
        this.reply = null;
    }

    public GtsException(String message) {
        super(message);
        this.reply = null;
    }

    public GtsException(String message, Throwable cause) {
        super(message, cause);
        this.reply = null;
    }

    public GtsException(Throwable cause) {
        super(cause);
        this.reply = null;
    }

    public GtsException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
        this.reply = null;
    }

    public RestApi.RestReply<String> getReply() {
        return reply;
    }

    @Override
    public String getMessage() {
        // With a null base message and a reply present, string concatenation yields "null - reply:
        // ..." rather than throwing.
        String result = super.getMessage();
        if (reply != null)
            result += " - reply: " + reply;
        return result;
    }

    @Override
    public String getLocalizedMessage() {
        // Same suffix as getMessage, so both message forms stay consistent.
        String result = super.getLocalizedMessage();
        if (reply != null)
            result += " - reply: " + reply;
        return result;
    }
}
