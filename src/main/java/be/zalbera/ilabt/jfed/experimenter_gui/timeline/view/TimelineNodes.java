/*
 * Holds the timeline nodes of one barrier segment, one per unique node ID, and lays them out as
 * evenly spaced horizontal rows. The map serves lookups by ID, while the list keeps insertion
 * order, which fixes each node's row. Time, zoom, rewind and clear events go to every node, while
 * command additions and deletions go only to the node named by the command, after checking its
 * segment order number.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.view;

import be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.TimelineController;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.model.TimelineModel;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.layout.Pane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container for all nodes in a barrier segment.
 */
public class TimelineNodes extends Pane implements TimelineComponent {

    private static final Logger LOG = LoggerFactory.getLogger(TimelineNodes.class);

    /**
     * Both collections hold the same nodes; only addNode adds to them.
     */
    private final Map<String, TimelineNode> nodes = new HashMap<>();
    private final List<TimelineNode> nodesList = new ArrayList<>();

    private final TimelineController controller;
    private final TimelineModel model;
    private final ExperimentBarrierSegment barrierSegment;
    private final TimelineBarrierSegment segmentParent;

    public TimelineNodes(TimelineModel model, TimelineController controller, ExperimentBarrierSegment b, TimelineBarrierSegment segmentParent) {
        this.model = model;
        this.controller = controller;
        this.barrierSegment = b;
        this.segmentParent = segmentParent;

        //Empty space of this pane does not pick up mouse events, only its children do
        setPickOnBounds(false);
    }

    /**
     * A duplicate ID is ignored, so each ID maps to one node; every new node triggers a full
     * relayout because the spacing depends on the count.
     */
    public void addNode(String uniqueNodeId) {
        //Check node not already present
        if(nodes.containsKey(uniqueNodeId))
            return;

        //Create timeline node
        final TimelineNode n = model.getTimelineNodeFactory().createControllerNode(uniqueNodeId, model, controller, barrierSegment, segmentParent);
        nodes.put(uniqueNodeId, n);
        nodesList.add(n);
        getChildren().add(n);
        //Must decide where to put the node
        updateNodesPlacement();
    }

    private void updateNodesPlacement() {
        //Spread the nodes evenly over the height below a top margin of 45
        int i = 0;
        for(TimelineNode node : nodesList) {
            node.setStartX(3);
            node.setEndX(getWidth() - 3);
            // Row y = (height - 45) / (count + 1) * (i + 1) + 45; e.g. height 345 with two nodes
            // gives spacing 100 and rows at 145 and 245, leaving one spacing below the last row.
            // Lines run from 3 pixels inside each side.
            node.setStartY((((getHeight() - 45) / (nodes.size() + 1)) * (i+1)) + 45);
            node.setEndY((((getHeight() - 45) / (nodes.size() + 1)) * (i+1)) + 45);
            i++;
        }
    }

    @Override
    public void resize(double width, double height) {
        super.resize(width, height);
        // Row positions depend on the pane's size, so they are recomputed after every resize.
        updateNodesPlacement();
    }

    /**
     * nodeID must have been added first; get returns null for an unknown ID, and the call then
     * fails.
     */
    public void addCommandToNode(String nodeID, ExperimentCommand command) {
        nodes.get(nodeID).addCommand(command);
    }

    @Override
    public void update(UpdateEvent event, Object data) {
        // These events reach every node in map order; events not handled by any branch here, such
        // as UNREGISTER, are ignored.
        if(event == UpdateEvent.UPDATE_TIME || event == UpdateEvent.UPDATE_ZOOM
                || event == UpdateEvent.REWIND_TIME || event == UpdateEvent.CLEAR) {
            for(TimelineNode node : nodes.values())
                node.update(event, data);
        } else if(event == UpdateEvent.ADD_COMMAND || event == UpdateEvent.DELETE_COMMAND) {
            // Commands whose segment order number differs from this container's segment are
            // skipped.
            if (((ExperimentCommand) data).getBarrierSegmentOrderNumber() == barrierSegment.getOrderNumber()) {
                final String uniqueId = ((ExperimentCommand) data).getNodeUniqueID();
                assert uniqueId != null;

                final TimelineNode cnode = nodes.get(uniqueId);
                if (cnode != null) {
                    //Update node itself
                    cnode.update(event, data);
                } else {
                    LOG.error("ControllerNode was not found for uniqueId=\"" + uniqueId + "\"");
                }
            }
        } else if(event == UpdateEvent.ADD_NODE) {
            // data must be an FXRspecNode here; an ID already present is ignored by addNode.
            addNode(((FXRspecNode)data).getUniqueId());
        }
    }
}
