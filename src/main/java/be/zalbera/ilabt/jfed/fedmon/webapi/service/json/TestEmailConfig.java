/*
 * Holds the email notification settings that are read from and written to JSON: recipient and
 * alternate address lists, a list of triggers, and optional sending limits. Jackson builds
 * instances through the annotated constructor, and the metadata annotation ties the class to
 * TestEmailConfigBuilder, which is how other code creates or edits one. A trigger is identified by
 * its required status together with its onlyForFirst and negation flags, with null flags counted
 * as false; getTrigger looks triggers up by that key. Every toString renders the object as
 * pretty-printed JSON.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({"@context"})
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "testemailconfig"
        , builderClass = TestEmailConfigBuilder.class
        , uriType = JsonLdObjectsMetaData.UriType.NONE
        , idType = JsonLdObjectsMetaData.IdType.NONE
)
public class TestEmailConfig extends BasicLdObject {
    private static final Logger LOG = LoggerFactory.getLogger(TestEmailConfig.class);

    // Jackson writes a constant by its name, such as "WARNING", and reads it back through
    // forValue, which ignores case, so written values read back unchanged.
    public enum TestResultStatus {
        SUCCESS("Success"),
        WARNING("Warning"),
        FAILURE("Failure");

        @Nonnull
        private final String name;

        TestResultStatus(@Nonnull String name) {
            this.name = name;
        }

        /**
         * Return true or false if the name matches, ignoring case
         */
        public boolean nameMatches(@Nonnull String name) {
            return this.name.equalsIgnoreCase(name);
        }

        /**
         * Jackson calls this for incoming status strings: null gives null, "warning" or "Warning"
         * both give WARNING, and an unknown string throws IllegalArgumentException, which makes
         * reading the whole config fail.
         */
        @JsonCreator
        public static TestResultStatus forValue(String name) {
            if (name == null) {
                return null;
            }
            for (TestResultStatus v : values())
                if (v.nameMatches(name))
                    return v;
            throw new IllegalArgumentException("\"" + name + "\" is a bad value for TestResultStatus");
        }
    }

    // Two optional caps, each of which may be null and is then left out of the JSON; the class has
    // no setters, so the builder changes a cap by creating a new instance.
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public static class Limits {
        private final Integer maxPerDay;
        private final Integer maxPerHour;

        public Limits(@Nullable @JsonProperty("maxPerDay") Integer maxPerDay, @Nullable @JsonProperty("maxPerHour") Integer maxPerHour) {
            this.maxPerDay = maxPerDay;
            this.maxPerHour = maxPerHour;
        }

        @Nullable
        @JsonProperty
        public Integer getMaxPerDay() {
            return maxPerDay;
        }

        @Nullable
        @JsonProperty
        public Integer getMaxPerHour() {
            return maxPerHour;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Limits)) return false;

            Limits limits = (Limits) o;

            // Null-safe field comparison: two nulls are equal, while a null and a value are not.
            if (maxPerDay != null ? !maxPerDay.equals(limits.maxPerDay) : limits.maxPerDay != null) return false;
            return maxPerHour != null ? maxPerHour.equals(limits.maxPerHour) : limits.maxPerHour == null;

        }

        @Override
        public int hashCode() {
            int result = maxPerDay != null ? maxPerDay.hashCode() : 0;
            result = 31 * result + (maxPerHour != null ? maxPerHour.hashCode() : 0);
            return result;
        }

        /**
         * Creates a fresh ObjectMapper on each call; a serialization error is logged and returned
         * as text instead of being thrown.
         */
        @Override
        public String toString() {
            final ObjectMapper mapper = new ObjectMapper();

            try {
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
            } catch (JsonProcessingException e) {
                LOG.error("Exception converting Limits to JSON", e);
                return "Exception converting Limits to JSON: " + e.getMessage();
            }
        }
    }

    // A rule for sending mail on a test result; only requiredStatus is marked non-null, and every
    // other field may be null and is then omitted from the JSON.
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public static class Trigger {
        @Nonnull
        private final TestResultStatus requiredStatus;
        private final Boolean onlyForFirst;
        private final Boolean negation;
        private final String repeatCron;
        private final String subject;
        private final String body;

        @JsonCreator
        public Trigger(@Nonnull @JsonProperty("requiredStatus") TestResultStatus requiredStatus, @Nullable @JsonProperty("onlyForFirst") Boolean onlyForFirst, @Nullable @JsonProperty("negation") Boolean negation, @Nullable @JsonProperty("repeatCron") String repeatCron, @Nullable @JsonProperty("subject") String subject, @Nullable @JsonProperty("body") String body) {
            this.requiredStatus = requiredStatus;
            this.onlyForFirst = onlyForFirst;
            this.negation = negation;
            this.repeatCron = repeatCron;
            this.subject = subject;
            this.body = body;
        }

        @Nonnull
        @JsonProperty
        public TestResultStatus getRequiredStatus() {
            return requiredStatus;
        }

        @Nullable
        @JsonProperty
        public Boolean getOnlyForFirst() {
            return onlyForFirst;
        }

        @Nullable
        @JsonProperty
        public String getRepeatCron() {
            return repeatCron;
        }

        @JsonIgnore
        public boolean getOnlyForFirstOrDefault() {
            return onlyForFirst == null ? false : onlyForFirst;
        }

        @Nullable
        @JsonProperty
        public Boolean getNegation() {
            return negation;
        }

        /**
         * Same null-as-false rule as getOnlyForFirstOrDefault; lookups and removals compare flags
         * through these two methods.
         */
        @JsonIgnore
        public boolean getNegationOrDefault() {
            return negation == null ? false : negation;
        }

        @Nullable
        @JsonProperty
        public String getSubject() {
            return subject;
        }

        @Nullable
        @JsonProperty
        public String getBody() {
            return body;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Trigger)) return false;

            Trigger trigger = (Trigger) o;

            // Here flags are compared as raw Booleans, so a trigger with negation null is not
            // equal to one with negation false, even though getTrigger treats both as the same
            // key.
            if (requiredStatus != trigger.requiredStatus) return false;
            if (onlyForFirst != null ? !onlyForFirst.equals(trigger.onlyForFirst) : trigger.onlyForFirst != null) return false;
            if ((negation != null ? !negation.equals(trigger.negation) : trigger.negation != null)) return false;
            if (repeatCron != null ? !repeatCron.equals(trigger.repeatCron) : trigger.repeatCron != null) return false;
            if (subject != null ? !subject.equals(trigger.subject) : trigger.subject != null) return false;
            return body != null ? body.equals(trigger.body) : trigger.body == null;

        }

        @Override
        public int hashCode() {
            // The null check matches equals, so the two stay consistent and a Trigger can serve as
            // a hash key or be found by List.removeAll.
            int result = requiredStatus != null ? requiredStatus.hashCode() : 0;
            result = 31 * result + (onlyForFirst != null ? onlyForFirst.hashCode() : 0);
            result = 31 * result + (negation != null ? negation.hashCode() : 0);
            result = 31 * result + (repeatCron != null ? repeatCron.hashCode() : 0);
            result = 31 * result + (subject != null ? subject.hashCode() : 0);
            result = 31 * result + (body != null ? body.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            final ObjectMapper mapper = new ObjectMapper();

            try {
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
            } catch (JsonProcessingException e) {
                LOG.error("Exception converting Trigger to JSON", e);
                return "Exception converting Trigger to JSON: " + e.getMessage();
            }
        }
    }

    private final List<String> addresses;
    private final List<String> altAddresses;
    private final List<Trigger> triggers;
    private final Limits limits;

    // Package-private: only Jackson and classes in this package, such as the builder's create, can
    // call it. Non-null lists are wrapped in unmodifiable views, so callers of the getters cannot
    // change them.
    @JsonCreator
    TestEmailConfig(@Nullable @JsonProperty("addresses") List<String> addresses, @Nullable @JsonProperty("altAddresses") List<String> altAddresses, @Nullable @JsonProperty("triggers") List<Trigger> triggers, @Nullable @JsonProperty("limits") Limits limits) {
        this.addresses = addresses == null ? null : Collections.unmodifiableList(addresses);
        this.altAddresses = altAddresses == null ? null : Collections.unmodifiableList(altAddresses);
        this.triggers = triggers == null ? null : Collections.unmodifiableList(triggers);
        this.limits = limits;
    }

    @Nullable
    @JsonProperty
    public List<String> getAddresses() {
        return addresses;
    }

    @Nullable
    @JsonProperty
    public List<String> getAltAddresses() {
        return altAddresses;
    }

    @Nullable
    @JsonProperty
    public List<Trigger> getTriggers() {
        return triggers;
    }

    @Nullable
    @JsonProperty
    public Limits getLimits() {
        return limits;
    }

    // Returns the first trigger whose status equals requiredStatus and whose defaulted flags equal
    // the arguments, or null if there are no triggers or none match. For example, a stored trigger
    // with onlyForFirst null and negation true is found by (FAILURE, false, true).
    @JsonIgnore
    public Trigger getTrigger(@Nonnull TestResultStatus requiredStatus, boolean onlyForFirst, boolean negation) {
        if (triggers == null)
            return null;
        for (Trigger existingTrigger : triggers) {
            if (existingTrigger.getRequiredStatus() != null && existingTrigger.getRequiredStatus().equals(requiredStatus)
                    && (existingTrigger.getOnlyForFirstOrDefault() == onlyForFirst)
                    && (existingTrigger.getNegationOrDefault() == negation)) {
                return existingTrigger;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TestEmailConfig)) return false;

        TestEmailConfig that = (TestEmailConfig) o;

        // Lists compare element by element in order, so the same triggers in a different order
        // make two configs unequal.
        if (addresses != null ? !addresses.equals(that.addresses) : that.addresses != null) return false;
        if (altAddresses != null ? !altAddresses.equals(that.altAddresses) : that.altAddresses != null) return false;
        if (triggers != null ? !triggers.equals(that.triggers) : that.triggers != null) return false;
        return limits != null ? limits.equals(that.limits) : that.limits == null;

    }

    @Override
    public int hashCode() {
        int result = addresses != null ? addresses.hashCode() : 0;
        result = 31 * result + (altAddresses != null ? altAddresses.hashCode() : 0);
        result = 31 * result + (triggers != null ? triggers.hashCode() : 0);
        result = 31 * result + (limits != null ? limits.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final ObjectMapper mapper = new ObjectMapper();

        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting TestEmailConfig to JSON", e);
            return "Exception converting TestEmailConfig to JSON: " + e.getMessage();
        }
    }
}
