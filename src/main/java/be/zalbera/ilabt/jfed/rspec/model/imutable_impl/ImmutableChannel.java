/*
 * Read-only snapshot of a channel. The constructor copies the component identifiers, name,
 * frequency and editor coordinates from another Channel, and takes its own unmodifiable copies of
 * the lease id reference list and the extra XML list. The getters return the captured values. The
 * setters, including both the GeniUrn and String overloads for component and manager ids, throw
 * UnsupportedOperationException.
 */
package be.zalbera.ilabt.jfed.rspec.model.imutable_impl;

import be.zalbera.ilabt.jfed.rspec.model.Channel;
import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImmutableChannel implements Channel {

    private final static Logger LOG = LoggerFactory.getLogger(ImmutableChannel.class);

    private final GeniUrn componentManagerId;
    private final GeniUrn componentId;
    private final String componentName;
    private final String frequency;
    private final double editorX;
    private final double editorY;
    private final List<String> leaseIdRefs;
    private final List<ExtraXml> extraXml;

    /**
     * Copies orig into a new ArrayList before wrapping it, so later additions to the source
     * channel's list do not show up here; the copy is shallow, so the elements themselves are
     * shared, and a null list stays null.
     */
    private static <T> List<T> listInit(List<T> orig) {
        if (orig==null)
            return null;
        return Collections.unmodifiableList(new ArrayList<T>(orig));
    }

    public ImmutableChannel(Channel orig) {
        componentId = orig.getComponentId();
        componentManagerId = orig.getComponentManagerId();
        componentName = orig.getComponentName();
        frequency = orig.getFrequency();
        editorX = orig.getEditorX();
        editorY = orig.getEditorY();

        // Both lists go through listInit, so each ends up either null or an unmodifiable copy
        // taken at construction time.
        leaseIdRefs = listInit(orig.getLeaseIdRefs());
        extraXml = listInit(orig.getExtraXml());
    }

    @Override
    public GeniUrn getComponentId() {
        return componentId;
    }

    @Override
    public void setComponentId(GeniUrn componentId) {
        throw new UnsupportedOperationException();
    }

    /**
     * The String overload is rejected as well, so neither form of the id can be changed.
     */
    @Override
    public void setComponentId(String value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public GeniUrn getComponentManagerId() {
        return componentManagerId;
    }

    @Override
    public void setComponentManagerId(GeniUrn componentManagerId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setComponentManagerId(String value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getComponentName() {
        return componentName;
    }

    @Override
    public void setComponentName(String componentName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getFrequency() {
        return frequency;
    }

    @Override
    public void setFrequency(String frequency) {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getEditorX() {
        return editorX;
    }

    @Override
    public void setEditorX(double value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getEditorY() {
        return editorY;
    }

    @Override
    public void setEditorY(double value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addLeaseIdRef(String leaseIdRef) {
        leaseIdRefs.add(leaseIdRef);
    }
    @Override
    public List<String> getLeaseIdRefs() {
        // Returns the unmodifiable copy, or null if the source channel had none; callers must
        // check for null before iterating.
        return leaseIdRefs;
    }

    @Override
    public List<ExtraXml> getExtraXml() {
        return extraXml;
    }
}
