/*
 * Lists the numeric geni_code values as constants, each with a description. getByCode turns a
 * reply's number into a constant, and isSuccess and isBusy let callers test the outcome without
 * comparing numbers.
 */
package be.zalbera.ilabt.jfed.lowlevel.api;

import be.zalbera.ilabt.jfed.lowlevel.GeniResponseCode;

import javax.annotation.Nonnull;

/**
 * The geni_code values of the GENI AM API (and the Common Federation API, which uses the same
 * codes). Unknown numbers map to SERVER_REPLY_ERROR.
 */
public enum GeniAMResponseCode implements GeniResponseCode {
    GENIRESPONSE_SUCCESS(0, "Success"),
    GENIRESPONSE_BADARGS(1, "Bad Arguments: malformed"),
    GENIRESPONSE_ERROR(2, "Error (other)"),
    GENIRESPONSE_FORBIDDEN(3, "Operation Forbidden: eg supplied credentials do not provide sufficient privileges"),
    GENIRESPONSE_BADVERSION(4, "Bad Version"),
    GENIRESPONSE_SERVERERROR(5, "Server Error"),
    GENIRESPONSE_TOOBIG(6, "Too Big"),
    GENIRESPONSE_REFUSED(7, "Operation Refused"),
    GENIRESPONSE_TIMEDOUT(8, "Operation Timed Out"),
    GENIRESPONSE_DBERROR(9, "Database Error"),
    GENIRESPONSE_RPCERROR(10, "RPC Error"),
    GENIRESPONSE_UNAVAILABLE(11, "Unavailable (eg server in lockdown)"),
    GENIRESPONSE_SEARCHFAILED(12, "Search Failed (eg for slice)"),
    GENIRESPONSE_UNSUPPORTED(13, "Operation Unsupported"),
    GENIRESPONSE_BUSY(14, "Busy (resource, slice, or server); try again later"),
    GENIRESPONSE_EXPIRED(15, "Expired (eg slice)"),
    GENIRESPONSE_INPROGRESS(16, "In Progress"),
    GENIRESPONSE_ALREADYEXISTS(17, "Already Exists (eg slice)"),
    /**
     * Codes 18 to 23 have no constant, so getByCode maps them to SERVER_REPLY_ERROR.
     */
    GENIRESPONSE_VLAN_UNAVAILABLE(24, "VLAN tag(s) requested not available"),
    GENIRESPONSE_INSUFFICIENT_BANDWIDTH(25, "Requested bandwidth not available"),
    /**
     * This constant doubles as the fallback for unknown numbers. Its own code -1 also maps to it
     * directly.
     */
    SERVER_REPLY_ERROR(-1, "The reply of the server could not be understood");

    private final int code;
    private final String description;

    GeniAMResponseCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Nonnull
    public static GeniAMResponseCode getByCode(int code) {
        // Linear scan over values(), returning the first constant with that number. Codes are
        // distinct, so at most one can match.
        for (GeniAMResponseCode c : values())
            if (c.code == code)
                return c;
        // For example, getByCode(30) matches nothing and returns SERVER_REPLY_ERROR, so the method
        // never returns null.
        return SERVER_REPLY_ERROR;
    }

    @Override
    public boolean isSuccess() {
        // Only code 0 counts as success.
        return this == GENIRESPONSE_SUCCESS;
    }

    @Override
    public boolean isBusy() {
        // Only code 14 counts as busy.
        return this == GENIRESPONSE_BUSY;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
