/*
 * A network node whose sliver type is fixed to "delay" and which keeps one link setting (capacity,
 * latency, packet loss) for each ordered pair of its interfaces. The constructors call initialize,
 * which installs the single delay sliver type and registers a listener so that updateLinkSettings
 * reconciles the settings whenever the interface list changes. When reading,
 * setPropertiesFromSliverTypeShaping copies each parsed pipe into the matching setting. When
 * writing, the sliver type's extra XML calls getSliverTypeShaping, so the output reflects the
 * settings as they are at write time.
 */
package be.zalbera.ilabt.jfed.rspec.model.javafx_impl;

import be.zalbera.ilabt.jfed.rspec.model.DiskImage;
import be.zalbera.ilabt.jfed.rspec.model.LinkSetting;
import be.zalbera.ilabt.jfed.rspec.model.RspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.SliverType;
import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;
import be.zalbera.ilabt.jfed.rspec.parser.RspecParseException;
import be.zalbera.ilabt.jfed.rspec.parser.RspecXmlConstants;
import be.zalbera.ilabt.jfed.rspec.request.ext.delay.Pipe;
import be.zalbera.ilabt.jfed.rspec.request.ext.delay.SliverTypeShaping;
import be.zalbera.ilabt.jfed.rspec_fx.StaxRspecFxWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

public class DelayRspecNode extends FXRspecNode {

    /**
     * Kept by updateLinkSettings at one entry per ordered pair of distinct interfaces; parsing can
     * also append entries.
     */
    private final ListProperty<FXLinkSetting> linkSettings = new SimpleListProperty<>(FXCollections.observableArrayList());

    public ListProperty<FXLinkSetting> getLinkSettings() { return linkSettings; }
    
    /**
     * Matches by identity (==), not equals, and returns null when no entry exists for the ordered
     * pair; the asserts are checked only when assertions are enabled.
     */
    public FXLinkSetting getLinkSetting(RspecInterface fromIface, RspecInterface toIface) {
        assert fromIface instanceof FXRspecInterface;
        assert toIface   instanceof FXRspecInterface;
        assert interfaces.contains(fromIface);
        assert interfaces.contains(toIface);
        
        for (FXLinkSetting ls : linkSettings) {
            if ((ls.getFromIface() == fromIface) && (ls.getToIface() == toIface))
                return ls;
        }
        
        return null;
    }
    
    /**
     * Removes stale entries first, then adds the missing ones, so entries that survive keep their
     * values. Example: interfaces A, B and C give 6 entries (A→B, A→C, B→A, B→C, C→A, C→B);
     * removing C drops the four that involve C and leaves A→B and B→A.
     */
    private void updateLinkSettings() {
        // remove links that are no longer valid because either
        // -interface no longer exists on this node
        // -fromIface = toIface
        for (Iterator<FXLinkSetting> it = linkSettings.iterator(); it.hasNext();) {
            FXLinkSetting ls = it.next();
            if ((!interfaces.contains(ls.getFromIface())) || (!interfaces.contains(ls.getToIface()))) {
                // Removing through the iterator is what allows deletion while looping over the
                // list.
                it.remove();
            } else if (ls.getFromIface() == ls.getToIface()) {
                it.remove();
            }
        }
        
        // make sure all interfaces have an entry
        for (FXRspecInterface fromIface: interfaces) {
            for (FXRspecInterface toIface: interfaces) {
                if (fromIface == toIface)
                    continue; //obviously there won't be a link from an interface to itself
                
                // The existing entry is found by identity, so an interface object that is replaced
                // by an equal one gets a fresh entry.
                boolean missing = true;
                for (FXLinkSetting ls : linkSettings) {
                    if ((ls.getFromIface() == fromIface) && (ls.getToIface() == toIface)) {
                        missing = false;
                        break;
                    }
                }
                if (missing) {
                    // A new setting starts with every value at 0, which makes it inactive.
                    FXLinkSetting newLinkSetting = new FXLinkSetting(fromIface, toIface);
                    linkSettings.add(newLinkSetting);
                }
            }
        }
     }

    public DelayRspecNode(FXModelRspec modelRspec, String id) {
        super(modelRspec, id);
        initialize();
    }

    public DelayRspecNode(FXModelRspec newModelRspec, FXRspecNode rspecNode, RspecNode.InterfaceCopyMethod interfaceCopyMethod) {
        super(newModelRspec, rspecNode, interfaceCopyMethod);
        initialize();
    }
    
    public DelayRspecNode(FXModelRspec newModelRspec, FXRspecNode node) {
        // Copies with CREATE_NEW_INTERFACE as the default interface copy method.
        this(newModelRspec, node, RspecNode.InterfaceCopyMethod.CREATE_NEW_INTERFACE);
    }
    
