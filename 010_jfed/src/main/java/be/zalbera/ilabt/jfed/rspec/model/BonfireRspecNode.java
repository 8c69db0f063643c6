/*
 * RspecNode subclass that carries an optional BonfireNodeInfo in a JavaFX property. When a request
 * RSpec is read, the info is taken out of the inherited others list. When a request RSpec is
 * written, the info is appended to the node contents, and a default one is created first if the
 * component manager matches the Bonfire URN. The copy constructor copies the info of a Bonfire
 * source node through BonfireNodeInfo's own copy constructor.
 */
package be.zalbera.ilabt.jfed.rspec.model;

import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.OcciToAggregateManagerWrapper;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.bonfire.BonfireNodeInfo;
import be.zalbera.ilabt.jfed.rspec.request.geni_rspec_3.NodeContents;

import java.util.Iterator;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.xml.bind.JAXBElement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Rspec node that also carries Bonfire specific node info.
 */
public class BonfireRspecNode extends RspecNode {
    private static final Logger LOG = LogManager.getLogger();

    private final ObjectProperty<BonfireNodeInfo> bonfireNodeInfo = new SimpleObjectProperty<>();

    public BonfireRspecNode(final String id) {
        super(id);
    }

    /**
     * copyInterfaces is passed on to RspecNode. A non-Bonfire source leaves the info null, and a
     * Bonfire source with null info also gives null.
     */
    public BonfireRspecNode(final RspecNode rspecNode, boolean copyInterfaces) {
        super(rspecNode, copyInterfaces);
        if (rspecNode instanceof BonfireRspecNode) {
            BonfireRspecNode bonfireRspecNode = (BonfireRspecNode) rspecNode;
            if (bonfireRspecNode.bonfireNodeInfo.get() != null) {
                bonfireNodeInfo.set(new BonfireNodeInfo(bonfireRspecNode.bonfireNodeInfo.get()));
            } else {
                bonfireNodeInfo.set(null);
            }
        }
    }

    /**
     * Copies the node without its interfaces.
     */
    public BonfireRspecNode(final RspecNode node) {
        this(node, false);
    }

    public BonfireNodeInfo getBonfireNodeInfo() {
        return bonfireNodeInfo.get();
    }

    public void setBonfireNodeInfo(BonfireNodeInfo value) {
        bonfireNodeInfo.set(value);
    }

    public ObjectProperty<BonfireNodeInfo> bonfireNodeInfoProperty() {
        return bonfireNodeInfo;
    }

    /**
     * The base contents are written first. If no info is set and componentManagerId equals the
     * Bonfire URN, a default BonfireNodeInfo is created and kept on this node, so later writes
     * reuse it. Any info is then appended to the relation/location list.
     */
    @Override
    public void writePropertiesToGeni3RequestRspec(final NodeContents nodeContents) {
        super.writePropertiesToGeni3RequestRspec(nodeContents);

        if (this.bonfireNodeInfo.get() == null) {
            // NOTE that this means that a BonfireRspecNode that was created normally (without bonfire modifications),
            //      can still ask for and get bonfire specific properties to send a valid Bonfire request Rspec.
            if (componentManagerId.get() != null && componentManagerId.get().equals(OcciToAggregateManagerWrapper.bonfireUrn.toString())) {
                BonfireNodeInfo bonfireNodeInfo = new BonfireNodeInfo();
                this.bonfireNodeInfo.set(bonfireNodeInfo);
            }
        }

        if (this.bonfireNodeInfo.get() != null)
            nodeContents.getAnyOrRelationOrLocation().add(this.bonfireNodeInfo.get());
    }

    @Override
    public void setPropertiesFromGeni3AdvertisementRspec(final be.zalbera.ilabt.jfed.rspec.advertisement.geni_rspec_3.NodeContents nodeContents) throws InvalidRspecException {
        super.setPropertiesFromGeni3AdvertisementRspec(nodeContents);
    }

    @Override
    public void setPropertiesFromGeni3ManifestRspec(final be.zalbera.ilabt.jfed.rspec.manifest.geni_rspec_3.NodeContents nodeContents) throws InvalidRspecException {
        super.setPropertiesFromGeni3ManifestRspec(nodeContents);
    }

    /**
     * Each element in others is unwrapped from a JAXBElement if needed. Every BonfireNodeInfo
     * found replaces the previous one, so the last wins, and only those elements are removed from
     * others; all other unknown elements stay.
     */
    @Override
    public void setPropertiesFromGeni3RequestRspec(final NodeContents nodeContents) throws InvalidRspecException {
        super.setPropertiesFromGeni3RequestRspec(nodeContents);

        // retrieve the Bonfire specific properties from the unknown elements
        for (Iterator<Object> it = others.iterator(); it.hasNext(); ) {
            Object o = it.next();
            if (o instanceof JAXBElement) {
                @SuppressWarnings("unchecked")
                JAXBElement<Object> el = (JAXBElement<Object>) o;
                o = el.getValue();
            }
            if (o instanceof BonfireNodeInfo) {
                BonfireNodeInfo bonfireNodeInfo = (BonfireNodeInfo) o;

                if (this.bonfireNodeInfo.get() != null) {
                    LOG.warn("multiple BonfireNodeInfo elements are not allowed. Will ignore previous one.");
                }
                this.bonfireNodeInfo.setValue(bonfireNodeInfo);

                //we only remove the things we know/understand
                it.remove();
            }
        }
    }
}
