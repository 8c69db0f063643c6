/*
 * Gathers the values of a Resource through chained setters that each return this, then builds it
 * whole with create or reduced by a Minimization with createMinimized. The server and resource
 * class references may be given as finished objects or as builders, and builders are only run
 * inside create and createMinimized. Values the Resource constructor takes are passed in directly,
 * while the twelve link, filter, sliver and site settings are applied afterwards through the
 * Resource's package-private setters in withAllowedSliverTypes. The static minimize helpers copy
 * an existing Resource into a fresh builder and call createMinimized on it. Builder state is never
 * cleared, so one builder can create many resources.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Json-Ld Object Builder
 */
@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Resource.class)
public class ResourceBuilder extends PrimaryIdObjectBuilder<Integer, Resource, ResourceBuilder> {
	private Server server;
	/**
	 * Server and resource class can each be given either as an object or as a builder. create and
	 * createMinimized reject having both set for the same reference.
	 */
	private ServerBuilder serverBuilder;
	private ResourceClass resourceClass;
	private ResourceClassBuilder resourceClassBuilder;
	/**
	 * The plain properties below map one to one to Resource constructor parameters and stay null
	 * until set; null is passed through unchanged, and the Resource then leaves it out of JSON
	 * because of its NON_NULL inclusion.
	 */
	private String rspecElementName;
	private Boolean layer3;
	private Boolean requireFixedNodeAssignment;
	private Boolean requireDiskImage;
	private Boolean requireHardwareType;
	private Boolean allowFixedNodeAssignment;
	private Boolean allowDiskImage;
	private Boolean allowHardwareType;
	private Boolean defaultExclusive;
	private Boolean allowModifyExclusive;
	private String sliverType;
	private String hardwareType;
	private String diskImage;
	private String componentUrn;

	/**
	 * Starts with every field null; calling create right away yields a Resource whose properties
	 * are all null, since no field is required.
	 */
	public ResourceBuilder() {
	}

	/**
	 * orig must not be null, since the first getter call would throw NullPointerException. server
	 * and resourceClass are copied as objects, and both builder fields stay null. The source's
	 * embedded flag is not copied; create and createMinimized each decide it again.
	 */
	public ResourceBuilder(Resource orig) {
		// Taken as is: the list from a Resource is already an unmodifiable copy, and this builder
		// offers no way to add to it, only to replace it.
		this.allowedSliverTypes = orig.getAllowedSliverTypes();
		this.allowLinks = orig.getAllowLinks();
		this.allowStitchedLinks = orig.getAllowStitchedLinks();
		// Copied into a fresh ArrayList because the Resource's list is unmodifiable and
		// addAllowedLinkType appends to this field in place; without the copy that add would throw
		// UnsupportedOperationException.
		this.allowedLinkTypes = orig.getAllowedLinkTypes() == null ? null : new java.util.ArrayList<>(orig.getAllowedLinkTypes());
		this.defaultLinkType = orig.getDefaultLinkType();
		this.autoFilterFixedNodesByHardwareType = orig.getAutoFilterFixedNodesByHardwareType();
		this.autoFilterFixedNodesBySliverType = orig.getAutoFilterFixedNodesBySliverType();
		// These lists are kept as the Resource's unmodifiable lists; the setters replace them
		// rather than change them, and create copies them again.
		this.filterFixedNodesByHardwareType = orig.getFilterFixedNodesByHardwareType();
		this.filterFixedNodesBySliverType = orig.getFilterFixedNodesBySliverType();
		this.linkInfo = orig.getLinkInfo();
		this.overwriteServerName = orig.getOverwriteServerName();
		this.allowSiteSelection = orig.getAllowSiteSelection();
		// id and uri are the inherited builder fields; copying them lets a minimization that
		// includes the id keep the original identity.
		this.id = orig.getId();
		// The server and resource class come over as objects, so create reuses these same
		// instances instead of building new ones.
		this.server = orig.getServer();
		this.resourceClass = orig.getResourceClass();
		this.rspecElementName = orig.getRspecElementName();
		this.layer3 = orig.getLayer3();
		this.requireFixedNodeAssignment = orig.getRequireFixedNodeAssignment();
		this.requireDiskImage = orig.getRequireDiskImage();
		this.requireHardwareType = orig.getRequireHardwareType();
		this.allowFixedNodeAssignment = orig.getAllowFixedNodeAssignment();
		this.allowDiskImage = orig.getAllowDiskImage();
		this.allowHardwareType = orig.getAllowHardwareType();
		this.defaultExclusive = orig.getDefaultExclusive();
		this.allowModifyExclusive = orig.getAllowModifyExclusive();
		this.sliverType = orig.getSliverType();
		this.hardwareType = orig.getHardwareType();
		this.diskImage = orig.getDiskImage();
		this.componentUrn = orig.getComponentUrn();
		this.uri = orig.getUri();
	}

