/*
 * Shows one rspec node on the experiment canvas and keeps the two in step. Id and label follow the
 * node id, and the canvas position is bound both ways to the node's editor coordinates. The image
 * is recomputed when the node description id changes, and updateTestbed refreshes tooltip, colour
 * and logo from the authority list and testbed configuration when the component manager id
 * changes.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas.impl;

import be.zalbera.ilabt.jfed.experimenter_gui.JFedConfiguration;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.CanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.ExperimentCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageSize;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityInfo;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityListModel;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.scene.paint.Color;

/**
 * Represents a node on the experiment canvas
 */
public class RspecCanvasNode extends CanvasNode {
    private final FXRspecNode node;
    private final AuthorityList authorityList;
    private final JFedConfiguration config;

    public RspecCanvasNode(FXRspecNode node, ExperimentCanvas experimentCanvas, AuthorityList authorityList, JFedConfiguration config) {
        // The superclass gets the client id and an image built from the parameters, because the
        // fields below are not yet assigned.
        super(experimentCanvas, node.getClientId(), ImageUtil.getRspecNodeImage(config, node, ImageSize.SMALL));
        this.node = node;
        this.authorityList = authorityList;
        this.config = config;

        idProperty().bind(node.idProperty());

        textProperty().bind(node.idProperty());
        // Binding before the fallback below means the Flack position written into the model also
        // moves this canvas node, and dragging the node writes back into the model.
        layoutXProperty().bindBidirectional(node.editorXProperty());
        layoutYProperty().bindBidirectional(node.editorYProperty());
        // fall back to the Flack editor position when no own position is known
        if (node.getEditorX() < 0 && node.getEditorY() < 0 && node.getFlackEditorX() >= 0.0) {
            // Example: editor position (-1, -1) with Flack position (120, 80) becomes editor
            // position (120, 80); only the Flack X coordinate is checked.
            node.setEditorX(node.getFlackEditorX());
            node.setEditorY(node.getFlackEditorY());
        }

        node.nodeDescriptionIdProperty().addListener(o -> setImage(ImageUtil.getRspecNodeImage(config, this.node, ImageSize.SMALL)));

        // The weak wrapper keeps the model node from holding this canvas node alive; the field
        // holds the strong reference, and field initializers have already run at this point.
        node.componentManagerIdProperty()
                .addListener(new WeakInvalidationListener(componentManagerIdInvalidationListener));

        // Invalidation listeners fire only on later changes, so the current component manager is
        // applied once now.
        updateTestbed();
    }

    private final InvalidationListener componentManagerIdInvalidationListener = observable -> updateTestbed();

    private void updateTestbed() {
        if (node.getComponentManagerId() != null) {
            AuthorityInfo ai = authorityList.getByUrn(node.getComponentManagerId(), AuthorityListModel.SubAuthMatchingMode.EXACT_SUBAUTHORITY);
            if (ai != null) {
                tooltipText.setValue(ai.getSfaAuthority().getHrn());

                JFedConfiguration.TestbedDescription td = config.getTestbedDescription(node.getComponentManagerId());
                if (td!=null) {
                    color.setValue(td.getColor());
                    if (td.getLogo()!=null) {
                        this.logo.setValue(ImageUtil.getTestbedDescriptionImage(td, ImageSize.SMALL));
                    } else {
                        this.logo.setValue(null);
                    }
                } else {
                    color.setValue(Color.TRANSPARENT);
                    this.logo.setValue(null);
                }
            } else {
                // For an unknown authority the colour is cleared, but the tooltip and logo keep
                // their previous values.
                color.setValue(Color.TRANSPARENT);
            }
        } else {
            this.logo.setValue(null);
            color.setValue(Color.TRANSPARENT);
        }
    }

    public FXRspecNode getRspecNode() {
        return node;
    }
}
