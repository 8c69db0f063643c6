/*
 * Builds TimelineNode views, handing each one the same three injected services alongside the
 * per-call model, controller and segment arguments. As a singleton with no other state, it gives
 * every node the same shared service instances.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.view;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.NodePropertiesDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.TimelineController;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.model.TimelineModel;
import be.zalbera.ilabt.jfed.experimenter_gui.util.SSHTerminalUtil;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TimelineNodeFactory {
    private final GeniUserProvider geniUserProvider;
    private final NodePropertiesDialogFactory nodePropertiesDialogFactory;
    private final SSHTerminalUtil sshTerminalUtil;

    @Inject
    TimelineNodeFactory(GeniUserProvider geniUserProvider,
                        NodePropertiesDialogFactory nodePropertiesDialogFactory,
                        SSHTerminalUtil sshTerminalUtil
    ) {
        this.geniUserProvider = geniUserProvider;
        this.nodePropertiesDialogFactory = nodePropertiesDialogFactory;
        this.sshTerminalUtil = sshTerminalUtil;
    }

    /**
     * Every call creates a new node without checking for an existing one; TimelineNodes.addNode
     * does that check before calling here.
     */
    public TimelineNode createControllerNode(String uniqueNodeId, TimelineModel model, TimelineController controller, ExperimentBarrierSegment b, TimelineBarrierSegment segmentParent) {
        return new TimelineNode(uniqueNodeId, model, controller, b, segmentParent, geniUserProvider, nodePropertiesDialogFactory, sshTerminalUtil);
    }

}