	/**
	 * Inherited field; null is allowed and reaches the Resource as a null id.
	 */
	@Override
	public ResourceBuilder setId(Integer id) {
		this.id = id;
		return this;
	}

	/**
	 * see {@link Resource#getServer()}
	 */
	@JsonLdObjectsMetaData.ReferenceSetter(objectClass = Server.class)
	public ResourceBuilder setServer(Server server) {
		// Does not clear serverBuilder, so if both end up set, create and createMinimized throw
		// IllegalStateException.
		this.server = server;
		return this;
	}

	/**
	 * see {@link Resource#getServer()}
	 */
	@JsonLdObjectsMetaData.ReferenceSetter(objectClass = Server.class, builderReference = true)
	public ResourceBuilder setServerBuilder(ServerBuilder serverBuilder) {
		// Only the builder reference is kept; its create runs later, once per create or
		// createMinimized call.
		this.serverBuilder = serverBuilder;
		return this;
	}

	/**
	 * see {@link Resource#getResourceClass()}
	 */
	@JsonLdObjectsMetaData.ReferenceSetter(objectClass = ResourceClass.class)
	public ResourceBuilder setResourceClass(ResourceClass resourceClass) {
		// Like setServer, leaves resourceClassBuilder as it is, so setting both makes the later
		// create fail.
		this.resourceClass = resourceClass;
		return this;
	}

	/**
	 * see {@link Resource#getResourceClass()}
	 */
	@JsonLdObjectsMetaData.ReferenceSetter(objectClass = ResourceClass.class, builderReference = true)
	public ResourceBuilder setResourceClassBuilder(ResourceClassBuilder resourceClassBuilder) {
		this.resourceClassBuilder = resourceClassBuilder;
		return this;
	}

	/**
	 * see {@link Resource#getRspecElementName()}
	 */
	public ResourceBuilder setRspecElementName(String rspecElementName) {
		this.rspecElementName = rspecElementName;
		return this;
	}

	/**
	 * see {@link Resource#getLayer3()}
	 */
	public ResourceBuilder setLayer3(Boolean layer3) {
		this.layer3 = layer3;
		return this;
	}

	/**
	 * see {@link Resource#getRequireFixedNodeAssignment()}
	 */
	public ResourceBuilder setRequireFixedNodeAssignment(Boolean requireFixedNodeAssignment) {
		this.requireFixedNodeAssignment = requireFixedNodeAssignment;
		return this;
	}

	/**
	 * see {@link Resource#getRequireDiskImage()}
	 */
	public ResourceBuilder setRequireDiskImage(Boolean requireDiskImage) {
		this.requireDiskImage = requireDiskImage;
		return this;
	}

	/**
	 * see {@link Resource#getRequireHardwareType()}
	 */
	public ResourceBuilder setRequireHardwareType(Boolean requireHardwareType) {
		this.requireHardwareType = requireHardwareType;
		return this;
	}

	/**
	 * see {@link Resource#getAllowFixedNodeAssignment()}
	 */
	public ResourceBuilder setAllowFixedNodeAssignment(Boolean allowFixedNodeAssignment) {
		this.allowFixedNodeAssignment = allowFixedNodeAssignment;
		return this;
	}

	/**
	 * see {@link Resource#getAllowDiskImage()}
	 */
	public ResourceBuilder setAllowDiskImage(Boolean allowDiskImage) {
		this.allowDiskImage = allowDiskImage;
		return this;
	}

	/**
	 * see {@link Resource#getAllowHardwareType()}
	 */
	public ResourceBuilder setAllowHardwareType(Boolean allowHardwareType) {
		this.allowHardwareType = allowHardwareType;
		return this;
	}

	/**
	 * see {@link Resource#getDefaultExclusive()}
	 */
	public ResourceBuilder setDefaultExclusive(Boolean defaultExclusive) {
		this.defaultExclusive = defaultExclusive;
		return this;
	}

	/**
	 * see {@link Resource#getAllowModifyExclusive()}
	 */
	public ResourceBuilder setAllowModifyExclusive(Boolean allowModifyExclusive) {
		this.allowModifyExclusive = allowModifyExclusive;
		return this;
	}

	/**
	 * see {@link Resource#getSliverType()}
	 */
	public ResourceBuilder setSliverType(String sliverType) {
		this.sliverType = sliverType;
		return this;
	}

