/*
 * Holds one JSON-LD record for a server, made of three parts: advertisement information, health
 * information and a link to a Server. Jackson builds each level through its @JsonCreator
 * constructor and reads it back through the @JsonProperty getters. Every field is final, and
 * incoming collections are copied into lists, sorted sets or a case-insensitive map. Result and
 * Server values are written by the JsonLdObjectLinkSerializer variants rather than by default bean
 * serialization. Every toString renders the object as pretty-printed JSON, and the static create
 * method builds an instance from a ServerGlimpse.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Deserializer;
import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Serializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.ForeignIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.dropwizard.jackson.Jackson;

import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess") //this is a json api, public is required.
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "serverglimpse", builderClass = ServerGlimpseBuilder_v1.class, uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.FOREIGN)
public class ServerGlimpse_v1 extends ForeignIdObject {
    /**
     * The nested classes share this logger for their toString failure messages.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ServerGlimpse_v1.class);

    /**
     * info from ListResource about the advertisement
     */
    private final AdvertisementInfo advertisementInfo;
    private final HealthInfo healthInfo;

    private final Server server;

    @JsonCreator
    ServerGlimpse_v1(@JsonProperty("advertisementInfo") AdvertisementInfo advertisementInfo,
                     @JsonProperty("healthInfo") HealthInfo healthInfo,
                     @JsonProperty("server") Server server,
                     @JsonProperty("@id") URI uri) {
        super(uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
        this.advertisementInfo = advertisementInfo;
        this.healthInfo=healthInfo;
        this.server = server;
    }


    @JsonProperty
    public AdvertisementInfo getAdvertisementInfo() {
        return advertisementInfo;
    }

    @JsonProperty
    public HealthInfo getHealthInfo() {
        return healthInfo;
    }

    /**
     * On input, ServerDeserializer reads the server. On output, NeverEmbedParentLinkSerializer
     * writes it.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
    public Server getServer() {
        return server;
    }

    /**
     * This returns null instead of throwing when there is no server. It is excluded from JSON so
     * the id does not appear next to the server field.
     */
    @JsonIgnore
    public Integer getServerId() {
        return server == null ? null : server.getId();
    }


    @JsonProperty("@id")
    public URI getUri() {
        return uri;
    }

    @Override
    @JsonProperty("@type")
    public String getClassName() {
        return "ServerGlimpse";
    }

    @JsonProperty("@type") //needed for deserialization
    private void setClassName(String className){
        if (!getClassName().equals(className)) {
            throw new IllegalArgumentException("@type must be "+getClassName());
        }
    }

    /**
     * This uses a plain ObjectMapper. A JsonProcessingException is logged and returned as text
     * instead of thrown, so printing the object never fails.
     */
    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            //should not happen
            LOG.error("Exception converting "+getClass().getSimpleName()+" to JSON",e);
            return "Exception converting "+getClass().getSimpleName()+" to JSON: "+e.getMessage();
        }
    }

    /**
     * The given ServerGlimpse goes to a new ServerGlimpseBuilder, and create_v1 on that builder
     * produces this form.
     */
    public static ServerGlimpse_v1 create(ServerGlimpse serverGlimpse_v2) {
        return new ServerGlimpseBuilder(serverGlimpse_v2).create_v1();
    }

    /**
     * This holds the data from one listing of resources: when it was taken, the linked Result, the
     * RSPEC URI, disk images, sliver types, component id lists and named counts.
     */
    @SuppressWarnings("WeakerAccess") //this is a json api, public is required.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties("@context")
    public static class AdvertisementInfo {
        /**
         * Time at which this info was obtained
         */
        private final Timestamp timestamp;
        /**
         * The getter writes this field with NeverEmbedChildLinkSerializer and reads it with
         * ResultDeserializer.
         */
        private final Result result;
        /**
         * URI (usually URL) of the RSPEC of the listresources
         */
        private final URI rspec;
        /**
         * This list and the four after it are fixed at construction and cannot be modified through
         * their getters.
         */
        private final List<DiskImage> diskImages;
        private final List<SliverTypeInfo> sliverTypeInfo;

        /**
         * Usually, the list will contain a single component manager, because it describes the ListResources response
         * from 1 component manager. But it is possible for a server to implement multiple component managers.
         */
        private final List<String> componentManagerIds;
        private final List<String> availableComponentIds;
        private final List<String> unavailableComponentIds;
        /**
         * The key order ignores case, so lookups succeed whatever capitalization the input used.
         */
        private final TreeMap<String, Integer> counts;

        /**
         * Each collection is copied into a new ArrayList before being wrapped as unmodifiable, so
         * later changes to the caller's collection are not visible here. A null input stays null,
         * so that field is omitted when written.
         */
        @JsonCreator
        AdvertisementInfo(@JsonProperty("timestamp") Timestamp timestamp,
                          @JsonProperty("result") Result result,
                          @JsonProperty("rspec") URI rspec,
                          @JsonProperty("sliverTypeInfo") Collection<SliverTypeInfo> sliverTypeInfo,
                          @JsonProperty("diskImages") Collection<DiskImage> diskImages,
                          @JsonProperty("componentManagerIds") Collection<String> componentManagerIds,
                          @JsonProperty("availableComponentIds") Collection<String> availableComponentIds,
                          @JsonProperty("unavailableComponentIds") Collection<String> unavailableComponentIds,
                          @JsonProperty("counts") Map<String, Integer> counts) {
            this.timestamp = timestamp;
            this.result = result;
            this.rspec=rspec;
            this.sliverTypeInfo = sliverTypeInfo == null ? null : Collections.unmodifiableList(new ArrayList<>(sliverTypeInfo));
            this.diskImages = diskImages == null ? null : Collections.unmodifiableList(new ArrayList<>(diskImages));
            this.componentManagerIds = componentManagerIds == null ? null : Collections.unmodifiableList(new ArrayList<>(componentManagerIds));
            this.availableComponentIds = availableComponentIds == null ? null : Collections.unmodifiableList(new ArrayList<>(availableComponentIds));
            this.unavailableComponentIds = unavailableComponentIds == null ? null : Collections.unmodifiableList(new ArrayList<>(unavailableComponentIds));
            // The map starts empty and is filled from the input. If the input holds keys that
            // differ only in case, such as "VMsTotal" and "vmstotal", the second one processed
            // overwrites the value of the first under the key stored first.
            this.counts = counts==null ? null : new TreeMap<String,Integer>(String.CASE_INSENSITIVE_ORDER);
            if (counts!=null)
                this.counts.putAll(counts);
        }

        @JsonProperty
        @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
        @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
        public Timestamp getTimestamp() {
            return timestamp;
        }

        @JsonProperty
        @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResultDeserializer.class)
        @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
        public Result getResult() {
            return result;
        }

        @JsonProperty
        public URI getRspec() {
            return rspec;
        }

        @JsonProperty
        public List<DiskImage> getDiskImages() {
            return diskImages;
        }

        @JsonProperty
        public List<SliverTypeInfo> getSliverTypeInfo() {
            return sliverTypeInfo;
        }

        @JsonProperty
        public List<String> getComponentManagerIds() {
            return componentManagerIds;
        }

        @JsonProperty
        public List<String> getAvailableComponentIds() {
            return availableComponentIds;
        }

        @JsonProperty
        public List<String> getUnavailableComponentIds() {
            return unavailableComponentIds;
        }

        /**
         * This returns a read-only view instead of the TreeMap itself. Lookups through the view
         * still ignore case.
         */
        @JsonProperty
        public Map<String,Integer> getCounts() {
            if (counts==null)
                return null;
            return Collections.unmodifiableMap(counts);
        }

        /**
         * Each constant supplies the front part of a counts key, which getCount joins to a
         * CountScope suffix.
         */
        public enum CountedObject {
            ANY  ("any"),
            RAW_PC ("rawPCs"),
            VM   ("VMs"),
            IPV4  ("Ipv4s"),
            OPENFLOW ("Openflows");
            private final String keyPrefixName;

            CountedObject(String keyPrefixName) {
                this.keyPrefixName = keyPrefixName;
            }

            public String getKeyPrefixName() {
                return keyPrefixName;
            }
        }

        /**
         * Each constant supplies the end part of a counts key, such as "Available" or "Total".
         */
        public enum CountScope {
            AVAILABLE("Available"),
            ALL("Total");
            private final String keySuffixName;

            CountScope(String keySuffixName) {
                this.keySuffixName = keySuffixName;
            }

            public String getKeySuffixName() {
                return keySuffixName;
            }
        }

        /**
         * The key is the object's prefix followed by the scope's suffix. For example, VM with
         * AVAILABLE gives "VMsAvailable" and RAW_PC with ALL gives "rawPCsTotal". The lookup
         * ignores case, and the result is null when there are no counts or the key is absent.
         */
        @JsonIgnore
        public Integer getCount(CountedObject object, CountScope scope) {
            if (counts==null)
                return null;
            return counts.get(object.getKeyPrefixName()+scope.getKeySuffixName());
        }

        /**
         * Unlike the outer toString, this one uses Dropwizard's Jackson.newObjectMapper. Failures
         * are logged and returned as text.
         */
        @Override
        public String toString() {
            ObjectMapper mapper = Jackson.newObjectMapper();
            try {
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
            } catch (JsonProcessingException e) {
                //should not happen
                LOG.error("Exception converting SliverTypeInfo to JSON", e);
                return "Exception converting SliverTypeInfo to JSON: " + e.getMessage();
            }
        }

        /**
         * This describes one disk image by description, name, OS, URL, version and the sliver
         * types that list it.
         */
        @SuppressWarnings("WeakerAccess") //this is a json api, public is required.
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonIgnoreProperties("@context")
        public static class DiskImage {
            private final String description;
            private final String name;
            private final String os;
            private final String url;
            private final String version;
            private final Set<String> sliverTypes; //set to null if it has no information about which sliverTypes support the disk Image, set it to a Set of length zero if it knows the diskImage is not supported for any sliverType

            @JsonCreator
            public DiskImage(@JsonProperty("description") String description,
                             @JsonProperty("name") String name,
                             @JsonProperty("os") String os,
                             @JsonProperty("url") String url,
                             @JsonProperty("version") String version,
                             @JsonProperty("sliverTypes") Collection<String> sliverTypes) {
                this.description = description;
                this.name = name;
                this.os = os;
                this.url = url;
                this.version = version;
                // The TreeSet sorts the types and drops duplicates, so ["b","a","a"] is stored as
                // [a, b]. With natural ordering, a null element throws NullPointerException.
                this.sliverTypes = sliverTypes==null ? null : new TreeSet<String>(sliverTypes);
            }

            @JsonProperty
            public String getDescription() {
                return description;
            }

            @JsonProperty
            public String getName() {
                return name;
            }

            @JsonProperty
            public String getOs() {
                return os;
            }

            @JsonProperty
            public String getUrl() {
                return url;
            }

            @JsonProperty
            public String getVersion() {
                return version;
            }

            /**
             * This returns a read-only view of the sorted set. A null result means the information
             * is unknown, while an empty set means no sliver type supports the image.
             */
            @JsonProperty
            public Set<String> getSliverTypes() {
                return sliverTypes==null ? null : Collections.unmodifiableSet(sliverTypes);
            }

            /**
             * Two images are equal when all six fields match, and two nulls count as a match. The
             * sliver types are compared as sets, so the order of the input does not matter.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                DiskImage diskImage = (DiskImage) o;

                if (description != null ? !description.equals(diskImage.description) : diskImage.description != null)
                    return false;
                if (name != null ? !name.equals(diskImage.name) : diskImage.name != null) return false;
                if (os != null ? !os.equals(diskImage.os) : diskImage.os != null) return false;
                if (sliverTypes != null ? !sliverTypes.equals(diskImage.sliverTypes) : diskImage.sliverTypes != null)
                    return false;
                if (url != null ? !url.equals(diskImage.url) : diskImage.url != null) return false;
                if (version != null ? !version.equals(diskImage.version) : diskImage.version != null) return false;

                return true;
            }

            /**
             * This combines the same six fields as equals with the multiplier 31, so equal images
             * get equal hashes. A null field adds 0.
             */
            @Override
            public int hashCode() {
                int result = description != null ? description.hashCode() : 0;
                result = 31 * result + (name != null ? name.hashCode() : 0);
                result = 31 * result + (os != null ? os.hashCode() : 0);
                result = 31 * result + (url != null ? url.hashCode() : 0);
                result = 31 * result + (version != null ? version.hashCode() : 0);
                result = 31 * result + (sliverTypes != null ? sliverTypes.hashCode() : 0);
                return result;
            }

            @Override
            public String toString() {
                ObjectMapper mapper = Jackson.newObjectMapper();
                try {
                    return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
                } catch (JsonProcessingException e) {
                    //should not happen
                    LOG.error("Exception converting DiskImage to JSON", e);
                    return "Exception converting DiskImage to JSON: " + e.getMessage();
                }
            }
        }

        /**
         * This pairs a sliver type name with its hardware types and the name of its default disk
         * image.
         */
        @SuppressWarnings("WeakerAccess") //this is a json api, public is required.
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonIgnoreProperties("@context")
        public static class SliverTypeInfo {
            private final String sliverType;
            private final Set<String> hardwareTypes;
            private final String defaultDiskImage;

            @JsonCreator
            public SliverTypeInfo(@JsonProperty("sliverType") String sliverType,
                                  @JsonProperty("hardwareTypes") Collection<String> hardwareTypes,
                                  @JsonProperty("defaultDiskImage") String defaultDiskImage
                    ) {
                this.sliverType = sliverType;
                // Hardware types are copied into a sorted, duplicate-free set, and null is kept as
                // null.
                this.hardwareTypes = hardwareTypes==null ? null : new TreeSet<String>(hardwareTypes);
                this.defaultDiskImage = defaultDiskImage;
            }

            @JsonProperty
            public String getSliverType() {
                return sliverType;
            }

            @JsonProperty
            public Set<String> getHardwareTypes() {
                // This returns a read-only view, so callers cannot change the stored set.
                return hardwareTypes==null ? null : Collections.unmodifiableSet(hardwareTypes);
            }

            @JsonProperty
            public String getDefaultDiskImage() {
                return defaultDiskImage;
            }


            /**
             * Equality covers all three fields and treats two nulls as equal. The hardware types
             * are compared as sets, so the order of the input does not matter.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                SliverTypeInfo that = (SliverTypeInfo) o;

                if (defaultDiskImage != null ? !defaultDiskImage.equals(that.defaultDiskImage) : that.defaultDiskImage != null)
                    return false;
                if (hardwareTypes != null ? !hardwareTypes.equals(that.hardwareTypes) : that.hardwareTypes != null)
                    return false;
                if (sliverType != null ? !sliverType.equals(that.sliverType) : that.sliverType != null) return false;

                return true;
            }

            /**
             * This uses the same three fields as equals, so equal objects hash alike.
             */
            @Override
            public int hashCode() {
                int result = sliverType != null ? sliverType.hashCode() : 0;
                result = 31 * result + (hardwareTypes != null ? hardwareTypes.hashCode() : 0);
                result = 31 * result + (defaultDiskImage != null ? defaultDiskImage.hashCode() : 0);
                return result;
            }

            @Override
            public String toString() {
                // Serialization failures are logged and returned as a message instead of thrown.
                ObjectMapper mapper = Jackson.newObjectMapper();
                try {
                    return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
                } catch (JsonProcessingException e) {
                    //should not happen
                    LOG.error("Exception converting SliverTypeInfo to JSON", e);
                    return "Exception converting SliverTypeInfo to JSON: " + e.getMessage();
                }
            }
        }

    }

    /**
     * This holds a health result: the timestamp, the linked Result, an integer health value, short
     * and full explanation texts and a status string. Every field is stored as given, without
     * copying or checks.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties("@context")
    public static class HealthInfo {
        private final Timestamp timestamp;
        private final Result result;
        private final Integer health;
        private final String healthExplanation;
        private final String healthExplanationFull;
        private final String status;

        @JsonCreator
        public HealthInfo(@JsonProperty("timestamp") Timestamp timestamp,
                          @JsonProperty("result") Result result,
                          @JsonProperty("health") Integer health,
                          @JsonProperty("healthExplanation") String healthExplanation,
                          @JsonProperty("healthExplanationFull") String healthExplanationFull,
                          @JsonProperty("status") String status) {
            this.timestamp = timestamp;
            this.result = result;
            this.health = health;
            this.healthExplanation = healthExplanation;
            this.healthExplanationFull = healthExplanationFull;
            this.status = status;
        }

        /**
         * The timestamp is written and read as RFC 3339 text by the dedicated serializer and
         * deserializer, not in Jackson's default Timestamp form.
         */
        @JsonProperty
        @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
        @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
        public Timestamp getTimestamp() {
            return timestamp;
        }

        /**
         * The Result is written by NeverEmbedChildLinkSerializer and read back through
         * ResultDeserializer.
         */
        @JsonProperty
        @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResultDeserializer.class)
        @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
        public Result getResult() {
            return result;
        }

        @JsonProperty
        public Integer getHealth() {
            return health;
        }

        @JsonProperty
        public String getHealthExplanation() {
            return healthExplanation;
        }

        @JsonProperty
        public String getHealthExplanationFull() {
            return healthExplanationFull;
        }

        @JsonProperty
        public String getStatus() {
            return status;
        }

        @Override
        public String toString() {
            // This serializes with Dropwizard's preconfigured mapper. On failure it logs the error
            // and returns a message instead of throwing.
            ObjectMapper mapper = Jackson.newObjectMapper();
            try {
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
            } catch (JsonProcessingException e) {
                //should not happen
                LOG.error("Exception converting HealthInfo to JSON", e);
                return "Exception converting HealthInfo to JSON: " + e.getMessage();
            }
        }

    }

}
