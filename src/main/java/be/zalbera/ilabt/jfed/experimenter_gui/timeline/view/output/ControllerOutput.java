/*
 * Routes timeline update events to the output tabs of the details tab host. The general log tab is
 * created and shown at construction, and it sees every event first. Node and command tabs are
 * created on ADD_NODE and ADD_COMMAND but are kept hidden in two lists until a SHOW event looks
 * them up, adds them and selects them. Instant-command tabs are shown at once, and UNREGISTER
 * detaches the listeners of every listed tab.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.output;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.DetailsTabHost;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.TimelineController;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineComponent;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.UpdateEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.scene.control.Tab;

public class ControllerOutput implements TimelineComponent {

    private final List<NodeOutputTab> nodeTabs = new ArrayList<>();
    private final List<CommandOutputTab> commandTabs = new ArrayList<>();
    private final GeneralOutputTab generalTab;

    private final TimelineController controller;
    private final DetailsTabHost detailsTabHost;


    private final ImageUtil imageUtil;

    public ControllerOutput(DetailsTabHost detailsTabHost, TimelineController controller, ImageUtil imageUtil){
        this.detailsTabHost = detailsTabHost;
        this.controller = controller;
        this.imageUtil = imageUtil;
        generalTab = new GeneralOutputTab();
        this.detailsTabHost.addDetailsTab(generalTab);
    }

    @Override
    public void update(UpdateEvent event, Object o) {
        generalTab.update(event, o);
        if(event == UpdateEvent.SHOW_COMMAND_OUTPUT){
            ExperimentCommand c = (ExperimentCommand) o;
            for(Tab t : commandTabs){
                // Command tabs are found by the id set on ADD_COMMAND, which is the command ID as
                // text. A tab the user closed is added back before it is selected, and with no
                // match nothing happens.
                if(Objects.equals(t.getId(), ""+c.getID())){
                    if(!detailsTabHost.containsDetailsTab(t))
                        this.detailsTabHost.addDetailsTab(t);
                    this.detailsTabHost.selectDetailsTab(t);
                    return;
                }
            }
        }
        else if(event == UpdateEvent.SHOW_NODE_OUTPUT){
            FXRspecNode n = (FXRspecNode) o;
            for(Tab t : nodeTabs){
                // Node tabs are matched by comparing their title with the node's unique id.
                if(Objects.equals(t.getText(), n.getUniqueId())){
                    if(!detailsTabHost.containsDetailsTab(t))
                        this.detailsTabHost.addDetailsTab(t);
                    this.detailsTabHost.selectDetailsTab(t);
                    return;
                }
            }
        }
        else if(event == UpdateEvent.ADD_NODE){
            FXRspecNode n = (FXRspecNode) o;
            // The tab is only stored here; it reaches the host on SHOW_NODE_OUTPUT.
            NodeOutputTab t = new NodeOutputTab(n, imageUtil);
            nodeTabs.add(t);
        }
        else if(event == UpdateEvent.ADD_COMMAND){
            ExperimentCommand c = (ExperimentCommand) o;
            CommandOutputTab t = new CommandOutputTab(c);
            t.setId(""+c.getID());
            commandTabs.add(t);
            // The command is handed to the first node tab whose title equals the command's node
            // unique id, so that tab logs it too. Returning stops the search after that one tab.
            for(Tab tb : nodeTabs){
                if(Objects.equals(tb.getText(), c.getNodeUniqueID())){
                    ((TimelineComponent) tb).update(event, o);
                    return;
                }
            }
        }
        else if(event == UpdateEvent.INSTANT_COMMAND){
            ExperimentCommand c = (ExperimentCommand) o;
            // Instant tabs go straight into the host and are not stored in either list.
            InstantCommandOutputTab t = new InstantCommandOutputTab(controller, c);
            t.setId(""+c.getID());
            detailsTabHost.addDetailsTab(t);
        }
        else if(event == UpdateEvent.UNREGISTER){
            generalTab.update(event, o);
            commandTabs.forEach(CommandOutputTab::unregister);
            nodeTabs.forEach(NodeOutputTab::unregister);
        }
    }
}