	/**
	 * see {@link Resource#getHardwareType()}
	 */
	public ResourceBuilder setHardwareType(String hardwareType) {
		this.hardwareType = hardwareType;
		return this;
	}

	/**
	 * see {@link Resource#getDiskImage()}
	 */
	public ResourceBuilder setDiskImage(String diskImage) {
		this.diskImage = diskImage;
		return this;
	}

	/**
	 * see {@link Resource#getComponentUrn()}
	 */
	public ResourceBuilder setComponentUrn(String componentUrn) {
		this.componentUrn = componentUrn;
		return this;
	}

	@Override
	public ResourceBuilder setUri(URI uri) {
		// Inherited field; createMinimized keeps it only when the minimization includes the id,
		// the same rule as for id.
		this.uri = uri;
		return this;
	}

	/**
	 * Builder-side list; unlike the Resource's it is a plain mutable copy, and create hands it to
	 * Resource.setAllowedSliverTypes, which takes its own unmodifiable copy.
	 */
	private List<String> allowedSliverTypes;

	public List<String> getAllowedSliverTypes() {
		return allowedSliverTypes;
	}

	public ResourceBuilder setAllowedSliverTypes(List<String> allowedSliverTypes) {
		// Copies the caller's list so changes made to it after this call do not reach the builder;
		// null stays null rather than becoming empty.
		this.allowedSliverTypes = allowedSliverTypes == null ? null : new java.util.ArrayList<>(allowedSliverTypes);
		return this;
	}

	/**
	 * With allowedSliverTypes these make up the twelve late-set settings; none is a Resource
	 * constructor parameter, so they reach the Resource only through withAllowedSliverTypes.
	 */
	private Boolean allowLinks;
	private Boolean allowStitchedLinks;
	private List<String> allowedLinkTypes;
	private String defaultLinkType;
	private Boolean autoFilterFixedNodesByHardwareType;
	private Boolean autoFilterFixedNodesBySliverType;
	private List<String> filterFixedNodesByHardwareType;
	private List<String> filterFixedNodesBySliverType;
	private List<Resource.LinkInfo> linkInfo;
	private String overwriteServerName;
	private Boolean allowSiteSelection;

	/**
	 * Null leaves the Resource's getAllowLinksOrDefault at false, since only TRUE enables links.
	 */
	public ResourceBuilder setAllowLinks(Boolean allowLinks) { this.allowLinks = allowLinks; return this; }
	public ResourceBuilder setAllowStitchedLinks(Boolean allowStitchedLinks) { this.allowStitchedLinks = allowStitchedLinks; return this; }
	public ResourceBuilder setAllowedLinkTypes(List<String> allowedLinkTypes) {
		this.allowedLinkTypes = allowedLinkTypes == null ? null : new java.util.ArrayList<>(allowedLinkTypes);
		return this;
	}
	/**
	 * Creates the list on first use, so a call with no prior setAllowedLinkTypes gives a
	 * one-element list; duplicates and null entries are appended as given, so adding "lan" twice
	 * yields two entries.
	 */
	public ResourceBuilder addAllowedLinkType(String linkType) {
		if (this.allowedLinkTypes == null)
			this.allowedLinkTypes = new java.util.ArrayList<>();
		this.allowedLinkTypes.add(linkType);
		return this;
	}
	/**
	 * Null here makes Resource.getDefaultLinkTypeOrDefault return "lan".
	 */
	public ResourceBuilder setDefaultLinkType(String defaultLinkType) { this.defaultLinkType = defaultLinkType; return this; }
	/**
	 * Null and TRUE both leave automatic filtering on in the Resource; only FALSE turns it off.
	 */
	public ResourceBuilder setAutoFilterFixedNodesByHardwareType(Boolean b) { this.autoFilterFixedNodesByHardwareType = b; return this; }
	public ResourceBuilder setAutoFilterFixedNodesBySliverType(Boolean b) { this.autoFilterFixedNodesBySliverType = b; return this; }
	/**
	 * Unlike setAllowedLinkTypes, these store the caller's list itself, so edits made to it before
	 * create show up in the built Resource; the Resource setters then take their own copy, so
	 * later edits do not.
	 */
	public ResourceBuilder setFilterFixedNodesByHardwareType(List<String> l) { this.filterFixedNodesByHardwareType = l; return this; }
	public ResourceBuilder setFilterFixedNodesBySliverType(List<String> l) { this.filterFixedNodesBySliverType = l; return this; }
	public ResourceBuilder setLinkInfo(List<Resource.LinkInfo> linkInfo) { this.linkInfo = linkInfo; return this; }
	/**
	 * An empty string is stored, but Resource.hasOverwriteServerName treats it like null.
	 */
	public ResourceBuilder setOverwriteServerName(String overwriteServerName) { this.overwriteServerName = overwriteServerName; return this; }
	/**
	 * Null or TRUE makes Resource.isSiteSelectionAllowed return true; only FALSE forbids site
	 * selection.
	 */
	public ResourceBuilder setAllowSiteSelection(Boolean allowSiteSelection) { this.allowSiteSelection = allowSiteSelection; return this; }

