/*
 * Mutable builder for TestEmailConfig. It starts empty, from an existing config, or from a
 * JSON-like map. It keeps its own ArrayList copies so that lists can be changed one item at a
 * time. setTrigger replaces any trigger with the same status and flag key, fillInDefaults copies
 * only the fields that are still null from a fallback config, and create passes the current state
 * to the package-private constructor.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObjectBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = TestEmailConfig.class)
public class TestEmailConfigBuilder extends BasicLdObjectBuilder<TestEmailConfig> {

    private List<String> addresses;
    private List<String> altAddresses;
    private List<TestEmailConfig.Trigger> triggers;
    private TestEmailConfig.Limits limits;

    /**
     * Dropwizard's preconfigured mapper, used only by the Map constructor to turn the map into a
     * config.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    public TestEmailConfigBuilder() {
    }

    /**
     * The config's lists are unmodifiable, so they are copied into ArrayLists that later add and
     * remove calls can change; Limits and Trigger instances are shared because neither has
     * setters.
     */
    public TestEmailConfigBuilder(TestEmailConfig orig) {
        super(orig);
        this.addresses = orig.getAddresses() == null ? null : new ArrayList<>(orig.getAddresses());
        this.altAddresses = orig.getAltAddresses() == null ? null : new ArrayList<>(orig.getAltAddresses());
        this.triggers = orig.getTriggers() == null ? null : new ArrayList<>(orig.getTriggers());
        this.limits = orig.getLimits();
    }

    /**
     * Converts the map to a JSON string and reads it back as a TestEmailConfig, so the same rules
     * apply as for any incoming JSON; a bad status string or mismatched field types cause an
     * IOException.
     */
    public TestEmailConfigBuilder(Map jsonMap) throws IOException {
        this(MAPPER.readValue(MAPPER.writer().writeValueAsString(jsonMap), TestEmailConfig.class));
    }

    public TestEmailConfigBuilder setAddresses(List<String> addresses) {
        this.addresses = addresses == null ? null : new ArrayList<>(addresses);
        return this;
    }

    /**
     * Creates the list on first use; duplicate addresses are appended rather than ignored.
     */
    public TestEmailConfigBuilder addAddress(String address) {
        if (this.addresses == null) {
            this.addresses = new ArrayList<>();
        }
        this.addresses.add(address);
        return this;
    }

    public TestEmailConfigBuilder setAltAddresses(List<String> altAddresses) {
        this.altAddresses = altAddresses == null ? null : new ArrayList<>(altAddresses);
        return this;
    }

    public TestEmailConfigBuilder addAltAddress(String address) {
        if (this.altAddresses == null) {
            this.altAddresses = new ArrayList<>();
        }
        this.altAddresses.add(address);
        return this;
    }

    public TestEmailConfigBuilder setTriggers(@Nullable List<TestEmailConfig.Trigger> triggers) {
        this.triggers = triggers == null ? null : new ArrayList<>(triggers);
        return this;
    }

    /**
     * Removes every trigger whose key matches, not only the first. Matches are collected first and
     * removed afterwards, because removing from a list during a for-each loop over it throws
     * ConcurrentModificationException.
     */
    public TestEmailConfigBuilder removeTrigger(@Nonnull TestEmailConfig.TestResultStatus requiredStatus, boolean onlyForFirst, boolean negation) {
        if (this.triggers == null)
            return this;

        List<TestEmailConfig.Trigger> toRemove = new ArrayList<>();
        for(TestEmailConfig.Trigger trig : this.triggers) {
            assert trig.getRequiredStatus() != null;
            if (trig.getOnlyForFirstOrDefault() == onlyForFirst
                    && trig.getNegationOrDefault() == negation
                    && trig.getRequiredStatus().equals(requiredStatus)) {
                toRemove.add(trig);
            }
        }
        this.triggers.removeAll(toRemove);
        return this;
    }

    public TestEmailConfigBuilder removeTrigger(@Nonnull TestEmailConfig.Trigger trigger) {
        // Compares by the defaulted flags, so passing a trigger with null flags removes triggers
        // stored with false flags.
        return removeTrigger(trigger.getRequiredStatus(), trigger.getOnlyForFirstOrDefault(), trigger.getNegationOrDefault());
    }

    /**
     * Any trigger with the same key is removed first and the new one is appended, so after the
     * call it is the only trigger with that key and it sits at the end of the list.
     */
    public TestEmailConfigBuilder setTrigger(@Nonnull TestEmailConfig.Trigger trigger) {
        if (this.triggers == null) {
            this.triggers = new ArrayList<>();
        } else {
            assert trigger.getRequiredStatus() != null;
            removeTrigger(trigger.getRequiredStatus(), trigger.getOnlyForFirstOrDefault(), trigger.getNegationOrDefault());
        }
        this.triggers.add(trigger);
        return this;
    }

    public TestEmailConfigBuilder setTrigger(@Nonnull TestEmailConfig.TestResultStatus requiredStatus, boolean onlyForFirst, boolean negation, @Nullable String repeatCron, @Nullable String subject, @Nullable String body) {
        if (this.triggers == null) {
            this.triggers = new ArrayList<>();
        } else {
            removeTrigger(requiredStatus, onlyForFirst, negation);
        }
        // The boolean arguments are autoboxed, so triggers created here always store explicit true
        // or false flags and never null.
        this.triggers.add(new TestEmailConfig.Trigger(requiredStatus, onlyForFirst, negation, repeatCron, subject, body));
        return this;
    }

    public TestEmailConfigBuilder setLimits(TestEmailConfig.Limits limits) {
        this.limits = limits;
        return this;
    }

    public TestEmailConfigBuilder setLimits(Integer maxPerDay, Integer maxPerHour) {
        this.limits = new TestEmailConfig.Limits(maxPerDay, maxPerHour);
        return this;
    }

    public TestEmailConfigBuilder setLimitMaxPerDay(Integer maxPerDay) {
        if (this.limits == null) {
            this.limits = new TestEmailConfig.Limits(maxPerDay, null);
        } else {
            // Limits cannot be changed in place, so a new instance keeps the existing hourly cap;
            // setLimitMaxPerHour mirrors this for the daily cap.
            this.limits = new TestEmailConfig.Limits(maxPerDay, this.limits.getMaxPerHour());
        }
        return this;
    }

    public TestEmailConfigBuilder setLimitMaxPerHour(Integer maxPerHour) {
        if (this.limits == null) {
            this.limits = new TestEmailConfig.Limits(null, maxPerHour);
        } else {
            this.limits = new TestEmailConfig.Limits(this.limits.getMaxPerDay(), maxPerHour);
        }
        return this;
    }

    /**
     * Fills only fields that are still null: an empty list counts as set and is kept. The setters
     * copy the fallback's lists, and a null fallback changes nothing.
     */
    public TestEmailConfigBuilder fillInDefaults(@Nullable TestEmailConfig fallbackDefault) {
        if (fallbackDefault != null) {
            if (this.getAddresses() == null) {
                this.setAddresses(fallbackDefault.getAddresses());
            }
            if (this.getAltAddresses()== null) {
                this.setAltAddresses(fallbackDefault.getAltAddresses());
            }
            if (this.getTriggers() == null) {
                this.setTriggers(fallbackDefault.getTriggers());
            }
            if (this.getLimits()== null) {
                this.setLimits(fallbackDefault.getLimits());
            }
        }
        return this;
    }

    @Override
    public TestEmailConfig create() {
        return new TestEmailConfig(addresses, altAddresses, triggers, limits);
    }

    /**
     * These getters return the builder's own lists, so changes made through them go into the next
     * create.
     */
    public List<String> getAddresses() {
        return addresses;
    }

    public List<String> getAltAddresses() {
        return altAddresses;
    }

    public List<TestEmailConfig.Trigger> getTriggers() {
        return triggers;
    }

    public TestEmailConfig.Limits getLimits() {
        return limits;
    }

    /**
     * Same lookup as TestEmailConfig.getTrigger, run on the builder's current list: first match on
     * status and defaulted flags, or null.
     */
    public TestEmailConfig.Trigger getTrigger(@Nonnull TestEmailConfig.TestResultStatus requiredStatus, boolean onlyForFirst, boolean negation) {
        if (this.triggers == null)
            return null;
        for (TestEmailConfig.Trigger existingTrigger : this.triggers) {
            assert existingTrigger.getRequiredStatus() != null;
            if ((existingTrigger.getOnlyForFirstOrDefault() == onlyForFirst)
                    && (existingTrigger.getNegationOrDefault() == negation)
                    && existingTrigger.getRequiredStatus().equals(requiredStatus)) {
                return existingTrigger;
            }
        }

        return null;
    }
}
