/*
 * Models a resource class as a JSON-LD object keyed by a String id: image and toolbox settings, a
 * weight, config-set ids, and links to a parent class and an instantiate-as class, plus two
 * Resource lists. Instances come from three constructors: Jackson's creator, one taking ready-made
 * Resources, and one that runs ResourceBuilders with this object as their class. Both non-Jackson
 * constructors make each default resource reuse the matching entry in resources, so the two lists
 * share instances. Getters pick link serializers for the class and resource references and add
 * ignored id, CSV and weight helpers. Equality and hashing look only at the scalar fields.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class of Resources.
 * A ResourceClass defines its "type".  It has UI properties associated with it, as well as a parent-class relationship.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "resourceclass",
        builderClass = ResourceClassBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
        idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class ResourceClass extends PrimaryIdObject<String> {
    private static final Logger LOG = LoggerFactory.getLogger(ResourceClass.class);

    private final String imageUrl;
    private final String imageId;
    private final String hrn;
    private final ResourceClass parent;
    private final Boolean visibleInToolbox;
    private final Boolean draggableFromToolbox;
    private final ResourceClass instantiateAs; // class to instantiate as
    /**
     * Entries that match a member of resources are the very same objects held there, not copies.
     */
    private final List<Resource> defaultResource; // default resources that belong to this resource class
    private final List<Resource> resources;
    private final List<String> configsetIds;
    private final Integer weight;


    /**
     * Delegates to the Resource-list constructor. The embed flag comes from
     * JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor() rather than a
     * caller, and parent, instantiateAs and defaultResource are read through the link
     * deserializers named on each parameter.
     */
    @JsonCreator
    ResourceClass(@JsonProperty("id") String id,
                  @JsonProperty("imageUrl") String imageUrl,
                  @JsonProperty("imageId") String imageId,
                  @JsonProperty("hrn") String hrn,
                  @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResourceClassDeserializer.class) @JsonProperty("parent") ResourceClass parent,
                  @JsonProperty("visibleInToolbox") Boolean visibleInToolbox,
                  @JsonProperty("draggableFromToolbox") Boolean draggableFromToolbox,
                  @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResourceClassDeserializer.class) @JsonProperty("instantiateAs") ResourceClass instantiateAs,
                  @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResourceListDeserializer.class) @JsonProperty("defaultResource") List<Resource> defaultResource,
                  @JsonProperty("resources") List<Resource> resources,
                  @JsonProperty("configsetIds") List<String> configsetIds,
                  @JsonProperty("weight") Integer weight,
                  @JsonProperty("@id") URI uri
    ) {
        this(id, imageUrl, imageId, hrn, parent, visibleInToolbox, draggableFromToolbox, instantiateAs, defaultResource, resources, configsetIds, weight, uri,
                JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    /**
     * Takes finished Resources; the last argument goes to PrimaryIdObject as the embed-as-object
     * setting.
     */
    ResourceClass(String id,
                  String imageUrl,
                  String imageId,
                  String hrn,
                  ResourceClass parent,
                  Boolean visibleInToolbox,
                  Boolean draggableFromToolbox,
                  ResourceClass instantiateAs,
                  List<Resource> defaultResource,
                  List<Resource> resources,
                  List<String> configsetIds,
                  Integer weight,
                  URI uri,
                  boolean serializeInfo_SerializeAsEmbeddedObject) {
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.imageUrl = imageUrl;
        this.imageId = imageId;
        this.hrn = hrn;
        this.parent = parent;
        this.visibleInToolbox = visibleInToolbox;
        this.draggableFromToolbox = draggableFromToolbox;
        this.instantiateAs = instantiateAs;
        // configsetIds and resources are copied into new lists, so later changes to the caller's
        // lists do not show here; null stays null.
        this.configsetIds = (configsetIds == null) ? null : new ArrayList<>(configsetIds);
        this.weight = weight;

        // resources must be assigned before the defaultResource loop, because that loop searches
        // this.resources for matches.
        this.resources = (resources == null) ? null : new ArrayList<>(resources);
        // Each default resource is replaced by the entry in resources with an equal non-null id,
        // and kept as is when there is none. For example, resources [A(id x)] and defaults [A2(id
        // x), B(id y)] give defaults [A, B]. The inner loop does not stop at a match, so among
        // duplicate ids the last one wins. Null ids never match.
        if (defaultResource != null) {
            this.defaultResource = new ArrayList<>(defaultResource.size());
            for (Resource dr : defaultResource) {
                Resource existingResource = null;
                if (this.resources != null) {
                    for (Resource r : this.resources) {
                        if ((r.getId() != null) && (dr.getId() != null) && (r.getId().equals(dr.getId())))
                            existingResource = r;
                    }
                }
                if (existingResource != null) {
                    this.defaultResource.add(existingResource);
                } else {
                    this.defaultResource.add(dr);
                }
            }
            // Replacement never drops or adds entries, so order and size match the input.
            assert this.defaultResource.size() == defaultResource.size();
        } else
            this.defaultResource = null;
    }

    // Creates the resources from the given ResourceBuilders
    ResourceClass(String id,
                  String imageUrl,
                  String imageId,
                  String hrn,
                  ResourceClass parent,
                  Boolean visibleInToolbox,
                  Boolean draggableFromToolbox,
                  ResourceClass instantiateAs,
                  List<String> configsetIds,
                  Integer weight,
                  URI uri,
                  List<ResourceBuilder> defaultResourceBuilders,
                  List<ResourceBuilder> resourceBuilders,
                  boolean serializeInfo_SerializeAsEmbeddedObject) {
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);

        // The scalar fields are assigned before any builder is handed this. resources and
        // defaultResource are still unassigned when the builders run.
        this.imageUrl = imageUrl;
        this.imageId = imageId;
        this.hrn = hrn;
        this.parent = parent;
        this.visibleInToolbox = visibleInToolbox;
        this.draggableFromToolbox = draggableFromToolbox;
        this.instantiateAs = instantiateAs;

        this.configsetIds = (configsetIds == null) ? null : new ArrayList<>(configsetIds);
        this.weight = weight;

        // Records which Resource each builder produced, so a builder that also appears in
        // defaultResourceBuilders is not run a second time. Lookups use ResourceBuilder's own
        // equals and hashCode.
        final Map<ResourceBuilder,Resource> createResourcesByResourceBuilder = new HashMap<>();

        if (resourceBuilders == null) {
            this.resources = null;
        } else {
            this.resources = new ArrayList<>(resourceBuilders.size());
            for (ResourceBuilder rb : resourceBuilders) {
                // Each builder is detached from any class builder and pointed at this object
                // before create(), so the new Resource belongs to this class.
                rb.setResourceClassBuilder(null);
                rb.setResourceClass(this);
                Resource r = rb.create();
                this.resources.add(r);
                assert r.getId() != null;
                // Resources with a null id are not recorded, so a default builder for the same
                // builder calls create() again and makes a second instance.
                if (r.getId()!=null)
                    createResourcesByResourceBuilder.put(rb, r);
            }
            assert this.resources.size() == resourceBuilders.size();
        }
        if (defaultResourceBuilders != null) {
            this.defaultResource = new ArrayList<>(defaultResourceBuilders.size());
            for (ResourceBuilder resourceBuilder : defaultResourceBuilders) {
                // reuse the resource already created from the same builder
                Resource existingResource = createResourcesByResourceBuilder.get(resourceBuilder);
                if (existingResource != null) {
                    this.defaultResource.add(existingResource);
                } else {
                    resourceBuilder.setResourceClassBuilder(null);
                    resourceBuilder.setResourceClass(this);
                    this.defaultResource.add(resourceBuilder.create());
                }
            }
            // Each default builder adds exactly one entry, whether reused or newly created.
            assert this.defaultResource.size()==defaultResourceBuilders.size();
        } else
            this.defaultResource = null;
    }


    @JsonProperty
    public String getImageUrl() {
        return imageUrl;
    }

    @JsonProperty
    public String getImageId() {
        return imageId;
    }
    @JsonProperty
    public String getHrn() {
        return hrn;
    }
    /**
     * Written under the JSON name "parent" by NeverEmbedParentLinkSerializer and read by the
     * ResourceClass link deserializer; getParentId exposes just the id for callers that need no
     * object.
     */
    @JsonProperty("parent")
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResourceClassDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
    public ResourceClass getParent_ReferenceObjectOnly() {
        return parent; }
    @JsonIgnore
    public String getParentId() {
        // Null when there is no parent.
        return (parent == null) ? null : parent.getId();
    }
    @JsonProperty
    public Boolean getVisibleInToolbox() {
        return visibleInToolbox;
    }
    @JsonProperty
    public Boolean getDraggableFromToolbox() {
        return draggableFromToolbox;
    }
    /**
     * Like the parent link, but written by NeverEmbedChildLinkSerializer; getInstantiateAsId gives
     * the bare id or null.
     */
    @JsonProperty("instantiateAs")
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResourceClassDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
    public ResourceClass getInstantiateAs_ReferenceObjectOnly() { return instantiateAs; }
    @JsonIgnore
    public String getInstantiateAsId() {
        return (instantiateAs == null) ? null : instantiateAs.getId();
    }

    /**
     * Written with NeverEmbedChildrenLinkListSerializer, whereas getResources uses
     * ChildrenLinkListSerializer, so the two lists can be rendered differently even when they
     * share instances.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResourceListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildrenLinkListSerializer.class)
    public List<Resource> getDefaultResource() {
        return defaultResource;
    }
    @JsonIgnore
    public String getDefaultResourceIdCsv() {
        // A null id becomes the text "null" instead of throwing, so ids x and null give "x,null".
        return defaultResource == null ? null : defaultResource.stream().map(r -> r.getId()+"").collect(Collectors.joining(","));
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResourceListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ChildrenLinkListSerializer.class)
    public List<Resource> getResources() {
        return resources;
    }

    @JsonProperty
    public List<String> getConfigsetIds() {
        return configsetIds;
    }

    @JsonIgnore
    public String getConfigsetIdsCsv() {
        // Joins the stored ids unchanged; ["a","b"] gives "a,b", and an empty list gives "".
        return configsetIds == null ? null : configsetIds.stream().collect(Collectors.joining(","));
    }

    @JsonProperty
    public Integer getWeight() {
        return weight;
    }
    @JsonIgnore
    public int getWeightOrZero() {
        // Treats a missing weight as 0, for callers that need a primitive.
        return (weight==null ? 0 : weight);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so an instance of a subclass never equals a
        // ResourceClass.
        if (o == null || getClass() != o.getClass()) return false;

        ResourceClass that = (ResourceClass) o;

        // Compares only the scalar fields, uri and weight. parent, instantiateAs, both Resource
        // lists and configsetIds are ignored, so classes with the same id and scalars but
        // different resources are equal.
        if (draggableFromToolbox != null ? !draggableFromToolbox.equals(that.draggableFromToolbox) : that.draggableFromToolbox != null)
            return false;
        if (hrn != null ? !hrn.equals(that.hrn) : that.hrn != null) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (imageId != null ? !imageId.equals(that.imageId) : that.imageId != null) return false;
        if (imageUrl != null ? !imageUrl.equals(that.imageUrl) : that.imageUrl != null) return false;
        if (uri != null ? !uri.equals(that.uri) : that.uri != null)
            return false;
        if (weight != null ? !weight.equals(that.weight) : that.weight != null)
            return false;
        if (visibleInToolbox != null ? !visibleInToolbox.equals(that.visibleInToolbox) : that.visibleInToolbox != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields equals compares, using 0 for null, so equal objects share a
        // hash code.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
        result = 31 * result + (imageId != null ? imageId.hashCode() : 0);
        result = 31 * result + (hrn != null ? hrn.hashCode() : 0);
        result = 31 * result + (visibleInToolbox != null ? visibleInToolbox.hashCode() : 0);
        result = 31 * result + (draggableFromToolbox != null ? draggableFromToolbox.hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        result = 31 * result + (weight != null ? weight.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Uses a plain ObjectMapper over the annotated getters, so links and lists go through
        // their configured serializers. On failure it logs the error and returns an error message
        // instead of throwing.
        final ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting ResourceClass " + this.id + " to JSON", e);
            return "Exception converting ResourceClass " + this.id + " to JSON: " + e.getMessage();
        }
    }
}