	/**
	 * Applies all twelve late-set settings to a freshly constructed Resource and returns that same
	 * instance, so create and createMinimized can wrap their constructor call. The Resource
	 * setters copy each list into an unmodifiable list, so the list objects of builder and
	 * Resource are not shared. It runs with the same values on both paths, whatever the
	 * minimization.
	 */
	private Resource withAllowedSliverTypes(Resource resource) {
		resource.setAllowedSliverTypes(allowedSliverTypes);
		resource.setAllowLinks(allowLinks);
		resource.setAllowStitchedLinks(allowStitchedLinks);
		resource.setAllowedLinkTypes(allowedLinkTypes);
		resource.setDefaultLinkType(defaultLinkType);
		resource.setAutoFilterFixedNodesByHardwareType(autoFilterFixedNodesByHardwareType);
		resource.setAutoFilterFixedNodesBySliverType(autoFilterFixedNodesBySliverType);
		resource.setFilterFixedNodesByHardwareType(filterFixedNodesByHardwareType);
		resource.setFilterFixedNodesBySliverType(filterFixedNodesBySliverType);
		resource.setLinkInfo(linkInfo);
		resource.setOverwriteServerName(overwriteServerName);
		resource.setAllowSiteSelection(allowSiteSelection);
		return resource;
	}

	@Override
	public Resource create() {
		// The resource class pair is checked and built before the server pair. So when the server
		// pair conflicts, a nested ResourceClassBuilder has already run its create before the
		// exception.
		if (resourceClassBuilder != null && resourceClass != null)
			throw new IllegalStateException("Either none, only resourceClass or only resourceClassBuilder must be set, not both.");
		// Stays null unless one of the two sources is set; a Resource without a resource class is
		// allowed.
		ResourceClass usedResourceClass = null;
		if (resourceClass != null)
			usedResourceClass = resourceClass;
		// A set builder is built anew on every call, so each create returns a Resource with its
		// own nested ResourceClass.
		if (resourceClassBuilder != null)
			usedResourceClass = resourceClassBuilder.create();

		if (serverBuilder != null && server != null)
			throw new IllegalStateException("Either none, only server or only serverBuilder must be set, not both.");
		Server usedServer = null;
		if (server != null)
			usedServer = server;
		// serverBuilder.create runs on every call, so repeated creates each get their own nested
		// Server.
		if (serverBuilder != null)
			usedServer = serverBuilder.create();

		// The embedded flag comes from mustSerializeAsEmbeddedObjectForNonMinimizedCreate, never
		// from a copied Resource.
		return withAllowedSliverTypes(new Resource(id,
				usedServer,
				usedResourceClass,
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
				mustSerializeAsEmbeddedObjectForNonMinimizedCreate()));
	}

	@Override
	public Resource createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
		// Follows the same either-or rules and the same build order as create.
		if (resourceClassBuilder != null && resourceClass != null)
			throw new IllegalStateException("Either none, only resourceClass or only resourceClassBuilder must be set, not both.");
		// Nested builders are run in full here and only afterwards reduced to ID_ONLY by minimize.
		ResourceClass usedResourceClass = null;
		if (resourceClass != null)
			usedResourceClass = resourceClass;
		if (resourceClassBuilder != null)
			usedResourceClass = resourceClassBuilder.create();

		if (serverBuilder != null && server != null)
			throw new IllegalStateException("Either none, only server or only serverBuilder must be set, not both.");
		Server usedServer = null;
		if (server != null)
			usedServer = server;
		if (serverBuilder != null)
			usedServer = serverBuilder.create();

