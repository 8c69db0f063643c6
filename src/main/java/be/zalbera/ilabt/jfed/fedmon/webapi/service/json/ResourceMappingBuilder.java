/*
 * Holds the three values of a ResourceMapping, either set one by one or copied from an existing
 * mapping, and passes them unchanged to its constructor in create(); values never set stay null.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObjectBuilder;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = ResourceMapping.class)
public class ResourceMappingBuilder extends BasicLdObjectBuilder<ResourceMapping> {
    public ResourceMappingBuilder() { }

    public ResourceMappingBuilder(ResourceMapping orig) {
        super(orig);
        resourceId = orig.getResourceId();
        resourceClassId = orig.getResourceClassId();
        configSetId = orig.getConfigSetId();
    }

    private Integer resourceId;
    private String resourceClassId;
    private String configSetId;

    public ResourceMappingBuilder setResourceId(Integer resourceId) { this.resourceId = resourceId; return this; }
    public ResourceMappingBuilder setResourceClassId(String resourceClassId) { this.resourceClassId = resourceClassId; return this; }
    public ResourceMappingBuilder setConfigSetId(String configSetId) { this.configSetId = configSetId; return this; }

    @Override
    public ResourceMapping create() {
        // Each call makes a new mapping from the current values and leaves the builder unchanged,
        // so it can be adjusted and used again.
        return new ResourceMapping(resourceId, resourceClassId, configSetId);
    }
}
