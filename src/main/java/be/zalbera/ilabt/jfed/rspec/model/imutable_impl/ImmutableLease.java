/*
 * Snapshot of a lease: the constructor reads the lease id, the client id and the validity start
 * and end from another Lease, both as Date values and as strings, and the getters return them. No
 * setters are declared, so the fields are assigned only in the constructor.
 */
package be.zalbera.ilabt.jfed.rspec.model.imutable_impl;

import be.zalbera.ilabt.jfed.rspec.model.Lease;

import java.util.Date;

public class ImmutableLease implements Lease {

    private final String leaseId;
    private final String clientId;
    private final String validFromString;
    private final String validUntilString;
    private final Date validFromDate;
    private final Date validUntilDate;

    /**
     * The Date and String forms are copied independently, so neither is derived from the other
     * here; if the source has only one form set, the other is whatever its getter returns,
     * possibly null.
     */
    public ImmutableLease(Lease orig) {
        leaseId = orig.getLeaseId();
        clientId = orig.getClientId();
        validFromDate = orig.getValidFromDate();
        validUntilDate = orig.getValidUntilDate();
        validFromString = orig.getValidFromString();
        validUntilString = orig.getValidUntilString();
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public String getLeaseId() {
        return leaseId;
    }

    @Override
    public Date getValidFromDate() {
        return validFromDate;
    }

    @Override
    public Date getValidUntilDate() {
        return validUntilDate;
    }

    @Override
    public String getValidFromString() {
        return validFromString;
    }

    @Override
    public String getValidUntilString() {
        return validUntilString;
    }
}
