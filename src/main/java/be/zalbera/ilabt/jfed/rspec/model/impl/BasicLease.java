/*
 * Holds one reservation lease as an unchanging value: a client id, a lease id and a validity
 * window, kept both as Date objects and as RFC 3339 text. The first constructor derives the text
 * from the dates. The second takes all six values from another Lease, so there the text and dates
 * stay exactly as the source gave them.
 */
package be.zalbera.ilabt.jfed.rspec.model.impl;

import be.zalbera.ilabt.jfed.rspec.model.Lease;
import be.zalbera.ilabt.jfed.util.RFC3339Util;

import java.util.Date;

/** A reservation lease (id, validity) as used by testbeds with advance reservation. */
public class BasicLease implements Lease {
    private final String clientId;
    private final String leaseId;
    private final Date validFrom;
    private final Date validUntil;
    /**
     * Either string is null exactly when it was built from a null date, or when the copied lease
     * gave null.
     */
    private final String validFromString;
    private final String validUntilString;

    public BasicLease(String clientId, String leaseId, Date validFrom, Date validUntil) {
        this.clientId = clientId;
        this.leaseId = leaseId;
        this.validFrom = validFrom;
        this.validUntil = validUntil;
        // Formatting once here lets the string getters return without reformatting; a null date
        // yields a null string and RFC3339Util is not called.
        this.validFromString = validFrom == null ? null : RFC3339Util.dateToRFC3339String(validFrom);
        this.validUntilString = validUntil == null ? null : RFC3339Util.dateToRFC3339String(validUntil);
    }

    public BasicLease(Lease orig) {
        this.clientId = orig.getClientId();
        this.leaseId = orig.getLeaseId();
        this.validFrom = orig.getValidFromDate();
        this.validUntil = orig.getValidUntilDate();
        // The strings are taken from orig rather than recomputed from the dates, so they keep the
        // source's own spelling of the times.
        this.validFromString = orig.getValidFromString();
        this.validUntilString = orig.getValidUntilString();
    }

    @Override public String getClientId() { return clientId; }
    @Override public String getLeaseId() { return leaseId; }
    @Override public Date getValidFromDate() { return validFrom; }
    @Override public Date getValidUntilDate() { return validUntil; }
    @Override public String getValidFromString() { return validFromString; }
    @Override public String getValidUntilString() { return validUntilString; }
}
