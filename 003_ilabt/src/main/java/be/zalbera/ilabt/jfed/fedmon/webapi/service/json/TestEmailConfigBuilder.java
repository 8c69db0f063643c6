/*
 * Collects the parts of a `TestEmailConfig` (address list, alternate address list, trigger list
 * and limits) in mutable fields, and `create()` passes them to the `TestEmailConfig` constructor.
 * A builder starts empty, as a copy of an existing config, or from a generic map that is turned
 * into a config through a JSON round trip. A null field means "not set", which is different from
 * an empty list; `fillInDefaults` relies on that difference. Triggers are matched by the triple of
 * required status, only-for-first flag and negate flag. Each `setTrigger` call removes every
 * trigger with the same triple before adding, so afterwards exactly one trigger has that triple.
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

    /**
     * Setters and the copy constructor store new `ArrayList` copies, so later changes to a
     * caller's list do not reach the builder.
     */
    private List<String> addresses;
    private List<String> altAddresses;
    private List<TestEmailConfig.Trigger> triggers;
    /**
     * Never changed in place: each limit setter makes a new `Limits`, keeping whichever value it
     * is not changing.
     */
    private TestEmailConfig.Limits limits;


    /**
     * Dropwizard-configured Jackson mapper, used only by the map constructor.
     */
    private final static ObjectMapper MAPPER = Jackson.newObjectMapper();



    public TestEmailConfigBuilder() {}
    /**
     * Copies the three lists but assigns `limits` as the same object, keeping null lists null
     * rather than turning them into empty ones.
     */
    public TestEmailConfigBuilder(TestEmailConfig orig) {
        super(orig);
        this.addresses = (orig.getAddresses()==null) ? null : new ArrayList<>(orig.getAddresses());
        this.altAddresses = (orig.getAltAddresses()==null) ? null : new ArrayList<>(orig.getAltAddresses());
        this.triggers = (orig.getTriggers()==null) ? null : new ArrayList<>(orig.getTriggers());
        this.limits = orig.getLimits();
    }

    /**
     * Writes the raw map to a JSON string and reads that back as a `TestEmailConfig`, so the
     * config's own Jackson mapping decides which keys are accepted. A map that does not fit throws
     * `IOException` before any field is set.
     */
    public TestEmailConfigBuilder(Map jsonMap) throws IOException {
        this(MAPPER.readValue(
                MAPPER.writer().writeValueAsString(jsonMap), TestEmailConfig.class
        ));
    }

    public TestEmailConfigBuilder setAddresses(List<String> addresses) {
        this.addresses = (addresses==null) ? null : new ArrayList<>(addresses);
        return this;
    }

    /**
     * The first add on an unset list creates it, so null becomes a one-element list; duplicates
     * are not checked.
     */
    public TestEmailConfigBuilder addAddress(String address) {
        if (this.addresses==null)
            this.addresses = new ArrayList<>();
        this.addresses.add(address);
        return this;
    }



    public TestEmailConfigBuilder setAltAddresses(List<String> altAddresses) {
        this.altAddresses = (altAddresses==null) ? null : new ArrayList<>(altAddresses);
        return this;
    }

    public TestEmailConfigBuilder addAltAddress(String address) {
        if (this.altAddresses==null)
            this.altAddresses = new ArrayList<>();
        this.altAddresses.add(address);
        return this;
    }


    public TestEmailConfigBuilder setTriggers(@Nullable List<TestEmailConfig.Trigger> triggers) {
        this.triggers = (triggers==null) ? null : new ArrayList<>(triggers);
        return this;
    }

    /**
     * Removes every trigger whose triple matches, not just the first one. For example, with
     * triggers (s, false, false) and (s, true, false), the call `removeTrigger(s, false, false)`
     * leaves only the second. When the list is unset, nothing happens and it stays null.
     */
    public TestEmailConfigBuilder removeTrigger(@Nonnull TestEmailConfig.TestResultStatus requiredStatus,
                                        boolean onlyForFirst,
                                        boolean negate) {
        if (triggers==null)
            return this;
        // Matches are gathered first and removed afterwards, because removing from `triggers`
        // while the for-each loop runs would throw `ConcurrentModificationException`.
        List<TestEmailConfig.Trigger> toRemove = new ArrayList<>();
        for(TestEmailConfig.Trigger trigger : triggers) {
            assert trigger.getRequiredStatus() != null;
            if (trigger.getOnlyForFirstOrDefault() == onlyForFirst &&
                    trigger.getNegationOrDefault() == negate &&
                    trigger.getRequiredStatus().equals(requiredStatus)) {
                toRemove.add(trigger);
            }
        }

        triggers.removeAll(toRemove);

        return this;
    }

    /**
     * Matches by the given trigger's triple rather than by identity, so a stored trigger with the
     * same triple but a different subject or body is also removed.
     */
    public TestEmailConfigBuilder removeTrigger(@Nonnull TestEmailConfig.Trigger trigger) {
        return removeTrigger(trigger.getRequiredStatus(), trigger.getOnlyForFirstOrDefault(), trigger.getNegationOrDefault());
    }

    /**
     * Replaces, rather than appends: an existing trigger with the same triple is dropped first,
     * and the new one goes to the end of the list.
     */
    public TestEmailConfigBuilder setTrigger(@Nonnull TestEmailConfig.Trigger trigger) {
        if (triggers==null) {
            triggers = new ArrayList<>();
        } else {
            assert trigger.getRequiredStatus() != null;
            removeTrigger(trigger.getRequiredStatus(), trigger.getOnlyForFirstOrDefault(), trigger.getNegationOrDefault());
        }
        triggers.add(trigger);
        return this;
    }

    /**
     * Same replace-by-triple rule as the other `setTrigger`; `repeatCron`, `subject` and `body` go
     * into the new `Trigger` as given, nulls included.
     */
    public TestEmailConfigBuilder setTrigger(@Nonnull TestEmailConfig.TestResultStatus requiredStatus,
                                             boolean onlyForFirst,
                                             boolean negate,
                                             @Nullable String repeatCron,
                                             @Nullable String subject,
                                             @Nullable String body) {
        if (triggers==null) {
            triggers = new ArrayList<>();
        } else {
            removeTrigger(requiredStatus, onlyForFirst, negate);
        }
        triggers.add(new TestEmailConfig.Trigger(requiredStatus, onlyForFirst, negate, repeatCron, subject, body));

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
    /**
     * Keeps the current hourly value. For example, limits (10, 2) followed by
     * `setLimitMaxPerDay(20)` gives (20, 2); with no limits yet it gives (20, null).
     */
    public TestEmailConfigBuilder setLimitMaxPerDay(Integer maxPerDay) {
        if (this.limits==null)
            this.limits = new TestEmailConfig.Limits(maxPerDay, null);
        else
            this.limits = new TestEmailConfig.Limits(maxPerDay, limits.getMaxPerHour());
        return this;
    }
    /**
     * Mirror of `setLimitMaxPerDay`: limits (10, 2) followed by `setLimitMaxPerHour(5)` gives (10,
     * 5).
     */
    public TestEmailConfigBuilder setLimitMaxPerHour(Integer maxPerHour) {
        if (this.limits==null)
            this.limits = new TestEmailConfig.Limits(null, maxPerHour);
        else
            this.limits = new TestEmailConfig.Limits(limits.getMaxPerDay(), maxPerHour);
        return this;
    }



    /**
     * Fills only fields that are still null: a field set to an empty list counts as set and is
     * kept. A null fallback changes nothing. Lists are copied through the setters, while limits
     * are shared with the fallback.
     */
    public TestEmailConfigBuilder fillInDefaults(@Nullable TestEmailConfig fallbackDefault) {
        if (fallbackDefault!=null) {
            if (this.getAddresses() == null)
                this.setAddresses(fallbackDefault.getAddresses());
            if (this.getAltAddresses() == null)
                this.setAltAddresses(fallbackDefault.getAltAddresses());
            if (this.getTriggers() == null)
                this.setTriggers(fallbackDefault.getTriggers());
            if (this.getLimits() == null)
                this.setLimits(fallbackDefault.getLimits());
        }
        return this;
    }




    @Override
    public TestEmailConfig create() {
        return new TestEmailConfig(
                addresses,
                altAddresses,
                triggers,
                limits
        );
    }



    /**
     * Returns the internal list itself, not a copy, so edits to it change what `create()` will
     * use.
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
     * Returns the first trigger in list order that matches the triple, or null when none matches
     * or the list is unset. It uses the same matching test as `removeTrigger`.
     */
    public TestEmailConfig.Trigger getTrigger(@Nonnull TestEmailConfig.TestResultStatus requiredStatus,
                                                                                       boolean onlyForFirst,
                                                                                       boolean negate) {
        if (triggers==null)
            return null;
        for(TestEmailConfig.Trigger trigger : triggers) {
            assert trigger.getRequiredStatus() != null;
            if (trigger.getOnlyForFirstOrDefault() == onlyForFirst &&
                    trigger.getNegationOrDefault() == negate &&
                    trigger.getRequiredStatus().equals(requiredStatus)) {
                return trigger;
            }
        }
        return null;
    }

}
