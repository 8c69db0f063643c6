/*
 * Holds a BonFIRE LAN as read: its component id, manager and name, a nullable exclusive flag and
 * its child XML. The extraXml list is kept as passed, not copied. Instances compare by identity,
 * since equals is not overridden.
 */
package be.zalbera.ilabt.jfed.rspec.model.bonfire;

import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;

import java.util.List;

/** A BonFIRE network (bonfire:lan) offered by a component manager. */
public class Lan {
    private final String componentId;
    private final String componentManagerId;
    private final String componentName;
    private final Boolean exclusive;
    private final List<ExtraXml> extraXml;

    public Lan(String componentId, String componentManagerId, String componentName, Boolean exclusive, List<ExtraXml> extraXml) {
        this.componentId = componentId;
        this.componentManagerId = componentManagerId;
        this.componentName = componentName;
        this.exclusive = exclusive;
        this.extraXml = extraXml;
    }

    public String getComponentId() { return componentId; }
    public String getComponentManagerId() { return componentManagerId; }
    public String getComponentName() { return componentName; }
    /**
     * A Boolean, so it may be null as well as true or false.
     */
    public Boolean getExclusive() { return exclusive; }
    /** Child elements, kept as they were. */
    public List<ExtraXml> getExtraXml() { return extraXml; }
}