    /**
     * Replaces any sliver types with a single "delay" type that has no disk images, Xen values or
     * extra XML of its own. The listener is added after the superclass constructor has run, so
     * interfaces that are already present do not fire it; their entries appear on the next change
     * to the list.
     */
    private void initialize() {
        List<SliverType> sliverTypeList = new ArrayList<>();
        sliverTypeList.add(    new ModifiedSliverType("delay", null, null, null, null, null) );
        sliverTypes.setAll(sliverTypeList);

        // make sure there is a linkSettings entry for each pair of interfaces.
        interfaces.addListener((InvalidationListener) observable -> updateLinkSettings());
    }

    /**
     * Both setters throw, so the sliver type cannot change away from "delay" after initialize.
     */
    @Override
    public void setSliverTypeName(String name) {
        throw new UnsupportedOperationException("Sliver type of DelayRspecNode is fixed on 'delay', and cannot be changed");
    }

    @Override
    public void setSliverType(SliverType sliverType) {
        throw new UnsupportedOperationException("Sliver type of DelayRspecNode is fixed on 'delay', and cannot be changed");
    }

    /**
     * For each pipe, resolves the source and destination client ids to interfaces and throws
     * RspecParseException if either is unknown. It reuses the existing setting or appends a new
     * one. Only the pipe fields that are non-null overwrite the setting, so absent fields keep
     * their current values.
     */
    void setPropertiesFromSliverTypeShaping(SliverTypeShaping sliverTypeShaping) throws RspecParseException {
        for (Pipe pipe: sliverTypeShaping.getPipe()) {
            FXRspecInterface sourceIface = getInterfaceByClientId(pipe.getSource());
            if (sourceIface == null)
                throw new RspecParseException(null, "Unknown source-iface '"+pipe.getSource()+"' detected in delay-pipe. All interfaces: "+getInterfaces());
            FXRspecInterface targetIface = getInterfaceByClientId(pipe.getDest());
            if (targetIface == null)
                throw new RspecParseException(null, "Unknown target-iface '"+pipe.getDest()+"' detected in delay-pipe. All interfaces: "+getInterfaces());
            FXLinkSetting linkSetting = getLinkSetting(sourceIface, targetIface);
            if (linkSetting == null) {
                linkSetting = new FXLinkSetting(sourceIface, targetIface);
                linkSettings.add(linkSetting);
            }
            if (pipe.getCapacity() != null)
                linkSetting.setCapacity_Kbps(new Long(pipe.getCapacity()));
            if (pipe.getLatency() != null)
                linkSetting.setLatency_ms(pipe.getLatency());
            if (pipe.getPacketLoss() != null)
                linkSetting.setPacketLoss(new Double(pipe.getPacketLoss()));
        }
    }
    
    /**
     * Builds one pipe per setting, inactive ones included. A value is written only when it is
     * strictly positive, so an all-zero setting produces a pipe that carries just the source and
     * the destination. The capacity is narrowed to an int.
     */
    private SliverTypeShaping getSliverTypeShaping() {
        SliverTypeShaping res = new SliverTypeShaping();
        
        for (LinkSetting linkSetting: linkSettings) {
            Pipe pipe = new Pipe();
            if (linkSetting.getFromIface() != null)
                pipe.setSource(linkSetting.getFromIface().getClientId());
            if (linkSetting.getToIface() != null)
                pipe.setDest(linkSetting.getToIface().getClientId());
            if (linkSetting.isCapacitySet())
                pipe.setCapacity(new Long(linkSetting.getCapacity_Kbps()).intValue());
            if (linkSetting.isLatencySet())
                pipe.setLatency((linkSetting.getLatency_ms()));
            if (linkSetting.isPacketLossSet()) {
                pipe.setPacketLoss(new Double(linkSetting.getPacketLoss()).floatValue());
            }
            res.getPipe().add(pipe);
        }
        
        return res;
    }

    @Override
    public ObservableList<SliverType> getSliverTypes() {
        return sliverTypes;
    }

    /**
     * A sliver type whose extra XML adds a generated shaping element after the inherited entries.
     */
    private class ModifiedSliverType extends SliverType {
        
        ModifiedSliverType(String name, Collection<DiskImage> diskImages, Integer xenCores, Integer xenRam, Integer xenDisk, Collection<ExtraXml> other) {
            super(name, diskImages, xenCores, xenRam, xenDisk, other);
        }

        @Override
        public List<ExtraXml> getExtraXml() {
            // Copies the inherited list so the base list is left unchanged, and adds a fresh
            // element on each call.
            List<ExtraXml> res = new ArrayList<>(super.getExtraXml());
            res.add(new ExtraXml() {
                @Override
                public void writeEvents(XMLEventWriter w) throws XMLStreamException {
                    // The shaping data is built only when the events are written, not when
                    // getExtraXml is called.
                    StaxRspecFxWriter.getInstance().writeSliverTypeShaping(w, DelayRspecNode.this.getSliverTypeShaping());
                }

                @Override
                public QName getStartElementName() {
                    return RspecXmlConstants.Q_SLIVER_TYPE_SHAPING;
                }

                @Override
                public Location getLocation() {
                    // The element is generated rather than parsed, so it has no source location.
                    return null;
                }
            });
            return res;
        }
    }
}
