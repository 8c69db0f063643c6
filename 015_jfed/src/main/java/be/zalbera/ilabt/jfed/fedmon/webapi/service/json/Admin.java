/*
 * Holds three nullable Boolean admin flags and an optional URI as a Jackson-mapped JSON object.
 * The flags are written under snake_case keys, the class name under @type and the URI under @id.
 * The no-arg constructor and the private @type setter serve reading JSON, while toString renders
 * the same JSON pretty-printed. Equality and hashing cover the three flags only.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Admin {
    private static final Logger LOG = LoggerFactory.getLogger(Admin.class);

    /**
     * Boxed Booleans, so each flag has three states: true, false or unset (null).
     */
    private Boolean useAltEmails;
    private Boolean disableEmails;
    private Boolean disableProdtests;
    private URI uri;

    public Admin() {
        //no-arg constructor (used by jackson)
    }

    public Admin(Boolean useAltEmails,
                  Boolean disableEmails,
                  Boolean disableProdtests
    ) {
        this.useAltEmails = useAltEmails;
        this.disableEmails = disableEmails;
        this.disableProdtests = disableProdtests;
    }

    @JsonProperty("use_alt_emails")
    public Boolean getUseAltEmails() {
        return useAltEmails;
    }

    @JsonProperty("disable_emails")
    public Boolean getDisableEmails() {
        return disableEmails;
    }

    @JsonProperty("disable_prod_tests")
    public Boolean getDisableProdtests() {
        return disableProdtests;
    }

    @JsonProperty("@type")
    public String getClassName() {
        return this.getClass().getSimpleName();
    }

    @JsonProperty("@type")
    private void setClassName(String className) {
        if (!this.getClass().getSimpleName().equals(className)) {
            throw new IllegalArgumentException("@type must be " + this.getClass().getSimpleName());
        }
    }

    @JsonProperty("@id")
    public URI getUri() {
        return uri;
    }

    /**
     * Not a constructor parameter, so the URI is set separately after construction.
     */
    public void setUri(URI uri) {
        this.uri = uri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Admin admin = (Admin) o;

        if (disableEmails != null ? !disableEmails.equals(admin.disableEmails) : admin.disableEmails != null) return false;
        if (disableProdtests != null ? !disableProdtests.equals(admin.disableProdtests) : admin.disableProdtests != null) return false;
        if (useAltEmails != null ? !useAltEmails.equals(admin.useAltEmails) : admin.useAltEmails != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = useAltEmails != null ? useAltEmails.hashCode() : 0;
        result = 31 * result + (disableEmails != null ? disableEmails.hashCode() : 0);
        result = 31 * result + (disableProdtests != null ? disableProdtests.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // A new ObjectMapper is made on each call. A serialization error is logged and turned into
        // a message string, so toString never throws JsonProcessingException.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Admin Info to JSON", e);
            return "Exception converting Admin Info to JSON: " + e.getMessage();
        }
    }
}
