/*
 * Holds one channel's attributes in JavaFX properties and observable lists so views can bind to or
 * listen on them, while the plain getters and setters read and write those same properties to
 * satisfy the Channel interface. The copy constructor pulls values from any Channel through its
 * getters. The String overloads of the URN setters parse the text with GeniUrn.parse and store
 * null, with a warning, when parsing fails.
 */
package be.zalbera.ilabt.jfed.rspec.model.javafx_impl;

import be.zalbera.ilabt.jfed.rspec.model.Channel;
import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FXRspecChannel implements Channel {
    private static final Logger LOG = LoggerFactory.getLogger(FXRspecChannel.class);
    
    protected final ObjectProperty<GeniUrn> componentManagerId = new SimpleObjectProperty<>();
    protected final ObjectProperty<GeniUrn> componentId = new SimpleObjectProperty<>();
    
    protected final StringProperty componentName = new SimpleStringProperty();
    protected final StringProperty frequency = new SimpleStringProperty();
    
    /**
     * Editor coordinates start at -1 rather than 0, so a channel that never had a position set
     * reports -1 for both getEditorX and getEditorY.
     */
    protected final DoubleProperty editorX = new SimpleDoubleProperty(-1);
    protected final DoubleProperty editorY = new SimpleDoubleProperty(-1);

    /**
     * Observable so that listeners see each add or remove; getLeaseIdRefs returns this list
     * itself, so callers edit the channel's refs directly.
     */
    protected final ObservableList<String> leaseIdRefs = FXCollections.observableArrayList();
    
    /**
     * A plain list, not observable, and neither constructor fills it; getExtraXml hands out this
     * list itself, so callers add entries to it directly.
     */
    private final List<ExtraXml> extraXml = new ArrayList<>();
    
    // default constructor
    public FXRspecChannel() {
    }
    
    // interface constructor
    public FXRspecChannel(Channel channel) {
        // Values come through the Channel getters, so any implementation can be copied; the extra
        // XML is not taken from the source and starts empty.
        componentId.set(channel.getComponentId());
        componentManagerId.set(channel.getComponentManagerId());
        componentName.set(channel.getComponentName());
        frequency.set(channel.getFrequency());
        editorX.set(channel.getEditorX());
        editorY.set(channel.getEditorY());
        // The refs are added one by one into this channel's own list, so later edits to the source
        // channel's list do not show up here.
        leaseIdRefs.addAll(channel.getLeaseIdRefs());
    }
    
    /* **************
     * JavaFX
     * **************/
    @Override
    public GeniUrn getComponentId() {
        return componentId.get();
    }
    /**
     * Binding to or setting this property is the same as calling the setters, because the getters
     * and setters read and write it.
     */
    public ObjectProperty<GeniUrn> componentIdProperty() {
        return componentId;
    }
    public void setComponentId(GeniUrn componentId) {
        this.componentId.set(componentId);
    }
    /**
     * Null clears the id; otherwise the text is parsed, and if GeniUrn.parse returns null the old
     * value is dropped and the id set to null, not kept.
     */
    public void setComponentId(String value) {
        if (value == null) {
            componentId.set(null);
            return;
        }
        GeniUrn geniUrn = GeniUrn.parse(value);
        if (geniUrn != null)
            componentId.set(geniUrn);
        else {
            LOG.warn("Could not set componentId to {} as it is not a valid URN!", value);
            componentId.set(null);
        }
    }

    @Override
    public GeniUrn getComponentManagerId() {
        return componentManagerId.get();
    }
    public ObjectProperty<GeniUrn> componentManagerIdProperty() {
        return componentManagerId;
    }
    public void setComponentManagerId(GeniUrn componentManagerId) {
        this.componentManagerId.set(componentManagerId);
    }
    /**
     * Follows the same rule as setComponentId(String): null clears, and text that GeniUrn.parse
     * rejects logs a warning and leaves the manager id null.
     */
    public void setComponentManagerId(String value) {
        if (value == null) {
            componentManagerId.set(null);
            return;
        }
        GeniUrn geniUrn = GeniUrn.parse(value);
        if (geniUrn != null)
            componentManagerId.set(geniUrn);
        else {
            LOG.warn("Could not set componentManagerId to {} as it is not a valid URN!", value);
            componentManagerId.set(null);
        }
    }
    
    @Override
    public String getComponentName() {
        return componentName.get();
    }
    public StringProperty componentNameProperty() {
        return componentName;
    }
    public void setComponentName(String componentName) {
        this.componentName.set(componentName);
    }

    @Override
    public String getFrequency() {
        return frequency.get();
    }
    public StringProperty frequencyProperty() {
        return frequency;
    }
    public void setFrequency(String frequency) {
        this.frequency.set(frequency);
    }

    @Override
    public double getEditorX() {
        return editorX.get();
    }
    public DoubleProperty editorXProperty() {
        return editorX;
    }
    public void setEditorX(double editorX) {
        this.editorX.set(editorX);
    }

    @Override
    public double getEditorY() {
        return editorY.get();
    }
    public DoubleProperty editorYProperty() {
        return editorY;
    }
    public void setEditorY(double editorY) {
        this.editorY.set(editorY);
    }
    
    /* **************
     * leaseIdRefs
     * **************/
    public void addLeaseIdRef(String leaseIdRef) {
        // Duplicates are not checked, so adding the same ref twice stores it twice.
        leaseIdRefs.add(leaseIdRef);
    }

    @Override
    public ObservableList<String> getLeaseIdRefs() {
        return leaseIdRefs;
    }

    public List<ExtraXml> getExtraXml() {
        return extraXml;
    }
    
}
