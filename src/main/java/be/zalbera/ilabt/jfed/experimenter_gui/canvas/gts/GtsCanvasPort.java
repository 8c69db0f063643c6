/*
 * Draws a standalone port of a GTS type as a labelled icon on the canvas. It is set up like the
 * node items: the label is bound to the port id, the position is two-way bound to the port's
 * editor coordinates and centred on them, and a single fixed port icon is used.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas.gts;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.CanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.NewLinkTarget;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsPort;

import javafx.geometry.Point2D;
import javafx.scene.image.Image;

public class GtsCanvasPort extends CanvasNode implements NewLinkTarget {

    private final FXGtsPort port;

    public GtsCanvasPort(FXGtsPort port) {
        super();

        this.port = port;

        textProperty().bind(port.idProperty());

        layoutXProperty().bindBidirectional(port.editorXProperty());
        layoutYProperty().bindBidirectional(port.editorYProperty());

        // The half-size offset makes the layout point the centre of the icon rather than its
        // top-left corner.
        translateXProperty().bind(widthProperty().multiply(-0.5));
        translateYProperty().bind(heightProperty().multiply(-0.5));

        setImage(new Image(GtsCanvasPort.class.getResource("/images/gts_types/64/gts-port.png").toExternalForm()));

    }

    public FXGtsPort getPort() {
        return port;
    }

    @Override
    public Point2D getCenterPosition() {
        return new Point2D(NewLinkTarget.getCenterX(this), NewLinkTarget.getCenterY(this));
    }

}