		// id and uri follow includeId, the server and all plain properties follow
		// includeOtherProperties, and the resource class follows includeParent. Kept references
		// are themselves reduced to ID_ONLY, and each is null-checked first so minimize is never
		// handed null. For example, a minimization that includes the parent but not other
		// properties keeps only the resource class link and drops the server.
		return withAllowedSliverTypes(new Resource(
				minimization.includeId() ? id : null,
				usedServer != null && minimization.includeOtherProperties() ? ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY, usedServer) : null,
				usedResourceClass != null && minimization.includeParent() ? ResourceClassBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY, usedResourceClass) : null,
				minimization.includeOtherProperties() ? rspecElementName : null,
				minimization.includeOtherProperties() ? layer3 : null,
				minimization.includeOtherProperties() ? requireFixedNodeAssignment : null,
				minimization.includeOtherProperties() ? requireDiskImage : null,
				minimization.includeOtherProperties() ? requireHardwareType : null,
				minimization.includeOtherProperties() ? allowFixedNodeAssignment : null,
				minimization.includeOtherProperties() ? allowDiskImage : null,
				minimization.includeOtherProperties() ? allowHardwareType : null,
				minimization.includeOtherProperties() ? defaultExclusive : null,
				minimization.includeOtherProperties() ? allowModifyExclusive : null,
				minimization.includeOtherProperties() ? sliverType : null,
				minimization.includeOtherProperties() ? hardwareType : null,
				minimization.includeOtherProperties() ? diskImage : null,
				minimization.includeOtherProperties() ? componentUrn : null,
				minimization.includeId() ? uri : null,
				minimization.serializeAsEmbeddedObject()));
	}

	/**
	 * A null collection yields null, not an empty list. The output has one entry per element, in
	 * the iteration order of in. A null element throws NullPointerException in the copy
	 * constructor.
	 */
	public static List<Resource> minimize(JsonLdObjectsMetaData.Minimization minimization, Collection<Resource> in) {
		if (in == null)
			return null;

		// A new ArrayList, so callers may change the result; each element is minimized through its
		// own fresh builder, leaving the input resources untouched.
		final List<Resource> res = new ArrayList<>();
		for (Resource r : in)
			res.add(new ResourceBuilder(r).createMinimized(minimization));
		return res;
	}

	public static Resource minimize(JsonLdObjectsMetaData.Minimization minimization, Resource in) {
		// Null in gives null out.
		if (in == null)
			return null;

		// Going through a builder means the minimized Resource is always a new object, even when
		// the minimization keeps everything.
		return new ResourceBuilder(in).createMinimized(minimization);
	}

	/**
	 * Returns the builder's current id, which may differ from that of a Resource already created
	 * from it.
	 */
	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public URI getUri() {
		return uri;
	}

	/**
	 * Returns only a directly set server. A server supplied through setServerBuilder is visible
	 * only via getServerBuilder, and this getter then returns null.
	 */
	@JsonLdObjectsMetaData.ReferenceGetter(objectClass = Server.class)
	public Server getServer() {
		return server;
	}

	/**
	 * Like getServer, returns only a directly set resource class, not one held by
	 * resourceClassBuilder.
	 */
	@JsonLdObjectsMetaData.ReferenceGetter(objectClass = ResourceClass.class)
	public ResourceClass getResourceClass() {
		return resourceClass;
	}

	public String getRspecElementName() {
		return rspecElementName;
	}

	public Boolean getLayer3() {
		return layer3;
	}

	public Boolean getRequireFixedNodeAssignment() {
		return requireFixedNodeAssignment;
	}

	public Boolean getRequireDiskImage() {
		return requireDiskImage;
	}

	public Boolean getRequireHardwareType() {
		return requireHardwareType;
	}

	public Boolean getAllowFixedNodeAssignment() {
		return allowFixedNodeAssignment;
	}

	public Boolean getAllowDiskImage() {
		return allowDiskImage;
	}

	public Boolean getAllowHardwareType() {
		return allowHardwareType;
	}

	public Boolean getDefaultExclusive() {
		return defaultExclusive;
	}

	public Boolean getAllowModifyExclusive() {
		return allowModifyExclusive;
	}

	public String getSliverType() {
		return sliverType;
	}

	public String getHardwareType() {
		return hardwareType;
	}

	public String getDiskImage() {
		return diskImage;
	}

	public String getComponentUrn() {
		return componentUrn;
	}

	/**
	 * Returns the stored builder unbuilt; it is the same instance that create and createMinimized
	 * will run.
	 */
	@JsonLdObjectsMetaData.ReferenceGetter(objectClass = Server.class, builderReference = true)
	public ServerBuilder getServerBuilder() {
		return serverBuilder;
	}

	/**
	 * Counterpart of getServerBuilder for the resource class, returning the builder set by
	 * setResourceClassBuilder or null.
	 */
	@JsonLdObjectsMetaData.ReferenceGetter(objectClass = ResourceClass.class, builderReference = true)
	public ResourceClassBuilder getResourceClassBuilder() {
		return resourceClassBuilder;
	}
}
