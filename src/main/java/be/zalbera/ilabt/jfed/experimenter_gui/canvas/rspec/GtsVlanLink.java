package be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.CanvasLink;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXGeantTestbedType;

/**
 * Represents a link from the GTS node of a {@link FXGeantTestbedType} to a {@link RspecCanvasNode} (which is the
 * dedicated VLANs node). A link like this is only used when there is an active link between them over a VLAN.
 */
public class GtsVlanLink extends CanvasLink {
    private final FXGeantTestbedType.ActiveExternalDomain activeExternalDomain;

    /**
     * Node A is always the GTS node and node B the dedicated VLANs node, which is what lets the
     * getters below narrow their return types.
     */
    public GtsVlanLink(RspecGTSNode nodeA, RspecCanvasNode nodeB, FXGeantTestbedType.ActiveExternalDomain activeExternalDomain) {
        super(nodeA, nodeB);
        this.activeExternalDomain = activeExternalDomain;
        // Drawn green and dashed (10 on, 5 off) to tell it apart from ordinary links.
        setStyle("-fx-stroke: green;");
        getStrokeDashArray().addAll(10d, 5d);
    }

    @Override
    public RspecGTSNode getNodeA() {
        return (RspecGTSNode) super.getNodeA();
    }

    @Override
    public RspecCanvasNode getNodeB() {
        return (RspecCanvasNode) super.getNodeB();
    }

    public FXGeantTestbedType.ActiveExternalDomain getActiveExternalDomain() {
        return activeExternalDomain;
    }
}
