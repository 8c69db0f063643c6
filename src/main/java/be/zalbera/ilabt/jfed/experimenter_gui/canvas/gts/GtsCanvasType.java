/*
 * Shared base for canvas items that stand for a nested GTS type. It keeps the item's layout
 * position in two-way sync with the type's editor coordinates and centred on that point.
 * Subclasses supply the label and the icon.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas.gts;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.CanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.NewLinkTarget;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsType;

import javafx.geometry.Point2D;

public abstract class GtsCanvasType extends CanvasNode implements NewLinkTarget {

    private final FXGtsType type;

    protected GtsCanvasType(FXGtsType type) {
        super();
        this.type = type;

        layoutXProperty().bindBidirectional(type.editorXProperty());
        layoutYProperty().bindBidirectional(type.editorYProperty());

        // For example, an item 32 wide and 40 high is shifted by (-16, -20), so the item's centre
        // lands on its layout point.
        translateXProperty().bind(widthProperty().multiply(-0.5));
        translateYProperty().bind(heightProperty().multiply(-0.5));
    }

    public FXGtsType getType() {
        return type;
    }

    @Override
    public Point2D getCenterPosition() {
        return new Point2D(NewLinkTarget.getCenterX(this), NewLinkTarget.getCenterY(this));
    }
}
