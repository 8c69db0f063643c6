/*
 * Read-only lease: client and lease ids, and a validity window as Date and as text.
 */
package be.zalbera.ilabt.jfed.rspec.model;

import java.util.Date;

public interface Lease {
    String getClientId();
    String getLeaseId();
    Date getValidFromDate();
    Date getValidUntilDate();
    String getValidFromString();
    String getValidUntilString();
}
