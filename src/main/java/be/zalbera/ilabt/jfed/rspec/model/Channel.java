/*
 * Mutable model of a wireless channel: component and manager URNs, name, frequency, editor
 * position, the ids of the leases it is tied to and a list of ExtraXml.
 */
package be.zalbera.ilabt.jfed.rspec.model;

import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.List;

/** A wireless channel of an RSpec (advertised or reserved through leases). */
public interface Channel {
    GeniUrn getComponentId();
    void setComponentId(GeniUrn componentId);
    /**
     * Each URN setter also has an overload that takes the URN as a String.
     */
    void setComponentId(String componentId);
    GeniUrn getComponentManagerId();
    void setComponentManagerId(GeniUrn componentManagerId);
    void setComponentManagerId(String componentManagerId);
    String getComponentName();
    void setComponentName(String componentName);
    String getFrequency();
    void setFrequency(String frequency);
    double getEditorX();
    void setEditorX(double x);
    double getEditorY();
    void setEditorY(double y);
    void addLeaseIdRef(String leaseIdRef);
    List<String> getLeaseIdRefs();
    List<ExtraXml> getExtraXml();
}
