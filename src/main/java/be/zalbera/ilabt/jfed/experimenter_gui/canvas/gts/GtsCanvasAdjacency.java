/*
 * Builds canvas connectors for the adjacency records of a GTS type. A static factory checks which
 * kind of adjacency record it was given, asks the binding for the canvas items already created for
 * both ends, and passes them to the inherited link constructor.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas.gts;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.CanvasLink;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsType;

import javafx.scene.Node;

public class GtsCanvasAdjacency extends CanvasLink {

    private GtsCanvasAdjacency(Node source, Node destination) {
        super(source, destination);
    }

    /**
     * Both ends are read from the binding's maps, so those items must be registered before the
     * adjacency is built. An end that is not registered comes back null and is handed to the
     * constructor as null.
     */
    public static GtsCanvasAdjacency createGtsCanvasAdjacency(FXGtsType.AdjacencyInfo info, GtsTypeToCanvasBinding binding) {
        if (info instanceof FXGtsType.NodeToLinkAdjacencyInfo) {
            FXGtsType.NodeToLinkAdjacencyInfo ntlInfo = (FXGtsType.NodeToLinkAdjacencyInfo) info;
            return new GtsCanvasAdjacency(binding.getGtsCanvasNode(ntlInfo.getNode()), binding.getGtsCanvasLink(ntlInfo.getLink()));
        } else if (info instanceof FXGtsType.TypeToLinkAdjacencyInfo) {
            FXGtsType.TypeToLinkAdjacencyInfo ntlInfo = (FXGtsType.TypeToLinkAdjacencyInfo) info;
            return new GtsCanvasAdjacency(binding.getGtsCanvasType(ntlInfo.getType()), binding.getGtsCanvasLink(ntlInfo.getLink()));
        } else if (info instanceof FXGtsType.PortsAdjacencyInfo) {
            FXGtsType.PortsAdjacencyInfo pInfo = (FXGtsType.PortsAdjacencyInfo) info;
            // A ports adjacency connects a node item to a standalone port item rather than to a
            // link item.
            return new GtsCanvasAdjacency(binding.getGtsCanvasNode(pInfo.getNode()), binding.getGtsCanvasPort(pInfo.getStandalonePort()));
        }
        // Any other kind of adjacency record yields null instead of an exception.
        return null;
    }
}
