/*
 * Holds, as JSON, one mapping of a resource id to a resource class id within a config set. Jackson
 * reads it through the three-property constructor, ignoring "@context", and writes it through the
 * getters, leaving out null values. Its JSON-LD metadata declares neither an id type nor a URI
 * type.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Maps a resource to a resource class within one GUI config set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "resourcemapping", builderClass = ResourceMappingBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.NONE, idType = JsonLdObjectsMetaData.IdType.NONE)
public class ResourceMapping extends BasicLdObject {
    /**
     * The resource is referred to by an integer id, while the resource class and config set use
     * string ids.
     */
    private final Integer resourceId;
    private final String resourceClassId;
    private final String configSetId;

    @JsonCreator
    public ResourceMapping(@JsonProperty("resourceId") Integer resourceId,
                           @JsonProperty("resourceClassId") String resourceClassId,
                           @JsonProperty("configSetId") String configSetId) {
        this.resourceId = resourceId;
        this.resourceClassId = resourceClassId;
        this.configSetId = configSetId;
    }

    @JsonProperty public Integer getResourceId() { return resourceId; }
    @JsonProperty public String getResourceClassId() { return resourceClassId; }
    @JsonProperty public String getConfigSetId() { return configSetId; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ResourceMapping)) return false;
        ResourceMapping m = (ResourceMapping) o;
        // Null-safe over all three values, so two mappings with every value null are equal.
        return Objects.equals(resourceId, m.resourceId) && Objects.equals(resourceClassId, m.resourceClassId)
                && Objects.equals(configSetId, m.configSetId);
    }

    @Override
    public int hashCode() { return Objects.hash(resourceId, resourceClassId, configSetId); }

    @Override
    public String toString() { return "ResourceMapping{" + resourceId + " -> " + resourceClassId + " in " + configSetId + "}"; }
}
