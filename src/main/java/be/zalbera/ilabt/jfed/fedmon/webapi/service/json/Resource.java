/*
 * Models one resource as a JSON-LD object that Jackson reads and writes. The @JsonCreator
 * constructor takes the core properties by JSON name and passes them, with an embedding flag, to
 * the full constructor, which fixes them as final fields. The link and fixed-node settings are
 * mutable fields filled afterwards through package-private setters. The @JsonProperty getters
 * define the JSON shape, while the @JsonIgnore helpers turn unset (null) settings into concrete
 * defaults for callers. A Resource holds a list of LinkInfo, and each LinkInfo pairs a
 * LinkInfoFilter with LinkInfoRules; equality and hashing cover the id, the uri and all own fields
 * except server and resourceClass.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Json-Ld object
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "resource", builderClass = ResourceBuilder.class, uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class Resource extends PrimaryIdObject<Integer> {
	/**
	 * Used only by toString, to report a failed JSON conversion before it falls back to an error
	 * text.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(Resource.class);
	/**
	 * The server and resourceClass are left out of equals and hashCode, so two resources that
	 * differ only in these links compare equal and hash alike.
	 */
	private final Server server;
	private final ResourceClass resourceClass;
	private final String rspecElementName;
	/**
	 * Boolean wrappers rather than primitives keep "not set" as null. With the class-level
	 * NON_NULL inclusion, an unset value is then omitted from the JSON instead of being written as
	 * false.
	 */
	private final Boolean layer3;
	private final Boolean requireFixedNodeAssignment;
	private final Boolean requireDiskImage;
	private final Boolean requireHardwareType;
	private final Boolean allowFixedNodeAssignment;
	private final Boolean allowDiskImage;
	private final Boolean allowHardwareType;
	private final Boolean defaultExclusive;
	private final Boolean allowModifyExclusive;
	private final String sliverType;
	private final String hardwareType;
	private final String diskImage;
	private final String componentUrn;

	@JsonCreator
	Resource(@JsonProperty("id") Integer id,
			 @JsonProperty("server") Server server,
			 @JsonProperty("resourceClass") ResourceClass resourceClass,
			 @JsonProperty("rspecElementName") String rspecElementName,
			 @JsonProperty("layer3") Boolean layer3,
			 @JsonProperty("requireFixedNodeAssignment") Boolean requireFixedNodeAssignment,
			 @JsonProperty("requireDiskImage") Boolean requireDiskImage,
			 @JsonProperty("requireHardwareType") Boolean requireHardwareType,
			 @JsonProperty("allowFixedNodeAssignment") Boolean allowFixedNodeAssignment,
			 @JsonProperty("allowDiskImage") Boolean allowDiskImage,
			 @JsonProperty("allowHardwareType") Boolean allowHardwareType,
			 @JsonProperty("defaultExclusive") Boolean defaultExclusive,
			 @JsonProperty("allowModifyExclusive") Boolean allowModifyExclusive,
			 @JsonProperty("sliverType") String sliverType,
			 @JsonProperty("hardwareType") String hardwareType,
			 @JsonProperty("diskImage") String diskImage,
			 @JsonProperty("componentUrn") String componentUrn,
			 @JsonProperty("@id") URI uri) {
		this(id,
				server,
				resourceClass,
				rspecElementName,
				layer3,
				requireFixedNodeAssignment,
				requireDiskImage,
				requireHardwareType,
				allowFixedNodeAssignment,
				allowDiskImage,
				allowHardwareType,
				defaultExclusive,
				allowModifyExclusive,
				sliverType,
				hardwareType,
				diskImage,
				componentUrn,
				uri,
				JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
	}

	/**
	 * Full constructor, package-private and so reachable only from the same package, such as
	 * ResourceBuilder. Nothing is validated or null-checked, so every property may be null, and
	 * the getters and the OrDefault helpers must tolerate that.
	 */
	Resource(Integer id,
			 Server server,
			 ResourceClass resourceClass,
			 String rspecElementName,
			 Boolean layer3,
			 Boolean requireFixedNodeAssignment,
			 Boolean requireDiskImage,
			 Boolean requireHardwareType,
			 Boolean allowFixedNodeAssignment,
			 Boolean allowDiskImage,
			 Boolean allowHardwareType,
			 Boolean defaultExclusive,
			 Boolean allowModifyExclusive,
			 String sliverType,
			 String hardwareType,
			 String diskImage,
			 String componentUrn,
			 URI uri,
			 boolean serializeInfo_SerializeAsEmbeddedObject) {
        // Id, URI and embedding flag belong to the superclass and must be handed up first, as Java
        // requires the super call before any field assignment.
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
		this.server = server;
		this.resourceClass = resourceClass;
		this.rspecElementName = rspecElementName;
		this.layer3 = layer3;
		this.requireFixedNodeAssignment = requireFixedNodeAssignment;
		this.requireDiskImage = requireDiskImage;
		this.requireHardwareType = requireHardwareType;
		this.allowFixedNodeAssignment = allowFixedNodeAssignment;
		this.allowDiskImage = allowDiskImage;
		this.allowHardwareType = allowHardwareType;
		this.defaultExclusive = defaultExclusive;
		this.allowModifyExclusive = allowModifyExclusive;
		this.sliverType = sliverType;
		this.hardwareType = hardwareType;
		this.diskImage = diskImage;
		this.componentUrn = componentUrn;
	}

	@Override
	@JsonProperty
	public Integer getId() {
		return id;
	}

	/**
	 * The server which can allocate this resource
	 *
	 */
	@JsonProperty
	@JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerDeserializer.class)
	@JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
	public Server getServer() {
		return server;
	}

	/**
	 * The id of the server which can allocate this resource
	 *
	 * @return The server id, or null if no server is set
	 */
	@JsonIgnore
	public Integer getServerId() {
		// Derived from the linked server rather than stored, so it can never disagree with
		// getServer; it returns null when no server is set and is kept out of the JSON.
		return server == null ? null : server.getId();
	}

	/**
	 * The class of the resource
	 *
	 */
	@JsonProperty
	@JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResourceClassDeserializer.class)
	@JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
	public ResourceClass getResourceClass() {
		return resourceClass;
	}

	/**
	 * The class of the resource
	 *
	 * @return The class id
	 */
	@JsonIgnore
	public String getResourceClassId() {
		// Same null-safe derivation as getServerId, but the id of a ResourceClass is a String.
		return resourceClass == null ? null : resourceClass.getId();
	}

	/**
	 * The name of the resource used in RSpecs
	 */
	@JsonProperty
	public String getRspecElementName() {
		return rspecElementName;
	}

	/**
	 * Whether the resource is a layer 3 resource
	 */
	@JsonProperty
	public Boolean getLayer3() {
		return layer3;
	}

	@JsonProperty
	public Boolean getRequireFixedNodeAssignment() {
		return requireFixedNodeAssignment;
	}

	@JsonProperty
	public Boolean getRequireDiskImage() {
		return requireDiskImage;
	}

	@JsonProperty
	public Boolean getRequireHardwareType() {
		return requireHardwareType;
	}

	@JsonProperty
	public Boolean getAllowFixedNodeAssignment() {
		return allowFixedNodeAssignment;
	}

	@JsonProperty
	public Boolean getAllowDiskImage() {
		return allowDiskImage;
	}

	@JsonProperty
	public Boolean getAllowHardwareType() {
		return allowHardwareType;
	}

	@JsonProperty
	public Boolean getDefaultExclusive() {
		return defaultExclusive;
	}

	@JsonProperty
	public Boolean getAllowModifyExclusive() {
		return allowModifyExclusive;
	}

	@JsonProperty
	public String getSliverType() {
		return sliverType;
	}

	@JsonProperty
	public String getHardwareType() {
		return hardwareType;
	}

	@JsonProperty
	public String getDiskImage() {
		return diskImage;
	}

	@JsonProperty
	public String getComponentUrn() {
		return componentUrn;
	}

	@Override
	@JsonProperty("@id")
	public URI getUri() {
		return uri;
	}

	

	@Override
	@JsonProperty("@type")
	public String getClassName() {
		return this.getClass().getSimpleName();
	}

	@JsonProperty("@type")
	private void setClassName(final String className) {
		// Any mismatch throws, including a null value, since equals(null) is false. For example,
		// "@type": "Server" makes reading a Resource fail with IllegalArgumentException.
		if (! this.getClass().getSimpleName().equals(className))
			throw new IllegalArgumentException("@type must be " + this.getClass().getSimpleName());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// getClass rather than instanceof, so an instance of a subclass never equals a plain
		// Resource.
		if (o == null || getClass() != o.getClass()) return false;

		Resource resource = (Resource) o;

		// Each field is compared null-safely: two nulls match, while null against a value does
		// not.
		if (componentUrn != null ? !componentUrn.equals(resource.componentUrn) : resource.componentUrn != null)
			return false;
		if (diskImage != null ? !diskImage.equals(resource.diskImage) : resource.diskImage != null) return false;
		if (defaultExclusive != null ? !defaultExclusive.equals(resource.defaultExclusive) : resource.defaultExclusive != null) return false;
		if (allowModifyExclusive != null ? !allowModifyExclusive.equals(resource.allowModifyExclusive) : resource.allowModifyExclusive != null) return false;
		if (hardwareType != null ? !hardwareType.equals(resource.hardwareType) : resource.hardwareType != null)
			return false;
		if (id != null ? !id.equals(resource.id) : resource.id != null) return false;
		if (layer3 != null ? !layer3.equals(resource.layer3) : resource.layer3 != null) return false;
		if (requireFixedNodeAssignment != null ? !requireFixedNodeAssignment.equals(resource.requireFixedNodeAssignment) : resource.requireFixedNodeAssignment != null) return false;
		if (requireHardwareType != null ? !requireHardwareType.equals(resource.requireHardwareType) : resource.requireHardwareType != null) return false;
		if (requireDiskImage != null ? !requireDiskImage.equals(resource.requireDiskImage) : resource.requireDiskImage != null) return false;
		if (allowFixedNodeAssignment != null ? !allowFixedNodeAssignment.equals(resource.allowFixedNodeAssignment) : resource.allowFixedNodeAssignment != null) return false;
		if (allowHardwareType != null ? !allowHardwareType.equals(resource.allowHardwareType) : resource.allowHardwareType != null) return false;
		if (allowDiskImage != null ? !allowDiskImage.equals(resource.allowDiskImage) : resource.allowDiskImage != null) return false;
		if (rspecElementName != null ? !rspecElementName.equals(resource.rspecElementName) : resource.rspecElementName != null)
			return false;
		if (sliverType != null ? !sliverType.equals(resource.sliverType) : resource.sliverType != null) return false;
		if (uri != null ? !uri.equals(resource.uri) : resource.uri != null) return false;
		// Settings set after construction are compared with Objects.equals, which handles null on
		// either side and compares lists element by element in order.
		if (!java.util.Objects.equals(allowedSliverTypes, resource.allowedSliverTypes)) return false;
		if (!java.util.Objects.equals(allowLinks, resource.allowLinks) || !java.util.Objects.equals(allowStitchedLinks, resource.allowStitchedLinks)) return false;
		if (!java.util.Objects.equals(allowedLinkTypes, resource.allowedLinkTypes) || !java.util.Objects.equals(defaultLinkType, resource.defaultLinkType)) return false;
		if (!java.util.Objects.equals(autoFilterFixedNodesByHardwareType, resource.autoFilterFixedNodesByHardwareType)) return false;
		if (!java.util.Objects.equals(autoFilterFixedNodesBySliverType, resource.autoFilterFixedNodesBySliverType)) return false;
		if (!java.util.Objects.equals(filterFixedNodesByHardwareType, resource.filterFixedNodesByHardwareType)) return false;
		if (!java.util.Objects.equals(filterFixedNodesBySliverType, resource.filterFixedNodesBySliverType)) return false;
		if (!java.util.Objects.equals(linkInfo, resource.linkInfo) || !java.util.Objects.equals(overwriteServerName, resource.overwriteServerName)) return false;
		if (!java.util.Objects.equals(allowSiteSelection, resource.allowSiteSelection)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Classic 31-multiplier chain over the same fields that equals checks, so equal resources
		// get equal hashes. With id 5 and rspecElementName null, the result after the next line is
		// 5 × 31 + 0 = 155.
		int result = id != null ? id.hashCode() : 0;
		result = 31 * result + (rspecElementName != null ? rspecElementName.hashCode() : 0);
		result = 31 * result + (layer3 != null ? layer3.hashCode() : 0);
		result = 31 * result + (requireFixedNodeAssignment != null ? requireFixedNodeAssignment.hashCode() : 0);
		result = 31 * result + (requireHardwareType != null ? requireHardwareType.hashCode() : 0);
		result = 31 * result + (requireDiskImage != null ? requireDiskImage.hashCode() : 0);
		result = 31 * result + (allowFixedNodeAssignment != null ? allowFixedNodeAssignment.hashCode() : 0);
		result = 31 * result + (allowHardwareType != null ? allowHardwareType.hashCode() : 0);
		result = 31 * result + (allowDiskImage != null ? allowDiskImage.hashCode() : 0);
		result = 31 * result + (defaultExclusive != null ? defaultExclusive.hashCode() : 0);
		result = 31 * result + (allowModifyExclusive != null ? allowModifyExclusive.hashCode() : 0);
		result = 31 * result + (sliverType != null ? sliverType.hashCode() : 0);
		result = 31 * result + (hardwareType != null ? hardwareType.hashCode() : 0);
		result = 31 * result + (diskImage != null ? diskImage.hashCode() : 0);
		result = 31 * result + (componentUrn != null ? componentUrn.hashCode() : 0);
		result = 31 * result + (uri != null ? uri.hashCode() : 0);
		// Folds in one Objects.hash over the twelve settings set after construction, which are
		// also the ones equals compares.
		result = 31 * result + java.util.Objects.hash(allowedSliverTypes, allowLinks, allowStitchedLinks, allowedLinkTypes, defaultLinkType,
				autoFilterFixedNodesByHardwareType, autoFilterFixedNodesBySliverType, filterFixedNodesByHardwareType,
				filterFixedNodesBySliverType, linkInfo, overwriteServerName, allowSiteSelection);
		return result;
	}

	@Override
	public String toString() {
		// A new mapper per call means toString uses only this class's annotations and no shared
		// mapper configuration.
		final ObjectMapper mapper = new ObjectMapper();

		try {
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
		} catch (JsonProcessingException e) {
			LOG.error("Exception converting Resource " + this.id + " to JSON", e);
			return "Exception converting Resource " + this.id + " to JSON: " + e.getMessage();
		}
	}


	/** Sliver types that may be used for this resource (set after construction by the builder or by Jackson). */
	private java.util.List<String> allowedSliverTypes;

	@JsonProperty
	public java.util.List<String> getAllowedSliverTypes() {
		return allowedSliverTypes;
	}

	@JsonProperty
	void setAllowedSliverTypes(java.util.List<String> allowedSliverTypes) {
		// Copies into a new ArrayList and then wraps it, so later changes to the caller's list do
		// not show here and getters hand out a read-only list; null stays null, which NON_NULL
		// omits from the JSON.
		this.allowedSliverTypes = allowedSliverTypes == null ? null : java.util.Collections.unmodifiableList(new java.util.ArrayList<>(allowedSliverTypes));
	}

	/*
	 * Link and fixed node settings of the resource (set after construction by the builder or by Jackson, like
	 * allowedSliverTypes).
	 */
	private Boolean allowLinks;
	private Boolean allowStitchedLinks;
	private java.util.List<String> allowedLinkTypes;
	private String defaultLinkType;
	private Boolean autoFilterFixedNodesByHardwareType;
	private Boolean autoFilterFixedNodesBySliverType;
	private java.util.List<String> filterFixedNodesByHardwareType;
	private java.util.List<String> filterFixedNodesBySliverType;
	private java.util.List<LinkInfo> linkInfo;
	private String overwriteServerName;
	private Boolean allowSiteSelection;

	@JsonProperty public Boolean getAllowLinks() { return allowLinks; }
	/**
	 * Setters are package-private but annotated, so Jackson can still use them while code outside
	 * the package cannot change a built resource.
	 */
	@JsonProperty void setAllowLinks(Boolean allowLinks) { this.allowLinks = allowLinks; }
	/** Links between nodes of this resource are allowed only if allowLinks is TRUE. */
	@JsonIgnore public boolean getAllowLinksOrDefault() { return allowLinks == Boolean.TRUE; }

	/**
	 * Like allowLinks, only Boolean.TRUE counts: null and FALSE both give false, so stitched links
	 * are off by default.
	 */
	@JsonProperty public Boolean getAllowStitchedLinks() { return allowStitchedLinks; }
	@JsonProperty void setAllowStitchedLinks(Boolean allowStitchedLinks) { this.allowStitchedLinks = allowStitchedLinks; }
	@JsonIgnore public boolean getAllowStitchedLinksOrDefault() { return allowStitchedLinks == Boolean.TRUE; }

	@JsonProperty public java.util.List<String> getAllowedLinkTypes() { return allowedLinkTypes; }
	/**
	 * Goes through unmodifiableCopy, so it follows the same copy-and-wrap rule as
	 * setAllowedSliverTypes.
	 */
	@JsonProperty void setAllowedLinkTypes(java.util.List<String> allowedLinkTypes) { this.allowedLinkTypes = unmodifiableCopy(allowedLinkTypes); }

	@JsonProperty public String getDefaultLinkType() { return defaultLinkType; }
	/**
	 * Stores null as given; only getDefaultLinkTypeOrDefault substitutes a value, and it replaces
	 * null only, not an empty string.
	 */
	@JsonProperty void setDefaultLinkType(String defaultLinkType) { this.defaultLinkType = defaultLinkType; }
	/** The default link type, "lan" if none is set. */
	@JsonIgnore public String getDefaultLinkTypeOrDefault() { return defaultLinkType == null ? "lan" : defaultLinkType; }

	@JsonProperty public Boolean getAutoFilterFixedNodesByHardwareType() { return autoFilterFixedNodesByHardwareType; }
	@JsonProperty void setAutoFilterFixedNodesByHardwareType(Boolean b) { this.autoFilterFixedNodesByHardwareType = b; }
	/** Filtering the fixed nodes by hardware type is on unless it is set to FALSE. */
	@JsonIgnore public boolean getAutoFilterFixedNodesByHardwareTypeOrDefault() { return autoFilterFixedNodesByHardwareType != Boolean.FALSE; }

	/**
	 * Same rule as the hardware-type filter: null and TRUE both give true, so sliver-type
	 * filtering is on by default, the opposite of the allowLinks defaults.
	 */
	@JsonProperty public Boolean getAutoFilterFixedNodesBySliverType() { return autoFilterFixedNodesBySliverType; }
	@JsonProperty void setAutoFilterFixedNodesBySliverType(Boolean b) { this.autoFilterFixedNodesBySliverType = b; }
	@JsonIgnore public boolean getAutoFilterFixedNodesBySliverTypeOrDefault() { return autoFilterFixedNodesBySliverType != Boolean.FALSE; }

	@JsonProperty public java.util.List<String> getFilterFixedNodesByHardwareType() { return filterFixedNodesByHardwareType; }
	@JsonProperty void setFilterFixedNodesByHardwareType(java.util.List<String> l) { this.filterFixedNodesByHardwareType = unmodifiableCopy(l); }
	/**
	 * Null becomes an immutable empty list so callers can iterate without a null check; a set
	 * value is already the read-only copy made by the setter.
	 */
	@JsonIgnore public java.util.List<String> getFilterFixedNodesByHardwareTypeOrDefault() {
		return filterFixedNodesByHardwareType == null ? java.util.Collections.emptyList() : filterFixedNodesByHardwareType;
	}

	@JsonProperty public java.util.List<String> getFilterFixedNodesBySliverType() { return filterFixedNodesBySliverType; }
	@JsonProperty void setFilterFixedNodesBySliverType(java.util.List<String> l) { this.filterFixedNodesBySliverType = unmodifiableCopy(l); }
	/**
	 * Same null-to-empty rule as the hardware-type list.
	 */
	@JsonIgnore public java.util.List<String> getFilterFixedNodesBySliverTypeOrDefault() {
		return filterFixedNodesBySliverType == null ? java.util.Collections.emptyList() : filterFixedNodesBySliverType;
	}

	/**
	 * Same null-to-empty rule, for allowedSliverTypes, which has no OrDefault getter of its own.
	 */
	@JsonIgnore public java.util.List<String> getAllowedSliverTypesNonNull() {
		return allowedSliverTypes == null ? java.util.Collections.emptyList() : allowedSliverTypes;
	}

	@JsonProperty public java.util.List<LinkInfo> getLinkInfo() { return linkInfo; }
	@JsonProperty void setLinkInfo(java.util.List<LinkInfo> linkInfo) { this.linkInfo = unmodifiableCopy(linkInfo); }
	/**
	 * Null gives an empty list, meaning no per-link rules at all.
	 */
	@JsonIgnore public java.util.List<LinkInfo> getLinkInfoOrDefault() { return linkInfo == null ? java.util.Collections.emptyList() : linkInfo; }

	/** The name to show for the server of this resource instead of its own name (null: its own name). */
	@JsonProperty public String getOverwriteServerName() { return overwriteServerName; }
	@JsonProperty void setOverwriteServerName(String overwriteServerName) { this.overwriteServerName = overwriteServerName; }
	/**
	 * Both null and an empty name count as "no override", so an empty string never replaces the
	 * server's name.
	 */
	@JsonIgnore public boolean hasOverwriteServerName() { return overwriteServerName != null && !overwriteServerName.isEmpty(); }

	@JsonProperty("allowSiteSelection") public Boolean getAllowSiteSelection() { return allowSiteSelection; }
	@JsonProperty("allowSiteSelection") void setAllowSiteSelection(Boolean allowSiteSelection) { this.allowSiteSelection = allowSiteSelection; }
	/** The user may pick the site (server) of this resource, unless allowSiteSelection is FALSE. */
	@JsonIgnore public boolean isSiteSelectionAllowed() { return allowSiteSelection != Boolean.FALSE; }

	/**
	 * Shared by the list setters: null in gives null out; otherwise it returns a snapshot that
	 * neither the caller nor later readers can modify.
	 */
	private static <X> java.util.List<X> unmodifiableCopy(java.util.List<X> l) {
		return l == null ? null : java.util.Collections.unmodifiableList(new java.util.ArrayList<>(l));
	}

	/** Which links a LinkInfo applies to: the other end of the link matches one of the set criteria. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class LinkInfoFilter {
		/**
		 * Unlike the Resource setters, these lists are stored as passed and not copied, so changes
		 * the caller makes to them later show through here.
		 */
		private final Boolean matchSameResource;
		private final Boolean matchAnySameServer;
		private final Boolean matchAnyInterServer;
		private final java.util.List<Integer> matchResourceId;
		private final java.util.List<Integer> matchServerId;
		private final java.util.List<String> matchCategory;
		private final java.util.List<String> matchFederation;
		private final Integer maxNodeCount;

		/**
		 * Every criterion is optional; NON_NULL drops unset ones when writing, and Jackson passes
		 * null for keys missing from the input.
		 */
		@JsonCreator
		public LinkInfoFilter(@JsonProperty("matchSameResource") Boolean matchSameResource,
							  @JsonProperty("matchAnySameServer") Boolean matchAnySameServer,
							  @JsonProperty("matchAnyInterServer") Boolean matchAnyInterServer,
							  @JsonProperty("matchResourceId") java.util.List<Integer> matchResourceId,
							  @JsonProperty("matchServerId") java.util.List<Integer> matchServerId,
							  @JsonProperty("matchCategory") java.util.List<String> matchCategory,
							  @JsonProperty("matchFederation") java.util.List<String> matchFederation,
							  @JsonProperty("maxNodeCount") Integer maxNodeCount) {
			this.matchSameResource = matchSameResource;
			this.matchAnySameServer = matchAnySameServer;
			this.matchAnyInterServer = matchAnyInterServer;
			this.matchResourceId = matchResourceId;
			this.matchServerId = matchServerId;
			this.matchCategory = matchCategory;
			this.matchFederation = matchFederation;
			this.maxNodeCount = maxNodeCount;
		}

		@JsonProperty public Boolean getMatchSameResource() { return matchSameResource; }
		@JsonProperty public Boolean getMatchAnySameServer() { return matchAnySameServer; }
		@JsonProperty public Boolean getMatchAnyInterServer() { return matchAnyInterServer; }
		@JsonProperty public java.util.List<Integer> getMatchResourceId() { return matchResourceId; }
		@JsonProperty public java.util.List<Integer> getMatchServerId() { return matchServerId; }
		@JsonProperty public java.util.List<String> getMatchCategory() { return matchCategory; }
		@JsonProperty public java.util.List<String> getMatchFederation() { return matchFederation; }
		@JsonProperty public Integer getMaxNodeCount() { return maxNodeCount; }

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			// Uses instanceof, unlike Resource.equals, so a subclass instance can equal a plain
			// LinkInfoFilter when all eight fields match.
			if (!(o instanceof LinkInfoFilter)) return false;
			final LinkInfoFilter f = (LinkInfoFilter) o;
			return java.util.Objects.equals(matchSameResource, f.matchSameResource) && java.util.Objects.equals(matchAnySameServer, f.matchAnySameServer)
					&& java.util.Objects.equals(matchAnyInterServer, f.matchAnyInterServer) && java.util.Objects.equals(matchResourceId, f.matchResourceId)
					&& java.util.Objects.equals(matchServerId, f.matchServerId) && java.util.Objects.equals(matchCategory, f.matchCategory)
					&& java.util.Objects.equals(matchFederation, f.matchFederation) && java.util.Objects.equals(maxNodeCount, f.maxNodeCount);
		}

		@Override
		public int hashCode() {
			// Hashes the same eight fields that equals compares, keeping the two consistent.
			return java.util.Objects.hash(matchSameResource, matchAnySameServer, matchAnyInterServer, matchResourceId, matchServerId,
					matchCategory, matchFederation, maxNodeCount);
		}
	}

	/** What a link may be: allowed at all, allowed without link type, the allowed link types and the default one. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class LinkInfoRules {
		/**
		 * All four rules are nullable and, as in the filter, the list is kept as passed without a
		 * copy.
		 */
		private final Boolean allowLink;
		private final Boolean allowNoLinkType;
		private final java.util.List<String> allowedLinkTypes;
		private final String defaultLinkType;

		@JsonCreator
		public LinkInfoRules(@JsonProperty("allowLink") Boolean allowLink,
							 @JsonProperty("allowNoLinkType") Boolean allowNoLinkType,
							 @JsonProperty("allowedLinkTypes") java.util.List<String> allowedLinkTypes,
							 @JsonProperty("defaultLinkType") String defaultLinkType) {
			this.allowLink = allowLink;
			this.allowNoLinkType = allowNoLinkType;
			this.allowedLinkTypes = allowedLinkTypes;
			this.defaultLinkType = defaultLinkType;
		}

		@JsonProperty public Boolean getAllowLink() { return allowLink; }
		@JsonProperty public Boolean getAllowNoLinkType() { return allowNoLinkType; }
		@JsonProperty public java.util.List<String> getAllowedLinkTypes() { return allowedLinkTypes; }
		@JsonProperty public String getDefaultLinkType() { return defaultLinkType; }

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof LinkInfoRules)) return false;
			final LinkInfoRules r = (LinkInfoRules) o;
			// Field-by-field null-safe comparison; the allowed link types must match in the same
			// order to be equal.
			return java.util.Objects.equals(allowLink, r.allowLink) && java.util.Objects.equals(allowNoLinkType, r.allowNoLinkType)
					&& java.util.Objects.equals(allowedLinkTypes, r.allowedLinkTypes) && java.util.Objects.equals(defaultLinkType, r.defaultLinkType);
		}

		@Override
		public int hashCode() { return java.util.Objects.hash(allowLink, allowNoLinkType, allowedLinkTypes, defaultLinkType); }
	}

	/** Link rules of the resource that apply to the links whose other end matches the filter (no filter: all links). */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class LinkInfo {
		/**
		 * Either part may be null; the JSON then omits it because of NON_NULL.
		 */
		private final LinkInfoFilter filter;
		private final LinkInfoRules rules;

		@JsonCreator
		public LinkInfo(@JsonProperty("filter") LinkInfoFilter filter, @JsonProperty("rules") LinkInfoRules rules) {
			this.filter = filter;
			this.rules = rules;
		}

		@JsonProperty public LinkInfoFilter getFilter() { return filter; }
		@JsonProperty public LinkInfoRules getRules() { return rules; }

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof LinkInfo)) return false;
			// Delegates to the equals of LinkInfoFilter and LinkInfoRules, so two LinkInfo objects
			// are equal when their filters and rules are value-equal, even if they are different
			// objects.
			return java.util.Objects.equals(filter, ((LinkInfo) o).filter) && java.util.Objects.equals(rules, ((LinkInfo) o).rules);
		}

		@Override
		public int hashCode() { return java.util.Objects.hash(filter, rules); }
	}
}
