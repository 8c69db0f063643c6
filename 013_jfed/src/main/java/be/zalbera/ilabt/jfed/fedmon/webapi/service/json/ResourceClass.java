/*
 * Holds one resource class as an immutable JSON-LD object that Jackson reads and writes. Jackson
 * builds it through the annotated constructor, which passes everything on to the list-based
 * constructor along with an embed flag taken from JsonLdObjects. A second constructor instead
 * takes ResourceBuilder lists, points each builder at the new instance and creates the resources
 * itself. Both constructors make defaultResource reuse the matching instance from resources where
 * one exists. The parent, instantiateAs and defaultResource links are written through link
 * serializers, and equals and hashCode look only at the scalar fields and uri.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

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

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjects.JsonLdObjectInfo(pathName = "resourceclass", builderClass = ResourceClassBuilder.class)
public class ResourceClass implements JsonLdObjects.LdObjectWithId<String> {
    /**
     * Used only by toString when serialization fails.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ResourceClass.class);

    private final String id;
    private final String imageUrl;
    private final String imageId;
    private final String hrn;
    private final ResourceClass parent;
    private final Boolean visibleInToolbox;
    private final Boolean draggableFromToolbox;
    private final ResourceClass instantiateAs;
    private final List<Resource> defaultResource;
    private final List<Resource> resources;
    private final List<String> configsetIds;

    private final URI uri;
    /**
     * Returned by getSerializeAsEmbeddedObject; the Jackson path always sets it from JsonLdObjects
     * rather than from the input.
     */
    private final boolean serializeInfo_SerializeAsEmbeddedObject;

    /**
     * Jackson entry point. parent, instantiateAs and defaultResource go through the custom link
     * deserializers, while resources uses Jackson's default list handling.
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
                  @JsonProperty("@id") URI uri) {
        this(id, imageUrl, imageId, hrn, parent, visibleInToolbox, draggableFromToolbox, instantiateAs, defaultResource, resources, configsetIds, uri,
                JsonLdObjects.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    /**
     * The ArrayList copies keep later changes to the caller's lists out of this object. A null
     * list stays null rather than becoming empty.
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
                  URI uri,
                  boolean serializeInfo_SerializeAsEmbeddedObject) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.imageId = imageId;
        this.hrn = hrn;
        this.parent = parent;
        this.visibleInToolbox = visibleInToolbox;
        this.draggableFromToolbox = draggableFromToolbox;
        this.instantiateAs = instantiateAs;
        this.configsetIds = configsetIds == null ? null : new ArrayList<>(configsetIds);
        this.uri = uri;

        this.resources = resources == null ? null : new ArrayList<>(resources);
        // Each default entry is swapped for the resource with the same non-null id, so both lists
        // hold one shared instance.
        if (defaultResource != null) {
            this.defaultResource = new ArrayList<>(defaultResource.size());
            for (Resource dr : defaultResource) {
                // reuse the instance from resources with the same id, if there is one
                Resource existingResource = null;
                if (this.resources != null) {
                    // The loop has no break, so if several resources share an id, the last one
                    // wins. With resources [A id "x", B id "x"] and a default id of "x", B is
                    // stored. A default with a null id never matches and is kept as given.
                    for (Resource r : this.resources) {
                        if (r.getId() != null && dr.getId() != null && r.getId().equals(dr.getId()))
                            existingResource = r;
                    }
                }

                if (existingResource != null) {
                    this.defaultResource.add(existingResource);
                } else {
                    this.defaultResource.add(dr);
                }

            }
            // One output entry per input entry; this is checked only when assertions are enabled.
            assert this.defaultResource.size() == defaultResource.size();
        } else {
            this.defaultResource = null;
        }

        this.serializeInfo_SerializeAsEmbeddedObject = serializeInfo_SerializeAsEmbeddedObject;
    }


    /**
     * Same fields as the list constructor, but configsetIds and uri come before the two builder
     * lists, which keeps the overloads apart by position. Scalar fields, uri and the flag are all
     * assigned before any builder receives this.
     */
    ResourceClass(String id,
                  String imageUrl,
                  String imageId,
                  String hrn,
                  ResourceClass parent,
                  Boolean visibleInToolbox,
                  Boolean draggableFromToolbox,
                  ResourceClass instantiateAs,
                  List<String> configsetIds,
                  URI uri,
                  List<ResourceBuilder> defaultResourceBuilders,
                  List<ResourceBuilder> resourceBuilders,
                  boolean serializeInfo_SerializeAsEmbeddedObject) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.imageId = imageId;
        this.hrn = hrn;
        this.parent = parent;
        this.visibleInToolbox = visibleInToolbox;
        this.draggableFromToolbox = draggableFromToolbox;
        this.instantiateAs = instantiateAs;
        this.configsetIds = configsetIds == null ? null : new ArrayList<>(configsetIds);
        this.uri = uri;

        this.serializeInfo_SerializeAsEmbeddedObject = serializeInfo_SerializeAsEmbeddedObject;

        // Maps each builder to the resource it produced, so a builder that appears in both lists
        // yields a single shared Resource.
        final Map<ResourceBuilder, Resource> createResourcesByResourceBuilder = new HashMap<>();

        if (resourceBuilders == null) {
            this.resources = null;
        } else {
            this.resources = new ArrayList<>(resourceBuilders.size());
            for (ResourceBuilder rb : resourceBuilders) {
                // Each builder is changed in place: its class-builder link is cleared and it is
                // left pointing at this instance, then create() is called.
                rb.setResourceClassBuilder(null);
                rb.setResourceClass(this);
                Resource r = rb.create();
                this.resources.add(r);
                // When assertions are off, a resource with a null id is still added but not
                // recorded, so the same builder in defaultResourceBuilders would create a second,
                // separate resource.
                assert r.getId() != null;
                if (r.getId()!=null)
                    createResourcesByResourceBuilder.put(rb, r);
            }
            assert this.resources.size() == resourceBuilders.size();
        }


        if (defaultResourceBuilders != null) {
            this.defaultResource = new ArrayList<>(defaultResourceBuilders.size());
            for (ResourceBuilder resourceBuilder : defaultResourceBuilders) {
                // If the builder was in resourceBuilders, its resource is reused. For example,
                // with builders [b1, b2] and defaults [b2, b3], the default list becomes [resource
                // of b2, new resource of b3].
                Resource existingResource = createResourcesByResourceBuilder.get(resourceBuilder);

                if (existingResource != null) {
                    this.defaultResource.add(existingResource);
                } else {
                    resourceBuilder.setResourceClassBuilder(null);
                    resourceBuilder.setResourceClass(this);
                    this.defaultResource.add(resourceBuilder.create());
                }
            }
            assert this.defaultResource.size() == defaultResourceBuilders.size();
        } else {
            this.defaultResource = null;
        }
    }

    @Override
    @JsonProperty
    public String getId() {
        return id;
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
     * Only the link to the parent is written, never the embedded object.
     */
    @JsonProperty("parent")
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResourceClassDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
    public ResourceClass getParent_ReferenceObjectOnly() {
        return parent;
    }

    /**
     * Returns null when there is no parent.
     */
    @JsonIgnore
    public String getParentId() {
        return parent == null ? null : parent.getId();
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
     * Written through the never-embed child link serializer, so only a link appears.
     */
    @JsonProperty("instantiateAs")
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResourceClassDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
    public ResourceClass getInstantiateAs_ReferenceObjectOnly() {
        return instantiateAs;
    }

    @JsonIgnore
    public String getInstantiateAsId() {
        return instantiateAs == null ? null : instantiateAs.getId();
    }



    /**
     * Default resources are always written as links, unlike resources, which use
     * ChildrenLinkListSerializer.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResourceListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildrenLinkListSerializer.class)
    public List<Resource> getDefaultResource() {
        return defaultResource;
    }

    @JsonIgnore
    public String getDefaultResourceIdCsv() {
        // The +"" turns a null id into the text "null". Ids "a" and null give "a,null"; an empty
        // list gives "" and a null list gives null.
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
        // An empty list gives "" and a null list gives null. Collectors.joining adds a null
        // element as "null".
        return configsetIds == null ? null : configsetIds.stream().collect(Collectors.joining(","));
    }

    @Override
    @JsonProperty("@id")
    public URI getUri() {
        return uri;
    }

    @Override
    public boolean getSerializeAsEmbeddedObject() {
        return serializeInfo_SerializeAsEmbeddedObject;
    }

    @Override
    @JsonProperty("@type")
    public String getClassName() {
        // Written as "@type"; it is the runtime simple class name, so a subclass would report its
        // own name.
        return getClass().getSimpleName();
    }

    @SuppressWarnings("unused")
    @JsonProperty("@type")
    private void setClassName(String className) {
        if (!getClass().getSimpleName().equals(className))
            throw new IllegalArgumentException("@type must be " + getClass().getSimpleName());
    }

    /**
     * Compares only draggableFromToolbox, hrn, id, imageId, imageUrl, uri and visibleInToolbox.
     * parent, instantiateAs, the lists and the embed flag are ignored. The getClass check means a
     * subclass instance never equals a ResourceClass.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ResourceClass that = (ResourceClass) o;

        if (draggableFromToolbox != null ? !draggableFromToolbox.equals(that.draggableFromToolbox) : that.draggableFromToolbox != null)
            return false;
        if (hrn != null ? !hrn.equals(that.hrn) : that.hrn != null) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (imageId != null ? !imageId.equals(that.imageId) : that.imageId != null) return false;
        if (imageUrl != null ? !imageUrl.equals(that.imageUrl) : that.imageUrl != null) return false;
        if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;
        if (visibleInToolbox != null ? !visibleInToolbox.equals(that.visibleInToolbox) : that.visibleInToolbox != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, so objects that are equal hash the same. Each null
        // field contributes 0.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
        result = 31 * result + (imageId != null ? imageId.hashCode() : 0);
        result = 31 * result + (hrn != null ? hrn.hashCode() : 0);
        result = 31 * result + (visibleInToolbox != null ? visibleInToolbox.hashCode() : 0);
        result = 31 * result + (draggableFromToolbox != null ? draggableFromToolbox.hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Builds a fresh default-configured ObjectMapper on every call and pretty-prints this
        // object.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting ResourceClass " +id+" to JSON", e);
            return "Exception converting ResourceClass " + id + " to JSON: " + e.getMessage();
        }
    }
}
