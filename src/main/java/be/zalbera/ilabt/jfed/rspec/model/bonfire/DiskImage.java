/*
 * Holds a BonFIRE disk image as read: its type and description, its component id, manager and
 * name, a nullable exclusive flag, and unknown child XML. Nothing is copied or checked. The
 * extraXml list is stored as passed, so later changes to it by its creator show through
 * getExtraXml. equals is not overridden, so two images with the same values stay distinct objects
 * in collections.
 */
package be.zalbera.ilabt.jfed.rspec.model.bonfire;

import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;

import java.util.List;

/** A BonFIRE disk image (bonfire:disk_image) offered by a component manager, with its OCCI type and description. */
public class DiskImage {
    private final String type;
    private final String description;
    private final String componentId;
    private final String componentManagerId;
    private final String componentName;
    private final Boolean exclusive;
    private final List<ExtraXml> extraXml;

    public DiskImage(String type, String description, String componentId, String componentManagerId, String componentName,
                     Boolean exclusive, List<ExtraXml> extraXml) {
        this.type = type;
        this.description = description;
        this.componentId = componentId;
        this.componentManagerId = componentManagerId;
        this.componentName = componentName;
        this.exclusive = exclusive;
        this.extraXml = extraXml;
    }

    public String getType() { return type; }
    public String getDescription() { return description; }
    public String getComponentId() { return componentId; }
    public String getComponentManagerId() { return componentManagerId; }
    public String getComponentName() { return componentName; }
    public Boolean getExclusive() { return exclusive; }
    /** Child elements that are not known, kept as they were. */
    public List<ExtraXml> getExtraXml() { return extraXml; }
}
