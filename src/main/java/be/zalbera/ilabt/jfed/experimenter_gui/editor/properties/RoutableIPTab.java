/*
 * Properties tab with one checkbox that mirrors the node's routable control IP flag. load copies
 * the flag from the node into the checkbox and save copies it back. Whether the tab is offered
 * depends on the server currently chosen in the owning properties dialog, so it can appear or
 * disappear as that choice changes. It adds no validation and does nothing when shown.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Node properties tab that asks the testbed for a publicly routable control IP address for the node (the emulab
 * <code>routable_control_ip</code> extension). Shown only for emulab and InstaGENI servers, which know it.
 */
public class RoutableIPTab extends AdaptivePropertiesTab<FXRspecNode> {

    private final AdaptivePropertiesDialog adaptivePropertiesDialog;
    private final CheckBox routableControlIpCheckBox = new CheckBox("Request a publicly routable control IP address");

    public RoutableIPTab(AdaptivePropertiesDialog adaptivePropertiesDialog) {
        super("Routable IP");
        this.adaptivePropertiesDialog = adaptivePropertiesDialog;

        Label info = new Label("Without a routable control IP, the node is reached through the testbed's gateway or a NAT port.");
        info.setWrapText(true);
        VBox content = new VBox(10.0, routableControlIpCheckBox, info);
        content.setPadding(new Insets(10.0));
        setContent(content);
    }

    @Override
    public void load(FXRspecNode rspecNode) {
        // The checkbox starts from the node's current flag each time the tab is loaded, discarding
        // unsaved clicks.
        routableControlIpCheckBox.setSelected(rspecNode.getRoutableControlIp());
    }

    @Override
    public void save(FXRspecNode rspecNode) {
        rspecNode.setRoutableControlIp(routableControlIpCheckBox.isSelected());
    }

    @Override
    public void onTabShown() {
    }

    /**
     * With no server chosen the tab is hidden. Otherwise only the two server types tested below
     * show it.
     */
    @Override
    public boolean shouldBeVisible(FXRspecNode rspecNode) {
        Server server = adaptivePropertiesDialog.getSelectedServer();
        if (server == null)
            return false;
        return server.isServerType("emulab") || server.isServerType("instageni");
    }

    /**
     * A checkbox has no invalid state, so this tab never blocks Save.
     */
    @Override
    public String validateConfiguration() {
        return null;
    }
}
