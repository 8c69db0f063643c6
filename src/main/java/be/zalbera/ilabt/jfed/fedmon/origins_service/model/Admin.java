/*
 * Maps the server's admin flags for alternate e-mails, disabling e-mails and disabling production
 * tests, read from snake_case JSON keys through Gson. The getters return plain booleans and turn a
 * null field into a fixed fallback with a warning.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.model;

import com.google.gson.annotations.SerializedName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple class to parse Jsons sent by the server.
 */
public class Admin {

    private final static Logger LOG = LoggerFactory.getLogger(Admin.class);

    /**
     * An absent key keeps the initializer value, while an explicit JSON null overwrites it with
     * null, which is the case the getters guard against.
     */
    @SerializedName("use_alt_emails")
    private Boolean useAltEmails = true;
    @SerializedName("disable_emails")
    private Boolean disableEmails = false;
    @SerializedName("disable_prod_tests")
    private Boolean disableProdtests = false;

    public boolean getUseAltEmails() {
        if (useAltEmails == null) {
            LOG.warn("useAltEmails == null");
            return true;
        }
        return useAltEmails;
    }

    public boolean getDisableEmails() {
        if (disableEmails == null) {
            LOG.warn("disableEmails == null");
            return false;
        }
        return disableEmails;
    }

    /**
     * A null value reads as true, so production tests count as disabled in that case.
     */
    public boolean getDisableProdtests() {
        if (disableProdtests == null) {
            LOG.warn("disableProdtests == null");
            return true;
        }
        return disableProdtests;
    }

    @Override
    public String toString() {
        return "Admin{" +
                "useAltEmails=" + useAltEmails +
                ", disableEmails=" + disableEmails +
                ", disableProdtests=" + disableProdtests +
                '}';
    }
}
