package be.zalbera.ilabt.jfed.experimenter_gui.canvas;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;

/**
 * A canvas item a new link can start from or end on (a node, a link centre, a port). The static
 * helpers work on any canvas item: the centre of a node is the centre of its bounds in its parent
 * (the canvas pane), so it follows moves, translations and size changes.
 */
public interface NewLinkTarget {

    /** Bounds of this item in canvas coordinates (used by the proximity search for new links). */
    default Bounds getCanvasBounds() {
        return ExperimentCanvas.calculateBoundsInCanvas((Node) this);
    }

    /** Centre of this item in canvas coordinates. */
    default Point2D getCenterPosition() {
        return new Point2D(getCenterX((Node) this), getCenterY((Node) this));
    }

    static double getCenterX(Node node) {
        Bounds b = node.getBoundsInParent();
        return b.getMinX() + b.getWidth() / 2;
    }

    static double getCenterY(Node node) {
        Bounds b = node.getBoundsInParent();
        return b.getMinY() + b.getHeight() / 2;
    }

    /** Moves the node so that its centre lies at the given x. */
    static void setCenterX(double centerX, Node node) {
        if (Double.isNaN(centerX)) {
            return;
        }
        node.setLayoutX(node.getLayoutX() + centerX - getCenterX(node));
    }

    /** Moves the node so that its centre lies at the given y. */
    static void setCenterY(double centerY, Node node) {
        if (Double.isNaN(centerY)) {
            return;
        }
        node.setLayoutY(node.getLayoutY() + centerY - getCenterY(node));
    }

    static DoubleBinding createCenterXBinding(Node node) {
        return Bindings.createDoubleBinding(() -> getCenterX(node), node.boundsInParentProperty());
    }

    static DoubleBinding createCenterYBinding(Node node) {
        return Bindings.createDoubleBinding(() -> getCenterY(node), node.boundsInParentProperty());
    }
}
