/*
 * Remembers, for each testbed consent policy, until when consent counts as managed, and keeps that
 * record in a gdpr-consent.json preferences file. The constructor loads the file into
 * storedConsentExpiration. markConsentManaged and markConsentNotManaged change the map and then
 * rewrite the file through save, while isConsentManaged only reads it. Every public method first
 * turns the testbed, project and user into a ConsentKey via createConsentKey, so lookups and
 * updates share one key rule.
 */
package be.zalbera.ilabt.jfed.preferences;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GDPRInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.json.util.JsonInstantRFC3339Deserializer;
import be.zalbera.ilabt.jfed.json.util.JsonInstantRFC3339Serializer;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JFedUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.dropwizard.jackson.Jackson;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TestbedGdprConsentPreferences {
    private static final Logger LOG = LoggerFactory.getLogger(TestbedGdprConsentPreferences.class);

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class ConsentKey {
        protected final String url;
        protected final String version;
        protected final GDPRInfo.AcceptSubject subjectType;
        protected final String subject;

        @JsonCreator
        public ConsentKey(@JsonProperty("expire") String url, @JsonProperty("expire") String version, @JsonProperty("expire") GDPRInfo.AcceptSubject subjectType, @JsonProperty("expire") String subject) {
            this.url = url;
            this.version = version;
            this.subjectType = subjectType;
            this.subject = subject;
        }



        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ConsentKey that = (ConsentKey) o;
            return Objects.equals(url, that.url) &&
                    Objects.equals(version, that.version) &&
                    subjectType == that.subjectType &&
                    Objects.equals(subject, that.subject);
        }

        @Override
        public int hashCode() {
            return Objects.hash(url, version, subjectType, subject);
        }

        @Override
        public String toString() {
            return "ConsentKey{" +
                    "url='" + url + '\'' +
                    ", version='" + version + '\'' +
                    ", subjectType=" + subjectType +
                    ", subject='" + subject + '\'' +
                    '}';
        }
    }
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class ConsentObj extends ConsentKey {
        private final Instant expire;

        /**
         * These property names match the getters, so a file written by save reads back into the
         * same fields; a missing expire arrives as null.
         */
        @JsonCreator
        public ConsentObj(@JsonProperty("url") String url, @JsonProperty("version") String version, @JsonProperty("subjectType") GDPRInfo.AcceptSubject subjectType, @JsonProperty("subject") String subject,
                          @JsonProperty("expire") Instant expire) {
            super(url, version, subjectType, subject);
            this.expire = expire;
        }

        public ConsentObj(@Nonnull ConsentKey k, Instant expire) {
            super(k.url, k.version, k.subjectType, k.subject);
            this.expire = expire;
        }

        public ConsentKey toConsentKey() {
            return new ConsentKey(url, version, subjectType, subject);
        }

        /**
         * The paired RFC 3339 serializer and deserializer make load and save agree on the
         * timestamp format.
         */
        @JsonSerialize(using = JsonInstantRFC3339Serializer.class)
        @JsonDeserialize(using = JsonInstantRFC3339Deserializer.class)
        @JsonProperty
        public Instant getExpire() {
            return expire;
        }

        @JsonProperty
        public String getUrl() {
            return url;
        }

        @JsonProperty
        public String getVersion() {
            return version;
        }

        @JsonProperty
        public GDPRInfo.AcceptSubject getSubjectType() {
            return subjectType;
        }

        @JsonProperty
        public String getSubject() {
            return subject;
        }

        @Override
        public boolean equals(Object o) {
            throw new RuntimeException("Incorrect usage of class");
        }

        @Override
        public int hashCode() {
            throw new RuntimeException("Incorrect usage of class");
        }
    }

    /**
     * To keep in memory the periods for which the consent is valid
     */
    private final Map<ConsentKey, Instant> storedConsentExpiration = new HashMap<>();

    /**
     * Loads stored consents when the singleton is built; each entry is rekeyed through
     * toConsentKey because ConsentObj itself cannot be hashed.
     */
    public TestbedGdprConsentPreferences() {
        try {
            @Nonnull File consentPrefFile = JFedUtils.createPreferencesFile("gdpr-consent.json");

            ObjectMapper mapper = Jackson.newObjectMapper();

            @Nullable List<ConsentObj> consentObjs = mapper.readValue(consentPrefFile, mapper.getTypeFactory().constructCollectionType(List.class, ConsentObj.class));

            // A file holding JSON null maps to a null list, and then nothing is restored.
            if (consentObjs!=null) {
                for (ConsentObj consentObj : consentObjs) {
                    ConsentKey key = consentObj.toConsentKey();
                    LOG.debug("Restored consent for " + key + " " + consentObj.getExpire());
                    storedConsentExpiration.put(key, consentObj.getExpire());
                }
            }
        } catch (IOException e) {
            LOG.warn("Error restoring GDPR Consent preferences", e);
            //default to empty preferences
        }

    }

    /**
     * Rewrites the whole file from the current map on every call. On an IOException the in-memory
     * map keeps the change, so memory and file differ until the next successful save.
     */
    private void save() {
        try {
            @Nonnull File consentPrefFile = JFedUtils.createPreferencesFile("gdpr-consent.json");

            ObjectMapper mapper = Jackson.newMinimalObjectMapper();

            final List<ConsentObj> consentObjs = new ArrayList<>();

            for (Map.Entry<ConsentKey, Instant> e : storedConsentExpiration.entrySet()) {
                ConsentKey k = e.getKey();
                Instant expire = e.getValue();
                consentObjs.add(new ConsentObj(k, expire));
            }

            mapper.writerWithDefaultPrettyPrinter().writeValue(consentPrefFile, consentObjs);
        } catch (IOException e) {
            LOG.warn("Error saving GDPR Consent preferences", e);
        }
    }

    /**
     * Returns null when the testbed has no GDPR info, no policy URL or no accept subject; callers
     * treat that as nothing to track. The version is not checked and may be null inside the key.
     */
    @Nullable
    private ConsentKey createConsentKey(@Nonnull Testbed testbed, @Nonnull String projectName, @Nonnull GeniUrn userUrn) {
        final GDPRInfo gdprInfo = testbed.getGdprInfo();
        if (gdprInfo == null)
            return null;
        if (gdprInfo.getGrpdUrl() == null)
            return null;
        if (gdprInfo.getAcceptSubject() == null)
            return null;

        final String subject;
        // For USER the subject is the user URN string, so each user consents separately. For
        // PROJECT it is the project name, so one acceptance covers every user of that project
        // under that policy. Any other accept subject throws.
        switch (gdprInfo.getAcceptSubject()) {
            case USER:
                subject = userUrn.toString();
                break;
            case PROJECT:
                subject = projectName;
                break;
            default:
                throw new RuntimeException("Unsupported AcceptSubject: " + gdprInfo.getAcceptSubject());
        }

        return new ConsentKey(gdprInfo.getGrpdUrl(), gdprInfo.getVersion(), gdprInfo.getAcceptSubject(), subject);
    }

    /**
     * Returns true when no key can be built, false when nothing is stored, and otherwise true only
     * if the stored expiry lies more than ten minutes ahead. Example: consent expiring 5 minutes
     * from now gives false, and one expiring tomorrow gives true.
     */
    public boolean isConsentManaged(@Nonnull Testbed testbed, @Nonnull String projectName, @Nonnull GeniUrn userUrn) {
        ConsentKey consentKey = createConsentKey(testbed, projectName, userUrn);
        if (consentKey == null)
            return true;

        // An entry restored without expire also yields null here, so it reads the same as a
        // missing key.
        Instant expire = storedConsentExpiration.get(consentKey);
        if (expire == null)
            return false;
        return expire.isAfter(Instant.now().plus(Duration.ofMinutes(10)));
    }
    /**
     * When no key can be built, nothing is removed and nothing is written.
     */
    public void markConsentNotManaged(@Nonnull Testbed testbed, @Nonnull String projectName, @Nonnull GeniUrn userUrn) {
        ConsentKey consentKey = createConsentKey(testbed, projectName, userUrn);
        if (consentKey == null)
            return;

        storedConsentExpiration.remove(consentKey);

        save();
    }

    public void markConsentManaged(@Nonnull Testbed testbed, @Nonnull String projectName, @Nonnull GeniUrn userUrn) {
        markConsentManaged(testbed, projectName,userUrn,null);
    }
    /**
     * A null until defaults to now plus the testbed's accept period; for example, a period of 30
     * gives an expiry 30 days from the current instant. If no period is given, nothing is stored
     * unless until is passed explicitly. The GDPR info null check comes first because that default
     * reads from it.
     */
    public void markConsentManaged(@Nonnull Testbed testbed, @Nonnull String projectName, @Nonnull GeniUrn userUrn, @Nullable Instant until) {
        if (testbed.getGdprInfo() == null)
            return;

        if (until == null) {
            if (testbed.getGdprInfo().getAcceptPeriodInDays() == null)
                return;

            until = Instant.now().plus(Duration.ofDays(testbed.getGdprInfo().getAcceptPeriodInDays()));
        }

        ConsentKey consentKey = createConsentKey(testbed, projectName, userUrn);
        if (consentKey == null)
            return;

        // put replaces any earlier expiry for the same key, so a later call can shorten it as well
        // as extend it.
        storedConsentExpiration.put(consentKey, until);

        save();
    }

}
