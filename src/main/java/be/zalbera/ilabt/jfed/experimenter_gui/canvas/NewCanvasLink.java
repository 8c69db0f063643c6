package be.zalbera.ilabt.jfed.experimenter_gui.canvas;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;

import javax.annotation.Nullable;

/**
 * The link being drawn by the user: a line from the origin target to the mouse (or to the target
 * the mouse is near), with a circle at its loose end. It lives on the canvas pane but takes no
 * mouse events itself, so the canvas keeps receiving them while the user drags.
 */
public class NewCanvasLink extends Group {
    private static final String STYLECLASS = "new-canvas-link";
    private static final String INVALID_STYLECLASS = "new-canvas-link-invalid";

    private final Line line = new Line();
    private final Circle end = new Circle(6);
    @Nullable
    private NewLinkTarget origin;
    @Nullable
    private NewLinkTarget target;

    public NewCanvasLink(ExperimentCanvas canvas) {
        getStyleClass().add(STYLECLASS);
        line.getStyleClass().add("new-canvas-link-line");
        end.getStyleClass().add("new-canvas-link-end");
        end.centerXProperty().bind(line.endXProperty());
        end.centerYProperty().bind(line.endYProperty());
        getChildren().addAll(line, end);
        setMouseTransparent(true);
        setManaged(false);
        setVisible(false);
        canvas.getCanvas().getChildren().add(this);
    }

    @Nullable
    public NewLinkTarget getOrigin() {
        return origin;
    }

    /** Starts the link at the centre of the given target. */
    public void setOrigin(@Nullable NewLinkTarget origin) {
        this.origin = origin;
        line.startXProperty().unbind();
        line.startYProperty().unbind();
        if (origin != null) {
            line.startXProperty().bind(NewLinkTarget.createCenterXBinding((Node) origin));
            line.startYProperty().bind(NewLinkTarget.createCenterYBinding((Node) origin));
            toFront();
        }
    }

    @Nullable
    public NewLinkTarget getTarget() {
        return target;
    }

    /** Ends the link on the centre of the given target. */
    public void setTarget(@Nullable NewLinkTarget target) {
        this.target = target;
        line.endXProperty().unbind();
        line.endYProperty().unbind();
        if (target != null) {
            line.endXProperty().bind(NewLinkTarget.createCenterXBinding((Node) target));
            line.endYProperty().bind(NewLinkTarget.createCenterYBinding((Node) target));
        }
    }

    /** Lets the loose end follow the mouse: any target is forgotten. */
    public void setNewEnd(double x, double y) {
        setTarget(null);
        line.setEndX(x);
        line.setEndY(y);
    }

    public void setValid(boolean valid) {
        if (valid) {
            getStyleClass().remove(INVALID_STYLECLASS);
        } else if (!getStyleClass().contains(INVALID_STYLECLASS)) {
            getStyleClass().add(INVALID_STYLECLASS);
        }
    }

    public boolean isLinkComplete() {
        return origin != null && target != null;
    }

    public void clear() {
        setOrigin(null);
        setTarget(null);
        setValid(true);
    }
}
