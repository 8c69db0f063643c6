package be.zalbera.ilabt.jfed.bugreport;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.AbstractWebApiConfiguration;

/**
 * Access enum to specify which type of user is logged in.
 */
public enum JFedBugReportAccess implements AbstractWebApiConfiguration.AccessEnum {
    READ,
    /// Can do anything
    ADMIN;

    @Override
    public String getName() {
        // Enum toString gives the constant name, so ADMIN reports "ADMIN".
        return  toString();
    }
}
