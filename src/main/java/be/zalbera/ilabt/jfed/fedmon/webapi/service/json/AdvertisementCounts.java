/*
 * Defines read access to one set of resource counts: counts per counted object kind and scope,
 * counts per hardware type name and scope, and the date of the counts. Implementations expose each
 * kind of count both by lookup and as a collection of entries with a separate size. The two enums
 * map each object kind and each scope to a fixed name string.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Counts + hw counts
 */
public interface AdvertisementCounts {
    /**
     * The result is nullable, so unboxing it to int without a check can throw
     * NullPointerException.
     */
    @Nullable
    Integer getCount(@Nonnull CountedObject what, @Nonnull CountScope scope);

    @Nullable
    Integer getHwCount(@Nonnull String hwType, @Nonnull CountScope scope);

    @Nonnull
    Collection<AdvertisementCountEntry> getCountEntries();

    int getCountEntriesSize();

    @Nonnull
    Collection<AdvertisementHwCountEntry> getHwCountEntries();

    int getHwCountEntriesSize();

    List<String> getHwCountKeys();

    @Nullable
    Date getCountDate();

    public enum CountedObject {
        ANY("any"),
        RAW_PC("rawPCs"),
        VM("VMs"),
        IPV4("Ipv4s"),
        OPENFLOW("Openflows");

        /**
         * A fixed name string per object kind; for example, RAW_PC returns "rawPCs" and ANY
         * returns "any".
         */
        private final String keyPrefixName;

        CountedObject(String keyPrefixName) {
            this.keyPrefixName = keyPrefixName;
        }

        @Nonnull
        public String getKeyPrefixName() {
            return keyPrefixName;
        }
    }

    public enum CountScope {
        AVAILABLE("Available"),
        ALL("Total");

        /**
         * A name string per scope: AVAILABLE gives "Available" and ALL gives "Total", so for ALL
         * the constant name and the string differ.
         */
        private final String keySuffixName;

        CountScope(String keySuffixName) {
            this.keySuffixName = keySuffixName;
        }

        @Nonnull
        public String getKeySuffixName() {
            return keySuffixName;
        }
    }

    /**
     * Pairs one object kind and scope with its count. All fields are final and set in the
     * constructor, and count is a primitive, so an entry always holds a number.
     */
    public static class AdvertisementCountEntry {
        @Nonnull
        private final CountedObject object;
        @Nonnull
        private final CountScope scope;
        private final int count;

        public AdvertisementCountEntry(@Nonnull CountedObject object, @Nonnull CountScope scope, int count) {
            this.object = object;
            this.scope = scope;
            this.count = count;
        }

        @Nonnull
        public CountedObject getObject() {
            return object;
        }

        @Nonnull
        public CountScope getScope() {
            return scope;
        }

        public int getCount() {
            return count;
        }
    }

    /**
     * Same shape as AdvertisementCountEntry, but keyed by a free-form hardware type string instead
     * of an enum constant.
     */
    public static class AdvertisementHwCountEntry {
        @Nonnull
        private final String hwType;
        @Nonnull
        private final CountScope scope;
        private final int count;

        public AdvertisementHwCountEntry(@Nonnull String hwType, @Nonnull CountScope scope, int count) {
            this.hwType = hwType;
            this.scope = scope;
            this.count = count;
        }

        @Nonnull
        public String getHwType() {
            return hwType;
        }

        @Nonnull
        public CountScope getScope() {
            return scope;
        }

        public int getCount() {
            return count;
        }
    }
}
