/*
 * Holds a read-only snapshot of one server, combining its latest advertisement, its health check,
 * a link to the server, its maintenance entries and a reputation value, mapped to and from JSON-LD
 * by Jackson. Jackson builds every object through its @JsonCreator constructor, and the other
 * nested types go through the constructor as well. Incoming collections are copied into
 * unmodifiable lists or sorted sets, so callers cannot change the snapshot afterwards.
 * AdvertisementInfo derives available and unavailable component ids and count lookups from its
 * component details and a case-insensitive counts map, and serves them through the
 * AdvertisementCounts interface. Null fields are left out of the JSON output, and toString renders
 * each object as pretty-printed JSON.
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

/**
 * Null fields are omitted when writing. On reading, "availableComponentIds" and
 * "unavailableComponentIds" are ignored because getters compute them from componentDetails, so
 * JSON this class wrote itself can be read back without errors about unknown properties.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({"@context", "availableComponentIds", "unavailableComponentIds"})
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "serverglimpse", builderClass = ServerGlimpseBuilder.class, uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.FOREIGN)
public class ServerGlimpse extends ForeignIdObject {
	private static final Logger LOG = LoggerFactory.getLogger(ServerGlimpse.class);
	private final AdvertisementInfo advertisementInfo;
	private final HealthInfo healthInfo;
	private final Server server;
	private final List<MaintenanceInfo> maintenance;
	private final Integer reputation;

	@JsonCreator
	ServerGlimpse(@JsonProperty("advertisementInfo") AdvertisementInfo advertisementInfo,
				  @JsonProperty("healthInfo") HealthInfo healthInfo,
				  @JsonProperty("server") Server server,
				  @JsonProperty("maintenance") List<MaintenanceInfo> maintenance,
				  @JsonProperty("reputation") Integer reputation,
				  @JsonProperty("@id") URI uri) {
		// The "@id" URI goes to the ForeignIdObject superclass, which holds the inherited uri
		// field that getUri returns.
		super(uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
		// Copies into an unmodifiable list so later changes to the caller's list cannot reach this
		// object; a missing "maintenance" stays null and is then left out of the output.
		this.maintenance = maintenance == null ? null : Collections.unmodifiableList(new ArrayList<>(maintenance));
		this.reputation = reputation;
		this.advertisementInfo = advertisementInfo;
		this.healthInfo = healthInfo;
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

	@JsonProperty
	@JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerDeserializer.class)
	@JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
	public Server getServer() {
		return server;
	}

	@JsonProperty
	public List<MaintenanceInfo> getMaintenance() {
		return maintenance;
	}

	@JsonProperty
	public Integer getReputation() {
		return reputation;
	}

	// Excluded from JSON. It returns null when there is no server link, instead of throwing.
	@JsonIgnore
	public Integer getServerId() {
		return server == null ? null : server.getId();
	}

	// Writes the inherited uri under the JSON-LD "@id" key, matching the constructor parameter it
	// was read from.
	@JsonProperty("@id")
	public URI getUri() {
		return uri;
	}

	@Override
	@JsonProperty("@type")
	public String getClassName() {
		return "ServerGlimpse";
	}

	// Jackson calls this private setter for an incoming "@type" and rejects any value other than
	// "ServerGlimpse": for example "@type": "Server" throws IllegalArgumentException, and so does
	// a null "@type", because equals(null) is false.
	@JsonProperty("@type")
	private void setClassName(String className) {
		if (!getClassName().equals(className))
			throw new IllegalArgumentException("@type must be " + getClassName());
	}

	@Override
	public String toString() {
		// Builds a new plain ObjectMapper on every call, while the nested classes use Dropwizard's
		// Jackson.newObjectMapper. A serialization failure is logged and returned as text, so
		// toString never throws it.
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
		} catch (JsonProcessingException e) {
			LOG.error("Exception converting " + this.getClass().getSimpleName() + " to JSON", e);
			return "Exception converting " + this.getClass().getSimpleName() + " to JSON: " + e.getMessage();
		}
	}

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonIgnoreProperties("@context")
	public static class AdvertisementInfo implements AdvertisementCounts {
		private final Timestamp timestamp;
		private final Result result;
		private final URI rspec;
		private final List<DiskImage> diskImages;
		private final List<SliverTypeInfo> sliverTypeInfo;
		private final List<String> componentManagerIds;
		private final TreeMap<String, Integer> counts;
		/**
		 * This field is not final and is not a constructor parameter; Jackson fills it after
		 * construction through the package-private setter below, so it is null until that happens
		 * or when the JSON has no "hardwareTypeInfo".
		 */
		private HardwareTypeInfo hardwareTypeInfo;

		/** Description of the hardware types of the server (optional). */
		@JsonProperty
		public HardwareTypeInfo getHardwareTypeInfo() {
			return hardwareTypeInfo;
		}

		@JsonProperty
		void setHardwareTypeInfo(HardwareTypeInfo hardwareTypeInfo) {
			this.hardwareTypeInfo = hardwareTypeInfo;
		}

		/** Text and HTML overview of the hardware types, with a description per type. */
		@JsonInclude(JsonInclude.Include.NON_NULL)
		public static class HardwareTypeInfo {
			private final String textOverview;
			private final URI htmlOverview;
			private final List<HardwareTypeInfoEntry> entries;

			@JsonCreator
			public HardwareTypeInfo(@JsonProperty("textOverview") String textOverview, @JsonProperty("htmlOverview") URI htmlOverview,
									@JsonProperty("entries") List<HardwareTypeInfoEntry> entries) {
				this.textOverview = textOverview;
				this.htmlOverview = htmlOverview;
				this.entries = entries;
			}

			@JsonProperty public String getTextOverview() { return textOverview; }
			@JsonProperty public URI getHtmlOverview() { return htmlOverview; }
			@JsonProperty public List<HardwareTypeInfoEntry> getEntries() { return entries; }

			@JsonInclude(JsonInclude.Include.NON_NULL)
			public static class HardwareTypeInfoEntry {
				private final String name, hrn, textDescription;
				private final URI htmlDescription;

				@JsonCreator
				public HardwareTypeInfoEntry(@JsonProperty("name") String name, @JsonProperty("hrn") String hrn,
											 @JsonProperty("textDescription") String textDescription, @JsonProperty("htmlDescription") URI htmlDescription) {
					this.name = name;
					this.hrn = hrn;
					this.textDescription = textDescription;
					this.htmlDescription = htmlDescription;
				}

				@JsonProperty public String getName() { return name; }
				@JsonProperty public String getHrn() { return hrn; }
				@JsonProperty public String getTextDescription() { return textDescription; }
				@JsonProperty public URI getHtmlDescription() { return htmlDescription; }
			}
		}
		/**
		 * Instance field of AdvertisementInfo, placed after the nested type; it is set in the
		 * constructor and is also the source of the derived available and unavailable id lists.
		 */
		private final List<ComponentDetails> componentDetails;

		@JsonInclude(JsonInclude.Include.NON_NULL)
		@JsonIgnoreProperties("@context")
		public static class ComponentDetails {
			private final String id;
			private final List<String> hardwareTypes;
			private final Boolean available;
			private final Location location;

			/**
			 * In JSON the hardware types use the short key "hw" and the location uses "loc", while
			 * the Java accessors keep the longer names.
			 */
			@JsonCreator
			public ComponentDetails(@JsonProperty("id") String id,
									@JsonProperty("hw") List<String> hardwareTypes,
									@JsonProperty("available") Boolean available,
									@JsonProperty("loc") Location location) {
				this.id = id;
				// Defensive, unmodifiable copy; its element order counts in equals, so the same
				// types in a different order make two details unequal.
				this.hardwareTypes = hardwareTypes == null ? null : Collections.unmodifiableList(new ArrayList<>(hardwareTypes));
				this.available = available;
				this.location = location;
			}

			/**
			 * Convenience constructor for details without a location. The location stays null, so
			 * "loc" is left out of the output.
			 */
			public ComponentDetails(String id, List<String> hardwareTypes, Boolean available) {
				this(id, hardwareTypes, available, null);
			}

			@JsonProperty
			public String getId() {
				return id;
			}

			@JsonProperty("hw")
			public List<String> getHardwareTypes() {
				return hardwareTypes;
			}

			@JsonProperty
			public Boolean getAvailable() {
				return available;
			}

			/**
			 * Kept out of JSON because it follows from available. It is true when available is
			 * FALSE and also when available is null, so a component of unknown state counts as
			 * unavailable.
			 */
			@JsonIgnore
			public Boolean getUnavailable() {
				return !Boolean.TRUE.equals(available);
			}

			@JsonProperty("loc")
			public Location getLocation() {
				return location;
			}

			/**
			 * Null-safe comparison of id, hardware types, availability and location. It agrees
			 * with hashCode, which mixes the same four fields with factor 31.
			 */
			@Override
			public boolean equals(Object o) {
				if (this == o) return true;
				if (o == null || getClass() != o.getClass()) return false;

				ComponentDetails that = (ComponentDetails) o;

				if (id != null ? !id.equals(that.id) : that.id != null) return false;
				if (hardwareTypes != null ? !hardwareTypes.equals(that.hardwareTypes) : that.hardwareTypes != null)
					return false;
				if (available != null ? !available.equals(that.available) : that.available != null) return false;
				return location != null ? location.equals(that.location) : that.location == null;
			}

			@Override
			public int hashCode() {
				int result = id != null ? id.hashCode() : 0;
				result = 31 * result + (hardwareTypes != null ? hardwareTypes.hashCode() : 0);
				result = 31 * result + (available != null ? available.hashCode() : 0);
				result = 31 * result + (location != null ? location.hashCode() : 0);
				return result;
			}

			@JsonInclude(JsonInclude.Include.NON_NULL)
			@JsonIgnoreProperties("@context")
			public static class Location {
				private String country;
				private Double lat;
				private Double lng;

				/**
				 * Full constructor whose parameters are mapped to the JSON keys "country", "lat"
				 * and "lng", the same keys the getters write.
				 */
				public Location(@JsonProperty("country") String country,
								@JsonProperty("lat") Double lat,
								@JsonProperty("lng") Double lng) {
					this.country = country;
					this.lat = lat;
					this.lng = lng;
				}

				/**
				 * Coordinates-only form. Country stays null, so NON_NULL drops it from the output.
				 */
				public Location(Double lat,
								Double lng) {
					this.country = null;
					this.lat = lat;
					this.lng = lng;
				}

				@JsonProperty("country")
				public String getCountry() {
					return country;
				}

				@JsonProperty("lat")
				public Double getLatitude() {
					return lat;
				}

				@JsonProperty("lng")
				public Double getLongitude() {
					return lng;
				}

				/**
				 * Two locations are equal only when country, latitude and longitude are all equal
				 * or all null in the same places; Double.equals compares exact values.
				 */
				@Override
				public boolean equals(Object o) {
					if (this == o) return true;
					if (o == null || getClass() != o.getClass()) return false;

					Location location = (Location) o;

					if (country != null ? !country.equals(location.country) : location.country != null) return false;
					if (lat != null ? !lat.equals(location.lat) : location.lat != null) return false;
					return lng != null ? lng.equals(location.lng) : location.lng == null;
				}

				@Override
				public int hashCode() {
					int result = country != null ? country.hashCode() : 0;
					result = 31 * result + (lat != null ? lat.hashCode() : 0);
					result = 31 * result + (lng != null ? lng.hashCode() : 0);
					return result;
				}
			}
		}

		@JsonCreator
		AdvertisementInfo(@JsonProperty("timestamp") Timestamp timestamp,
						  @JsonProperty("result") Result result,
						  @JsonProperty("rspec") URI rspec,
						  @JsonProperty("sliverTypeInfo") Collection<SliverTypeInfo> sliverTypeInfo,
						  @JsonProperty("diskImages") Collection<DiskImage> diskImages,
						  @JsonProperty("componentManagerIds") Collection<String> componentManagerIds,
						  @JsonProperty("componentDetails") Collection<ComponentDetails> componentDetails,
						  @JsonProperty("counts") Map<String, Integer> counts) {
			this.timestamp = timestamp;
			this.result = result;
			this.rspec = rspec;
			// Each incoming collection is copied into an unmodifiable list in its original order.
			// Null stays null instead of becoming empty, so the output can tell "not reported"
			// from "reported empty".
			this.sliverTypeInfo = sliverTypeInfo == null ? null : Collections.unmodifiableList(new ArrayList<>(sliverTypeInfo));
			this.diskImages = diskImages == null ? null : Collections.unmodifiableList(new ArrayList<>(diskImages));
			this.componentManagerIds = componentManagerIds == null ? null : Collections.unmodifiableList(new ArrayList<>(componentManagerIds));
			this.componentDetails = componentDetails == null ? null : Collections.unmodifiableList(new ArrayList<>(componentDetails));
			// The counts go into a TreeMap ordered by CASE_INSENSITIVE_ORDER, so "rawPCsAvailable"
			// and "RAWPCSAVAILABLE" find the same entry. Input keys that differ only in case
			// collapse into one entry: the key inserted first is kept, and the value inserted last
			// wins.
			this.counts = counts == null ? null : new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			if (counts != null)
				this.counts.putAll(counts);
		}

		/**
		 * Read and written through a custom serializer and deserializer pair instead of Jackson's
		 * default timestamp handling.
		 */
		@JsonProperty
		@JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
		@JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
		public Timestamp getTimestamp() {
			return timestamp;
		}

		/**
		 * The result is read through a Fedmon link deserializer and written through a serializer
		 * that always writes a link.
		 */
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
		public List<ComponentDetails> getComponentDetails() {
			return componentDetails;
		}

		/**
		 * If {@link #getComponentDetails()} returns null, then this also returns null.
		 * If {@link #getComponentDetails()} returns a valid list of components, then this returns
		 * the Ids of those of which {@link ComponentDetails#getAvailable()} returns {@link Boolean#TRUE}.
		 *
		 * @return A List, or null.
		 */
		@JsonIgnore
		public List<String> getAvailableComponentIds() {
			// Builds a new mutable list on each call. It is empty when componentDetails is empty
			// and keeps the order of componentDetails.
			if (componentDetails == null)
				return null;
			List<String> res = new ArrayList<>();
			for (ComponentDetails d : componentDetails) {
				if (d.getAvailable() == Boolean.TRUE)
					res.add(d.getId());
			}
			return res;
		}

		/**
		 * If {@link #getComponentDetails()} returns null, then this also returns null.
		 * If {@link #getComponentDetails()} returns a valid list of components, then this returns
		 * the Ids of those of which {@link ComponentDetails#getAvailable()} does NOT return {@link Boolean#TRUE}.
		 *
		 * @return A List, or null.
		 */
		@JsonIgnore
		public List<String> getUnavailableComponentIds() {
			// Complement of the available list. A component whose available flag is null or FALSE
			// ends up here, consistent with ComponentDetails.getUnavailable.
			if (componentDetails == null)
				return null;
			List<String> res = new ArrayList<>();
			for (ComponentDetails d : componentDetails) {
				if (d.getAvailable() != Boolean.TRUE)
					res.add(d.getId());
			}
			return res;
		}

		@JsonProperty
		public Map<String, Integer> getCounts() {
			if (counts == null)
				return null;
			// Read-only view of the internal map rather than a copy, so it keeps the
			// case-insensitive key lookup.
			return Collections.unmodifiableMap(counts);
		}

		/** The per hardware type counts: the counts whose key starts with "hw_". */
		@JsonIgnore
		public Map<String, Integer> getHwCounts() {
			// Builds a new case-insensitive map on each call. The prefix test lowercases the key,
			// so "HW_pc3000Total" is included and keeps its original spelling as the key.
			if (counts == null)
				return null;
			final TreeMap<String, Integer> res = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (Map.Entry<String, Integer> e : counts.entrySet())
				if (e.getKey().toLowerCase().startsWith("hw_"))
					res.put(e.getKey(), e.getValue());
			return res;
		}

		/**
		 * Key prefix for a counted kind of object. getCount appends a CountScope suffix to it, so
		 * VM with AVAILABLE looks up "VMsAvailable" and ANY with ALL looks up "anyTotal", in
		 * either case because the map ignores case.
		 */
		public enum CountedObject {
			ANY("any"),
			RAW_PC("rawPCs"),
			VM("VMs"),
			IPV4("Ipv4s"),
			OPENFLOW("Openflows");

			private final String keyPrefixName;

			CountedObject(String keyPrefixName) {
				this.keyPrefixName = keyPrefixName;
			}

			public String getKeyPrefixName() {
				return keyPrefixName;
			}
		}

		/**
		 * Key suffix for the scope of a count, appended after a CountedObject prefix or after
		 * "hw_<type>".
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

		@JsonIgnore
		public Integer getCount(CountedObject object, CountScope scope) {
			if (counts == null)
				return null;
			// Returns null both when there are no counts at all and when this object and scope
			// combination was not reported.
			return counts.get(object.getKeyPrefixName() + scope.getKeySuffixName());
		}

		/* AdvertisementCounts: the same counts, keyed "<object prefix><scope suffix>" and "hw_<hwType><scope suffix>". */

		@JsonIgnore
		@Override
		public Integer getCount(AdvertisementCounts.CountedObject what, AdvertisementCounts.CountScope scope) {
			return counts == null ? null : counts.get(what.getKeyPrefixName() + scope.getKeySuffixName());
		}

		@JsonIgnore
		@Override
		public Integer getHwCount(String hwType, AdvertisementCounts.CountScope scope) {
			// Builds the key "hw_" + type + suffix. For example, type "pc3000" with a scope whose
			// suffix is "Total" looks up "hw_pc3000Total", in any case.
			return counts == null ? null : counts.get("hw_" + hwType + scope.getKeySuffixName());
		}

		@JsonIgnore
		@Override
		public Collection<AdvertisementCountEntry> getCountEntries() {
			// Tries every object and scope pair and keeps only those with a count. The list order
			// follows the enum declaration order, first by object and then by scope.
			final List<AdvertisementCountEntry> res = new ArrayList<>();
			for (AdvertisementCounts.CountedObject what : AdvertisementCounts.CountedObject.values())
				for (AdvertisementCounts.CountScope scope : AdvertisementCounts.CountScope.values()) {
					final Integer c = getCount(what, scope);
					if (c != null)
						res.add(new AdvertisementCountEntry(what, scope, c));
				}
			return res;
		}

		@JsonIgnore
		@Override
		public int getCountEntriesSize() {
			// Rebuilds the full entry list just to count it, so each call repeats every lookup.
			return getCountEntries().size();
		}

		@JsonIgnore
		@Override
		public Collection<AdvertisementHwCountEntry> getHwCountEntries() {
			// Pairs each hardware type from getHwCountKeys with every scope and adds an entry only
			// where that key has a count.
			final List<AdvertisementHwCountEntry> res = new ArrayList<>();
			for (String hwType : getHwCountKeys())
				for (AdvertisementCounts.CountScope scope : AdvertisementCounts.CountScope.values()) {
					final Integer c = getHwCount(hwType, scope);
					if (c != null)
						res.add(new AdvertisementHwCountEntry(hwType, scope, c));
				}
			return res;
		}

		@JsonIgnore
		@Override
		public int getHwCountEntriesSize() {
			return getHwCountEntries().size();
		}

		/** The hardware types that have a count. */
		@JsonIgnore
		@Override
		public List<String> getHwCountKeys() {
			// Takes each key that starts with "hw_" and ends with a scope suffix, both tested
			// case-insensitively, and strips the three-character prefix and that suffix. For
			// example, "hw_pc3000Total" with suffix "Total" gives "pc3000". The TreeSet merges
			// types that appear under several scopes and sorts them by their case-sensitive
			// natural order, and keys that match no suffix are skipped.
			final Set<String> res = new TreeSet<>();
			if (counts != null)
				for (String key : counts.keySet())
					if (key.toLowerCase().startsWith("hw_"))
						for (AdvertisementCounts.CountScope scope : AdvertisementCounts.CountScope.values())
							if (key.toLowerCase().endsWith(scope.getKeySuffixName().toLowerCase()))
								res.add(key.substring(3, key.length() - scope.getKeySuffixName().length()));
			return new ArrayList<>(res);
		}

		/** The time of the advertisement the counts come from. */
		@JsonIgnore
		@Override
		public java.util.Date getCountDate() {
			// Timestamp extends java.util.Date, so the advertisement time is returned directly; it
			// is null when the advertisement had no timestamp.
			return timestamp;
		}

		@Override
		public String toString() {
			// Serializes with Dropwizard's preconfigured mapper. A failure is logged and returned
			// as text instead of being thrown.
			ObjectMapper mapper = Jackson.newObjectMapper();
			try {
				return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
			} catch (JsonProcessingException e) {
				LOG.error("Exception converting SliverTypeInfo to JSON", e);
				return "Exception converting SliverTypeInfo to JSON: " + e.getMessage();
			}
		}

		@JsonInclude(JsonInclude.Include.NON_NULL)
		@JsonIgnoreProperties("@context")
		public static class DiskImage {
			private final String description;
			private final String name;
			private final String os;
			private final String url;
			private final String version;
			private final Set<String> sliverTypes;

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
				// Copied into a TreeSet, so sliver types are sorted and duplicates removed. A null
				// element makes construction throw, because natural ordering cannot compare null.
				this.sliverTypes = sliverTypes == null ? null : new TreeSet<>(sliverTypes);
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

			@JsonProperty
			public Set<String> getSliverTypes() {
				if (sliverTypes == null)
					return null;
				// Read-only view over the sorted set, or null when no sliver types were given.
				return Collections.unmodifiableSet(sliverTypes);
			}

			/**
			 * Null-safe comparison of all six fields; the sliver types compare as sets, so input
			 * order and duplicates make no difference.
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
					LOG.error("Exception converting DiskImage to JSON", e);
					return "Exception converting DiskImage to JSON: " + e.getMessage();
				}
			}
		}

		@JsonInclude(JsonInclude.Include.NON_NULL)
		@JsonIgnoreProperties("@context")
		public static class SliverTypeInfo {
			private final String sliverType;
			private final Set<String> hardwareTypes;
			private final String defaultDiskImage;

			@JsonCreator
			public SliverTypeInfo(@JsonProperty("sliverType") String sliverType,
								  @JsonProperty("hardwareTypes") Collection<String> hardwareTypes,
								  @JsonProperty("defaultDiskImage") String defaultDiskImage) {
				this.sliverType = sliverType;
				// Hardware types are sorted and deduplicated on construction; the same rule on
				// null elements holds as for DiskImage sliver types.
				this.hardwareTypes = hardwareTypes == null ? null : new TreeSet<>(hardwareTypes);
				this.defaultDiskImage = defaultDiskImage;
			}

			@JsonProperty
			public String getSliverType() {
				return sliverType;
			}

			@JsonProperty
			public Set<String> getHardwareTypes() {
				if (hardwareTypes == null)
					return null;
				return Collections.unmodifiableSet(hardwareTypes);
			}

			@JsonProperty
			public String getDefaultDiskImage() {
				return defaultDiskImage;
			}

			/**
			 * Equal when sliver type, default disk image and the set of hardware types match, all
			 * compared null-safely; it agrees with hashCode.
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

			@Override
			public int hashCode() {
				int result = sliverType != null ? sliverType.hashCode() : 0;
				result = 31 * result + (hardwareTypes != null ? hardwareTypes.hashCode() : 0);
				result = 31 * result + (defaultDiskImage != null ? defaultDiskImage.hashCode() : 0);
				return result;
			}

			@Override
			public String toString() {
				ObjectMapper mapper = Jackson.newObjectMapper();
				try {
					return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
				} catch (JsonProcessingException e) {
					LOG.error("Exception converting SliverTypeInfo to JSON", e);
					return "Exception converting SliverTypeInfo to JSON: " + e.getMessage();
				}
			}

		}
	}

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonIgnoreProperties("@context")
	public static class HealthInfo {
		/**
		 * Holds the result of one health check: when it ran, a link to the result object, a
		 * numeric health value, short and full explanations, and a status string.
		 */
		private final Timestamp timestamp;
		private final Result result;
		private final Integer health;
		private final String healthExplanation;
		private final String healthExplanationFull;
		private final String status;

		/**
		 * Every field is optional. Missing JSON keys become null and are then left out again when
		 * written.
		 */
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

		@JsonProperty
		@JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
		@JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
		public Timestamp getTimestamp() {
			return timestamp;
		}

		/**
		 * Written as a link only, the same way as the advertisement result.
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
			// A failure is logged and returned as text, like the other toString methods here.
			ObjectMapper mapper = Jackson.newObjectMapper();
			try {
				return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
			} catch (JsonProcessingException e) {
				LOG.error("Exception converting HealthInfo to JSON", e);
				return "Exception converting HealthInfo to JSON: " + e.getMessage();
			}
		}

	}
}
