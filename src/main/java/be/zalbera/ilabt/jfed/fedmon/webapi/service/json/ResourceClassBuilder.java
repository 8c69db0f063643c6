/*
 * Builds ResourceClass objects from values set one by one, copied from an existing ResourceClass,
 * or filled in by the JSON-LD framework through the annotated reference setters and getters. The
 * parent and instantiateAs links may be given as objects or as builders; a set builder takes
 * precedence and is turned into a minimal id-only object at each create. Resources likewise come
 * as finished objects or as builders, and create() rejects a mix of both. createMinimized makes
 * reduced copies as a Minimization value directs, and the static minimize helpers run existing
 * objects through a temporary builder to do the same.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = ResourceClass.class)
public class ResourceClassBuilder extends PrimaryIdObjectBuilder<String, ResourceClass, ResourceClassBuilder> {
    private String imageUrl;
    private String imageId;
    private String hrn;
    private ResourceClass parent;
    /**
     * When non-null this takes precedence over parent in usedParent(); setParent does not clear
     * it, so both may be set.
     */
    private ResourceClassBuilder parentBuilder;
    private Boolean visibleInToolbox;
    private Boolean draggableFromToolbox;
    private ResourceClass instantiateAs;
    private ResourceClassBuilder instantiateAsBuilder;
    /**
     * Resource objects and resource builders (the next two lists) are exclusive alternatives:
     * create() throws if a builder list and an object list are both non-null.
     */
    private List<Resource> defaultResource;
    private List<Resource> resources;
    private List<ResourceBuilder> defaultResourceBuilders;
    private List<ResourceBuilder> resourceBuilders;
    private List<String> configsetIds;
    private Integer weight;

    public ResourceClassBuilder() { }

    /**
     * Copies only the object forms of the links and resources. The builder fields stay null, so a
     * copied builder uses the copied objects unless builders are set afterwards.
     */
    public ResourceClassBuilder(ResourceClass orig) {
        super(orig);
        imageUrl = orig.getImageUrl();
        imageId = orig.getImageId();
        hrn = orig.getHrn();
        parent = orig.getParent_ReferenceObjectOnly();
        visibleInToolbox = orig.getVisibleInToolbox();
        draggableFromToolbox = orig.getDraggableFromToolbox();
        instantiateAs = orig.getInstantiateAs_ReferenceObjectOnly();
        // Null stays null instead of becoming an empty list, so absent and empty lists survive the
        // copy. A non-null copy here means that adding resource builders later makes create()
        // throw.
        defaultResource = orig.getDefaultResource() == null ? null : new ArrayList<>(orig.getDefaultResource());
        resources = orig.getResources() == null ? null : new ArrayList<>(orig.getResources());
        configsetIds = orig.getConfigsetIds() == null ? null : new ArrayList<>(orig.getConfigsetIds());
        weight = orig.getWeight();
    }

    public ResourceClassBuilder setImageUrl(String imageUrl) { this.imageUrl = imageUrl; return this; }
    public ResourceClassBuilder setImageId(String imageId) { this.imageId = imageId; return this; }
    public ResourceClassBuilder setHrn(String hrn) { this.hrn = hrn; return this; }
    public ResourceClassBuilder setVisibleInToolbox(Boolean b) { this.visibleInToolbox = b; return this; }
    public ResourceClassBuilder setDraggableFromToolbox(Boolean b) { this.draggableFromToolbox = b; return this; }
    /**
     * Unlike the resource setters, this keeps the caller's list itself rather than a copy.
     */
    public ResourceClassBuilder setConfigsetIds(List<String> configsetIds) { this.configsetIds = configsetIds; return this; }
    public ResourceClassBuilder setWeight(Integer weight) { this.weight = weight; return this; }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = ResourceClass.class, name = "parent")
    public ResourceClassBuilder setParent(ResourceClass parent) { this.parent = parent; return this; }

    /** The parent is created from this builder (ID-only) when this builder creates its object. */
    public ResourceClassBuilder setParentBuilder(ResourceClassBuilder parentBuilder) { this.parentBuilder = parentBuilder; return this; }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = ResourceClass.class, name = "instantiateAs")
    public ResourceClassBuilder setInstantiateAs(ResourceClass instantiateAs) { this.instantiateAs = instantiateAs; return this; }

    /**
     * Takes precedence over instantiateAs in the same way parentBuilder does over parent.
     */
    public ResourceClassBuilder setInstantiateAsBuilder(ResourceClassBuilder b) { this.instantiateAsBuilder = b; return this; }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Resource.class, name = "defaultResource")
    public ResourceClassBuilder setDefaultResource(List<Resource> defaultResource) {
        this.defaultResource = defaultResource == null ? null : new ArrayList<>(defaultResource);
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Resource.class)
    public ResourceClassBuilder setResources(List<Resource> resources) {
        this.resources = resources == null ? null : new ArrayList<>(resources);
        return this;
    }

    /** Replaces the resource builders (null: none). */
    public ResourceClassBuilder setResourceBuilders(List<ResourceBuilder> resourceBuilders) {
        this.resourceBuilders = resourceBuilders == null ? null : new ArrayList<>(resourceBuilders);
        return this;
    }

    /** Replaces the default resource builders (null: none). */
    public ResourceClassBuilder setDefaultResourceBuilders(List<ResourceBuilder> defaultResourceBuilders) {
        this.defaultResourceBuilders = defaultResourceBuilders == null ? null : new ArrayList<>(defaultResourceBuilders);
        return this;
    }

    /**
     * Creates the list on first use. Adding a builder while resources or defaultResource is
     * non-null makes a later create() throw.
     */
    public ResourceClassBuilder addResourceBuilder(ResourceBuilder rb) {
        if (resourceBuilders == null)
            resourceBuilders = new ArrayList<>();
        resourceBuilders.add(rb);
        return this;
    }

    public ResourceClassBuilder addDefaultResourceBuilder(ResourceBuilder rb) {
        if (defaultResourceBuilders == null)
            defaultResourceBuilders = new ArrayList<>();
        defaultResourceBuilders.add(rb);
        return this;
    }

    public String getHrn() { return hrn; }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = ResourceClass.class, name = "parent")
    public ResourceClass getParent() { return parent; }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = ResourceClass.class, name = "instantiateAs")
    public ResourceClass getInstantiateAs() { return instantiateAs; }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Resource.class, name = "defaultResource")
    public List<Resource> getDefaultResource() { return defaultResource; }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Resource.class)
    public List<Resource> getResources() { return resources; }

    public List<ResourceBuilder> getResourceBuilders() { return resourceBuilders; }

    public List<ResourceBuilder> getDefaultResourceBuilders() { return defaultResourceBuilders; }

    /**
     * Creates a new minimal id-only parent from the builder on every call, so each created object
     * gets its own parent instance.
     */
    private ResourceClass usedParent() {
        return parentBuilder != null ? parentBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY) : parent;
    }

    private ResourceClass usedInstantiateAs() {
        return instantiateAsBuilder != null ? instantiateAsBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY) : instantiateAs;
    }

    @Override
    public ResourceClass create() {
        // Example: setResources(list) followed by addResourceBuilder(rb) throws here. Setting only
        // defaultResourceBuilders takes the builder constructor below with resourceBuilders null,
        // and setting nothing takes the object constructor with all four null.
        if ((resourceBuilders != null || defaultResourceBuilders != null) && (resources != null || defaultResource != null))
            throw new IllegalStateException("Either none, only resources or only resourceBuilders must be set, not both.");
        if (resourceBuilders != null || defaultResourceBuilders != null)
            return new ResourceClass(id, imageUrl, imageId, hrn, usedParent(), visibleInToolbox, draggableFromToolbox, usedInstantiateAs(),
                    configsetIds, weight, uri, defaultResourceBuilders, resourceBuilders, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
        return new ResourceClass(id, imageUrl, imageId, hrn, usedParent(), visibleInToolbox, draggableFromToolbox, usedInstantiateAs(),
                defaultResource, resources, configsetIds, weight, uri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    @Override
    public ResourceClass createMinimized(JsonLdObjectsMetaData.Minimization m) {
        // FULL is the only level that goes through create(), so the builder lists and the mix
        // check matter only there; every other level reads just the resource object lists.
        if (m == JsonLdObjectsMetaData.Minimization.FULL)
            return create();
        // One flag gates image URL, image id, hrn, the toolbox flags, instantiateAs, config set
        // ids and weight together.
        final boolean o = m.includeOtherProperties();
        // only built when included: a minimal copy of a class whose parent links back must not recurse
        final ResourceClass p = m.includeParent() ? usedParent() : null, ia = o ? usedInstantiateAs() : null;
        // The id and uri are kept or dropped together. The parent is reduced to the level the
        // minimization names for parents, instantiateAs and default resources always to
        // MINIMAL_ID_ONLY, and resources to the children level.
        return new ResourceClass(m.includeId() ? id : null, o ? imageUrl : null, o ? imageId : null, o ? hrn : null,
                p != null && m.includeParent() ? minimize(m.getParentMinimization(), p) : null,
                o ? visibleInToolbox : null, o ? draggableFromToolbox : null,
                ia != null && o ? minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, ia) : null,
                defaultResource != null && m.includeChildren() ? ResourceBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, defaultResource) : null,
                resources != null && m.includeChildren() ? ResourceBuilder.minimize(m.getChildrenMinimization(), resources) : null,
                o ? configsetIds : null, o ? weight : null, m.includeId() ? uri : null, m.serializeAsEmbeddedObject());
    }

    /**
     * Null gives null; otherwise the object is copied into a new builder and minimized there, so
     * builder-only fields play no part.
     */
    public static ResourceClass minimize(JsonLdObjectsMetaData.Minimization minimization, ResourceClass in) {
        return in == null ? null : new ResourceClassBuilder(in).createMinimized(minimization);
    }

    /**
     * Null gives null and an empty collection gives an empty list; elements keep iteration order
     * and null elements become null entries.
     */
    public static List<ResourceClass> minimize(JsonLdObjectsMetaData.Minimization minimization, Collection<ResourceClass> in) {
        if (in == null)
            return null;
        final List<ResourceClass> res = new ArrayList<>();
        for (ResourceClass rc : in)
            res.add(minimize(minimization, rc));
        return res;
    }
}
