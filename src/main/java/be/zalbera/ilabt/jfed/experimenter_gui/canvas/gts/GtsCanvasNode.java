/*
 * Draws one GTS node of the model as a labelled icon on the experiment canvas. The label follows
 * the node id. The position is kept in two-way sync with the node's stored editor coordinates. The
 * icon is chosen by the node's concrete model class. Other canvas code gets the model object back
 * through getNode and a link anchor point through getCenterPosition.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas.gts;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.CanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.NewLinkTarget;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsExternalNetwork;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsHost;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsNode;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsOfx;

import javafx.geometry.Point2D;
import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GtsCanvasNode extends CanvasNode implements NewLinkTarget {
    private final static Logger LOG = LoggerFactory.getLogger(GtsCanvasNode.class);

    protected final FXGtsNode node;

    public GtsCanvasNode(FXGtsNode node) {
        super();
        this.node = node;

        textProperty().bind(node.idProperty());

        // Because the binding is bidirectional, changing the item's layout position writes into
        // the model's editor coordinates, and a model change moves the item.
        layoutXProperty().bindBidirectional(node.editorXProperty());
        layoutYProperty().bindBidirectional(node.editorYProperty());

        // Shifting by half the width and height puts the centre of the item on its layout point.
        // For example, a 64 by 64 item at layout (100, 100) is drawn from (68, 68).
        translateXProperty().bind(widthProperty().multiply(-0.5));
        translateYProperty().bind(heightProperty().multiply(-0.5));

        // The first matching model subclass decides which icon is loaded from the classpath.
        if (node instanceof FXGtsOfx) {
            setImage(new Image(GtsCanvasNode.class.getResource("/images/gts_types/64/gts-ofx.png").toExternalForm()));
        } else if (node instanceof FXGtsExternalNetwork) {
            setImage(new Image(GtsCanvasNode.class.getResource("/images/gts_types/64/gts-network.png").toExternalForm()));
        } else if (node instanceof FXGtsHost) {
            setImage(new Image(GtsCanvasNode.class.getResource("/images/gts_types/64/gts-node.png").toExternalForm()));
        } else {
            // A node of any other class gets no image; the mismatch is only logged, and the item
            // is still built and positioned.
            LOG.error("Unexpected node type: {}", node.getClass().getName());
        }

    }

    public FXGtsNode getNode() {
        return node;
    }

    /**
     * The anchor point for links comes from the static helpers on NewLinkTarget, applied to this
     * item.
     */
    @Override
    public Point2D getCenterPosition() {
        return new Point2D(NewLinkTarget.getCenterX(this), NewLinkTarget.getCenterY(this));
    }

}
