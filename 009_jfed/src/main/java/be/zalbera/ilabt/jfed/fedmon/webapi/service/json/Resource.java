/*
 * Immutable JSON-LD value for a resource, holding an integer id, links to a Server and a
 * ResourceClass, an RSpec element name, nine nullable Boolean flags, four further strings and an
 * @id URI. Jackson reads it through the annotated constructor and writes it through the getters.
 * The server and resourceClass properties go through custom serializer and deserializer classes,
 * while two plain accessors expose their ids without entering the JSON. Null fields are left out
 * of the output, incoming @context is ignored, and @type must match the class name. Equality and
 * hashing cover every field except server and resourceClass.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Because of NON_NULL, any flag, string or link left null is absent from the written JSON, rather
 * than appearing as null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjects.JsonLdObjectInfo(pathName = "resource",
        builderClass = ResourceBuilder.class)
public class Resource implements JsonLdObjects.LdObjectWithId<Integer> {
    private static final Logger LOG = LoggerFactory.getLogger(Resource.class);

    private final Integer id;

    /**
     * These two linked objects are read and written through the custom classes named on their
     * getters. They are not part of equals or hashCode.
     */
    private final Server server;
    private final ResourceClass resourceClass;
    private final String rspecElementName;
    /**
     * Boxed Booleans give each flag three states: true, false, or null when absent. Null flags are
     * dropped from the output, and equals treats null as different from FALSE.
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

    private final URI uri;


    /**
     * Package-private constructor for Jackson. Its eighteen arguments are stored exactly as given
     * with no checks, so any of them may be null.
     */
    @JsonCreator
    Resource(
            @JsonProperty(value = "id") Integer id,
            @JsonProperty(value = "server") Server server,
            @JsonProperty(value = "resourceClass") ResourceClass resourceClass,
            @JsonProperty(value = "rspecElementName") String rspecElementName,
            @JsonProperty(value = "layer3") Boolean layer3,
            @JsonProperty(value = "requireFixedNodeAssignment") Boolean requireFixedNodeAssignment,
            @JsonProperty(value = "requireDiskImage") Boolean requireDiskImage,
            @JsonProperty(value = "requireHardwareType") Boolean requireHardwareType,
            @JsonProperty(value = "allowFixedNodeAssignment") Boolean allowFixedNodeAssignment,
            @JsonProperty(value = "allowDiskImage") Boolean allowDiskImage,
            @JsonProperty(value = "allowHardwareType") Boolean allowHardwareType,
            @JsonProperty(value = "defaultExclusive") Boolean defaultExclusive,
            @JsonProperty(value = "allowModifyExclusive") Boolean allowModifyExclusive,
            @JsonProperty(value = "sliverType") String sliverType,
            @JsonProperty(value = "hardwareType") String hardwareType,
            @JsonProperty(value = "diskImage") String diskImage,
            @JsonProperty(value = "componentUrn") String componentUrn,
            @JsonProperty(value = "@id") URI uri) {
        this.id = id;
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
        this.uri = uri;
    }

    @Override
    @JsonProperty
    public Integer getId() {
        return id;
    }

    /**
     * Written through a custom serializer class rather than as a default nested object, and read
     * back with the matching deserializer.
     */
    @JsonProperty
    @JsonSerialize(using = FedmonFullObjectLinkSerializers.ServerSerializer.class)
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerDeserializer.class)
    public Server getServer() { return server;}

    @JsonIgnore
    public Integer getServerId() {
        return server==null ? null : server.getId();
    }

    @JsonProperty
    @JsonSerialize(using = FedmonFullObjectLinkSerializers.ResourceClassSerializer.class)
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResourceClassDeserializer.class)
    public ResourceClass getResourceClass() { return resourceClass;}

    /**
     * Same pattern for the resource class, whose id is a String here, unlike the Integer ids of
     * Resource and Server.
     */
    @JsonIgnore
    public String getResourceClassId() {
        return resourceClass==null ? null : resourceClass.getId();
    }

    @JsonProperty
    public String getRspecElementName() {
        return rspecElementName;
    }

    /**
     * Returns the boxed value as stored. A caller that unboxes it to a primitive boolean gets a
     * NullPointerException when the flag was absent.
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
    @JsonProperty(value = "@id")
    public URI getUri() {
        return uri;
    }

    @Override
    public boolean getSerializeAsEmbeddedObject() {
        return true;
    }

    @JsonProperty(value = "@type")
    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    // only accepts this class's own simple name as @type
    @JsonProperty(value = "@type")
    private void setClassName(String className) {
        // Jackson runs this only when the input carries @type. A mismatched or null value throws
        // IllegalArgumentException and aborts the read, while input with no @type is accepted.
        if (! getClass().getSimpleName().equals(className)) {
            throw new IllegalArgumentException("@type must be " + getClass().getSimpleName());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Classes must match exactly, so an instance of a subclass never equals a Resource.
        if (o == null || getClass() != o.getClass()) return false;

        Resource resource = (Resource) o;

        // Sixteen fields are compared null-safely, and server and resourceClass are skipped. Two
        // resources that differ only in those links therefore count as equal, which keeps equals
        // consistent with hashCode.
        if (componentUrn != null ? !componentUrn.equals(resource.componentUrn) : resource.componentUrn != null)
            return false;
        if (diskImage != null ? !diskImage.equals(resource.diskImage) : resource.diskImage != null) return false;
        if (defaultExclusive != null ? !defaultExclusive.equals(resource.defaultExclusive) : resource.defaultExclusive != null)
            return false;
        if (allowModifyExclusive != null ? !allowModifyExclusive.equals(resource.allowModifyExclusive) : resource.allowModifyExclusive != null)
            return false;
        if (hardwareType != null ? !hardwareType.equals(resource.hardwareType) : resource.hardwareType != null)
            return false;
        if (id != null ? !id.equals(resource.id) : resource.id != null) return false;
        if (layer3 != null ? !layer3.equals(resource.layer3) : resource.layer3 != null) return false;
        if (requireFixedNodeAssignment != null ? !requireFixedNodeAssignment.equals(resource.requireFixedNodeAssignment) : resource.requireFixedNodeAssignment != null)
            return false;
        if (requireHardwareType != null ? !requireHardwareType.equals(resource.requireHardwareType) : resource.requireHardwareType != null)
            return false;
        if (requireDiskImage != null ? !requireDiskImage.equals(resource.requireDiskImage) : resource.requireDiskImage != null)
            return false;
        if (allowFixedNodeAssignment != null ? !allowFixedNodeAssignment.equals(resource.allowFixedNodeAssignment) : resource.allowFixedNodeAssignment != null)
            return false;
        if (allowHardwareType != null ? !allowHardwareType.equals(resource.allowHardwareType) : resource.allowHardwareType != null)
            return false;
        if (allowDiskImage != null ? !allowDiskImage.equals(resource.allowDiskImage) : resource.allowDiskImage != null)
            return false;
        if (rspecElementName != null ? !rspecElementName.equals(resource.rspecElementName) : resource.rspecElementName != null)
            return false;
        if (sliverType != null ? !sliverType.equals(resource.sliverType) : resource.sliverType != null)
            return false;
        if (uri != null ? !uri.equals(resource.uri) : resource.uri != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Covers the same sixteen fields as equals, in a different order, and int overflow wraps.
        // Boolean hashes are 1231 for TRUE and 1237 for FALSE, so a lone layer3 of TRUE
        // contributes 1231, which the fourteen later steps each multiply by 31.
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
        return result;
    }

    @Override
    public String toString()  {
        // A new ObjectMapper is created on every call, so nothing is shared between calls.
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Unlike Proxy, this serializes the object itself rather than a minimized copy, so
            // server and resourceClass are written by their custom serializers.
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Resource " + id + " to JSON", e);
            return "Exception converting Resource " + id + " to JSON: " + e.getMessage();
        }
    }



}
